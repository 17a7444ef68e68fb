package com.obronia.gcceo.model;

/**
 * <p>专业施工队列表数据（与企业资料相同）
 */
public class ZysgModel extends ZmqyModel {
}
