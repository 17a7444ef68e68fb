/*
 * Shows the details of one collected item, with a self-advancing image banner, call and SMS
 * shortcuts to the listed phone number, and a button that removes the item from the collection.
 * initData reads the type, collection id and item id from the launching intent. initCodeLogic uses
 * the type to pick the detail endpoint and posts the request, and a successful reply fills the
 * text views and builds the banner pages in getPointView. CustomHandler advances the pager every
 * bannerTime ms until isStop is set; onResume restarts that loop and onStop/onDestroy halt it.
 * Cancelling posts to the delete endpoint and closes the page when the reply reports success.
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

/**
 * 我的----收藏-----明细
 */

public class MyCollectDetailActivity extends SuperActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only forwards to
     * super, so the outcome is never inspected here.
     */
    private final int ACCESS_FILE = 127;

    /**
     * Message code for the banner timer; onResume removes pending messages by this code before
     * posting a new one.
     */
    private static final int START_AUTO = 1;

    /**
     * Delay between automatic banner steps in milliseconds, so 5000 means one page every five
     * seconds; it is static, so every instance shares it.
     */
    private static long bannerTime = 5000;
    /**
     * While true the handler neither advances the pager nor reschedules itself, which ends the
     * timer loop; onResume clears it again unless only one image was loaded.
     */
    private boolean isStop;
    /**
     * Set when the banner has exactly one image, so onResume stops restarting auto-scroll.
     */
    private boolean isOneTrue;

    private LinearLayout backBtn, gotoBtn;
    private TextView title, bannerPoint, content, userName, userPhone, gotoTv, time, money, introduce;
    private ViewPager bannerPager;
    /**
     * Index of the shown image within bannarData, derived from the pager position with a modulo.
     */
    private int current_vp;
    private List<View> views;
    private FrameLayout adLayout;
    private DisplayImageOptions options;
    private ImageButton callPhone, sendSms;

    /**
     * Image URLs from the detail reply's "list" array; null until a successful reply arrives, and
     * onPageSelected divides by its size.
     */
    private List<String> bannarData;

    /**
     * Stays 0 when the intent carries no extras, and setSortData has no case for 0, so no detail
     * request is sent.
     */
    private int typeId = 0;
    private String idStr = null;
    private String empiricalId = null;
    /**
     * Reset to the server base and given an endpoint suffix in setSortData.
     */
    private String getCollectPath = MApplication.serverURL;
    private String putCollectPath = MApplication.serverURL + "collect/deletecollect";

    private CustomHandler mHandler = new CustomHandler(this);

    /**
     * Holds the activity only through a WeakReference, so queued delayed messages do not keep a
     * finished activity reachable; each START_AUTO moves the pager one page forward and posts the
     * next START_AUTO after bannerTime, forming a loop.
     */
    private static class CustomHandler extends Handler {
        private final WeakReference<MyCollectDetailActivity> mCollectAct;

        private CustomHandler(MyCollectDetailActivity collectAct) {
            mCollectAct = new WeakReference<MyCollectDetailActivity>(collectAct);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_AUTO:
                    // Checked on every tick, so setting isStop ends the loop at the next message
                    // without moving the pager.
                    if (!mCollectAct.get().isStop) {
                        mCollectAct.get().bannerPager.setCurrentItem(mCollectAct.get().bannerPager.getCurrentItem() + 1);
                        mCollectAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
                    }
                    break;
            }
        }
    }

    //点击事件
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The call and SMS buttons read the number from the tv_userPhone text, which only
            // holds a real number after the detail reply has filled it.
            switch (v.getId()) {
                case R.id.btn_call_phone:     //打电话
                    callPhone(userPhone.getText().toString().trim());
                    break;

                case R.id.btn_send_sms:      //发短信
                    sendSms(userPhone.getText().toString().trim());
                    break;

                case R.id.btn_back:      //关闭当前页面
                    activityFinish();
                    break;

                case R.id.btn_goto:      //取消收藏
                    putCollectData();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // removeMessages comes first so that repeated resumes never leave two timer chains
        // running, which would make the banner advance twice per interval.
        if (!isOneTrue) {
            isStop = false;
            mHandler.removeMessages(START_AUTO);
            mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only sets the flag; the next queued tick sees it and stops, and the following onResume
        // starts a fresh chain.
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        // Drops every pending message so no tick runs against the destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_collect_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        // The same placeholder covers loading, an empty URL and a failed load; RGB_565 uses 2
        // bytes per pixel instead of 4 for ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.banner_no_data) //在加载一个图片时，显示图片
                .showImageForEmptyUri(R.mipmap.banner_no_data) //空地址显示的图片
                .showImageOnFail(R.mipmap.banner_no_data) //请求失败后显示的图片
                .cacheInMemory(true)  //缓存
                .cacheOnDisk(true)
                .considerExifParams(true) //考虑图片EXIF信息
                .bitmapConfig(Bitmap.Config.RGB_565).build(); //图片格式

        // Extras are optional; without them typeId stays 0 and idStr and empiricalId stay null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            typeId = bundle.getInt("type");
            idStr = bundle.getString("id");
            empiricalId = bundle.getString("empiricalID");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
        gotoTv = (TextView) findViewById(R.id.tv_goto);   //取消收藏
        adLayout = (FrameLayout) findViewById(R.id.ll_ad);    //广告层
        bannerPager = (ViewPager) findViewById(R.id.vp_banner);     //广告加载层
        bannerPoint = (TextView) findViewById(R.id.tv_banner_point);    //广告位置点
        content = (TextView) findViewById(R.id.tv_content);     //内容
        time = (TextView) findViewById(R.id.tv_time);     //时间
        money = (TextView) findViewById(R.id.tv_money);    //金额
        userName = (TextView) findViewById(R.id.tv_userName);    //姓名
        userPhone = (TextView) findViewById(R.id.tv_userPhone);     //手机号
        callPhone = (ImageButton) findViewById(R.id.btn_call_phone);       //打电话
        sendSms = (ImageButton) findViewById(R.id.btn_send_sms);       //发短信
        introduce = (TextView) findViewById(R.id.tv_introduce);      //介绍
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("收藏详情");
        gotoTv.setText("取消收藏");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);
        // Starts the network request whose reply writes into the views, so the views found in
        // initView must already exist when this runs.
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
        bannerPager.addOnPageChangeListener(bannerChange);   //滑动事件监听器
    }

    //根据类型查询详情数据
    private void setSortData(int typeId) {
        // Resetting to the base first keeps a repeated call from appending a second suffix.
        getCollectPath = MApplication.serverURL;
        // Types 1 to 4 each select an endpoint and the parameter name used for the item id; for
        // example type 2 posts to "stuff/stuffinfo" with key "stuffID". Any other value sends
        // nothing.
        switch (typeId) {
            case 1:
                getCollectPath = getCollectPath + "candi/candiinfo";
                getDetailData("candiID");   //获取详情
                break;

            case 2:
                getCollectPath = getCollectPath + "stuff/stuffinfo";
                getDetailData("stuffID");   //获取详情
                break;

            case 3:
                getCollectPath = getCollectPath + "engine/engineinfo";
                getDetailData("engineID");   //获取详情
                break;

            case 4:
                getCollectPath = getCollectPath + "post/postinfo";
                getDetailData("postID");   //获取详情
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        // Runtime permission checks exist only from API 23; on older versions the checks are
        // skipped entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            //读写内存权限
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            //读写内存权限
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            //挂载文件系统权限
            if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            }
            // The request goes out only when at least one permission is still missing, and lists
            // just the missing ones.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_FILE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //打电话
    private void callPhone(String phoneStr) {
        // ACTION_DIAL opens the dialer with the number filled in, leaving the user to place the
        // call.
        intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneStr));
        activity.startActivity(intent);
    }

    //发短信
    private void sendSms(String phoneStr) {
        // ACTION_SENDTO with an smsto: URI opens a messaging app already addressed to the number.
        Uri smsToUri = Uri.parse("smsto:" + phoneStr);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        startActivity(intent);
    }

    // 滑动事件监听
    private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Pager positions run far past the image count, so the modulo maps them back to a real
            // index; with 3 images, position 300 gives index 0 and shows "1/3", and position 301
            // shows "2/3".
            current_vp = position % bannarData.size();
            bannerPoint.setText((current_vp + 1) + "/" + bannarData.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    //生成点，并设置点击图片监听事件
    private void getPointView() {
        // Builds one ImageView per URL, loaded asynchronously with the shared options; tapping an
        // image makes sure the MApplication.filePath directory exists and then opens
        // ShowImageActivity with that image's URL.
        views = new ArrayList<>();
        if (bannarData != null) {
            for (int i = 0; i < bannarData.size(); i++) {
                final int position = i;
                ImageView bannerIv = new ImageView(activity);
                bannerIv.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);
                bannerIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File photoFile = new File(MApplication.filePath);   //创建图片存储路径
                        if (!photoFile.exists()) {
                            photoFile.mkdirs();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("imagePath", bannarData.get(position));
                        startActivity(ShowImageActivity.class, bundle);
                    }
                }); //设置点击事件
                views.add(bannerIv);
            }
            // Shows "1/N" at once, because onPageSelected only updates the label after the first
            // page change.
            bannerPoint.setText(1 + "/" + bannarData.size());
        }

        // With several images the pager starts at size × 100, for example 400 for 4 images; since
        // that is a multiple of the size, the modulo in onPageSelected maps it to index 0,
        // matching the "1/N" label.
        if (views != null && views.size() > 1) {
            //设置Adapter
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
            bannerPager.setCurrentItem((views.size()) * 100);
        } else if (views != null && views.size() == 1) {
            // With a single image auto-scroll is stopped and isOneTrue keeps onResume from
            // restarting it.
            isStop = true;
            isOneTrue = true;
            bannerPager.setCurrentItem(0);
            mHandler.removeCallbacksAndMessages(null);
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));    // 设置Adapter
        }
    }

    //获取详情
    private void getDetailData(final String idKeyStr) {
        // Without a connection only the network dialog is shown and no request is made.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();    //请求参数
            // The item id travels under the type-specific key chosen in setSortData, e.g.
            // "candiID" for type 1.
            params.put(idKeyStr, empiricalId);
            OkGo.<Object>post(getCollectPath)     //请求方式和请求url
                    .params(params)         //请求参数
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object data, Call call, Response response) {
                            try {
                                // The parsed reply is turned back into JSON with Gson so org.json
                                // can read it; getString throws when a key is missing, and the
                                // catch below only prints the error, leaving the fields set so far
                                // in place.
                                JSONObject jb = new JSONObject(new Gson().toJson(data));
                                // Success needs both msg equal to "ok" and stat equal to "1";
                                // otherwise only a failure toast appears.
                                if ("ok".equals(jb.getString("msg")) && "1".equals(jb.getString("stat"))) {
                                    JSONArray ja = jb.getJSONArray("list");
                                    // A new list replaces any previous URLs before the loop
                                    // refills it.
                                    bannarData = new ArrayList<String>();
                                    content.setText(jb.getString("title"));       //获取内容
                                    money.setText(jb.getString("bala"));   //获取金额
                                    userName.setText(jb.getString("name"));
                                    userPhone.setText(jb.getString("phone"));
                                    introduce.setText(jb.getString("note"));
                                    String timeStr = jb.getString("createdate");
                                    // Keeps only the first 10 characters of createdate, so a
                                    // 19-character value is cut to its first 10 and a shorter
                                    // value is shown whole.
                                    time.setText("发布：" + (timeStr.length() > 10 ? timeStr.substring(0, 10) : timeStr));
                                    if (ja != null && ja.length() > 0) {
                                        for (int i = 0; i < ja.length(); i++) {
                                            JSONObject objBanner = ja.getJSONObject(i);
                                            bannarData.add(objBanner.getString("url"));
                                        }
                                        getPointView();
                                    } else {
                                        ToastUtil.showMessage(activity, "暂无宣传图片数据！");
                                        // Without images the banner area is hidden and the timer
                                        // messages are removed.
                                        isStop = true;
                                        adLayout.setVisibility(View.GONE);
                                        mHandler.removeCallbacksAndMessages(null);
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
                            ToastUtil.showMessage(activity, "网络异常！");
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    //取消收藏
    private void putCollectData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();    //请求参数
            // Sends the collection id, the item id and the type together so the server can find
            // the collection record.
            params.put("collectID", idStr);
            params.put("empiricalID", empiricalId);
            params.put("type", typeId);
            OkGo.<Object>post(putCollectPath)     //请求方式和请求url
                    .params(params)         //请求参数
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // The submit dialog opens before the request and is closed in both
                            // onSuccess and onError.
                            dialogUtil.showSubmitDialog();
                        }

                        @Override
                        public void onSuccess(Object data, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                JSONObject jb = new JSONObject(new Gson().toJson(data));
                                // Uses get instead of getString, so the test matches only when
                                // stat is the string "1".
                                if ("ok".equals(jb.get("msg")) && "1".equals(jb.get("stat"))) {
                                    ToastUtil.showMessage(activity, "该信息取消收藏成功");
                                    finishActivityForResult(null);
                                } else {
                                    ToastUtil.showMessage(activity, "该信息取消收藏失败！");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // The dialog is closed before the toast so the error message is not
                            // hidden behind it.
                            dialogUtil.closeDialog();
                            ToastUtil.showMessage(activity, "网络异常！");
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    //手机返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through activityFinish instead of the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Returns true for the back key, consuming it; only other keys reach super.onKeyDown,
        // because the || short-circuits.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
