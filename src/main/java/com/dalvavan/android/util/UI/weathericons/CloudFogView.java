/*
 * Joins the cloud, raised by a tenth of the side, with two horizontal strokes below it at 0.72 and
 * 0.82; the lower stroke is 0.1 shorter, and the rows are drawn in order.
 */
package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;

/**
 * Fog: a cloud over two lines of mist.
 */
public class CloudFogView extends SkyconView {
    private static final float[][] SHAPE = join(cloud(0f, -0.1f), new float[][]{{LINE, 0.25f, 0.72f, 0.75f, 0.72f}, {LINE, 0.3f, 0.82f, 0.7f, 0.82f}});

    public CloudFogView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context, isStatic, isAnimated, strokeColor, bgColor);
    }

    @Override
    protected float[][] shape() {
        return SHAPE;
    }
}
