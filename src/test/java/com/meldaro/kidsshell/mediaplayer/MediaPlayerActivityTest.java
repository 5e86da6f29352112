/*
 * Tests for the media player, which shows a folder's files one at a time with an "index/total
 * name" caption, plays audio and video in a VideoView, shows pictures in an ImageView, skips files
 * it cannot play, hides its arrow panel after a delay and can autoplay. open writes the fixture
 * a.png, b.txt, c.mp3 and d.mp4 into a temporary folder and starts the activity on one of them
 * with the single-file extra. The controller is kept so tests can pause and resume, and the main
 * looper is advanced by hand to run delayed steps.
 */
package com.meldaro.kidsshell.mediaplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.meldaro.kidsshell.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    /**
     * A fresh folder per test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MediaPlayerActivity> controller;
    private MediaPlayerActivity player;

    /** Opens a file of "a.png b.txt c.mp3 d.mp4" as FilesFolderActivity does. */
    private void open(String name, boolean singleFile) throws Exception {
        // open can be called twice in one test; the PNG is rewritten and createNewFile leaves
        // existing files as they are.
        File dir = tmp.getRoot();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "a.png")));
        for (String file : new String[]{"b.txt", "c.mp3", "d.mp4"}) {
            new File(dir, file).createNewFile();
        }
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MediaPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MediaPlayerActivity.class).putExtra(MediaPlayerActivity.EXTRA_FILE_NAME, new File(dir, name).getPath())
                .putExtra(MediaPlayerActivity.EXTRA_SINGLE_FILE, singleFile)).setup();
        player = controller.get();
    }

    private String shown() {
        return ((TextView) player.findViewById(R.id.media_description)).getText().toString();
    }

    /** The picture on screen, or null. */
    private Bitmap picture() {
        Drawable drawable = ((ImageView) player.findViewById(R.id.media_image)).getDrawable();
        // Assumes any drawable set on the image view is a BitmapDrawable.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock, running everything posted with a delay up to
        // that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheFolderWithPanelAutoplayAndBack() throws Exception {
        open("c.mp3", false);
        VideoView video = (VideoView) player.findViewById(R.id.media_video);
        View panel = player.findViewById(R.id.arrow_buttons);
        View content = player.findViewById(R.id.media_content);
        // The total counts all four files, b.txt included, so c.mp3 is 3/4.
        assertEquals("3/4 c.mp3", shown());
        assertEquals(Uri.fromFile(new File(tmp.getRoot(), "c.mp3")).toString(), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // Pausing stops playback; after resume it plays again once the looper idles.
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        idle(0);
        assertTrue(video.isPlaying());
        // The arrow panel hides itself within 2000 ms, and each click on the content toggles it.
        idle(2000);
        assertEquals(View.GONE, panel.getVisibility());
        content.performClick();
        idle(0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        content.performClick();
        idle(0);
        assertEquals(View.GONE, panel.getVisibility());

        // Autoplay is switched on and completion is triggered by hand with a null player; each
        // completion moves to the next file, wrapping from 4/4 back to 1/4.
        player.findViewById(R.id.media_autoplay).performClick();
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("4/4 d.mp4", shown());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("1/4 a.png", shown());
        assertEquals(View.VISIBLE, player.findViewById(R.id.media_image).getVisibility());
        // A picture stays for 5000 ms under autoplay: at 4900 ms it is still a.png, and at 5000 ms
        // it moves on to c.mp3, skipping b.txt.
        idle(4900);
        assertEquals("1/4 a.png", shown());
        idle(100);
        assertEquals("3/4 c.mp3", shown());

        // Back sent to the content view finishes the activity.
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }

    @Test
    public void navigationWrapsAndSkipsUnsupportedFiles_singleFileHasNone() throws Exception {
        open("a.png", false);
        controller.pause();
        // While paused there may be no picture, but one that is shown is not recycled; after
        // resume a picture is present and not recycled.
        assertTrue(picture() == null || !picture().isRecycled());
        controller.resume();
        idle(0);
        assertFalse(picture().isRecycled());
        View previous = player.findViewById(R.id.arrow_previous);
        View next = player.findViewById(R.id.arrow_next);
        // Previous from 1/4 wraps to 4/4, and next from a.png skips b.txt to reach c.mp3.
        previous.performClick();
        assertEquals("4/4 d.mp4", shown());
        next.performClick();
        assertEquals("1/4 a.png", shown());
        next.performClick();
        assertEquals("3/4 c.mp3", shown());
        previous.performClick();
        assertEquals("1/4 a.png", shown());

        // In single-file mode the caption is 1/1 and the arrows and autoplay button are gone.
        open("d.mp4", true);
        assertEquals("1/1 d.mp4", shown());
        for (int id : new int[]{R.id.arrow_previous, R.id.arrow_next, R.id.media_autoplay}) {
            assertEquals(View.GONE, player.findViewById(id).getVisibility());
        }
    }
}
