/*
 * Lists file extensions that have a stored app choice. Default preferences hold one intent URI per
 * extension, keyed by the extension, plus a comma-separated list of extensions under
 * key_used_extensions. onCreate runs an AsyncTask that reads the list, parses each URI and
 * resolves the app label and icon into a FileTypeInfo. It drops entries without a parsable URI and
 * writes the pruned list back. onPostExecute then hands a copy of the results to AppsAdapter.
 * Tapping a row opens an app chooser and re-resolves that row; the delete button removes the
 * extension's URI key and its list entry.
 */
package com.meldaro.kidsshell.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.whisperartsapps.TrackableActivity;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class FileTypesActivity extends TrackableActivity {
	/**
	 * Filled on the background thread and read only in onPostExecute, after doInBackground has
	 * finished.
	 */
	private List<FileTypeInfo> infos = new ArrayList<FileTypesActivity.FileTypeInfo>();
	private ListView list;

	/**
	 * One row: the extension plus the label and icon of the app resolved for its stored intent.
	 */
	static class FileTypeInfo {
		String ext;
		String appTitle;
		Drawable appIcon;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_types);
		// Set here, not in the manifest, so the title follows a language chosen in this process.
		setTitle(R.string.settings_file_types_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		list = (ListView) findViewById(R.id.file_types_list);

		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog dialog;

			protected void onPreExecute() {
				// A failure to show the progress dialog is ignored. dialog then stays null and
				// onPostExecute skips dismissing it.
				try {
					dialog = ProgressDialog.show(FileTypesActivity.this, null, getString(R.string.file_type_loading));
				} catch (Exception e) {
				}
			};

			@Override
			protected Void doInBackground(Void... params) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FileTypesActivity.this);

				String usedExts = prefs.getString(getString(R.string.key_used_extensions), "");
				PackageManager pm = getPackageManager();
				for (String ext : usedExts.split(",")) {
					// Extensions without a stored intent URI are left out of the list, and out of the
					// stored one.
					if (prefs.contains(ext)) {
						Intent intent;
						String intentUri = prefs.getString(ext, null);
						try {
							intent = Intent.parseUri(intentUri, 0);
							final FileTypeInfo info = new FileTypeInfo();
							info.ext = ext;
							resolveInfo(info, intent, pm);
							infos.add(info);
						} catch (URISyntaxException e) {
							AppUtils.e(e);
							// Prefixing a comma lets the first entry match ",ext,", and
							// substring(1) drops the prefix again. Removing pdf from "pdf,txt,"
							// goes ",pdf,txt," → ",txt," → "txt,".
							usedExts = ("," + usedExts).replace("," + ext + ",", ",").substring(1);
						}
					} else {
						usedExts = ("," + usedExts).replace("," + ext + ",", ",").substring(1);
					}
				}
				// Written once after the loop; commit runs synchronously on the background thread.
				prefs.edit().putString(getString(R.string.key_used_extensions), usedExts).commit();
				return null;
			}

			protected void onPostExecute(Void result) {
				try {
					if (dialog != null)
						dialog.dismiss();
				} catch (Exception e) {
				}
				// The adapter copies infos, so later deletes change only its own list.
				list.setAdapter(new AppsAdapter(FileTypesActivity.this, infos));
			};

		}.execute();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the adapter keeps its own copy of the list, which shrinks on delete
				final FileTypeInfo info = (FileTypeInfo) parent.getItemAtPosition(position);
				// The chooser gets a file named "test." plus the extension, and the extension
				// itself. On selection, the row's FileTypeInfo is updated in place; the adapter's
				// copy holds the same object, so a redraw shows the new app.
				AppUtils.createAppChooser(FileTypesActivity.this, new File("test." + info.ext), info.ext, new AppUtils.OnAppSelected() {
					@Override
					public void onSelection(Intent intent) {
						resolveInfo(info, intent, getPackageManager());
						((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
					}
				});
			}
		});
	}

	private void resolveInfo(final FileTypeInfo info, Intent intent, PackageManager pm) {
		// resolveActivity may return null. Calling it then throws, and the catch shows the default
		// icon and the "damaged" label instead.
		final ResolveInfo resolveActivity = pm.resolveActivity(intent, 0);
		try {
			info.appTitle = resolveActivity.loadLabel(pm).toString();
			info.appIcon = resolveActivity.loadIcon(pm);
		} catch (Exception e) {
			info.appIcon = pm.getDefaultActivityIcon();
			info.appTitle = getString(R.string.file_type_app_damaged);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.onActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	static class AppsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<FileTypeInfo> infos;
		private Activity activity;

		public AppsAdapter(Activity activity, List<FileTypeInfo> infos) {
			this.activity = activity;
			inflater = activity.getLayoutInflater();
			this.infos = new ArrayList<FileTypesActivity.FileTypeInfo>(infos);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = inflater.inflate(R.layout.file_types_row, null);
			}
			final FileTypeInfo info = infos.get(position);
			((TextView) v.findViewById(R.id.file_type_extension)).setText(info.ext);
			((TextView) v.findViewById(R.id.file_type_app)).setText(info.appTitle);
			((TextView) v.findViewById(R.id.file_type_app)).setCompoundDrawablesWithIntrinsicBounds(info.appIcon, null, null, null);
			// Set again on every bind, so on a recycled view the captured info matches the row
			// shown.
			v.findViewById(R.id.file_type_delete).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					new AlertDialog.Builder(activity)
							.setTitle(info.ext)
							.setMessage(R.string.file_type_remove)
							.setPositiveButton(R.string.dialogs_button_delete, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
									// Drops the extension's intent URI, then strips it from the
									// used list with the same comma trick. Finally it is removed
									// from the adapter's copy and the list redrawn.
									preferences.edit().remove(info.ext).commit();
									String usedExts = preferences.getString(activity.getString(R.string.key_used_extensions), "");
									preferences.edit().putString(activity.getString(R.string.key_used_extensions), ("," + usedExts).replace(("," + info.ext + ","), ",").substring(1)).commit();
									infos.remove(info);
									notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.dialogs_button_cancel, null).create().show();
				}
			});
			return v;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they shift after a delete.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public int getCount() {
			return infos.size();
		}
	}
}
