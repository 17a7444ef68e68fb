/*
 * Builds 32-character nonce strings by drawing each character independently and uniformly from the
 * 62 letters and digits.
 */
package com.obronia.gcceo.wxpay;

import java.util.Random;

/**
 * <p>微信支付请求参数
 */
public class WXReqUtil {

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * 32位随机字符串
     */
    public static String getNonceStr() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
