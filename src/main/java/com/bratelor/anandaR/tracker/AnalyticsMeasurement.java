/*
 * Holds an Android context for analytics measurement; the constructor stores only the context it
 * receives.
 */
package com.bratelor.anandaR.tracker;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public class AnalyticsMeasurement
{
    private Tracker tracker;
    private Context context;

    public AnalyticsMeasurement(Context aContext, String trackingID)
    {
        this.context = aContext;
    }
}
