/*
 * Plain public fields for one splash entry: id, title, image URL, link URL.
 */
package com.bratelor.anandaR.models;

public class SplashScreen
{
    public String id;
    public String title;
    public String imageURL;
    public String URL;
}
