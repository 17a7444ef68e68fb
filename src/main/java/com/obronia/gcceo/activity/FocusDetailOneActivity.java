/*
 * Shows the details of one followed entry loaded from the server: name, title, phone, a note, an
 * avatar and a rotating image banner, with buttons to dial, text, chat or unfollow. The hooks
 * overridden from SuperActivity split the work: initData reads the intent extras and builds the
 * image options, initView binds the views, initCodeLogic starts the detail request and the
 * permission check, and setListener wires the clicks. A successful detail response fills the text
 * fields and bannarData, and then getPointView builds one page per image. CustomHandler advances
 * the banner by posting START_AUTO to itself every bannerTime ms while isStop is false. onResume
 * starts that chain, and onStop and onDestroy end it.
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

/**
 * 描述：关注页面跳转的关注详情界面
 */

public class FocusDetailOneActivity extends SuperActivity {

    private LinearLayout backBtn;
    private TextView title;

    private ViewPager bannerPager;//广告栏
    private List<View> views;
    private FrameLayout adLayout;
    private TextView bannerPoint;
    /**
     * Chooses the detail endpoint and the id parameter name in getDetailData (0, 1 or 2), and is
     * sent as "type" when unfollowing; it stays 0 when there are no extras or no "type" key, since
     * Bundle.getInt defaults to 0.
     */
    private int typeId = 0;
    /**
     * Taken from the "id" extra; sent as companyID, costID or corpsID for the detail request and
     * as "id" for the unfollow request, and stays null if the extras are missing.
     */
    private String idStr = null;
    private String icoStr = null;
    /**
     * Taken from the "followID" extra and sent unchanged as "followID" in the unfollow request.
     */
    private String followId = null;
    /**
     * Filled from the "regphone" field of the detail response and passed to ChatActivity as
     * "userId", so it is null until that response has arrived.
     */
    private String phoneStr = null;

    private ImageView ico;
    private TextView name;//用户姓名
    private TextView intro;//用户标题

    private TextView userName;
    private TextView userPhone;
    private ImageButton callPhone;//拨打电话
    private ImageButton sendSms;//发送短信
    private TextView introduce;//用户简介
    private LinearLayout callBtn;//拨打电话（底部）
    private LinearLayout chatBtn;//聊天（底部）
    private LinearLayout attention;//取消关注（底部）

    private DisplayImageOptions options;
    private DisplayImageOptions icoOptions;

    /**
     * Delay in milliseconds between banner auto-advance ticks; it is static so the static handler
     * class can read it without an activity reference.
     */
    private static long bannerTime = 5000;//banner轮播响应时间
    /**
     * Zero-based index within bannarData of the selected page, derived from the pager position
     * with a modulo.
     */
    private int current_vp;
    private List<String> bannarData;//广告栏图片数据的集合
    private static final int START_AUTO = 1;
    private boolean isStop;//控制是否停止轮播定时器
    /**
     * Set only by getPointView when there is exactly one image, and never cleared, so onResume
     * stops restarting the rotation for a single picture.
     */
    private boolean isOneTrue = false;//当轮播集合长度为1时，轮播条件为true
    /**
     * Request code passed to requestPermissions, which ties the result callback to this request.
     */
    private final int ACCESS_FILE = 127;//写内存访问

    //接口地址
    private String getFocusPath = MApplication.serverURL;
    /**
     * Fixed unfollow endpoint, unlike getFocusPath, which getDetailData rebuilds for each request.
     */
    private String putFocusPath = MApplication.serverURL +"follow/deletefollow";

