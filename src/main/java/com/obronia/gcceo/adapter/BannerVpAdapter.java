/*
 * Pager adapter for a banner of prebuilt views that wraps page positions with position % size once
 * there are two or more views. One view object can back several pages, so instantiateItem detaches
 * it from any old parent before adding it, and destroyItem keeps it while a page within the
 * offscreen limit around the current page still maps to it. Both methods depend on the same pager
 * the adapter serves.
 */
package com.obronia.gcceo.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * <p>轮播图：多于一张时页数很大（伪无限循环），第position页显示第position % size张
 */
public class BannerVpAdapter extends PagerAdapter {

    private List<View> views;
    private ViewPager pager;

    public BannerVpAdapter(List<View> views, ViewPager pager) {
        this.views = views;
        this.pager = pager;
    }

    @Override
    public int getCount() {
        // One view gives a single fixed page and no views give no pages; only two or more loop.
        return views.size() > 1 ? Integer.MAX_VALUE : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 2 views, pages 4 and 5 map to views 0 and 1.
        View view = views.get(position % views.size());
        // 同一张图会用于多页，先从原来的位置移除
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 图片少于3张时，相邻的页用的是同一张图：仍在当前页附近显示的不移除
        int current = pager.getCurrentItem();
        // Example: current 10, limit 1, two views: pages 9, 10 and 11 map to views 1, 0 and 1, so
        // neither view is removed.
        for (int i = current - pager.getOffscreenPageLimit(); i <= current + pager.getOffscreenPageLimit(); i++) {
            // i >= 0 skips the negative page numbers that appear near the start.
            if (i >= 0 && views.get(i % views.size()) == object) {
                return;
            }
        }
        container.removeView((View) object);
    }
}
