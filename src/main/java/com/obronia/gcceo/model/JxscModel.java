package com.obronia.gcceo.model;

/**
 * <p>机械租聘列表数据
 */
public class JxscModel extends ListModel {
}
