/*
 * Forwards every scroll position change to one optional listener.
 */
package com.quavavel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll change.
 */
public class ObserveScrollView extends ScrollView {
    /**
     * While this is null, scroll changes are not reported.
     */
    private ScrollListener scrollListener;

    public interface ScrollListener {
        void scrollOritention(int x, int y, int oldx, int oldy);
    }

    public ObserveScrollView(Context context) {
        super(context);
    }

    public ObserveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, so the view's own scroll state is updated before the listener
        // sees it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Passes the new position, then the old one, as horizontal and vertical offsets.
            scrollListener.scrollOritention(l, t, oldl, oldt);
        }
    }
}
