package com.obronia.gcceo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.CameraAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.ClearEditText;
import com.obronia.gcceo.util.FileUtil;
import com.obronia.gcceo.util.GridViewUtil;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * <p>论坛发帖：标题、内容及最多6张图片，提交成功后返回论坛列表刷新
 */
public class BbsAddActivity extends SuperActivity {
    private LinearLayout backBtn, gotoBtn;
    private TextView title, gotoTv;
    private ClearEditText name;
    private EditText content;
    private String nameStr = null, contentStr = null;

    private GridViewUtil photos;

    private int mPosition = 0;
    private PopupWindow popupWindow;
    private View popupWindowView;

    private int photosMaxNum = 5;
    //相册图片
    private ArrayList<File> photosPathList = new ArrayList<>();
    private CameraAdapter mAdapter;
    private ArrayList<Bitmap> photosImages = new ArrayList<>();

    private String filePath;
    private final int ACCESS_CAMERA = 127;
    private String mPictureFile;
    private static final int CAMERA_DATA = 3023;
    private static final int PHOTOS_DATA = 3024;
    // 照片超过photosMaxNum张后不能再添加（即最多6张），删除照片后恢复
    protected boolean photoIsTrue = true;

    private String bbsAddPath = MApplication.serverURL + "syspos/addsys"; // 论坛 - 发帖

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bbs_add;
    }

    @Override
    protected void initView() {
        super.initView();
        title = findViewById(R.id.tv_title);
        backBtn = findViewById(R.id.btn_back);
        gotoBtn = findViewById(R.id.btn_goto);
        gotoTv = findViewById(R.id.tv_goto);
        name = findViewById(R.id.et_name);
        content = findViewById(R.id.et_content);
        photos = findViewById(R.id.gv_photos);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("发布帖子");
        gotoTv.setText("发布");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);

        mAdapter = new CameraAdapter(activity, photosImages);
        photos.setAdapter(mAdapter);

        getPersimmions();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
        photos.setOnItemClickListener(photosClick);
    }

    // 标题栏按钮及两个弹出窗口的选项
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //返回
                case R.id.btn_back:
                    activityFinish();
                    break;
                //发布
                case R.id.btn_goto:
                    nameStr = name.getText().toString().trim();
                    contentStr = content.getText().toString().trim();
                    if ("".equals(nameStr)) {
                        name.requestFocus();
                        ToastUtil.showMessage(activity, "标题不能为空！");
                        return;
                    }
                    if ("".equals(contentStr)) {
                        content.requestFocus();
                        ToastUtil.showMessage(activity, "内容不能为空！");
                        return;
                    }

                    putAddData();
                    break;
                //本地添加图片
                case R.id.item_pop_ico_local:
                    popupWindow.dismiss();
                    Intent localIntent = new Intent();
                    localIntent.setType("image/*");
                    localIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(localIntent, PHOTOS_DATA);
                    break;
                //照相添加图片
                case R.id.item_pop_ico_photo:
                    popupWindow.dismiss();
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        try {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            filePath = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                            mPictureFile = getPhotoPath() + filePath;
                            Uri uri = Uri.fromFile(new File(mPictureFile));
                            // 相机把照片写到mPictureFile，返回后从这里读取
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            startActivityForResult(cameraIntent, CAMERA_DATA);
                        } catch (ActivityNotFoundException e) {
                            ToastUtil.showMessage(activity, "拍照设备没找到！");
                        }
                    } else {
                        ToastUtil.showMessage(activity, "没有SD卡！");
                    }
                    break;
                case R.id.item_pop_ico_cancel:
                    popupWindow.dismiss();
                    break;
                case R.id.item_pop_photo_delete:
                    popupWindow.dismiss();
                    photosImages.remove(mPosition);
                    photosPathList.remove(mPosition);
                    mAdapter.notifyDataSetChanged();

                    photoIsTrue = true;
                    break;
                case R.id.item_pop_photo_find:
                    popupWindow.dismiss();
                    intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(photosPathList.get(mPosition)), "image/*");
                    startActivity(intent);
                    break;
                case R.id.item_pop_photo_cancel:
                    popupWindow.dismiss();
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener photosClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // 最后一项为“添加”，其余为已选照片
            if (position == photosImages.size()) {
                if (photoIsTrue) {
                    cameraChoice();
                } else {
                    ToastUtil.showMessage(activity, "最多只能上传" + (photosMaxNum + 1) + "张！");
                }
            } else if (position < photosImages.size()) {
                mPosition = position;
                photosChoice();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机可能使本界面重建，保存待读取的照片路径
        outState.putString("mPictureFile", mPictureFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (TextUtils.isEmpty(mPictureFile))
            mPictureFile = savedInstanceState.getString("mPictureFile");
    }

    /**
     * 照片选择
     */
    private void cameraChoice() {
        popupWindowView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_pop_photo_upload, null);
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        LinearLayout itemPhoto = popupWindowView.findViewById(R.id.item_pop_ico_photo);
        LinearLayout itemLocal = popupWindowView.findViewById(R.id.item_pop_ico_local);
        LinearLayout itemCancel = popupWindowView.findViewById(R.id.item_pop_ico_cancel);
        itemPhoto.setOnClickListener(mBtnClick);
        itemLocal.setOnClickListener(mBtnClick);
        itemCancel.setOnClickListener(mBtnClick);
        popupWindow.showAtLocation(itemCancel, Gravity.CENTER, 0, 0);
    }

    /**
     * 已选照片：删除、查看
     */
    private void photosChoice() {
        popupWindowView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_pop_photo_choice, null);
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        LinearLayout itemDelete = popupWindowView.findViewById(R.id.item_pop_photo_delete);
        LinearLayout itemFind = popupWindowView.findViewById(R.id.item_pop_photo_find);
        LinearLayout itemCancel = popupWindowView.findViewById(R.id.item_pop_photo_cancel);
        itemDelete.setOnClickListener(mBtnClick);
        itemFind.setOnClickListener(mBtnClick);
        itemCancel.setOnClickListener(mBtnClick);
        popupWindow.showAtLocation(itemCancel, Gravity.CENTER, 0, 0);
    }

    /**
     * Android6.0权限判断方法
     */
    @TargetApi(23)
    private void getPersimmions() {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<String>();
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_CAMERA);
            }
        }
    }

    /**
     * 对拍照或选取的照片做压缩处理并添加到列表中
     *
     * @param file 添加的照片
     */
    private void disposeCameraPhotos(File file) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 800f;
        float ww = 480f;
        int be = 1;
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) {
            be = 1;
        }
        newOpts.inSampleSize = be;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), newOpts);

        try {
            // 压缩后的照片写回原文件，上传的就是它
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            photosImages.add(bitmap);
            photosPathList.add(file);

            mAdapter = new CameraAdapter(activity, photosImages);
            photos.setAdapter(mAdapter);
            if (photosImages.size() > photosMaxNum) {
                photoIsTrue = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getPhotoPath() {
        return Environment.getExternalStorageDirectory() + "/DCIM/";
    }

    /**
     * 发帖
     */
    private void putAddData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("title", nameStr);
            params.put("note", contentStr);
            OkGo.post(bbsAddPath)
                    .params(params)
                    .addFileParams("uploadify", photosPathList)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            dialogUtil.showSubmitDialog();
                        }

                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                JSONObject resultObject = new JSONObject(new Gson().toJson(o));
                                if ("ok".equals(resultObject.get("msg")) && "1".equals(resultObject.get("stat"))) {
                                    ToastUtil.showMessage(activity, "该帖子发布成功");
                                    // 返回论坛列表，列表收到RESULT_OK后刷新
                                    activityFinishForResult(null);
                                } else {
                                    ToastUtil.showMessage(activity, "该帖子发布失败！");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            dialogUtil.closeDialog();
                            ToastUtil.showMessage(activity, "网络异常！");
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            //照相
            if (CAMERA_DATA == requestCode) {
                disposeCameraPhotos(new File(mPictureFile));
            }
            //本地
            else if (PHOTOS_DATA == requestCode && data != null) {
                String selectedImagePath = FileUtil.getPathByUri4kitkat(activity, data.getData());
                if (selectedImagePath != null) {
                    disposeCameraPhotos(new File(selectedImagePath));
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
