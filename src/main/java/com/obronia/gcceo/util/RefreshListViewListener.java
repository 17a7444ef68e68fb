package com.obronia.gcceo.util;

/**
 * <p>列表下拉刷新、上拉加载的监听
 */
public interface RefreshListViewListener {

    /**
     * 下拉刷新
     */
    void onRefresh();

    /**
     * 加载更多
     */
    void onLoadMore();
}
