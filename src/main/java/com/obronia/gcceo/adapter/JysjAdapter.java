/*
 * Binds each JysjModel row: icon, title, note, user name, a shortened creation date and an
 * optional photo grid. The photo URLs are copied into a fresh list per row, which feeds the grid's
 * CaseImageAdapter and the tap handler that opens ShowImageActivity on the tapped picture.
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
import com.obronia.gcceo.model.JysjModel;
import com.obronia.gcceo.util.GridViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 经验时间adapter
 */

public class JysjAdapter extends SuperBaseAdapter<JysjModel> {

    /**
     * Reassigned for every row that has photos, so it holds only the adapter of the most recently
     * bound one.
     */
    private CaseImageAdapter pAdapter;
    private DisplayImageOptions options;

    public JysjAdapter(Context context, List<JysjModel> listData) {
        super(context, listData);
        
        // Shared across rows. RGB_565 halves bitmap memory and drops alpha, and corners are
        // rounded with a 180-pixel radius.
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
        return R.layout.view_item_jysj;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, JysjModel data, int position) {
    	ImageView ico = viewHolder.getView(R.id.iv_jysjIco);
    	TextView title = viewHolder.getView(R.id.tv_jysjTitle);
    	TextView note = viewHolder.getView(R.id.tv_jysjNote);
    	TextView user = viewHolder.getView(R.id.tv_jysjUser);
    	TextView time = viewHolder.getView(R.id.tv_jysjTime);
    	GridViewUtil addPhotos = viewHolder.getView(R.id.gv_addPhotos);
    	
    	// Keeps at most the first 10 characters of createdate: a 19-character value is cut to 10,
    	// and a value of 10 or fewer is shown whole.
    	time.setText(data.getCreatedate().length()>10?data.getCreatedate().substring(0, 10):data.getCreatedate());
    	title.setText(data.getTitle());
    	note.setText(data.getNote());
    	user.setText(data.getName());
    	
    	ImageLoader.getInstance().displayImage(data.getUrl(), ico, options);
        
        // Final so the listener below can index it; each map holds only the photo's "url".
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
			// Hidden explicitly so a reused row view does not show a previous row's photos.
			addPhotos.setVisibility(View.GONE);
		}
		
		addPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, ShowImageActivity.class);
				Bundle bundle = new Bundle();
				// The chosen image's URL is handed to ShowImageActivity under the "imagePath" key.
				bundle.putString("imagePath", photoListData.get(position).get("url"));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
    }
}
