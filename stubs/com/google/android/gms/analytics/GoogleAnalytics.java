// Stand-in for the Google Analytics service client, not the real service: nothing is sent over the
// network; Tracker writes each hit to the log (tag "Analytics").
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Hits are logged as they are sent, so there is no batch to dispatch; the period is only logged.
     */
    public void setLocalDispatchPeriod(int seconds) {
        Log.i(Tracker.TAG, "local dispatch period " + seconds + " s (hits are logged at once)");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(context, trackingId);
    }
}
