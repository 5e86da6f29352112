/*
 * Builds a VectorTextView from an attribute set naming three drawables and checks that each
 * appears on its own side at its natural width, while the top, named by no attribute, stays null.
 */
package com.meldaro.kidsshell.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import com.meldaro.kidsshell.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class VectorTextViewTest {
    @Test
    public void showsEachNamedDrawableOnItsOwnSide() {
        Context context = RuntimeEnvironment.getApplication();
        Drawable[] sides = new VectorTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drawableLeftCompat, "@drawable/icon")
                .addAttribute(R.attr.drawableRightCompat, "@drawable/home_icon")
                .addAttribute(R.attr.drawableBottomCompat, "@drawable/wizard_home")
                .build()).getCompoundDrawables(); // left, top, right, bottom
        // A bounds width equal to the intrinsic width shows the drawable got its natural bounds
        // before being placed.
        assertEquals(width(context, R.drawable.icon), sides[0].getBounds().width());
        assertNull(sides[1]);
        assertEquals(width(context, R.drawable.home_icon), sides[2].getBounds().width());
        assertEquals(width(context, R.drawable.wizard_home), sides[3].getBounds().width());
    }

    /**
     * Reads the resource's intrinsic width with no theme, as the reference for each side.
     */
    private static int width(Context context, int id) {
        return context.getResources().getDrawable(id, null).getIntrinsicWidth();
    }
}
