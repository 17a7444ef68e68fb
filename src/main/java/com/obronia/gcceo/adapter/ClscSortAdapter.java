/*
 * Binds category entries, given as string maps, to view_item_clsc_sort cells and highlights one
 * chosen cell. getPos stores the chosen index. On the next bind that row loads its "icoPressed"
 * URL with the pressed colour, and every other row loads "ico" with the normal colour.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * <p>分类适配器
 *
 */
public class ClscSortAdapter extends SuperBaseAdapter<Map<String, String>> {

    /**
     * -1 matches no adapter position, since positions start at 0, so nothing is highlighted until
     * getPos is called.
     */
    private int selectPosition = -1;        // 当前选中图标的索引

    /**
     * Plain square icons with empty_photo as placeholder, both caches and RGB_565, with no
     * rounding.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.empty_photo)
            .showImageForEmptyUri(R.mipmap.empty_photo)
            .showImageOnFail(R.mipmap.empty_photo)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public ClscSortAdapter(Context context, List<Map<String, String>> listData) {
        super(context, listData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_clsc_sort;
    }

    /**
     * Only records the index; the highlight appears once rows are bound again, as nothing here
     * triggers a redraw.
     */
    public void getPos(int position) {
        this.selectPosition = position;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {

        ImageView ico = viewHolder.getView(R.id.iv_sortIco);
        TextView name = viewHolder.getView(R.id.tv_sortName);

        name.setText(data.get("name"));

        // Both branches set the icon and the colour, so a recycled view drops an earlier
        // highlight; after getPos(2) only row 2 uses the pressed look.
        if (selectPosition == position) {
            ImageLoader.getInstance().displayImage(data.get("icoPressed"), ico, options);
            name.setTextColor(ContextCompat.getColor(context, R.color.sort_item_pressed));
        } else {
            ImageLoader.getInstance().displayImage(data.get("ico"), ico, options);
            name.setTextColor(ContextCompat.getColor(context, R.color.sort_item_normal));
        }

    }
}
