/*
 * Runs the launcher with no preferences set, so it starts as on a first launch. If the launcher
 * asked for WizardActivity, the wizard is run too, jumped to its last page, and its visible Start
 * text is tapped. Each shown activity is drawn into a PNG under target/, and its action bar title
 * and on-screen texts are printed. This drawing relies on the native graphics mode to produce real
 * pixels. The launcher is paused and resumed after the wizard so its state is shown after that
 * return.
 */
package mobi.zalrefen.android.stock.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.kidsshell.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: `mvn test -Pstart` runs the app's HOME activity in Robolectric as on a
 * first start, writes the screens it shows to target/*.png and prints their texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        System.out.println("Build: " + Config.BuildHolder.BUILD);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Only a started WizardActivity is followed; with no started intent, or one for another
        // class, the launcher is shown straight away.
        if (next != null && WizardActivity.class.getName().equals(next.getComponent().getClassName())) {
            WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, next).setup().get();
            show(wizard, "wizard");
            // The wizard's last page finishes it.
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) find(wizard.getWindow().getDecorView(),
                    v -> v instanceof android.support.v4.view.ViewPager);
            // Jumping without smooth scrolling sets the last page at once; idling then runs the
            // work the switch posted, so the Start view can be found as shown.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View start = find(wizard.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                    && "Start".contentEquals(((TextView) v).getText()));
            // If no shown view reads exactly "Start", the wizard is left open and isFinishing
            // reports false.
            if (start != null) {
                start.performClick();
            }
            System.out.println("Wizard finished: " + wizard.isFinishing());
        }
        controller.pause().resume();
        show(launcher, "launcher");
    }

    private static void show(Activity activity, String name) throws Exception {
        // Idling first runs pending layout work so the decor view has its size;
        // Bitmap.createBitmap throws on a zero width or height.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and an existing file with the same name
        // is overwritten.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + file.getAbsolutePath()
                + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        if (activity instanceof android.support.v7.app.AppCompatActivity
                && ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("title: " + ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        printTexts(root);
    }

    /** Prints the texts that are on the screen (not those of hidden views or pages off it). */
    private static void printTexts(View view) {
        // A view that is not VISIBLE, or that has no part in the visible area, is skipped together
        // with all its children, so workspace pages scrolled off screen print nothing.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so each text prints on one line; texts come out in
            // depth-first order.
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Searches depth-first, parent before children, and returns the first view that matches, the
     * root included, or null if none does.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
