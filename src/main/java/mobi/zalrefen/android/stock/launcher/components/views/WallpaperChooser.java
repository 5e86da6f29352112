/*
 * An activity that previews wallpapers from the build's list, plus a previously saved custom
 * image, and stores the chosen name in the default shared preferences. A thumbnail gallery drives
 * the preview. Picking a custom image copies it to a temp file, sends it through a 5:4 crop, and
 * imports the crop as new_custom.png. That file becomes custom.png only when the set button is
 * pressed. The result stays RESULT_CANCELED unless a choice is saved.
 */
package mobi.zalrefen.android.stock.launcher.components.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.kidsshell.utilities.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.zalrefen.android.stock.launcher.utils.BitmapUtils;

public class WallpaperChooser extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * This is a copy, so adding custom.png below leaves Config.BuildHolder.BUILD.wallpapers
	 * unchanged.
	 */
	private List<String> wallpaperNames = new ArrayList<String>(Config.BuildHolder.BUILD.wallpapers);
	private ImageView wallpaperView;
	/**
	 * This bitmap is owned by the activity: setWallpaperPreview recycles it once a new one
	 * replaces it, so nothing else may keep drawing it.
	 */
	private Bitmap currentBitmap;
	
	private String selectedWallpaper = null;
	
	/**
	 * The saved custom wallpaper; newCustomFile holds a fresh crop waiting to be confirmed and is
	 * deleted in onDestroy.
	 */
	private File customFile;
	private File newCustomFile;

	/**
	 * Decodes each thumbnail by name at 100x100 through BitmapUtils and reuses convertView when
	 * one is given; getItem returns the position, not the name.
	 */
	private static class WallpaperThumbAdapter extends BaseAdapter {
		private Activity activity;
		private List<String> names;
		private final LayoutInflater inflater;
		
		WallpaperThumbAdapter(Activity activity, List<String> names) {
			this.activity = activity;
			this.names = names;
			this.inflater = activity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView thumb;
			if (convertView == null) {
				thumb = (ImageView) inflater.inflate(R.layout.item_wallpaper, parent, false);
			} else {
				thumb = (ImageView) convertView;
			}
			String wallpaperName = names.get(position);
			thumb.setImageBitmap(BitmapUtils.decodeBitmap(activity, wallpaperName, 100, 100));
			thumb.getDrawable().setDither(true);
			return thumb;
		}
	}

	/**
	 * Updates the pending choice and decodes a 480x480 preview. Because callbacks during a fling
	 * are turned off in onCreate, this runs when the gallery settles rather than for every item
	 * passed.
	 */
	public void onItemSelected(AdapterView aAdapterView, View aView, int aPosition, long aId) {
		selectedWallpaper = wallpaperNames.get(aPosition);
		setWallpaperPreview(BitmapUtils.decodeBitmap(this, selectedWallpaper, 480, 480));
	}

	public void onNothingSelected(AdapterView aAdapterView) {
	}
	
	private void startCrop(Uri aUri) {

		// Rotation and flipping are off and the ratio is fixed at 5:4; the result comes back to
		// onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
		CropImage.ActivityBuilder builder = CropImage.activity(aUri);
		builder.setAllowRotation(false);
		builder.setAllowFlipping(false);
		builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setAspectRatio(5, 4);
        
		builder.start(this);
	}
	
	/**
	 * Replaces new_custom.png with the cropped file, then deletes both the temp file used as crop
	 * input and the crop output. If the crop file is missing, nothing changes.
	 */
	private void importCustomWallpaper(File aFile) {
		if(aFile.exists()) {
			newCustomFile.delete();
			BitmapUtils.copyFile(aFile, newCustomFile);
			File customTmpFile = new File(getExternalFilesDir(null), "temp_custom_wallpaper.png");
			if(customTmpFile.exists()) {
				customTmpFile.delete();
			}
			
			aFile.delete();
		}		
	}
	
	/**
	 * The new bitmap is shown before the old one is recycled, so the view is never left drawing a
	 * recycled bitmap.
	 */
	public void setWallpaperPreview(Bitmap aWallpaperPreview) {
		wallpaperView.setImageBitmap(aWallpaperPreview);
		if(currentBitmap != null) {
			currentBitmap.recycle();
		}
		currentBitmap = aWallpaperPreview;
	}
	
	public void loadWallpaper(String aName) {
		setWallpaperPreview(BitmapUtils.decodeBitmap(this, aName, 480, 480));
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		
        // Any result other than RESULT_OK, such as a cancelled picker or crop, is ignored.
        if (resultCode == Activity.RESULT_OK) {
        	if(requestCode == Constants.Requests.SELECT_CUSTOM_IMAGE) {
                Uri pictureUri = resultData.getData();
                
                // A leftover temp file is removed before the picked image is written into it. The
                // file is then passed to the crop screen through this app's FileProvider
                // authority, the package name plus ".generic_file_provider".
                File tempCustomFile = new File(getExternalFilesDir(null), "temp_custom_wallpaper.png");
                if(tempCustomFile.exists()) {
    				tempCustomFile.delete();
    			}
                
                BitmapUtils.saveUriToFile(this, pictureUri, tempCustomFile);
                startCrop(FileProvider.getUriForFile(this, 
						getApplicationContext().getPackageName() + ".generic_file_provider", tempCustomFile));
            } else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
        		CropImageView.CropResult result = 
        				CropImage.getActivityResult(resultData);
                File croppedImgFile = new File(result.getUri().getPath());
                
                importCustomWallpaper(croppedImgFile);
        		// The crop becomes the pending choice under the name new_custom.png; the set
        		// button later turns it into custom.png.
        		selectedWallpaper = "new_custom.png";
        		loadWallpaper(selectedWallpaper);
        	}
        }
        
        super.onActivityResult(requestCode, resultCode, resultData);
    }
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		finish();
	}
	
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Constants.DEFAULT_WALLPAPER_ID is used when no choice has been stored yet.
		selectedWallpaper = sharedPreferences.getString(getString(R.string.key_wallpaper_string), Constants.DEFAULT_WALLPAPER_ID);
		
		customFile = new File(getFilesDir(), "custom.png");
		newCustomFile = new File(getFilesDir(), "new_custom.png");
		
		// custom.png appears as the last gallery entry only when a custom wallpaper was saved
		// earlier.
		if (customFile.exists()) {
            wallpaperNames.add("custom.png");
        }
		
		setContentView(R.layout.wallpaper_chooser);
		wallpaperView = (ImageView) findViewById(R.id.wallpaper);
		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		BaseAdapter adapter = new WallpaperThumbAdapter(this, wallpaperNames);
		
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setCallbackDuringFling(false);
		
		// The stored choice is previewed even when it is not in the list; the gallery is moved to
		// it only when it is.
		loadWallpaper(selectedWallpaper);
		if(wallpaperNames.contains(selectedWallpaper)) {
			gallery.setSelection(wallpaperNames.indexOf(selectedWallpaper));
		}
		
		View setWallpaper = findViewById(R.id.set_wallpaper);
		setWallpaper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedWallpaper != null) {
					//save new custom wallpaper
					if("new_custom.png".equals(selectedWallpaper)) {
						// The crop is copied over custom.png and that name is stored, because
						// new_custom.png is deleted when the activity is destroyed.
						selectedWallpaper = "custom.png";
						BitmapUtils.copyFile(newCustomFile, customFile);
					}
					
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WallpaperChooser.this);
					sharedPreferences.edit().putString(getString(R.string.key_wallpaper_string), selectedWallpaper).apply();
					setResult(RESULT_OK);
				}
				// The activity finishes whether or not anything was saved.
				finish();
			}
		});

		View selectCustomWallpaper = findViewById(R.id.select_custom);
		selectCustomWallpaper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	            intent.setType("image/*");

	            startActivityForResult(intent, Constants.Requests.SELECT_CUSTOM_IMAGE);
			}
		});
		
		// A back press or a close without saving reports cancellation; the set button overrides
		// this with RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	protected void onDestroy() {
		super.onDestroy();	
		// Discards any unconfirmed crop; a confirmed one has already been copied to custom.png.
		newCustomFile.delete();
	}
		
	public static class ChooserItem {
		public Drawable icon;
		public CharSequence label;
		public Intent intent;
	}
	
	/**
	 * Each row shows a ChooserItem's icon and label, inflated from crop_selector when no view is
	 * recycled.
	 */
	public static class CropSelectorAdapter extends ArrayAdapter<ChooserItem> {
		private ArrayList<ChooserItem> items;
		private LayoutInflater inflater;

		public CropSelectorAdapter(Context context, ArrayList<ChooserItem> items) {
			super(context, R.layout.crop_selector, items);
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.crop_selector, null);
			
			ChooserItem item = items.get(position);
			
			if (item != null) {
				((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
				((TextView) convertView.findViewById(R.id.tv_name)).setText(item.label);
				return convertView;
			}
			return null;
		}
	}
	
}
