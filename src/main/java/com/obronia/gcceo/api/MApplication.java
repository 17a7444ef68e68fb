/*
 * Holds process-wide static settings: the server address, a storage directory for downloads and
 * images, and the last known city and coordinates. onCreate fills filePath and starts the image
 * loader and the payment helper, so other code should read filePath only after it has run.
 */
package com.obronia.gcceo.api;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obronia.gcceo.wxpay.WXPayUtil;

/**
 * <p>应用：服务器地址、文件目录、当前城市与位置
 */
public class MApplication extends Application {

    /** 服务器地址，由系统属性 gcceo.server 设置，默认为本机的服务器 */
    public static String serverURL = System.getProperty("gcceo.server", "http://127.0.0.1:8080/");
    /** 图片及安装包保存目录 */
    public static String filePath;
    /** 当前城市名称 */
    public static String cityStr;
    /** 当前位置，0为未知 */
    public static double lat, lon;

    @Override
    public void onCreate() {
        super.onCreate();
        filePath = getExternalFilesDir(null) + "/gcceo/";
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        WXPayUtil.init(this);
    }

    /**
     * 从系统定位服务取得当前位置
     */
    public void startLocate() {
        // Takes the first enabled provider that has a cached fix; if none has one, lat and lon
        // keep their old values, 0 at start.
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    lat = location.getLatitude();
                    lon = location.getLongitude();
                    return;
                }
            }
        } catch (SecurityException e) {
            // Thrown when location permission is not granted; the position then stays unchanged.
            e.printStackTrace();
        }
    }
}
