/*
 * Enforces which apps may run and when: a foreground service polls every 200 ms while the screen
 * is on, checks allowed hours, a daily usage timer and the foreground app, and starts
 * ErrorViewActivity with one stop-event code while any check fails. onCreate loads the preferences
 * that onStart then reads, together with the intent's allowed-app list, to configure the checks.
 * The day's usage count is persisted so it survives restarts. Screen, call-state and connectivity
 * listeners pause or resume the loop and change the allowed set. In airplane or Wi-Fi mode,
 * connections are forced off and the device state is put back in onDestroy.
 */
package com.meldaro.kidsshell.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.kidsshell.utilities.SettingsUtils;
import com.meldaro.library.common.utils.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import mobi.zalrefen.android.stock.launcher.Launcher;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class AppsScannerService extends Service {

    public static final String BROADCAST_ACTION_TIME_UPDATE = "com.meldaro.kidsshell.time_update";
    public static final String BROADCAST_TAG_TIME_UPDATE = "timer_time_update";
    public static final String BROADCAST_ACTION_ALLOWED_APPS_TO_BE_RESTARTED = "com.meldaro.kidsshell.allowed_app_to_be_restarted";
    public static final String BROADCAST_TAG_PACKAGE_NAME = "package_name";

    /**
     * Holds an intent action name rather than a package; onStart adds it to allowedApps as it
     * stands.
     */
    private static final String CALL_PACKAGE = "android.intent.action.CALL";
    private static final String DIALER_PACKAGE = "com.google.android.dialer";
    private static final String PHONE_PACKAGE = "com.android.phone";
    private static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    /**
     * Added to allowedApps on Lollipop and later and compared with top package names like any
     * other entry.
     */
    private static final String ANDROID_5_APP_CHOOSER = "system:ui";
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    private static final String MELDARO_TALES_PACKAGE = "com.meldaro.tales";
    static final String LOG_TAG = "KidsShellService";

    private static final String KEY_WIFI_STATE = "wifi_state";
    private static final String KEY_3G_STATE = "3g_state";
    public static final String KEY_SAVE_STATE = "save_state";
    public static final String KEY_RESTORE_STATE = "restore_state";

    private static final int NOTIFICATION_ID = 2345;
    public static final String ALLOWED_APPS_TAG = "allowed_apps";
    public static final String STARTED_DATE_TAG = "kid_mode_started_date";
    public static final String STARTED_PASSED_TIME_TAG = "kid_mode_passed_time";
    public static final String ERROR_BY_TIMEOUT_TAG = "error_by_timeout_tag";

    /**
     * The codes double as bit positions in stopEvents and as the extra given to ErrorViewActivity;
     * when several arise in the same tick, the highest code is the one shown.
     */
    public interface StopEvent {
        int APP_NOT_ALLOWED = 0;
        int TIMEOUT = 1;
        int NOT_ALLOWED_HOURS = 2;
    }


    /**
     * Both are in milliseconds and are set in onStart; zero means the timer or the warning is off,
     * and warning is zeroed once it has been shown.
     */
    private long limit = 0;
    private long warning = 0;

    /**
     * timePassed is the usage counted for the current day, persisted under
     * STARTED_PASSED_TIME_TAG; timeStarted is the clock at the last tick or screen-on, and stays
     * zero until then, so the first tick adds nothing.
     */
    private long timePassed = 0;
    private long timeStarted = 0;

    private ActivityManager activityManager;

    private SharedPreferences preferences;

    /**
     * Static and public, so other classes can read or set them; onStart starts polling only when
     * isScreenOn is true, and tempPackage is one extra package that isTempPackage accepts until
     * onDestroy clears it.
     */
    public static boolean isScreenOn = true;
    public static String tempPackage = null;

    /**
     * allowedApps only grows across onStart calls, while call handling adds and removes the phone
     * and system UI packages; allowedHours holds "HH:MM-HH:MM" periods and is replaced on each
     * onStart.
     */
    private final Set<String> allowedApps = new HashSet<String>();
    private final List<String> allowedHours = new ArrayList<String>();
    private RecentUseComparator comparator;

    /**
     * Message 0 is the polling tick and reschedules itself; messages 2 and 3 come from
     * phoneListener and withdraw phone-call allowances. The handler uses the looper of the thread
     * that constructs the service.
     */
    private final Handler handler = new Handler() {

        // Ticks left during which the top-app check is skipped after a flagged app launch.
        private int skipCounter = 0;

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A flagged launch gets three ticks, about 600 ms, before the top app is
                    // judged, so the starting app can reach the front first; removing the flag
                    // makes it count once.
                    if (preferences.getBoolean(getString(R.string.key_starting_app), false)) {
                        preferences.edit().remove(getString(R.string.key_starting_app)).commit();
                        skipCounter = 3;
                    }
                    // Order matters: hours (code 2), the timer (1) and the top app (0) record
                    // their stop events first, then showStopEvent reads and clears them in the
                    // same tick.
                    checkAllowedHours();
                    checkTimer();
                    if (skipCounter > 0) {
                        skipCounter--;
                    } else {
                        checkTopApp();
                    }
                    showStopEvent();
                    if (preferences != null && preferences.getBoolean(getString(R.string.key_collaps_system_dialogs), true)) {
                        AppUtils.hideStatusBar(getApplicationContext());
                    }
                    // The tick keeps the loop going by queuing the next one; screen-off, onStart
                    // and onDestroy remove it to stop or restart polling.
                    sendEmptyMessageDelayed(0, 200);
                    break;
                // Ringing drops the phone app unless incoming calls are allowed; an answered call
                // (OFFHOOK) cancels this message and adds the phone app back.
                case 2:
                    if (!isAllowPhoneCalls()) {
                        allowedApps.remove(PHONE_PACKAGE);
                    }
                    break;
                // Runs a second after the call goes idle: withdraws the system UI granted for an
                // allowed call, and the phone app too unless calls are allowed.
                case 3:
                    allowedApps.remove(SYSTEM_UI_PACKAGE);
                    if (!isAllowPhoneCalls()) {
                        allowedApps.remove(PHONE_PACKAGE);
                    }
                    break;
            }
        }

        // Only records APP_NOT_ALLOWED; the block screen itself is started by showStopEvent.
        private void checkTopApp() {
            if (!isAllowedAppRunning()) stop(StopEvent.APP_NOT_ALLOWED);
        }
    };

    /**
     * Registered only when the airplane-mode setting is on at creation, and acts only while the
     * setting is still on.
     */
    private BroadcastReceiver airplaneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAirplaneModeSettingEnabled()) {
                if (!SettingsUtils.isAirplaneModeOn(AppsScannerService.this)) {
                    SettingsUtils.setAirplaneMode(AppsScannerService.this, false);
                }
            }
        }

    };

    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Idle and ringing are handled through handler messages 3 and 2, and off-hook adds
                // the phone package at once, so the phone app stays allowed while a call is in
                // progress.
                case TelephonyManager.CALL_STATE_IDLE:
                    // Remove in 1 sec. Only for stop phone from closing
                    handler.sendEmptyMessageDelayed(3, 1000);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    handler.sendEmptyMessageDelayed(2, 0);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    handler.removeMessages(2);
                    allowedApps.add(PHONE_PACKAGE);
                    break;

            }
        }
    };

    /**
     * Registered in airplane or Wi-Fi mode. It turns Wi-Fi and mobile data off again after any
     * connectivity change that has no extras, has no network info, reports CONNECTED, or has the
     * no-connectivity flag true or absent.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni == null || (ni != null && (ni.getState() == NetworkInfo.State.CONNECTED || intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)))) {
                    // Passes false so only onCreate captures the states that are restored later.
                    disableAllConnections(false);
                }
            } else {
                disableAllConnections(false);
            }
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off stops polling and saves the count so far. Screen on resets timeStarted to
            // now, so time spent with the screen off is never counted, then restarts polling at
            // once.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                handler.removeMessages(0);
                savePassedTime();
                isScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Sends a fresh time-left broadcast on wake when a limit is set.
                if (limit != 0) {
                    sendTimeUpdateBroadcast();
                }
                timeStarted = System.currentTimeMillis();
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
                isScreenOn = true;
            }
        }
    };

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * With saveState true the states are stored first, and a failure there does not stop the
     * disabling. Wi-Fi is turned off before mobile data, so a failure on Wi-Fi skips the mobile
     * step. Security and invocation failures are dropped silently and other exceptions are logged.
     */
    private void disableAllConnections(boolean saveState) {
        if (saveState) {
            try {
                saveCurrentState();
            } catch (Exception e) {
                AppUtils.e(e);
            }
        }
        try {
            setWiFiEnabled(false);
            setMobileDataEnabled(AppsScannerService.this, false);
        } catch (SecurityException s) {
            // Do nothing
        } catch (InvocationTargetException t) {
            // Do nothing
        } catch (Exception e) {
            AppUtils.e("DisableAllConnections: " + e.getMessage());
        }
    }

    /**
     * Stores current states of the Wi-Fi and 3G connections
     */
    private void saveCurrentState() {
        // KEY_SAVE_STATE starts true and is cleared before saving, so the connection states are
        // captured once; KEY_RESTORE_STATE marks them for restoreState, which sets it back to true.
        if (preferences.getBoolean(KEY_SAVE_STATE, true)) {
            preferences.edit().putBoolean(KEY_SAVE_STATE, false).putBoolean(KEY_RESTORE_STATE, true).commit();

            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                boolean isWifiEnabled = wifi.isWifiEnabled();
                preferences.edit().putBoolean(KEY_WIFI_STATE, isWifiEnabled).commit();
            }
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileNetworkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetworkInfo != null) {
                // Mobile data counts as on unless the network is DISCONNECTED with the reason
                // "dataDisabled", so a link that is down for any other reason is switched back on
                // by restoreState.
                boolean is3GEnabled = !(mobileNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED && "dataDisabled".equals(mobileNetworkInfo.getReason()));
                preferences.edit().putBoolean(KEY_3G_STATE, is3GEnabled).commit();
            }
        }
    }

    /**
     * Sets the Wi-Fi connection enabled or disabled depending on the
     * isEnabled variable value
     *
     * @param isEnabled whether Wi-Fi has to be enabled or disabled
     */
    private void setWiFiEnabled(boolean isEnabled) {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(isEnabled);
    }

    /**
     * Sets the mobile data connection enabled or disabled depending on the
     * isEnabled variable value
     *
     * @param ctx       context to get access to a connectivity service
     * @param isEnabled whether mobile data has to be enabled or disabled
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    private void setMobileDataEnabled(Context ctx, boolean isEnabled)
            throws ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Reaches the manager's private mService field and calls its setMobileDataEnabled(boolean)
        // by reflection; if the field or method is absent, the matching reflective exception goes
        // to the caller, which catches it.
        ConnectivityManager conman = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class conmanClass = Class.forName(conman.getClass().getName());
        Field connectivityManagerField = conmanClass.getDeclaredField("mService");
        connectivityManagerField.setAccessible(true);
        Object connectivityManager = connectivityManagerField.get(conman);
        Class connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
        Method setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
        setMobileDataEnabledMethod.setAccessible(true);

        setMobileDataEnabledMethod.invoke(connectivityManager, isEnabled);
    }

    @Override public void onCreate() {
        super.onCreate();
        // The shell's own package and "android" are always allowed, because no code path removes
        // them.
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Log.e("Kid Shell package: " + getPackageName());
        allowedApps.add(getPackageName());
        allowedApps.add("android");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            allowedApps.add(ANDROID_5_APP_CHOOSER);
        }

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, intentFilter);

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Airplane mode takes precedence over Wi-Fi mode: with both set, only the airplane
        // handling runs, and onDestroy makes the same choice. In Wi-Fi mode the connection states
        // are saved before the connections are turned off.
        if (isAirplaneModeSettingEnabled()) {
            SettingsUtils.setAirplaneMode(this, false);
            registerReceiver(airplaneReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (isWifiModeSettingEnabled()) {
            disableAllConnections(true);
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Checks if a date is from another day - kills all started passed time and starts from the beginning
     */
    private void checkDate() {
        // The date is written by saveDate in HTTP date format; a value that cannot be parsed is
        // logged and the count is kept.
        String date = preferences.getString(STARTED_DATE_TAG, null);
        if (date != null) {
            try {
                Date startedDate = DateUtils.parseDate(date);
                // On a new day the count, the write throttle and the final-save flag are reset,
                // zero and today's date are saved, and hideErrorView starts the home activity.
                // Because timePassed is now 0, the rest of checkTimer does nothing this tick.
                if (!android.text.format.DateUtils.isToday(startedDate.getTime())) {
                    timePassed = 0;
                    savedTime = -1;
                    finalTimeSaved = false;
                    savePassedTime();
                    saveDate();
                    hideErrorView();
                }
            } catch (DateParseException e) {
                AppUtils.e(e);
            }
        }
    }

    /**
     * An empty list means there is no hour limit.
     */
    private void checkAllowedHours() {
        if (!allowedHours.isEmpty()) {
            Time now = new Time();
            now.setToNow();
            boolean allowedNow = false;

            for (String period : allowedHours) {
                // Each period reads as "from-to" in hours and minutes, for example "08:00-20:30",
                // and both ends are set on today's date with zero seconds. Both bounds are
                // exclusive and the end must be later than the start: at exactly 20:30:00,
                // "08:00-20:30" no longer matches. Malformed text is not caught here.
                String[] periodData = period.split("-");
                String[] from = periodData[0].split(":");
                String[] to = periodData[1].split(":");

                int fromHour = Integer.parseInt(from[0]);
                int fromMinute = Integer.parseInt(from[1]);
                int toHour = Integer.parseInt(to[0]);
                int toMinute = Integer.parseInt(to[1]);

                Time fromTime = new Time();
                fromTime.setToNow();
                fromTime.hour = fromHour;
                fromTime.minute = fromMinute;
                fromTime.second = 0;

                Time toTime = new Time();
                toTime.setToNow();
                toTime.hour = toHour;
                toTime.minute = toMinute;
                toTime.second = 0;

                if (now.after(fromTime) && now.before(toTime)) {
                    allowedNow = true;
                    break;
                }
            }

            // Any time outside every period is a stop event on each 200 ms tick.
            if (!allowedNow) stop(StopEvent.NOT_ALLOWED_HOURS);
        }
    }

    /**
     * Runs only when a limit is set. Each tick adds the wall time since the previous tick or
     * screen-on; ticks at 1,000 and 1,200 ms add 200 ms.
     */
    private void checkTimer() {
        if (limit != 0) {
            if (timeStarted != 0) {
                timePassed = timePassed + (System.currentTimeMillis() - timeStarted);
            }
            timeStarted = System.currentTimeMillis();
            // Runs after the addition and may reset timePassed to 0 for a new day.
            checkDate();
            if (timePassed != 0) {
                // With a limit of 1,800,000 (30 min) and a warning of 300,000, the warning shows
                // once timePassed passes 1,500,000, with Math.round(300000 / 60000) = 5; the
                // integer division happens before the rounding.
                if (limit < timePassed) {
                    // The timeout is a stop event on every tick after it, but the final time is
                    // written only once.
                    if (!finalTimeSaved) {
                        savePassedTime();
                        finalTimeSaved = true;
                    }
                    stop(StopEvent.TIMEOUT);
                } else if (warning != 0 && limit < timePassed + warning) {
                    AppUtils.showWarning(AppsScannerService.this, Math.round(warning / 60000));
                    warning = 0;
                } else {
                    // Saves and broadcasts at most once per 10 s of counted time; savedTime of -1
                    // forces the first one, and sendTimeUpdateBroadcast updates savedTime.
                    if (savedTime == -1 || timePassed - savedTime > 10000) {
                        savePassedTime();
                        sendTimeUpdateBroadcast();
                    }
                }
            }
        }
    }

    /**
     * Count last sent by sendTimeUpdateBroadcast; -1 means none yet today.
     */
    private long savedTime = -1;

    // Stop events found this tick and the tick before, as bits, and the one last shown.
    private int stopEvents = 0;
    /**
     * A shownStopEvent of -1 means none is shown yet; 1 << -1 equals 1 << 31 in Java, a bit that
     * is never set, so the first event found is always picked.
     */
    private int lastStopEvents = 0;
    private int shownStopEvent = -1;

    /**
     * Only sets a bit, so repeated calls in one tick change nothing more.
     */
    private void stop(int stopEvent) {
        stopEvents |= 1 << stopEvent;
    }

    /**
     * Shows one stop event a tick, so conditions holding together don't take turns on the
     * block screen: one that arose this tick, else the shown one while it holds, else the first
     * the tick finds (the tick checks the highest code first).
     */
    private void showStopEvent() {
        // Suppose the last tick had TIMEOUT (0b010) and this tick has TIMEOUT and APP_NOT_ALLOWED
        // (0b011). Then arisen is 0b001, and 31 - numberOfLeadingZeros picks its highest bit, 0.
        // If the next tick has the same set, nothing arises and bit 0 is still set, so 0 stays. If
        // then only 0b010 holds, bit 0 is clear and the highest remaining bit, 1, is shown.
        int arisen = stopEvents & ~lastStopEvents;
        if (arisen != 0 || (stopEvents & 1 << shownStopEvent) == 0) {
            shownStopEvent = 31 - Integer.numberOfLeadingZeros(arisen != 0 ? arisen : stopEvents);
        }
        lastStopEvents = stopEvents;
        stopEvents = 0;
        // The block screen is started again on every tick while any event holds, not only when the
        // choice changes.
        if (lastStopEvents != 0) showErrorView(this, shownStopEvent);
    }
    /**
     * Makes the over-limit save happen once per day; checkDate clears it on a new day.
     */
    private boolean finalTimeSaved = false;

    /**
     * This method send broadcast with timer update
     */
    private void sendTimeUpdateBroadcast() {
        // Also marks the count as sent for the 10 s throttle in checkTimer. The minutes left gain
        // one: 90,000 ms gives 90000 / 60000 + 1 = 2, 0 ms gives 1, and a negative value gives the
        // out-of-time text.
        savedTime = timePassed;
        long timeLeft = limit - savedTime;
        String timeLeftString = "";
        if (timeLeft >= 0) {
            timeLeftString = timeLeft / 60000 + 1 + " " + getString(R.string.settings_warn_left_min);
        } else {
            timeLeftString = getString(R.string.service_out_of_time);
        }
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_ACTION_TIME_UPDATE);
        updateIntent.putExtra(BROADCAST_TAG_TIME_UPDATE, timeLeftString);
        sendBroadcast(updateIntent);
    }

    /**
     * Returns 0 when nothing is saved; onStart then treats the day as new and saves today's date.
     */
    private long getPassedTime() {
        return preferences.getLong(STARTED_PASSED_TIME_TAG, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getTopPackage() {
        if (comparator == null) {
            comparator = new AppsScannerService.RecentUseComparator();
        }
        long ts = System.currentTimeMillis();
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService("usagestats");
        List<UsageStats> usageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - 2000, ts);
        String topPackage = "";
        if (usageStats != null && usageStats.size() != 0) {
            Collections.sort(usageStats, comparator);
            topPackage = usageStats.get(0).getPackageName().trim();
        }
        return topPackage;
    }

    /**
     * Picks one of three routes by API level: usage stats from 5.1 on, the first running process
     * on 5.0, and the top task on earlier versions. With no data the result stays true.
     */
    private boolean isAllowedAppRunning() {
        boolean isTopAppAllowed = true;
        String topPackage = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            topPackage = getTopPackage();
            isTopAppAllowed = isTopAppAllowed(topPackage);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> infos = activityManager.getRunningAppProcesses();
            if (!infos.isEmpty()) {
                ActivityManager.RunningAppProcessInfo info = infos.get(0);
                topPackage = info.processName;
                isTopAppAllowed = isTopAppAllowed(topPackage);
            }
        } else {
            ActivityManager.RunningTaskInfo topTaskInfo = getTopRunningTaskInfo();
            if (topTaskInfo != null) {
                topPackage = topTaskInfo.topActivity.getPackageName();
                isTopAppAllowed = isTopAppAllowed(topPackage);
                String basePackage = topTaskInfo.baseActivity.getPackageName();
                // Before 5.0 only: when a disallowed activity is on top of an allowed app's task,
                // the base package is broadcast for restarting; the caller still records
                // APP_NOT_ALLOWED.
                if (!isTopAppAllowed && allowedApps.contains(basePackage)) {
                    Intent restoreIntent = new Intent(BROADCAST_ACTION_ALLOWED_APPS_TO_BE_RESTARTED);
                    restoreIntent.putExtra(BROADCAST_TAG_PACKAGE_NAME, basePackage);
                    sendBroadcast(restoreIntent);
                }
            }
        }
        return isTopAppAllowed;
    }

    private String getFirstRunningServicePackage() {
        Hashtable<String, ActivityManager.RunningServiceInfo> systemServices = new Hashtable<String, ActivityManager.RunningServiceInfo>();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        return services.get(0).service.getPackageName();
    }

    /**
     * Checks run in order: empty name; the tales prefix, which covers any package starting with it
     * once that package is allowed; the one-time call allowance; allowedApps and tempPackage; and
     * in BIZ_SHELL builds a fixed list of browsers.
     */
    private boolean isTopAppAllowed(String topPackage) {
        boolean isTopAppAllowed;
        if (TextUtils.isEmpty(topPackage)) {
            isTopAppAllowed = true;
        } else if (allowedApps.contains(MELDARO_TALES_PACKAGE) && topPackage.startsWith(MELDARO_TALES_PACKAGE)) {
            isTopAppAllowed = true;
        } else {
            // A call was allowed: let the system UI and the phone app through once
            if (preferences != null && preferences.getBoolean(getString(R.string.key_call_allowed), false)) {
                // While key_call_allowed is set, system UI is added on every check; the flag is
                // cleared only when the phone package reaches the top, which also returns true
                // before the later checks.
                allowedApps.add(SYSTEM_UI_PACKAGE);
                if (PHONE_PACKAGE.equals(topPackage)) {
                    preferences.edit().putBoolean(getString(R.string.key_call_allowed), false).commit();
                    allowedApps.add(PHONE_PACKAGE);
                    return true;
                }
            }

            isTopAppAllowed = allowedApps.contains(topPackage) || isTempPackage(topPackage);
            if (Config.BuildHolder.BUILD == Config.Build.BIZ_SHELL && !isTopAppAllowed) {
                isTopAppAllowed = Arrays.asList("com.android.browser", "com.android.chrome", "com.chrome.beta",
                        "org.mozilla.firefox", "com.UCMobile.intl", "com.opera.mini.android", "org.mozilla.firefox_beta",
                        "mobi.mgeek.TunnyBrowser").contains(topPackage);
            }
        }

        return isTopAppAllowed;
    }

    private boolean isTempPackage(String topPackage) {
        return tempPackage != null && tempPackage.equals(topPackage);
    }

    /**
     * Asks for up to 10 tasks and takes the first as the front one; returns null when the list is
     * null or empty.
     */
    private ActivityManager.RunningTaskInfo getTopRunningTaskInfo() {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(10);
        if (tasks != null && tasks.size() > 0) {
            return tasks.get(0);
        }
        return null;
    }

    @Override public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (isTimerEnabled()) {
            // The limit is stored in minutes as a string, so "30" gives 1,800,000 ms; Long.valueOf
            // throws on text that is not a number. The warning defaults to "5" minutes.
            limit = Long.valueOf(preferences.getString(getString(R.string.key_block_after), "0")) * 1000 * 60;
            timePassed = getPassedTime();
            if (timePassed == 0) {
                saveDate();
            }
            if (isWarningEnabled()) {
                warning = Long.valueOf(preferences.getString(getString(R.string.key_warn_in), "5")) * 1000 * 60;
            }
        }
        String allowedHoursString = getAllowedHours();
        allowedHours.clear();
        if (allowedHoursString != null) {
            // Periods are stored joined by '#'; each onStart reads them anew.
            allowedHours.addAll(Arrays.asList(allowedHoursString.split("#")));
        }

        // With a null intent, no apps are added, and this call neither starts polling nor shows
        // the foreground notification.
        if (intent != null) {
            String[] apps = intent.getStringArrayExtra(ALLOWED_APPS_TAG);
            // Adds to the apps from earlier starts, which stay in the set.
            if (apps != null) allowedApps.addAll(Arrays.asList(apps));
            if (isAllowPhoneCalls()) {
                allowedApps.add(PHONE_PACKAGE);
                allowedApps.add(DIALER_PACKAGE);
            }
            if (Config.BuildHolder.BUILD == Config.Build.BIZ_SHELL) {
                allowedApps.add(GOOGLE_PLAY_PACKAGE);
            }
            allowedApps.add(CALL_PACKAGE);
            // With the screen off, polling starts from the screen-on broadcast instead. A loop
            // already running is removed first, so only one runs.
            handler.removeMessages(0);
            if (isScreenOn) handler.sendEmptyMessageDelayed(0, 500);
            showNotification();
        }
    }

    /**
     * Reads the default preferences directly instead of the preferences field.
     */
    private boolean isAllowPhoneCalls() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(getString(R.string.key_allow_inconimg_phone_calls), false);
    }

    /**
     * Puts the service in the foreground under NOTIFICATION_ID; tapping the notification opens
     * Launcher as single top.
     */
    private void showNotification() {
        CharSequence contentTitle = getString(R.string.application_name);
        CharSequence contentText = getString(R.string.menu_kid_mode);
        Intent notificationIntent = new Intent(this, Launcher.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(getApplicationContext())
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(contentTitle)
                .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(contentText.toString()))
                .setContentText(contentText);

        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Saves passed time with preferences to restore after application restart
     */
    private void savePassedTime() {
        // Tolerates the null preferences field that onDestroy leaves behind.
        if(preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        preferences.edit().putLong(STARTED_PASSED_TIME_TAG, timePassed).commit();
    }

    /**
     * Saves current date with preferences to restore after application restart
     */
    private void saveDate() {
        preferences.edit().putString(STARTED_DATE_TAG, DateUtils.formatDate(new Date())).commit();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Polling stops first. The setting checks and restoreState below read preferences, so the
        // field is nulled only after them.
        handler.removeMessages(0);
        SettingsUtils.doUnregisterReceiver(screenReceiver, this);
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // Both lock receivers go, whatever the settings are now. Airplane mode is turned back on
        // when the service ends, and in Wi-Fi mode the saved connection states are restored.
        SettingsUtils.doUnregisterReceiver(airplaneReceiver, this);
        SettingsUtils.doUnregisterReceiver(networkReceiver, this);
        if (isAirplaneModeSettingEnabled()) {
            SettingsUtils.setAirplaneMode(this, true);
        } else if (isWifiModeSettingEnabled()) {
            restoreState();
        }
        stopForeground(true);
        preferences = null;
        tempPackage = null;
    }

    /**
     * Restores states of Wi-Fi and 3G connections after the application exits
     */
    private void restoreState() {
        // The flags are flipped first so the states are restored once per save, and each saved
        // connection flag is cleared as it is used.
        if (preferences.getBoolean(KEY_RESTORE_STATE, false)) {
            preferences.edit().putBoolean(KEY_RESTORE_STATE, false).commit();
            preferences.edit().putBoolean(KEY_SAVE_STATE, true).commit();

            boolean isWiFiEnabled = preferences.getBoolean(KEY_WIFI_STATE, false);
            if (isWiFiEnabled) {
                preferences.edit().putBoolean(KEY_WIFI_STATE, false).commit();
                setWiFiEnabled(true);
            }
            boolean is3GEnabled = preferences.getBoolean(KEY_3G_STATE, false);
            if (is3GEnabled) {
                preferences.edit().putBoolean(KEY_3G_STATE, false).commit();
                try {
                    setMobileDataEnabled(AppsScannerService.this, true);
                } catch (Exception e) {
                    AppUtils.e(e);
                }
            }
        }
    }

    /**
     * Starts the home activity in a new task; checkDate calls it when a new day begins.
     */
    private synchronized void hideErrorView() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
    }

    public static synchronized void showErrorView(Context context, int stopEvent) {
            Intent intent = new Intent(context, ErrorViewActivity.class);
            // The extra carries any StopEvent code, not only TIMEOUT.
            intent.putExtra(ERROR_BY_TIMEOUT_TAG, stopEvent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
    }

    /**
     * These settings are read on each call, so onDestroy chooses its restore step by the value at
     * that time, which can differ from the value at onCreate.
     */
    private boolean isAirplaneModeSettingEnabled() {
        return preferences.getBoolean(getString(R.string.key_airplane_mode), false);
    }

    private boolean isWifiModeSettingEnabled() {
        return preferences.getBoolean(getString(R.string.key_wifi_mode), false);
    }

    private boolean isTimerEnabled() {
        return preferences.getBoolean(getString(R.string.key_timer_enabled), false);
    }

    /**
     * Returns the "#"-joined periods, or null when none are set.
     */
    private String getAllowedHours() {
        return preferences.getString(getString(R.string.key_allowed_hours), null);
    }

    private boolean isWarningEnabled() {
        return preferences.getBoolean(getString(R.string.key_warning_enabled), false);
    }

    /**
     * When the task is removed, Launcher is started again in a new task.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent intent = new Intent(this, Launcher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class RecentUseComparator implements Comparator<UsageStats> {

        @Override
        public int compare(UsageStats lhs, UsageStats rhs) {
            // Sorts by lastTimeUsed in descending order, so the most recently used entry comes
            // first; equal times compare as 0.
            return (lhs.getLastTimeUsed() > rhs.getLastTimeUsed()) ? -1 : (lhs.getLastTimeUsed() == rhs.getLastTimeUsed()) ? 0 : 1;
        }
    }
}
