/*
 * Registers three launcher apps, then checks that the whitelist screen lists apps sorted by label.
 * It also checks that a checked app is saved on stop and shown checked when the screen opens
 * again.
 */
package com.meldaro.kidsshell.settings.whitelist;

import android.content.Intent;
import android.content.pm.*;
import android.widget.*;
import com.meldaro.kidsshell.R;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static com.meldaro.kidsshell.settings.Nav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhitelistActivityTest {

    @Test
    public void sortedByLabelChecksSavedAndLoaded() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String label : new String[]{"zoo", "Zed", "ant"}) {
            ResolveInfo r = new ResolveInfo();
            r.activityInfo = new ActivityInfo();
            r.activityInfo.packageName = "p." + label;
            r.activityInfo.name = "p.Main";
            r.nonLocalizedLabel = label;
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), r);
        }
        // The stored pro flag makes the whitelist entry open a screen. "gone.pkg" is a whitelisted
        // package that is not installed.
        prefs().edit().putBoolean("key_is_pro", true).putString("key_whitelist_apps", "gone.pkg").commit();
        Intent open = tap(settings(), R.string.key_settings_whitelist_apps);
        ActivityController<WhitelistActivity> c = Robolectric.buildActivity(WhitelistActivity.class, open).setup();
        ListView list = c.get().getListView();
        List<String> labels = new ArrayList<>();
        // Other launcher apps may also be listed, so only presence and order are checked.
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(((AppInfoItem) list.getItemAtPosition(i)).resolveInfo.loadLabel(pm).toString());
        }
        int zed = labels.indexOf("Zed");
        assertTrue(zed >= 0 && labels.containsAll(Arrays.asList("ant", "zoo")));
        // case-sensitive: "Zed" before "ant"
        List<String> sorted = new ArrayList<>(labels);
        Collections.sort(sorted);
        assertEquals(sorted, labels);
        ((CheckBox) list.getAdapter().getView(zed, null, list).findViewById(R.id.whistelist_selected)).performClick();
        // The saved set is read only after pause and stop. It must keep "gone.pkg" alongside the
        // newly checked "p.Zed".
        c.pause().stop();
        assertEquals(new HashSet<>(Arrays.asList("gone.pkg", "p.Zed")), WhitelistActivity.getWhitelistApps(c.get()));
        // A new activity built from the same intent must show Zed checked at the same index.
        list = Robolectric.buildActivity(WhitelistActivity.class, open).setup().get().getListView();
        assertTrue(((AppInfoItem) list.getItemAtPosition(zed)).isChecked);
    }
}
