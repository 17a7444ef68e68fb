/*
 * Wraps a ListView with a pull-down header and a tap-or-scroll footer that drive a
 * RefreshListViewListener. Touch moves resize only the header's text view. Releasing past
 * refreshHeight sets the refreshing flag and calls onRefresh, while a footer click or an idle stop
 * at the bottom sets loading and calls onLoadMore. Each flag blocks its own callback from firing
 * again until stopRefresh or stopLoadMore clears it, and refreshing also blocks loading.
 */
package com.obronia.gcceo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obronia.gcceo.R;

/**
 * <p>下拉刷新、上拉加载的ListView：头部下拉超过一定高度后松开即刷新；点击底部或滑动到底部即加载更多
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    /** 下拉时头部伸长的阻尼 */
    private static final float DRAG_RATE = 1.8f;

    private TextView headerText;
    private View footerView;
    private TextView footerText;
    /** 松开刷新所需的头部高度 */
    private int refreshHeight;
    /**
     * Last raw Y of the gesture; -1 means no earlier point, so the next move starts counting from
     * itself.
     */
    private float lastY = -1;

    private RefreshListViewListener listener;
    private boolean pullRefreshEnable = true, pullLoadEnable;
    private boolean refreshing, loading;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60 dp in pixels, e.g. 120 px at density 2.
        refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);

        View headerView = LayoutInflater.from(context).inflate(R.layout.view_refresh_header, this, false);
        headerText = (TextView) headerView.findViewById(R.id.tv_refreshHeader);
        // The header starts collapsed at zero height.
        setHeaderHeight(0);
        addHeaderView(headerView, null, false);

        footerView = LayoutInflater.from(context).inflate(R.layout.view_refresh_footer, this, false);
        footerText = (TextView) footerView.findViewById(R.id.tv_refreshFooter);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // The footer text stays hidden until setPullLoadEnable(true) shows it.
        footerText.setVisibility(View.GONE);
        addFooterView(footerView, null, false);

        setOnScrollListener(this);
    }

    public void setonRefreshListener(RefreshListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            // Cleared before collapsing, because setHeaderHeight only swaps the prompt text when
            // no refresh is running.
            refreshing = false;
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        // Any load in progress is forgotten, so once enabled the next footer click or bottom stop
        // can load again.
        loading = false;
        footerText.setText(R.string.refresh_footer_normal);
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * 刷新结束，收起头部
     */
    public void stopRefresh() {
        // Cleared first so that setHeaderHeight replaces the loading text with the normal prompt.
        refreshing = false;
        setHeaderHeight(0);
    }

    /**
     * 加载结束
     */
    public void stopLoadMore() {
        loading = false;
        footerText.setText(R.string.refresh_footer_normal);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Screen coordinates are used, so resizing the header inside the list does not
                // shift the measured finger position.
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int height = headerText.getLayoutParams().height;
                // The header grows only while the list is at its top; once open it also follows
                // upward moves, shrinking back to zero.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
                    // Damped: a 90 px finger move adds 50 px of header.
                    setHeaderHeight((int) (height + deltaY / DRAG_RATE));
                }
                break;
            // Up, cancel and any other action end the drag.
            default:
                lastY = -1;
                if (pullRefreshEnable && !refreshing) {
                    if (headerText.getLayoutParams().height >= refreshHeight) {
                        // Set before resizing so that setHeaderHeight does not overwrite the text
                        // with the ready prompt; the header then holds at refreshHeight.
                        refreshing = true;
                        setHeaderHeight(refreshHeight);
                        headerText.setText(R.string.refresh_header_loading);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // The list still gets every event, so ordinary scrolling keeps working alongside the
        // header drag.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滑动停止时已到底部（且列表不在顶部，即内容超过一屏）
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
                && getChildCount() > 0 && (getFirstVisiblePosition() > 0 || getChildAt(0).getTop() < getPaddingTop())) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void startLoadMore() {
        // Loading is refused during a refresh, and the flag is set before the callback so that a
        // second click meanwhile stops here.
        if (pullLoadEnable && !loading && !refreshing) {
            loading = true;
            footerText.setText(R.string.refresh_footer_loading);
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    /**
     * 设置头部显示的高度，并按高度显示提示文字
     */
    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerText.getLayoutParams();
        // A negative height from an upward drag clamps to zero.
        lp.height = Math.max(height, 0);
        headerText.setLayoutParams(lp);
        // While refreshing, the loading text set by onTouchEvent stays in place.
        if (!refreshing) {
            headerText.setText(lp.height >= refreshHeight ? R.string.refresh_header_ready : R.string.refresh_header_normal);
        }
    }
}
