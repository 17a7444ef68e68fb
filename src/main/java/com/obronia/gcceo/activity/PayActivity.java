/*
 * Runs the account top-up screen. It shows the user's cached name, balance and avatar, takes a
 * whole-number amount, and lets the user pick Alipay or WeChat from a popup list. It then starts
 * that payment, and only after the payment SDK reports success does it post the amount to the
 * staff/addbala endpoint. The text watcher keeps moneyStr current, and both pay paths and goPutPay
 * read it, while payChoiceId, changed by the popup, decides which pay path the pay button runs.
 * initView displays the avatar with icoOptions, so initData has to run before it.
 */
package com.obronia.gcceo.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.PayChoiceAdapter;
import com.obronia.gcceo.alipay.AlipayUtil;
import com.obronia.gcceo.alipay.PayResult;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.ClearEditText;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.gcceo.wxpay.WXPayUtil;
import com.obronia.gcceo.wxpay.WXReqUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 账户充值
 */
public class PayActivity extends SuperActivity {

    /**
     * Built anew on each payChoice call and dismissed by either the close button or an item click;
     * it stays null until the popup is first opened.
     */
    private PopupWindow popupWindow;
    private View popupWindowView;
    private LinearLayout backBtn;
    //杂项初始化
    private TextView title;
    private ImageView ico;
    private TextView userName;
    private TextView balance;
    private ClearEditText money;
    private TextView sum;
    private Button payBtn;
    private LinearLayout payChoice;
    private ImageView payico;
    private TextView payName;
    private TextView payDetail;
    /**
     * Index into dataList, where 0 is Alipay and 1 is WeChat. It starts at 0 to match the entry
     * getChoiceList shows first.
     */
    private int payChoiceId = 0;
    private PayChoiceAdapter pAdapter;
    private List<Map<String,String>> dataList;

    /**
     * 支付宝初始化
     */
    //商品名称
    private String nameStr =null;
    //商品介绍
    private String resultStr =null;
    //商品价格
    private String priceStr =null;
    //充值金额
    private String moneyStr = null;
    /**
     * Sent to Alipay as the notify URL inside the order parameters.
     */
    private String zfbBackPath = "http://notify.msp.hk/notify.htm";
    /**
     * Marks the message the Alipay worker thread posts to mHandler.
     */
    private static final int PAY_BACK_TAG = 1;
    //充值接口
    private String payPath = MApplication.serverURL+"staff/addbala";
    //图片加载控制器
    private DisplayImageOptions icoOptions;
    /**
     * Same caching and placeholder setup as icoOptions but without rounding, used for the pay
     * method icons.
     */
    private DisplayImageOptions payOptions;

