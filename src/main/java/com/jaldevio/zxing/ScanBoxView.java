/*
 * Draws only the four L-shaped corners of a square centred in the view. Both sizes start at zero,
 * so nothing visible is drawn until setRectWidth and setCornerLength are called. The stroke is 4dp
 * wide and starts white.
 */
package com.jaldevio.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** A centred square, rectWidth pixels wide, marked by its four corners in the corner colour. */
public class ScanBoxView extends View {

    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rectWidth;
    private int cornerLength;

    public ScanBoxView(Context context) {
        super(context);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setCornerColor(int color) {
        cornerPaint.setColor(color);
        invalidate();
    }

    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
        invalidate();
    }

    public void setCornerLength(int cornerLength) {
        this.cornerLength = cornerLength;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: in a 1080-wide view with rectWidth 600, left is 240 and right is 840.
        float left = (getWidth() - rectWidth) / 2f;
        float top = (getHeight() - rectWidth) / 2f;
        float right = left + rectWidth;
        float bottom = top + rectWidth;
        float c = cornerLength;
        // Each four floats make one segment. Every corner gets two segments, each c pixels long,
        // running inward along the two edges that meet at that corner.
        canvas.drawLines(new float[]{
                left, top, left + c, top, left, top, left, top + c,
                right, top, right - c, top, right, top, right, top + c,
                left, bottom, left + c, bottom, left, bottom, left, bottom - c,
                right, bottom, right - c, bottom, right, bottom, right, bottom - c}, cornerPaint);
    }
}
