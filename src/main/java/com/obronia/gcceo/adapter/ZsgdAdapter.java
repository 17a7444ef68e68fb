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
import com.obronia.gcceo.model.ZysgModel;
import com.obronia.gcceo.util.GridViewUtil;
import com.obronia.gcceo.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>附近施工队适配器
 */
public class ZsgdAdapter extends SuperBaseAdapter<ZysgModel> {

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

    private CaseImageAdapter pAdapter;

    public ZsgdAdapter(Context context, List<ZysgModel> listData) {
        super(context, listData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_zsgd;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, ZysgModel data, int position) {
        ImageView ico = viewHolder.getView(R.id.iv_zsgdIco);
        TextView name = viewHolder.getView(R.id.tv_zsgdName);
        TextView intro = viewHolder.getView(R.id.tv_zsgdIntro);
        TextView distance = viewHolder.getView(R.id.tv_zsgdDistance);
        GridViewUtil addPhotos = viewHolder.getView(R.id.gv_addPhotos);

        // 未定位时不计算距离
        if (0.0 == ((MApplication) context.getApplicationContext()).lon &&
                0.0 == ((MApplication) context.getApplicationContext()).lat) {
            distance.setText("未知距离");
        } else {
            double mDistance = ToolUtil.DistanceOfTwoPoints(((MApplication) context.getApplicationContext()).lat, ((MApplication) context.getApplicationContext()).lon, Double.valueOf(data.getLat()), Double.valueOf(data.getLon()));
            distance.setText("大约" + mDistance + "米");
        }

        name.setText(data.getNote());
        intro.setText(data.getTitle());

        ImageLoader.getInstance().displayImage(data.getUrl(), ico, options);

        // 宣传图片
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
            addPhotos.setVisibility(View.GONE);
        }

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
