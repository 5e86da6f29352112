/*
 * Places launcher shortcuts on the desktop the first time the shell runs, and answers which
 * packages belong to the shell's own app set. The constructor fixes that set once, from the device
 * language and API level, and maps each package to a bundled icon. onFirstLaunch either lays out
 * the build's configured packages that are installed, or, for the kids-shell build, adds one
 * shortcut per app in the set through initApp. initApp reads the same map for each shortcut's
 * icon.
 */
package com.meldaro.kidsshell.whisperartsapps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.zalrefen.android.stock.launcher.ApplicationInfo;
import mobi.zalrefen.android.stock.launcher.DesktopUtils;
import mobi.zalrefen.android.stock.launcher.FastBitmapDrawable;
import mobi.zalrefen.android.stock.launcher.ItemInfo;
import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.LauncherModel;

public class MeldaRoApps {
	private final Launcher activity;
	private final PackageManager packageManager;

	/**
	 * True when the default locale's language is one of the listed codes. It is read once here, so
	 * a later locale change does not alter the app set of this instance.
	 */
	private final boolean ruLocale;

	/**
	 * Maps package name to drawable id for the shell's own apps. isMeldaRoApp and
	 * getIconIdForPackage read only this map, so a package is recognised only if it was added here
	 * under the same conditions.
	 */
	private final Map<String, Integer> ourApps = new HashMap<String, Integer>();

	/**
	 * Index of the next grid cell for initApp. It only grows, so each call within one
	 * onFirstLaunch gets a distinct cell.
	 */
	private int initAppIncrementor = 0;
	/**
	 * Grid side used by initApp, giving 4 × 4 = 16 cells per screen.
	 */
	private int rowLength = 4;

	private final String com_meldaro_kids_math = "com.meldaro.kids.math";
    private final String com_meldaro_kids_math2 = "com.meldaro.kids.math2";
	private final String com_meldaro_alphabet = "com.meldaro.alphabet";
	private final String com_meldaro_kids_journal = "com.meldaro.kids.journal";
	private final String com_meldaro_kids_colors = "com.meldaro.kids.colors";
	private final String com_meldaro_kids_forms = "com.meldaro.kids.forms";
	private final String com_meldaro_tales = "com.meldaro.tales";
	private final String com_meldaro_kids_littletales = "com.meldaro.kids.littletales";
	private final String com_meldaro_kids_classmag = "com.meldaro.kids.classmag";
    private final String com_meldaro_kids_connectthedots = "com.meldaro.kids.connectthedots";
    private final String com_meldaro_kids_stopmotion = "com.meldaro.kids.stopmotion";
    private final String org_cocos2dx_cpp = "org.cocos2dx.cpp";
    private final String com_meldaro_memorygame = "com.meldaro.memorygame";
    private final String com_meldaro_disney_planes = "com.meldaro.disney.planes";

	private final String com_meldaro_kids_the39kingdom = "com.meldaro.kids.the39kingdom";
	private final String com_meldaro_kids_run = "com.meldaro.kids.run";
	private final String com_meldaro_kids_neposeda = "com.meldaro.kids.neposeda";
	private final String com_meldaro_kids_pony = "com.meldaro.kids.pony";
	
	public MeldaRoApps(Launcher launcher) {
		activity = launcher;
		packageManager = activity.getPackageManager();
		List<String> ruLangs = Arrays.asList(new String[] {"ru", "uk", "be", "kk", "uz", "ky", "az"});
		ruLocale = ruLangs.contains(Locale.getDefault().getLanguage());
		
		ourApps.put(com_meldaro_kids_math, R.drawable.our_apps_math_icon);
        ourApps.put(com_meldaro_kids_math2, R.drawable.our_apps_math2_icon);
		ourApps.put(com_meldaro_alphabet, R.drawable.our_apps_alphabet_icon);
		ourApps.put(com_meldaro_tales, R.drawable.our_apps_tales_icon);
		ourApps.put(com_meldaro_kids_colors, R.drawable.our_apps_colors_icon);
		ourApps.put(com_meldaro_kids_forms, R.drawable.our_apps_forms_icon);
		ourApps.put(com_meldaro_kids_journal, R.drawable.our_apps_journal_icon);
		ourApps.put(com_meldaro_kids_connectthedots, R.drawable.our_apps_connectthedots_icon);
        ourApps.put(com_meldaro_memorygame, R.drawable.our_apps_memorygame_icon);

        // Kept in step with the same API check in onFirstLaunch, so the stop-motion shortcut finds
        // its icon here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            ourApps.put(com_meldaro_kids_stopmotion, R.drawable.our_apps_stopmotion_icon);
		
		// The locale-only apps, which match the ruLocale block in onFirstLaunch one for one.
		if(ruLocale) {
			ourApps.put(com_meldaro_kids_the39kingdom, R.drawable.our_apps_kingdom_icon);
			ourApps.put(com_meldaro_kids_run, R.drawable.our_apps_run_icon);
			ourApps.put(com_meldaro_kids_neposeda, R.drawable.our_apps_neposeda_icon);
			ourApps.put(com_meldaro_kids_pony, R.drawable.our_apps_pony_icon);
			ourApps.put(com_meldaro_kids_littletales, R.drawable.our_apps_littletales_icon);
			ourApps.put(com_meldaro_kids_classmag, R.drawable.our_apps_classjournal_icon);
            ourApps.put(com_meldaro_disney_planes, R.drawable.our_apps_disney_planes_icon);
		}
	}
	
