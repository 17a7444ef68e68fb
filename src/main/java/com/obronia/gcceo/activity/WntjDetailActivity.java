/*
 * Shows the detail screen for one item, looked up by the "id" extra. getDetailData posts that id
 * as stuffID to the stuffinfo endpoint, fills the text views from the JSON reply and passes the
 * reply's image URLs to getPointView, which builds a looping banner. Auto-scroll runs as a Handler
 * message chain: each START_AUTO message advances one page and re-posts itself every bannerTime ms
 * while isStop is false. onResume starts the chain; onStop, onDestroy and the one-image and
 * no-image cases stop it. initData must run before getDetailData, because the request reads idStr.
 */
package com.obronia.gcceo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
 * 推荐人信息 Detail
 */

public class WntjDetailActivity extends SuperActivity {
    private TextView title,content,time,money,userName,userPhone,introduce,bannerPoint;
    private LinearLayout backBtn,callBtn,chatBtn,collect;
    private ImageButton callPhone,sendSms;
    private FrameLayout adLayout;
    private List<String> bannarData;
    private List<View> views;
    //Banner循环滚动
    private final static int START_AUTO = 1;
    /**
     * Delay in milliseconds between automatic page advances. It is static, so every instance of
     * this screen shares it.
     */
    private static long bannerTime = 5000;
    /**
     * Checked by the handler on each tick; once true, the chain ends because the next message is
     * not posted.
     */
    private boolean isStop;
    /**
     * Banner index reduced to the range 0..N-1, where N is the number of images.
     */
    private int current_vp;
    /**
     * Set when exactly one image is shown, so onResume no longer restarts auto-scroll for this
     * screen.
     */
    private boolean isOneTrue;
    private CustomHandler mHandler = new CustomHandler(this);
    private DisplayImageOptions options;
    private ViewPager bannerPager;
    /**
     * idStr stays null when the intent has no extras. phoneStr holds the reply's "regphone" and
     * stays null until a successful response.
     */
    private String idStr = null,phoneStr = null;
    private String clscPath = MApplication.serverURL + "stuff/stuffinfo";

