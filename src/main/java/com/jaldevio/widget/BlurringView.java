/*
 * On each onDraw, takes a reduced-size snapshot of another view and stretches it over its own
 * bounds. setBlurredView and initBlur only store state and request a redraw. The snapshot bitmap
 * is made fresh for every draw and recycled right after it is drawn.
 */
package com.jaldevio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws, over its own area, a blurred copy of the view given to setBlurredView. The copy is drawn
 * at 1/radius of the size and stretched back with filtering, so a larger radius blurs more.
 */
public class BlurringView extends View {

    private final Paint filterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect ownArea = new Rect();
    private View blurredView;
    /**
     * Downscale factor, always at least 1. At 1 the copy is drawn at full size, so there is no
     * blur.
     */
    private int radius = 1;

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    public void initBlur(Context context, int radius) {
        // Values below 1 become 1, which also keeps the divisions in onDraw from dividing by zero.
        this.radius = Math.max(1, radius);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 360x200 view with radius 8 gives a 45x25 bitmap. With integer division, a
        // side shorter than radius gives 0, and then nothing is drawn.
        int width = getWidth() / radius;
        int height = getHeight() / radius;
        if (blurredView == null || width == 0 || height == 0) {
            return;
        }
        Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas smallCanvas = new Canvas(small);
        smallCanvas.scale(1f / radius, 1f / radius);
        // Shift so the part of the blurred view under this view lands at the bitmap's origin.
        smallCanvas.translate(blurredView.getX() - getX(), blurredView.getY() - getY());
        blurredView.draw(smallCanvas);
        ownArea.set(0, 0, getWidth(), getHeight());
        // The null source rectangle takes the whole small bitmap. Stretching it over ownArea with
        // bitmap filtering smooths the enlargement into the blur.
        canvas.drawBitmap(small, null, ownArea, filterPaint);
        small.recycle();
    }
}
