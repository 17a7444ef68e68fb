/*
 * Routes banner ad taps to JnqzActivity.toIntentAd, so the context passed in must be a
 * JnqzActivity.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;

import com.obronia.gcceo.activity.JnqzActivity;

import java.util.List;
import java.util.Map;

/**
 * <p>JnqzActivity列表头部的轮播图
 */
public class JnqzBannerAdapter extends BannerAdapter {

    public JnqzBannerAdapter(Context context, List<Map<String, String>> adData, String type) {
        super(context, adData, type);
    }

    /**
     * The cast throws ClassCastException if the adapter was built with any other context.
     */
    @Override
    protected void toIntentAd(String adId) {
        ((JnqzActivity) context).toIntentAd(adId);
    }
}
