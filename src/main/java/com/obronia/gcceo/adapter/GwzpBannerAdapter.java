/*
 * Routes banner ad taps to GwzpActivity.toIntentAd, so the context passed in must be a
 * GwzpActivity.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;

import com.obronia.gcceo.activity.GwzpActivity;

import java.util.List;
import java.util.Map;

/**
 * <p>GwzpActivity列表头部的轮播图
 */
public class GwzpBannerAdapter extends BannerAdapter {

    public GwzpBannerAdapter(Context context, List<Map<String, String>> adData, String type) {
        super(context, adData, type);
    }

    /**
     * The cast throws ClassCastException if the adapter was built with any other context.
     */
    @Override
    protected void toIntentAd(String adId) {
        ((GwzpActivity) context).toIntentAd(adId);
    }
}
