/*
 * Pairs one resolved launcher activity with its checkbox state in the whitelist list; new items
 * start unchecked.
 */
package com.meldaro.kidsshell.settings.whitelist;

import android.content.pm.ResolveInfo;

public class AppInfoItem {
    public ResolveInfo resolveInfo;
    public boolean isChecked = false;

    public AppInfoItem(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }
}
