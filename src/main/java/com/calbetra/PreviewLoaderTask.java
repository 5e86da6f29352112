package com.calbetra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads the preview of the image file at the given path in the background and shows it in the
 * ImageView, unless the view was meanwhile given another path as its tag (recycled list rows).
 * Previews stay in a cache shared by all tasks, keyed by path.
 */
public class PreviewLoaderTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Size of the previews when the view has no fixed size, like a micro thumbnail.
     */
    private static final int DEFAULT_SIZE = 96;

    protected static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String path, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private final WeakReference<ImageView> imageViewReference;
    private final int width;
    private final int height;
    private String path;

    public PreviewLoaderTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        width = params != null && params.width > 0 ? params.width : DEFAULT_SIZE;
        height = params != null && params.height > 0 ? params.height : DEFAULT_SIZE;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        path = params[0];
        return getBitmap(path);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        if (bitmap != null && imageView != null
                && (imageView.getTag() == null || imageView.getTag().equals(path))) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The cached preview, or the image decoded at the smallest power-of-two reduction that still
     * covers the view's size. Null when the file cannot be decoded.
     */
    protected Bitmap getBitmap(String path) {
        Bitmap bitmap = cache.get(path);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                cache.put(path, bitmap);
            }
        }
        return bitmap;
    }
}
