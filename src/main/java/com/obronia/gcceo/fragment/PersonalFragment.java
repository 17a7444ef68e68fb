/*
 * Shows the signed-in user's personal page: it loads the name, balance and avatar from the server
 * and caches them in preferences. The header can be pulled down to stretch it, and releasing it
 * far enough refreshes the profile, while scrolling fades the title bar in. A shared click
 * listener routes the screen's rows and the buttons of the dialogs it builds by view id, opening
 * other screens or running the flows for posting, logout, share rewards and updates. Update checks
 * compare the installed version with the server's answer and pass the download URL to a bound
 * update service. A successful password change ends in the same logout path as switching accounts.
 */
package com.obronia.gcceo.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obronia.gcceo.R;
import com.obronia.gcceo.activity.AboutActivity;
import com.obronia.gcceo.activity.AdTypeActivity;
import com.obronia.gcceo.activity.ChangePwdActivity;
import com.obronia.gcceo.activity.InformationActivity;
import com.obronia.gcceo.activity.JysjAddActivity;
import com.obronia.gcceo.activity.LoginActivity;
import com.obronia.gcceo.activity.MyAddActivity;
import com.obronia.gcceo.activity.MyCollectActivity;
import com.obronia.gcceo.activity.MyFocusActivity;
import com.obronia.gcceo.activity.OpinionActivity;
import com.obronia.gcceo.activity.PayActivity;
import com.obronia.gcceo.activity.QyAddActivity;
import com.obronia.gcceo.activity.SgdAddActivity;
import com.obronia.gcceo.activity.UserAddActivity;
import com.obronia.gcceo.activity.ZjsAddActivity;
import com.obronia.gcceo.adapter.UserAddAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperFragment;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.im.chat.DemoHelper;
import com.obronia.gcceo.service.UpdateService;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ScrollViewUtil;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.gcceo.util.VersionUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.callback.FileCallback;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;
import com.obronia.okgo.utils.OkLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Keeps screen state in fields because several flows span callbacks: dialogs built in one method
 * are closed from the shared click listener, and the URL saved when the update dialog opens is
 * read when its button is pressed. The activity, view, intent, checkNet and dialogUtil members
 * used throughout are inherited and not declared here.
 */
public class PersonalFragment extends SuperFragment {

    /**
     * Inflated again each time the post-type popup opens; the old view is replaced, not reused.
     */
    private View popupWindowView;
    /**
     * Created by userAddChoice and dismissed by addItemChoice; addItemChoice is reached only from
     * views inside this popup, so the field is set whenever it runs.
     */
    private PopupWindow popupWindow;

    /**
     * Title-bar background whose alpha follows the scroll offset through infoAlpha; initCodeLogic
     * starts it fully transparent.
     */
    private View titleBg;
    private TextView title;
    private LinearLayout setBtn;
    /**
     * Filled once in initData; its widthPixels sets the 16:9 header height both while stretching
     * and when springing back, and nothing in this class refreshes it later.
     */
    private DisplayMetrics metric;
    /**
     * Custom scroll container that reports scroll changes to infoTouch and also receives the
     * stretch touch handling.
     */
    private ScrollViewUtil personalLayout;
    /**
     * Header block whose layout height is written directly by the touch listener and by the
     * spring-back animation.
     */
    private LinearLayout infoLayout;
    private ImageView infoIco;
    private TextView userName;
    private TextView money;
    private Button payBtn;
    private RelativeLayout wdfb;
    private RelativeLayout wdgz;
    private RelativeLayout wdsc;
    private RelativeLayout tjfb;
    private LinearLayout userChange;
    private LinearLayout adBuy;
    private LinearLayout changePwd;
    private LinearLayout opinion;
    private LinearLayout share;
    private LinearLayout call;
    private LinearLayout update;
    private LinearLayout about;
    private TextView version;
    /**
     * Share dialog, rebuilt on every open; its close and share buttons are handled by id in
     * mBtnClick.
     */
    private Dialog sDialog;
    /**
     * Logout confirmation dialog, set by quiteChoice before either of its buttons can be tapped.
     */
    private Dialog cDialog;
    /**
     * Update dialog, set by showUpdateAPK; the confirm, cancel and forced buttons all dismiss it
     * through mBtnClick.
     */
    private Dialog uDialog;

