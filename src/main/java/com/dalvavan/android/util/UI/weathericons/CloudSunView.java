/*
 * The sun rows come first, then a cloud moved 0.08 right and 0.1 down; drawn in order, the cloud
 * and its background margin cover the sun's lower right.
 */
package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;

/**
 * Partly cloudy day: a cloud before the sun.
 */
public class CloudSunView extends SkyconView {
    private static final float[][] SHAPE = join(sun(0.35f, 0.35f, 0.13f), cloud(0.08f, 0.1f));

    public CloudSunView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context, isStatic, isAnimated, strokeColor, bgColor);
    }

    @Override
    protected float[][] shape() {
        return SHAPE;
    }
}
