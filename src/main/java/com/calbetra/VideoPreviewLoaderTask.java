/*
 * Supplies video thumbnails to the inherited preview-loading task. It checks the shared cache
 * first and decodes a micro-size frame only on a miss.
 */
package com.calbetra;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.widget.ImageView;

public class VideoPreviewLoaderTask extends PreviewLoaderTask {

    public VideoPreviewLoaderTask(ImageView imageView) {
        super(imageView);
    }

    @Override
    protected Bitmap getBitmap(String path) {
        Bitmap bitmap = cache.get(path);
        if (bitmap == null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, Thumbnails.MICRO_KIND);
            // A null thumbnail from failed decoding is not cached, so the next request for that
            // path tries decoding again.
            if (bitmap != null) {
                cache.put(path, bitmap);
            }
        }
        return bitmap;
    }

}
