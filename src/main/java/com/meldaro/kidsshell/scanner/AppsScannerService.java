/*
 * Runs as a sticky foreground service that enforces kid mode. A handler tick every 200 ms first
 * checks the allowed daily hours, then the daily usage timer. When both let play go on and no
 * grace ticks remain, it opens ErrorViewActivity over a foreground package that is not in the
 * allowed list. Usage time builds up in passedMillis between ticks while the screen is on, and it
 * is kept in SharedPreferences with a start date, so a restart resumes the count and a new day
 * resets it. Broadcast receivers and a phone-state listener react to screen, call, connectivity
 * and finish events, and onDestroy undoes them and restores connectivity according to the lock
 * settings.
 */
package com.meldaro.kidsshell.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.database.DatabaseHolder;
import com.meldaro.kidsshell.settings.allowedtime.components.AllowedTimeElement;
import com.meldaro.kidsshell.settings.whitelist.WhitelistApp;
import com.meldaro.kidsshell.support.AppFlavor;
import com.meldaro.kidsshell.support.AppConfig;
import com.meldaro.kidsshell.support.DefaultHomeState;
import com.meldaro.kidsshell.support.Logger;
import com.meldaro.kidsshell.support.utils.DeviceUtils;
import com.meldaro.kidsshell.support.utils.ServiceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.model.items.ShortcutInfo;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class AppsScannerService extends Service {
	
	/**
	 * Static so other classes can read it. The screen receiver keeps it in step with the display,
	 * and checkTimer stops counting time while it is false.
	 */
	public static boolean screenOn = true;
	/**
	 * Static and shared: isForeground treats a package equal to this one as allowed. The handler
	 * clears it on message 4, and onDestroy clears it too.
	 */
	public static String foregroundPackage;
	
	private ActivityManager activityManager;
	private final IBinder binder = new LocalBinder();
	/**
	 * Allowed-time rows loaded from the database by handleStartIntent. An empty list means there
	 * is no hour restriction at all.
	 */
	private List<AllowedTimeElement> allowedTimes = new ArrayList<AllowedTimeElement>();
	/**
	 * Rebuilt on each isAllowedTimeNow call with every entry enabled for today, whether or not the
	 * current time falls inside it. It is passed to the block screen as the list of today's slots.
	 */
	private List<AllowedTimeElement> todayAllowedTimes = new ArrayList<AllowedTimeElement>();
	/**
	 * Packages the tick will not block. onCreate seeds it, and start intents, the allowed-app
	 * broadcast and the whitelist add to it. Only contains checks are made, so duplicates are
	 * harmless.
	 */
	private final List<String> allowedPackages = new ArrayList<String>();
	/**
	 * Packages from the WhitelistApp table. They are exempt from both the hour check and the
	 * timer, unlike packages that are only allowed.
	 */
	private final List<String> whitelistPackages = new ArrayList<String>();
	private SharedPreferences preferences;
	private boolean usageAccessGranted = false;
	/**
	 * timeLimitMillis is today's limit plus any extra time. passedMillis is today's usage.
	 * lastCheckMillis is the wall-clock time of the previous counted tick, with 0 meaning there is
	 * nothing to add yet.
	 */
	private long timeLimitMillis = 0, warnBeforeMillis = 0, passedMillis = 0, // in milliseconds
			lastCheckMillis = 0;
	/**
	 * Day index (0 = Monday) last set by isAllowedOnDay. It is sent with the blocked-times screen.
	 */
	private int currentDayIndex;
	/**
	 * Number of upcoming ticks on which a disallowed foreground app is not blocked. It is set to 3
	 * after the app starts an allowed app and to 5 on call activity, which gives the switch a
	 * short time to settle.
	 */
	private int graceTicks = 0;
	/**
	 * Overlay button shown during calls. Non-null exactly while it is attached to the
	 * WindowManager.
	 */
	private View callIndicatorView;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, which is
	 * the main thread for a Service. All the tick logic and state changes therefore run serially
	 * there.
	 */
	private final Handler timerHandler = new Handler() {
		private void blockForeground() {
			String foregroundPackage = getForegroundPackage();
			if (foregroundPackage != null) {
				showBlockScreen(0, foregroundPackage);
			}
		}

		@Override
		public void dispatchMessage(Message msg) {
			// What codes 0, 3 and 4 mean. Other classes in this file refer to 0 and 4 by their raw
			// numbers.
			final int MSG_CHECK_TIMER = 0, MSG_REMOVE_ALLOWED_PACKAGE = 3, MSG_RESET_APP_FOREGROUND_CHECK = 4;

			switch (msg.what) {
				case MSG_CHECK_TIMER:
					// A one-shot flag left in preferences. It is removed as soon as it is seen, so
					// the grace period is granted only once for each app start.
					if (preferences.getBoolean(getString(R.string.key_starting_app), false)) {
						preferences.edit().remove(getString(R.string.key_starting_app)).apply();
						graceTicks = 3;
					}
					// checkTimer runs only when isAllowedTimeNow returns true. A true result from
					// both means go on and block a disallowed foreground app. A false result means
					// the app is whitelisted or a block screen has already been started.
					if (isAllowedTimeNow() && checkTimer()) {
						if (graceTicks > 0) {
							graceTicks--;
						} else {
							blockForeground();
						}
					}
					// The preference defaults to true, so system dialogs and the status bar are
					// collapsed on every tick unless this is turned off.
					if (preferences != null &&
							preferences.getBoolean(getString(R.string.key_collaps_system_dialogs_and_status_bar), true)) {
						DeviceUtils.collapseSystemDialogs(getApplicationContext());
					}
					// Reschedules itself, so the loop runs until something calls
					// removeMessages(0): screen off, the finish broadcast, or onDestroy.
					this.sendEmptyMessageDelayed(MSG_CHECK_TIMER, 200);
					break;
				case MSG_REMOVE_ALLOWED_PACKAGE:
					// Drops the system UI package from the allowed list, but only when it is not
					// whitelisted in the database.
					removeAllowedPackage("com.android.systemui");
					break;
				case MSG_RESET_APP_FOREGROUND_CHECK:
					AppsScannerService.foregroundPackage = null;
					break;
			}
		}
	};
	
	/**
	 * Stops the tick before stopSelf so that no check runs while the service is being torn down.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			timerHandler.removeMessages(0);
			stopSelf();
		}
	};
	
	/**
	 * Only acts while the airplane lock preference is set. If airplane mode has just been turned
	 * off, connectivity is switched back off.
	 */
	private BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAirplaneModeLockEnabled() && !ServiceUtils.isAirplaneModeOn(
					AppsScannerService.this)) {
				ServiceUtils.setConnectivityEnabled(AppsScannerService.this, false);
			}
		}
	};
	
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {		
			if (intent.getExtras() != null) {
				NetworkInfo ni = (NetworkInfo) intent.getExtras().get("networkInfo");
				if (ni != null && ni.getState() != NetworkInfo.State.CONNECTED &&
						!intent.getExtras().getBoolean("noConnectivity", Boolean.TRUE)) {
					return;
				}
			}
			disableAllConnections(false);
		}
	};
	
	private BroadcastReceiver allowedAppReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra may be absent, in which case a null entry is added. That entry matches no
			// package name in the contains checks.
			if (intent != null) {
				allowedPackages.add(intent.getStringExtra(
						"com.meldaro.kidsshell.param.allowed_app_packacke"));
			}
		}
	};
	
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Stopping the tick and saving on screen off keeps the stored count current while
				// nothing is being measured.
				timerHandler.removeMessages(0);
				savePassedTime();
				screenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if (timeLimitMillis != 0) {
					sendTimeUpdate();
				}
				// Resetting the reference time to now means the time the screen was off is not
				// added on the first tick after it comes back on.
				lastCheckMillis = System.currentTimeMillis();
				timerHandler.removeMessages(0);
				timerHandler.sendEmptyMessage(0);
				screenOn = true;
			}
		}
	};
	
	/**
	 * passedMillis at the last time update. -1 forces the next checkTimer pass to save and
	 * broadcast.
	 */
	private long reportedPassedMillis = -1;
	/**
	 * Makes sure the final count is saved only once after the limit is passed, even though the
	 * block screen is started on every later tick.
	 */
	private boolean finalTimeSaved = false;
	
	/**
	 * Sorts in descending order of last use, because right is compared before left, so index 0 is
	 * the most recently used package.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static class UsageStatsComparator implements Comparator<UsageStats> {
		@Override
		public int compare(UsageStats left, UsageStats right) {
			return Long.compare(right.getLastTimeUsed(), left.getLastTimeUsed());
		}
	}
	
	private UsageStatsComparator usageStatsComparator;
	
	private void showBlockScreen(int errorTag, String foregroundPackage) {
		startBlockActivity(errorTag, foregroundPackage, null, null);
	}
	
	/**
	 * errorTag is 0 for a blocked app, 1 for a used-up time limit and 2 for being outside the
	 * allowed hours. A null argument leaves its extra out. The activity is started only when it
	 * resolves, so a missing activity is skipped quietly. NO_HISTORY and SINGLE_TOP stop repeated
	 * ticks from stacking copies.
	 */
	private void startBlockActivity(int errorTag, String foregroundPackage, String remainedTime, ArrayList<AllowedTimeElement> times) {
		Intent intent = new Intent(this, ErrorViewActivity.class);
		intent.putExtra("error_by_timeout_tag", errorTag);
		if (foregroundPackage != null) {
			intent.putExtra("blocked_package_name", foregroundPackage);
			Logger.log(">>>>> " + foregroundPackage);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		if (remainedTime != null) intent.putExtra("time_transfer", remainedTime);
		if (times != null) {
			intent.putExtra("allowed_time_transfer", times);
			intent.putExtra("current_day_transfer", getCurrentDayIndex());
		}
		
		PackageManager packageManager = getPackageManager();
		if (packageManager.resolveActivity(intent, 0) != null) {
			startActivity(intent);
		}
	}
	
	private void showBlockedTimes(int errorTag, ArrayList<AllowedTimeElement> times) {
		startBlockActivity(errorTag, null, null, times);
	}
	
	/**
	 * Both branches use reflection, since the setters called are not in the public API. From
	 * Lollipop it calls TelephonyManager's setDataEnabled; before that it goes through the
	 * mService field of ConnectivityManager. Every reflection failure reaches the caller, and both
	 * callers log it.
	 */
	private void setMobileDataEnabled(Context context, boolean enabled)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			final Class telephonyClass = Class.forName(telephonyService.getClass().getName());
			final Method setDataEnabledMethod = telephonyClass.getDeclaredMethod("setDataEnabled", boolean.class);
			setDataEnabledMethod.invoke(telephonyService, enabled);
		} else {
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Class conmanClass = Class.forName(connectivityManager.getClass().getName());
			final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField.get(connectivityManager);
			final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
			final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		}
	}
	
	public void addExtraTime(int minutes) {
		// Only the limit in memory grows here. The stored added_time_tag is also added back by
		// handleStartIntent on the next start, and checkDate clears it on a new day.
		timeLimitMillis += minutes * 60 * 1000;
		int newMinutes = (int) (minutes + Long.valueOf(preferences.getString("added_time_tag", "0")));
		preferences.edit().putString("added_time_tag", String.valueOf(newMinutes)).apply();
	}
	
	private void handleStartIntent(Intent intent) {
		// Example: key_block_after "15" and added_time_tag "5" give (15 + 5) * 60000 = 1200000 ms.
		// The stored passed count is then reloaded, so a restart continues today's usage.
		if (isTimerEnabled()) {
			timeLimitMillis = Long.valueOf(preferences.getString(getString(R.string.key_block_after), "15")) * 1000 * 60;
			timeLimitMillis += 60000 * Long.valueOf(preferences.getString("added_time_tag", "0"));
			passedMillis = preferences.getLong("kid_mode_passed_time", 0);
			Logger.log("Passed time update from handleStartIntent(Intent intent): " + passedMillis);
			// A zero count means a fresh day, so the start date is stored for checkDate to
			// compare against.
			if (passedMillis == 0) {
				saveStartedDate();
			}
			sendTimeUpdate();
			if (isWarningEnabled()) {
				// The warning lead time is only set while warnings are enabled; otherwise it keeps
				// its old value.
				warnBeforeMillis = Long.valueOf(preferences.getString(getString(R.string.key_warn_in), "5")) * 1000 * 60;
			}
		}
		// Allowed times are replaced on every start. The package lists are only added to, so
		// entries from earlier starts remain.
		allowedTimes.clear();
		allowedTimes.addAll(DatabaseHolder.getInstance().getAll(AllowedTimeElement.class));
		if (intent != null) {
			String[] applicationList = intent.getStringArrayExtra("allowed_apps");
			if (applicationList != null) {
				allowedPackages.addAll(Arrays.asList(applicationList));
			}
		}
		
		final List<WhitelistApp> whitelist = DatabaseHolder.getInstance().getAll(WhitelistApp.class);
		for (WhitelistApp whitelistApp : whitelist) {
			whitelistPackages.add(whitelistApp.appPackage);
		}
		allowedPackages.addAll(whitelistPackages);
        // This flavor also treats the Play Store package as allowed.
        if (AppConfig.WallpaperLists == AppFlavor.BIZ_SHELL) allowedPackages.add("com.android.vending");
		// With the screen off the tick is not started; the screen-on receiver starts it later.
		if (screenOn) {
			timerHandler.removeMessages(0);
			timerHandler.sendEmptyMessageDelayed(0, 500);
		}
		startForegroundNotification();
	}
	
	private void disableAllConnections(boolean saveState) {
		// With saveState the current wifi and data state is recorded first, so restoreNetworkState
		// can bring it back later. Failures of the save and of the switches are logged separately,
		// so one does not stop the other.
		if (saveState) {
			try {
				saveNetworkState();
			} catch (Exception e) {
				DeviceUtils.logException(e);
			}
		}
		try {
			setWifiEnabled(false);
			setMobileDataEnabled(this, false);
		} catch (Exception e) {
			DeviceUtils.logMessage("DisableAllConnections: " + e.getMessage());
		}
	}
	
	/**
	 * Builds today's start and end instants from the hour and minute of from and to. Both bounds
	 * are exclusive. Example: with 16:00 to 18:00, 17:30 gives true, while exactly 16:00:00.000
	 * gives false. The entry is added to times before the check whatever the result.
	 */
	private boolean isWithinAllowedTime(List<AllowedTimeElement> times,
										AllowedTimeElement nextTime) {
		times.add(nextTime);
		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();
		startTime.set(Calendar.HOUR_OF_DAY, nextTime.from.getHours());
		startTime.set(Calendar.MINUTE, nextTime.from.getMinutes());
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		endTime.set(Calendar.HOUR_OF_DAY, nextTime.to.getHours());
		endTime.set(Calendar.MINUTE, nextTime.to.getMinutes());
		endTime.set(Calendar.SECOND, 0);
		endTime.set(Calendar.MILLISECOND, 0);
		return (Calendar.getInstance().getTime().after(startTime.getTime()) &&
				Calendar.getInstance().getTime().before(endTime.getTime()));
	}
	
	private boolean isAllowedOnDay(AllowedTimeElement nextTime, int day) {
		currentDayIndex = day;
		// days is read as a string of '0' and '1' flags, one per weekday, starting with Monday.
		if (nextTime.days.charAt(day) == '1') {
			return isWithinAllowedTime(todayAllowedTimes, nextTime);
		} else {
			return false;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String getUsageStatsPackage() {
		// The comparator is created on first use and reused on later ticks.
		if (usageStatsComparator == null) {
			usageStatsComparator = new UsageStatsComparator();
		}
		long time = System.currentTimeMillis();
		// Queries usage stats for the window from 8640000 ms before now up to now. If nothing was
		// used in that window, it returns "", which filterBlockedPackage treats as no package.
		List<UsageStats> stats = ((UsageStatsManager) getSystemService("usagestats")).
				queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 8640000L, time);
		if (stats != null && stats.size() != 0) {
			// most recently used package first
			Collections.sort(stats, usageStatsComparator);
			return stats.get(0).getPackageName().trim();
		}
		return "";
	}
	
	private boolean isAllowedTimeNow() {
		todayAllowedTimes.clear();
		// With no rows, kid mode inactive or the block screen already in front, the hour check
		// passes without counting or blocking.
		if (allowedTimes.isEmpty() || !isKidModeActive() || ErrorViewActivity.resumed) {
			return true;
		}
		boolean inAllowedRange = false;
		// day index in AllowedTimeElement.days: 0 = Monday ... 6 = Sunday
		for (AllowedTimeElement time : allowedTimes) {
			switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
			
				case Calendar.MONDAY:
					// isAllowedOnDay is called before the || so that every entry is checked and
					// added to todayAllowedTimes even after an earlier one has matched. With the
					// operands the other way round, later slots would be left out of the list
					// shown on the block screen.
					if (isAllowedOnDay(time, 0) || inAllowedRange) {
						inAllowedRange = true;
					}
					break;
				
				case Calendar.TUESDAY:
					if (isAllowedOnDay(time, 1) || inAllowedRange) {
						inAllowedRange = true;
					}
					break;
				
				case Calendar.WEDNESDAY:
					if (isAllowedOnDay(time, 2) || inAllowedRange) {
						inAllowedRange = true;
					}
					break;
				
				case Calendar.THURSDAY:
					if (isAllowedOnDay(time, 3) || inAllowedRange) {
						inAllowedRange = true;
					}
					break;
				
				case Calendar.FRIDAY:
					if (isAllowedOnDay(time, 4) || inAllowedRange) {
						inAllowedRange = true;
					}
					break;
				
				case Calendar.SATURDAY:
					if (isAllowedOnDay(time, 5) || inAllowedRange) {
						inAllowedRange = true;
					}
					break;
				
				case Calendar.SUNDAY:
					if (isAllowedOnDay(time, 6) || inAllowedRange) {
						inAllowedRange = true;
					}
					break;
			}
		}
		// Outside every slot a whitelisted or launcher app may still run. Otherwise the
		// blocked-times screen is opened with a copy of today's slots, and false stops the caller
		// from also running checkTimer.
		if (!inAllowedRange) {
			if (isCurrentAppWhitelisted()) return true;
			showBlockedTimes(2, new ArrayList<AllowedTimeElement>(todayAllowedTimes));
			return false;
		}
		return true;
	}
	
	private ActivityManager.RunningTaskInfo getTopTask() {
		// Takes the first running task, which is the top one; null when the list is empty.
		List<ActivityManager.RunningTaskInfo> programList = activityManager.getRunningTasks(10);
		if (programList != null && programList.size() > 0) {
			return programList.get(0);
		}
		return null;
	}
	
	private boolean isForeground(String packageName) {
		boolean currentForeground = false;
		if (foregroundPackage != null &&
				foregroundPackage.equals(packageName)) {
			currentForeground = true;
		}
		return currentForeground;
	}
	
	private String filterBlockedPackage(String topActivity) {
		// Returns null when the package may run, or the package name when it should be blocked. An
		// empty or null name counts as nothing to block.
		if (TextUtils.isEmpty(topActivity))
			return null;

		// This prefix match applies only when com.meldaro.tales itself is allowed. It then also
		// lets through any package whose name starts with it, such as com.meldaro.tales.extra.
		if (allowedPackages.contains("com.meldaro.tales") && topActivity.startsWith("com.meldaro.tales"))
			return null;
		
		boolean allowedPackage = allowedPackages.contains(topActivity) || isForeground(topActivity);

        // In the BIZ_SHELL flavor, these browser packages are also allowed.
        if (!allowedPackage && AppConfig.WallpaperLists == AppFlavor.BIZ_SHELL) {
            String[] browserPackages = new String[] {
                    "com.android.browser",
                    "com.android.chrome",
                    "com.chrome.beta",
                    "org.mozilla.firefox",
                    "com.UCMobile.intl",
                    "com.opera.mini.android",
                    "org.mozilla.firefox_beta",
                    "mobi.mgeek.TunnyBrowser"
            };
            allowedPackage = Arrays.asList(browserPackages).contains(topActivity);
        }

        if (allowedPackage) {
			return null;
		}
		return topActivity;
	}
	
	private String getForegroundPackage() {
		// Three ways to find the top package, chosen by API level and whether usage access was
		// granted in onCreate: usage stats, the first running process, or the top running task.
		// The first two fall through to the filter at the end; the task path filters on its own.
		String foregroundPackage;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
				usageAccessGranted) {
			foregroundPackage = getUsageStatsPackage();
			DeviceUtils.logMessage(foregroundPackage);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
			if (appList == null || appList.isEmpty()) {
				return null;
			} else {
				foregroundPackage = appList.get(0).processName;
			}
		} else {
			ActivityManager.RunningTaskInfo topTask = getTopTask();
			if (topTask == null) {
				return null;
			}
			String topActivity = topTask.topActivity.getPackageName(),
					baseActivity = topTask.baseActivity.getPackageName();
			String filteredActivity = filterBlockedPackage(topActivity);
			// When the top activity is blocked but its task was started from an allowed package, a
			// broadcast names that package. The activity is still returned for blocking.
			if (filteredActivity != null && allowedPackages.contains(baseActivity)) {
				Intent allowIntent = new Intent("com.meldaro.kidsshell.allowed_app_to_be_restarted");
				allowIntent.putExtra("package_name", baseActivity);
				sendBroadcast(allowIntent);
			}
			return filteredActivity;
		}
		return filterBlockedPackage(foregroundPackage);
	}
	
	private void checkDate() {
		String startedDate = preferences.getString("kid_mode_started_date", null);
		if (startedDate != null) {
			try {
				long startDateInMs = DateUtils.parseDate(startedDate).getTime();
				// The date is stored in the HTTP date format by saveStartedDate. When it is no
				// longer today, the counters, final-time flag and added extra time are reset and
				// saved, and the home screen is brought up. A parse failure leaves everything as
				// it is.
				if (!android.text.format.DateUtils.isToday(startDateInMs)) {
					lastCheckMillis = 0;
					passedMillis = 0;
					Logger.log("Passed time update from checkDate(): " + passedMillis);
					reportedPassedMillis = -1;
					finalTimeSaved = false;
					// Takes the added extra minutes back out of the in-memory limit before the
					// stored value is reset. For example, a stored "15" removes 900000 ms.
					timeLimitMillis -= 60000 * Long.valueOf(preferences.getString("added_time_tag", "0"));
					preferences.edit().putString("added_time_tag", "0").apply();
					savePassedTime();
					saveStartedDate();
					goHome();
				}
			} catch (DateParseException e) {
				DeviceUtils.logException(e);
			}
		}
	}
	
	/**
	 * Reloads preferences when they are null, which is the case after onDestroy, so lock checks
	 * still work then.
	 */
	private boolean getPrefBoolean(String key, boolean defValue) {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return preferences.getBoolean(key, defValue);
	}
	
	private int getCurrentDayIndex() {
		return currentDayIndex;
	}
	
	private boolean isCurrentAppWhitelisted() {
		// Finds the top package the same way as getForegroundPackage, but without filtering. An
		// empty list or missing task counts as not whitelisted.
		String topTaskActivity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
				usageAccessGranted) {
			topTaskActivity = getUsageStatsPackage();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
			if (appList == null || appList.isEmpty()) {
				return false;
			} else {
				topTaskActivity = appList.get(0).processName;
			}
		} else {
			ActivityManager.RunningTaskInfo runningTaskInfo = getTopTask();
			if (runningTaskInfo == null) {
				return false;
			} else {
				topTaskActivity = runningTaskInfo.topActivity.getPackageName();
			}
		} 
		// Apps with a shortcut on the launcher desktop count as whitelisted here, alongside the
		// database whitelist.
		return isLauncherApp(topTaskActivity) || whitelistPackages.contains(topTaskActivity);
	}
	
	private boolean isLauncherApp(String packageName) {
		// With no launcher instance or model loaded, no package counts as a launcher app.
		if (Launcher.instance != null && Launcher.getModel() != null) {
			for (ShortcutInfo shortcutInfo : Launcher.getModel().getDesktopItems()) {
				if (shortcutInfo != null && shortcutInfo.intent != null && shortcutInfo.intent.getComponent() != null
						&& b.c.a.a.a.c_2.b(shortcutInfo.intent.getComponent().getPackageName(), packageName)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	private boolean isKidModeActive() {
		// Both conditions must hold: this app is the default home and kid mode is turned on.
		return DeviceUtils.getDefaultHomeState(this) == DefaultHomeState.IS_DEFAULT && 
				DeviceUtils.isKidModeEnabled(this);
	}
	
	private void removeAllowedPackage(String packageName) {
		if (!DatabaseHolder.getInstance().isWhitelisted(packageName)) {
			allowedPackages.remove(packageName);
		}
	}
	
	private boolean checkTimer() {
		// A whitelisted top app pauses counting. Resetting lastCheckMillis makes sure that time is
		// not added on the next counted tick.
		if (isCurrentAppWhitelisted()) {
			lastCheckMillis = System.currentTimeMillis();
			return false;
		}
		// These cases return true so the caller still blocks disallowed apps. The time is not
		// counted, and the reference time is moved to now.
		if (!isKidModeActive() || timeLimitMillis == 0 || ErrorViewActivity.resumed || !screenOn) {
			lastCheckMillis = System.currentTimeMillis();
			return true;
		}
		if (lastCheckMillis != 0) {
			// Adds the wall-clock time since the last counted tick. Example: 59900 ms already
			// counted and a tick 200 ms later gives 60100 ms.
			passedMillis += System.currentTimeMillis() - lastCheckMillis;
			Logger.log("Passed time update from checkTimer(): " + passedMillis);
		}
		// checkDate may reset the counters to zero when the day has changed. The zero check right
		// after then just starts a fresh count.
		checkDate();
		if (passedMillis == 0) {
			lastCheckMillis = System.currentTimeMillis();
			return true;
		}
		// Strictly less than: with a limit of 900000 ms, a count of exactly 900000 is not yet
		// blocked. The block screen is started again on every tick after that, and false stops the
		// caller from also opening the app block screen.
		if (timeLimitMillis < passedMillis) {
			if (!finalTimeSaved) {
				savePassedTime();
				finalTimeSaved = true;
			}
			startBlockActivity(1, null, getRemainingTimeText(), null);
			return false;
		} else if (warnBeforeMillis != 0 && timeLimitMillis < (passedMillis + warnBeforeMillis)) {
			DeviceUtils.showTimeWarning(this, Math.round(warnBeforeMillis / 60000));
			// Zeroing warnBeforeMillis makes the warning show once. It is only set again by
			// handleStartIntent.
			warnBeforeMillis = 0;
		} else if (reportedPassedMillis == -1 || passedMillis - reportedPassedMillis > 1000) {
			savePassedTime();
			sendTimeUpdate();
		}
		lastCheckMillis = System.currentTimeMillis();
		return true;
	}
	
	private synchronized void goHome() {
		// Brings up the default home activity. Called when a new day resets the counters.
		Intent goHome = new Intent(Intent.ACTION_MAIN);
		goHome.addCategory(Intent.CATEGORY_HOME);
		goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(goHome);
	}
	
	private boolean isAirplaneModeLockEnabled() {
		return getPrefBoolean(getString(R.string.key_airplane_mode), false);
	}
	
	private boolean isWifiModeEnabled() {
		return getPrefBoolean(getString(R.string.key_wifi_mode), false);
	}
	
	private boolean isWarningEnabled() {
		return getPrefBoolean(getString(R.string.key_warning_enabled), false);
	}
	
	private void removeCallIndicator() {
		// removeView is only called while the view is attached, and clearing the field lets the
		// next call show a new indicator.
		if (callIndicatorView != null) {
			((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).
					removeView(callIndicatorView);
			callIndicatorView = null;
		}
	}
	
	private void restoreNetworkState() {
		// Runs only after something has set restore_state. Setting save_state back to true lets
		// the next disableAllConnections(true) record the state again. Each radio is turned back
		// on only if it was on when saved.
		if (preferences.getBoolean("restore_state", false)) {
			preferences.edit().putBoolean("restore_state", false).apply();
			preferences.edit().putBoolean("save_state", true).apply();
			if (preferences.getBoolean("wifi_state", false)) {
				preferences.edit().putBoolean("wifi_state", false).apply();
				setWifiEnabled(true);
			}
			if (preferences.getBoolean("3g_state", false)) {
				preferences.edit().putBoolean("3g_state", false).apply();
				try {
					setMobileDataEnabled(this, true);
				} catch (Exception e) {
					DeviceUtils.logException(e);
				}
			}
		}
	}
	
	private void saveNetworkState() {
		// save_state defaults to true and is cleared here, so the state is recorded once and not
		// overwritten by the disabled state on later calls.
		if (preferences.getBoolean("save_state", true)) {
			preferences.edit().putBoolean("save_state", false).apply();
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				preferences.edit().putBoolean("wifi_state", wifiManager.isWifiEnabled()).apply();
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileInfo != null) {
				// Mobile data counts as on unless it is disconnected with the reason
				// "dataDisabled". A disconnect for any other reason, or a connected state, is
				// stored as on.
				boolean mobileState = true;
				if ((mobileInfo.getState() == NetworkInfo.State.DISCONNECTED && 
						"dataDisabled".equals(mobileInfo.getReason()))) {
					mobileState = false;
				}
				preferences.edit().putBoolean("3g_state", mobileState).apply();
			}
		}
	}
	
	private void saveStartedDate() {
		// Stored in the HTTP date format, which checkDate parses with the matching
		// DateUtils.parseDate.
		preferences.edit().putString("kid_mode_started_date", DateUtils.formatDate(new Date())).apply();
	}

	private void savePassedTime() {
		// Recreates preferences when they are null, so a save still works during or after
		// teardown.
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		preferences.edit().putLong("kid_mode_passed_time", passedMillis).apply();
	}
	
	private void sendTimeUpdate() {
		// Sent as a broadcast with preformatted text. This call also updates reportedPassedMillis.
		String remainingTime = getRemainingTimeText();
		Intent timeUpdateIntent = new Intent("com.meldaro.kidsshell.time_update");
		timeUpdateIntent.putExtra("timer_time_update", remainingTime);
		sendBroadcast(timeUpdateIntent);
	}
	
	private void setWifiEnabled(boolean enabled) {
		((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
				setWifiEnabled(enabled);
	}

	
	private void startCall() {
		try {
			// ACTION_CALL is sent without a number. Without CALL_PHONE permission the method
			// returns without starting anything, and a missing handler is ignored.
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
					PackageManager.PERMISSION_GRANTED) {
				return;
			}
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	private void showIncomingCallIndicator() {
		// Only one indicator is shown at a time. When overlays are not allowed, the
		// show-call-indicator setting is switched off instead.
		if (callIndicatorView != null) {
			return;
		}
		if (!ServiceUtils.canDrawOverlays(this)) {
			if (preferences.getBoolean(getString(R.string.key_show_call_indicator),
					false)) preferences.edit().putBoolean(
							getString(R.string.key_show_call_indicator), false).apply();
			return;
		}
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		int type;
		// From Android O, overlays need TYPE_APPLICATION_OVERLAY; earlier versions use TYPE_PHONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		callIndicatorView = LayoutInflater.from(this).inflate(R.layout.button_incoming_call, null);
		callIndicatorView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A call starts on touch down. Returning true consumes every touch on the button.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startCall();
				}
				return true;
			}
		});
		windowManager.addView(callIndicatorView, params);
	}
	
	private void startForegroundNotification() {
		String appName = getString(R.string.application_name);
		CharSequence contentTitle = getString(R.string.menu_kid_mode);
		Intent notificationIntent = new Intent(this, Launcher.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		String ID_CHANNEL;
		// The channel ID depends on the flavor, and on Android O and later the channel is created
		// only if it does not exist yet.
		if (AppConfig.WallpaperLists == AppFlavor.KIDS_SHELL) {
			ID_CHANNEL = "kids_shell_channel";
		} else {
			ID_CHANNEL = "dibi_shell";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(
					NOTIFICATION_SERVICE);
			if (notificationManager.getNotificationChannel(ID_CHANNEL) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(
						ID_CHANNEL, getString(
						R.string.application_name), NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), ID_CHANNEL);
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(appName);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(contentTitle.toString());
		builder.setStyle(bigTextStyle);
		builder.setContentText(contentTitle);
		builder.setColor(ContextCompat.getColor(this, R.color.colorCommonMain));
		// Called on every start, so the service is kept in the foreground with the same
		// notification each time.
		startForeground(2345, builder.build());
	}
	
	private String getRemainingTimeText() {
		// Side effect: this records the reported value that checkTimer uses for its throttle.
		reportedPassedMillis = passedMillis;
		long difference = timeLimitMillis - reportedPassedMillis; // milliseconds to pass
		String remainingTime;
		// Example: a limit of 900000 and a count of 780000 leave 120000 ms, shown as "2" plus the
		// minutes label. Anything below 60000 ms, including a negative value after the limit is
		// passed, gives the less-than-a-minute text.
		if (difference < 60000) {
			remainingTime = getString(R.string.time_less_than_a_minute);
		} else {
			long remainingTimeInMinutes = difference / 60000;
			remainingTime = String.valueOf(remainingTimeInMinutes) + " " + getString(R.string.settings_warn_left_min);
		}
		return remainingTime;
	}
	
	boolean isTimerEnabled() {
		return getPrefBoolean(getString(R.string.key_timer_enabled), false);
	}

	@Override
	public IBinder onBind(Intent intent) { return binder; }
	
	@Override
	public void onCreate() {
		super.onCreate();

		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Always allowed: this app itself, the "android" package and, from Lollipop on,
		// "system:ui".
		allowedPackages.add(getPackageName());
		// Usage access is checked once here, so a grant made later only takes effect after the
		// service is recreated.
		usageAccessGranted = DeviceUtils.hasUsageStatsAccess(this);
		allowedPackages.add("android");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			allowedPackages.add("system:ui");
		}

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, screenFilter);
		// The finish and allowed-app receivers are not exported, so only broadcasts from this app
		// reach them.
		ContextCompat.registerReceiver(this, finishReceiver,
				new IntentFilter("com.meldaro.kidsshell.broadcast.finish_activity"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, allowedAppReceiver,
				new IntentFilter("com.meldaro.kidsshell.broadcast.app_allowed"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state changes go to phoneStateListener until onDestroy switches it to LISTEN_NONE.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Receivers are registered according to the lock settings read now. onDestroy unregisters
		// both, and reads the settings again to decide what to restore.
		if (isAirplaneModeLockEnabled()) {
			// The airplane lock has priority over wifi mode. Only wifi mode saves the network
			// state first, so that restoreNetworkState can bring it back.
			ServiceUtils.setConnectivityEnabled(this, false);
			registerReceiver(airplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
			registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		} else if (isWifiModeEnabled()){
			disableAllConnections(true);
			registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		} else {
			return;
		}
	}
	
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Ringing or an active call gives 5 grace ticks and shows the call button, so
				// switching to the phone screen is not blocked right away.
				graceTicks = 5;
				showIncomingCallIndicator();
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// When the call ends, the shared foregroundPackage is cleared 2000 ms later by
				// message 4, and the overlay is removed at once.
				timerHandler.sendEmptyMessageDelayed(4, 2000);
				removeCallIndicator();
			default: break;
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Under START_STICKY a restart can deliver a null intent, which handleStartIntent allows
		// for.
		handleStartIntent(intent);
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Runs the same start handling as onStartCommand.
		handleStartIntent(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Bring the launcher back when the task is removed
		Intent startLauncher = new Intent(this, Launcher.class);
		startLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startLauncher.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startLauncher.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		PackageManager packageManager = getPackageManager();
		// The launcher is relaunched only if it resolves.
		if (packageManager.resolveActivity(startLauncher, 0) != null) {
			startActivity(startLauncher);
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.log("Unbind");
		// Returning true means onRebind, not onBind, is called when a client binds again.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The overlay is removed and the tick stopped before the receivers go, so nothing reacts
		// during teardown.
		removeCallIndicator();
		timerHandler.removeMessages(0);
		ServiceUtils.unregisterReceiverSafely(finishReceiver, this);
		ServiceUtils.unregisterReceiverSafely(screenReceiver, this);
		ServiceUtils.unregisterReceiverSafely(allowedAppReceiver, this);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Both lock receivers go, whatever the settings are now. Airplane lock turns connectivity
		// back on, while wifi mode restores only what saveNetworkState recorded.
		ServiceUtils.unregisterReceiverSafely(airplaneModeReceiver, this);
		ServiceUtils.unregisterReceiverSafely(connectivityReceiver, this);
		if (isAirplaneModeLockEnabled()) {
			ServiceUtils.setConnectivityEnabled(this, true);
		} else if (isWifiModeEnabled()) {
			restoreNetworkState();
		}
		// Removes the ongoing notification. Clearing preferences makes later preference helpers
		// reload them, and clearing the static foregroundPackage keeps a stale value from allowing
		// a package in a later instance.
		stopForeground(true);
		preferences = null;
		foregroundPackage = null;
	}

	/**
	 * Gives same-process clients direct access to this instance, for example to call addExtraTime.
	 */
	class LocalBinder extends Binder {
		AppsScannerService getService() {
			return AppsScannerService.this;
		}
	}
}
