/*
 * Feeds a looping banner of ad images: with any data the count is Integer.MAX_VALUE and each
 * position wraps with position % size, so position 7 with 3 ads shows ad index 1. Each item map
 * supplies "url" for the image and, when type is "1", the "newsID" handed to the subclass's
 * toIntentAd on a tap. Subclasses only decide which screen handles that tap.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;

import java.util.List;
import java.util.Map;

/**
 * <p>列表头部的轮播图（ViewFlow）：循环显示，第position项为第position % 张数张；
 * type为"1"时是服务器的广告，点击由所在界面打开广告详情，"2"时是默认的图片
 */
public abstract class BannerAdapter extends BaseAdapter {

    protected Context context;
    private List<Map<String, String>> adData;
    private String type;
    /**
     * banner_no_data covers loading, empty uri and failure; RGB_565 drops alpha and uses half the
     * memory per pixel of ARGB_8888.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.banner_no_data)
            .showImageForEmptyUri(R.mipmap.banner_no_data)
            .showImageOnFail(R.mipmap.banner_no_data)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public BannerAdapter(Context context, List<Map<String, String>> adData, String type) {
        this.context = context;
        this.adData = adData;
        this.type = type;
    }

    @Override
    public int getCount() {
        // Empty data gives 0, so getItem is never called and its modulo never divides by zero.
        return adData.size() > 0 ? Integer.MAX_VALUE : 0;
    }

    @Override
    public Map<String, String> getItem(int position) {
        // Wraps any position onto the data, e.g. position 5 with 2 ads gives index 1.
        return adData.get(position % adData.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled ImageView is reused when one is passed in; otherwise a new one is made.
        ImageView bannerIv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        bannerIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final Map<String, String> data = getItem(position);
        ImageLoader.getInstance().displayImage(data.get("url"), bannerIv, options);
        // Only server ads (type "1") get a tap handler; the map captured here supplies the id at
        // tap time.
        if ("1".equals(type)) {
            bannerIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 广告详情按newsID取文章
                    toIntentAd(data.get("newsID"));
                }
            });
        }
        return bannerIv;
    }

    /**
     * 打开广告详情
     */
    protected abstract void toIntentAd(String adId);
}
