/*
 * Answers permission checks for the shell; the only check shown, changing the wallpaper, always
 * returns false.
 */
package com.meldaro.kidsshell.security;

import android.content.Context;

public class SecurityManager {

	private final Context	context;

	public SecurityManager(final Context context) {
		this.context = context;
	}

	public boolean isAllowedToChangeWallpaper() {
		return false;
	}
}
