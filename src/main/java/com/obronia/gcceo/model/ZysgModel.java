package com.obronia.gcceo.model;

/**
 * <p>专业施工队列表数据
 */
public class ZysgModel extends ListModel {
}
