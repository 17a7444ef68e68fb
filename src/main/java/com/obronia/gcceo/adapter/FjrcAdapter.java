/*
 * Binds recommended-people entries of type ZjzxModel to view_item_fjrc rows: the user view shows
 * the note and the intro view the title, next to a round icon, a distance from the device and a
 * photo grid. The distance uses the static MApplication.lat and lon against the entry's coordinate
 * strings parsed by Double.valueOf. Every bind copies the photo URLs into a new list for a fresh
 * CaseImageAdapter. A click listener opens ShowImageActivity with the tapped URL under
 * "imagePath".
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
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperBaseAdapter;
import com.obronia.gcceo.model.ZjzxModel;
import com.obronia.gcceo.util.GridViewUtil;
import com.obronia.gcceo.util.ToolUtil;
import com.obronia.okgo.utils.OkLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>人才推荐Adapter
 *
 */
public class FjrcAdapter extends SuperBaseAdapter<ZjzxModel> {

    /**
     * Rounded icons with a 180 px corner radius, user_nodata_bg for loading, empty URI and
     * failure, memory and disk caching, and RGB_565 decoding.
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
     * Overwritten by each bind with photos, leaving the adapter of the most recent such row.
     */
    private CaseImageAdapter pAdapter;


    public FjrcAdapter(Context context, List<ZjzxModel> listData) {
        super(context, listData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_fjrc;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, ZjzxModel data, int position) {
        ImageView ico = viewHolder.getView(R.id.iv_fjrcIco);
        TextView user = viewHolder.getView(R.id.tv_fjrcUser);
        TextView intro = viewHolder.getView(R.id.tv_fjrcIntro);
        TextView distance = viewHolder.getView(R.id.tv_fjrcDistance);
        GridViewUtil addPhotos = viewHolder.getView(R.id.gv_addPhotos);

        // Only the pair 0.0, 0.0 means no location, giving the unknown-distance text; any other
        // pair is used as a real location.
        if (0.0 == MApplication.lon &&
                0.0 == MApplication.lat) {
            distance.setText("未知距离");
        } else {
            // Arguments run latitude then longitude for each point; the raw double is shown with
            // no rounding, so 75.5 reads 大约75.5米.
            double mDistance = ToolUtil.DistanceOfTwoPoints(MApplication.lat, MApplication.lon, Double.valueOf(data.getLat()), Double.valueOf(data.getLon()));
            OkLogger.e("--mDistance--"+mDistance);
            distance.setText("大约" + mDistance + "米");
        }

        user.setText(data.getNote());
        intro.setText(data.getTitle());

        ImageLoader.getInstance().displayImage(data.getUrl(), ico, options);

        // Final so the listener can read it; it holds one map per photo with just the "url" entry.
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
            // Recycled views may still carry a grid from a previous row with photos, so the grid
            // is hidden explicitly.
            addPhotos.setVisibility(View.GONE);
        }

        // Bound anew each time so the tapped cell index, which shadows the row position, selects a
        // URL from this row's list.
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