    /**
     * Holds the activity through a WeakReference, so delayed messages still in the queue do not
     * keep a finished activity reachable.
     */
    private static class CustomHandler extends Handler {
        private final WeakReference<WntjDetailActivity> mWntjAct;
        private CustomHandler(WntjDetailActivity wntjAct) {
            mWntjAct = new WeakReference<WntjDetailActivity>(wntjAct);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 当得到开启自动滚动的消息时，执行滚动操作
                case START_AUTO:
                    // Each tick moves one page forward and schedules exactly one follow-up, so a
                    // single chain keeps exactly one message pending.
                    if (!mWntjAct.get().isStop) {
                        mWntjAct.get().bannerPager.setCurrentItem(mWntjAct.get().bannerPager.getCurrentItem() + 1);
                        mWntjAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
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
        if (!isOneTrue) {
            // 页面每次重新显示时，开启自动滚动
            isStop = false;
            // onStop only sets the flag and leaves the pending message queued. If the screen
            // resumes before that message fires, removing it here keeps two chains from running at
            // double speed.
            mHandler.removeMessages(START_AUTO);
            mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // 停止自动滚动
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止自动滚动
        isStop = true;
        // Passing null clears every pending message and callback on this handler, not just
        // START_AUTO.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wntj_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        // 创建DisplayImageOptions对象
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.banner_no_data) // 在ImageView加载过程中显示图片
                .showImageForEmptyUri(R.mipmap.banner_no_data) // image连接地址为空时
                .showImageOnFail(R.mipmap.banner_no_data) // image加载失败
                .cacheInMemory(true) // 加载图片时会在内存中加载缓存
                .cacheOnDisk(true) // 加载图片时会在磁盘中加载缓存
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
                .build();
        // The item id arrives as the String extra "id"; getDetailData sends it as the stuffID
        // parameter.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){idStr = bundle.getString("id");}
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
        collect = (LinearLayout) findViewById(R.id.ll_collect);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("推荐详情");
        backBtn.setVisibility(View.VISIBLE);
        // Runs after the views are bound, because the success callback writes into them.
        getDetailData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        callPhone.setOnClickListener(mBtnClick);
        sendSms.setOnClickListener(mBtnClick);
        callBtn.setOnClickListener(mBtnClick);
        chatBtn.setOnClickListener(mBtnClick);
        collect.setOnClickListener(mBtnClick);
        bannerPager.addOnPageChangeListener(bannerChange);
    }

    /**
     * Dispatches by view id. The small call button and the call bar both dial the same number.
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.btn_call_phone:
                    // Uses the number as displayed, so a tap before the reply arrives dials with
                    // an empty "tel:" URI.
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
                    // The chat screen receives the registration phone (regphone), not the contact
                    // phone shown on screen.
                    bundle.putString("userId",phoneStr);
                    bundle.putString("userName",userName.getText().toString());
                    startActivity(ChatActivity.class, bundle);
                    WntjDetailActivity.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                case R.id.ll_collect:
                    ToastUtil.showMessage(activity,"该信息添加收藏成功");
                    break;
                default:
                    break;
            }
        }
    };

    private void callPhone(String phoneStr){
        // Reuses the inherited intent field. ACTION_DIAL only opens the dialer with the number
        // filled in; it does not place the call.
        intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneStr));
        activity.startActivity(intent);
    }

    private void sendSms(String phoneStr){
        // With an smsto: URI, ACTION_SENDTO opens a messaging app addressed to that number.
        Uri uri = Uri.parse("smsto:" + phoneStr);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(sendIntent);
    }

    /**
     * Builds one center-cropped ImageView per banner URL, loaded through ImageLoader with the
     * placeholder options from initData. Tapping an image makes sure the MApplication.filePath
     * directory exists, then opens ShowImageActivity with that image's URL.
     */
    private void getPointView() {
        views = new ArrayList<>();
        if (bannarData != null) {
            for (int i = 0; i < bannarData.size(); i++) {
                // A final copy of the index, so each click listener keeps its own image position.
                final int position = i;
                ImageView bannerIv = new ImageView(activity);
                // 设置显示图片
                bannerIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);
                bannerIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

            // Resets the counter to the first image, e.g. "1/3" for three URLs.
            bannerPoint.setText("1/" + bannarData.size());
        }
        // With several images the pager starts at size*100. For example, with 3 images it starts
        // at 300, and onPageSelected maps 300 % 3 = 0 to "1/3"; the high start also leaves many
        // pages for swiping backward.
        if (views != null && views.size() > 1) {
            bannerPager.setAdapter(new BannerVpAdapter(views,bannerPager));
            // 设置一个在中间适当的值 (views.size() * 100) % views.size() 可以确保拿到位置 (0)
            bannerPager.setCurrentItem(views.size() * 100);
        }else if (views != null && views.size() == 1) {
            // 设置自动滚动停止
            isStop = true;
            // A single image does not scroll. The flag stops any running chain and also stops
            // onResume from starting a new one.
            isOneTrue = true;
            bannerPager.setCurrentItem(0);
            // 移除消息通道
            mHandler.removeCallbacksAndMessages(null);
            bannerPager.setAdapter(new BannerVpAdapter(views,bannerPager));
        }
    }

    private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // 小标志
            current_vp = position % bannarData.size();
            // Maps the raw pager position to the shown counter. For example, position 301 with 3
            // images gives 301 % 3 = 1, shown as "2/3".
            bannerPoint.setText( (current_vp + 1) + "/" + bannarData.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Runs only when the network check passes; otherwise it shows the no-network dialog and sends
     * no request.
     */
    private void getDetailData(){
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("stuffID", idStr);
            OkGo.post(clscPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object responseData, Call call, Response response) {
                    try {
                        // Gson turns the parsed response object back into a JSON string, so
                        // org.json can read its fields by name.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                        // Success needs msg "ok" and stat "1". A missing key makes getString
                        // throw, and the catch below only prints the stack trace, so the screen
                        // stays partly filled.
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
                            // Keeps at most the first 10 characters of createdate. A 19-character
                            // timestamp is cut to 10; a shorter string is shown whole.
                            time.setText("发布：" + (timeStr.length() > 10 ? timeStr.substring(0,10) : timeStr));
                            // The link rewrite runs only when the TextView's text is Spannable,
                            // which is the case when the TextView has turned URLs in the note into
                            // URLSpans.
                            CharSequence text=introduce.getText();
                            if(text instanceof Spannable){
                                int end=text.length();//获得长度
                                Spannable sp=(Spannable)introduce.getText();
                                // Copies the text, strips all spans, then puts a ZZURLSpan over
                                // each original link range, so link taps go through
                                // ZZURLSpan.onClick.
                                URLSpan[] urls=sp.getSpans(0, end, URLSpan.class);
                                SpannableStringBuilder style=new SpannableStringBuilder(text);
                                style.clearSpans();//去除已有的所有的样式
                                for(URLSpan url:urls){
                                    //这里使用了自定义的URLSpan
                                    ZZURLSpan myURLSpan=new ZZURLSpan(url.getURL());
                                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                                introduce.setText(style);
                            }
                            // A non-empty "list" fills the banner. An empty list hides the whole
                            // banner area and ends the scroll chain.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    bannarData.add(jsonArray.getJSONObject(i).getString("url"));
                                }
                                getPointView();
                            }else {
                                ToastUtil.showMessage(activity,"暂无宣传图片数据！");
                                //Banner宣传图片无数据时的处理
                                isStop = true;
                                adLayout.setVisibility(View.GONE);
                                mHandler.removeCallbacksAndMessages(null);
                            }
                        } else {
                            ToastUtil.showMessage(activity,"数据加载失败！");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    // Lets the callback base class handle the failure first, then tells the user.
                    super.onError(call, response, e);
                    ToastUtil.showMessage(activity,"网络异常！");
                }
            });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen through activityFinish rather than the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            activityFinish();
        }
        // The back key is reported as handled without calling super; every other key falls through
        // to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * 方法描述：打开浏览器
     */
    private class ZZURLSpan extends ClickableSpan {

        /**
         * The link target taken from the original URLSpan. It is modified in place on the first
         * click.
         */
        private String mUrl;
        ZZURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            if ("www".equals(mUrl.subSequence(0,3))){mUrl = "http://" + mUrl;}
            Uri uri = Uri.parse(mUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