	/**
	 * Builds one desktop shortcut and stores it at the next cell. An installed package supplies
	 * its own label and launch intent. Otherwise the title comes from the string resource and the
	 * intent targets mainActivityFullPackageName.mainActivityClass inside packageName, so the
	 * shortcut exists even before the app is installed.
	 */
	private void initApp(int applicationNameId, String packageName, String mainActivityFullPackageName, String mainActivityClass){
		ApplicationInfo item = new ApplicationInfo();
    	item.itemType = ItemInfo.ITEM_TYPE_SHORTCUT;
    	try {
    		PackageInfo pi = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
    		item.title = pi.applicationInfo.loadLabel(packageManager);
    		// getLaunchIntentForPackage returns null when the installed package has no launcher
    		// activity.
    		item.intent = packageManager.getLaunchIntentForPackage(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			item.title = activity.getString(applicationNameId);
	        ComponentName cn = new ComponentName(
	        		packageName,
	        		mainActivityFullPackageName + "." + mainActivityClass);
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_MAIN);
	        intent.setComponent(cn);
	        item.intent = intent;
		}
    	item.customIcon = true;
    	// A package outside ourApps makes the lookup throw. The exception is swallowed and the
    	// item has no icon, but the shortcut is still stored.
    	try {
			item.icon = new FastBitmapDrawable(BitmapFactory.decodeResource(activity.getResources(), getIconIdForPackage(packageName)));
		} catch (PackageManager.NameNotFoundException e) {
		}
    	// Each call takes the next cell in row-major order. With index 17, it lands one screen
    	// right of the first one, at cellY = (17 - 16) / 4 = 0 and cellX = 17 % 4 = 1.
    	int screenToInsert = DesktopUtils.getDefaultScreen(activity) - 1;
    	int cellsPerScreen = rowLength * rowLength;
    	int cellY;
    	// Only two screens are covered: indexes 0 to 15 go on the first and 16 to 31 on the next.
    	// onFirstLaunch makes at most 17 calls, so the last one lands on screen + 1 at cell (0,
    	// 0).
    	if(initAppIncrementor >= cellsPerScreen) {
	        screenToInsert++;
    		cellY = (initAppIncrementor - cellsPerScreen) / rowLength;
    	} else {
    		cellY = initAppIncrementor / rowLength;
    	}
    	int cellX = initAppIncrementor %  rowLength;
    	
    	// Incremented on every call, including fallback ones, so the order of calls in
    	// onFirstLaunch decides each shortcut's cell.
    	initAppIncrementor++;
    	
    	LauncherModel.addItemToDatabase(activity, item, ItemInfo.CONTAINER_DESKTOP,
                screenToInsert, cellX, cellY, false, false);
	}

