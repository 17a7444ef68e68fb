/*
 * Reuses the enterprise detail screen by pointing its fields at the cost/costinfo endpoint, the
 * costID parameter and focus type "1" in the constructor, then overwrites the title after the
 * parent's setup has run.
 */
package com.obronia.gcceo.activity;

import android.widget.TextView;

import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;

/**
 * 造价师详情页：与企业详情相同，按costID加载造价师信息，关注类别为1
 */
public class ZjzxDetailActivity extends ZqyDetailActivity {

    public ZjzxDetailActivity() {
        qyDetailPath = MApplication.serverURL + "cost/costinfo";
        idKey = "costID";
        focusType = "1";
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        ((TextView) findViewById(R.id.tv_title)).setText("造价师详情");
    }
}
