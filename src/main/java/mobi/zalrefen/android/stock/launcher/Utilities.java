package mobi.zalrefen.android.stock.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

import mobi.zalrefen.android.stock.launcher.utils.BitmapUtils;

/**
 * The names the settings and the block screen use for BitmapUtils' file and decode helpers.
 */
public class Utilities {

    public static boolean copyFromUri(Context context, Uri uri, File dst) {
        return BitmapUtils.saveUriToFile(context, uri, dst);
    }

    /**
     * name is a file in the app's files dir or an asset; see BitmapUtils.decodeBitmap.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context, String name, int reqWidth, int reqHeight) {
        return BitmapUtils.decodeBitmap(context, name, reqWidth, reqHeight);
    }
}
