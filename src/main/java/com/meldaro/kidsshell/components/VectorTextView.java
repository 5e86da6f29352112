/*
 * Reads four compound drawables from XML attributes and sets them on the text view. The two
 * constructors that receive attributes call applyCompoundDrawables after the superclass has been
 * set up.
 */
package com.meldaro.kidsshell.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;

import com.meldaro.kidsshell.R;

/**
 * TextView that reads its compound drawables from the R.styleable.VectorTextView attributes. Below
 * Lollipop they are loaded through AppCompat so vector resources work there too.
 */
public class VectorTextView extends AppCompatTextView {

    public VectorTextView(Context context) {
        // No attribute set is available here, so no compound drawables are applied.
        super(context);
    }

    public VectorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCompoundDrawables(context, attrs);
    }

    public VectorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCompoundDrawables(context, attrs);
    }

	/**
	 * Any side whose attribute is missing ends up null, and
	 * setCompoundDrawablesWithIntrinsicBounds leaves that side empty. Each call replaces all four
	 * compound drawables.
	 */
	void applyCompoundDrawables(Context context, AttributeSet attrs) {
		// Views created in code with a null attribute set keep whatever drawables the superclass
		// set.
		if (attrs == null) {
			return;
		}
		Drawable left, top, right, bottom;

		// The TypedArray must be recycled once the values have been read; that happens at the end
		// of this method.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorTextView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			left = a.getDrawable(R.styleable.VectorTextView_drawableLeftCompat);
			right = a.getDrawable(R.styleable.VectorTextView_drawableRightCompat);
			bottom = a.getDrawable(R.styleable.VectorTextView_drawableBottomCompat);
			top = a.getDrawable(R.styleable.VectorTextView_drawableTopCompat);
		} else {
			// Vector drawables have to be inflated through AppCompat on older platforms
			int leftId = a.getResourceId(R.styleable.VectorTextView_drawableLeftCompat, -1);
			// -1 marks a missing attribute, so those sides are never passed to AppCompatResources.
			int rightId = a.getResourceId(R.styleable.VectorTextView_drawableRightCompat, -1);
			int bottomId = a.getResourceId(R.styleable.VectorTextView_drawableBottomCompat, -1);
			int topId = a.getResourceId(R.styleable.VectorTextView_drawableTopCompat, -1);

			left = leftId != -1 ? AppCompatResources.getDrawable(context, leftId) : null;
			right = rightId != -1 ? AppCompatResources.getDrawable(context, rightId) : null;
			bottom = bottomId != -1 ? AppCompatResources.getDrawable(context, bottomId) : null;
			top = topId != -1 ? AppCompatResources.getDrawable(context, topId) : null;
		}
		// Drawables are sized to their intrinsic width and height, so a 24dp vector gets 24dp
		// bounds.
		setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		a.recycle();
    }
}
