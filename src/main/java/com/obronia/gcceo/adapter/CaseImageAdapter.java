/*
 * Shows one thumbnail per map by loading its "url" value into the row's ImageView through the
 * shared image loader. empty_photo stands in while loading, for an empty uri and on failure.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * <p>图片缩略图（每项的url）
 */
public class CaseImageAdapter extends SuperBaseAdapter<Map<String, String>> {

    /**
     * Results are cached in memory and on disk and decoded as RGB_565 to halve memory per pixel;
     * EXIF orientation is not applied with these options.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.empty_photo)
            .showImageForEmptyUri(R.mipmap.empty_photo)
            .showImageOnFail(R.mipmap.empty_photo)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public CaseImageAdapter(Context context, List<Map<String, String>> listData) {
        super(context, listData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_case_image;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, Map<String, String> data, int position) {
        ImageView image = viewHolder.getView(R.id.iv_caseImage);
        // A map with no "url" entry gives null, which the loader shows as the empty placeholder.
        ImageLoader.getInstance().displayImage(data.get("url"), image, options);
    }
}
