/*
 * The cloud helper with no shift, built once into a static array that every shape() call returns,
 * so all instances share the same rows.
 */
package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;

/**
 * Cloudy: a cloud.
 */
public class CloudView extends SkyconView {
    private static final float[][] SHAPE = cloud(0f, 0f);

    public CloudView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context, isStatic, isAnimated, strokeColor, bgColor);
    }

    @Override
    protected float[][] shape() {
        return SHAPE;
    }
}
