/*
 * Splits counts of seconds into hours, minutes and seconds, formats them as zero-padded "hh:mm:ss"
 * text, parses such text back into seconds, and picks the tens or units digit of a number.
 */
package com.bratelor.common;

import com.bratelor.anandaR.models.BaseTime;

public class TimeDigitHelper {

    public static int GetHigherValueDigit(int pNumber)
    {
        // Tens digit: 47 gives 4, and 123 gives 2.
        return (pNumber/10) %10;
    }

    public static int GetLowerValueDigit(int pNumber)
    {
        return pNumber %10;
    }

    public static BaseTime getBaseTime(int time){
        int h = time / 3600;
        // Minutes within the hour: 3725 gives h=1, m=62-60=2, s=5.
        int m = (time / 60) - (h * 60);
        int s = time % 60;
        return new BaseTime(h, m, s);
    }

    public static String GetElapsedTime(int pProgress)
    {
        int hours = pProgress / 3600;
        // Example: 3725 gives "01:02:05".
        int minutes = (pProgress / 60) - (hours*60);
        int sec = pProgress % 60;
        String hour = padToTwoDigits(hours);
        String mins = padToTwoDigits(minutes);
        String second = padToTwoDigits(sec);
        return hour + ":" + mins + ":" + second;
    }

    public static int convertStringToSeconds(String time){
        int totalSeconds = 0;
        String[] t = time.split(":");
        // Expects exactly three colon-separated fields; abs drops a sign on the hours only, and
        // minutes and seconds are added as parsed.
        totalSeconds += Math.abs(Integer.parseInt(t[0])) * 3600;
        totalSeconds += Integer.parseInt(t[1]) * 60;
        totalSeconds += Integer.parseInt(t[2]);
        return totalSeconds;
    }

    public static String GetRemainingTime(int pProgress, int pDuration)
    {
        // Example: progress 30 and duration 95 leave 65 seconds, which gives "-00:01:05".
        int remainingTime = pDuration-pProgress;
        int hours = remainingTime / 3600;
        int minutes = (remainingTime / 60) - (hours*60);
        int sec = remainingTime % 60;
        String hour = padToTwoDigits(hours);
        String mins = padToTwoDigits(minutes);
        String second = padToTwoDigits(sec);
        return "-" + hour + ":" + mins + ":" + second;
    }

    private static String padToTwoDigits(int time){
        // Values of 10 or more print in full, so 100 hours prints as "100".
        return time < 10 ? "0" + time : Integer.toString(time);
    }
}
