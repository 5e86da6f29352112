/*
 * Lets the user choose which installed apps are allowed. onCreate queries every activity that
 * answers MAIN with the LAUNCHER category, wraps each one in an AppInfoItem and sorts the items by
 * label. onStart loads the saved whitelist into the adapter and onStop saves it, so selections
 * persist each time the screen leaves view. getWhitelistApps reads the same preference for other
 * callers.
 */
package com.meldaro.kidsshell.settings.whitelist;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.meldaro.kidsshell.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WhitelistActivity extends ListActivity {
    private AppsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
        List<AppInfoItem> items = new ArrayList<AppInfoItem>();
        for (ResolveInfo info : pkgAppsList) {
            items.add(new AppInfoItem(info));
        }
        final PackageManager packageManager = getPackageManager();
        // String.compareTo is case-sensitive, so labels starting with upper-case letters sort
        // before lower-case ones. Both labels are loaded again on every comparison.
        Collections.sort(items, new Comparator<AppInfoItem>() {
            @Override
            public int compare(AppInfoItem lhs, AppInfoItem rhs) {
                String lhsLabel = lhs.resolveInfo.loadLabel(packageManager).toString();
                String rhsLabel= rhs.resolveInfo.loadLabel(packageManager).toString();
                return lhsLabel.compareTo(rhsLabel);
            }
        });

        adapter = new AppsAdapter(this, items);

        setListAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart rather than onCreate rereads the saved state each time the screen
        // comes back into view.
        adapter.loadWhitelist();
    }

    @Override
    protected void onStop() {
        // The whitelist is saved before super.onStop runs.
        adapter.saveWhitelist();
        super.onStop();
    }

    public static Set<String> getWhitelistApps(Context context) {
        String appsAsString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.key_whitelist_apps), null);
        Set<String> apps = new HashSet<String>();
        if (appsAsString != null) {
            // Splits the "#"-joined string, so "a#b" becomes {a, b}. A missing preference gives an
            // empty set.
            apps.addAll(Arrays.asList(appsAsString.split("#")));
        }
        return apps;
    }
}
