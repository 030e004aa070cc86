/*
 * The moon rows come first and the cloud, shifted 0.08 right and 0.1 down, comes after, so the
 * cloud's background margin and discs paint over the moon's lower right.
 */
package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;

/**
 * Partly cloudy night: a cloud before the moon.
 */
public class CloudMoonView extends SkyconView {
    private static final float[][] SHAPE = join(moon(0.35f, 0.33f, 0.18f), cloud(0.08f, 0.1f));

    public CloudMoonView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context, isStatic, isAnimated, strokeColor, bgColor);
    }

    @Override
    protected float[][] shape() {
        return SHAPE;
    }
}
