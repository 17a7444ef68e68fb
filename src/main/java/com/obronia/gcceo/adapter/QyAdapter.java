/*
 * Fills list rows from string maps, setting a company line and an intro line from the "company"
 * and "intro" keys and loading the row icon through ImageLoader. A placeholder image covers the
 * loading, empty and failed states. Images are cached in memory and on disk and decoded as
 * RGB_565, which uses two bytes per pixel and has no alpha channel.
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

public class QyAdapter extends SuperBaseAdapter<Map<String, String>>{

	private DisplayImageOptions options;
	
	public QyAdapter(Context context, List<Map<String, String>> listData) {
		super(context, listData);
		// Built once per adapter so every bind shares one configuration instead of creating a new
		// one per row.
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
		return R.layout.view_item_qy;
	}

	@Override
	protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {
		ImageView iv_qyIco = viewHolder.getView(R.id.iv_qyIco);
		TextView tv_qyCompany = viewHolder.getView(R.id.tv_qyCompany);
		TextView tv_qyIntro = viewHolder.getView(R.id.tv_qyIntro);
		tv_qyCompany.setText(data.get("company"));
		tv_qyIntro.setText(data.get("intro"));
		ImageLoader.getInstance().displayImage("", iv_qyIco, options);
	}
	
}
