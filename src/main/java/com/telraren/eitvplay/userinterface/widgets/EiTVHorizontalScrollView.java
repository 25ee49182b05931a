/*
 * Reports when the right end of a horizontal scroller comes into view. After the normal scroll
 * handling, each scroll change compares the visible right edge with the first child's width and
 * calls the listener set through setBottomReachedListener.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import app.listeners.BottomReachedListener;

/**
 * A horizontal scroll view that tells its listener when its right end comes into view.
 */
public class EiTVHorizontalScrollView extends HorizontalScrollView {

    private BottomReachedListener listener;

    public EiTVHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBottomReachedListener(BottomReachedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // With a child 1000 wide in a view 400 wide, this fires once x reaches 600, and again on
        // every later scroll change while it stays there.
        if (listener != null && getChildCount() > 0 && x + getWidth() >= getChildAt(0).getWidth()) {
            listener.onBottomReached();
        }
    }
}
