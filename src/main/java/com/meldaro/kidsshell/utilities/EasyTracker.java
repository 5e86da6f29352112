/*
 * Wraps one process-wide Google Analytics tracker. getInstance creates it on the first call and
 * returns the same instance afterwards, and send posts an event hit with a category, action and
 * label.
 */
package com.meldaro.kidsshell.utilities;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.meldaro.kidsshell.R;

public class EasyTracker {
    private Tracker tracker;

    private static EasyTracker easyTracker;

    private EasyTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // The local dispatch period is given in seconds, so queued hits are sent every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(context.getString(R.string.ga_trackingId));
        tracker.enableAutoActivityTracking(true);
    }

    public Tracker getTracker() {
        return tracker;
    }

    public void send(String category, String action, String label) {
        tracker.send(
            new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build()
        );
    }

    /**
     * Only the first caller's context is used. Once the instance exists, later contexts are
     * ignored.
     */
    public static EasyTracker getInstance(Context context) {
        if (easyTracker == null) {
            easyTracker = new EasyTracker(context);
        }
        return easyTracker;
    }
}
