/*
 * Builds and signs the order parameters for the Alipay app payment call. getOrderInfo puts
 * together the request fields, packing the order details as JSON in biz_content. getSign sorts the
 * keys, joins the raw key=value pairs with & and signs that string with the RSA private key.
 * buildOrderParam URL-encodes the values into the request string. canPay requires both APPID and
 * RSA2_PRIVATE to be non-empty before any of this is used.
 */
package com.obronia.gcceo.alipay;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>支付宝支付：订单参数的构造与签名
 */
public class AlipayUtil {

    /** 支付宝开放平台的应用ID，未配置 */
    private static final String APPID = "";
    /** 商户RSA2私钥（PKCS8，Base64），未配置 */
    private static final String RSA2_PRIVATE = "";

    /**
     * 是否已配置支付宝支付的应用ID和私钥
     */
    public static boolean canPay() {
        return !TextUtils.isEmpty(APPID) && !TextUtils.isEmpty(RSA2_PRIVATE);
    }

    /**
     * 构造订单参数
     *
     * @param subject    商品名称
     * @param body       商品描述
     * @param amount     金额（元）
     * @param outTradeNo 商户订单号
     * @param notifyUrl  异步通知地址
     */
    public static Map<String, String> getOrderInfo(String subject, String body, String amount, String outTradeNo, String notifyUrl) {
        // HashMap keeps no key order; getSign sorts the keys itself, while buildOrderParam follows
        // the map's iteration order.
        Map<String, String> params = new HashMap<>();
        JSONObject biz = new JSONObject();
        // put only throws on a null key or a non-finite number, which these constant keys and
        // string values cannot produce, so the catch just logs.
        try {
            // timeout_express "30m" gives the buyer 30 minutes to pay; total_amount is the
            // caller's yuan string as given, e.g. "0.01".
            biz.put("timeout_express", "30m");
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            biz.put("total_amount", amount);
            biz.put("subject", subject);
            biz.put("body", body);
            biz.put("out_trade_no", outTradeNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("app_id", APPID);
        params.put("biz_content", biz.toString());
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", "RSA2");
        // Formatted in the device's default time zone; the locale only affects how digits and
        // symbols are written.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        params.put("version", "1.0");
        // notify_url is signed as well, because getSign signs every entry in the map.
        params.put("notify_url", notifyUrl);
        return params;
    }

    /**
     * 订单参数拼接为 key=value&...（值经URL编码）
     */
    public static String buildOrderParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // Keys are written as they are and only values are encoded; a null value makes URLEncoder
        // throw NullPointerException.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * 用商户私钥对订单参数签名
     *
     * @param rsa2 是否用SHA256WithRSA签名，否则为SHA1WithRSA
     * @return sign=签名（URL编码）
     */
    public static String getSign(Map<String, String> map, boolean rsa2) {
        List<String> keys = new ArrayList<>(map.keySet());
        // Natural String order puts app_id first and version last among the keys getOrderInfo
        // builds.
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (String key : keys) {
            if (content.length() > 0) {
                content.append("&");
            }
            // Values are joined unencoded, so the signed text differs from buildOrderParam's
            // encoded string; a null value becomes the text "null".
            content.append(key).append("=").append(map.get(key));
        }
        try {
            // The key must be Base64 of PKCS#8 DER bytes; any failure in decoding, key parsing or
            // signing falls into the catch.
            byte[] key = Base64.decode(RSA2_PRIVATE, Base64.DEFAULT);
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
            signature.initSign(privateKey);
            signature.update(content.toString().getBytes("UTF-8"));
            // The signature is Base64 without line breaks, then URL-encoded because Base64 can
            // contain +, / and =, e.g. + becomes %2B.
            return "sign=" + encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the caller gets "sign=" with nothing after it rather than an
            // exception.
            return "sign=";
        }
    }

    /**
     * Java guarantees UTF-8 support, so the catch that returns the raw value is not reached in
     * practice.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