	/**
	 * Resolves the activity class relative to packageName itself. For example,
	 * com.meldaro.kids.colors with menu.ColorsMenuActivity gives
	 * com.meldaro.kids.colors.menu.ColorsMenuActivity.
	 */
	private void initApp(int applicationNameId, String packageName, String mainActivityClass){
		initApp(applicationNameId, packageName, packageName, mainActivityClass);
	}

	
	/**
	 * Fills the default screen. Builds other than KIDS_SHELL place only the configured packages
	 * that resolve to a launcher activity. The kids-shell build adds its own app set whether or
	 * not each app is installed, and the fixed call order sets each cell.
	 */
	public void onFirstLaunch(){
		if(Config.BuildHolder.BUILD != Config.Build.KIDS_SHELL) {
			int shortAxisCells = DesktopUtils.getShortAxisCells(activity);
			int longAxisCells = DesktopUtils.getLongAxisCells(activity);
			
			int cellX = 0;
			int cellY = 0;
			
			// Local to this call, so cached entries do not outlive it.
			HashMap<ComponentName, ApplicationInfo> appInfoCache  = new HashMap<ComponentName, ApplicationInfo>();
			for (String appPackage : Config.BuildHolder.BUILD.packages) {
				ResolveInfo resolveInfo = resolveInfo(appPackage);
				
				// Uninstalled packages are skipped without using a cell.
				if(null == resolveInfo)
					continue;
	    		
				// Wraps to the next row before placing. With 4 short-axis cells, the fifth
				// installed app sees cellX 4 and goes to (0, 1).
				if(cellX >= shortAxisCells) {
					cellX=0;
					cellY++;
				}
				// Once every row is full, the remaining packages are not placed.
				if(cellY>=longAxisCells)
					break;
				ApplicationInfo appInfo = LauncherModel.makeAndCacheApplicationInfo(
					packageManager, appInfoCache, resolveInfo, activity);
	    		
		    	LauncherModel.addItemToDatabase(activity, appInfo, ItemInfo.CONTAINER_DESKTOP,
				           DesktopUtils.getDefaultScreen(activity) - 1, cellX, cellY, false, false);

				cellX++;
			}
		} else {
			// These calls run under the same API and locale checks as the constructor, so each
			// package has an icon in ourApps.
			initApp(R.string.wa_math_title, com_meldaro_kids_math, "MenuActivity");
            initApp(R.string.wa_math2_title, com_meldaro_kids_math2, "MenuActivity");
			initApp(R.string.wa_alphabet_title, com_meldaro_alphabet, "Main");
			initApp(R.string.wa_tales_title, com_meldaro_tales, com_meldaro_kids_journal, "SplashActivity");
			initApp(R.string.wa_colors_title, com_meldaro_kids_colors, "menu.ColorsMenuActivity");
			initApp(R.string.wa_forms_title, com_meldaro_kids_forms, "SplashActivity");
			initApp(R.string.wa_journal_title, com_meldaro_kids_journal, "SplashActivity");
			initApp(R.string.wa_connectthedots_title, com_meldaro_kids_connectthedots, org_cocos2dx_cpp, "AppActivity");
            initApp(R.string.wa_memorygame_title, com_meldaro_memorygame, "AppActivity");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                initApp(R.string.wa_stopmotion_title, com_meldaro_kids_stopmotion, "SplashActivity");
			
			if(ruLocale) {
				initApp(R.string.wa_kingdom_title, com_meldaro_kids_the39kingdom, com_meldaro_kids_journal, "SplashActivity");
				initApp(R.string.wa_run_title, com_meldaro_kids_run, com_meldaro_kids_journal, "SplashActivity");
				initApp(R.string.wa_neposeda_title, com_meldaro_kids_neposeda, com_meldaro_kids_journal, "SplashActivity");
				initApp(R.string.wa_pony_title, com_meldaro_kids_pony, com_meldaro_kids_journal, "SplashActivity");
				initApp(R.string.wa_littletales_title, com_meldaro_kids_littletales, com_meldaro_kids_journal, "SplashActivity");
				initApp(R.string.wa_classjournal_title, com_meldaro_kids_classmag, com_meldaro_kids_journal, "SplashActivity");
                initApp(R.string.wa_planes_title, com_meldaro_disney_planes, com_meldaro_kids_journal, "SplashActivity");
			}
		}
	}
	
	/**
	 * True only if some activity in the package resolves for a launcher-category intent.
	 */
	public boolean isAppInstalled(String appPackage) {
        return resolveInfo(appPackage) != null;
    }
	
	/**
	 * The intent carries a package and the launcher category but no action. Any exception from the
	 * lookup becomes a null result, the same as no match.
	 */
	private ResolveInfo resolveInfo(String appPackage) {
		ResolveInfo rinfo = null;
		try {
			Intent intent = new Intent();
			intent.setPackage(appPackage);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			rinfo = packageManager.resolveActivity(intent, 0);
		} catch (Exception e) {
		}
		return rinfo;
	}
	
	/**
	 * Answers from the set fixed at construction, so locale-only packages count only when ruLocale
	 * was true.
	 */
	public boolean isMeldaRoApp(String appPackage){
		return ourApps.keySet().contains(appPackage);
	}
	
	/**
	 * Throws NameNotFoundException rather than returning a sentinel, and initApp catches it for
	 * unknown packages.
	 */
	public int getIconIdForPackage(String appPackage) throws PackageManager.NameNotFoundException {
		if(isMeldaRoApp(appPackage))
			return ourApps.get(appPackage);
		throw new PackageManager.NameNotFoundException(appPackage + " is not MeldaRo app");
	}
}
