/*
 * Holds the application context for the payment-app check and answers payment requests through a
 * callback. init must run before isWXInstalled, which reads the stored context. pay ignores its
 * order arguments and reports failure at once, on the caller's thread, with a common error code
 * and a message.
 */
package com.obronia.gcceo.wxpay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * <p>微信支付
 */
public class WXPayUtil {

    /** 微信的包名 */
    private static final String WX_PACKAGE = "com.tencent.mm";

    private static Context context;

    /**
     * 支付结果回调
     */
    public interface WXPayCallback {
        void onPaySucceed(BaseResp resp);

        void onPayFail(BaseResp resp);
    }

    /**
     * 由应用启动时调用
     */
    public static void init(Context appContext) {
        // The application context is stored rather than the one passed in, so a short-lived
        // activity is not held in the static field.
        context = appContext.getApplicationContext();
    }

    /**
     * 手机上是否安装了微信
     */
    public static boolean isWXInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 发起微信支付
     *
     * @param body     商品描述
     * @param totalFee 金额（分）
     * @param nonceStr 随机字符串
     * @param host     支付结果通知的主机
     */
    public static void pay(Activity activity, String body, String totalFee, String nonceStr, String host, WXPayCallback callback) {
        // 本应用未配置微信开放平台的应用ID和商户号，无法向微信下单，答复为未支付
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        resp.errStr = "未配置微信支付参数";
        callback.onPayFail(resp);
    }
}
