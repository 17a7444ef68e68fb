/*
 * Fills rows of a list of string maps, where the TYPE passed to the constructor picks which map
 * keys feed the title, intro and count text views, while the icon always comes from the "url" key.
 * Icons are loaded through the shared ImageLoader singleton with one options object built once per
 * adapter. Every row therefore reuses the same placeholder, caching and rounded-corner setup.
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

public class MyAddAdapter extends SuperBaseAdapter<Map<String, String>>{
	
	/**
	 * Fixed for the adapter's life. Values 0 to 7 select a key set in bindViewDatas; any other
	 * value leaves the three text views with whatever text the row view already held.
	 */
	private int TYPE;
	private DisplayImageOptions options;

	public MyAddAdapter(Context context, List<Map<String, String>> listData, int TYPE) {
		super(context, listData);
		this.TYPE = TYPE;
		// RoundedBitmapDisplayer(180) draws icons with a 180-pixel corner radius, and RGB_565
		// decodes at two bytes per pixel with no alpha.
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
		return R.layout.view_item_myadd;
	}

	@Override
	protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {
		ImageView iv_ico = viewHolder.getView(R.id.iv_ico);
		TextView tv_title = viewHolder.getView(R.id.tv_title);
	    TextView tv_intro = viewHolder.getView(R.id.tv_intro);
	    TextView tv_count = viewHolder.getView(R.id.tv_count);
	    // Cases 0–3 read "title", "bala" and "follownum". Case 4 reads "title", "note" and
	    // "number". Cases 5–7 read "name", "title" and "follownum" with a different count wording.
	    // A missing count key becomes the text "null" through string concatenation, for example
	    // TYPE 4 with no "number" entry.
	    switch (TYPE) {
	        case 0:
				tv_title.setText(data.get("title"));
				tv_intro.setText(data.get("bala"));
				tv_count.setText("收藏" + data.get("follownum") + "次");
				break;
			case 1:
				tv_title.setText(data.get("title"));
				tv_intro.setText(data.get("bala"));
				tv_count.setText("收藏" + data.get("follownum") + "次");
				break;
			case 2:
				tv_title.setText(data.get("title"));
				tv_intro.setText(data.get("bala"));
				tv_count.setText("收藏" + data.get("follownum") + "次");
				break;
			case 3:
				tv_title.setText(data.get("title"));
				tv_intro.setText(data.get("bala"));
				tv_count.setText("收藏" + data.get("follownum") + "次");
				break;
			case 4:
				tv_title.setText(data.get("title"));
				tv_intro.setText(data.get("note"));
				tv_count.setText("收藏" + data.get("number") + "次");
				break;
			case 5:
				tv_title.setText(data.get("name"));
				tv_intro.setText(data.get("title"));
				tv_count.setText("关注" + data.get("follownum") + "次");
				break;
			case 6:
				tv_title.setText(data.get("name"));
				tv_intro.setText(data.get("title"));
				tv_count.setText("关注" + data.get("follownum") + "次");
				break;
			case 7:
				tv_title.setText(data.get("name"));
				tv_intro.setText(data.get("title"));
				tv_count.setText("关注" + data.get("follownum") + "次");
				break;
			default:
				break;
		}
		// Runs after the switch, so even an unknown TYPE still loads the row icon.
		ImageLoader.getInstance().displayImage(data.get("url"), iv_ico, options);
	}
}
