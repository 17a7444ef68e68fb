/*
 * Data holder for one technical document row: string fields with accessors and a list of picture
 * maps, the same shape as the forum model but keyed by id.
 */
package com.obronia.gcceo.model;

import java.util.List;
import java.util.Map;

/**
 * <p>技术文献列表数据
 */
public class JysjModel {
    /**
     * Values, createdate and number included, are stored as plain strings with no parsing or
     * checks.
     */
    private String createdate;
    private String id;
    private String name;
    private String note;
    private String number;
    private String title;
    private String url;
    /** 图片，每张一个url */
    public List<Map<String, String>> photoList;

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setNumber(String number) {
        this.number = number;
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

    /**
     * Gives back the public photoList field as is; it is null until something assigns it.
     */
    public List<Map<String, String>> getPhotoList() {
        return photoList;
    }
}
