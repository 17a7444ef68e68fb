/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees.
 */
package com.obronia.gcceo.util;

/**
 * <p>工具类
 */
public class ToolUtil {

    /** 地球平均半径，单位米 */
    private static final double EARTH_RADIUS = 6371000;

    /**
     * 两个经纬度坐标之间的距离（半正矢公式）
     *
     * @return 距离，单位米
     */
    public static double DistanceOfTwoPoints(double lat1, double lon1, double lat2, double lon2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = Math.sin((radLat2 - radLat1) / 2);
        double b = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double h = a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b;
        // Clamping the root at 1 keeps asin defined when rounding pushes it slightly past 1; two
        // points 1° apart on one meridian give about 111195 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
