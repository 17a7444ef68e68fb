/*
 * Shows one company's detail record, fetched by the id passed in the launching intent, with a
 * rotating image banner, contact lines, a description and buttons to dial, text, chat or follow.
 * getDetailData posts the id to the detail endpoint; on success it fills the text views, collects
 * the banner URLs into bannarData and calls getPointView, which builds one ImageView per URL.
 * CustomHandler advances the banner every bannerTime milliseconds until isStop is set. The
 * lifecycle callbacks and the single-image case share isStop and isOneTrue to control scrolling.
 * The subclass-visible path, id key and follow type let the same screen serve another detail kind.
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
import com.obronia.gcceo.util.PreferencesUtils;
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
 * 企业详情页
 */
public class ZqyDetailActivity extends SuperActivity {

    /**
     * 滚动时间(毫秒)
     */
    private static long bannerTime = 5000;

    /**
     * Message code for the self-rescheduling auto-scroll loop run by CustomHandler.
     */
    private static final int START_AUTO = 1;

    /**
     * Record id read from the "id" extra in initData; it is sent to both endpoints and stays null
     * if the intent has no extras.
     */
    private String idStr = null;
    private TextView title;
    private LinearLayout backBtn;

    private FrameLayout adLayout;
    private ViewPager bannerPager;
    // 广告页码指示
    private TextView bannerPoint;
    /**
     * One ImageView per banner URL, rebuilt on each getPointView call and handed to the pager
     * adapter.
     */
    private List<View> views;
    /**
     * Banner image URLs from the detail response's "list" array; onPageSelected divides by its
     * size, so it must be filled before pages change.
     */
    private List<String> bannarData;
    /**
     * Banner index currently shown, from 0 to bannarData.size() - 1.
     */
    private int current_vp;
    /**
     * Once true, the next START_AUTO message does nothing and does not reschedule, which ends the
     * scroll loop.
     */
    private boolean isStop;// 是否停止滚动
    /**
     * Set only by getPointView for a single image; it stops onResume from restarting auto-scroll.
     */
    private boolean isOneTrue;// 广告只有一张时候设置为true

    /**
     * 公司头像
     */
    private ImageView ico;
    /**
     * 拨打电话、发送短信按钮
     */
    private ImageButton callPhone, sendSms;
    /**
     * 公司名称
     */
    private TextView name;
    /**
     * 公司标题简介
     */
    private TextView intro;
    /**
     * 联系人名称
     */
    private TextView userName;
    /**
     * 联系人电话
     */
    private TextView userPhone;
    /**
     * 公司详情
     */
    private TextView introduce;

    /**
     * 底部三个按钮父级布局
     */
    private LinearLayout callBtn, chatBtn, attention;
    /**
     * 图片加载设置
     */
    private DisplayImageOptions options;
    /**
     * Same cache and fallback settings as the banner options, but with a rounded displayer and its
     * own placeholder for the company icon.
     */
    private DisplayImageOptions icoOptions;

    /**
     * 接口地址
     */
    protected String qyDetailPath = MApplication.serverURL + "company/companyinfo";
    /**
     * Endpoint for the follow request sent by putFocusData.
     */
    private String qyFocusPath = MApplication.serverURL + "follow/addfollow";
    /**
     * 详情的编号参数名与关注类别（造价师详情沿用本界面）
     */
    protected String idKey = "companyID", focusType = "0";

    /**
     * 公司头像地址
     */
    private String icoStr = null;

    /**
     * 公司电话
     */
    private String phoneStr = null;

    /**
     * Request code passed to requestPermissions for the storage permissions.
     */
    private final int ACCESS_FILE = 127;

    /**
     * Handler that drives the banner. The activity clears its queue in onDestroy and when there is
     * one image or none.
     */
    private CustomHandler mHandler = new CustomHandler(this);

    /**
     * Static nested class so that queued messages hold the activity only through a weak reference.
     */
    private static class CustomHandler extends Handler {

        private final WeakReference<ZqyDetailActivity> mZqyAct;

