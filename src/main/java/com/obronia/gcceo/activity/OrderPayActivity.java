/*
 * Runs the pay screen for one order. It takes the order's name, type index, price, order number
 * and item ID from the launching intent, shows them, and lists three payment rows: balance, Alipay
 * and WeChat. The pay button acts on payChoiceId, which the list click listener updates. Balance
 * payment posts straight to payAddPath. Alipay runs PayTask on a worker thread and hands the
 * result back through mHandler, while WeChat reports through wxPayListener; on success both call
 * putPayZfb, which posts to aiPayPath. setPayData builds both endpoints from typeId, so it must
 * run before any payment. The back button and the back key both open a confirm dialog before
 * leaving.
 */
package com.obronia.gcceo.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.PayChoiceAdapter;
import com.obronia.gcceo.alipay.AlipayUtil;
import com.obronia.gcceo.alipay.PayResult;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.gcceo.wxpay.WXPayUtil;
import com.obronia.gcceo.wxpay.WXReqUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;
import com.obronia.okgo.request.PostRequest;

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
 * 功能描述: 订单支付
 */
public class OrderPayActivity extends SuperActivity {
    /**
     * Message.what value that marks an Alipay result posted from the worker thread; handleMessage
     * ignores any other value.
     */
    private static final int PAY_BACK_TAG = 1;

    /**
     * 页头部分
     */
    private TextView title;
    private LinearLayout backBtn;

    /**
     * 主体部分
     */
    private ImageView payIco;
    private TextView payName;
    private TextView payType;
    private TextView payPrice;
    private ListView payChoice;
    private Button payBtn;

    /**
     * Loaded from an array resource in initCodeLogic and indexed by typeId for the shown type
     * label and for nameStr.
     */
    private String[] typeList;//订单类型
    /**
     * Selects the icon, the endpoint suffix and the request key for the item ID. Only 0–3 and 5–7
     * have cases; any other value leaves the endpoints without a suffix and sends no item
     * parameter.
     */
    private int typeId = 0;//订单类型ID
    /**
     * 0 means balance, 1 Alipay and 2 WeChat, as dispatched in mBtnClick; it starts on balance.
     */
    private int payChoiceId = 0;
    /**
     * Read from the intent key "userId", but sent to the server as the item ID under a
     * typeId-specific key; the staffID parameter comes separately from preferences.
     */
    private String userId = null;
    /**
     * Read from the "money" preference with default "" in initCodeLogic; it is used only in the
     * balance row's detail text.
     */
    private String balaStr = null;//余额
    /**
     * Set to typeList[typeId] and passed as the first argument of AlipayUtil.getOrderInfo.
     */
    private String nameStr = null;
    /**
     * From the intent key "name"; shown in payName and passed to both the Alipay and WeChat order
     * builders.
     */
    private String resultStr = null;
    /**
     * From the intent key "price"; the WeChat path needs it to parse as a whole number.
     */
    private String priceStr = null;
    /**
     * Sent as buyinfoID by both server posts; it is separate from the Alipay out-trade number.
     */
    private String orderSnStr = null;//订单号
    /**
     * Passed unchanged as the last argument of AlipayUtil.getOrderInfo.
     */
    private String zfbBackPath = "http://notify.msp.hk/notify.htm";
    /**
     * Balance-payment endpoint; setPayData resets it to serverURL and then appends the type
     * suffix.
     */
    private String payAddPath = MApplication.serverURL;
    /**
     * Endpoint that putPayZfb posts to after a third-party payment succeeds. setPayData appends to
     * its current value without resetting it, so it holds the intended path only if setPayData
     * runs once per instance.
     */
    private String aiPayPath = MApplication.serverURL;

    private List<Map<String, String>> dataList;
    private PayChoiceAdapter pAdapter;

