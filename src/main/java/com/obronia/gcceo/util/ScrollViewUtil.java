/*
 * Reports every scroll-position change of a ScrollView to one optional listener, passing itself
 * along with the new and old offsets. The report is sent only after the platform has handled the
 * change.
 */
package com.obronia.gcceo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * <p>可监听滚动位置的ScrollView
 */
public class ScrollViewUtil extends ScrollView {

    private ScrollViewListener scrollViewListener;

    public ScrollViewUtil(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Without a listener, scroll changes simply go unreported.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    /**
     * 滚动监听
     */
    public interface ScrollViewListener {
        void onScrollChanged(ScrollViewUtil scrollView, int x, int y, int oldx, int oldy);
    }
}
