/*
 * Reuses the terms screen's setup, back button and back-key handling, supplying its own layout and
 * overwriting the title after the parent has set it.
 */
package com.obronia.gcceo.activity;

import android.widget.TextView;

import com.obronia.gcceo.R;

/**
 * <p>关于我们：与用户注册条款相同，只是内容与标题不同
 */
public class AboutActivity extends ClauseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        ((TextView) findViewById(R.id.tv_title)).setText("关于我们");
    }
}
