/*
 * Binds ZjzxModel items into rows of a rounded icon, the note as the user line, the title as the
 * intro, and a city name resolved from the city id. Below these, an optional photo grid is fed by
 * a per-row CaseImageAdapter. The item's photo maps are reduced to their "url" values, shown in
 * the grid when there is at least one, and opened full size in ShowImageActivity when tapped.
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
import com.obronia.gcceo.model.ZjzxModel;
import com.obronia.gcceo.util.CityTool;
import com.obronia.gcceo.util.GridViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QgrcAdapter extends SuperBaseAdapter<ZjzxModel>{
	private DisplayImageOptions options;
	
	/**
	 * Overwritten each time a row with photos is bound, so it only ever refers to the last such
	 * row's grid adapter.
	 */
	private CaseImageAdapter pAdapter;
	
	public QgrcAdapter(Context context, List<ZjzxModel> listData) {
		super(context, listData);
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
		return R.layout.view_item_qgrc;
	}

	@Override
	protected void bindViewDatas(ViewHolder viewHolder, ZjzxModel data, int position) {
		ImageView iv_qgrcIco = viewHolder.getView(R.id.iv_qgrcIco);
	    TextView tv_qgrcUser = viewHolder.getView(R.id.tv_qgrcUser);
	    TextView tv_qgrcIntro = viewHolder.getView(R.id.tv_qgrcIntro);
	    TextView tv_qgrcCity = viewHolder.getView(R.id.tv_qgrcCity);
	    tv_qgrcUser.setText(data.getNote());
	    tv_qgrcIntro.setText(data.getTitle());
	    // CityTool receives the city id converted by Integer.valueOf and returns the name shown in
	    // the city view.
	    tv_qgrcCity.setText(CityTool.getCityNameByCode(Integer.valueOf(data.getCityId())));
	    ImageLoader.getInstance().displayImage(data.getUrl(), iv_qgrcIco, options);
	    
	    GridViewUtil gv_addPhotos = viewHolder.getView(R.id.gv_addPhotos);
	    // A fresh list per bind keeps each row's click handler pointing at its own photos rather
	    // than at another row's.
	    final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	    // A null or empty photo list hides the grid with GONE, so it takes no space in the row.
	    if(data.getPhotoList()!=null && data.getPhotoList().size()>0){
			for(int i=0;i<data.getPhotoList().size(); i++){
				Map<String, String> map = new HashMap<String, String>();
				map.put("url", data.getPhotoList().get(i).get("url"));
				list.add(map);
			}
    		pAdapter = new CaseImageAdapter(context, list);
            gv_addPhotos.setAdapter(pAdapter);
    		gv_addPhotos.setVisibility(View.VISIBLE);
	    }else{
	    	gv_addPhotos.setVisibility(View.GONE);
	    }
        // Re-registered on each bind so a recycled row never opens the previous item's image.
        gv_addPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id){
            	Intent intent = new Intent(context,ShowImageActivity.class);
        		Bundle mBundle = new Bundle();
        		// The tapped grid position is used directly as an index into the list built above,
        		// and its URL travels as the "imagePath" extra.
        		mBundle.putString("imagePath", list.get(position).get("url"));
        		intent.putExtras(mBundle);
        		context.startActivity(intent);
            }
        });
	}

}
