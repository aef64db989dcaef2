/*
 * Draws a round microphone button and reports press-and-hold gestures. ACTION_DOWN sets holding,
 * which draws a translucent ring, and calls onViewStart. The next ACTION_UP or ACTION_CANCEL
 * clears it and calls onViewStop.
 */
package com.quavavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round press-and-hold microphone button; it grows a ring while held.
 */
public class VoiceSearchView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mic = new RectF();
    private onSearchViewClick listener;
    /**
     * Guards onViewStop so that each stop follows a start, even if UP arrives twice or after
     * CANCEL.
     */
    private boolean holding;

    public VoiceSearchView(Context context) {
        super(context);
    }

    public VoiceSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSearchViewClick(onSearchViewClick listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action means additional fingers' pointer events fall through and are ignored.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                holding = true;
                invalidate();
                if (listener != null) listener.onViewStart();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (holding) {
                    holding = false;
                    invalidate();
                    if (listener != null) listener.onViewStop();
                }
                break;
        }
        // Returns true for every event, so the view keeps receiving the gesture through to its UP
        // or CANCEL.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // r is half the smaller side, so both circles fit inside the view.
        float r = Math.min(cx, cy);
        // The ring is drawn first at full radius, so the solid circle at 0.7r sits on top of it.
        if (holding) {
            paint.setColor(Color.argb(80, 43, 149, 248));
            canvas.drawCircle(cx, cy, r, paint);
        }
        paint.setColor(Color.rgb(43, 149, 248));
        canvas.drawCircle(cx, cy, r * 0.7f, paint);
        paint.setColor(Color.WHITE);
        // With r = 100, the mic body is 24 wide, running from cy - 35 to cy + 10, and the stem
        // below it is 6 wide, from cy + 10 to cy + 30.
        mic.set(cx - r * 0.12f, cy - r * 0.35f, cx + r * 0.12f, cy + r * 0.1f);
        canvas.drawRoundRect(mic, r * 0.12f, r * 0.12f, paint);
        canvas.drawRect(cx - r * 0.03f, cy + r * 0.1f, cx + r * 0.03f, cy + r * 0.3f, paint);
    }
}
