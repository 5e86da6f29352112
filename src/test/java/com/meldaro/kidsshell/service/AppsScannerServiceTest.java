/*
 * Tests for the background scanner service, which checks the foreground app and the clock on a
 * timer and, when a rule is broken, starts ErrorViewActivity with a stop mode (app not allowed,
 * time used up, or out of allowed hours). It also keeps airplane mode and Wi-Fi in their locked
 * state and applies the phone-call setting. Each test puts the Robolectric clock at noon today,
 * feeds usage stats as the foreground app, advances the main looper and reads the activities the
 * service started. The service package is instrumented so its System.currentTimeMillis() follows
 * Robolectric's clock, and static service and launcher state is reset after each test.
 */
package com.meldaro.kidsshell.service;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.kidsshell.utilities.Constants;

import org.apache.http.impl.cookie.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.zalrefen.android.stock.launcher.Launcher;

import static com.meldaro.kidsshell.service.AppsScannerService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "com.meldaro.kidsshell.service") // its System.currentTimeMillis() on Robolectric's clock
public class AppsScannerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<AppsScannerService> service;

    @Before
    public void noonOfToday() {
        // The service reads the hour from the Robolectric clock but stores the day with new Date()
        // (the real clock): put the Robolectric clock at 12:00:00 of the real day.
        Calendar c = Calendar.getInstance();
        // Calendar.set leaves the milliseconds untouched, so the next line truncates them to whole
        // seconds.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 12, 0, 0);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis() / 1000 * 1000);
        // Each test starts with system-dialog collapsing switched off.
        key(R.string.key_collaps_system_dialogs, false);
    }

    @After
    public void reset() {
        // Statics outlive a test: a screen-off broadcast would leave isScreenOn false, and a
        // started launcher would leave its instance set.
        Config.BuildHolder.BUILD = Config.Build.KIDS_SHELL;
        Launcher.instance = null;
        AppsScannerService.isScreenOn = true;
    }

    private void start(Intent intent) {
        // create then startCommand with flags 0 and start id 1; 500 ms of idling covers the
        // service's first check.
        service = Robolectric.buildService(AppsScannerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // its first tick
    }

    private void start(String... allowed) {
        start(new Intent(app, AppsScannerService.class).putExtra(ALLOWED_APPS_TAG, allowed));
    }

    private void key(int key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        // Only Boolean and String values are handled; any other type fails the String cast.
        if (value instanceof Boolean) e.putBoolean(app.getString(key), (Boolean) value);
        else e.putString(app.getString(key), (String) value);
        e.commit();
    }

    private void foreground(String pkg) {
        long now = SystemClock.uptimeMillis(); // = the service's System.currentTimeMillis()
        // Last used now, over an hour-long range, so this package reads as the most recent
        // foreground app.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now).setLastTimeStamp(now + 3600_000).setLastTimeUsed(now).build());
    }

    /** Runs the service's clock; the first activity it started meanwhile, or null. */
    private Intent tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent last = null;
        // Drains every activity started during the wait and returns the last one, or null if none
        // started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    /** The mode of the last block screen shown meanwhile, -1 for none. */
    private int mode(long ms) {
        Intent i = tick(ms);
        // -1 also covers a started activity without the mode extra, such as a home intent.
        return i == null ? -1 : i.getIntExtra(ERROR_BY_TIMEOUT_TAG, -1);
    }

    /** The modes of the block screens shown meanwhile. */
    private Set<Integer> modes(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Set<Integer> modes = new HashSet<>();
        // A set, so repeated block screens of the same mode count once.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) modes.add(i.getIntExtra(ERROR_BY_TIMEOUT_TAG, -1));
        return modes;
    }

    private void foregroundPasses(String pkg, boolean passes) {
        foreground(pkg);
        // The package name is the assertion message; the 400 ms wait must pass with no block
        // screen for an allowed app and end on APP_NOT_ALLOWED otherwise.
        assertEquals(pkg, passes ? -1 : StopEvent.APP_NOT_ALLOWED, mode(400));
    }

    @Test
    public void startedByKidModeBlocksDisallowedAppAndBringsLauncherBack() {
        // In kid mode the launcher starts this service itself, and the first allowed package in
        // its intent is used as an app the desktop allows.
        prefs.edit().putBoolean(Constants.Settings.KEY_WIZARD_FINISHED, true).putBoolean("kidsMode", true).commit();
        Robolectric.buildActivity(Launcher.class).setup();
        Intent sent = shadowOf(app).getNextStartedService();
        String desktopApp = sent.getStringArrayExtra(ALLOWED_APPS_TAG)[0];
        start(sent);

        foregroundPasses(desktopApp, true);
        foreground("com.other.game");
        Intent block = tick(400);
        assertEquals(ErrorViewActivity.class.getName(), block.getComponent().getClassName());
        assertEquals(StopEvent.APP_NOT_ALLOWED, block.getIntExtra(ERROR_BY_TIMEOUT_TAG, -1));

        // The foreground notification's tap intent opens the launcher.
        Intent open = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Launcher.class.getName(), open.getComponent().getClassName());
        // Removing the task starts the launcher again, and destroying the service ends foreground
        // mode.
        service.get().onTaskRemoved(null);
        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void allowedPackageDecisionStartingAppAndBizBrowsers() {
        // tempPackage is allowed while set and is cleared when the service is destroyed.
        AppsScannerService.tempPackage = "com.viewer";
        start("com.kid.game", "com.meldaro.tales");
        foregroundPasses("com.kid.game", true);
        foregroundPasses(app.getPackageName(), true);
        foregroundPasses("com.viewer", true);
        // Passes although only com.meldaro.tales is listed, while the browser and the store are
        // blocked in the kids build.
        foregroundPasses("com.meldaro.tales.forest", true);
        foregroundPasses("com.android.chrome", false);
        foregroundPasses("com.android.vending", false);
        service.startCommand(0, 2); // kid mode set again: still one check loop
        tick(600);
        // a shortcut was tapped: three ticks pass unchecked, the fourth blocks
        key(R.string.key_starting_app, true);
        // com.android.vending is still the foreground app: no block in the first 600 ms after the
        // starting-app flag, a block within the next 200.
        assertEquals(-1, mode(600));
        assertEquals(StopEvent.APP_NOT_ALLOWED, mode(200));
        service.destroy();
        assertNull(AppsScannerService.tempPackage);

        Config.BuildHolder.BUILD = Config.Build.BIZ_SHELL;
        // Under BIZ_SHELL with no allowed apps, the browser and the store pass while the package
        // that passed in the kids build is blocked.
        start();
        foregroundPasses("org.mozilla.firefox", true);
        foregroundPasses("com.android.vending", true);
        foregroundPasses("com.meldaro.tales.forest", false);
    }

    @Test
    public void timerCountsScreenOnTimeWarnsOnceAndBlocksPastLimit() {
        // Block after 2 minutes of use (120,000 ms) and warn 1 minute before.
        key(R.string.key_timer_enabled, true);
        key(R.string.key_block_after, "2");
        key(R.string.key_warning_enabled, true);
        key(R.string.key_warn_in, "1");
        final List<String> left = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                left.add(intent.getStringExtra(BROADCAST_TAG_TIME_UPDATE));
            }
        }, new IntentFilter(BROADCAST_ACTION_TIME_UPDATE));
        start();
        assertEquals(-1, mode(200));
        // While the screen is off 600,000 ms pass without being counted, so the stored time stays
        // at the first 200 ms.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(-1, mode(600_000));
        assertEquals(200, prefs.getLong(STARTED_PASSED_TIME_TAG, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // 200 + 61,000 = 61,200 ms used leaves 58,800, under a minute, so the warning toast shows;
        // 58,000 ms more reach 119,200 with still only one toast.
        assertEquals(-1, mode(61_000));
        assertEquals("1 min left", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, mode(58_000));
        assertEquals(1, ShadowToast.shownToastCount());
        // 119,800 ms left rounds up to 2 minutes, 49,000 to 1
        assertEquals("2 min left", left.get(0));
        assertEquals("2 min left", left.get(1));
        assertEquals("1 min left", left.get(left.size() - 1));
        // One more second makes 120,200 ms, past the 120,000 limit, so the timeout screen shows.
        assertEquals(StopEvent.TIMEOUT, mode(1_000));
        assertTrue(prefs.getLong(STARTED_PASSED_TIME_TAG, 0) > 120_000);
    }

    @Test
    public void newDayResetsTheCountedTime() {
        key(R.string.key_timer_enabled, true);
        key(R.string.key_block_after, "1");
        long now = SystemClock.uptimeMillis();
        // 90,000 ms already used today against a 60,000 ms limit, so the first check blocks.
        prefs.edit().putLong(STARTED_PASSED_TIME_TAG, 90_000)
                .putString(STARTED_DATE_TAG, DateUtils.formatDate(new Date(now))).commit();
        start();
        assertEquals(StopEvent.TIMEOUT, mode(0));
        service.destroy();

        // Dated yesterday, the stored time restarts for the new day: the service sends the home
        // screen, the count reads 200 and the stored date is replaced.
        prefs.edit().putString(STARTED_DATE_TAG, DateUtils.formatDate(new Date(now - 86_400_000))).commit();
        start();
        Intent home = tick(200);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(200, prefs.getLong(STARTED_PASSED_TIME_TAG, 0));
        assertNotEquals(DateUtils.formatDate(new Date(now - 86_400_000)), prefs.getString(STARTED_DATE_TAG, null));
    }

    @Test
    public void twoStopConditionsShowOneModeTheNewerOnce() {
        key(R.string.key_timer_enabled, true);
        key(R.string.key_block_after, "1");
        // At 12:00 the range 11:00-12:00 does not allow use, and 50,000 of 60,000 ms are used:
        // after 500 + 9,000 ms only the hours mode shows, and the 3,000 ms tick crosses the limit.
        key(R.string.key_allowed_hours, "11:00-12:00");
        prefs.edit().putLong(STARTED_PASSED_TIME_TAG, 50_000)
                .putString(STARTED_DATE_TAG, DateUtils.formatDate(new Date(SystemClock.uptimeMillis()))).commit();
        start();
        assertEquals(new HashSet<>(asList(StopEvent.NOT_ALLOWED_HOURS)), modes(9_000));
        tick(3_000); // the time runs out while out of hours
        assertEquals(new HashSet<>(asList(StopEvent.TIMEOUT)), modes(5_000));
    }

    @Test
    public void allowedHoursExcludeBothBounds() {
        // Two ranges joined by #: 12:00:00 is the end of one and the start of the other, and is
        // blocked, while 12:00:01 is allowed and 12:01:00 is blocked again.
        key(R.string.key_allowed_hours, "11:00-12:00#12:00-12:01");
        start();
        assertEquals(StopEvent.NOT_ALLOWED_HOURS, mode(0)); // 12:00:00
        tick(1_000);
        assertEquals(-1, mode(400)); // 12:00:01
        assertEquals(StopEvent.NOT_ALLOWED_HOURS, mode(59_000)); // 12:01:00
    }

    @Test
    public void phoneCallsFollowTheSettingAndCallStates() {
        // With incoming calls allowed, the phone and dialer packages pass.
        key(R.string.key_allow_inconimg_phone_calls, true);
        start();
        foregroundPasses("com.android.phone", true);
        foregroundPasses("com.google.android.dialer", true);
        service.destroy();

        key(R.string.key_allow_inconimg_phone_calls, false);
        start();
        tick(1_000); // past the idle state the listener gets when it starts listening
        TelephonyManager phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        // With calls not allowed, the phone app is blocked while ringing and passes during the
        // call and in the idle check right after it, but is blocked again within the next second.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        foregroundPasses("com.android.phone", false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        foregroundPasses("com.android.phone", true);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        foregroundPasses("com.android.phone", true);
        assertEquals(StopEvent.APP_NOT_ALLOWED, mode(1_000));
    }

    @Test
    public void airplaneAndWifiLocksHoldAndAreRestoredOnDestroy() {
        // Airplane mode is forced on at start; turning it off and broadcasting the change is
        // undone within 100 ms, and destroy turns it back off.
        key(R.string.key_airplane_mode, true);
        start();
        assertTrue(airplane());
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        tick(100);
        assertTrue(airplane());
        service.destroy();
        assertFalse(airplane());

        key(R.string.key_airplane_mode, false);
        key(R.string.key_wifi_mode, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off at start and again after being re-enabled and a connectivity
        // broadcast, and destroy turns it back on.
        wifi.setWifiEnabled(true);
        start();
        assertFalse(wifi.isWifiEnabled());
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        tick(100);
        assertFalse(wifi.isWifiEnabled());
        service.destroy();
        assertTrue(wifi.isWifiEnabled());
    }

    private boolean airplane() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }
}
