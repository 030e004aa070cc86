/*
 * The cloud is raised a tenth of the side, and three strokes spaced 0.12 apart run from y 0.68 to
 * 0.8. Each leans 0.04 left as it falls, and all are drawn after the cloud.
 */
package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;

/**
 * Rain: a cloud with falling drops.
 */
public class CloudRainView extends SkyconView {
    private static final float[][] SHAPE = join(cloud(0f, -0.1f), new float[][]{{LINE, 0.4f, 0.68f, 0.36f, 0.8f}, {LINE, 0.52f, 0.68f, 0.48f, 0.8f}, {LINE, 0.64f, 0.68f, 0.6f, 0.8f}});

    public CloudRainView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context, isStatic, isAnimated, strokeColor, bgColor);
    }

    @Override
    protected float[][] shape() {
        return SHAPE;
    }
}
