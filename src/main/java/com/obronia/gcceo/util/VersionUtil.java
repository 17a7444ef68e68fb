/*
 * Reads this app's own version code and version name from the package manager, and falls back to 0
 * or an empty string when the package lookup fails.
 */
package com.obronia.gcceo.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * <p>本程序的版本信息（AndroidManifest.xml中的versionCode与versionName）
 */
public class VersionUtil {

    /**
     * 版本号，取不到时为0
     */
    public static int getVerCode(Context context) {
        try {
            // Flag 0 asks for the basic package info only, which already carries both version
            // fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 版本名称，取不到时为""
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
