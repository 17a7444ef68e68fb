/*
 * Binds category rows, each with a name and an icon, where one selected position gets a pressed
 * icon URL and pressed text color while every other row uses the normal pair. The caller chooses
 * the selection through getPos, and it shows up the next time rows are bound.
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
 * 分类适配器
 */

public class JxscSortAdapter extends SuperBaseAdapter<Map<String, String>> {

    /**
     * Loaded with RGB_565 to save memory. No displayer is set here, so icons are not given rounded
     * corners.
     */
    private DisplayImageOptions options;
    /**
     * -1 matches no row because list positions start at 0, so at first every row is drawn as
     * normal.
     */
    private int selectPosition = -1;

    public JxscSortAdapter(Context context, List<Map<String, String>> listData) {
        super(context, listData);
        
        options = new DisplayImageOptions.Builder()
		        .showImageOnLoading(R.mipmap.empty_photo)
		        .showImageForEmptyUri(R.mipmap.empty_photo)
		        .showImageOnFail(R.mipmap.empty_photo)
		        .cacheInMemory(true)
		        .cacheOnDisk(true)
		        .considerExifParams(true)
		        .bitmapConfig(Bitmap.Config.RGB_565)
				.build();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_jxsc_sort;
    }

    /**
     * Only stores the index and triggers no redraw; the new highlight appears once rows are bound
     * again.
     */
    public void getPos(int position) {
        selectPosition = position;
    }
    
    @Override
    protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {
    	ImageView ico = viewHolder.getView(R.id.iv_sortIco);
    	TextView name = viewHolder.getView(R.id.tv_sortName);
    	name.setText(data.get("name"));
        // Each branch sets both the icon ("icoPressed" or "ico") and the text color, so a reused
        // row view never keeps the other state's styling.
        if (selectPosition == position) {
        	ImageLoader.getInstance().displayImage(data.get("icoPressed"), ico, options);
        	name.setTextColor(ContextCompat.getColor(context, R.color.sort_item_pressed));
        } else {
        	ImageLoader.getInstance().displayImage(data.get("ico"), ico, options);
        	name.setTextColor(ContextCompat.getColor(context, R.color.sort_item_normal));
        }
    }
}
