/*
 * Binds collection entries held as string maps into rows of a title, a note text and an icon taken
 * from the "url" key. ImageLoader loads the icon with one placeholder for the loading, empty and
 * failed states and caches it in memory and on disk. It draws the icon through
 * RoundedBitmapDisplayer with a 180-pixel corner radius.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.List;
import java.util.Map;

public class WdscAdapter extends SuperBaseAdapter<Map<String, String>> {
	private DisplayImageOptions options;
	
	public WdscAdapter(Context context, List<Map<String, String>> listData) {
		super(context, listData);
		// Built once in the constructor so that all rows share the same loader configuration.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.empty_photo)
			.showImageForEmptyUri(R.mipmap.empty_photo)
			.showImageOnFail(R.mipmap.empty_photo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new RoundedBitmapDisplayer(180))
			.build();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_item_mycollect;
	}

	@Override
	protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {
		ImageView iv_collectIco = viewHolder.getView(R.id.iv_collectIco);
		TextView tv_collectTitle = viewHolder.getView(R.id.tv_collectTitle);
	    TextView tv_collectContent = viewHolder.getView(R.id.tv_collectContent);
	    // A key missing from the map yields null, which is passed straight to setText.
	    tv_collectTitle.setText(data.get("title"));
	    tv_collectContent.setText(data.get("note"));
		ImageLoader.getInstance().displayImage(data.get("url"), iv_collectIco, options);
	}

}
