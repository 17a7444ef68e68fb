package com.obronia.gcceo.model;

/**
 * <p>材料商城列表数据
 */
public class ClscModel extends ListModel {
}
