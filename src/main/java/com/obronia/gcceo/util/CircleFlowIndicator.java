/*
 * Indicator view drawn under a carousel: setViewFlow links it and reads the starting position,
 * onSwitched records each new position, and both redraw. onDraw draws one dot per view the
 * carousel reports, filling the dot for the current position.
 */
package com.obronia.gcceo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>轮播图的圆点指示器：圆点数为轮播图的实际张数，当前一张为实心白点
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

    private ViewFlow viewFlow;
    private int currentPosition;
    private final float radius;
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three density-independent pixels, e.g. 6 px at density 2.
        radius = 3 * getResources().getDisplayMetrics().density;
        activePaint.setColor(Color.WHITE);
        inactivePaint.setColor(0x80FFFFFF);
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        viewFlow = view;
        currentPosition = view.getSelectedItemPosition();
        invalidate();
    }

    @Override
    public void onSwitched(View view, int position) {
        currentPosition = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height asks for two diameters; width takes the suggested minimum within the parent's
        // spec.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (4 * radius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = viewFlow == null ? 0 : viewFlow.getViewsCount();
        if (count <= 0) {
            return;
        }
        // 圆点居中排列，间距为一个直径
        float step = 4 * radius, left = (getWidth() - step * (count - 1)) / 2, y = getHeight() / 2f;
        // Centres are 4 radii apart; e.g. width 200, radius 6 and 3 dots give left 76 and centres
        // at 76, 100 and 124.
        for (int i = 0; i < count; i++) {
            // The modulo maps a position past the last dot back onto the row, e.g. position 7 with
            // 3 dots fills dot 1.
            canvas.drawCircle(left + i * step, y, radius, i == currentPosition % count ? activePaint : inactivePaint);
        }
    }
}
