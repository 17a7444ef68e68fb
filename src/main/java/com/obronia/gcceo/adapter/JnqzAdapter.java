/*
 * Binds each JnqzModel row: icon, title, bala and note texts, a distance from the position stored
 * on MApplication, and an optional photo grid. Each bind builds a new URL list that serves both
 * the grid's CaseImageAdapter and the tap handler that opens ShowImageActivity on the chosen
 * image.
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
import com.obronia.gcceo.model.JnqzModel;
import com.obronia.gcceo.util.GridViewUtil;
import com.obronia.gcceo.util.ToolUtil;
import com.obronia.okgo.utils.OkLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 技能求职adapter
 */

public class JnqzAdapter extends SuperBaseAdapter<JnqzModel> {

    /**
     * Replaced on each bind that has photos, so it refers only to the most recently created grid
     * adapter.
     */
    private CaseImageAdapter pAdapter;
    private DisplayImageOptions options;

    public JnqzAdapter(Context context, List<JnqzModel> listData) {
        super(context, listData);
        
        // Created once for all rows. RGB_565 halves bitmap memory compared with ARGB_8888 at the
        // cost of transparency, and corners are rounded with a 180-pixel radius.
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
        return R.layout.view_item_jnqz;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, JnqzModel data, int position) {
    	ImageView ico = viewHolder.getView(R.id.iv_jnqzIco);
    	TextView title = viewHolder.getView(R.id.tv_jnqzTitle);
    	GridViewUtil addPhotos = viewHolder.getView(R.id.gv_addPhotos);
    	TextView money = viewHolder.getView(R.id.tv_jnqzMoney);
    	TextView distance = viewHolder.getView(R.id.tv_jnqzDistance);
    	TextView note = viewHolder.getView(R.id.tv_jnqzNote);
    	
    	
    	// A device position of exactly 0.0 for both lat and lon is treated as unknown, so the
    	// unknown-distance text is shown instead of a number.
    	if(0.0 == MApplication.lon && 0.0==MApplication.lat){
    		distance.setText("未知距离");
    	}else{
    		// Item lat and lon are parsed from strings and passed after the device's own lat and
    		// lon.
    		double mDistance = ToolUtil.DistanceOfTwoPoints(MApplication.lat, MApplication.lon, Double.valueOf(data.getLat()), Double.valueOf(data.getLon()));
    		OkLogger.e("--mDistance--"+mDistance);
    		// No rounding is applied, so a result of 85.25 appears as 大约85.25米.
    		distance.setText("大约"+mDistance+"米");
    	}
    	title.setText(data.getTitle());
    	money.setText(data.getBala());
    	note.setText(data.getNote());
    	
    	ImageLoader.getInstance().displayImage(data.getUrl(), ico, options);
        
        // Kept final for the anonymous listener. Each entry is a new map holding only the photo's
        // "url" value.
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
			// Set explicitly so that a reused row view does not keep the previous row's grid
			// visible.
			addPhotos.setVisibility(View.GONE);
		}
		
		addPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, ShowImageActivity.class);
				Bundle bundle = new Bundle();
				// Only the tapped image's URL is passed on, under the "imagePath" key.
				bundle.putString("imagePath", photoListData.get(position).get("url"));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
    }
}