    //布局文件
    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay;
    }


    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        super.initData();
        // Avatar options: the placeholder covers loading, empty URI and failure. RGB_565 uses half
        // the memory per pixel of ARGB_8888, and a rounding radius of 180 turns small avatars into
        // circles.
        icoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.user_nodata_bg)
                .showImageForEmptyUri(R.mipmap.user_nodata_bg)
                .showImageOnFail(R.mipmap.user_nodata_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(180))
                .build();
        payOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.empty_photo)
                .showImageForEmptyUri(R.mipmap.empty_photo)
                .showImageOnFail(R.mipmap.empty_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    //控件初始化
    @Override
    protected void initView() {
        super.initView();
        title = (TextView)findViewById(R.id.tv_title);
        backBtn = (LinearLayout)findViewById(R.id.btn_back);
        ico = (ImageView)findViewById(R.id.iv_ico);
        userName = (TextView)findViewById(R.id.tv_userName);
        balance = (TextView)findViewById(R.id.tv_balance);
        money = (ClearEditText)findViewById(R.id.et_money);
        sum = (TextView)findViewById(R.id.tv_sum);
        payBtn = (Button)findViewById(R.id.btn_pay);
        payChoice = (LinearLayout)findViewById(R.id.ll_payChoice);
        payico = (ImageView)findViewById(R.id.iv_payIco);
        payName = (TextView)findViewById(R.id.tv_payName);
        payDetail = (TextView)findViewById(R.id.tv_payDetail);
        // Values come from the "GCCEO" preference file written elsewhere, and a missing key shows
        // as an empty string.
        balance.setText(PreferencesUtils.getStringPreference(activity,"GCCEO","money",""));
        userName.setText(PreferencesUtils.getStringPreference(activity,"GCCEO","userName",""));
        //设置头像
        ImageLoader.getInstance().displayImage(PreferencesUtils.getStringPreference(activity,"GCCEO","ico",""),ico,icoOptions);
    }

    //逻辑初始化
    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("账户充值");
        backBtn.setVisibility(View.VISIBLE);
        //初始化支付列表
        getChoiceList();
    }

    //绑定监听器
    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        payBtn.setOnClickListener(mBtnClick);
        payChoice.setOnClickListener(mBtnClick);
        money.addTextChangedListener(moneyWatcher);
    }

    //获取支付方式列表
    private void getChoiceList(){
        // Rebuilds the list on every call. List order is what ties positions 0 and 1 to the
        // payChoiceId cases.
        dataList = new ArrayList<Map<String, String>>();
        Map<String,String> map1 = new HashMap<String, String>();
        map1.put("ico","drawable://" + R.mipmap.ic_pay_zfb);
        map1.put("name","支付宝支付");
        map1.put("detail","推荐有支付宝账号的用户使用");
        Map<String,String> map2 = new HashMap<String, String>();
        map2.put("ico","drawable://" + R.mipmap.ic_pay_wx);
        map2.put("name","微信支付");
        map2.put("detail","推荐安装微信5.0以上版本的用户使用");
        dataList.add(map1);
        dataList.add(map2);
        // Shows entry 0 in the summary row so the screen agrees with the default payChoiceId.
        ImageLoader.getInstance().displayImage(dataList.get(0).get("ico"),payico,payOptions);
        payName.setText(dataList.get(0).get("name"));
        payDetail.setText(dataList.get(0).get("detail"));
    }

    /**
     * 控件单击事件
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the back button, the summary row, the pay button and the popup's
            // close button, which payChoice registers each time it inflates the popup.
            switch (v.getId()){
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.ll_payChoice:
                    payChoice();
                    break;
                case R.id.ll_choiceClose:
                    popupWindow.dismiss();
                    break;
                case R.id.btn_pay:
                    // Any value other than 0 or 1 leaves the pay button doing nothing.
                    switch (payChoiceId){
                        case 0:
                            //支付宝支付
                            payWithZfb();
                            break;
                        case 1:
                            //微信支付
                            payWithWx();
                            break;
                    }
                    break;
            }
        }
    };

    //选择支付方式
    private void payChoice(){
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        popupWindowView = inflater.inflate(R.layout.view_pop_user_pay_choice,
                null);
        // Full-screen popup created with focusable true, so it takes key and touch input while
        // shown.
        popupWindow = new PopupWindow(popupWindowView,
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, true);
        // Colour 0 is fully transparent, so the layout's own background is what the user sees.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x0000000000));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        ListView itemList = (ListView)popupWindowView.findViewById(R.id.payChoice);
        FrameLayout cancelBtn = (FrameLayout)popupWindowView.findViewById(R.id.ll_choiceClose);
        pAdapter = new PayChoiceAdapter(activity, dataList);
        itemList.setAdapter(pAdapter);
        // Hands the current payChoiceId to the adapter before the list is shown.
        pAdapter.getPos(payChoiceId);
        pAdapter.notifyDataSetChanged();
        cancelBtn.setOnClickListener(mBtnClick);
        itemList.setOnItemClickListener(payChoiceClick);
        // itemList is only the anchor that supplies the window token; Gravity.CENTER with zero
        // offsets places the popup in the middle of the screen.
        popupWindow.showAtLocation(itemList, Gravity.CENTER,0,0);
    }

    /**
     * 选择支付方式
     */
    private AdapterView.OnItemClickListener payChoiceClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            popupWindow.dismiss();
            // Uses the adapter's row id as the dataList index, so the ids must equal list
            // positions 0 and 1 or the lookups below read the wrong entry.
            payChoiceId = (int)id;
            pAdapter.getPos((int) id);
            pAdapter.notifyDataSetChanged();
            ImageLoader.getInstance().displayImage(dataList.get(payChoiceId).get("ico"),payico,payOptions);
            payName.setText(dataList.get(payChoiceId).get("name"));
            payDetail.setText(dataList.get(payChoiceId).get("detail"));
        }
    };


    /**
     * 监听充值金额变化
     */
    private TextWatcher moneyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The pattern gives at least one integer digit and exactly two decimals.
            DecimalFormat df = new DecimalFormat("######0.00");
            moneyStr = money.getText().toString();
            // An empty field shows "0工程币" instead of a formatted value.
            if(!"".equals(moneyStr)&&moneyStr!=null){
                // parseInt accepts only whole-number text, and any other text throws. For example,
                // "25" becomes 25.0 and shows as "25.00工程币".
                sum.setText(df.format((Integer.parseInt(moneyStr)*1.00))+"工程币");
            }else{
                sum.setText("0工程币");
            }
        }

    };

    /**
     * 支付宝支付
     */
    private void payWithZfb(){
        nameStr = "工程CEO账户充值";
        resultStr = PreferencesUtils.getStringPreference(activity,"GCCEO","userName","")+"-工程CEO平台账户充值";
        // The price is the amount text exactly as typed.
        priceStr = moneyStr;
        // When canPay is false, no order is built and a toast asks for the Alipay settings
        // instead.
        if (AlipayUtil.canPay()) {
            // A fresh out-trade number comes from getOutTradeNo for each attempt.
            Map<String, String> params = AlipayUtil.getOrderInfo(nameStr, resultStr, priceStr, getOutTradeNo(), zfbBackPath);
            String orderParam = AlipayUtil.buildOrderParam(params);

            String sign = AlipayUtil.getSign(params, true);
            // The signature string is appended to the encoded order parameters with "&".
            final String orderInfo = orderParam + "&" + sign;
            // payV2 blocks until the Alipay flow ends, so it runs on a new thread. The true
            // argument asks the SDK to show its loading view.
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(activity);
                    // 调用支付接口，获取支付结果
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("msp", result.toString());
                    // The result map goes to mHandler so the handling runs on the thread that
                    // created the handler, the main thread here.
                    Message msg = new Message();
                    msg.what = PAY_BACK_TAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else {
            ToastUtil.showMessage(activity, "请先配置支付宝支付相关参数！");
        }
    }

    // 支付宝支付结果处理
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PAY_BACK_TAG:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // resultInfo is read but not used.
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Only the exact status string "9000" leads to crediting the account, and
                        // every other status shows a failure toast.
                        goPutPay();
                    } else {
                        ToastUtil.showMessage(activity,"支付失败！");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 微信支付
     */
    private void payWithWx() {
        if (!WXPayUtil.isWXInstalled()) {
            ToastUtil.showMessage(activity, "请安装微信！");
        } else {
            nameStr = "工程CEO账户充值";
            priceStr = moneyStr;
            // The amount is multiplied by 100 before it is sent, so "50" goes out as "5000".
            // Integer.valueOf accepts only whole-number text.
            WXPayUtil.pay(activity, nameStr, String.valueOf(Integer.valueOf(priceStr)*100), WXReqUtil.getNonceStr(), "www.shop.example", wxPayListener);
        }
    }

    // 微信支付请求
    private WXPayUtil.WXPayCallback wxPayListener = new WXPayUtil.WXPayCallback() {

        // Goes down the same crediting path as an Alipay success.
        @Override
        public void onPaySucceed(BaseResp resp) {
            //支付成功操作
            goPutPay();
        }

        @Override
        public void onPayFail(BaseResp resp) {
            //支付失败处理
            ToastUtil.showMessage(activity,"支付失败！");
        }
    };

    /**
     * 随机生成订单号
     */
    private static String getOutTradeNo() {
        // The timestamp part is always 10 characters, for example "0315142530".
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);

        Random r = new Random();
        // nextInt can return any int, including negatives, so a minus sign may follow the
        // timestamp.
        key = key + r.nextInt();
        // Keeps the first 15 characters. For example, "0315142530" + "-123456789" becomes
        // "0315142530-1234".
        key = key.substring(0, 15);
        return key;
    }

    /**
     * 账户充值接口
     */
    private void goPutPay(){
        // Without a connection, nothing is sent and the base class's network dialog is shown.
        if(checkNet.checkNet()){
            //网络请求初始化
            HttpParams params = new HttpParams();
            // The region is the cached int "cityId", and -1 is sent when it is missing.
            params.put("regionID", PreferencesUtils.getIntPreference(getApplicationContext(),"GCCEO","cityId",-1));
            params.put("staffID",PreferencesUtils.getStringPreference(activity,"GCCEO","userId",""));
            params.put("bala",moneyStr);
            OkGo.post(payPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // The submit dialog is shown before the request goes out and closed in
                            // both onSuccess and onError.
                            dialogUtil.showSubmitDialog();
                        }
                        @Override
                        public void onSuccess(Object s, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                // Converts the parsed reply back to JSON with Gson so JSONObject
                                // can read it. get throws if a key is missing, and the catch below
                                // only prints the stack trace, with no toast.
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(s));
                                // Success needs msg equal to "ok" and stat equal to "1", both
                                // compared as strings.
                                if("ok".equals(jsonObject.get("msg"))&&"1".equals(jsonObject.get("stat"))) {
                                    ToastUtil.showMessage(activity, "账户充值成功");
                                    // Closes the screen through the base class, passing null,
                                    // after a confirmed top-up.
                                    activityFinishForResult(null);
                                }else{
                                    ToastUtil.showMessage(activity,"账户充值失败！");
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
        }else{
            dialogUtil.showNetworkDialog();
        }
    }

    //键盘监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activityFinish();
                break;
            default:
                break;
        }
        // Returns true for the back key so the default back handling does not run after
        // activityFinish. Other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