    /**
     * Post-type labels loaded in initCodeLogic and handed to the popup adapter in userAddChoice.
     */
    private String[] typeList;
    /**
     * Becomes true on the first downward move at the top of the scroll and is reset only when the
     * finger lifts; while true the anchor in mFirstPosition is kept.
     */
    private Boolean mScaling = false;//是否处于缩放模式
    /**
     * Y of the move event that started the current stretch; the drag distance is measured from
     * this point.
     */
    private float mFirstPosition = 0;//第一只手指初次按下的位置
    /**
     * Request code for the storage permission request; the results come back through
     * onRequestPermissionsResult.
     */
    private static final int ACCESS_FILE = 0x007f;
    //    个人信息相关
    private DisplayImageOptions options;

    /**
     * Profile endpoint, posted with staffID; a good answer carries name, bala and url fields.
     */
    private final String getInfoPath = MApplication.serverURL + "staff/getmyinfo";
    //    版本更新相关
    private String versionName;
    /**
     * Installed version code, compared as an int against min_version_code and version_id from the
     * update endpoint.
     */
    private int olderVerCode;
    /**
     * Update-check endpoint, posted without parameters.
     */
    private final String updatePath = MApplication.serverURL + "staff/checkcode";
    /**
     * Download address from the last update response; showUpdateAPK sets it before the dialog
     * buttons that read it become clickable.
     */
    private String apkUrl;
    //    分享获取奖励
    private final String sharePath = MApplication.serverURL + "staff/editbala";

    /**
     * Binder of the update service, null until the bind connects; the download buttons skip the
     * download while it is still null.
     */
    private UpdateService.DownloadBinder mBinder;
    /**
     * Only captures the binder; a disconnect leaves the old reference in place.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBinder = (UpdateService.DownloadBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_personal;
    }

    /**
     * Prepares what the views need later: avatar image options with a 180-pixel corner radius, the
     * screen width, and the installed version code and name.
     */
    @Override
    protected void initData() {
        super.initData();
//      设置图片加载相关操作
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_user_nodata) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_user_nodata) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.ic_user_nodata) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，切变）
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(180)) // 设置成圆角图片
                .build();
        // Display metrics are read once here, so the header height keeps using this width for the
        // life of the fragment.
        metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
//      获得当前app的版本信息
        olderVerCode = VersionUtil.getVerCode(activity);
        versionName = VersionUtil.getVerName(activity);
        OkLogger.e("得到的本程序的版本号为：" + olderVerCode + " 程序版本名称为：" + versionName);
    }

    /**
     * Looks up every view by id from the inflated root; initCodeLogic and setListener dereference
     * these fields, so this must have run first.
     */
    @Override
    protected void initView() {
        super.initView();
//        标题栏相关
        titleBg = view.findViewById(R.id.title_bg);
        title = (TextView) view.findViewById(R.id.tv_title);
        setBtn = (LinearLayout) view.findViewById(R.id.btn_set);
//        首页信息块相关
        personalLayout = (ScrollViewUtil) view.findViewById(R.id.ll_personal);
        infoLayout = (LinearLayout) view.findViewById(R.id.ll_info);
        infoIco = (ImageView) view.findViewById(R.id.personal_ico);
        userName = (TextView) view.findViewById(R.id.tv_userName);
        money = (TextView) view.findViewById(R.id.tv_money);
        payBtn = (Button) view.findViewById(R.id.btn_pay);
//        我发布的
        wdfb = (RelativeLayout) view.findViewById(R.id.ll_personal_wdfb);
//        我关注的
        wdgz = (RelativeLayout) view.findViewById(R.id.ll_personal_wdgz);
//        我收藏的
        wdsc = (RelativeLayout) view.findViewById(R.id.ll_personal_wdsc);
//        提交发布
        tjfb = (RelativeLayout) view.findViewById(R.id.ll_personal_tjfb);
//        切换账户
        userChange = (LinearLayout) view.findViewById(R.id.ll_userChange);
//        广告购买
        adBuy = (LinearLayout) view.findViewById(R.id.ll_adBuy);
//        修改密码
        changePwd = (LinearLayout) view.findViewById(R.id.ll_changePwd);
//        意见反馈
        opinion = (LinearLayout) view.findViewById(R.id.ll_opinion);
//        分享有奖
        share = (LinearLayout) view.findViewById(R.id.ll_share);
//        客服电话
        call = (LinearLayout) view.findViewById(R.id.ll_call);
//        版本更新
        update = (LinearLayout) view.findViewById(R.id.ll_update);
//        关于我们
        about = (LinearLayout) view.findViewById(R.id.ll_about);
//        版本信息
        version = (TextView) view.findViewById(R.id.tv_version);
    }

    /**
     * Needs versionName from initData and the views from initView; it also asks for storage
     * permissions and connects to the update service.
     */
    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
