/*
 * Scales the whole view with setScaleX and setScaleY while zooming is enabled. Each pinch
 * multiplies the stored scale and clamps the result.
 */
package com.quavavel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that can be pinch-zoomed (1x to 4x) while enabled.
 */
public class PhotoView extends ImageView {
    private boolean zoomable;
    /**
     * Mirrors the view's current scale, because each pinch factor is relative to it.
     */
    private float scale = 1f;
    private ScaleGestureDetector detector;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The result is clamped to the range 1 to 4; for example, scale 3.5 times a factor
                // of 1.5 gives 5.25, which is clamped to 4.
                setScale(Math.max(1f, Math.min(4f, scale * d.getScaleFactor())));
                return true;
            }
        });
    }

    public void enable() {
        zoomable = true;
    }

    public void disenable() {
        zoomable = false;
        // Disabling also returns the view to its normal size.
        setScale(1f);
    }

    private void setScale(float s) {
        scale = s;
        setScaleX(s);
        setScaleY(s);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        detector.onTouchEvent(event);
        // Consumes every event while zoomable, so the superclass's click handling does not run.
        return true;
    }
}
