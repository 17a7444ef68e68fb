/*
 * Shows the detail screen for one material item, identified by an "id" extra, by posting that id
 * to the server and filling text views and an image carousel from the JSON reply. getDetailData
 * parses the reply, fills bannarData with the image URLs and hands them to getPointView, which
 * builds one ImageView per URL for the ViewPager. CustomHandler auto-advances the pager every
 * bannerTime milliseconds while isStop is false; onStop and onDestroy halt that loop, and onResume
 * restarts it unless isOneTrue marks a single-image carousel. The buttons open the dialer or
 * messaging app, open ChatActivity, or post the shown fields to the collect endpoint, which closes
 * the screen on success.
 */
package com.obronia.gcceo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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

/**
 * Describe: 材料详情
 */
public class ClscDetailActivity extends SuperActivity {

    /**
     * Delay in milliseconds between automatic page advances; each handled START_AUTO message
     * schedules the next one after this interval.
     */
    private static long bannerTime = 5000;//轮播图闪烁时间
    private static final int START_AUTO = 0x01;
    /**
     * When true, the handler ignores START_AUTO without moving the pager or rescheduling, so the
     * auto-scroll chain ends at the next pending message.
     */
    private boolean isStop;
    /**
     * Created with a weak reference to this activity, so pending delayed messages do not keep a
     * finished activity reachable.
     */
    private CustomHandler mHandler = new CustomHandler(this);

    /**
     * The View
     **/
    private LinearLayout backBtn;
    private TextView title;
    private FrameLayout adLayout;
    private ViewPager bannerPager;
    /**
     * One ImageView per banner URL, rebuilt from scratch by each getPointView call.
     */
    private List<View> views;
    /**
     * Shows the carousel position as "current/total", for example "1/3".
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
     * Data
     **/
    private List<String> bannarData;
    /**
     * Sent as "stuffID" in the detail request and as "empiricalID" in the collect request; null if
     * the intent carried no extras.
     */
    private String idStr = null;
    /**
     * The "regphone" value of the reply, passed to ChatActivity as "userId"; it is separate from
     * the phone number shown on screen.
     */
    private String phoneStr = null;

    /**
     * Functional statement
     **/
    private boolean isOneTrue;
    private DisplayImageOptions options;

    /**
     * Request code passed with the storage permission request.
     */
    private final int ACCESS_FILE = 0X7F;//存储权限请求码

    @Override
    public void onResume() {
        super.onResume();
        // Any pending START_AUTO is removed before a new one is queued, so repeated resumes keep a
        // single timer chain instead of stacking several that would skip pages.
        if (!isOneTrue) {
            isStop = false;
            mHandler.removeMessages(START_AUTO);
            mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the flag is set here; an already queued message still arrives but stops the loop,
        // and onResume starts it again.
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        // Clears every pending message so the handler does nothing after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    //Layout
    @Override
    protected int getLayoutId() {
        return R.layout.activity_clsc_detail;
    }

    //Data
    @Override
    protected void initData() {
        super.initData();
        //初始化ImageLoader
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.banner_no_data)
                .showImageForEmptyUri(R.mipmap.banner_no_data)
                .showImageOnFail(R.mipmap.banner_no_data)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Extras may be absent, in which case idStr stays null and is sent that way.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            idStr = bundle.getString("id");
        }
    }

    //Init View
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

