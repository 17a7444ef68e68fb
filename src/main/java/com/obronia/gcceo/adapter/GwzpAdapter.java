/*
 * Binds each GwzpModel row: icon, title, bala and note texts, a distance from the device's stored
 * position, and an optional photo grid. Photo URLs are copied into a fresh list per row, which
 * feeds both the grid's CaseImageAdapter and the tap handler that opens ShowImageActivity.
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
import com.obronia.gcceo.model.GwzpModel;
import com.obronia.gcceo.util.GridViewUtil;
import com.obronia.gcceo.util.ToolUtil;
import com.obronia.okgo.utils.OkLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 岗位招聘adapter
 */

public class GwzpAdapter extends SuperBaseAdapter<GwzpModel> {

    /**
     * Reassigned on every bind that has photos, so it only ever holds the grid adapter of the last
     * such row.
     */
    private CaseImageAdapter pAdapter;
    private DisplayImageOptions options;

    public GwzpAdapter(Context context, List<GwzpModel> listData) {
        super(context, listData);
        
        // Built once and reused for every row. RGB_565 stores 2 bytes per pixel instead of 4 and
        // drops transparency, and the displayer rounds corners with a 180-pixel radius.
        options = new DisplayImageOptions.Builder()
        				.showImageOnLoading(R.mipmap.user_nodata_bg)
        				.showImageForEmptyUri(R.mipmap.user_nodata_bg)
        				.showImageOnFail(R.mipmap.user_nodata_bg)
        				.cacheInMemory(true)
        				.cacheOnDisk(true)
        				.considerExifParams(true)
        				.bitmapConfig(Bitmap.Config.RGB_565)
        				.displayer(new RoundedBitmapDisplayer(180))
        				.build();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_gwzp;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, GwzpModel data, int position) {
    	ImageView ico = viewHolder.getView(R.id.iv_gwzpIco);
    	TextView title = viewHolder.getView(R.id.tv_gwzpTitle);
    	GridViewUtil addPhotos = viewHolder.getView(R.id.gv_addPhotos);
    	TextView money = viewHolder.getView(R.id.tv_gwzpMoney);
    	TextView distance = viewHolder.getView(R.id.tv_gwzpDistance);
    	TextView note = viewHolder.getView(R.id.tv_gwzpNote);
    	
    	// The stored position counts as unknown only when both coordinates are exactly 0.0; if
    	// just one is zero the distance is still computed.
    	if(0.0 == MApplication.lon && 0.0==MApplication.lat){
    		distance.setText("未知距离");
    	}else{
    		// The item's coordinates are strings parsed here. Argument order is device lat, device
    		// lon, then item lat, item lon.
    		double mDistance = ToolUtil.DistanceOfTwoPoints(MApplication.lat, MApplication.lon, Double.valueOf(data.getLat()), Double.valueOf(data.getLon()));
    		OkLogger.e("--mDistance--"+mDistance);
    		// The double is concatenated unrounded, so 1234.5 shows as 大约1234.5米.
    		distance.setText("大约"+mDistance+"米");
    	}
    	
    	title.setText(data.getTitle());
    	money.setText(data.getBala());
    	note.setText(data.getNote());
    	
    	ImageLoader.getInstance().displayImage(data.getUrl(), ico, options);
        
        // Final so the click listener can read it; each entry keeps only the "url" key.
        final List<Map<String, String>> photoListData = new ArrayList<>();
		if(data.getPhotoList()!=null && data.getPhotoList().size()>0){
			for (int i = 0; i < data.getPhotoList().size(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("url", data.getPhotoList().get(i).get("url"));
				photoListData.add(map);
			}
			pAdapter = new CaseImageAdapter(context, photoListData);
			addPhotos.setAdapter(pAdapter);
			addPhotos.setVisibility(View.VISIBLE);
		}else{
			// Hiding the grid explicitly keeps a reused row view from showing an earlier row's
			// photos.
			addPhotos.setVisibility(View.GONE);
		}
		
		addPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, ShowImageActivity.class);
				Bundle bundle = new Bundle();
				// The tapped image's URL travels to ShowImageActivity under the "imagePath" key.
				bundle.putString("imagePath", photoListData.get(position).get("url"));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
    }
}
