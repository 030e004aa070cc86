/*
 * A raised cloud plus three discs of radius 0.035 centred at x 0.38, 0.5 and 0.62; the middle
 * flake sits lower, at y 0.8, and the outer two sit at 0.72.
 */
package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;

/**
 * Snow: a cloud with falling flakes.
 */
public class CloudSnowView extends SkyconView {
    private static final float[][] SHAPE = join(cloud(0f, -0.1f), new float[][]{{CIRCLE, 0.38f, 0.72f, 0.035f}, {CIRCLE, 0.5f, 0.8f, 0.035f}, {CIRCLE, 0.62f, 0.72f, 0.035f}});

    public CloudSnowView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context, isStatic, isAnimated, strokeColor, bgColor);
    }

    @Override
    protected float[][] shape() {
        return SHAPE;
    }
}
