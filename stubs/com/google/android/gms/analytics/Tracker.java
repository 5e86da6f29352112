// Stand-in for the Google Analytics service client, not the real service: nothing is sent over the
// network; each hit is written to the log (tag "Analytics").
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    static final String TAG = "Analytics";

    private final Context context;
    private final String trackingId;
    private Application.ActivityLifecycleCallbacks autoActivityTracking;

    Tracker(Context context, String trackingId) {
        this.context = context;
        this.trackingId = trackingId;
    }

    /**
     * Logs one line: the tracking id and the hit's fields, e.g.
     * "&tid=UA-1 &t=event &ec=settings &ea=license &el=activated".
     */
    public void send(Map<String, String> params) {
        StringBuilder line = new StringBuilder("&tid=").append(trackingId);
        for (Map.Entry<String, String> field : params.entrySet()) {
            line.append(' ').append(field.getKey()).append('=').append(field.getValue());
        }
        Log.i(TAG, line.toString());
    }

    /**
     * When on, every activity start of the app sends a screen view named after the activity class.
     */
    public synchronized void enableAutoActivityTracking(boolean enabled) {
        if (!(context instanceof Application) || enabled == (autoActivityTracking != null)) {
            return;
        }
        Application application = (Application) context;
        if (enabled) {
            autoActivityTracking = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityStarted(Activity activity) {
                    Map<String, String> hit = new LinkedHashMap<String, String>();
                    hit.put("&t", "screenview");
                    hit.put("&cd", activity.getClass().getName());
                    send(hit);
                }
                @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            };
            application.registerActivityLifecycleCallbacks(autoActivityTracking);
        } else {
            application.unregisterActivityLifecycleCallbacks(autoActivityTracking);
            autoActivityTracking = null;
        }
    }
}
