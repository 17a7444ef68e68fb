/*
 * Binds each JxscModel row: icon, title, bala and note texts, a distance from the coordinates held
 * on MApplication, and an optional grid of photos. Every bind copies the photo URLs into a new
 * list, hands it to a CaseImageAdapter for the grid, and reuses it in the tap handler that starts
 * ShowImageActivity for the tapped image.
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
import com.obronia.gcceo.model.JxscModel;
import com.obronia.gcceo.util.GridViewUtil;
import com.obronia.gcceo.util.ToolUtil;
import com.obronia.okgo.utils.OkLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows come from JxscModel items and use the view_item_jxsc layout.
 */
public class JxscAdapter extends SuperBaseAdapter<JxscModel> {

    /**
     * Overwritten whenever a row with photos is bound, so it holds only the last such grid
     * adapter.
     */
    private CaseImageAdapter pAdapter;
    private DisplayImageOptions options;

    public JxscAdapter(Context context, List<JxscModel> listData) {
        super(context, listData);
        
        // One options object serves every row. RGB_565 uses 2 bytes per pixel and no alpha, and
        // the displayer rounds corners with a 180-pixel radius.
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
        return R.layout.view_item_jxsc;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, JxscModel data, int position) {
    	ImageView ico = viewHolder.getView(R.id.iv_jxscIco);
    	TextView title = viewHolder.getView(R.id.tv_jxscTitle);
    	GridViewUtil addPhotos = viewHolder.getView(R.id.gv_addPhotos);
    	TextView money = viewHolder.getView(R.id.tv_jxscMoney);
    	TextView distance = viewHolder.getView(R.id.tv_jxscDistance);
    	TextView note = viewHolder.getView(R.id.tv_jxscNote);
    	
    	// Only when both stored coordinates equal 0.0 is the position treated as unknown; a single
    	// zero coordinate still yields a computed distance.
    	if(0.0 == MApplication.lon && 0.0==MApplication.lat){
    		distance.setText("未知距离");
    	}else{
    		// Item coordinates are strings converted with Double.valueOf and passed after the
    		// device's lat and lon.
    		double mDistance = ToolUtil.DistanceOfTwoPoints(MApplication.lat, MApplication.lon, Double.valueOf(data.getLat()), Double.valueOf(data.getLon()));
    		OkLogger.e("--mDistance--"+mDistance);
    		// The distance is appended as a raw double, so 300.0 displays as 大约300.0米.
    		distance.setText("大约"+mDistance+"米");
    	}
    	title.setText(data.getTitle());
    	money.setText(data.getBala());
    	note.setText(data.getNote());
    	
    	ImageLoader.getInstance().displayImage(data.getUrl(), ico, options);
        
        // Final so the click listener can use it; every element carries just the "url" of one
        // photo.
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
			// Explicitly hidden so a reused row view does not keep another row's photos on screen.
			addPhotos.setVisibility(View.GONE);
		}
		
		addPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, ShowImageActivity.class);
				Bundle bundle = new Bundle();
				// Passes the selected photo's URL to ShowImageActivity under "imagePath".
				bundle.putString("imagePath", photoListData.get(position).get("url"));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
    }
}
