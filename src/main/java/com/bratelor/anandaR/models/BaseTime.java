/*
 * Keeps an hours, minutes and seconds triple fixed at construction, with no range checks, and
 * converts it to a total count of seconds.
 */
package com.bratelor.anandaR.models;

public class BaseTime
{
    private int hours;
    private int minutes;
    private int seconds;

    public BaseTime(int hours, int minutes, int seconds)
    {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public int getHours()
    {
        return hours;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public int getSeconds()
    {
        return seconds;
    }

    public int getTimeInSeconds()
    {
        // 1h 2m 3s gives 3600 + 120 + 3 = 3723; values over 59 just add on, so 0h 90m 0s gives
        // 5400.
        return hours * 3600 + minutes * 60 + seconds;
    }
}
