/*
 * Grid adapter for picked photo bitmaps that adds one extra "add" cell while fewer than MAX_PHOTOS
 * are present. The extra cell is the position just past the list, for which getItem returns null
 * and bindViewDatas draws the system add icon; real photos are center-cropped.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.ArrayList;

/**
 * <p>发布时选择的照片，照片不足6张时最后一项为“添加”
 */
public class CameraAdapter extends SuperBaseAdapter<Bitmap> {

    /** 最多照片数 */
    private static final int MAX_PHOTOS = 6;

    public CameraAdapter(Context context, ArrayList<Bitmap> photos) {
        super(context, photos);
    }

    @Override
    public int getCount() {
        int size = getListData().size();
        // Example: 4 photos give 5 cells with the add cell at position 4; 6 photos give 6 cells
        // and no add cell.
        return size < MAX_PHOTOS ? size + 1 : size;
    }

    /**
     * @return 照片，“添加”项为null
     */
    @Override
    public Bitmap getItem(int position) {
        // Any position past the list gives null, which is how the add cell is told apart in
        // bindViewDatas and by callers.
        return position < getListData().size() ? getListData().get(position) : null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_camera;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, Bitmap data, int position) {
        ImageView photo = viewHolder.getView(R.id.iv_camera);
        if (data == null) {
            // Both branches set the scale type because recycled cells may switch between the icon
            // and a photo.
            photo.setScaleType(ImageView.ScaleType.CENTER);
            photo.setImageResource(android.R.drawable.ic_input_add);
        } else {
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setImageBitmap(data);
        }
    }
}
