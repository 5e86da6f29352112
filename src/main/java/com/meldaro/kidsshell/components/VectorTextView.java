package com.meldaro.kidsshell.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;

import com.meldaro.kidsshell.Styleable;

/**
 * TextView that reads its compound drawables from the Styleable.VectorTextView attributes. Below
 * Lollipop they are loaded through AppCompat so vector resources work there too.
 */
public class VectorTextView extends AppCompatTextView {

    /**
     * No attributes are given here, so no compound drawables are set.
     */
    public VectorTextView(Context context) {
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

	void applyCompoundDrawables(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		Drawable left, top, right, bottom;

		// Attribute indices: 0 - bottom, 1 - left, 2 - right, 3 - top
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.VectorTextView);
		// From Lollipop on, the platform can inflate vector drawables directly from the
		// TypedArray.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			left = a.getDrawable(1);
			right = a.getDrawable(2);
			bottom = a.getDrawable(0);
			top = a.getDrawable(3);
		} else {
			// Vector drawables have to be inflated through AppCompat on older platforms
			int leftId = a.getResourceId(1, -1);
			// -1 marks an unset attribute, and that side gets null, so it shows no drawable.
			int rightId = a.getResourceId(2, -1);
			int bottomId = a.getResourceId(0, -1);
			int topId = a.getResourceId(3, -1);

			left = leftId != -1 ? AppCompatResources.getDrawable(context, leftId) : null;
			right = rightId != -1 ? AppCompatResources.getDrawable(context, rightId) : null;
			bottom = bottomId != -1 ? AppCompatResources.getDrawable(context, bottomId) : null;
			top = topId != -1 ? AppCompatResources.getDrawable(context, topId) : null;
		}
		// The argument order is left, top, right, bottom, which differs from the attribute index
		// order.
		setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		// Recycled only after every drawable has been read, because the array must not be used
		// afterwards.
		a.recycle();
    }
}
