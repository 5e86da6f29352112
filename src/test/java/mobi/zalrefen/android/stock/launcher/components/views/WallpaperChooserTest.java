/*
 * Robolectric test of the wallpaper chooser opened from the settings screen, using helpers
 * imported from Nav (settings, tap, find, idle, back, home, prefs). It buys the pro version, opens
 * the chooser, picks an image, runs it through the cropper and confirms it. It then reopens the
 * chooser and cancels, and finally returns to settings and home to check that the launcher shows
 * the cropped image. The @After method resets the pro version so the purchase does not carry into
 * other tests.
 */
package mobi.zalrefen.android.stock.launcher.components.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.*;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.billing.ProVersion;
import com.meldaro.kidsshell.settings.SettingsActivity;
import com.meldaro.kidsshell.utilities.Config;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import static com.meldaro.kidsshell.settings.Nav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperChooserTest {

    @After
    public void unpaid() {
        ProVersion.reset();
    }

    @Test
    public void builtInsThenCustomCroppedConfirmedAndCancelKeeps() throws Exception {
        ProVersion.buy();
        SettingsActivity s = settings();
        Intent open = tap(s, R.string.key_wallpaper_string);
        WallpaperChooser w = Robolectric.buildActivity(WallpaperChooser.class, open).setup().get();
        Gallery g = (Gallery) w.findViewById(R.id.gallery);
        // At first the gallery holds only the built-in wallpapers, with wa_wallpaper_7.jpg
        // selected.
        assertEquals(Config.BuildHolder.BUILD.wallpapers.size(), g.getCount());
        assertEquals(Config.BuildHolder.BUILD.wallpapers.indexOf("wa_wallpaper_7.jpg"), g.getSelectedItemPosition());

        w.findViewById(R.id.select_custom).performClick();
        Intent pick = shadowOf(w).getNextStartedActivity();
        // A 200 × 100 PNG in the cache directory serves as the picked image; its file URI is
        // handed back as the pick result, after which the chooser starts the cropper.
        File src = new File(w.getCacheDir(), "pic.png");
        try (OutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        Intent crop = shadowOf(w).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper's first Button confirms the crop; its result is forwarded to the chooser as
        // a real return would be.
        find(cropper.getWindow().getDecorView(), Button.class).performClick();
        ShadowActivity sc = shadowOf(cropper);
        shadowOf(w).receiveResult(crop, sc.getResultCode(), sc.getResultIntent());
        w.findViewById(R.id.set_wallpaper).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        assertEquals("custom.png", prefs().getString("key_wallpaper_string", null));
        Bitmap custom = BitmapFactory.decodeFile(new File(w.getFilesDir(), "custom.png").getPath());
        // The 200 × 100 image comes out 125 × 100, keeping its full height.
        assertEquals(125, custom.getWidth());
        assertEquals(100, custom.getHeight());

        WallpaperChooser again = Robolectric.buildActivity(WallpaperChooser.class, open).setup().get();
        g = (Gallery) again.findViewById(R.id.gallery);
        // The custom entry sits after the built-ins, at index wallpapers.size(), and is selected
        // on reopening.
        assertEquals(Config.BuildHolder.BUILD.wallpapers.size(), g.getSelectedItemPosition());
        g.setSelection(0);
        idle();
        // Going back after choosing another entry cancels: the result is RESULT_CANCELED and the
        // stored name stays custom.png.
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals("custom.png", prefs().getString("key_wallpaper_string", null));

        // Settings gets the first chooser's OK result; the home launcher then shows the custom
        // image, 125 pixels wide.
        shadowOf(s).receiveResult(open, Activity.RESULT_OK, null);
        back();
        ImageView wall = (ImageView) home.get().findViewById(R.id.launcher_wallpaper);
        assertEquals(125, ((BitmapDrawable) wall.getDrawable()).getBitmap().getWidth());
    }
}
