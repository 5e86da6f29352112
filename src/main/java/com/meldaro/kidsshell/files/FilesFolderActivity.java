/*
 * Runs in one of two modes, fixed at creation by EXTRA_SELECT_FOLDER. onCreate wires the grid to
 * an inner adapter that reads the shared files list, and showFolder refills that list and the
 * folder field, which the click handlers and the adapter read afterwards. In view mode a tap goes
 * to openFile, which picks the internal media player, a viewer stored for the extension, or the
 * app chooser; startViewer launches the external viewer after storing the key_starting_app flag.
 * In select mode a tap moves into the tapped directory, and the choose button returns the folder
 * currently shown.
 */
package com.meldaro.kidsshell.files;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetra.PreviewLoaderTask;
import com.calbetra.VideoPreviewLoaderTask;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.mediaplayer.MediaPlayerActivity;
import com.meldaro.kidsshell.service.AppsScannerService;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.utilities.FileUtils;
import com.meldaro.kidsshell.whisperartsapps.TrackableActivity;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * With EXTRA_FOLDER_PATH: the files of that folder with previews; a tap opens the file. With
 * EXTRA_SELECT_FOLDER: a directory browser from the external storage root that returns the chosen
 * directory as EXTRA_FOLDER_PATH.
 */
public class FilesFolderActivity extends TrackableActivity {
	public static final String EXTRA_FOLDER_PATH = "folder_path";
	public static final String EXTRA_SELECT_FOLDER = "select_folder";

