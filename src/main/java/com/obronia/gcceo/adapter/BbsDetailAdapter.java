/*
 * Binds each reply in a forum thread, given as a string map, to a view_item_bbs_detail row: a
 * 1-based floor number, the "name" and "note" values, and the "url" value loaded as a round
 * avatar.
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
 * <p>论坛详情适配器
 *
 */
public class BbsDetailAdapter extends SuperBaseAdapter<Map<String, String>> {


    /**
     * Same avatar styling as the post list but with no bitmapConfig call, so Universal Image
     * Loader's ARGB_8888 default applies.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.user_nodata_bg)
            .showImageForEmptyUri(R.mipmap.user_nodata_bg)
            .showImageOnFail(R.mipmap.user_nodata_bg)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(180))
            .build();


    public BbsDetailAdapter(Context context, List<Map<String, String>> listData) {
        super(context, listData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_bbs_detail;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {

        TextView number = viewHolder.getView(R.id.tv_bbs_number);
        TextView user = viewHolder.getView(R.id.tv_bbs_user);
        ImageView ico = viewHolder.getView(R.id.iv_bbs_ico);
        TextView content = viewHolder.getView(R.id.tv_bbs_msg);

        // Joining with an empty string yields text, so setText takes a CharSequence instead of
        // treating the int as a resource id; position 0 shows "1".
        number.setText(""+(position+1));
        user.setText(data.get("name"));
        content.setText(data.get("note"));
        ImageLoader.getInstance().displayImage(data.get("url"), ico, options);

    }


}
