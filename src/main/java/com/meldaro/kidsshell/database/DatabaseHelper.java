/*
 * Wraps an ORMLite SQLite helper around two tables, whitelisted apps and allowed-time elements,
 * and adds small generic create, update, delete and query helpers. Every helper catches
 * SQLException, logs it and returns a neutral result instead of throwing. At schema version 2, an
 * upgrade from version 1 adds the allowed-time table and moves the whitelist out of shared
 * preferences into the database.
 */
package com.meldaro.kidsshell.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.settings.allowedtime.components.AllowedTimeElement;
import com.meldaro.kidsshell.settings.whitelist.WhitelistApp;
import com.meldaro.kidsshell.support.AppFlavor;
import com.meldaro.kidsshell.support.AppConfig;
import com.meldaro.kidsshell.support.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * The file name depends on the app flavor, so each flavor keeps its own database.
	 */
	private static final String DATABASE_NAME = AppConfig.WallpaperLists == AppFlavor.KIDS_SHELL ? "kids_shell.db" : "dibi_shell.db";

	/**
	 * Kept so the upgrade step can read shared preferences and string resources.
	 */
	private Context context;

	public DatabaseHelper(Context context) {
		// Schema version 2 is passed here, and onUpgrade keys its migration on it. The raw ORMLite
		// config lets the DAOs skip annotation scanning at runtime.
		super(context, DATABASE_NAME, null, 2, R.raw.ormlite_config);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// A failure here is rethrown as unchecked, while failures in onUpgrade are only logged.
		try {
			TableUtils.createTable(connectionSource, WhitelistApp.class);
			TableUtils.createTable(connectionSource, AllowedTimeElement.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Logger.log("--- Migrating: old version " + oldVersion + " new version " + newVersion);
		try {
			// Only a database at version 1 needs this step. createTableIfNotExists keeps it
			// harmless if the table already exists.
			if (oldVersion < 2) {
				TableUtils.createTableIfNotExists(connectionSource, AllowedTimeElement.class);

				restoreWhitelistFromPreferences();
			}
		} catch (SQLException e) {
			Logger.logException(e);
		}
	}

	/**
	 * The stored value is a '#'-separated list of package names. For example, "a.b#c.d" becomes
	 * two WhitelistApp rows.
	 */
	private void restoreWhitelistFromPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String list = preferences.getString(context.getString(R.string.key_whitelist_apps), null);
		if (list != null) {
			String[] apps = list.split("#");
			for (String app : apps) {
				WhitelistApp whitelistApp = new WhitelistApp(app);
				createEntity(whitelistApp, WhitelistApp.class);
			}
		}
		// The key is removed even when nothing was stored, so the migration never reads the old
		// list again.
		preferences.edit().remove(context.getString(R.string.key_whitelist_apps)).apply();
	}

	public <T> void clearTable(Class<T> clazz) {
		try {
			// Deletes every row but keeps the table itself.
			TableUtils.clearTable(getConnectionSource(), clazz);
		} catch (SQLException e) {
			Logger.logException(e);
		}
	}

	public <T> void deleteById(Class<T> clazz, Object primaryId) {
		try {
			getDao(clazz).deleteById(primaryId);
		} catch (SQLException e) {
			Logger.logException(e);
		}
	}

	public <T> void createEntity(T entity, Class<T> clazz) {
		try {
			getDao(clazz).create(entity);
		} catch (SQLException e) {
			Logger.logException(e);
		}
	}

	public boolean isAppWhitelisted(String packageName) {
		boolean result = false;
		try {
			// Counts rows whose app_package column equals the given name. Any count above zero
			// means the app is whitelisted.
			long count = getDao(WhitelistApp.class).queryBuilder().where().eq("app_package", packageName).countOf();
			result = count > 0;
		} catch (Exception e) {
			// a failed lookup counts as not whitelisted
		}

		return result;
	}

	public <T> List<T> getAll(Class<T> clazz) {
		try {
			return getDao(clazz).queryForAll();
		} catch (SQLException e) {
			Logger.logException(e);
		}
		// An empty list is also the result when the query fails, so callers can't tell a failure
		// from an empty table.
		return new ArrayList<>();
	}

	public <T> void createOrUpdateEntity(T entity, Class<T> clazz) {
		try {
			// ORMLite decides between insert and update by the entity's id.
			getDao(clazz).createOrUpdate(entity);
		} catch (SQLException e) {
			Logger.logException(e);
		}
	}
}
