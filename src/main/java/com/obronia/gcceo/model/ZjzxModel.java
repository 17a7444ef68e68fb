package com.obronia.gcceo.model;

/**
 * <p>造价咨询列表数据
 */
public class ZjzxModel extends ListModel {
}
