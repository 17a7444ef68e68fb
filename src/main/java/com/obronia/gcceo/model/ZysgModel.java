package com.obronia.gcceo.model;

import java.util.List;
import java.util.Map;

/**
 * <p>专业施工队列表数据
 */
public class ZysgModel {
    private String id;
    private String lat;
    private String lon;
    private String note;
    private String paymon;
    private String title;
    private String url;
    /** 图片，每张一个url */
    public List<Map<String, String>> photoList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPaymon(String paymon) {
        this.paymon = paymon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Map<String, String>> getPhotoList() {
        return photoList;
    }
}
