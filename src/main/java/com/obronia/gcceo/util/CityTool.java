/*
 * Lookup tables between region codes and names, built once in a static block from strings whose
 * leading digits are the code. Provinces use two-digit codes and cities six-digit ones, so a city
 * code divided by 10000 gives its province code.
 */
package com.obronia.gcceo.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>城市工具类：城市名称与地区编码（行政区划代码）互查
 */
public class CityTool {

    /** 省份，按行政区划代码的前两位 */
    private static final Map<Integer, String> PROVINCES = new LinkedHashMap<>();
    /** 城市，按行政区划代码 */
    public static final Map<Integer, String> CITIES = new LinkedHashMap<>();

    static {
        // Each entry is two digits of code followed by the name, e.g. "34安徽" gives 34 → 安徽.
        String[] provinces = {"11北京", "12天津", "13河北", "31上海", "32江苏", "33浙江", "34安徽", "35福建",
                "36江西", "37山东", "41河南", "42湖北", "43湖南", "44广东", "50重庆", "51四川", "61陕西"};
        for (String p : provinces) {
            PROVINCES.put(Integer.valueOf(p.substring(0, 2)), p.substring(2));
        }
        // Six digits then the name, e.g. "340100合肥" gives 340100 → 合肥; LinkedHashMap keeps this
        // order for scans.
        String[] cities = {"340100合肥", "340200芜湖", "340300蚌埠", "340400淮南", "340500马鞍山", "340600淮北",
                "340700铜陵", "340800安庆", "341000黄山", "341100滁州", "341200阜阳", "341300宿州", "341500六安",
                "341600亳州", "341700池州", "341800宣城", "110100北京", "120100天津", "130100石家庄", "310100上海",
                "320100南京", "320500苏州", "330100杭州", "330200宁波", "350100福州", "350200厦门", "360100南昌",
                "370100济南", "370200青岛", "410100郑州", "420100武汉", "430100长沙", "440100广州", "440300深圳",
                "500100重庆", "510100成都", "610100西安"};
        for (String c : cities) {
            CITIES.put(Integer.valueOf(c.substring(0, 6)), c.substring(6));
        }
    }

    /**
     * 根据城市名称获取地区编码
     *
     * @param name 城市名称（不带“市”）
     * @return 地区编码，未知城市返回-1
     */
    public static int getCityCodeByName(String name) {
        // Linear scan in insertion order; names must match exactly, so "合肥市" or null gives -1.
        for (Map.Entry<Integer, String> entry : CITIES.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * 根据地区编码获取城市名称
     */
    public static String getCityNameByCode(int code) {
        String name = CITIES.get(code);
        // Unknown codes give an empty string rather than null.
        return name == null ? "" : name;
    }

    /**
     * 根据地区编码获取省份名称
     */
    public static String getProvinceNameByCode(int code) {
        // Integer division drops the city part: 340100 / 10000 = 34.
        String name = PROVINCES.get(code / 10000);
        return name == null ? "" : name;
    }
}
