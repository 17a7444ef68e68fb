package com.obronia.gcceo.model;

/**
 * <p>技能求职列表数据
 */
public class JnqzModel extends ListModel {
}
