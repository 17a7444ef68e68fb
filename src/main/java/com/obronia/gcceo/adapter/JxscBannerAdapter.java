/*
 * Routes banner ad taps to JxscActivity.toIntentAd, so the context passed in must be a
 * JxscActivity.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;

import com.obronia.gcceo.activity.JxscActivity;

import java.util.List;
import java.util.Map;

/**
 * <p>JxscActivity列表头部的轮播图
 */
public class JxscBannerAdapter extends BannerAdapter {

    public JxscBannerAdapter(Context context, List<Map<String, String>> adData, String type) {
        super(context, adData, type);
    }

    /**
     * The cast throws ClassCastException if the adapter was built with any other context.
     */
    @Override
    protected void toIntentAd(String adId) {
        ((JxscActivity) context).toIntentAd(adId);
    }
}