//        标题背景透明度初始为0
        titleBg.setAlpha(0);
        title.setText("");
        version.setText("当前版本：" + versionName);
        // Loaded here so the popup built in userAddChoice has its labels ready.
        typeList = getResources().getStringArray(R.array.array_user_add_type);
//        检测sdk权限
        getPersimmions();
        // Starting the service before binding keeps it alive on its own, so the unbind in
        // onDestroyView does not by itself stop it; the bind hands the binder to mConnection
        // asynchronously.
        Intent intent = new Intent(activity, UpdateService.class);
        activity.startService(intent);
        activity.bindService(intent, mConnection, activity.BIND_AUTO_CREATE);
    }

    /**
     * The rows and header buttons share mBtnClick; personalLayout gets two listeners, one that
     * fades the title on scroll and one that stretches the header on touch.
     */
    @Override
    protected void setListener() {
        super.setListener();
        setBtn.setOnClickListener(mBtnClick);
        infoLayout.setOnClickListener(mBtnClick);
        payBtn.setOnClickListener(mBtnClick);
        wdfb.setOnClickListener(mBtnClick);
        wdgz.setOnClickListener(mBtnClick);
        wdsc.setOnClickListener(mBtnClick);
        tjfb.setOnClickListener(mBtnClick);
        userChange.setOnClickListener(mBtnClick);
        adBuy.setOnClickListener(mBtnClick);
        changePwd.setOnClickListener(mBtnClick);
        opinion.setOnClickListener(mBtnClick);
        share.setOnClickListener(mBtnClick);
        call.setOnClickListener(mBtnClick);
        update.setOnClickListener(mBtnClick);
        about.setOnClickListener(mBtnClick);
//        个人信息滚动监听
        personalLayout.setScrollViewListener(infoTouch);
//        个人信息touch事件
        personalLayout.setOnTouchListener(mTouchListener);
    }

    /**
     * Handles both the fragment's rows and buttons inside dialogs and the popup built later. The
     * dialog cases dereference cDialog, uDialog, sDialog or popupWindow, which exist only after
     * their dialog has opened; because those buttons live only inside their dialogs, the matching
     * field is set whenever such a click arrives.
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
//                头部设置
                case R.id.btn_set:
                    // The settings button and the info row open the same profile screen with the
                    // same slide animation.
                    startActivity(InformationActivity.class, null);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                个人信息栏
                case R.id.ll_info:
                    startActivity(InformationActivity.class, null);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                个人充值
                case R.id.btn_pay:
                    startActivity(PayActivity.class, null);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                个人发布
                case R.id.ll_personal_wdfb:
                    startActivity(MyAddActivity.class, null);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                个人关注
                case R.id.ll_personal_wdgz:
                    startActivity(MyFocusActivity.class, null);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                个人收藏
                case R.id.ll_personal_wdsc:
                    startActivity(MyCollectActivity.class, null);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                添加信息
                case R.id.ll_personal_tjfb:
                    userAddChoice();
                    break;
                // Cancel in the popup goes through addItemChoice with flage true, which only
                // dismisses the popup.
                case R.id.ll_popCancel:
                    addItemChoice(true, 0);
                    break;
//                切换账户
                case R.id.ll_userChange:
                    quiteChoice();
                    break;
                // Confirming dismisses the dialog first, then clears the stored account and logs
                // out.
                case R.id.quiteEnterBtn:
                    cDialog.dismiss();
                    quiteUser();
                    break;
                case R.id.quiteCancelBtn:
                    cDialog.cancel();
                    break;
//                广告购买
                case R.id.ll_adBuy:
                    startActivity(AdTypeActivity.class, null);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                修改密码
                case R.id.ll_changePwd:
                    // Request code 1 is matched in onActivityResult, where RESULT_OK logs the user
                    // out so they sign in again with the new password.
                    startActivityForResult(ChangePwdActivity.class, null, 1);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                意见反馈
                case R.id.ll_opinion:
                    startActivity(OpinionActivity.class, null);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                版本更新
                case R.id.ll_update:
                    goUpdate();
                    break;
                // The optional and forced buttons act alike: start the download with the URL saved
                // by showUpdateAPK; if the binder has not connected yet, the dialog just closes
                // and nothing is downloaded.
                case R.id.updateEnterBtn:
                    uDialog.dismiss();
                    if (mBinder != null) {
                        mBinder.startDownLoad(apkUrl);//开始下载
                    }
                    break;
                case R.id.updateCancelBtn:
                    uDialog.cancel();
                    break;
                // Only this button is shown for a mandatory update, and that dialog cannot be
                // cancelled, so this is the way out of it.
                case R.id.updateForceBtn:
                    uDialog.dismiss();
                    if (mBinder != null) {
                        mBinder.startDownLoad(apkUrl);//开始下载
                    }
                    break;
//                客服电话
                case R.id.ll_call:
                    // callPhone uses ACTION_DIAL, which opens the dialer with the number filled in
                    // but places no call.
                    callPhone("13000000000");
                    break;
//                关于我们
                case R.id.ll_about:
                    startActivity(AboutActivity.class, null);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
//                分享有奖
                case R.id.ll_share:
                    // The counter is read only to warn; the share dialog opens in both branches,
                    // and the reward is decided again in showShare's completion callback. For
                    // example, after three rewarded shares the stored count is 3, and 3 > 2 shows
                    // the notice.
                    int count = PreferencesUtils.getIntPreference(activity, "shareCount", "share", 0);
                    if (count > 2) {
                        ToastUtil.showMessage(activity, "您的分享赠送次数已超过，再次分享没有赠送哟~");
                        shareShow();
                    } else {
                        shareShow();
                    }
                    break;
                case R.id.btn_close:
                    sDialog.cancel();
                    break;
                // The dialog closes before the share UI starts so the two don't stack.
                case R.id.btn_weixin:
                    sDialog.dismiss();
                    showShare();
                    break;
            }
        }
    };

    /**
     * Passes the adapter's item id, not the row position, as the type; addItemChoice maps ids 4 to
     * 7 to dedicated screens and sends the rest to the generic add screen.
     */
    private AdapterView.OnItemClickListener addTypeClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            addItemChoice(false, (int) id);
        }
    };

    /**
     * Pull-to-stretch: the first move while the scroll sits at the top becomes the anchor, and the
     * header then grows by 0.6 of further downward drag, sized at 16:9 of the widened width.
     * Returning true consumes the move so the scroll view does not scroll while stretching.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewGroup.LayoutParams lp = infoLayout.getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // While not yet scaling, a move at the top re-anchors, so the stretch starts
                    // from exactly zero distance; a move while scrolled down falls through to
                    // normal scrolling.
                    if (!mScaling) {
                        if (personalLayout.getScrollY() == 0) {
                            mFirstPosition = event.getY();// 滚动到顶部时记录位置，否则正常返回
                        } else {
                            break;
                        }
                    }
                    // Example on a 1080-pixel-wide screen: dragging 100 pixels below the anchor
                    // gives distance 60, so the height is (1080 + 60) * 9 / 16 = 641 with integer
                    // division, against a rest height of 607.
                    int distance = (int) ((event.getY() - mFirstPosition) * 0.6); //滚动距离乘以一个系数
                    // A drag above the anchor gives a negative distance; the event is then left to
                    // the scroll view, but mScaling stays true, so the anchor is not reset until
                    // the finger lifts.
                    if (distance >= 0) {
                        mScaling = true;
                        lp.height = (metric.widthPixels + distance) * 9 / 16;
                        infoLayout.setLayoutParams(lp);
                        return true;
                    }
                    break;
                // Every lift ends stretch mode and runs the spring-back, whether or not a stretch
                // happened.
                case MotionEvent.ACTION_UP:
                    mScaling = false;
                    replyImage();
                    break;
            }
            // Returning false lets the scroll view handle every event the stretch did not consume.
            return false;
        }
    };

    /**
     * Passes the vertical scroll offset to infoAlpha; the x and old values are only logged.
     */
    private ScrollViewUtil.ScrollViewListener infoTouch = new ScrollViewUtil.ScrollViewListener() {
        @Override
        public void onScrollChanged(ScrollViewUtil scrollView, int x, int y, int oldx, int oldy) {
            OkLogger.e("----------------x = " + x + "y = " + y + "oldx = " + oldx + "oldy = " + oldy);
            infoAlpha(y);
        }
    };

    /**
     * Linear ramp: offset 80 gives alpha 0, 130 gives 0.5 and 180 gives 1; offsets outside 80 to
     * 180 give values below 0 or above 1, which are passed on unchanged.
     */
    private void infoAlpha(int y) {
        float a = (y - 80) / 100f;
        titleBg.setAlpha(a);
    }

    /**
     * Spring-back and pull-to-refresh in one: if the header stands more than 80 pixels above its
     * rest height and auto-login is on, the profile is reloaded, and then the height is animated
     * back to rest over 200 ms.
     */
    private void replyImage() {
        final ViewGroup.LayoutParams lp = infoLayout.getLayoutParams();
        float h = infoLayout.getLayoutParams().height;
        // The product is computed in int arithmetic before becoming a float, so the rest height is
        // truncated: a width of 1080 gives 607, not 607.5.
        final float newH = metric.widthPixels * 9 / 16;
        // Example at width 1080: a 250-pixel drag gives distance 150 and height 1230 * 9 / 16 =
        // 691, and 691 - 80 = 611 > 607 triggers the refresh; a 200-pixel drag gives distance 120
        // and height 675, and 595 does not.
        if ((h - 80) > newH && PreferencesUtils.getBooleanPreference(activity, "autoLogin", "login", false)) {
            getInfoData();
        }
        // The animator just supplies a progress from 0 to 1; each frame turns it into a height
        // between the start and rest values.
        ValueAnimator anim = ObjectAnimator.ofFloat(0.0f, 1.0f).setDuration(200);
        final float tempH = h;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获得当前动画的进度值，0-1之间
                float cVal = (Float) animation.getAnimatedValue();
                // Example: with tempH 691 and newH 607, progress 0.5 sets the height to (int) (691
                // - 84 * 0.5) = 649.
                lp.height = (int) (tempH - (tempH - newH) * cVal);
                infoLayout.setLayoutParams(lp);
            }
        });
        anim.start();
    }

    /**
     * Builds a new share dialog on each call; its close and share buttons are routed to mBtnClick
     * by id.
     */
    private void shareShow() {
        sDialog = new Dialog(activity, R.style.sDialog);
        sDialog.setContentView(R.layout.view_dialog_share);
        ImageButton closeBtn = (ImageButton) sDialog.findViewById(R.id.btn_close);
        Button weixinBtn = (Button) sDialog.findViewById(R.id.btn_weixin);

        closeBtn.setOnClickListener(mBtnClick);
        weixinBtn.setOnClickListener(mBtnClick);
        sDialog.show();
    }

    /**
     * Sets up the one-key share UI; the completion callback decides the reward with the same
     * counter as the click handler. Counts 0, 1 and 2 call putShareBonus, and the counter rises
     * only after the server confirms, so a failed reward request leaves it unchanged and a later
     * share can still earn it.
     */
    private void showShare() {
        ShareSDK.initSDK(activity);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle("工程CEO - 您的贴身业务员");
        // text是分享文本，所有平台都需要这个字段
        oks.setText("http://app.qq.com/#id=detail&appid=YOUR_APP_ID");
        // imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
        oks.setImageUrl("http://www.shop.example/app_icon.png");
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl("http://app.qq.com/#id=detail&appid=YOUR_APP_ID");
        // Each platform result shows a toast; only a completed share can lead to a reward.
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                ToastUtil.showMessage(activity, getResources().getString(R.string.ssdk_oks_share_completed));
                int count = PreferencesUtils.getIntPreference(activity, "shareCount", "share", 0);
                if (count > 2) {
                    ToastUtil.showMessage(activity, "分享赠送次数已超过，这次分享没有赠送哟~");
                } else {
                    putShareBonus();
                }
            }
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ToastUtil.showMessage(activity, getResources().getString(R.string.ssdk_oks_share_failed));
            }
            @Override
            public void onCancel(Platform platform, int i) {
                ToastUtil.showMessage(activity, getResources().getString(R.string.ssdk_oks_share_canceled));
            }
        });
        // 启动分享GUI
        oks.show(activity);
    }

    /**
     * Reuses the inherited intent field to build a dial intent.
     */
    private void callPhone(String phoneStr) {
        intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneStr));
        activity.startActivity(intent);
    }

    /**
     * Blanks the stored credentials and profile values and turns auto-login off, so the next start
     * will not sign in by itself; the separate shareCount store is not touched. The chat logout
     * then finishes the flow.
     */
    private void quiteUser() {
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "password", "");
        PreferencesUtils.setBooleanPreferences(activity, "autoLogin", "login", false);
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "userId", "");
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "userName", "");
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "sex", "");
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "age", "");
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "cityCode", "");
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "province", "");
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "city", "");
        PreferencesUtils.setIntPreferences(activity, "GCCEO", "userType", 0);
        PreferencesUtils.setIntPreferences(activity, "GCCEO", "isOpen", 0);
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "ico", "");
        PreferencesUtils.setStringPreferences(activity, "GCCEO", "find", "");
        userLogout();
    }

    /**
     * Runtime requests only happen on Android 6.0 and later, where these permissions must be
     * granted at run time; only ungranted ones are requested, and nothing is requested when all
     * are granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_FILE);
            }
        }
    }

    /**
     * Adds no handling of its own; a denial is not acted on here.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows a blocking dialog while the chat SDK logs out; the callback may not run on the UI
     * thread, so each branch posts its work through runOnUiThread. Success opens the login screen
     * and finishes the host activity; on failure the dialog closes and the screen stays, although
     * quiteUser has already cleared the stored account values.
     */
    private void userLogout() {
        dialogUtil.showLogoutDialog();
        DemoHelper.getInstance().logout(false, new EMCallBack() {

            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogUtil.closeDialog();
                        // show login screen
                        ToastUtil.showMessage(activity, "用户退出成功");
                        OkLogger.e("环信用户退出成功");
                        startActivity(LoginActivity.class, null);
                        activity.overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
                        finishActivity();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(final int code, final String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogUtil.closeDialog();
                        ToastUtil.showMessage(activity, "用户退出失败！");
                        OkLogger.e("环信用户退出失败！");
                    }
                });
            }
        });
    }

    /**
     * flage true only dismisses the popup; otherwise type ids 4 to 7 open their own add screens.
     */
    private void addItemChoice(boolean flage, int type) {
        popupWindow.dismiss();
        if (!flage) {
            if (4 == type) {
                startActivity(JysjAddActivity.class, null);
                activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else if (5 == type) {
                startActivity(ZjsAddActivity.class, null);
                activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else if (6 == type) {
                startActivity(QyAddActivity.class, null);
                activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else if (7 == type) {
                startActivity(SgdAddActivity.class, null);
                activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else {
                // Any other id goes to the generic add screen as the "type" extra.
                Bundle bundle = new Bundle();
                bundle.putInt("type", type);
                startActivity(UserAddActivity.class, bundle);
                activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }
    }

    /**
     * Builds the logout confirmation; its buttons reach mBtnClick, which dismisses or cancels
     * cDialog.
     */
    private void quiteChoice() {
        cDialog = new Dialog(activity, R.style.mDialog);
        cDialog.setContentView(R.layout.view_quite_dialog);
        Button enterBtn = (Button) cDialog.findViewById(R.id.quiteEnterBtn);
        Button cancelBtn = (Button) cDialog.findViewById(R.id.quiteCancelBtn);

        enterBtn.setOnClickListener(mBtnClick);
        cancelBtn.setOnClickListener(mBtnClick);
        cDialog.show();
    }

    /**
     * Builds a full-screen, focusable popup listing typeList with a transparent background; the
     * cancel row serves only as the view whose window token showAtLocation needs.
     */
    private void userAddChoice() {
        popupWindowView = ((LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_pop_user_add_choice, null);
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        ListView itemList = (ListView) popupWindowView.findViewById(R.id.lv_popList);
        LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.ll_popCancel);

        UserAddAdapter tAdapter = new UserAddAdapter(activity, typeList);
        itemList.setAdapter(tAdapter);

        cancelBtn.setOnClickListener(mBtnClick);
        itemList.setOnItemClickListener(addTypeClick);

        popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
    }

    /**
     * flag true gives an optional update with choice buttons; false gives a forced update that
     * cannot be cancelled and shows only the force button. The download directory is created
     * first, and the URL is saved in apkUrl for the button handlers; the listeners are attached
     * right after show, before any tap can be handled.
     */
    private void showUpdateAPK(boolean flag, String content, String apkurl) {
        File rootFile = new File(MApplication.filePath);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        uDialog = new Dialog(activity, R.style.mDialog);
        uDialog.setContentView(R.layout.view_update_dialog);
        LinearLayout updateChoice = (LinearLayout) uDialog.findViewById(R.id.updateChoice);
        LinearLayout updateForce = (LinearLayout) uDialog.findViewById(R.id.updateForce);
        TextView updateMessage = (TextView) uDialog.findViewById(R.id.updateMessage);
        Button updateEnterBtn = (Button) uDialog.findViewById(R.id.updateEnterBtn);
        Button updateCancelBtn = (Button) uDialog.findViewById(R.id.updateCancelBtn);
        Button updateForceBtn = (Button) uDialog.findViewById(R.id.updateForceBtn);

        if (flag) {
            updateChoice.setVisibility(View.VISIBLE);
            updateForce.setVisibility(View.GONE);
        } else {
            uDialog.setCancelable(false);
            updateChoice.setVisibility(View.GONE);
            updateForce.setVisibility(View.VISIBLE);
        }
        updateMessage.setText(content);
        apkUrl = apkurl;
        uDialog.show();
        updateEnterBtn.setOnClickListener(mBtnClick);
        updateCancelBtn.setOnClickListener(mBtnClick);
        updateForceBtn.setOnClickListener(mBtnClick);
    }

    /**
     * Posts the stored userId as staffID, an empty string if none is stored. On msg "ok" and stat
     * "1" it updates the name, balance and avatar and caches them. It is called from onResume,
     * from the spring-back after a long pull, and after a share reward.
     */
    private void getInfoData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            OkGo.post(getInfoPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            try {
                                Gson mGson = new Gson();
                                // The callback's parsed object is turned back into JSON text by
                                // Gson and reparsed so fields can be read by key.
                                JSONObject jsonObject = new JSONObject(mGson.toJson(o));
                                Object msg = jsonObject.get("msg");
                                Object code = jsonObject.get("stat");
                                // equals on the raw values matches only string "ok" and "1"; a
                                // numeric stat would fail the check and show the error toast.
                                if ("ok".equals(msg) && "1".equals(code)) {
                                    userName.setText(jsonObject.getString("name"));
                                    money.setText(jsonObject.getString("bala"));
                                    ImageLoader.getInstance().displayImage(jsonObject.getString("url"), infoIco, options);
                                    PreferencesUtils.setStringPreferences(activity, "GCCEO", "userName", jsonObject.getString("name"));
                                    PreferencesUtils.setStringPreferences(activity, "GCCEO", "ico", jsonObject.getString("url"));
                                    PreferencesUtils.setStringPreferences(activity, "GCCEO", "money", jsonObject.getString("bala"));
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
            // When offline no request is made; only the network dialog is shown.
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * Shows a progress dialog before the request, closes it on success or error, and turns the
     * server's version data into a forced, optional or no update.
     */
    private void goUpdate() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            OkGo.post(updatePath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            dialogUtil.showUpdateDialog();
                        }

                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                Gson mGson = new Gson();
                                JSONObject jsonObject = new JSONObject(mGson.toJson(o));
                                Object msg = jsonObject.get("msg");
                                Object code = jsonObject.get("stat");
                                if ("ok".equals(msg) && "1".equals(code)) {
                                    // Checks run in order. Example with installed code 5 and name
                                    // "1.5": server version_code "1.6" with min_version_code 6
                                    // forces the update; with min 3 and version_id 7 the second
                                    // branch offers it; with version_id 5 the differing names
                                    // still offer it; a matching name and version_id of 5 or less
                                    // shows the up-to-date toast.
                                    if (!versionName.equals(jsonObject.get("version_code").toString()) && olderVerCode < Integer.parseInt(jsonObject.get("min_version_code").toString())) {
                                        showUpdateAPK(false, jsonObject.get("update_note").toString(), jsonObject.get("android_url").toString());
                                    } else if (olderVerCode < Integer.parseInt(jsonObject.get("version_id").toString())) {
                                        showUpdateAPK(true, jsonObject.get("update_note").toString(), jsonObject.get("android_url").toString());
                                    } else if (!versionName.equals(jsonObject.get("version_code").toString())) {
                                        showUpdateAPK(true, jsonObject.get("update_note").toString(), jsonObject.get("android_url").toString());
                                    } else {
                                        ToastUtil.showMessage(activity, "当期已是最新版本");
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "软件更新失败！");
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
     * Saves the file as update.apk in MApplication.filePath, showing a download dialog, then opens
     * the package installer on the file's Uri; a failure closes the dialog and shows a toast.
     */
    private void downloadAPK(String apkurl) {
        if (checkNet.checkNet()) {
            OkGo.get(apkurl)
                    .execute(new FileCallback(MApplication.filePath, "update.apk") {  //文件下载时，可以指定下载的文件目录和文件名
                        @Override
                        public void onBefore(BaseRequest request) {
                            dialogUtil.showDownloadDialog();
                            OkLogger.e("----文件开始下载----onSuccess--");
                        }

                        @Override
                        public void onSuccess(File file, Call call, Response response) {
//                下载成功
                            dialogUtil.closeDialog();
                            OkLogger.e("----文件下载完成----onSuccess--");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            activity.startActivity(intent);
                        }

                        @Override
                        public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
//                        下载进度回调
                            System.out.println("downloadProgress -- " + totalSize + "  " + currentSize + "  " + progress + "  " + networkSpeed);
                            String downloadLength = Formatter.formatFileSize(activity, currentSize);
                            String totalLength = Formatter.formatFileSize(activity, totalSize);
                            String netSpeed = Formatter.formatFileSize(activity, networkSpeed);
                            // The percent keeps two decimals: progress 0.25 rounds 2500 and
                            // divides by 100 to show 25.0%.
                            OkLogger.e("--" + downloadLength + "/" + totalLength + "--" + netSpeed + "/S" + Math.round(progress * 10000) * 1.0f / 100 + "%");
                        }

                        @Override
                        public void onError(Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(call, response, e);
                            dialogUtil.closeDialog();
                            ToastUtil.showMessage(activity, "软件下载失败！");
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * Asks the server to add 38 to the user's balance for a share; on success it bumps the local
     * share counter and reloads the profile so the new balance shows.
     */
    private void putShareBonus() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("bala", "38");
            OkGo.post(sharePath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            dialogUtil.showSubmitDialog();
                        }

                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                Gson mGson = new Gson();
                                JSONObject jsonObject = new JSONObject(mGson.toJson(o));
                                String msg = jsonObject.getString("msg");
                                String code = jsonObject.getString("stat");
                                if ("ok".equals(msg) && "1".equals(code)) {
                                    int count = PreferencesUtils.getIntPreference(activity, "shareCount", "share", 0);
                                    // Pre-increment stores the raised value: 2 becomes 3, after
                                    // which showShare's callback no longer awards.
                                    PreferencesUtils.setIntPreferences(activity, "shareCount", "share", ++count);
                                    ToastUtil.showMessage(activity, "分享奖励添加成功");
                                    getInfoData();
                                } else {
                                    ToastUtil.showMessage(activity, "分享奖励添加失败！");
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
     * Reloads the profile on every resume, including returns from the profile, pay and other
     * screens opened here.
     */
    @Override
    public void onResume() {
        super.onResume();
        getInfoData();
    }

    @Override
    public void onDestroyView() {
        // The update service bound in initCodeLogic is unbound with the view that bound it.
        activity.unbindService(mConnection);
        super.onDestroyView();
    }

    /**
     * Only request code 1, from the password change screen, is handled: RESULT_OK clears the
     * account and logs out; other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    quiteUser();
                default:
                    break;
            }
        }
    }
}
