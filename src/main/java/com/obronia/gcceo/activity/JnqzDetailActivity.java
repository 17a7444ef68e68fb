/*
 * Shows one detail record fetched from the server by id and lets the user dial, text, chat with or
 * bookmark its poster. The id comes from the launching intent during initData. initCodeLogic posts
 * it to the detail endpoint, and the success callback fills the text views, rewrites links in the
 * introduction and hands the image URLs to getPointView, which builds a looping banner. A static
 * Handler re-posts START_AUTO every bannerTime milliseconds to auto-scroll, gated by the isStop
 * and isOneTrue flags that lifecycle callbacks and banner setup set. Bookmarking sends the
 * displayed values back to a second endpoint.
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
import android.support.annotation.NonNull;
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
 * 求职详情界面
 *
 */

public class JnqzDetailActivity extends SuperActivity {
    private LinearLayout backBtn;
    private FrameLayout adLayout;
    private ViewPager bannerPager;
    private TextView bannerPoint, title, content, time, money, userName, userPhone, introduce;
    private ImageButton callPhone, sendSms;
    private LinearLayout callBtn, chatBtn, collectBtn;
    //存放banner条大图
    private List<View> views;
    /**
     * Image URLs taken from the response's "list" array, in server order; null until the first
     * successful detail load.
     */
    private List<String> bannarData;
    private DisplayImageOptions options;
    /**
     * idStr is the record id from the intent extras; phoneStr is the server's "regphone" value,
     * which the chat button passes on as the chat user id.
     */
    private String idStr = null, phoneStr = null;
    /**
     * Request code passed to requestPermissions for the storage permission request.
     */
    private final int ACCESS_FILE = 0x007f;
    private String jnqzPath = MApplication.serverURL + "candi/candiinfo";
    private String collectPath = MApplication.serverURL + "collect/addcollect";
    //广告banner滚动间隔
    private static long bannerTime = 5000L;
    private int current_vp;//广告条当前页
    /**
     * isStop is checked on every START_AUTO message, so setting it ends the rotation at the next
     * tick. isOneTrue keeps onResume from restarting rotation when only one image exists.
     */
    private boolean isStop, isOneTrue;//广告条自动滚动是否停止,广告条数为1
    private static final int START_AUTO = 1;//开始自动滚动消息
    //  滚动轮播条
    private CustomHandler mHandler = new CustomHandler(this);

    /**
     * Static nested class with a weak reference, so pending delayed messages do not hold a strong
     * reference to the activity.
     */
    private static class CustomHandler extends Handler {
        private final WeakReference<JnqzDetailActivity> mJnqzAct;