        private CustomHandler(ZqyDetailActivity zqyAct) {
            mZqyAct = new WeakReference<ZqyDetailActivity>(zqyAct);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each START_AUTO moves the pager one page forward and queues the next START_AUTO
            // bannerTime later. With the default 5000 ms, the page changes every five seconds
            // until isStop becomes true.
            switch (msg.what) {
            case START_AUTO:
                if (!mZqyAct.get().isStop) {
                    mZqyAct.get().bannerPager.setCurrentItem(mZqyAct.get().bannerPager.getCurrentItem() + 1);
                    mZqyAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any pending START_AUTO before queuing a new one, so repeated resumes never run
        // two loops at once and double the scroll speed.
        if (!isOneTrue) {// 多张广告时自动滚动
            isStop = false;
            mHandler.removeMessages(START_AUTO);
            mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping only sets the flag; a message already queued still arrives, sees isStop and
        // does not reschedule.
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        // Drops every queued message so none is handled after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_zqy_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.banner_no_data)
                .showImageForEmptyUri(R.mipmap.banner_no_data).showImageOnFail(R.mipmap.banner_no_data).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        icoOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.ic_user_nodata)
                .showImageForEmptyUri(R.mipmap.ic_user_nodata).showImageOnFail(R.mipmap.ic_user_nodata).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(180))
                .build();

        // With no extras, idStr stays null and the detail request is sent without a usable id.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            idStr = bundle.getString("id");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);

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
        callBtn = (LinearLayout) findViewById(R.id.ll_call);
        chatBtn = (LinearLayout) findViewById(R.id.ll_chat);
        attention = (LinearLayout) findViewById(R.id.ll_attention);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("企业详情");
        backBtn.setVisibility(View.VISIBLE);
        
        // Both the request and its callback use views bound in initView, so that step must have
        // run before this one.
        getDetailData();
        getPersimmions();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        callPhone.setOnClickListener(mBtnClick);
        sendSms.setOnClickListener(mBtnClick);
        callBtn.setOnClickListener(mBtnClick);
        chatBtn.setOnClickListener(mBtnClick);
        attention.setOnClickListener(mBtnClick);

        bannerPager.addOnPageChangeListener(bannerChange);
    }

    /**
     * Collects only the storage permissions not yet granted and asks for all of them in one
     * request. Nothing happens below API 23 or when every permission is already held.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        if (Build.VERSION.SDK_INT < 23) {// Android 6.0 以下无需动态申请权限
            return;
        }
        List<String> mPermissionList = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        }
        if (mPermissionList.size() > 0) {
            requestPermissions(mPermissionList.toArray(new String[mPermissionList.size()]), ACCESS_FILE);
        }
    }

    /**
     * Only delegates to the superclass; no result is acted on here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void callPhone(String phoneStr) {
        // Assigns the inherited intent field, not a local. ACTION_DIAL opens the dialer with the
        // number filled in and does not place the call.
        intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneStr));
        activity.startActivity(intent);
    }

    private void sendSms(String phoneStr) {
        // The "smsto:" scheme opens a messaging app with the given number as the recipient.
        Uri smsToUri = Uri.parse("smsto:" + phoneStr);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        startActivity(intent);
    }

    /**
     * 设置banner
     */
    private void getPointView() {

        // Rebuilds the page list from bannarData; each image opens in full screen when tapped.
        views = new ArrayList<View>();

        if (bannarData != null) {
            for (int i = 0; i < bannarData.size(); i++) {
                final int position = i;
                ImageView bannerIv = new ImageView(activity);
                bannerIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);
                bannerIv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Creates the app's file directory before the full-size viewer opens, in
                        // case it does not exist yet.
                        File photoFile = new File(MApplication.filePath);
                        if (!photoFile.exists()) {
                            photoFile.mkdirs();
                        }
                        // 跳转大图显示页
                        Bundle bundle = new Bundle();
                        bundle.putString("imagePath", bannarData.get(position));
                        startActivity(ShowImageActivity.class, bundle);
                    }
                });
                views.add(bannerIv);
            }
            bannerPoint.setText("1/" + bannarData.size());
        }

        // With several images, the pager starts at a large multiple of the count so the page index
        // reduced modulo the count points at the first image. For example, three images start at
        // 300, and 300 % 3 = 0. A single image disables auto-scroll and uses page 0, and an empty
        // list sets no adapter here.
        if (views != null && views.size() > 1) {
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
            bannerPager.setCurrentItem(views.size() * 100);
        } else if (views != null && views.size() == 1) {
            // Flags and cleared messages keep any already queued or later-resumed scroll loop from
            // moving a one-image banner.
            isStop = true;
            isOneTrue = true;
            bannerPager.setCurrentItem(0);
            mHandler.removeCallbacksAndMessages(null);
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
        }
    }

    /**
     * bannner 滚动页改变
     */
    private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Maps the virtual page back to an image index for the counter text. For example, with
            // 4 images, position 402 gives index 2 and shows "3/4".
            current_vp = position % bannarData.size();
            bannerPoint.setText((current_vp + 1) + "/" + bannarData.size());
        }
    };

    /**
     * 加载企业详情数据
     */
    private void getDetailData() {
        // Without a network connection, only the network dialog is shown and no request is sent.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put(idKey, idStr);
            OkGo.post(qyDetailPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    dialogUtil.showLoadDialog();
                }

                @Override
                public void onSuccess(Object data, Call call, Response response) {
                    dialogUtil.closeDialog();
                    try {
                        // Gson turns the parsed response back into JSON text so it can be read
                        // with org.json. A missing "msg", "stat" or field throws, and the catch
                        // only prints the trace, after the dialog has already closed.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(data));

                        // A reply counts as a success only when msg is "ok" and stat is "1"; any
                        // other reply shows the failure toast.
                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            bannarData = new ArrayList<String>();
                            name.setText(jsonObject.getString("name"));
                            intro.setText(jsonObject.getString("title"));
                            userName.setText(jsonObject.getString("name"));
                            userPhone.setText(jsonObject.getString("phone"));
                            introduce.setText(jsonObject.getString("note"));
                            ImageLoader.getInstance().displayImage(jsonObject.getString("regphoto"), ico, icoOptions);
                            // The chat button uses regphone and the follow request uses regphoto,
                            // so both are kept after the views are filled.
                            phoneStr = jsonObject.getString("regphone");
                            icoStr = jsonObject.getString("regphoto");
                            // An empty or missing list hides the whole banner area and stops
                            // scrolling instead of building pages.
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

                            // Link spans are rewritten only when the TextView returns Spannable
                            // text. Each URLSpan range is copied onto a cleared copy as a
                            // ZZURLSpan with the same start and end, so link taps run
                            // ZZURLSpan.onClick.
                            CharSequence text = introduce.getText();

                            if (text instanceof Spannable) {
                                int end = text.length();
                                Spannable sp = (Spannable) introduce.getText();
                                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                                SpannableStringBuilder style = new SpannableStringBuilder(text);
                                style.clearSpans();

                                for (URLSpan url : urls) {
                                    ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());
                                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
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
                    dialogUtil.closeDialog();

                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 提交关注
     */
    private void putFocusData() {

        // Sends the follow request with the user id stored in the "GCCEO" preferences (empty if
        // absent), the shown name and title, the icon URL, the record id and focusType.
        if (checkNet.checkNet()) {

            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("title", intro.getText().toString());
            params.put("name", name.getText().toString());
            // icoStr is still null if the detail load has not succeeded.
            params.put("url", icoStr);
            params.put("id", idStr);
            params.put("type", focusType);
            OkGo.post(qyFocusPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object data, Call call, Response response) {
                    // A successful follow closes the screen; a failure leaves it open.
                    dialogUtil.closeDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(data));
                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                            ToastUtil.showMessage(activity, "该用户信息关注成功");
                            activityFinish();
                        } else {
                            ToastUtil.showMessage(activity, "该用户信息关注失败！");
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

    /**
     * 按钮监听
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both the phone button and the bottom call row dial the number shown in userPhone.
            // Chat passes regphone as the user id, not the shown number.
            switch (v.getId()) {
            case R.id.btn_back:
                activityFinish();
                break;
            case R.id.btn_call_phone:
                callPhone(userPhone.getText().toString().trim());
                break;
            case R.id.btn_send_sms:
                sendSms(userPhone.getText().toString().trim());
                break;
            case R.id.ll_call:
                callPhone(userPhone.getText().toString().trim());
                break;
            case R.id.ll_chat:
                Bundle bundle = new Bundle();
                bundle.putString("userId", phoneStr);
                bundle.putString("userName", name.getText().toString());
                startActivity(ChatActivity.class, bundle);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                break;
            case R.id.ll_attention:
                putFocusData();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Opens a link from the description text in whatever app handles ACTION_VIEW for it.
     */
    private class ZZURLSpan extends ClickableSpan {

        private String mUrl;

        ZZURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {

            CharSequence subSequence = mUrl.subSequence(0, 3);
            if ("www".equals(subSequence)) {
                mUrl = "http://" + mUrl;
            }
            Uri uri = Uri.parse(mUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * The back key is consumed, returning true, after activityFinish; every other key goes to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键关闭页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
