/*
 * GridView that measures to the full height of all its rows, so it does not scroll inside a
 * parent.
 */
package com.obronia.gcceo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * <p>不滚动的GridView：按全部内容的高度测量，可放在列表条目或ScrollView中
 */
public class GridViewUtil extends GridView {

    public GridViewUtil(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a MeasureSpec can hold makes the grid report every row's
        // height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
