package com.obronia.gcceo.util;

import android.view.View;

/**
 * <p>轮播图指示器：由ViewFlow在翻页时通知
 */
public interface FlowIndicator {

    /**
     * 关联的轮播图
     */
    void setViewFlow(ViewFlow view);

    /**
     * 翻到了第position项（适配器中的位置）
     */
    void onSwitched(View view, int position);
}
