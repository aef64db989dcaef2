package com.quavavel.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Splash countdown in whole seconds. The count runs on the main looper whether the view is shown
 * or not; when it ends the listener's stop() is called there, never from inside start(). When
 * cancelling is allowed, a tap calls click() and then ends the count with stop().
 */
public class AdCountdown extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int duration;
    private int remaining;
    private boolean cancel;
    private boolean running;
    private OnStopListener listener;

    public interface OnStopListener {
        void stop();

        void click();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining--;
            if (remaining <= 0) {
                finish();
            } else {
                showRemaining();
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public AdCountdown(Context context) {
        super(context);
        init();
    }

    public AdCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!running || !cancel) return;
                handler.removeCallbacks(tick);
                if (listener != null) listener.click();
                handler.post(end);
            }
        });
    }

    /**
     * In seconds.
     */
    public AdCountdown setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Whether a tap may skip the rest.
     */
    public AdCountdown setCancel(boolean cancel) {
        this.cancel = cancel;
        return this;
    }

    public AdCountdown setOnStopListener(OnStopListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.removeCallbacks(end);
        remaining = duration;
        running = true;
        showRemaining();
        handler.postDelayed(tick, 1000);
    }

    private void showRemaining() {
        setText(cancel ? remaining + "s 跳过" : remaining + "s");
    }

    private void finish() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(tick);
        if (listener != null) listener.stop();
    }
}
