package com.obronia.gcceo.model;

/**
 * <p>为您推荐列表数据
 */
public class WntjModel extends ListModel {
}
