/*
 * Shows one adapter item at a time in a horizontal strip that holds only the current item and up
 * to BUFFER neighbours on each side, laid out side by side at multiples of the view's width.
 * scrollX picks the visible child. A drag moves it directly, and on release snapToPosition refills
 * the children around the new position and animates scrollX with the Scroller, which computeScroll
 * steps frame by frame. currentPosition, firstShown and currentIndex tie adapter positions to
 * child indices, and fillViews must run after every change to currentPosition. An optional timer
 * on the view's own message queue advances one item per interval; it pauses while dragging and is
 * removed on detach.
 */
package com.obronia.gcceo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * <p>横向轮播图：一次显示适配器的一项，手指左右滑动翻页，也可按设定的时间间隔自动翻到下一项。
 * 循环轮播时适配器的数量很大（第position项显示第position % 张数张），实际张数由setmSideBuffer给出，指示器按它画圆点
 */
public class ViewFlow extends AdapterView<Adapter> {

    /** 当前项左右各放好的视图数 */
    private static final int BUFFER = 1;
    /** 翻页动画时长 */
    private static final int SNAP_DURATION = 400;

    private Adapter adapter;
    /** 当前显示的适配器位置 */
    private int currentPosition;
    /** 子视图中第一个的适配器位置，及当前项在子视图中的下标 */
    private int firstShown, currentIndex;
    /** 实际张数 */
    private int mSideBuffer = 1;
    private FlowIndicator indicator;
    /**
     * Auto-flow interval in milliseconds.
     */
    private long timeSpan = 3000;
    /**
     * Only startAutoFlowTimer sets it; once set, the task keeps rescheduling itself and is posted
     * again on attach.
     */
    private boolean autoFlow;

    private final Scroller scroller;
    private final int touchSlop;
    /**
     * downX anchors the slop test, and lastX is the previous point of a drag.
     */
    private float downX, lastX;
    private boolean dragging;

