/*
 * Displays one image from the "imagePath" intent extra through the shared image loader and closes
 * on a tap on the image or on the back key. The loader options show the empty_photo placeholder
 * while loading, for an empty path and on failure, and cache the result in memory and on disk.
 */
package com.obronia.gcceo.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperActivity;

/**
 * <p>查看大图：显示imagePath的图片，点击关闭
 */
public class ShowImageActivity extends SuperActivity {
    private ImageView image;
    private String imagePath;

    /**
     * considerExifParams makes the loader honour the image's EXIF orientation, so rotated photos
     * display upright.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.empty_photo)
            .showImageForEmptyUri(R.mipmap.empty_photo)
            .showImageOnFail(R.mipmap.empty_photo)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_show_image;
    }

    @Override
    protected void initData() {
        super.initData();
        // A missing extra gives null, which the loader treats as an empty uri and answers with the
        // placeholder.
        imagePath = getIntent().getStringExtra("imagePath");
    }

    @Override
    protected void initView() {
        super.initView();
        image = (ImageView) findViewById(R.id.iv_showImage);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        // Runs after initView, which must have found the ImageView before the load starts.
        ImageLoader.getInstance().displayImage(imagePath, image, options);
    }

    @Override
    protected void setListener() {
        super.setListener();
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityFinish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Returning true for back keeps default handling from running after activityFinish.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
