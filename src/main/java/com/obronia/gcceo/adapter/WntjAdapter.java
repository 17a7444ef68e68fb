/*
 * Binds each WntjModel into a list row: title, bala and note fill three text views, and url is
 * loaded as the row icon through the shared image loader.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;
import com.obronia.gcceo.model.WntjModel;

import java.util.List;

/**
 * <p>为您推荐列表：图标、标题、价格、描述
 */
public class WntjAdapter extends SuperBaseAdapter<WntjModel> {

    /**
     * RoundedBitmapDisplayer with radius 180 rounds the corners by 180 pixels, which makes icons
     * up to about 360 pixels across fully circular; user_nodata_bg covers loading, empty and
     * failed loads.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.user_nodata_bg)
            .showImageForEmptyUri(R.mipmap.user_nodata_bg)
            .showImageOnFail(R.mipmap.user_nodata_bg)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(180))
            .build();

    public WntjAdapter(Context context, List<WntjModel> listData) {
        super(context, listData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_wntj;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, WntjModel data, int position) {
        ImageView ico = viewHolder.getView(R.id.iv_wntjIco);
        TextView title = viewHolder.getView(R.id.tv_wntjTitle);
        TextView money = viewHolder.getView(R.id.tv_wntjMoney);
        TextView note = viewHolder.getView(R.id.tv_wntjNote);

        title.setText(data.getTitle());
        money.setText(data.getBala());
        note.setText(data.getNote());
        // Rows are recycled, so the loader shows the loading placeholder until this row's own icon
        // arrives.
        ImageLoader.getInstance().displayImage(data.getUrl(), ico, options);
    }
}
