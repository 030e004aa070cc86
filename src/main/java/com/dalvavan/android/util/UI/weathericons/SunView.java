/*
 * Gives the base icon view one fixed sun shape, built once by sun(0.5f, 0.5f, 0.2f) and returned
 * by every shape() call.
 */
package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;

/**
 * Clear day: a sun.
 */
public class SunView extends SkyconView {
    private static final float[][] SHAPE = sun(0.5f, 0.5f, 0.2f);

    public SunView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context, isStatic, isAnimated, strokeColor, bgColor);
    }

    @Override
    protected float[][] shape() {
        return SHAPE;
    }
}
