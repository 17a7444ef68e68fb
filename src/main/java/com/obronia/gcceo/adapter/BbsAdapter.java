/*
 * Binds forum posts to view_item_bbs rows: the poster name, a shortened creation time, a round
 * avatar, the post text, the getNumber and getTolknumber values in the like and message views, and
 * a grid of attached photos. For each row the photo URLs are copied into a fresh list and wrapped
 * in a new CaseImageAdapter for the grid. A click listener captures the same list and opens
 * ShowImageActivity with the tapped photo's URL under "imagePath". Rows without photos hide the
 * grid.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obronia.gcceo.R;
import com.obronia.gcceo.activity.ShowImageActivity;
import com.obronia.gcceo.base.SuperBaseAdapter;
import com.obronia.gcceo.model.BbsModel;
import com.obronia.gcceo.util.GridViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>论坛适配器
 *
 */
public class BbsAdapter extends SuperBaseAdapter<BbsModel> {


    /**
     * Avatar options use user_nodata_bg as the placeholder in all three states, both caches and
     * RGB_565, and round corners with a 180 px radius, so an avatar up to 360 px square looks
     * circular.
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


    /**
     * Replaced on every bind that has photos, so it holds the adapter of the last such row.
     */
    private CaseImageAdapter pAdapter;

    public BbsAdapter(Context context, List<BbsModel> listData) {
        super(context, listData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_bbs;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, BbsModel data, int position) {

        ImageView ico = viewHolder.getView(R.id.iv_bbsIco);
        TextView user = viewHolder.getView(R.id.tv_bbsUser);
        TextView time = viewHolder.getView(R.id.tv_bbsTime);
        TextView content = viewHolder.getView(R.id.tv_bbsContent);
        GridViewUtil addPhotos = viewHolder.getView(R.id.gv_addPhotos);
        TextView tv_bbsLike = viewHolder.getView(R.id.tv_bbsLike);
        TextView tv_bbsMsg = viewHolder.getView(R.id.tv_bbsMsg);

        user.setText(data.getName());
        // Keeps only the first 10 characters of the creation time: a 19-character timestamp is cut
        // to 10, and anything of 10 or fewer characters is shown whole.
        time.setText(data.getCreatedate().length() > 10 ? data.getCreatedate().substring(0, 10) : data.getCreatedate());
        ImageLoader.getInstance().displayImage(data.getUrl(), ico, options);
        content.setText(data.getNote());
        tv_bbsLike.setText(data.getNumber());
        tv_bbsMsg.setText(data.getTolknumber());

        // Final so the click listener below can capture it; only the "url" key of each photo map
        // is copied in.
        final List<Map<String, String>> photoListData = new ArrayList<>();

        if (data.getPhotoList() != null && data.getPhotoList().size() > 0) {
            for (int i = 0; i < data.getPhotoList().size(); i++) {
                Map<String, String> map = new HashMap<>();
                map.put("url", data.getPhotoList().get(i).get("url"));

                photoListData.add(map);
            }

            pAdapter = new CaseImageAdapter(context, photoListData);
            addPhotos.setAdapter(pAdapter);
            addPhotos.setVisibility(View.VISIBLE);
        } else {
            // Hiding matters because row views are recycled: a view last used for a post with
            // photos would otherwise keep showing that post's grid.
            addPhotos.setVisibility(View.GONE);
        }

        // Set again on every bind so taps resolve against this row's photoListData; the inner
        // position shadows the row position and is the grid cell index.
        addPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(context, ShowImageActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("imagePath", photoListData.get(position).get("url"));
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

    }


}