	/**
	 * Read once from the intent; the adapter, the click listener and showFolder all branch on it.
	 */
	private boolean selectFolder;
	private File folder;
	/**
	 * Entries of the current folder in display order; grid positions index into it, so it changes
	 * only in showFolder, which then calls notifyDataSetChanged.
	 */
	private final List<File> files = new ArrayList<File>();
	private final FilesAdapter adapter = new FilesAdapter();
	private GridView grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files_folder);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		selectFolder = getIntent().getBooleanExtra(EXTRA_SELECT_FOLDER, false);

		grid = (GridView) findViewById(R.id.files_grid);
		grid.setEmptyView(findViewById(R.id.files_empty));
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In select mode the entry is a sub-directory or the parent row, so a tap moves
				// one level down or up.
				File file = files.get(position);
				if (selectFolder) {
					showFolder(file);
				} else {
					openFile(file);
				}
			}
		});

		if (selectFolder) {
			grid.setNumColumns(1);
			setTitle(R.string.files_select_folder);
			View choose = findViewById(R.id.files_choose);
			choose.setVisibility(View.VISIBLE);
			choose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// folder is whatever showFolder last set, so the result is the directory being
					// shown, not a tapped row.
					setResult(RESULT_OK, new Intent().putExtra(EXTRA_FOLDER_PATH, folder.getAbsolutePath()));
					finish();
				}
			});
			showFolder(Environment.getExternalStorageDirectory());
		} else {
			// View mode needs the extra; showFolder must run before setTitle reads folder.
			showFolder(new File(getIntent().getStringExtra(EXTRA_FOLDER_PATH)));
			setTitle(folder.getName());
		}
	}

	/**
	 * Lists the folder's files, or in select mode its sub-directories after a row for the parent.
	 * Both sorted as MediaPlayerActivity sorts them; hidden entries are left out.
	 */
	private void showFolder(File dir) {
		folder = dir;
		files.clear();
		// listFiles returns null when dir cannot be listed; the list then stays empty and the grid
		// shows its empty view.
		File[] entries = dir.listFiles();
		if (entries != null) {
			// Files compare by their path strings, so on Android the order is case-sensitive, e.g.
			// "Zoo" before "apple".
			Arrays.sort(entries);
			for (File entry : entries) {
				if (!entry.isHidden() && (selectFolder ? entry.isDirectory() : entry.isFile())) {
					files.add(entry);
				}
			}
		}
		if (selectFolder) {
			if (dir.getParentFile() != null) {
				// Inserted at index 0 after sorting so it stays the first row; the root directory
				// has no parent and gets no such row.
				files.add(0, dir.getParentFile());
			}
			getSupportActionBar().setSubtitle(dir.getAbsolutePath());
		}
		adapter.notifyDataSetChanged();
		// Scrolls back to the top, since the old position belonged to the previous folder.
		grid.setSelection(0);
	}

	/**
	 * The internal viewer (pro) for media files, else the app stored for the extension, else the
	 * app chooser, which stores the choice.
	 */
	private void openFile(File file) {
		String name = file.getName();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// All three must hold: the pro flag, the internal viewer setting, and a supported media
		// name; otherwise the external viewers are tried.
		if (AppUtils.isPro(this) && prefs.getBoolean(getString(R.string.key_use_internal_viewer), false)
				&& FileUtils.isMediaFileSupported(name)) {
			Intent intent = new Intent(this, MediaPlayerActivity.class);
			intent.putExtra(MediaPlayerActivity.EXTRA_FILE_NAME, file.getAbsolutePath());
			intent.putExtra(MediaPlayerActivity.EXTRA_SINGLE_FILE, false);
			startActivity(intent);
			return;
		}

		int dot = name.lastIndexOf('.');
		// Text after the last dot, lower-cased with a fixed locale: "Photo.JPG" gives "jpg", while
		// a name without a dot gives "" and always reaches the chooser.
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
		String usedExts = prefs.getString(getString(R.string.key_used_extensions), "");
		// The stored list holds items written as "ext,", so the leading comma makes the test match
		// whole items only: with "jpg,png," a lookup of "pg" fails because ",jpg,png," has no
		// ",pg,".
		if (ext.length() > 0 && ("," + usedExts).contains("," + ext + ",") && prefs.contains(ext)) {
			try {
				// The stored intent URI names the chosen component; the file's Uri and MIME type
				// are set fresh for each file.
				Intent intent = Intent.parseUri(prefs.getString(ext, null), 0);
				intent.setDataAndType(AppUtils.getFileUri(this, file), AppUtils.getMimeType(ext));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startViewer(intent);
				return;
			} catch (URISyntaxException e) {
				AppUtils.e(e);
			} catch (ActivityNotFoundException e) {
				// the stored app is gone: choose another one
				AppUtils.e(e);
			}
		}
		// Reached when there is no usable stored app; the chooser stores the pick, so the next
		// file with this extension opens directly.
		AppUtils.createAppChooser(this, file, ext, new AppUtils.OnAppSelected() {
			@Override
			public void onSelection(Intent intent) {
				try {
					startViewer(intent);
				} catch (ActivityNotFoundException e) {
					AppUtils.e(e);
				}
			}
		});
	}

	/**
	 * In kid mode the scanner service lets the viewer's package through (its one extra package)
	 * and skips its check while the app comes up.
	 */
	private void startViewer(Intent intent) {
		if (intent.getComponent() != null) {
			AppsScannerService.tempPackage = intent.getComponent().getPackageName();
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(getString(R.string.key_starting_app), true).commit();
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up in the action bar closes this screen instead of navigating to a parent screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class FilesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(FilesFolderActivity.this).inflate(R.layout.files_row, parent, false);
			}
			File file = files.get(position);
			TextView nameView = (TextView) view.findViewById(R.id.files_row_name);
			ImageView icon = (ImageView) view.findViewById(R.id.files_row_icon);
			if (selectFolder) {
				icon.setVisibility(View.GONE);
				// The parent row is recognised by equality with the current folder's parent and
				// shows a label instead of its name.
				nameView.setText(file.equals(folder.getParentFile()) ? getString(R.string.files_parent_folder) : file.getName());
				return view;
			}

			String path = file.getAbsolutePath();
			nameView.setText(file.getName());
			// Tags the row with the path it now shows; a preview task that finishes for a recycled
			// row's earlier path sees another tag and drops its bitmap.
			icon.setTag(path);
			if (FileUtils.isImage(path)) {
				// Clears the picture of the row's earlier file so it is not shown while the new
				// preview loads.
				icon.setImageDrawable(null);
				new PreviewLoaderTask(icon).execute(path);
			} else if (FileUtils.isVideo(path)) {
				icon.setImageDrawable(null);
				new VideoPreviewLoaderTask(icon).execute(path);
			} else if (FileUtils.isSound(path)) {
				icon.setImageResource(R.drawable.media_audio);
			} else {
				icon.setImageResource(android.R.drawable.ic_menu_agenda);
			}
			return view;
		}
	}
}
