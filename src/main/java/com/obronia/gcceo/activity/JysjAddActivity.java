/*
 * Collects a title, body text and up to six photos, then posts them to the server as one multipart
 * request. Tapping the slot after the last thumbnail opens a popup to take a photo or pick one
 * from the gallery. Tapping a thumbnail opens a popup to delete or view it. Results from the
 * camera or gallery come back through onActivityResult into disposeCameraPhotos. It downsamples
 * the image, writes a JPEG and appends to two parallel lists: photosImages for display and
 * photosPathList for upload. The submit button validates both text fields and calls putAddData,
 * which uses the protected endpoint and message fields so a subclass can reuse the screen.
 */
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

public class JysjAddActivity extends SuperActivity {
    private LinearLayout backBtn, gotoBtn;
    private TextView title, gotoTv;
    private ClearEditText name;
    private EditText content;
    /**
     * Filled from the two inputs only when submit is pressed; putAddData reads them from here.
     */
    private String nameStr = null, contentStr = null;

    private GridViewUtil photos;

    /**
     * Index of the thumbnail last tapped, set in photosClick and read by the delete and view cases
     * of mBtnClick.
     */
    private int mPosition = 0;
    /**
     * Holds whichever popup was shown last; every popup action dismisses it before doing its work.
     */
    private PopupWindow popupWindow;
    private View popupWindowView;

    /**
     * photoIsTrue turns false once the list holds more than this many images, so the real cap is
     * six photos.
     */
    private int photosMaxNum = 5;
    //相册图片
    private ArrayList<File> photosPathList = new ArrayList<>();
    /**
     * The adapter renders photosImages directly. That list and photosPathList must stay
     * index-aligned: index i in both is the same photo.
     */
    private CameraAdapter mAdapter;
    private ArrayList<Bitmap> photosImages = new ArrayList<>();

    private String filePath;
    private final int ACCESS_CAMERA = 127;
    /**
     * Full path the camera app is told to write to. It is kept in saved instance state so it
     * survives the activity being recreated while the camera is open.
     */
    private String mPictureFile;
    private static final int CAMERA_DATA = 3023;
    private static final int PHOTOS_DATA = 3024;
    /**
     * True while another photo may be added; cleared in disposeCameraPhotos at the cap and set
     * again on delete.
     */
    protected boolean photoIsTrue = true;

