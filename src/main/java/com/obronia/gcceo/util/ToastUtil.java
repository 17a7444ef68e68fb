/*
 * Shows a short toast from either a ready string or a string resource id, using the given context.
 */
package com.obronia.gcceo.util;

import android.content.Context;
import android.widget.Toast;

/**
 * <p>提示信息
 */
public class ToastUtil {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