    //轮播条的定时器Handler
    private CustomHandler mHandler = new CustomHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_focus_detail_one;
    }

    @Override
    protected void initData() {
        super.initData();
        // Avatar options: the same placeholder is used while loading, for an empty URI and on
        // failure, and RoundedBitmapDisplayer(180) rounds the corners with a 180 px radius.
        icoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_user_nodata) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_user_nodata)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.ic_user_nodata)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)  //是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .displayer(new RoundedBitmapDisplayer(180))//设置成圆角图片
                .build();

        // Banner options match the avatar options except for the banner placeholder and the lack
        // of a rounding displayer.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.banner_no_data) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.banner_no_data)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.banner_no_data)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)  //是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .build();
        // Extras are read only when present; otherwise idStr and followId stay null and typeId
        // stays 0.
        if (getIntent().getExtras() != null){
            idStr = getIntent().getExtras().getString("id");
            followId = getIntent().getExtras().getString("followID");
            typeId = getIntent().getExtras().getInt("type");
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
        attention = (LinearLayout) findViewById(R.id.ll_unattention);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("关注详情");
        backBtn.setVisibility(View.VISIBLE);
        // The detail request is asynchronous, so the permission request below is issued before any
        // detail data arrives.
        getDetailData();
        getPersimmions();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Every button goes through the single mBtnClick listener, which dispatches on the view
        // id.
        backBtn.setOnClickListener(mBtnClick);
        callPhone.setOnClickListener(mBtnClick);
        sendSms.setOnClickListener(mBtnClick);
        callBtn.setOnClickListener(mBtnClick);
        chatBtn.setOnClickListener(mBtnClick);
        attention.setOnClickListener(mBtnClick);
        bannerPager.addOnPageChangeListener(bannerChange);
    }

    //按钮点击监听
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_back:
                    activityFinish();
                    break;
                // The bottom call bar and the round call button fall through to the same dial
                // action.
                case R.id.ll_call:
                case R.id.btn_call_phone:
                    // Uses the number currently shown in userPhone, which getDetailData fills from
                    // the "phone" field, rather than phoneStr.
                    callPhone(userPhone.getText().toString().trim());
                    break;
                case R.id.btn_send_sms:
                    sendSms(userPhone.getText().toString().trim());
                    break;
                case R.id.ll_chat:
                    Bundle bundle = new Bundle();
                    // phoneStr comes from "regphone", not "phone", so chat uses a different field
                    // than dial and SMS, and it is null if the detail has not loaded.
                    bundle.putString("userId",phoneStr);
                    bundle.putString("userName",userName.getText().toString());
                    startActivity(ChatActivity.class,bundle);
                    overridePendingTransition(R.anim.left_in,R.anim.left_out);
                    break;
                case R.id.ll_unattention:
                    putFocusData();
                    break;
            }

        }
    };


    /**
     * 6.0以上需要动态获取权限
     * */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        // Below API 23 nothing is requested; from 23 on, only the permissions not yet granted are
        // collected, and no request is made when all three are already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            // 读写SDCard权限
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

    //权限申请返回回调
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to super; a denied permission gets no special handling here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void callPhone(String phone){
        intent = new Intent();
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+phone));
        activity.startActivity(intent);
    }

    private void sendSms(String phone){
        // An smsto: URI with ACTION_SENDTO opens a messaging app addressed to that number.
        Uri smsToUri = Uri.parse("smsto:"+phone);
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,smsToUri);
        startActivity(intent);
    }

    //获取广告栏图片数据并将数据放入对应的view中
    private void getPointView(){
        // The page list is rebuilt on each call, so a later detail response replaces the old
        // pages.
        views = new ArrayList<>();
        if (bannarData != null ){
            for (int i = 0;i < bannarData.size();i++){
                // A final copy of the loop index lets each click listener open its own image.
                final int position =i;
                ImageView bannerIv = new ImageView(activity);
                bannerIv.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.getInstance().displayImage(bannarData.get(i),bannerIv,options);
                bannerIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The directory at MApplication.filePath is created before
                        // ShowImageActivity is opened with the image URL.
                        File file = new File(MApplication.filePath);
                        if (!file.exists()){
                            file.mkdirs();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("imagePath",bannarData.get(position));
                        startActivity(ShowImageActivity.class,bundle);
                    }
                });
                views.add(bannerIv);
            }
            // The indicator starts at "1/n" because the first selected page maps to index 0.
            bannerPoint.setText( 1 + "/" + bannarData.size());
        }
        // With several pages the pager starts at views.size() * 100; for 3 images that is item
        // 300, and onPageSelected maps it back with 300 % 3 = 0, which shows "1/3" on the first
        // image.
        if (views != null && views.size() > 1){
            bannerPager.setAdapter(new BannerVpAdapter(views,bannerPager));
            bannerPager.setCurrentItem(views.size() * 100);
        } else if (views != null && views.size() == 1){
            isStop = true;
            isOneTrue = true;
            bannerPager.setCurrentItem(0);
            mHandler.removeCallbacksAndMessages(null);
            bannerPager.setAdapter(new BannerVpAdapter(views,bannerPager));
        }
    }

    //轮播改变监听
    private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Reduces the pager position to a list index; for example, position 301 with 3 images
            // gives 1 and shows "2/3".
            current_vp = position % bannarData.size();
            bannerPoint.setText(current_vp + 1 + "/" + bannarData.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * 描 述：轮播条
     */
    private static class CustomHandler extends Handler {

        //对象弱引用，防止内存泄漏
        private final WeakReference<FocusDetailOneActivity> mFocusAct;

        private CustomHandler(FocusDetailOneActivity focusAct){
            mFocusAct = new WeakReference<>(focusAct);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each START_AUTO tick moves the pager one page forward and posts the next tick,
            // forming a chain that ends at the first tick that finds isStop true.
            switch (msg.what){
                case START_AUTO:
                    if (!mFocusAct.get().isStop) {
                        mFocusAct.get().bannerPager.setCurrentItem(mFocusAct.get().bannerPager.getCurrentItem() + 1);
                        mFocusAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
                    }
                    break;
            }
        }
    }

    //获取详情数据
    private void getDetailData(){
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // Reset on each call so that repeated requests do not pile suffixes onto the path.
            getFocusPath = MApplication.serverURL;//初始化路径
            // A typeId other than 0, 1 or 2 matches no case, and the request goes to the bare base
            // URL with no parameters.
            switch (typeId){
                case 0:
                    getFocusPath += "company/companyinfo";
                    params.put("companyID",idStr);
                    break;
                case 1:
                    getFocusPath += "cost/costinfo";
                    params.put("costID",idStr);
                    break;
                case 2:
                    getFocusPath += "corps/corpsinfo";
                    params.put("corpsID",idStr);
                    break;
            }
            OkGo.post(getFocusPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            try {
                                // The callback hands over a generic object, so it is turned back
                                // into JSON text with Gson and parsed with org.json to read the
                                // fields by name.
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(o));
                                // Success requires msg to equal "ok" and stat to equal the string
                                // "1"; anything else shows the load-failure toast.
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    // bannarData is replaced on each successful response, before
                                    // the text fields are filled.
                                    bannarData = new ArrayList<>();
                                    name.setText(jsonObject.getString("name"));
                                    intro.setText(jsonObject.getString("title"));
                                    userName.setText(jsonObject.getString("name"));
                                    userPhone.setText(jsonObject.getString("phone"));
                                    introduce.setText(jsonObject.getString("note"));
                                    ImageLoader.getInstance().displayImage(jsonObject.getString("regphoto"),ico,icoOptions);
                                    phoneStr = jsonObject.getString("regphone");
                                    // Only a non-empty list builds banner pages; an empty list
                                    // hides the whole banner area and stops the rotation instead.
                                    if (jsonArray != null && jsonArray.length() > 0){
                                        for (int i = 0;i < jsonArray.length();i++){
                                            bannarData.add(jsonArray.getJSONObject(i).getString("url"));
                                        }
                                        getPointView();
                                    } else {
                                        ToastUtil.showMessage(activity,"暂无宣传图片数据！");
                                        isStop = true;
                                        adLayout.setVisibility(View.GONE);
                                        mHandler.removeCallbacksAndMessages(null);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity,"数据加载失败！");
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtil.showMessage(activity,"网络异常！");
                        }
                    });
        } else {
            // Without a network, only the network dialog is shown and no request is sent.
            dialogUtil.showNetworkDialog();
        }
    }

    //取消关注
    private void putFocusData(){
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The unfollow request sends the same id, type and followID that the screen was opened
            // with.
            params.put("id",idStr);
            params.put("type",typeId);
            params.put("followID",followId);
            OkGo.post(putFocusPath)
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
                        public void onSuccess(Object o, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(o));
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                    ToastUtil.showMessage(activity,"该用户信息取消关注成功");
                                    // Only a confirmed success hands off to
                                    // finishActivityForResult, with null result data.
                                    finishActivityForResult(null);
                                } else {
                                    ToastUtil.showMessage(activity,"该用户信息取消关注失败！");
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            dialogUtil.closeDialog();
                            ToastUtil.showMessage(activity,"网络异常！");
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    //监听返回事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through activityFinish and is reported as handled, so the default back
        // handling does not run; other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            activityFinish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the rotation chain on every resume unless the banner holds exactly one image.
        // A tick still queued from before the stop is dropped first, so only one chain runs.
        if (!isOneTrue){//若有图片数据放入有图片轮播数据的视图中，则执行轮播条件
            isStop = false;
            mHandler.removeMessages(START_AUTO);
            mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the flag is set, so a tick still in the queue fires later, sees isStop and does not
        // reschedule, which ends the chain.
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        // Besides setting the flag, every queued message is removed, so no tick runs after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
