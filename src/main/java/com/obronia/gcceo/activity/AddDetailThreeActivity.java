/*
 * Shows one posted record of category 5, 6 or 7: it fetches the record by POST, fills the text
 * fields and round avatar, builds an auto-advancing image banner, and offers dial, SMS and edit
 * actions. initData reads the id and typeId from the extras. initCodeLogic then calls setSortData,
 * which picks the endpoint and id key and calls getDetailData. A successful response stores
 * cityId, fills the views and hands the image URLs to getPointView. CustomHandler moves the pager
 * one page every bannerTime ms until isStop is set. An edit that returns RESULT_OK refetches the
 * record and sets isChange, so leaving the screen then reports a result.
 */
package com.obronia.gcceo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.BannerVpAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDetailThreeActivity extends SuperActivity {

    /**
     * Chooses the endpoint in setSortData, where only 5, 6 and 7 fetch anything. It stays 0 when
     * the extras are missing, and then nothing is loaded.
     */
    private int typeId = 0;
    /**
     * Record id, sent under the category's key and passed on to the edit screen as addId.
     */
    private String idStr = null;
    /**
     * Stays null until a successful response stores regionID; the edit button does nothing while
     * it is null.
     */
    private String cityId = null;
    /**
     * Becomes true after an edit returns RESULT_OK; back then finishes through
     * activityFinishForResult instead of activityFinish.
     */
    private boolean isChange;
    /**
     * Request code used with requestPermissions in getPersimmions.
     */
    private final int ACCESS_FILE = 127;
    /**
     * Rebuilt from MApplication.serverURL on every setSortData call.
     */
    private String myAddPath = MApplication.serverURL;
    private LinearLayout backBtn;
    private LinearLayout gotoBtn;
    private TextView gotoTv;
    private TextView title;
    private FrameLayout adLayout;
    private ViewPager bannerPager;
    private TextView bannerPoint;
    private List<View> views;
    /**
     * Banner image URLs taken from the response's list array, one per page in views.
     */
    private List<String> bannarData;
    /**
     * Delay in milliseconds between automatic banner advances and before the first one.
     */
    private static long bannerTime = 5000;
    /**
     * When true, a pending START_AUTO message neither moves the pager nor reposts itself, which
     * ends the loop. It is set by onStop, onDestroy, a one-image banner or an empty image list.
     */
    private boolean isStop;
    /**
     * Set once the banner has exactly one image, so onResume no longer restarts the autoplay loop.
     */
    private boolean isOneTrue;
    private ImageView ico;
    private TextView name;
    private TextView intro;
    private TextView userName;
    private TextView userPhone;
    private ImageButton callPhone;
    private ImageButton sendSms;
    private TextView introduce;
    private DisplayImageOptions options;
    private DisplayImageOptions icoOptions;
    private static final int START_AUTO = 1;
    private CustomHandler mHandler = new CustomHandler(this);
    /**
     * Real image index for the pager's current virtual position, computed as position modulo the
     * image count.
     */
    private int current_vp;

    /**
     * Holds the activity through a WeakReference, so queued delayed messages do not keep a strong
     * reference to it. Each START_AUTO advances the pager by one and reposts itself after
     * bannerTime, which forms the loop.
     */
    private static class CustomHandler extends Handler {

        private final WeakReference<AddDetailThreeActivity> mAddAct;

        private CustomHandler(AddDetailThreeActivity addAct) {
            mAddAct = new WeakReference<AddDetailThreeActivity>(addAct);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_AUTO:
                    if (!mAddAct.get().isStop) {
                        mAddAct.get().bannerPager.setCurrentItem(mAddAct.get().bannerPager.getCurrentItem() + 1);
                        mAddAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A single-image banner has nothing to rotate, so autoplay is not restarted.
        if (isOneTrue) return;
        isStop = false;
        // Clearing first keeps repeated resumes from queuing several loops, which would make the
        // pages advance more than once per interval.
        mHandler.removeMessages(START_AUTO);
        mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The next queued message sees isStop and does not repost, so scrolling pauses until
        // onResume restarts it.
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        // Drops every pending message so nothing touches the views after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_detail_three;
    }

    @Override
    protected void initData() {
        super.initData();
        // Avatar options use a placeholder for loading, empty and failed URLs, memory and disk
        // caching, RGB_565 decoding and a rounded displayer with radius 180.
        icoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_user_nodata)//当图片加载时显示图片
                .showImageForEmptyUri(R.mipmap.ic_user_nodata)//当Url为空时
                .showImageOnFail(R.mipmap.ic_user_nodata)//加载失败时
                .cacheInMemory(true)//启用内存缓存
                .cacheOnDisk(true)//启用外存缓存
                .considerExifParams(true)//启用EXIF和JPEG图像格式
                .bitmapConfig(Bitmap.Config.RGB_565)//使用的图像解码类型
                .displayer(new RoundedBitmapDisplayer(180))//设置圆角
                .build();
        // Banner options are the same except for the placeholder and the absence of rounding.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.banner_no_data)//当图片加载时显示图片
                .showImageForEmptyUri(R.mipmap.banner_no_data)//当Url为空时
                .showImageOnFail(R.mipmap.banner_no_data)//加载失败时
                .cacheInMemory(true)//启用内存缓存
                .cacheOnDisk(true)//启用外存缓存
                .considerExifParams(true)//启用EXIF和JPEG图像格式
                .bitmapConfig(Bitmap.Config.RGB_565)//使用的图像解码类型
                .build();
        // Without extras, idStr stays null and typeId stays 0, so setSortData matches no case.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            idStr = bundle.getString("id");
            typeId = bundle.getInt("typeId");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
        gotoTv = (TextView) findViewById(R.id.tv_goto);
        adLayout = (FrameLayout) findViewById(R.id.ll_ad);
        bannerPager = (ViewPager) findViewById(R.id.vp_banner);
        bannerPoint = (TextView) findViewById(R.id.tv_banner_point);
        ico = (ImageView) findViewById(R.id.iv_ico);
        name = (TextView) findViewById(R.id.tv_name);
        intro = (TextView) findViewById(R.id.tv_intro);
        userName = (TextView) findViewById(R.id.tv_userName);
        userPhone = (TextView) findViewById(R.id.tv_userPhone);
        callPhone = (ImageButton) findViewById(R.id.btn_call_phone);
        sendSms = (ImageButton) findViewById(R.id.btn_send_sms);
        introduce = (TextView) findViewById(R.id.tv_introduce);

    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        gotoTv.setText("修改");
        title.setText("发布详情");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);
        // Starts the network fetch before the permission check; the two calls do not depend on
        // each other.
        setSortData(typeId);
        getPersimmions();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
        callPhone.setOnClickListener(mBtnClick);
        sendSms.setOnClickListener(mBtnClick);
        bannerPager.addOnPageChangeListener(bannerChange);
    }


    /**
     * 检查所需要的权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        // Runtime checks exist only from API 23 on. Only ungranted permissions are collected, and
        // a request is made only if at least one is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            // 读写文件权限
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            }

            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_FILE);
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission outcome is only passed to super; this screen does not react to it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 根据类别设置数据
     */
    private void setSortData(int typeId) {
        // Resetting the base URL keeps a second call, such as the reload after an edit, from
        // appending the path twice. For example, typeId 6 gives serverURL + "company/companyinfo"
        // with the key companyID.
        myAddPath = MApplication.serverURL;
        switch (typeId) {
            case 5:
                myAddPath += "cost/costinfo";
                getDetailData("costID");
                break;
            case 6:
                myAddPath += "company/companyinfo";
                getDetailData("companyID");
                break;
            case 7:
                myAddPath += "corps/corpsinfo";
                getDetailData("corpsID");
                break;
        }
    }


    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_call_phone:
                    // The number is read from the displayed phone field, so it is empty until a
                    // detail response has filled it.
                    callPhone(userPhone.getText().toString().trim());
                    break;
                case R.id.btn_send_sms:
                    sendSms(userPhone.getText().toString().trim());
                    break;
                case R.id.btn_back:
                    // Mirrors the back-key handling in onKeyDown.
                    if (isChange) {
                        activityFinishForResult(null);
                    } else {
                        activityFinish();
                    }
                    break;
                case R.id.btn_goto:
                    //信息修改
                    // cityId is only filled in by a successful detail response; until then there
                    // is nothing to edit.
                    if (null == cityId) break;
                    Bundle bundle = new Bundle();
                    // The type is sent one lower than this screen's value; for example, 7 becomes
                    // 6.
                    bundle.putInt("typeId", typeId - 1);
                    bundle.putString("addId", idStr);
                    // cityId holds the response's regionID string and is converted to an int here.
                    bundle.putInt("cityId", Integer.valueOf(cityId));
                    bundle.putString("name", userName.getText().toString().trim());
                    bundle.putString("intro", intro.getText().toString().trim());
                    bundle.putString("phone", userPhone.getText().toString().trim());
                    bundle.putString("introduce", introduce.getText().toString().trim());
                    // Request code 1 is the one onActivityResult checks before it reloads.
                    startActivityForResult(AddThreeChangeActivity.class, bundle, 1);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 拨打电话
     */
    private void callPhone(String phoneStr) {
        // ACTION_DIAL opens the dialer with the number filled in but places no call. It reuses the
        // inherited intent field.
        intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneStr));
        activity.startActivity(intent);
    }

    /**
     * 发送信息
     */
    private void sendSms(String phoneStr) {
        // The smsto URI with ACTION_SENDTO opens a messaging app addressed to the number.
        Uri smsToUri = Uri.parse("smsto:" + phoneStr);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        startActivity(intent);
    }

    private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Positions run far beyond the list because the pager starts at a large virtual index.
            // For example, with 3 images, position 301 gives index 1 and the label "2/3".
            current_vp = position % bannarData.size();
            bannerPoint.setText((current_vp + 1) + "/" + bannarData.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * 获取viewPager的点
     */
    private void getPointView() {
        // Builds one centre-cropped ImageView per URL. Each image captures its own index, so a tap
        // opens ShowImageActivity with that image's URL after creating the MApplication.filePath
        // directory if it is missing.
        views = new ArrayList<>();
        if (bannarData != null) {
            for (int i = 0; i < bannarData.size(); i++) {
                final int position = i;
                ImageView bannerIv = new ImageView(activity);
                bannerIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);
                bannerIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File photoFile = new File(MApplication.filePath);
                        if (!photoFile.exists()) {
                            photoFile.mkdirs();
                        }
                        //进入原图
                        Bundle bundle = new Bundle();
                        bundle.putString("imagePath", bannarData.get(position));
                        startActivity(ShowImageActivity.class, bundle);
                    }
                });
                views.add(bannerIv);
            }
            // Resets the counter label to the first image for the new list.
            bannerPoint.setText(1 + "/" + bannarData.size());
        }
        // With several images, the pager starts at views.size() * 100, for example 400 for 4
        // images. That value is a multiple of the count, so index 0 matches the initial "1/4"
        // label.
        if (views != null && views.size() > 1) {
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
            bannerPager.setCurrentItem(views.size() * 100);
        } else if (views != null && views.size() == 1) {
            isStop = true;
            isOneTrue = true;
            bannerPager.setCurrentItem(0);
            mHandler.removeCallbacksAndMessages(null);
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
        }
    }

    private void getDetailData(String idKeyStr) {
        // Without a connection, only the network dialog is shown and no request is sent.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put(idKeyStr, idStr);
            OkGo.post(myAddPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                // The parsed response object is serialized again with Gson and
                                // read as a JSONObject. Success requires msg to equal "ok" and
                                // stat to equal "1", both compared as strings.
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    // A fresh list on each success makes a reload replace the old
                                    // images instead of adding to them.
                                    bannarData = new ArrayList<>();
                                    cityId = jsonObject.getString("regionID");
                                    name.setText(jsonObject.getString("name"));
                                    intro.setText(jsonObject.getString("title"));
                                    userName.setText(jsonObject.getString("name"));
                                    userPhone.setText(jsonObject.getString("phone"));
                                    introduce.setText(jsonObject.getString("note"));
                                    ImageLoader.getInstance().displayImage(jsonObject.getString("regphoto"), ico, icoOptions);
                                    // A non-empty image list builds the banner. An empty one shows
                                    // a toast, hides the ad area and stops autoplay.
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            bannarData.add(jsonArray.getJSONObject(i).getString("url"));
                                        }
                                        getPointView();
                                    } else {
                                        ToastUtil.showMessage(activity, "暂无宣传图片数据！");
                                        isStop = true;
                                        adLayout.setVisibility(View.GONE);
                                        mHandler.removeCallbacksAndMessages(null);
                                    }
                                    //使文本文件能够添加上超链接
                                    CharSequence text = introduce.getText();
                                    if (text instanceof Spannable) {
                                        int end = text.length();
                                        Spannable sp = (Spannable) introduce.getText();
                                        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                                        SpannableStringBuilder style = new SpannableStringBuilder(text);
                                        style.clearSpans();// should clear old spans
                                        for (URLSpan url : urls) {
                                            ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());
                                            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        introduce.setText(style);
                                    }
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
                            // A network failure leaves the fields and cityId as they were, so the
                            // edit button stays disabled on a first load.
                            ToastUtil.showMessage(activity, "网络异常！");
                        }
                    });

        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    private class ZZURLSpan extends ClickableSpan {
        private String mUrl;

        ZZURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            if ("www".equals(mUrl.subSequence(0, 3))) {
                mUrl = "http://" + mUrl;
            }
            Uri uri = Uri.parse(mUrl);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request code 1 refetches the record through setSortData and marks the
        // data as changed for the caller.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    setSortData(typeId);
                    isChange = true;
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key behaves like the back button, including returning a result after an
            // edit.
            if (isChange) {
                activityFinishForResult(null);
            } else {
                activityFinish();
            }
        }

        // Returning true for the back key consumes it, so the default back handling does not run
        // after the finish above; other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