    /**
     * One shared config for the icon loads: the same placeholder shows while loading, for an empty
     * URI and on failure, and RGB_565 uses 2 bytes per pixel instead of 4.
     */
    private DisplayImageOptions options;//图片加载配置
    /**
     * Holds the most recently built exit dialog; the dialog-button cases in mBtnClick act on this
     * reference.
     */
    private Dialog mDialog;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_order_pay;
    }

    @Override
    protected void initData() {
        super.initData();

        // Without extras every field keeps its default: typeId 0 and null strings, so the screen
        // renders as type 0 and the price text reads "null工程币".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            resultStr = bundle.getString("name");
            typeId = bundle.getInt("type");
            priceStr = bundle.getString("price");
            orderSnStr = bundle.getString("order");
            userId = bundle.getString("userId");
        }

        // Built here because setPayData, run from initCodeLogic, passes options to every
        // displayImage call.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.empty_photo)
                .showImageForEmptyUri(R.mipmap.empty_photo)
                .showImageOnFail(R.mipmap.empty_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    protected void initView() {
        super.initView();

        // initCodeLogic and setListener dereference these views, so they rely on this lookup
        // having run first.
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);

        payIco = (ImageView) findViewById(R.id.iv_payIco);
        payName = (TextView) findViewById(R.id.tv_payName);
        payType = (TextView) findViewById(R.id.tv_payType);
        payPrice = (TextView) findViewById(R.id.tv_payPrice);
        payChoice = (ListView) findViewById(R.id.lv_payChoice);
        payBtn = (Button) findViewById(R.id.btn_orderPay);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();

        title.setText("订单支付");
        backBtn.setVisibility(View.VISIBLE);
        // The balance is read before getChoiceList, which embeds it in the first row's text; with
        // the empty default that text reads "平台余额为工程币".
        balaStr = PreferencesUtils.getStringPreference(activity, "GCCEO",
                "money", "");
        // typeList must be loaded before setPayData indexes it; a typeId at or beyond the array
        // length throws ArrayIndexOutOfBoundsException there.
        typeList = getResources().getStringArray(R.array.array_user_add_type);

        // Fixes both endpoint paths now; the payment methods read them later when the user taps
        // pay.
        setPayData();
        getChoiceList();
    }

    @Override
    protected void setListener() {
        super.setListener();

        // The back button, the pay button and later the dialog buttons all share mBtnClick, which
        // branches on the view ID.
        backBtn.setOnClickListener(mBtnClick);
        payBtn.setOnClickListener(mBtnClick);
        payChoice.setOnItemClickListener(choiceClick);
    }

    /**
     * 设置支付数据
     */
    private void setPayData() {
        // nameStr and the shown type label come from the same array entry.
        nameStr = typeList[typeId];
        payName.setText(resultStr);
        payType.setText(typeList[typeId]);
        payPrice.setText(priceStr + "工程币");
        // Resetting payAddPath here keeps the suffix from stacking onto an earlier value.
        payAddPath = MApplication.serverURL;

        switch (typeId) {
            case 0://招聘
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.ic_type_gwzp, payIco,
                        options);
                payAddPath = payAddPath + "post/seton";
                aiPayPath = aiPayPath + "post/setonali";
                break;
            case 1://人才
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.ic_type_jnqz, payIco,
                        options);
                payAddPath = payAddPath + "candi/seton";
                aiPayPath = aiPayPath + "candi/setonali";
                break;
            case 2://材料信息
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.ic_type_clsc, payIco, options);
                payAddPath = payAddPath + "stuff/seton";
                aiPayPath = aiPayPath + "stuff/setonali";
                break;
            case 3://工程信息
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.ic_type_jxsc, payIco,
                        options);
                payAddPath = payAddPath + "engine/seton";
                aiPayPath = aiPayPath + "engine/setonali";
                break;
            case 5://核价信息
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.ic_type_zjzx, payIco,
                        options);
                payAddPath = payAddPath + "cost/seton";
                aiPayPath = aiPayPath + "cost/setonali";
                break;
            case 6://供应商
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.ic_type_zmqy,
                        payIco, options);
                payAddPath = payAddPath + "company/seton";
                aiPayPath = aiPayPath + "company/setonali";
                break;
            case 7://产品
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.ic_type_zysg, payIco,
                        options);
                payAddPath = payAddPath + "corps/seton";
                aiPayPath = aiPayPath + "corps/setonali";
                break;
            default:
                break;
        }
    }

    /**
     * 加载支付选项
     */
    private void getChoiceList() {
        // Each row is a map with "ico", "name" and "detail" keys. The order the rows are added in
        // defines the indices that payChoiceId maps to.
        dataList = new ArrayList<>();

        Map<String, String> map1 = new HashMap<>();
        map1.put("ico", "drawable://" + R.mipmap.ic_pay_ye);
        map1.put("name", "余额支付");
        map1.put("detail", "平台余额为" + balaStr + "工程币");
        Map<String, String> map2 = new HashMap<>();
        map2.put("ico", "drawable://" + R.mipmap.ic_pay_zfb);
        map2.put("name", "支付宝支付");
        map2.put("detail", "推荐有支付宝账号的用户使用");
        Map<String, String> map3 = new HashMap<>();
        map3.put("ico", "drawable://" + R.mipmap.ic_pay_wx);
        map3.put("name", "微信支付");
        map3.put("detail", "推荐安装微信5.0以上版本的用户使用");

        dataList.add(map1);
        dataList.add(map2);
        dataList.add(map3);

        pAdapter = new PayChoiceAdapter(activity, dataList);
        payChoice.setAdapter(pAdapter);

        // Passes 0, the same index payChoiceId starts at, to the adapter, then refreshes the list.
        pAdapter.getPos(0);
        pAdapter.notifyDataSetChanged();
    }

    /**
     * 支付宝支付
     */
    private void payWithZfb() {
        // When canPay is false, only a toast is shown and no order is built.
        if (AlipayUtil.canPay()) {
            // getOutTradeNo makes a fresh trade number on each attempt; orderSnStr is not part of
            // the Alipay order and only goes to the app server afterwards.
            Map<String, String> params = AlipayUtil.getOrderInfo(nameStr,
                    resultStr, priceStr, getOutTradeNo(), zfbBackPath);
            String orderParam = AlipayUtil.buildOrderParam(params);
            String sign = AlipayUtil.getSign(params, true);
            // The signed order string is the joined parameters plus "&" plus the signature, built
            // on the UI thread before the worker starts.
            final String orderInfo = orderParam + "&" + sign;

            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(activity);
                    // 调用支付接口，获取支付结果
                    Map<String, String> result = alipay.payV2(orderInfo, true);

                    Log.i("msp", result.toString());
                    // The result map goes back through mHandler so that handleMessage, on the main
                    // thread, can show toasts and start the server notification.
                    Message msg = new Message();
                    msg.what = PAY_BACK_TAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            // A new thread is started on each tap of the pay button while Alipay is selected.
            payThread.start();
        } else {
            ToastUtil.showMessage(activity, "请先配置支付宝支付相关参数！");
        }
    }

    /**
     * 微信支付
     */
    private void payWithWx() {
        // Returns before any price parsing when WeChat is not installed.
        if (!WXPayUtil.isWXInstalled()) {
            ToastUtil.showMessage(activity, "请安装微信！");
            return;
        }
        // The price is multiplied by 100 before sending, so "5" becomes "500". A non-integer such
        // as "5.5" makes Integer.valueOf throw NumberFormatException before the SDK is called. A
        // fresh nonce is made on each call, and the result arrives through wxPayListener.
        WXPayUtil.pay(activity, resultStr, String.valueOf(Integer.valueOf(priceStr) *
                100), WXReqUtil.getNonceStr(), "www.paysite.example", wxPayListener );

    }

    /**
     * 退出界面
     */
    private void exitChoice() {
        // A new dialog is built on each call, and mDialog is pointed at the newest one.
        mDialog = new Dialog(activity, R.style.mDialog);
        mDialog.setContentView(R.layout.view_user_pay_exit_dialog);

        Button enterBtn = (Button) mDialog.findViewById(R.id.exitEnterBtn);
        Button cancelBtn = (Button) mDialog.findViewById(R.id.exitCancelBtn);

        enterBtn.setOnClickListener(mBtnClick);
        cancelBtn.setOnClickListener(mBtnClick);

        mDialog.show();
    }

    /*
     * 获取当前时间戳，也可以是外部生成的订单号
     */
    private static String getOutTradeNo() {
        // "MMddHHmmss" gives 10 digits; a random int is appended and the first 15 characters are
        // kept. For example, "0314093015" + "123456789" gives "031409301512345", and a negative
        // int gives "0314093015-1234".
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
                Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);

        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);
        return key;
    }

    /**
     * 余额支付
     */
    private void payWithYe() {
        // When offline, the network dialog is shown and no request is sent.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();// 添加请求参数
            // The staff ID comes from the "userId" preference, falling back to "" when it is
            // absent.
            params.put("staffID",
                    PreferencesUtils.getStringPreference(activity, "GCCEO",
                            "userId", ""));
            params.put("buyinfoID", orderSnStr);

            // typeId picks the key that carries the item ID; the cases match those in setPayData.
            switch (typeId) {
                case 0://招聘
                    params.put("postID", userId);
                    break;
                case 1://人才
                    params.put("candiID", userId);
                    break;
                case 2://材料信息
                    params.put("stuffID", userId);
                    break;
                case 3://工程信息
                    params.put("engineID", userId);
                    break;
                case 5://核价信息
                    params.put("costID", userId);
                    break;
                case 6://供应商
                    params.put("companyID", userId);
                    break;
                case 7://产品
                    params.put("corpsID", userId);
                    break;
                default:
                    break;
            }

            // The submit dialog opens in onBefore and is closed in both onSuccess and onError, so
            // it does not stay open after either outcome.
            OkGo.post(payAddPath).params(params).execute(new
                                                                 JsonCallback<Object>() {
                                                                     @Override
                                                                     public void onBefore(BaseRequest request) {
                                                                         super.onBefore(request);
                                                                         dialogUtil.showSubmitDialog();
                                                                     }

                                                                     @Override
                                                                     public void onSuccess(Object responseData,
                                                                                           Call call, Response response) {
                                                                         dialogUtil.closeDialog();
                                                                         try {
                                                                             // The deserialized response is turned back into JSON
                                                                             // text with Gson and parsed with org.json, so msg
                                                                             // and stat can be read whatever type the callback
                                                                             // produced.
                                                                             JSONObject jsonObject = new JSONObject
                                                                                     (new Gson().toJson
                                                                                             (responseData));
                                                                             // Success requires both msg "ok" and stat "1"; only
                                                                             // then is the activity closed.
                                                                             if ("ok".equals(jsonObject.getString
                                                                                     ("msg")) && "1".equals
                                                                                     (jsonObject.getString
                                                                                             ("stat"))) {
                                                                                 ToastUtil.showMessage(activity,
                                                                                         "订单支付成功");
                                                                                 activityFinish();
                                                                             } else if ("102".equals(jsonObject
                                                                                     .get("stat"))) {
                                                                                 ToastUtil.showMessage(activity,
                                                                                         "余额不足请进行充值！");
                                                                             } else {
                                                                                 ToastUtil.showMessage(activity,
                                                                                         "订单支付失败！");
                                                                             }
                                                                         } catch (Exception e) {
                                                                             e.printStackTrace();
                                                                         }
                                                                     }

                                                                     @Override
                                                                     public void onError(Call call, Response
                                                                             response, Exception e) {
                                                                         super.onError(call, response, e);
                                                                         dialogUtil.closeDialog();
                                                                         ToastUtil.showMessage(activity,
                                                                                 "网络异常！");
                                                                     }

                                                                 });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 第三方支付成功后通知服务器
     */
    private void putPayZfb() {
        // Sends the same parameters as payWithYe but to aiPayPath, and has no insufficient-balance
        // branch.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();// 添加请求参数
            params.put("staffID",
                    PreferencesUtils.getStringPreference(activity, "GCCEO",
                            "userId", ""));
            params.put("buyinfoID", orderSnStr);

            // Uses the same typeId-to-key mapping as payWithYe.
            switch (typeId) {
                case 0://招聘
                    params.put("postID", userId);
                    break;
                case 1://人才
                    params.put("candiID", userId);
                    break;
                case 2://材料信息
                    params.put("stuffID", userId);
                    break;
                case 3://工程信息
                    params.put("engineID", userId);
                    break;
                case 5://核价信息
                    params.put("costID", userId);
                    break;
                case 6://供应商
                    params.put("companyID", userId);
                    break;
                case 7://产品
                    params.put("corpsID", userId);
                    break;
                default:
                    break;
            }

            OkGo.post(aiPayPath).params(params).execute(new
                                                                JsonCallback<Object>() {
                                                                    @Override
                                                                    public void onBefore(BaseRequest request) {
                                                                        super.onBefore(request);
                                                                        dialogUtil.showSubmitDialog();
                                                                    }

                                                                    @Override
                                                                    public void onSuccess(Object responseData, Call
                                                                            call, Response response) {
                                                                        dialogUtil.closeDialog();
                                                                        try {
                                                                            JSONObject jsonObject = new JSONObject
                                                                                    (new Gson().toJson(responseData));
                                                                            // As in payWithYe, both msg "ok" and stat "1" are
                                                                            // needed before the activity is closed.
                                                                            if ("ok".equals(jsonObject.getString
                                                                                    ("msg")) && "1".equals
                                                                                    (jsonObject.getString
                                                                                            ("stat"))) {
                                                                                ToastUtil.showMessage(activity,
                                                                                        "订单支付成功");
                                                                                activityFinish();
                                                                            } else {
                                                                                ToastUtil.showMessage(activity,
                                                                                        "订单支付失败！");
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // Parse failures are only logged, and no toast
                                                                            // follows.
                                                                            e.printStackTrace();
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(Call call, Response
                                                                            response, Exception e) {
                                                                        super.onError(call, response, e);
                                                                        dialogUtil.closeDialog();
                                                                        ToastUtil.showMessage(activity,
                                                                                "网络异常！");
                                                                    }

                                                                });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity, and its messages are handled on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PAY_BACK_TAG: {
                    // The unchecked cast holds because only PAY_BACK_TAG messages carrying the
                    // payV2 result map are sent to this handler.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult(); // 同步返回需要验证的信息
                    // Only the status "9000" leads to putPayZfb; any other status gives a failure
                    // toast and no server call.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //支付回调
                        putPayZfb();
                    } else {
                        ToastUtil.showMessage(activity, "支付失败！");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 按钮单击监听
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:// 返回
                    exitChoice();
                    break;
                case R.id.btn_orderPay:// 支付
                    // Dispatches on the row last chosen in the list, or on balance if no row was
                    // tapped.
                    switch (payChoiceId) {
                        case 0:
                            payWithYe();
                            break;
                        case 1:
                            payWithZfb();
                            break;
                        case 2:
                            payWithWx();
                            break;
                        default:
                            break;
                    }
                    break;

                // Confirming in the exit dialog dismisses it and then closes the screen.
                case R.id.exitEnterBtn:
                    mDialog.dismiss();
                    activityFinish();
                    break;
                case R.id.exitCancelBtn:
                    // Cancelling closes only the dialog, and the user stays on the pay screen.
                    mDialog.cancel();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 列表点击监听
     */
    private AdapterView.OnItemClickListener choiceClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The row id is used directly as the payment choice, so the dispatch in mBtnClick
            // relies on the adapter's ids being 0, 1 and 2 in the order getChoiceList added the
            // rows.
            payChoiceId = (int) id;
            pAdapter.getPos((int) id);
            pAdapter.notifyDataSetChanged();
        }

    };

    /**
     * WeChat success goes to the same server notification as Alipay success; a failure only shows
     * a toast.
     */
    private WXPayUtil.WXPayCallback wxPayListener = new WXPayUtil.WXPayCallback() {
        @Override
        public void onPaySucceed(BaseResp resp) {
            putPayZfb();
        }

        @Override
        public void onPayFail(BaseResp resp) {
            ToastUtil.showMessage(activity, "支付失败！");
        }
    };

    /**
     * 按下设备上的物理按键时回调
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the same exit dialog as the title-bar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitChoice();
        }
        // Returning true for the back key consumes it, so the default finish does not run; every
        // other key goes to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
