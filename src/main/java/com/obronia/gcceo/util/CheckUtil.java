/*
 * Static format checks for phone numbers and passwords by regular expression.
 */
package com.obronia.gcceo.util;

/**
 * <p>输入校验
 */
public class CheckUtil {

    /**
     * 手机号码：1开头的11位数字
     */
    public static boolean isMobile(String mobile) {
        // matches needs the whole string: 1, then 3 to 9, then nine digits.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    /**
     * 密码：6~20位英文或数字
     */
    public static boolean isPasswd(String passwd) {
        return passwd != null && passwd.matches("[A-Za-z0-9]{6,20}");
    }
}
