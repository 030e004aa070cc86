/*
 * The moon helper centred in the view with a radius of 0.3 of the side; at draw time its hole disc
 * cuts the crescent out.
 */
package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;

/**
 * Clear night: a crescent moon.
 */
public class MoonView extends SkyconView {
    private static final float[][] SHAPE = moon(0.5f, 0.5f, 0.3f);

    public MoonView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context, isStatic, isAnimated, strokeColor, bgColor);
    }

    @Override
    protected float[][] shape() {
        return SHAPE;
    }
}
