/*
 * Backs the whitelist list, where each row shows an app's icon, label and a checkbox. The adapter
 * keeps a set of allowed package names in step with the checkboxes. loadWhitelist fills that set
 * from saved preferences and ticks matching rows, checkbox clicks add or remove packages, and
 * saveWhitelist writes the set back as one "#"-joined string. Check state lives on each
 * AppInfoItem so that recycled row views redraw correctly.
 */
package com.meldaro.kidsshell.settings.whitelist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaro.kidsshell.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AppsAdapter extends ArrayAdapter<AppInfoItem> {
    /**
     * Saved entries stay here even when no listed row matches them, and they are written back on
     * every save.
     */
    private Set<String> allowedPackages = new HashSet<String>();

    public AppsAdapter(Context context, List<AppInfoItem> objects) {
        super(context, R.layout.whitelist_row, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.whitelist_row, parent, false);
        }

        // A recycled view already carries its Holder, so the view lookups and the click listener
        // are set up once per view, not once per bind.
        Holder holder = (Holder) view.getTag();
        if (holder == null) {
            holder = new Holder();
            holder.imageView = (ImageView) view.findViewById(R.id.whistelist_icon);
            holder.textView = (TextView) view.findViewById(R.id.whistelist_text);
            holder.checkBox = (CheckBox) view.findViewById(R.id.whistelist_selected);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener stays with the view while the view is reused for other rows. It
                    // therefore reads the current position from the checkbox tag set during
                    // binding, instead of a position captured when the listener was created.
                    int position = (Integer) v.getTag();

                    AppInfoItem item = getItem(position);
                    String resolvePackageName = item.resolveInfo.activityInfo.packageName;
                    if(((CheckBox) v).isChecked()) {
                        item.isChecked = true;
                        if (resolvePackageName != null) {
                            allowedPackages.add(resolvePackageName);
                        }
                    } else {
                        item.isChecked = false;
                        if (resolvePackageName != null) {
                            allowedPackages.remove(resolvePackageName);
                        }
                    }
                }
            });
            view.setTag(holder);
        }

        AppInfoItem info = getItem(position);
        PackageManager packageManager = getContext().getPackageManager();

        // The state comes from the item, not from the recycled checkbox, so a ticked row that
        // scrolls away does not leave its tick on another app.
        holder.checkBox.setChecked(info.isChecked);
        holder.checkBox.setTag(position);
        holder.textView.setText(info.resolveInfo.loadLabel(packageManager));
        holder.imageView.setImageDrawable(info.resolveInfo.loadIcon(packageManager));

        return view;
    }

    public void loadWhitelist() {
        allowedPackages.clear();
        allowedPackages.addAll(WhitelistActivity.getWhitelistApps(getContext()));
        // This loop only ever sets rows to checked. A row that is already checked stays checked
        // even if its package is not in the saved set.
        for (int i = 0; i < getCount(); i++) {
            AppInfoItem item = getItem(i);
            if (allowedPackages.contains(item.resolveInfo.activityInfo.packageName)) {
                item.isChecked = true;
            }
        }
        notifyDataSetChanged();
    }

    public void saveWhitelist() {
        // For example, {a, b} is saved as "a#b", in HashSet iteration order. getWhitelistApps
        // splits the string on the same "#".
        StringBuilder sb = new StringBuilder();

        String sep = "";
        for (String packageName : allowedPackages) {
            sb.append(sep).append(packageName);
            sep = "#";
        }

        PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .edit()
                .putString(getContext().getString(R.string.key_whitelist_apps), sb.toString())
                .commit();
    }

    private static class Holder {
        CheckBox checkBox;
        TextView textView;
        ImageView imageView;
    }
}
