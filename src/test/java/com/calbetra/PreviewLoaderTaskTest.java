/*
 * Checks that the image and video preview loaders fill an ImageView with a bitmap, shrink a large
 * image while it still covers the default size, keep each result per path so a deleted or emptied
 * source still shows its preview, and try a path again after a failed load. load runs one task to
 * completion on the main thread and returns whatever bitmap ended up in the view, or null when
 * none was set.
 */
package com.calbetra;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewLoaderTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The tag stands for the row's current file: a null tag still gets the cached preview, while a
     * tag naming another file leaves the view empty.
     */
    private Bitmap load(boolean video, String path, Object tag) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setTag(tag);
        (video ? new VideoPreviewLoaderTask(view) : new PreviewLoaderTask(view)).execute(path);
        // Background work already ran inline because of the overridden executor; idle then runs
        // the result step posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The view's drawable is taken to be a BitmapDrawable whenever one was set.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void previewsAreScaledCachedByPathAndFailuresRetried() throws Exception {
        // Running background work directly on the calling thread lets each load finish without any
        // waiting in the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With invalid data refused, the still-empty file fails to decode instead of yielding a
        // fake bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File file = tmp.newFile("p.png");
        String path = file.getPath();
        // That the same path loads once the file holds a PNG shows the failure was not remembered.
        assertNull(load(false, path, path)); // not an image yet
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        Bitmap preview = load(false, path, path);
        // halved once: 75x50 would not cover the 96 px default
        assertEquals(150, preview.getWidth());
        assertEquals(100, preview.getHeight());
        // After deletion a load can only succeed from what was kept for this path.
        file.delete();
        // assertSame proves the exact earlier bitmap came back rather than a fresh decode.
        assertSame(preview, load(false, path, null));
        assertNull(load(false, path, "other")); // a row recycled for another file

        String video = tmp.newFile("v.mp4").getPath();
        // The empty video file has no metadata or frame yet, so no thumbnail; the next lines
        // register a 48x48 size, zero duration and a frame at time 0.
        assertNull(load(true, video, video));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        Bitmap thumb = load(true, video, video);
        assertNotNull(thumb);
        // Clearing the retriever's data means the last load can only be served from the kept
        // thumbnail.
        ShadowMediaMetadataRetriever.reset();
        assertSame(thumb, load(true, video, video));
    }
}
