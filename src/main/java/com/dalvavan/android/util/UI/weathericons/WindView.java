/*
 * Gives the base icon view a fixed shape of three rows, one static array that every wind view
 * returns from shape().
 */
package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;

/**
 * Wind: three gust lines.
 */
public class WindView extends SkyconView {
    /**
     * Each row is LINE followed by four numbers, and in every row the second and fourth numbers
     * are equal (0.38, 0.5, 0.62).
     */
    private static final float[][] SHAPE = new float[][]{{LINE, 0.15f, 0.38f, 0.7f, 0.38f}, {LINE, 0.25f, 0.5f, 0.85f, 0.5f}, {LINE, 0.15f, 0.62f, 0.6f, 0.62f}};

    public WindView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context, isStatic, isAnimated, strokeColor, bgColor);
    }

    @Override
    protected float[][] shape() {
        return SHAPE;
    }
}
