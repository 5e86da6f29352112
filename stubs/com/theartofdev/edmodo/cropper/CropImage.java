// Replacement for the image cropper library (not served here): only the members WallpaperChooser
// calls.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_RESULT = "com.theartofdev.edmodo.cropper.RESULT";
    static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_ALLOW_ROTATION = "com.theartofdev.edmodo.cropper.ALLOW_ROTATION";
    static final String EXTRA_ALLOW_FLIPPING = "com.theartofdev.edmodo.cropper.ALLOW_FLIPPING";

    private CropImage() {
    }

    /**
     * Starts building a crop of the image at source (read through the ContentResolver).
     */
    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /**
     * The result a CropImageActivity returned, or null when data holds none.
     */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        return data == null ? null : (CropImageView.CropResult) data.getParcelableExtra(EXTRA_RESULT);
    }

    /**
     * Options of the crop screen. WallpaperChooser turns both flags off right after fixing the crop
     * to its wallpaper ratio; the two flags are the screen's extra controls: setAllowRotation
     * offers turning the image by 90 degrees, setAllowFlipping offers mirroring it (both on by default).
     */
    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.setData(source);
        }

        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            intent.putExtra(EXTRA_ALLOW_ROTATION, allowRotation);
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            intent.putExtra(EXTRA_ALLOW_FLIPPING, allowFlipping);
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            intent.putExtra(EXTRA_GUIDELINES, guidelines);
            return this;
        }

        /**
         * The crop's width:height ratio. Without one (or with a part not above 0) the whole image is kept.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            intent.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        /**
         * Opens the crop screen; its result comes back to activity with request code 203.
         */
        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
