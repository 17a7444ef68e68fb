/*
 * Shows one job posting. It sends the posting id from the launching intent to the detail endpoint,
 * fills the text views from the JSON reply, and builds an image banner from the reply's "list"
 * array. The banner advances on its own through CustomHandler, which reposts START_AUTO every
 * bannerTime milliseconds for as long as isStop is false. onResume, onStop, onDestroy and the
 * banner setup switch that flag, and isOneTrue stops onResume from restarting the loop when there
 * is only one image. The buttons dial or text the shown phone number, open a chat with the
 * poster's registered phone, or send the posting to the collect endpoint. Links in the
 * introduction are rebuilt as ZZURLSpan so that tapping one opens a view intent.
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

//招聘详情
public class GwzpDetailActivity extends SuperActivity {
    //文件读写权限的请求码
    private final int ACCESS_FILE = 127;
    /**
     *  banner自动轮播的时间间隔
     */
    private static long bannerTime = 5000;
    /**
     * banner自动轮播
     */
    private final static int START_AUTO = 1;

    /**
     *  界面UI
     */
    private LinearLayout backBtn;
    private TextView title;
    /**
     * The frame that holds the banner; it is hidden when the reply has no images.
     */
    private FrameLayout adLayout;
    private ViewPager bannerPager;
    /**
     * Shows the banner position as "current/total", for example "2/3".
     */
    private TextView bannerPoint;
    private TextView content;
    private TextView time;
    private TextView money;
    private TextView userName;
    private TextView userPhone;
    private ImageButton callPhone;
    private ImageButton sendSms;
    private TextView introduce;
    private LinearLayout callBtn;
    private LinearLayout chatBtn;
    private LinearLayout collectBtn;
    /**
     * 图片加载
     */
    private DisplayImageOptions options;
    /**
     * Banner 相关数据
     */
    private List<View> views;
    /**
     * bannarData holds the image URLs from the reply's "list" array, and views holds one ImageView
     * per URL in the same order, so one index picks the same image in both.
     */
    private List<String> bannarData;
    /**
     * The zero-based image index of the selected page, worked out by onPageSelected.
     */
    private int current_vp;
    /**
     * Created with the activity, so the autoplay loop and the cleanup in onDestroy both go through
     * this one handler.
     */
    private CustomHandler mHandler = new CustomHandler(this);
    /**
     * While true, a START_AUTO message still arrives but does not advance the page or schedule the
     * next message, so the loop ends.
     */
    private boolean isStop;
    /**
     * Set only when exactly one image exists, so that onResume leaves autoplay off.
     */
    private boolean isOneTrue;
    /**
     * 传递得数据
     */
    private String idStr = null;
    /**
     * Filled from "regphone" in the detail reply and passed as userId to the chat screen; it stays
     * null until the detail loads.
     */
    private String phoneStr = null;
    /**
     * 招聘详情接口
     * 收藏
     */
    private String gwzpPath = MApplication.serverURL + "post/postinfo";
    /**
     * Both endpoint URLs are built from MApplication.serverURL when the activity object is
     * created.
     */
    private String collectPath = MApplication.serverURL + "collect/addcollect";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gwzp_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        //图片显示
        options = new DisplayImageOptions
                .Builder()
                .showImageOnLoading(R.mipmap.banner_no_data)            // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.banner_no_data)        // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.banner_no_data)            // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                            // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)                    // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)        // 设置图片的解码类型
                .build();                                    // 构建完成

        // When the intent has no extras, idStr stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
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
        // The detail request runs asynchronously, so the permission request below starts without
        // waiting for it.
        title.setText("招聘详情");
        backBtn.setVisibility(View.VISIBLE);
        getDetailData();
        getPersimmions();
    }

    /**
     * All buttons share the one mBtnClick listener, which tells them apart by view id.
     */
    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        callPhone.setOnClickListener(mBtnClick);
        sendSms.setOnClickListener(mBtnClick);
        callBtn.setOnClickListener(mBtnClick);
        chatBtn.setOnClickListener(mBtnClick);
        collectBtn.setOnClickListener(mBtnClick);
        // The page listener keeps the "n/total" indicator in step with swipes and with autoplay.
        bannerPager.addOnPageChangeListener(bannerChange);
    }

    /**
     * 权限获取
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        // Runtime permission checks apply only from Android 6.0; earlier versions grant these
        // permissions at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            }
            // Only permissions not yet granted are requested, and no dialog appears when all are
            // already held.
            if (permissions.size() > 0) {
                // The result comes back in onRequestPermissionsResult with request code
                // ACCESS_FILE (127).
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_FILE);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result goes only to the base class; this screen does nothing different whether the
        // permissions are granted or denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 电话
     */
    private void callPhone(String str) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // it needs no call permission. intent is a field inherited from the base class.
        intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + str));
        activity.startActivity(intent);
    }

    /**
     * 短信
     */
    private void sendSms(String str) {
        // An smsto: URI with ACTION_SENDTO opens a messaging app with the number as the recipient.
        Uri smsToUri = Uri.parse("smsto:" + str);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        startActivity(intent);
    }

    /**
     * Banner 图片及页码指示
     */
    private void getPointView() {
        // The page list is rebuilt on every call. When bannarData is null it stays empty, and
        // neither adapter branch below runs.
        views = new ArrayList<View>();
        if (bannarData != null) {
            for (int i = 0; i < bannarData.size(); i++) {
                // The click listener needs a final copy of the loop index to know which URL to
                // open.
                final int position = i;//防止 用到 i
                //轮播图片
                ImageView bannerIv = new ImageView(activity);
                bannerIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image loads asynchronously; banner_no_data from options is shown while it
                // loads, when the URL is empty and when loading fails.
                ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);

                bannerIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Creates the MApplication.filePath directory if it is missing, before the
                        // image viewer opens.
                        File file = new File(MApplication.filePath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("imagePath", bannarData.get(position));
                        // The tapped image's URL goes to ShowImageActivity under the key
                        // "imagePath".
                        startActivity(ShowImageActivity.class, bundle);
                    }
                });
                views.add(bannerIv);
            }
            // The indicator starts at the first image, for example "1/3".
            bannerPoint.setText("1/" + bannarData.size());
        }

        //判断Banner adapter是否要设置滑动
        if (views != null && views.size() > 1) {
            // With two or more images, paging starts at views.size()*100, a multiple of the image
            // count, so onPageSelected maps it to index 0. For example, with 3 images the pager
            // starts on page 300, and 300 % 3 = 0, which shows "1/3".
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
            bannerPager.setCurrentItem(views.size() * 100);
        } else if (views != null && views.size() == 1) {
            // With a single image, autoplay is turned off, isOneTrue keeps onResume from turning
            // it back on, and any START_AUTO already queued is dropped.
            isStop = true;
            isOneTrue = true;
            bannerPager.setCurrentItem(0);
            mHandler.removeCallbacksAndMessages(null);
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
        }
    }

    /**
     * 招聘详情
     */
    private void getDetailData() {
        // When offline, no request is sent and the network dialog is shown instead.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("postID", idStr);

            // The posting id goes as postID, and JsonCallback hands the reply back as a generic
            // Object.
            OkGo.<Object>post(gwzpPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object data, Call call, Response response) {
                            try {
                                //json转字符
                                JSONObject jsObj = new JSONObject(new Gson().toJson(data));
                                // Success needs both msg "ok" and stat "1". getString throws when
                                // a key is missing; the catch below only prints that, and views
                                // already set keep their new text.
                                if ("ok".equals(jsObj.getString("msg")) && "1".equals(jsObj.getString("stat"))) {
                                    //------------------------------------------------------------------
                                    JSONArray jsArray = jsObj.getJSONArray("list");
                                    // A fresh URL list is made for each successful reply, before
                                    // the images are read.
                                    bannarData = new ArrayList<String>();

                                    content.setText(jsObj.getString("title"));
                                    money.setText(jsObj.getString("bala"));
                                    userName.setText(jsObj.getString("name"));
                                    userPhone.setText(jsObj.getString("phone"));
                                    introduce.setText(jsObj.getString("note"));
                                    phoneStr = jsObj.getString("regphone");
                                    String timeStr = jsObj.getString("createdate");
                                    // Only the first 10 characters of createdate are shown; a
                                    // 19-character value is cut to 10, and shorter values are
                                    // shown whole. putCollectData strips the "发布：" prefix again.
                                    time.setText("发布：" + (timeStr.length() > 10 ? timeStr.substring(0, 10) : timeStr));

                                    CharSequence text = introduce.getText();
                                    // Only text held as a Spannable can carry URLSpan links, so
                                    // plain text is left as it is.
                                    if (text instanceof Spannable) {
                                        int end = text.length();
                                        Spannable sp = (Spannable) introduce.getText();
                                        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                                        SpannableStringBuilder style = new SpannableStringBuilder(text);
                                        // clearSpans removes every span, including the original
                                        // URLSpans, so the loop leaves only ZZURLSpans at the same
                                        // start and end offsets read from sp.
                                        style.clearSpans();
                                        for (URLSpan url : urls) {
                                            ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());
                                            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                        }
                                        introduce.setText(style);
                                    }
                                    //------------------------------------------------------------------
                                    if (jsArray != null && jsArray.length() > 0) {
                                        for (int i = 0; i < jsArray.length(); i++) {
                                            bannarData.add(jsArray.getJSONObject(i).getString("url"));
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
                            // On a network failure the user only sees a toast; the views keep
                            // their layout defaults.
                            ToastUtil.showMessage(activity, "网络异常！");
                        }
                    });

        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 收藏数据
     */
    private void putCollectData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // staffID is read from the "GCCEO" preferences under "userId", and is an empty string
            // when no value is stored.
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("title", content.getText().toString());
            params.put("name", userName.getText().toString());
            params.put("note", introduce.getText().toString());
            // Removes the display prefix added in getDetailData, so that only the date part is
            // sent.
            params.put("createdate", time.getText().toString().replace("发布：", ""));
            params.put("empiricalID", idStr);
            // The posting id goes as empiricalID, together with a fixed type "4".
            params.put("type", "4");

            OkGo.<Object>post(collectPath)
                    .params(params)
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
                                JSONObject jsObj = new JSONObject(new Gson().toJson(data));
                                // get() returns the raw values, so they match only when they are
                                // the strings "ok" and "1"; a numeric stat of 1 would not equal
                                // "1".
                                if ("ok".equals(jsObj.get("msg")) && "1".equals(jsObj.get("stat"))) {
                                    ToastUtil.showMessage(activity, "该信息收藏成功");
                                    // The screen closes after a successful collect.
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

    //用户点击事件
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.btn_call_phone:
                // The phone button and the call row share this case, and both dial the number
                // shown in userPhone (the "phone" field), not phoneStr.
                case R.id.ll_call:
                    callPhone(userPhone.getText().toString().trim());
                    break;

                case R.id.btn_send_sms:
                    sendSms(userPhone.getText().toString().trim());
                    break;

                case R.id.ll_chat:
                    //将id传递到聊天界面
                    Bundle bundle = new Bundle();
                    // The chat is keyed by phoneStr, the registered phone from the reply, which is
                    // null if the detail has not loaded.
                    bundle.putString("userId", phoneStr);
                    bundle.putString("userName", userName.getText().toString());
                    startActivity(ChatActivity.class, bundle);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;

                case R.id.ll_collect:
                    putCollectData();
                    break;
            }
        }
    };

    /*****************************************************************************************************************/
    /****************************************************Banner轮播****************************************************/

    private static class CustomHandler extends Handler {
        /**
         * The weak reference lets the activity be garbage-collected while START_AUTO messages are
         * still queued.
         */
        private final WeakReference<GwzpDetailActivity> mGwzpAct;

        private CustomHandler(GwzpDetailActivity gwzpAct) {
            mGwzpAct = new WeakReference<GwzpDetailActivity>(gwzpAct);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //banner自动轮播
                case START_AUTO:
                    // Each message moves the pager one page forward and queues the next one, so a
                    // single message in flight keeps the loop running.
                    if (!mGwzpAct.get().isStop) {
                        mGwzpAct.get().bannerPager.setCurrentItem(mGwzpAct.get().bannerPager.getCurrentItem() + 1);
                        mGwzpAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
                    }
                    break;
            }
        }
    }

    /**
     * Banner轮播 页面改变状态
     */
    private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Maps the large adapter position to an image index. For example, page 301 with 3
            // images gives 301 % 3 = 1, shown as "2/3".
            current_vp = position % bannarData.size();
            bannerPoint.setText((current_vp + 1) + "/" + bannarData.size());
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Restarts autoplay unless there is only one image. Any queued START_AUTO is removed
        // first, so that repeated resumes do not start two loops.
        if (!isOneTrue) {
            isStop = false;
            mHandler.removeMessages(START_AUTO);
            mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This only stops rescheduling; a message already queued is still delivered but does
        // nothing.
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        // Clears every queued message so that the handler does not act after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 点击返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through activityFinish instead of the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Returns true for the back key to mark it as consumed; any other key gets the base
        // class's result.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /****************************************************************************************************************/
    /**
     * 可点击的URLSpan实现
     */
    private class ZZURLSpan extends ClickableSpan {
        /**
         * Not final: a "www" address is rewritten with a scheme on the first click and kept that
         * way.
         */
        private String mUrl;

        ZZURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            //处理事件
            if ("www".equals(mUrl.subSequence(0, 3))) {
                mUrl = "http://" + mUrl;
            }
            Uri uri = Uri.parse(mUrl);
            // ACTION_VIEW with the web URI hands the link to whatever app handles it, usually a
            // browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
    /***********************************************************************************************************/
}
