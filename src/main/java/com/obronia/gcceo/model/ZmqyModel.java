package com.obronia.gcceo.model;

/**
 * <p>知名企业列表数据
 */
public class ZmqyModel extends ListModel {
}
