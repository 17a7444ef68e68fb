/*
 * A screen for publishing an entry: the user fills in a name, a short intro, a phone number and
 * details, picks a city in another activity, picks a price package from a server-loaded list, and
 * attaches up to six photos. Photos come from the camera or the gallery, are decoded at reduced
 * size and kept in two parallel lists: bitmaps for the grid and files for upload. Three popups
 * (add photo, view or delete photo, choose price) share the popupWindow field and route their
 * clicks through mBtnClick. Pressing the publish button validates the fields, posts them with the
 * photo files as a multipart request, and on success opens the payment screen and finishes.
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.CameraAdapter;
import com.obronia.gcceo.adapter.UserTypeAdapter;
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

import org.json.JSONObject;

/**
 * 类描述：施工队添加页面
 */
public class SgdAddActivity extends SuperActivity {
    /**
     * Request codes that onActivityResult uses to tell a camera shot from a gallery pick; the city
     * picker uses 0x01 instead.
     */
    private static final int CAMERA_DATA = 3023;
    private static final int PHOTOS_DATA = 3024;
    private TextView title, gotoTv, cityTv, priceTv;
    private LinearLayout backBtn, gotoBtn, city, price;
    private ClearEditText name, intro, phone;
    private PopupWindow popupWindow;
    private View popupWindowView;
    /**
     * -1 means "not chosen yet", and the publish check refuses both values in that state; priceId
     * is the 1-based row of the chosen price package.
     */
    private int priceId = -1, cityId = -1;
    /**
     * filePath is only the camera shot's file name, while mPictureFile is its full path, which
     * must outlive a possible recreation of the activity while the camera app is open.
     */
    private String nameStr = null, introStr = null, phoneStr = null, priceStr = null, introduceStr = null, filePath, mPictureFile;
    private CameraAdapter mAdapter;
    private GridViewUtil photos;
    /**
     * mPosition is the grid index chosen in photosChoice, read later by the delete and view
     * branches of mBtnClick; photosMaxNum is compared with the image count, so six photos, not
     * five, can be added.
     */
    private int mPosition = 0, photosMaxNum = 5;
    /**
     * Kept index-aligned with photosImages: both are appended together in disposeCameraPhotos and
     * removed together on delete, so the same index means the same photo in both.
     */
    private ArrayList<File> photosPathList = new ArrayList<File>();
    private ArrayList<Bitmap> photosImages = new ArrayList<Bitmap>();
    /**
     * Request code for the runtime permission request made in getPersimmions.
     */
    private final int ACCESS_CAMERA = 0X7f;
    protected boolean photoIsTrue = true;
    /**
     * One display string per period, in the order month, quarter, half year, year; slots stay null
     * until getPriceData fills them.
     */
    private String[] priceList = new String[4];
    private EditText introduce;
    /**
     * Both endpoints are built once from MApplication.serverURL when the activity object is
     * created.
     */
    private String getPayPath = MApplication.serverURL + "money/getprice", addInfoPath = MApplication.serverURL + "company/setcompany";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sgd_add;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
        gotoTv = (TextView) findViewById(R.id.tv_goto);
        name = (ClearEditText) findViewById(R.id.et_name);
        intro = (ClearEditText) findViewById(R.id.et_intro);
        phone = (ClearEditText) findViewById(R.id.et_phone);
        city = (LinearLayout) findViewById(R.id.ll_city);
        cityTv = (TextView) findViewById(R.id.tv_city);
        price = (LinearLayout) findViewById(R.id.ll_price);
        priceTv = (TextView) findViewById(R.id.tv_price);
        introduce = (EditText) findViewById(R.id.et_introduce);
        photos = (GridViewUtil) findViewById(R.id.gv_photos);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("施工队发布");
        gotoTv.setText("添加发布");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);
        // Prefills the name from the saved login preferences, falling back to an empty string.
        name.setText(PreferencesUtils.getStringPreference(activity, "GCCEO", "userName", ""));
        mAdapter = new CameraAdapter(activity, photosImages);
        photos.setAdapter(mAdapter);
        // The price list loads in the background; if the user opens the price popup before it
        // returns, the rows are still null and pricesClick refuses them.
        getPriceData("3");
        // Asks at start-up for camera and storage access, which the camera and gallery branches
        // need later.
        getPersimmions();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
        city.setOnClickListener(mBtnClick);
        price.setOnClickListener(mBtnClick);
        photos.setOnItemClickListener(photosClick);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.btn_goto:
                    // Fields are trimmed before checking, so input made only of spaces counts as
                    // empty.
                    nameStr = name.getText().toString().trim();
                    introStr = intro.getText().toString().trim();
                    phoneStr = phone.getText().toString().trim();
                    introduceStr = introduce.getText().toString().trim();
                    // Checks run in screen order and the first failure shows its toast and stops,
                    // so only one problem is reported per tap; where there is a text field, it
                    // also gets the focus.
                    if ("".equals(nameStr) || null == nameStr) {
                        ToastUtil.showMessage(activity, "用户名称不能为空！");
                        name.requestFocus();
                        return;
                    }
                    if ("".equals(introStr) || null == introStr) {
                        ToastUtil.showMessage(activity, "个人简介不能为空！");
                        intro.requestFocus();
                        return;
                    }
                    if ("".equals(phoneStr) || null == phoneStr) {
                        ToastUtil.showMessage(activity, "联系电话不能为空！");
                        phone.requestFocus();
                        return;
                    }
                    // City and price are not text fields, so nothing gets the focus; their
                    // selections are set only by onActivityResult and pricesClick.
                    if (-1 == cityId) {
                        ToastUtil.showMessage(activity, "请选择对应的城市！");
                        return;
                    }
                    if (-1 == priceId) {
                        ToastUtil.showMessage(activity, "请选择对应的价格分类！");
                        return;
                    }
                    if ("".equals(introduceStr) || null == introduceStr) {
                        ToastUtil.showMessage(activity, "详细信息不能为空！");
                        introduce.requestFocus();
                        return;
                    }
                    putAddInfoData();
                    break;
                case R.id.ll_city:
                    // The chosen city comes back through onActivityResult under request code 0x01.
                    startActivityForResult(CityChoiceActivity.class, null, 0x01);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                case R.id.ll_price:
                    priceChoice();
                    break;
                // Cancel buttons from all three popup layouts land here; dismissing popupWindow
                // closes whichever popup was created last.
                case R.id.ll_popCancel:
                case R.id.item_pop_ico_cancel:
                case R.id.item_pop_photo_cancel:
                    popupWindow.dismiss();
                    break;
                case R.id.item_pop_ico_photo:
                    popupWindow.dismiss();
                    // The camera writes its file under external storage, so the shot is offered
                    // only when that storage is mounted.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        try {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The file name is taken from the current time, for example a shot
                            // taken at 14:05:09 gets a name ending in _020509.jpg, and the full
                            // path is kept in mPictureFile for onActivityResult to read.
                            filePath = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                            mPictureFile = getPhotoPath() + filePath;
                            Uri imageUri = Uri.fromFile(new File(mPictureFile));
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(intent, CAMERA_DATA);
                        } catch (ActivityNotFoundException anf) {
                            ToastUtil.showMessage(activity, "拍照设备没找到！");
                        }
                    } else {
                        ToastUtil.showMessage(activity, "没有SD卡！");
                    }
                    break;
                case R.id.item_pop_ico_local:
                    popupWindow.dismiss();
                    // ACTION_GET_CONTENT with an image type lets any app that can supply images
                    // answer; the returned Uri is resolved to a file path in onActivityResult.
                    Intent localIntent = new Intent();
                    localIntent.setType("image/*");
                    localIntent.setAction(Intent.ACTION_GET_CONTENT);// 跳转到打开相册的页面
                    startActivityForResult(localIntent, PHOTOS_DATA);
                    break;
                case R.id.item_pop_photo_delete:
                    popupWindow.dismiss();
                    // Both lists lose the same index so they stay aligned; dropping below the
                    // limit allows adding again.
                    photosImages.remove(mPosition);
                    photosPathList.remove(mPosition);
                    mAdapter.notifyDataSetChanged();
                    photoIsTrue = true;
                    break;
                case R.id.item_pop_photo_find:
                    popupWindow.dismiss();
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Opens the stored upload file rather than the bitmap, so a camera shot is
                    // shown at its reduced size.
                    intent.setDataAndType(Uri.fromFile(photosPathList.get(mPosition)), "image/*");
                    startActivity(intent);  //打开系统程序查看
                    break;
            }
        }
    };
    private AdapterView.OnItemClickListener pricesClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
            // "暂不支持" marks a period the server returned as "/", and a slot is null until the
            // prices arrive. Choosing either leaves the popup open and the selection unchanged.
            if (null == priceList[(int) id] || "暂不支持".equals(priceList[(int) id])) {
                ToastUtil.showMessage(activity, "暂不支持，请选择其他套餐！");
            } else {
                popupWindow.dismiss();
                // The list id is 0-based while priceId is 1-based, so tapping the second row (id
                // 1) gives priceId 2.
                priceId = ((int) id + 1);
                priceTv.setText(priceList[(int) id]);
                // Keeps only the amount before the slash, for example "300/季度" gives "300", which
                // is sent as the payment amount and passed to the payment screen.
                priceStr = priceList[(int) id].split("\\/")[0];
            }
        }
    };
    private AdapterView.OnItemClickListener photosClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
                AdapterView<?> arg0, View arg1, final int pos, long id) {
            // A position equal to the image count is taken as the add cell after the last photo;
            // lower positions are existing photos.
            if (pos == photosImages.size()) {
                if (photoIsTrue) {
                    cameraChoice();
                } else {
                    // photoIsTrue turns false only after the sixth photo is added, so the message
                    // reports photosMaxNum + 1, which is 6.
                    ToastUtil.showMessage(activity, "最多只能上传" + (photosMaxNum + 1) + "张！");
                }
            } else if (pos < photosImages.size()) {
                // Remembered so that the delete or view choice in the popup knows which photo to
                // act on.
                mPosition = pos;
                photosChoice();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target path across recreation; without it mPictureFile would be null
        // when the camera result arrives.
        outState.putString("mPictureFile", mPictureFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved value is used only if the field is still empty.
        if (TextUtils.isEmpty(mPictureFile)) {
            mPictureFile = savedInstanceState.getString("mPictureFile");
        }
        ((MApplication) getApplication()).startLocate();
    }

    /**
     * 方法：拍照或是从相册中选择图片的选择框
     */
    private void cameraChoice() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        popupWindowView = inflater.inflate(R.layout.view_pop_photo_upload, null);
        // Full-screen and focusable, so the popup takes input until it is dismissed.
        popupWindow = new PopupWindow(popupWindowView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A transparent background drawable is set on each popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x0000000));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        LinearLayout ico_photo = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_photo);
        LinearLayout ico_local = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_local);
        LinearLayout ico_cancel = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_cancel);
        ico_photo.setOnClickListener(mBtnClick);
        ico_local.setOnClickListener(mBtnClick);
        ico_cancel.setOnClickListener(mBtnClick);
        // Any view works as the anchor for showAtLocation, since only its window is used and the
        // popup is centred.
        popupWindow.showAtLocation(ico_cancel, Gravity.CENTER, 0, 0);
    }

    /**
     * 方法：图片查看、删除选择框
     */
    private void photosChoice() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        popupWindowView = inflater.inflate(R.layout.view_pop_photo_choice, null);
        // Replaces popupWindow, so the dismiss calls in mBtnClick close this popup.
        popupWindow = new PopupWindow(popupWindowView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x0000000));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        LinearLayout ico_delete = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_photo_delete);
        LinearLayout ico_find = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_photo_find);
        LinearLayout ico_cancel = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_photo_cancel);
        ico_delete.setOnClickListener(mBtnClick);
        ico_find.setOnClickListener(mBtnClick);
        ico_cancel.setOnClickListener(mBtnClick);
        popupWindow.showAtLocation(ico_cancel, Gravity.CENTER, 0, 0);
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            // Only permissions not yet granted are collected, and the request is made only when at
            // least one is missing.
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
            // The answer arrives in onRequestPermissionsResult, which only passes it to the
            // superclass; the screen itself does not react to a refusal.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_CAMERA);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Nothing is done beyond the superclass call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 方法：选择价格
     */
    private void priceChoice() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        popupWindowView = inflater.inflate(R.layout.view_pop_user_type_choice, null);
        popupWindow = new PopupWindow(popupWindowView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x0000000));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        ListView itemList = (ListView) popupWindowView.findViewById(R.id.lv_popList);
        LinearLayout itemCancel = (LinearLayout) popupWindowView.findViewById(R.id.ll_popCancel);
        // The adapter gets the priceList array itself, so rows reflect whatever getPriceData has
        // filled in by the time the popup is built.
        UserTypeAdapter tAdapter = new UserTypeAdapter(activity, priceList);
        itemList.setAdapter(tAdapter);
        itemCancel.setOnClickListener(mBtnClick);
        // Row taps go to pricesClick, which dismisses the popup only when a usable price is
        // picked.
        itemList.setOnItemClickListener(pricesClick);
        popupWindow.showAtLocation(itemCancel, Gravity.CENTER, 0, 0);
    }

    /**
     * 方法：拍照上传时对获取的照片进行处理
     */
    private void disposeCameraPhotos(File photoFile) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // The first decode reads only the image size without allocating pixels, so the sample size
        // can be chosen before the real decode.
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFile.getPath(), newOpts);
        newOpts.inJustDecodeBounds = false;

        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f

        int be = 1;
        // The longer side is compared with a 480 by 800 box, for example a 3264 by 2448 shot gives
        // 3264 / 480 = 6, and a 1080 by 1920 image gives 1920 / 800 = 2.
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w <= h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) {
            be = 1;
        }
        // The decoder treats this as a power of two and rounds down, so a factor of 6 decodes at
        // one quarter of each side.
        newOpts.inSampleSize = be;

        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath(), newOpts);
        try {
            // The reduced JPEG is written back over a camera shot, so the file that gets uploaded
            // is the reduced one. A picked gallery image is left as it is; its reduced copy goes to
            // the app's cache.
            if (!photoFile.getPath().equals(mPictureFile)) photoFile = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
            // Quality 100 keeps the smaller decoded bitmap with little further JPEG loss; if
            // decoding failed the compress call throws, the error is printed and the photo is not
            // added to either list.
            FileOutputStream fos = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // Image and file are appended together to keep the two lists aligned; the grid gets a
            // new adapter instead of a change notification.
            photosImages.add(bitmap);
            photosPathList.add(photoFile);
            mAdapter = new CameraAdapter(activity, photosImages);
            photos.setAdapter(mAdapter);
            // Once there are six images, the add cell shows the limit message instead of the
            // chooser.
            if (photosImages.size() > photosMaxNum) {
                photoIsTrue = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getPhotoPath() {
        // Camera shots are written to the DCIM folder on external storage.
        return Environment.getExternalStorageDirectory() + "/DCIM/";
    }

    /**
     * 方法：获取套餐价格
     */
    private void getPriceData(String typeStr) {
        // With no connection a network dialog is shown and no request is made.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("moneyID", typeStr);
            OkGo.post(getPayPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object responseData, Call call, okhttp3.Response response) {
                    try {
                        Gson gson = new Gson();
                        // The parsed response object is turned back into JSON text by Gson so that
                        // org.json can read fields by name.
                        JSONObject jsonObject = new JSONObject(gson.toJson(responseData));
                        // A response counts as good only with msg "ok" and stat "1"; any missing
                        // key throws, and the exception is only printed.
                        if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                            // Each period is filled in order, so an exception part-way leaves the
                            // later slots null, which the price popup then refuses.
                            if ("/".equals(jsonObject.getString("month"))) priceList[0] = "暂不支持";
                            else priceList[0] = jsonObject.getString("month") + "/月";
                            if ("/".equals(jsonObject.getString("quarter"))) priceList[1] = "暂不支持";
                            else priceList[1] = jsonObject.getString("quarter") + "/季度";
                            if ("/".equals(jsonObject.getString("halfyear"))) priceList[2] = "暂不支持";
                            else priceList[2] = jsonObject.getString("halfyear") + "/半年";
                            if ("/".equals(jsonObject.getString("year"))) priceList[3] = "暂不支持";
                            else priceList[3] = jsonObject.getString("year") + "/全年";
                        } else {
                            ToastUtil.showMessage(activity, "数据加载失败！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, okhttp3.Response response, Exception e) {
                    super.onError(call, response, e);
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        } else {
            // Used for the no-connection case, as in putAddInfoData.
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 方法：提交施工队发布信息
     */
    private void putAddInfoData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The publisher is identified by the saved user id, or an empty string if none is
            // stored.
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("type", "3");
            params.put("regionID", cityId);
            params.put("title", introStr);
            params.put("name", nameStr);
            params.put("phone", phoneStr);
            params.put("note", introduceStr);
            // Coordinates come from the values held on MApplication at the time of sending.
            params.put("x", MApplication.lon);
            params.put("y", MApplication.lat);
            params.put("strtus", "0");
            params.put("meal", priceId);
            // The same trimmed amount is sent both as paymon and as bala.
            params.put("paymon", priceStr);
            params.put("bala", priceStr);
            // Every file in photosPathList is attached under the same field name; with no photos
            // the request carries only the form fields.
            OkGo.post(addInfoPath).params(params).addFileParams("uploadify", photosPathList).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The submit dialog stays up until onSuccess or onError closes it.
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object responseData, Call call, okhttp3.Response response) {
                    dialogUtil.closeDialog();
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(gson.toJson(responseData));
                        // On success the ids returned by the server become the order and user id
                        // for the payment screen.
                        if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                            ToastUtil.showMessage(activity, "您的信息新增成功， 请进行支付");
                            Bundle bundle = new Bundle();
                            bundle.putString("name", nameStr);
                            // A missing buyinfoID or id throws here after the toast, so the
                            // payment screen is not opened.
                            bundle.putString("order", jsonObject.getString("buyinfoID"));
                            bundle.putString("userId", jsonObject.getString("id"));
                            bundle.putString("price", priceStr);
                            bundle.putInt("type", 7);
                            startActivity(OrderPayActivity.class, bundle);
                            overridePendingTransition(R.anim.left_in, R.anim.left_out);
                            // Finishes this screen so going back from payment does not return to
                            // the filled form.
                            finishActivity();
                        } else {
                            ToastUtil.showMessage(activity, "您的信息新增失败！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, okhttp3.Response response, Exception e) {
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
            // Results other than RESULT_OK are ignored, so a cancelled camera shot or gallery pick
            // adds nothing.
            if (0x01 == requestCode) {
                cityTv.setText(data.getExtras().getString("cityName"));
                cityId = data.getExtras().getInt("cityId");
            } else if (CAMERA_DATA == requestCode) {
                // The camera returns no data Intent when EXTRA_OUTPUT is set, so the file is read
                // from the path kept in mPictureFile.
                disposeCameraPhotos(new File(mPictureFile));
            } else if (PHOTOS_DATA == requestCode && data != null) {
                // The content Uri from the picker is turned into a file path with FileUtil before
                // decoding.
                Uri uri = data.getData();
                final String selectedImagePath = FileUtil.getPathByUri4kitkat(activity, uri);
                File photoFile = new File(selectedImagePath);
                disposeCameraPhotos(photoFile);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through activityFinish, the same path as the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // The back key is reported as handled, so the default back behaviour does not also run;
        // other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
