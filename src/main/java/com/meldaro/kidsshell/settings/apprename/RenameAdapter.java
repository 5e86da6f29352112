/*
 * Fills each row of the stock one-line text layout with the app's title and its icon, scaled to
 * the text size and drawn to the left of the text.
 */
package com.meldaro.kidsshell.settings.apprename;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mobi.zalrefen.android.stock.launcher.ApplicationInfo;

/**
 * Rows of the rename list: each app's icon and current title.
 */
class RenameAdapter extends ArrayAdapter<ApplicationInfo> {

    RenameAdapter(Context context, List<ApplicationInfo> apps) {
        super(context, android.R.layout.simple_list_item_1, apps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the TextView and sets toString text, which is
        // replaced right after.
        TextView view = (TextView) super.getView(position, convertView, parent);
        ApplicationInfo info = getItem(position);
        view.setText(info.title);
        Drawable icon = info.icon;
        if (icon != null) {
            // The icon is a square twice the text size, e.g. 16 px text gives a 32 px icon.
            int size = (int) (view.getTextSize() * 2);
            // Bounds are set on a mutated copy made from the constant state, so the shared icon
            // used elsewhere keeps its own bounds; without a constant state the original is
            // changed.
            icon = icon.getConstantState() != null ? icon.getConstantState().newDrawable().mutate() : icon;
            icon.setBounds(0, 0, size, size);
        }
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding((int) view.getTextSize() / 2);
        return view;
    }
}
