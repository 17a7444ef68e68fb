/*
 * Shared data holder for several listing types; the empty subclasses add no fields, so each
 * listing carries the same id, text, picture, coordinates, prices, category, area code and photo
 * list.
 */
package com.obronia.gcceo.model;

import java.util.List;
import java.util.Map;

/**
 * <p>列表数据：招聘、求职、材料、机械、推荐、企业、施工队、造价师共用
 */
public class ListModel {
    /** 编号 */
    private String id;
    /** 标题 */
    private String title;
    /** 内容（企业、施工队、造价师为名称） */
    private String note;
    /** 图片 */
    private String url;
    /** 纬度 */
    private String lat;
    /** 经度 */
    private String lon;
    /** 套餐价格 */
    private String paymon;
    /** 价格/薪酬 */
    private String bala;
    /** 分类 */
    private String type;
    /** 地区编码 */
    private String cityId;
    /** 图片，每张一个url */
    public List<Map<String, String>> photoList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Coordinates are text; parse them before comparing with the double lat and lon in
     * MApplication.
     */
    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setPaymon(String paymon) {
        this.paymon = paymon;
    }

    /**
     * Price is kept as text, so formatting or arithmetic is left to the caller.
     */
    public String getBala() {
        return bala;
    }

    public void setBala(String bala) {
        this.bala = bala;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The area code is a string while CityTool looks up int codes, so it must be parsed first;
     * Integer.parseInt throws NumberFormatException on non-numeric text.
     */
    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public List<Map<String, String>> getPhotoList() {
        return photoList;
    }
}
