/*
 * Routes banner ad taps to ClscActivity.toIntentAd, so the context passed in must be a
 * ClscActivity.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;

import com.obronia.gcceo.activity.ClscActivity;

import java.util.List;
import java.util.Map;

/**
 * <p>ClscActivity列表头部的轮播图
 */
public class ClscBannerAdapter extends BannerAdapter {

    public ClscBannerAdapter(Context context, List<Map<String, String>> adData, String type) {
        super(context, adData, type);
    }

    /**
     * The cast throws ClassCastException if the adapter was built with any other context.
     */
    @Override
    protected void toIntentAd(String adId) {
        ((ClscActivity) context).toIntentAd(adId);
    }
}
