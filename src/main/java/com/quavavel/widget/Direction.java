/*
 * Draws a gray horizontal line through the view's vertical centre, ending in a filled triangle at
 * the right edge.
 */
package com.quavavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal line ending in an arrowhead on the right: from the departure port to the
 * destination.
 */
public class Direction extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();

    public Direction(Context context) {
        super(context);
    }

    public Direction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float cy = getHeight() / 2f;
        // Head length is half the height, capped at 12dp; for example, at density 2 a 40px-high
        // view gives min(20, 24) = 20px.
        float head = Math.min(getHeight() / 2f, 12 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        // The line stops at the head's base, so the stroke does not run past the tip.
        canvas.drawLine(0, cy, w - head, cy, paint);
        // Reset on every draw; otherwise the triangle would be added to the previous path each
        // time.
        arrow.reset();
        arrow.moveTo(w, cy);
        arrow.lineTo(w - head, cy - head / 2);
        arrow.lineTo(w - head, cy + head / 2);
        arrow.close();
        canvas.drawPath(arrow, paint);
    }
}
