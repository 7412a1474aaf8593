/*
 * Plain public fields for a track: stream URL, URL, three crc values, error text.
 */
package com.bratelor.anandaR.models;

public class Track
{
    public String streamURL;
    public String URL;
    public long crc_a;
    public long crc_b;
    public long crc;
    public String error;
}
