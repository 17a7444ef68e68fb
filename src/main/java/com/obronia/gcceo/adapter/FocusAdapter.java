/*
 * Fills each list row from a string map with a name, a second text line and a round icon loaded by
 * URL through Universal Image Loader. The constructor builds the image options once, and the type
 * passed in decides which map key feeds the second line.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * 关注adapter
 */

public class FocusAdapter extends SuperBaseAdapter<Map<String, String>> {

    /**
     * Shared by every row: the same placeholder shows while loading, for a missing URL and on
     * failure, images are cached in memory and on disk, and corners are rounded with a 180-pixel
     * radius.
     */
    private DisplayImageOptions options;
    /**
     * Only the value 3 changes how a row is bound; any other value takes the default branch.
     */
    private int type;

    public FocusAdapter(Context context, List<Map<String, String>> listData, int type) {
        super(context, listData);
        this.type = type;
        
        options = new DisplayImageOptions.Builder()
                		.showImageOnLoading(R.mipmap.empty_photo)
                		.showImageForEmptyUri(R.mipmap.empty_photo)
                		.showImageOnFail(R.mipmap.empty_photo)
                		.cacheInMemory(true)
                		.cacheOnDisk(true)
                		.considerExifParams(true)
                		.displayer(new RoundedBitmapDisplayer(180))
                		.build();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_focus;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {
    	ImageView ico = viewHolder.getView(R.id.iv_ico);
        TextView title = viewHolder.getView(R.id.tv_title);
        TextView intro = viewHolder.getView(R.id.tv_intro);
        
        // Both branches put "name" in the title. Type 3 puts the "note" entry under it, and every
        // other type puts the "title" entry there.
        if(type == 3){
        	title.setText(data.get("name"));
        	intro.setText(data.get("note"));
        }else{
        	title.setText(data.get("name"));
        	intro.setText(data.get("title"));
        }
        ImageLoader.getInstance().displayImage(data.get("url"), ico, options);
    }
}
