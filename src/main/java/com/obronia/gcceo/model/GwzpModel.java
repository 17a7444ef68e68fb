package com.obronia.gcceo.model;

/**
 * <p>岗位招聘列表数据
 */
public class GwzpModel extends ListModel {
}
