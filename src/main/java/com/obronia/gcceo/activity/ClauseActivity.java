/*
 * Static terms screen whose text comes from the layout, while the title and the back button are
 * set in code. Subclasses override getLayoutId and set their own title after calling
 * initCodeLogic, keeping the back handling unchanged.
 */
package com.obronia.gcceo.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperActivity;

/**
 * <p>用户注册条款
 */
public class ClauseActivity extends SuperActivity {
    private TextView title;
    private LinearLayout backBtn;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_clause;
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        // Set before subclasses run their own initCodeLogic, so a subclass that calls super first
        // can overwrite it.
        title.setText("用户注册条款");
        backBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityFinish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Returning true for back keeps default handling from running after activityFinish; other
        // keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
