package com.dalvavan.android.util.UI.weathericons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A plain weather icon: its subclass's shape drawn in the stroke colour on the background colour.
 * Shapes are rows in fractions of the view's side: {CIRCLE, cx, cy, r}, {HOLE, cx, cy, r} (a
 * circle in the background colour), {LINE, x1, y1, x2, y2}, {RECT, left, top, right, bottom}.
 * The icons are still; isStatic and isAnimated are taken for the callers' signature only.
 */
public abstract class SkyconView extends View {
    /**
     * Floats, so the row kind can share an array with the coordinates; == is exact for these small
     * whole values.
     */
    protected static final float CIRCLE = 0, HOLE = 1, LINE = 2, RECT = 3;
    /**
     * E.g. density 2.0 gives 80 px, which resolveSize lowers to the parent's limit.
     */
    private static final int DEFAULT_SIZE_DP = 40;

    private final int strokeColor, bgColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SkyconView(Context context, boolean isStatic, boolean isAnimated, int strokeColor, int bgColor) {
        super(context);
        this.strokeColor = strokeColor;
        this.bgColor = bgColor;
        // Round caps give rays, drops and mist rounded ends.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    protected abstract float[][] shape();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        // Draws in a centred square of the smaller side; the shapes are laid out in 0 to 1.
        float s = Math.min(getWidth(), getHeight());
        canvas.translate((getWidth() - s) / 2, (getHeight() - s) / 2);
        canvas.scale(s, s);
        // In units of the side after scaling; e.g. an 80 px side gives 4.8 px strokes.
        paint.setStrokeWidth(0.06f);
        // Rows draw in order and a later row covers earlier ones, which is how HOLE cuts shapes.
        for (float[] row : shape()) {
            // Paint keeps its default FILL style, so circles and rects are solid while lines use
            // the stroke width.
            paint.setColor(row[0] == HOLE ? bgColor : strokeColor);
            if (row[0] == LINE) {
                canvas.drawLine(row[1], row[2], row[3], row[4], paint);
            } else if (row[0] == RECT) {
                canvas.drawRect(row[1], row[2], row[3], row[4], paint);
            } else {
                canvas.drawCircle(row[1], row[2], row[3], paint);
            }
        }
    }

    protected static float[][] join(float[][]... parts) {
        int n = 0;
        for (float[][] part : parts) {
            n += part.length;
        }
        float[][] rows = new float[n][];
        n = 0;
        for (float[][] part : parts) {
            // Rows are shared, not copied, so a part must not be changed after joining.
            System.arraycopy(part, 0, rows, n, part.length);
            n += part.length;
        }
        return rows;
    }

    /**
     * A disc with eight rays.
     */
    protected static float[][] sun(float cx, float cy, float r) {
        float[][] rows = new float[9][];
        rows[0] = new float[]{CIRCLE, cx, cy, r};
        for (int i = 0; i < 8; i++) {
            // Rays every 45°, from 1.4r to 1.9r; r 0.13 gives rays from 0.182 to 0.247 out.
            float dx = (float) Math.cos(i * Math.PI / 4), dy = (float) Math.sin(i * Math.PI / 4);
            rows[i + 1] = new float[]{LINE, cx + dx * r * 1.4f, cy + dy * r * 1.4f, cx + dx * r * 1.9f, cy + dy * r * 1.9f};
        }
        return rows;
    }

    /**
     * A crescent: a disc with a background disc over its upper right.
     */
    protected static float[][] moon(float cx, float cy, float r) {
        // E.g. r 0.3 at (0.5, 0.5) puts the hole at (0.635, 0.395) with r 0.255.
        return new float[][]{{CIRCLE, cx, cy, r}, {HOLE, cx + r * 0.45f, cy - r * 0.35f, r * 0.85f}};
    }

    /**
     * Three discs on a flat base, moved by dx, dy; a background margin first keeps it apart from
     * what lies behind.
     */
    protected static float[][] cloud(float dx, float dy) {
        float[][] rows = new float[][]{
                {CIRCLE, 0.33f + dx, 0.55f + dy, 0.14f},
                {CIRCLE, 0.5f + dx, 0.45f + dy, 0.2f},
                {CIRCLE, 0.67f + dx, 0.55f + dy, 0.14f},
                {RECT, 0.33f + dx, 0.55f + dy, 0.67f + dx, 0.69f + dy}};
        float[][] margin = new float[3][];
        for (int i = 0; i < 3; i++) {
            // Each margin disc is 0.05 wider and drawn first, leaving a gap around the cloud. The
            // base rect gets no margin.
            margin[i] = new float[]{HOLE, rows[i][1], rows[i][2], rows[i][3] + 0.05f};
        }
        return join(margin, rows);
    }
}
