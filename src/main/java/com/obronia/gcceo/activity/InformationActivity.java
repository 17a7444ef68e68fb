/*
 * Shows the signed-in staff member's profile, fetched from the server, and lets them replace their
 * avatar. The base class's overridden hooks supply the layout, image options, views, startup logic
 * and listeners. Tapping the avatar opens a popup; a camera or gallery result passes through
 * onActivityResult to the system crop intent. The cropped bitmap is then written to a fixed file
 * and uploaded by putIcoData. mPictureFile carries the camera output path from launching the
 * camera to handling its result, and scrolling fades in the title background.
 */
package com.obronia.gcceo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ScrollViewUtil;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;
import com.obronia.okgo.utils.OkLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class InformationActivity extends SuperActivity {

    /**
     * Request code for the grouped permission request; onRequestPermissionsResult does not branch
     * on it.
     */
    private final int ACCESS_CAMERA = 0x7F; //相机权限

    /**
     * These three request codes tell onActivityResult which step returned, so each must stay
     * distinct.
     */
    private static final int CAMERA_DATA = 3023; //相机拍照
    private static final int PHOTOS_DATA = 3024; //本地相册
    private static final int CROP_DATA = 3025; //裁剪图片
    /**
     * Full path the camera is told to write to; it is read back when the camera returns and saved
     * in the instance state, so it survives recreation of this screen while the camera is in
     * front.
     */
    private String mPictureFile; //路径
    /**
     * Only the timestamped file name; it is appended to the DCIM directory to form mPictureFile.
     */
    private String filePath;
    /**
     * Cropped bitmap taken from the crop intent's "data" extra before it is written out by
     * setPicToSD.
     */
    private Bitmap mBitmap;

    /**
     * A new popup is built on every avatar tap, and each popup item handler dismisses it.
     */
    private PopupWindow popupWindow;
    private View popupWindowView;

    private View titleBg;
    private TextView title;
    private LinearLayout backBtn;
    private LinearLayout gotoBtn;
    private TextView gotoTv;

    private ScrollViewUtil infoLayout;

    private ImageView infoIco;
    private TextView userName;
    private TextView name;
    private TextView sex;
    private TextView age;
    private TextView money;
    private TextView address;

    /**
     * Directory for the cropped avatar; onActivityResult creates it with mkdirs before setPicToSD
     * writes cutIco.jpg into it.
     */
    private static String headPath = MApplication.filePath + "photo/"; //文件存储路径

    private String getInfoPath = MApplication.serverURL + "staff/getmyinfo"; //个人信息获取接口
    private String putIcoPath = MApplication.serverURL + "staff/setpic"; //头像上传接口

    /**
     * Built in initData and used when getInfoData's response loads the avatar, so it must exist
     * before that response arrives.
     */
    private DisplayImageOptions options;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_information;
    }

    @Override
    protected void initData() {
        super.initData();
        //圆角显示
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_user_nodata)
                .showImageForEmptyUri(R.mipmap.ic_user_nodata)
                .showImageOnFail(R.mipmap.ic_user_nodata)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(180))//是否圆角，弧度为多少像素需要的功能
                .build();
    }

    @Override
    protected void initView() {
        super.initView();
        titleBg = findViewById(R.id.title_bg);
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
        gotoTv = (TextView) findViewById(R.id.tv_goto);

        infoLayout = (ScrollViewUtil) findViewById(R.id.ll_info);

        infoIco = (ImageView) findViewById(R.id.info_ico);
        userName = (TextView) findViewById(R.id.tv_userName);
        name = (TextView) findViewById(R.id.tv_name);
        sex = (TextView) findViewById(R.id.tv_sex);
        age = (TextView) findViewById(R.id.tv_age);
        money = (TextView) findViewById(R.id.tv_money);
        address = (TextView) findViewById(R.id.tv_address);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        // The title bar starts fully transparent, and infoAlpha raises its alpha as the content
        // scrolls.
        titleBg.setAlpha(0.0f);
        title.setText("个人信息");
        gotoTv.setText("信息修改");
        backBtn.setVisibility(View.VISIBLE);

        // The profile request and the permission request are started independently; neither waits
        // for the other.
        getInfoData();
        getPersimmions();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);

        infoIco.setOnClickListener(mBtnClick);

        infoLayout.setScrollViewListener(infoTouch);
    }

    //-------------------------------------------------- 点击事件
    private View.OnClickListener mBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves the title buttons, the avatar and the popup items; the popup
            // cases only fire after updateIcoChoice has attached this listener and set
            // popupWindow.
            switch (v.getId()) {
                case R.id.btn_back: //返回
                    activityFinish();
                    break;
                case R.id.btn_goto: //跳转
                    ToastUtil.showMessage(activity, "个人信息修改被点击");
                    break;
                case R.id.info_ico: //头像修改
                    updateIcoChoice();
                    break;
                case R.id.item_pop_ico_photo: //拍照
                    popupWindow.dismiss();
                    // The camera path needs mounted external storage because the photo is written
                    // under DCIM there.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        try {
                            //通过意图调用相机
                            Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //文件名
                            filePath = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(
                                    Locale.CHINA)) + ".jpg";
                            mPictureFile = getPhotoPath() + filePath;
                            // A file URI passed as EXTRA_OUTPUT makes the camera write the full
                            // image there, so onActivityResult reads mPictureFile instead of the
                            // result intent.
                            Uri mUri = Uri.fromFile(new File(mPictureFile));
                            mIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                            startActivityForResult(mIntent, CAMERA_DATA);
                        } catch (ActivityNotFoundException e) {
                            ToastUtil.showMessage(activity, "拍照设备没找到！");
                        }
                    } else {
                        ToastUtil.showMessage(activity, "没有SD卡！");
                    }
                    break;
                case R.id.item_pop_ico_local: //本地
                    popupWindow.dismiss();
                    // ACTION_PICK on the external images collection returns the chosen image's URI
                    // in the result's data.
                    Intent intentLocal = new Intent(Intent.ACTION_PICK, null);
                    intentLocal.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intentLocal, PHOTOS_DATA);
                    break;
                case R.id.item_pop_ico_cancel: //取消
                    popupWindow.dismiss();
                    break;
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
        // Restores the path only when the field is empty, so a value already set in this instance
        // is kept.
        if (TextUtils.isEmpty(mPictureFile)) {
            mPictureFile = savedInstanceState.getString("mPictureFile");
        }
        ((MApplication) getApplication()).startLocate();
    }

    //选择图像来源
    private void updateIcoChoice() {
        // The popup fills the screen and is focusable, so it takes touches and the back key while
        // it is shown.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupWindowView = layoutInflater.inflate(R.layout.view_pop_photo_upload, null);
        popupWindow = new PopupWindow(popupWindowView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);

        // A transparent background drawable is set so the full-screen popup shows no frame of its
        // own.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setAnimationStyle(R.style.popupAnimation);

        LinearLayout photoBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_photo); //拍照
        LinearLayout localIco = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_local); //本地
        LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_cancel); //取消

        photoBtn.setOnClickListener(mBtnClick);
        localIco.setOnClickListener(mBtnClick);
        cancelBtn.setOnClickListener(mBtnClick);
        popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
    }

    //申请权限
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        //android 6.0权限管理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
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

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only delegates to the base class; whether the user granted or denied is not acted on
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //对滑动添加监听事件
    private ScrollViewUtil.ScrollViewListener infoTouch = new ScrollViewUtil.ScrollViewListener() {
        @Override
        public void onScrollChanged(ScrollViewUtil scrollView, int x, int y, int oldx, int oldy) {
            // Logs every scroll event, which runs on every frame of a scroll.
            OkLogger.e("----------------x = " + x + "y = " + y + "oldx = " + oldx + "oldy = " + oldy);
            infoAlpha(y);
        }
    };

    /**
     * Alpha is (y - 80) / 100, not clamped here: y = 0 gives -0.8, y = 130 gives 0.5, y = 180
     * gives 1.0 and y = 280 gives 2.0.
     */
    private void infoAlpha(int y) {
        int i = y - 80;
        float k = (float) i / 100;
        titleBg.setAlpha(k);
    }

    public void cropPhoto(Uri uri) {
        // The extras ask for a 1:1 crop scaled to 350 x 350, and return-data asks for the bitmap
        // in the result's "data" extra, which onActivityResult reads.
        Intent intent = new Intent("com.android.camera.action.CROP");//打开系统自带的裁剪图片的intent
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 350);// 输出图片大小
        intent.putExtra("outputY", 350);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_DATA);
    }

    //保存图片到SD卡并上传
    private void setPicToSD(Bitmap bitmap) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The fixed name cutIco.jpg means each crop overwrites the previous one; putIcoData
            // uploads the same path.
            String iconPath = headPath + "cutIco.jpg";
            //压缩图片
            FileOutputStream bos = null;
            try {
                bos = new FileOutputStream(iconPath);
                // JPEG at quality 100; the compress result is not checked.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // If opening the stream failed, bos stays null and no upload happens.
                if (bos != null) {
                    try {
                        bos.flush();
                        bos.close();
                        // The upload starts only after flush and close succeed, so the file is
                        // complete on disk when it is sent.
                        putIcoData();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            ToastUtil.showMessage(activity, "没有SD卡！");
        }
    }

    //获取拍照存储路径
    private String getPhotoPath() {
        // Returns the external storage root plus "/DCIM/", with a trailing slash so a bare file
        // name can be appended.
        return Environment.getExternalStorageDirectory() + "/DCIM/";
    }

    /**
     * 功能：个人信息获取处理
     */
    private void getInfoData() {
        if (checkNet.checkNet()) {
            HttpParams httpParams = new HttpParams();
            // The staff ID comes from the "GCCEO" preferences under "userId", and is an empty
            // string if it was never stored.
            httpParams.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            OkGo.post(getInfoPath).params(httpParams).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object o, Call call, Response response) {
                    try {
                        // The callback delivers an untyped object, so it is serialised back to
                        // JSON text with Gson and reparsed to read fields. Success needs msg equal
                        // to "ok" and stat equal to the string "1"; a non-string stat does not
                        // match.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(o));
                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                            userName.setText(jsonObject.getString("name"));
                            name.setText(jsonObject.getString("name"));
                            sex.setText(jsonObject.getString("sex"));
                            age.setText(jsonObject.getString("age") + "岁");
                            money.setText(jsonObject.getString("bala") + "工程币");
                            // The balance is also stored under "money" in the "GCCEO" preferences.
                            PreferencesUtils.setStringPreferences(activity, "GCCEO", "money", jsonObject.getString("bala"));
                            address.setText(jsonObject.getString("sheng") + "省-" + jsonObject.getString("shi") + "市");
                            ImageLoader.getInstance().displayImage(jsonObject.getString("url"), infoIco, options);
                        } else {
                            ToastUtil.showMessage(activity, "数据加载失败！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 功能：头像上传处理
     */
    private void putIcoData() {
        if (checkNet.checkNet()) {
            // Uploads the file that setPicToSD just wrote, sending it as the "uploadify" part
            // along with the staff ID.
            File file = new File(headPath + "cutIco.jpg");

            HttpParams httpParams = new HttpParams();
            httpParams.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            httpParams.put("uploadify", file);

            OkGo.post(putIcoPath).params(httpParams).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The submit dialog opens before the request and is closed in both onSuccess
                    // and onError.
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object o, Call call, Response response) {
                    dialogUtil.closeDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(o));
                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                            ToastUtil.showMessage(activity, "头像修改成功");
                            // On success the screen finishes through the base class's result path,
                            // with no data attached.
                            activityFinishForResult(null);
                        } else {
                            ToastUtil.showMessage(activity, "头像修改失败！");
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled camera, gallery or crop step does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (CAMERA_DATA == requestCode) {
                // The camera result intent is not used because EXTRA_OUTPUT was set; this depends
                // on mPictureFile having been restored if the screen was recreated.
                Uri uri = Uri.fromFile(new File(mPictureFile));
                cropPhoto(uri);
            } else if (PHOTOS_DATA == requestCode) {
                Uri uri = null;
                // A gallery result without data skips cropping.
                if (data != null) {
                    uri = data.getData();
                    cropPhoto(uri);
                }
            } else if (CROP_DATA == requestCode) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    // The avatar directory is created here, if needed, before setPicToSD writes
                    // into it.
                    File file = new File(headPath);
                    if (!file.exists()) {
                        file.mkdirs();        // 创建文件夹
                    }
                    if (bundle != null) {
                        // The cropped image arrives as a bitmap under "data" because cropPhoto set
                        // return-data.
                        mBitmap = bundle.getParcelable("data");
                        if (mBitmap != null) {
                            setPicToSD(mBitmap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Back finishes the screen through activityFinish; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // For back this returns true without calling the base method, so the event is consumed and
        // the default back handling does not also finish the screen.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
