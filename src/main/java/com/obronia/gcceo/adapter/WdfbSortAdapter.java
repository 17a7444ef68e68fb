/*
 * Shows sort categories as an icon and a name. The row at the stored selected position is
 * highlighted with its "icoPressed" image and the pressed text colour, while every other row uses
 * "ico" and the normal colour. getPos sets the selection, which starts at -1 so no row is
 * highlighted.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.List;
import java.util.Map;

public class WdfbSortAdapter extends SuperBaseAdapter<Map<String, String>>{

	private DisplayImageOptions options;
	
	private int selectPosition;
	
	public WdfbSortAdapter(Context context, List<Map<String, String>> listData) {
		super(context, listData);
		selectPosition = -1;
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.empty_photo)
			.showImageForEmptyUri(R.mipmap.empty_photo)
			.showImageOnFail(R.mipmap.empty_photo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_item_wdfb_sort;
	}

	/**
	 * Only records the position. Highlighting changes when the affected rows are next bound.
	 */
	public void getPos(int pos){
		selectPosition = pos;
	}
	
	@Override
	protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {
		ImageView iv_sortIco = viewHolder.getView(R.id.iv_sortIco);
		TextView tv_sortName = viewHolder.getView(R.id.tv_sortName);
		tv_sortName.setText(data.get("name"));
		// Each branch sets both the image and the colour, so a reused row drops the highlight left
		// from the previous position.
		if(selectPosition==position){
			ImageLoader.getInstance().displayImage(data.get("icoPressed"), iv_sortIco, options);
			// ContextCompat.getColor resolves the colour resource through the adapter's context on
			// every API level.
			tv_sortName.setTextColor(ContextCompat.getColor(context, R.color.sort_item_pressed));
		}else{
			ImageLoader.getInstance().displayImage(data.get("ico"), iv_sortIco, options);
			tv_sortName.setTextColor(ContextCompat.getColor(context, R.color.sort_item_normal));
		}
	}
	
}