        private CustomHandler(JnqzDetailActivity jnqzAct) {
            mJnqzAct = new WeakReference<JnqzDetailActivity>(jnqzAct);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //广告条自动滚动
                case START_AUTO:
                    // Moves one page forward and schedules the next tick, giving one advance per
                    // bannerTime. When isStop is set, nothing is re-posted and the loop ends.
                    if (!mJnqzAct.get().isStop) {
                        mJnqzAct.get().bannerPager.setCurrentItem(mJnqzAct.get().bannerPager.getCurrentItem() + 1);
                        mJnqzAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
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
        //开启广告条轮播
        if (!isOneTrue) {
            isStop = false;
            // Removing any pending START_AUTO first keeps repeated resumes from starting several
            // overlapping rotation loops.
            mHandler.removeMessages(START_AUTO);
            mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending messages are left in the queue, but the next one sees isStop and does not
        // reschedule.
        isStop = true;//活动处于退出状态时停止轮播
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        //清空handler所有消息
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jnqz_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        // All three placeholder cases (loading, empty URI, failure) use the same image, and
        // RGB_565 decodes with two bytes per pixel, saving memory for large banners.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.banner_no_data)            //默认图片
                .showImageForEmptyUri(R.mipmap.banner_no_data)        //url爲空會显示该图片
                .showImageOnFail(R.mipmap.banner_no_data)            //加载失败图片
                .cacheInMemory(true)                                //缓存在内存
                .cacheOnDisk(true)                                    //缓存在磁盘卡
                .considerExifParams(true)                            //考虑EXIF信息
                .bitmapConfig(Bitmap.Config.RGB_565)                    //图片的解码类型
                .build();

        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            // If the intent has no extras, idStr stays null and is still sent as candiID.
            idStr = mBundle.getString("id");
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
        content = (TextView) findViewById(R.id.tv_content);
        time = (TextView) findViewById(R.id.tv_time);
        money = (TextView) findViewById(R.id.tv_money);
        userName = (TextView) findViewById(R.id.tv_userName);
        userPhone = (TextView) findViewById(R.id.tv_userPhone);
        callPhone = (ImageButton) findViewById(R.id.btn_call_phone);
        sendSms = (ImageButton) findViewById(R.id.btn_send_sms);
        introduce = (TextView) findViewById(R.id.tv_introduce);
        callBtn = (LinearLayout) findViewById(R.id.ll_call);
        chatBtn = (LinearLayout) findViewById(R.id.ll_chat);
        collectBtn = (LinearLayout) findViewById(R.id.ll_collect);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("求职详情");
        backBtn.setVisibility(View.VISIBLE);
        //获取求职详情数据
        getDetailData();
        // Permission requests run after the network request has been started, so the detail load
        // does not wait for the user's answer.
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
        collectBtn.setOnClickListener(mBtnClick);
        bannerPager.addOnPageChangeListener(bannerChange);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        // Runtime checks are only needed from API 23 up. Only permissions not yet granted are
        // collected, and all of them are asked for in one request; if every one is already
        // granted, nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            }
            if (permissions.size() > 0) {
                //申请权限
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_FILE);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result is only passed to the superclass, so a refusal does not change anything in
        // this screen.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.btn_call_phone:
                    //call phone
                    callPhone(userPhone.getText().toString().trim());
                    break;
                case R.id.ll_call:
                    callPhone(userPhone.getText().toString().trim());
                    break;
                case R.id.ll_chat:
                    Bundle bundle = new Bundle();
                    // phoneStr stays null until a detail response has been parsed successfully.
                    bundle.putString("userId", phoneStr);
                    bundle.putString("userName", userName.getText().toString());
                    startActivity(ChatActivity.class, bundle);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                case R.id.ll_collect:
                    //collect datas
                    putCollectData();
                    break;
                case R.id.btn_send_sms:
                    //send sms to others
                    sendSms(userPhone.getText().toString().trim());
                    break;
            }
        }
    };

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still has to start the
     * call. The intent is stored in the inherited intent field.
     */
    private void callPhone(String phoneStr) {
        intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneStr));
        activity.startActivity(intent);
    }

    private void sendSms(String phoneStr) {
        // The smsto: scheme with ACTION_SENDTO opens a messaging app addressed to this number with
        // an empty message body.
        Uri smsToUri = Uri.parse("smsto:" + phoneStr);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        startActivity(intent);
    }

    private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The adapter exposes far more positions than images, so the modulo maps a pager
            // position to a real index. With 3 images, position 300 gives index 0, shown as "1/3",
            // and position 304 gives index 1, shown as "2/3".
            current_vp = position % bannarData.size();
            bannerPoint.setText((current_vp + 1) + "/" + bannarData.size());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void getPointView() {
        // Builds a new list of views each time, one ImageView per URL. The loop's final copy of
        // the index lets each click handler open its own image.
        views = new ArrayList<>();
        //默认显示第一张banner的页码
        if (bannarData != null) {
            for (int i = 0; i < bannarData.size(); i++) {
                final int position = i;//banner条点击参数
                ImageView bannerIv = new ImageView(activity);
                bannerIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);
                bannerIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Creates the app's file directory before opening the full-screen viewer,
                        // which receives the tapped image URL.
                        File photoFile = new File(MApplication.filePath);
                        if (!photoFile.exists()) {
                            photoFile.mkdirs();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("imagePath", bannarData.get(position));
                        startActivity(ShowImageActivity.class, bundle);
                    }
                });
                views.add(bannerIv);
            }
            // Sets the counter directly because onPageSelected is not guaranteed to fire for the
            // starting page.
            bannerPoint.setText(1 + "/" + bannarData.size());
        }
        if (views != null && views.size() > 1) {
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
            // Starting at size × 100 leaves many pages on both sides, so the user can swipe
            // backward as well as forward. With 3 images the start is 300, and 300 % 3 = 0 points
            // at the first image.
            bannerPager.setCurrentItem(views.size() * 100);
        } else if (views != null && views.size() == 1) {
            // A single image gets no rotation: both flags are set and pending messages are
            // cleared, so neither the handler nor onResume starts scrolling again.
            isStop = true;
            isOneTrue = true;
            bannerPager.setCurrentItem(0);
            mHandler.removeCallbacksAndMessages(null);
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
        }
    }

    private void getDetailData() {
        //网络判断
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("candiID", idStr);
            OkGo.post(jnqzPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                // The parsed response object is serialised back to JSON text with
                                // Gson so org.json can read fields by name.
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                // Only msg "ok" together with stat "1" counts as success.
                                // getString throws for a missing key; the catch then only logs it,
                                // and any views already set keep their new text.
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    // The list is replaced on every successful load, so images
                                    // from an earlier response never mix with new ones.
                                    bannarData = new ArrayList<>();
                                    content.setText(jsonObject.getString("title"));
                                    money.setText(jsonObject.getString("bala"));
                                    userName.setText(jsonObject.getString("name"));
                                    userPhone.setText(jsonObject.getString("phone"));
                                    introduce.setText(jsonObject.getString("note"));
                                    phoneStr = jsonObject.getString("regphone");
                                    String timeStr = jsonObject.getString("createdate");
                                    // Keeps at most the first 10 characters, so a 19-character
                                    // timestamp shows only its first 10. The "发布：" prefix added
                                    // here is stripped again by putCollectData.
                                    time.setText("发布：" + (timeStr.length() > 10 ? timeStr.substring(0, 10) : timeStr));
                                    CharSequence text = introduce.getText();
                                    // When the displayed text is Spannable, each URLSpan is
                                    // swapped for a ZZURLSpan over the same start and end range.
                                    // clearSpans on the copy removes every other span type as
                                    // well.
                                    if (text instanceof Spannable) {
                                        int end = text.length();
                                        Spannable sp = (Spannable) introduce.getText();
                                        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                                        SpannableStringBuilder style = new SpannableStringBuilder(text);
                                        style.clearSpans();//should clear old spans
                                        for (URLSpan url : urls) {
                                            ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());
                                            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                        }
                                        introduce.setText(style);
                                    }
                                    // A missing or empty image list hides the whole banner area
                                    // and cancels any pending rotation messages.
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

    private void putCollectData() {
        //网络判断
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The staff id is read from the "GCCEO" preference file under "userId"; if no value is
            // stored, an empty string is sent.
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            // Every field is read back from the views instead of the response, so a bookmark made
            // before the detail load sends whatever the views hold at that moment.
            params.put("title", content.getText().toString());
            params.put("name", userName.getText().toString());
            params.put("note", introduce.getText().toString());
            params.put("createdate", time.getText().toString().replace("发布：", ""));
            // The record id is sent as empiricalID with type fixed to "1".
            params.put("empiricalID", idStr);
            params.put("type", "1");
            OkGo.post(collectPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // The submit dialog opened here is closed in both onSuccess and
                            // onError, so it is not left on screen after a reply or a network
                            // error.
                            dialogUtil.showSubmitDialog();
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                //判断请求数据的结果
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                    ToastUtil.showMessage(activity, "该信息收藏成功");
                                    activityFinish();
                                } else {
                                    ToastUtil.showMessage(activity, "该信息收藏失败！");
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always goes through activityFinish and returns true, so the superclass never
            // sees it; all other keys fall through to super.onKeyDown.
            case KeyEvent.KEYCODE_BACK:
                activityFinish();
                break;
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces the default link span so that tapping a link always opens it with an ACTION_VIEW
     * intent.
     */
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
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
