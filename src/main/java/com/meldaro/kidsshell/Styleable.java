package com.meldaro.kidsshell;

/**
 * The attribute set VectorTextView reads; indices 0 bottom, 1 left, 2 right, 3 top.
 */
public final class Styleable {
    public static final int[] VectorTextView = R.styleable.VectorTextView;
}