    //Code　Logic
    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("材料详情");
        backBtn.setVisibility(View.VISIBLE);
        getDetailData();
        getPersimmions();
    }

    //SetListener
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

    //获取权限
    @TargetApi(android.os.Build.VERSION_CODES.M)
    private void getPersimmions() {
        // Runtime permission checks exist only from API 23 (M); on older versions nothing is
        // requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            //读内存权限
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            //写内存权限
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            //挂载、反挂载权限
            if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            }
            //检测是否有权限需要申请
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_FILE);
            }
        }
    }

    //回调写入内存
    @TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Functional statement
     */
    //拨打电话
    private void callPhone(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        activity.startActivity(intent);
    }

    //发送短信
    private void sendSms(String phone) {
        // An "smsto:" URI opens a messaging app addressed to the number.
        Uri smsToUri = Uri.parse("smsto:" + phone);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        startActivity(intent);
    }

    //检测本地是否存在轮播图片文件夹,不存在就创建
    private void getPointView() {
        views = new ArrayList<>();
        if (bannarData != null) {
            for (int i = 0; i < bannarData.size(); i++) {
                // A final copy of the loop index, so each click listener opens the URL of its own
                // image.
                final int position = i;
                ImageView bannerIv = new ImageView(activity);
                bannerIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);
                bannerIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Makes sure the directory at MApplication.filePath exists before
                        // ShowImageActivity is opened with this image's URL.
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
            // The counter starts at the first image, for example "1/4" for four URLs.
            bannerPoint.setText("1/" + bannarData.size());
        }

        // With two or more images the pager starts at size * 100, for example page 300 for three
        // images, which onPageSelected maps back to image 0 because 300 % 3 = 0.
        if (views != null && views.size() > 1) {
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
            bannerPager.setCurrentItem(views.size() * 100);//设置无限循环(简便的伪无限循环)
        } else if (views != null && views.size() == 1) {//当轮播图只有一张的时候，不需要自动轮循
            // A single image needs no rotation: auto-scroll is stopped, its messages cleared, and
            // isOneTrue keeps onResume from restarting it.
            isStop = true;
            isOneTrue = true;
            bannerPager.setCurrentItem(0);
            mHandler.removeCallbacksAndMessages(null);
            bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
        }
    }

    //获取材料详情
    private void getDetailData() {
        // Without a network, the network dialog is shown and no request is made.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("stuffID", idStr);
            OkGo.<Object>post(clscPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object object, Call call, Response response) {
                    try {
                        // The reply object is turned back into JSON text with Gson and reparsed,
                        // so fields can be read by key; a missing key throws, the catch below only
                        // logs it, and views not yet filled stay as they were.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(object));
                        // A reply counts as successful only when "msg" is "ok" and "stat" is "1";
                        // anything else just shows a failure toast.
                        if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            bannarData = new ArrayList<>();
                            content.setText(jsonObject.getString("title"));
                            money.setText(jsonObject.getString("bala"));
                            userName.setText(jsonObject.getString("name"));
                            userPhone.setText(jsonObject.getString("phone"));
                            introduce.setText(jsonObject.getString("note"));
                            phoneStr = jsonObject.getString("regphone");
                            String timeStr = jsonObject.getString("createdate");
                            // Shows only the first 10 characters of "createdate", so a
                            // 19-character timestamp keeps just its leading 10; shorter strings
                            // are shown whole. The prefix added here is stripped again in
                            // putCollectData.
                            time.setText("发布：" + (timeStr.length() > 10 ? timeStr.substring(0, 10) : timeStr));
                            //使内容中的网址可用
                            CharSequence text = content.getText();
                            if (text instanceof Spannable) {
                                int end = text.length();
                                Spannable sp = (Spannable) content.getText();
                                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                                // The copy keeps the characters, and clearSpans drops all old
                                // spans, so only the new spans, placed at each original span's
                                // start and end, remain.
                                SpannableStringBuilder style = new SpannableStringBuilder(text);
                                style.clearSpans();//should clear old spans
                                for (URLSpan url : urls) {
                                    ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());
                                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                                content.setText(style);
                            }
                            // A non-empty image list builds the carousel; an empty or absent one
                            // hides the whole ad area and stops auto-scroll.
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

    //添加到收藏
    private void putCollectData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The user id is read from the "GCCEO" preferences under "userId", with an empty
            // string as the default.
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("title", content.getText().toString());
            params.put("name", userName.getText().toString());
            params.put("note", introduce.getText().toString());
            // Strips the display prefix so only the date text is sent.
            params.put("createdate", time.getText().toString().replace("发布：", ""));
            params.put("empiricalID", idStr);
            params.put("type", "2");
            OkGo.<Object>post(collectPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The submit dialog opened here is closed in both onSuccess and onError.
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object object, Call call, Response response) {
                    dialogUtil.closeDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(object));
                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                            ToastUtil.showMessage(activity, "该信息收藏成功");
                            // A successful collect closes this screen.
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

    /**
     * Listener
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both btn_call_phone and ll_call dial the number currently shown in userPhone,
            // trimmed; btn_send_sms texts the same number.
            switch (view.getId()) {
                case R.id.btn_call_phone://拨打电话
                    callPhone(userPhone.getText().toString().trim());
                    break;
                case R.id.btn_send_sms://发送短信
                    sendSms(userPhone.getText().toString().trim());
                    break;
                case R.id.ll_call://电话
                    callPhone(userPhone.getText().toString().trim());
                    break;
                case R.id.ll_chat://即时聊天
                    Bundle bundle = new Bundle();
                    // Chat is keyed by regphone rather than the displayed phone; before the detail
                    // reply arrives this is null.
                    bundle.putString("userId", phoneStr);
                    bundle.putString("userName", userName.getText().toString());
                    startActivity(ChatActivity.class, bundle);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                case R.id.ll_collect://收藏
                    putCollectData();
                    break;
                case R.id.btn_back:
                    activityFinish();
                    break;
                default:
                    break;
            }
        }
    };

    //ViewPager滑动List
    private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Maps the pager's position to an image index, for example position 302 with three
            // images gives 302 % 3 = 2, shown as "3/3".
            current_vp = position % bannarData.size();
            bannerPoint.setText((current_vp + 1) + "/" + bannarData.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Image index of the selected page, set in onPageSelected.
     */
    private int current_vp;//轮播好的当前位置

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always goes through activityFinish.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activityFinish();
                break;
            default:
                break;
        }
        // Returning true for the back key consumes it, so the default back handling in super never
        // runs; other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    //静态内部类Handler
    private static class CustomHandler extends Handler {
        /**
         * Weak, so queued messages do not keep the activity alive.
         */
        private final WeakReference<ClscDetailActivity> mClscAct;

        private CustomHandler(ClscDetailActivity clscAct) {
            mClscAct = new WeakReference<ClscDetailActivity>(clscAct);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_AUTO:
                    // Moves one page forward and queues the next step; the loop runs until isStop
                    // is set or the messages are removed.
                    if (!mClscAct.get().isStop) {
                        mClscAct.get().bannerPager.setCurrentItem(mClscAct.get().bannerPager.getCurrentItem() + 1);
                        mClscAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Endpoint URLs are built from MApplication.serverURL when the activity instance is created.
     */
    private String clscPath = MApplication.serverURL + "stuff/stuffinfo";
    private String collectPath = MApplication.serverURL + "collect/addcollect";

    //URLSpan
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
