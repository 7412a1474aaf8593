/*
 * Holds a single public integer size for a track.
 */
package com.bratelor.anandaR.models;

public class TrackSize
{
    public int size;
}
