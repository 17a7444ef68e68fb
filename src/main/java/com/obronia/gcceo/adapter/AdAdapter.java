/*
 * Binds each ad entry, a map of strings, to a view_item_ad row: the "name" value goes into the
 * text view and the "ico" value is loaded as an image URL through the shared Universal Image
 * Loader instance with the options below.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * <p>广告适配器
 *
 */
public class AdAdapter extends SuperBaseAdapter<Map<String, String>> {

    /**
     * Shows banner_no_data while loading, for an empty URI and on failure, caches in memory and on
     * disk, and decodes as RGB_565, two bytes per pixel instead of four.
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

    public AdAdapter(Context context, List<Map<String, String>> listData) {
        super(context, listData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_ad;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {

        ImageView adIco = viewHolder.getView(R.id.iv_adIco);
        TextView name = viewHolder.getView(R.id.tv_name);

        name.setText(data.get("name"));

        ImageLoader.getInstance().displayImage(data.get("ico"), adIco, options);
    }
}
