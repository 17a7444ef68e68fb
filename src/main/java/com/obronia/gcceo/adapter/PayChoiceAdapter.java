/*
 * Lists payment choices from string maps as an icon, a name and a detail line, with a radio button
 * checked only on the row whose position equals the stored selection. Callers set that selection
 * through getPos, and a row shows the change only when it is next bound.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.List;
import java.util.Map;

public class PayChoiceAdapter extends SuperBaseAdapter<Map<String, String>> {

	/**
	 * -1 matches no position because adapter positions start at 0, so no button starts checked.
	 */
	private int selectPosition; 
	private DisplayImageOptions options;
	
	public PayChoiceAdapter(Context context, List<Map<String, String>> listData) {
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
		return R.layout.view_item_pay_choice;
	}

	/**
	 * Only stores the position. Nothing here triggers a redraw.
	 */
	public void getPos(int pos){
		selectPosition = pos;
	}
	
	@Override
	protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {
		ImageView iv_ico = viewHolder.getView(R.id.iv_ico);
		TextView tv_name = viewHolder.getView(R.id.tv_name);
		TextView tv_detail = viewHolder.getView(R.id.tv_detail);
		RadioButton btn_choice = viewHolder.getView(R.id.btn_choice);
		
		ImageLoader.getInstance().displayImage(data.get("ico"), iv_ico, options);
		tv_name.setText(data.get("name"));
		tv_detail.setText(data.get("detail"));
        // Both branches set the state explicitly because a reused row view could otherwise keep
        // the checked state of another position.
        if(selectPosition == position){
        	btn_choice.setChecked(true);
        }else{
        	btn_choice.setChecked(false);
        }
	}
}