    /**
     * Protected so a subclass can post to another endpoint with the same form and upload logic.
     */
    protected String userAddPath = MApplication.serverURL + "empirical/addemp";
    /**
     * 标题、提交按钮、进入时的奖励提示与提交结果提示（论坛发帖沿用本界面，没有奖励提示）
     */
    protected String titleStr = "文献添加", gotoStr = "添加发布", rewardStr = "发布技术文献可获得平台一定的工程币奖励~",
            successStr = "技术文献添加成功", failStr = "技术文献添加失败！";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jysj_add;
    }

    @Override
    protected void initData() {
        super.initData();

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
        title.setText(titleStr);
        gotoTv.setText(gotoStr);
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);

        mAdapter = new CameraAdapter(activity, photosImages);
        photos.setAdapter(mAdapter);

        getPersimmions();

        // A subclass that sets rewardStr to null skips the entry toast.
        if (rewardStr != null) {
            ToastUtil.showMessage(activity, rewardStr);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
        photos.setOnItemClickListener(photosClick);
    }

    /**
     * Shared by the toolbar buttons and by the items of both popups, so one switch covers every
     * click on this screen.
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //返回
                case R.id.btn_back:
                    activityFinish();
                    break;
                //跳转
                case R.id.btn_goto:
                    // Values are trimmed, so input made only of spaces fails the empty check
                    // below.
                    nameStr = name.getText().toString().trim();
                    contentStr = content.getText().toString().trim();
                    if ("".equals(nameStr) || nameStr == null) {
                        name.requestFocus();
                        ToastUtil.showMessage(activity, "标题不能为空！");
                        return;
                    }
                    if ("".equals(contentStr) || contentStr == null) {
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
                    // The picked image comes back in onActivityResult under PHOTOS_DATA.
                    localIntent.setType("image/*");
                    localIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(localIntent, PHOTOS_DATA);
                    break;
                //照相添加图片
                case R.id.item_pop_ico_photo:
                    popupWindow.dismiss();
                    // The shot is written under the external storage DCIM folder, so the camera is
                    // only launched when that storage is mounted.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        try {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Name follows the pattern yyyyMMdd_hhmmss.jpg; getPhotoPath ends with
                            // a slash, so the two join into a full path.
                            filePath = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                            mPictureFile = getPhotoPath() + filePath;
                            Uri uri = Uri.fromFile(new File(mPictureFile));
                            // With EXTRA_OUTPUT set, the camera writes the full image to
                            // mPictureFile; onActivityResult then reads that path.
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
                    // Removes the same index from both lists to keep them aligned. The count is
                    // now at most five, so adding is allowed again.
                    photosImages.remove(mPosition);
                    photosPathList.remove(mPosition);
                    mAdapter.notifyDataSetChanged();

                    photoIsTrue = true;
                    break;
                case R.id.item_pop_photo_find:
                    popupWindow.dismiss();
                    intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    // Opens the stored file, which is the downsampled copy, in an external image
                    // viewer.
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
            // A position equal to the photo count is the cell after the last photo and acts as the
            // add slot. Positions beyond it are ignored.
            if (position == photosImages.size()) {
                if (photoIsTrue) {
                    cameraChoice();
                } else {
                    // photosMaxNum + 1 is 6, matching the point at which photoIsTrue was cleared.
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
        outState.putString("mPictureFile", mPictureFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A path already set in the field takes precedence over the saved one.
        if (TextUtils.isEmpty(mPictureFile))
            mPictureFile = savedInstanceState.getString("mPictureFile");
        //启动定位
        ((MApplication) getApplication()).startLocate();
    }

    /**
     * 照片选择
     */
    private void cameraChoice() {
        // Inflated fresh on each tap. The popup fills the screen, takes focus, and its items route
        // to mBtnClick.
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
        // The anchor view only supplies a window token; the popup is centered on the screen.
        popupWindow.showAtLocation(itemCancel, Gravity.CENTER, 0, 0);
    }

    /**
     * 照片选择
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
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        // Runtime permissions exist only from API 23. Only missing ones are requested, and nothing
        // is requested when all are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
            if (checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            }
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_CAMERA);
            }
        }
    }

    /**
     * android6.0权限判断监听
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are passed to super only; this screen does not react to a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 对拍照的照片做基本处理并添加到列表中
     *
     * @param file 添加的照片
     */
    private void disposeCameraPhotos(File file) {
        // Two-pass decode. The first pass with inJustDecodeBounds reads only the width and height
        // and returns no pixels.
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 800f;
        float ww = 480f;
        int be = 1;
        // The factor uses the long side against 480 for landscape or 800 for portrait. A 3264x2448
        // image gives 3264/480 = 6.8, so 6. A 2448x3264 image gives 3264/800 = 4.08, so 4. A square
        // image counts as portrait.
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w <= h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        // Keeps the sample factor at least 1, meaning full size.
        if (be <= 0) {
            be = 1;
        }
        // BitmapFactory rounds inSampleSize down to a power of two, so a factor of 6 decodes at
        // one quarter of each side.
        newOpts.inSampleSize = be;
        //重新读入图片，注意此时已经把newOpts.inJustDecodeBounds 设回false了
        bitmap = BitmapFactory.decodeFile(file.getPath(), newOpts);

        try {
            // The sampled bitmap replaces the camera shot's contents; a picked gallery image is left
            // as it is and its reduced copy goes to the app's cache. That reduced file is what
            // putAddData uploads.
            if (!file.getPath().equals(mPictureFile)) file = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
            // Writes the sampled bitmap as JPEG at quality 100. For a camera shot this overwrites
            // mPictureFile itself.
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            photosImages.add(bitmap);
            photosPathList.add(file);

            // A new adapter is built over the same list instead of notifying the old one, so the
            // grid redraws with the added image.
            mAdapter = new CameraAdapter(activity, photosImages);
            photos.setAdapter(mAdapter);
            // At six images the size exceeds photosMaxNum (5), which blocks the add slot.
            if (photosImages.size() > photosMaxNum) {
                photoIsTrue = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends with a slash so a bare file name can be appended directly.
     */
    private String getPhotoPath() {
        return Environment.getExternalStorageDirectory() + "/DCIM/";
    }

    /**
     * 添加
     */
    private void putAddData() {
        // Without a network connection nothing is sent; a network dialog is shown instead.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // Sends an empty staffID when no user id is stored in preferences.
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("title", nameStr);
            params.put("note", contentStr);
            OkGo.post(userAddPath)
                    .params(params)
                    .addFileParams("uploadify", photosPathList)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // The submit dialog stays up until onSuccess or onError closes it.
                            dialogUtil.showSubmitDialog();
                        }

                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                // The parsed response is turned back into JSON with Gson so its
                                // fields can be read. Success needs msg equal to "ok" and stat
                                // equal to the string "1"; anything else shows failStr.
                                JSONObject resultObject = new JSONObject(new Gson().toJson(o));
                                if ("ok".equals(resultObject.get("msg")) && "1".equals(resultObject.get("stat"))) {
                                    ToastUtil.showMessage(activity, successStr);
                                    // Ends the screen only on success, so a failed post leaves the
                                    // form filled for another try.
                                    activityFinishForResult(null);
                                } else {
                                    ToastUtil.showMessage(activity, failStr);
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
        // Cancelled camera or gallery results are ignored, so no photo is added.
        if (resultCode == Activity.RESULT_OK) {
            //照相
            if (CAMERA_DATA == requestCode) {
                // The camera returns no path in the intent, so the path chosen before launch is
                // used.
                disposeCameraPhotos(new File(mPictureFile));
            }
            //本地
            else if (PHOTOS_DATA == requestCode && data != null) {
                Uri selectedImage = data.getData();
                // The gallery returns a content Uri; FileUtil turns it into a file path that
                // BitmapFactory can decode.
                String selectedImagePath = FileUtil.getPathByUri4kitkat(activity, selectedImage);
                File file = new File(selectedImagePath);
                disposeCameraPhotos(file);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //这里重写返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // The back key is always consumed after finishing the screen; other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
