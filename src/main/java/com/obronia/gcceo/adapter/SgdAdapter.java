/*
 * Shows rows built from string maps with a title from the "name" key, an amount text from the
 * "money" key, and an icon loaded through ImageLoader. The same placeholder image stands in while
 * the icon loads, for an empty source and on failure. Loaded images are cached in memory and on
 * disk and decoded as RGB_565 to halve memory per pixel compared with ARGB_8888.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.List;
import java.util.Map;

public class SgdAdapter extends SuperBaseAdapter<Map<String, String>>{

	private DisplayImageOptions options;
	
	public SgdAdapter(Context context, List<Map<String, String>> listData) {
		super(context, listData);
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
		return R.layout.view_item_sgd;
	}

	@Override
	protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {
		ImageView iv_sgdIco = viewHolder.getView(R.id.iv_sgdIco);
		TextView tv_sgdTitle = viewHolder.getView(R.id.tv_sgdTitle);
		TextView tv_sgdMoney = viewHolder.getView(R.id.tv_sgdMoney);
		tv_sgdTitle.setText(data.get("name"));
		// The "money" value is shown exactly as stored, with no number formatting.
		tv_sgdMoney.setText(data.get("money"));
		ImageLoader.getInstance().displayImage("", iv_sgdIco, options);
	}

}
