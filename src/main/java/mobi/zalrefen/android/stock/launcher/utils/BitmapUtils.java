package mobi.zalrefen.android.stock.launcher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.zalrefen.android.stock.launcher.FastBitmapDrawable;

/**
 * Bitmap and file helpers for icons, wallpapers and picked images.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * Draws the icon, aspect kept and centred, into a square bitmap of the system's app icon size.
     */
    public static FastBitmapDrawable createIconDrawable(Drawable icon, Context context) {
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int width = size;
        int height = size;
        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();
        if (iconWidth > 0 && iconHeight > 0) {
            if (iconWidth > iconHeight) {
                height = size * iconHeight / iconWidth;
            } else {
                width = size * iconWidth / iconHeight;
            }
        }
        int left = (size - width) / 2;
        int top = (size - height) / 2;
        // The drawable may be shown elsewhere, so its bounds are put back after drawing.
        Rect oldBounds = new Rect(icon.getBounds());
        icon.setBounds(left, top, left + width, top + height);
        icon.draw(new Canvas(bitmap));
        icon.setBounds(oldBounds);
        return new FastBitmapDrawable(bitmap);
    }

    /**
     * Decodes the image called name from the app's files dir (custom.png, new_custom.png, the lock
     * image) or else from the assets (built-in wallpapers), subsampled to at least the asked size.
     * Returns null when it cannot be read.
     */
    public static Bitmap decodeBitmap(Context context, String name, int reqWidth, int reqHeight) {
        File file = new File(context.getFilesDir(), name);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, file, name, options);
            options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return decode(context, file, name, options);
        } catch (IOException e) {
            Log.w(TAG, "Cannot decode " + name, e);
            return null;
        }
    }

    private static Bitmap decode(Context context, File file, String name, BitmapFactory.Options options) throws IOException {
        InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open(name);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The largest power of two that keeps both sides at least the asked size.
     */
    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static boolean copyFile(File src, File dst) {
        try {
            return copy(new FileInputStream(src), dst);
        } catch (IOException e) {
            Log.w(TAG, "Cannot copy " + src + " to " + dst, e);
            return false;
        }
    }

    /**
     * Copies the content behind uri (a content:// or file:// Uri) into file.
     */
    public static boolean saveUriToFile(Context context, Uri uri, File file) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            return copy(in, file);
        } catch (IOException e) {
            Log.w(TAG, "Cannot save " + uri + " to " + file, e);
            return false;
        }
    }

    private static boolean copy(InputStream in, File dst) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
            return true;
        } finally {
            in.close();
        }
    }
}
