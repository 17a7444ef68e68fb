/*
 * Collects free-text feedback and posts it together with the signed-in user's stored id, phone and
 * name. The submit button checks the trimmed text, then putOpinionData sends it. A submit dialog
 * is shown from onBefore until onSuccess or onError closes it. The screen closes only on a success
 * reply; failures leave the text in place for another try.
 */
package com.obronia.gcceo.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 意见反馈activity
 */
public class OpinionActivity extends SuperActivity {

    // 全局标题
    private TextView title;
    // 顶部返回按钮
    private LinearLayout backBtn;
    // 意见反馈内容输入框
    private EditText content;
    // 意见反馈内容
    private String contentStr = null;
    // 提交按钮
    private Button enterBtn;

    /**
     * A fixed endpoint, built from the base URL once per activity instance.
     */
    private String opinionPath = MApplication.serverURL+"advice/addadvice";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_opinion;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        content = (EditText) findViewById(R.id.et_content);
        enterBtn = (Button) findViewById(R.id.bt_opinion);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("意见反馈");
        backBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        enterBtn.setOnClickListener(mBtnClick);
    }

    /**
     * 监听按钮点击事件
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back://顶部返回按钮点击事件
                    activity.finish();
                    break;
                case R.id.bt_opinion:// 提交按钮点击事件
                    // Trimmed, so input made only of spaces counts as empty; the result is stored
                    // in the field for putOpinionData to send.
                    contentStr = content.getText().toString().trim();
                    if ("".equals(contentStr) || null == contentStr) {
                        // Empty input returns focus to the box and shows a prompt; nothing is
                        // sent.
                        content.requestFocus();
                        ToastUtil.showMessage(activity, "请输入您要反馈的内容！");
                    } else {
                        putOpinionData();
                    }
                    break;
            }
        }
    };

    /**
     * 提交反馈意见数据到接口
     */
    private void putOpinionData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            // phone comes from the "username" preference and name from "userName"; a missing value
            // is sent as an empty string.
            params.put("phone", PreferencesUtils.getStringPreference(activity, "GCCEO", "username", ""));
            params.put("name", PreferencesUtils.getStringPreference(activity, "GCCEO", "userName", ""));
            // The title is the user's name followed by a fixed suffix.
            params.put("title", PreferencesUtils.getStringPreference(activity, "GCCEO", "userName", "") + "的意见反馈");
            params.put("note", contentStr);
            OkGo.post(opinionPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // Shown before the request and closed in both onSuccess and onError.
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object s, Call call, Response response) {
                    dialogUtil.closeDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(s));
                        // Success needs msg "ok" and stat "1"; only then does the screen close.
                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                            ToastUtil.showMessage(activity, "意见反馈提交成功");
                            activityFinish();
                        } else {
                            ToastUtil.showMessage(activity, "意见反馈提交失败！");
                        }

                    } catch (Exception e) {
                        // A reply that cannot be parsed leaves the screen open with no message.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    dialogUtil.closeDialog();
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        } else {
            // When offline no request is made and the typed text stays in the box.
            dialogUtil.showNetworkDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // 返回键
                activityFinish();
                break;
        }
        // Back is consumed after activityFinish; other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