    /** 自动翻页：拖动时不翻，之后每隔timeSpan翻一页 */
    private final Runnable autoFlowTask = new Runnable() {
        @Override
        public void run() {
            // Stops advancing at the last item, e.g. position 2 of 3, but keeps rescheduling.
            if (!dragging && adapter != null && currentPosition + 1 < adapter.getCount()) {
                snapToPosition(currentPosition + 1);
            }
            if (autoFlow) {
                postDelayed(this, timeSpan);
            }
        }
    };

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        currentPosition = 0;
        fillViews();
        scrollTo(0, 0);
    }

    /**
     * 实际张数（指示器的圆点数）
     */
    public void setmSideBuffer(int sideBuffer) {
        mSideBuffer = sideBuffer;
    }

    public int getViewsCount() {
        return mSideBuffer;
    }

    public void setFlowIndicator(FlowIndicator flowIndicator) {
        indicator = flowIndicator;
        indicator.setViewFlow(this);
    }

    /**
     * 自动翻页的间隔（毫秒）
     */
    public void setTimeSpan(long timeSpan) {
        this.timeSpan = timeSpan;
    }

    @Override
    public void setSelection(int position) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        scroller.forceFinished(true);
        // Out-of-range positions are clamped: with 5 items, 9 becomes 4 and -2 becomes 0.
        currentPosition = Math.max(0, Math.min(position, adapter.getCount() - 1));
        fillViews();
        // Before the first layout the width is 0; onLayout later aligns scrollX to currentIndex.
        scrollTo(currentIndex * getWidth(), 0);
        if (indicator != null) {
            indicator.onSwitched(getSelectedView(), currentPosition);
        }
    }

    @Override
    public int getSelectedItemPosition() {
        return adapter == null ? INVALID_POSITION : currentPosition;
    }

    @Override
    public View getSelectedView() {
        return currentIndex < getChildCount() ? getChildAt(currentIndex) : null;
    }

    /**
     * 开始自动翻页
     */
    public void startAutoFlowTimer() {
        autoFlow = true;
        // Removing first keeps a single pending task, however often this is called.
        removeCallbacks(autoFlowTask);
        postDelayed(autoFlowTask, timeSpan);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the task, so here it is posted afresh, and only when auto-flow is on.
        removeCallbacks(autoFlowTask);
        if (autoFlow) {
            postDelayed(autoFlowTask, timeSpan);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(autoFlowTask);
    }

    /**
     * 以当前项为中心放好左右的视图，仍在范围内的旧视图直接重用
     */
    private void fillViews() {
        SparseArray<View> old = new SparseArray<>();
        for (int i = 0; i < getChildCount(); i++) {
            // Old children are keyed by their adapter position, so neighbours still in range are
            // reused rather than rebuilt.
            old.put(firstShown + i, getChildAt(i));
        }
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        // With 10 items and currentPosition 5, positions 4 to 6 are kept and currentIndex becomes
        // 1; at position 0 only 0 and 1 remain; with no items the loop adds nothing.
        firstShown = Math.max(0, currentPosition - BUFFER);
        int last = Math.min(count - 1, currentPosition + BUFFER);
        for (int p = firstShown; p <= last; p++) {
            View child = old.get(p);
            if (child == null) {
                child = adapter.getView(p, null, this);
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, lp, true);
        }
        currentIndex = currentPosition - firstShown;
        // Once the view has a size, the children are placed at once so that the following scrollTo
        // shows the right one; until then, a layout is requested.
        if (getWidth() > 0) {
            layoutChildren(getWidth(), getHeight());
        } else {
            requestLayout();
        }
        invalidate();
    }

    private void layoutChildren(int width, int height) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // Child i spans i*width to (i+1)*width, so scrollX = i*width shows exactly child i.
            child.layout(i * width, 0, (i + 1) * width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren(right - left, bottom - top);
        // While a drag or an animation controls scrollX it is left alone; otherwise it is
        // realigned to the current child, e.g. after a size change.
        if (!dragging && scroller.isFinished()) {
            scrollTo(currentIndex * (right - left), 0);
        }
    }

    /**
     * 翻到position项（与当前项相邻），从现在的位置滑过去
     */
    private void snapToPosition(int position) {
        int width = getWidth();
        // offset is how far scrollX sits past the current child; moved is the step to the target,
        // -1, 0 or 1 for a neighbour.
        int offset = getScrollX() - currentIndex * width, moved = position - currentPosition;
        currentPosition = position;
        fillViews();
        // Keeps the same pixels on screen across the refill. With width 100, position 5 at index 1
        // and scrollX 130, the offset is 30; snapping to 6 keeps currentIndex 1, so from = 100 +
        // 30 - 100 = 30, where the old item, now at index 0, appears as before. The scroller then
        // runs from 30 to 100.
        int from = currentIndex * width + offset - moved * width;
        scrollTo(from, 0);
        scroller.startScroll(from, 0, currentIndex * width - from, 0, SNAP_DURATION);
        invalidate();
        if (moved != 0 && indicator != null) {
            indicator.onSwitched(getSelectedView(), currentPosition);
        }
    }

    @Override
    public void computeScroll() {
        // The scroller advances on each draw, and a new frame is requested until it finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    private void startDrag() {
        dragging = true;
        // A new drag stops any animation and the pending auto-flow step.
        scroller.forceFinished(true);
        removeCallbacks(autoFlowTask);
        if (getParent() != null) {
            // Keeps enclosing views, such as a vertical scroller, from taking the gesture
            // mid-drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the slop the gesture is taken from the children; lastX restarts here so
                // that the slop distance does not appear as a jump.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag();
                    lastX = ev.getX();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no children the gesture is declined, so other views can handle it.
        if (adapter == null || getChildCount() == 0) {
            return false;
        }
        float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    int scrollX = getScrollX() + (int) (lastX - x);
                    // Clamped to the built children: 3 children of width 100 allow scrollX 0 to
                    // 200.
                    scrollTo(Math.max(0, Math.min(scrollX, (getChildCount() - 1) * getWidth())), 0);
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // 拖过四分之一宽度即翻到相邻一项，否则回到当前项
                    int offset = getScrollX() - currentIndex * getWidth(), target = currentPosition;
                    // With width 400, an offset of 101 moves forward and one of -101 moves back;
                    // the bounds checks keep the target inside the adapter.
                    if (offset > getWidth() / 4 && currentPosition + 1 < adapter.getCount()) {
                        target++;
                    } else if (offset < -getWidth() / 4 && currentPosition > 0) {
                        target--;
                    }
                    snapToPosition(target);
                    if (autoFlow) {
                        removeCallbacks(autoFlowTask);
                        // Restarts the interval so that the next automatic step comes a full
                        // timeSpan after the release.
                        postDelayed(autoFlowTask, timeSpan);
                    }
                }
                break;
            default:
                break;
        }
        // Once children exist, the gesture is always consumed, so later moves and the release
        // reach this method.
        return true;
    }
}
