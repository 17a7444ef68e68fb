/*
 * Data holder for one forum post row: plain string fields with getters and setters, plus a public
 * list of picture maps.
 */
package com.obronia.gcceo.model;

import java.util.List;
import java.util.Map;

/**
 * <p>论坛帖子列表数据
 */
public class BbsModel {
    /**
     * All values are kept as String, so any numeric or date use needs parsing by the caller.
     */
    private String createdate;
    private String name;
    private String note;
    private String number;
    private String sysposID;
    private String title;
    private String tolknumber;
    private String url;
    /** 图片，每张一个url */
    public List<Map<String, String>> photoList;

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSysposID() {
        return sysposID;
    }

    public void setSysposID(String sysposID) {
        this.sysposID = sysposID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTolknumber() {
        return tolknumber;
    }

    public void setTolknumber(String tolknumber) {
        this.tolknumber = tolknumber;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the public field itself, which stays null until something assigns it.
     */
    public List<Map<String, String>> getPhotoList() {
        return photoList;
    }
}
