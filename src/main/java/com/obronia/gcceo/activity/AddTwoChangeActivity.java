/*
 * Edits a title-and-content entry: the launching intent's extras prefill two fields, and the
 * submit button posts the trimmed values, with a fixed type of "7", to the same staff/editmessage
 * endpoint as AddThreeChangeActivity. initData fills the fields that initCodeLogic writes into the
 * views found by initView, so both must run before it. The screen closes with a result only on a
 * success reply.
 */
package com.obronia.gcceo.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.ClearEditText;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class AddTwoChangeActivity extends SuperActivity {

    private LinearLayout backBtn, gotoBtn;
    private TextView title;
    private TextView gotoTv;
    private ClearEditText name;
    private EditText content;
    /**
     * addId is sent as id; nameStr and contentStr first hold the intent's title and content, then
     * the trimmed input after each submit click.
     */
    private String addId = null, nameStr = null, contentStr = null;
    private String addChangePath = MApplication.serverURL + "staff/editmessage";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_two_change;
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle data = getIntent().getExtras();
        if (data != null) {
            addId = data.getString("addId");
            nameStr = data.getString("title");
            contentStr = data.getString("content");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = findViewById(R.id.tv_title);
        backBtn = findViewById(R.id.btn_back);
        gotoBtn = findViewById(R.id.btn_goto);
        gotoTv = findViewById(R.id.tv_goto);
        name = findViewById(R.id.et_name);
        content = findViewById(R.id.et_content);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        gotoTv.setText("提交");
        title.setText("发布修改");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);
        name.setText(nameStr);
        content.setText(contentStr);
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.btn_goto:
                    // Trimming means input of only spaces counts as empty.
                    nameStr = name.getText().toString().trim();
                    contentStr = content.getText().toString().trim();
                    // The title is checked before the content; the first empty one gets the focus
                    // and a toast, and the request is sent only when both are non-empty.
                    if ("".equals(nameStr) || nameStr == null) {
                        name.requestFocus();
                        ToastUtil.showMessage(activity, "标题不能为空！");
                    } else if ("".equals(contentStr) || contentStr == null) {
                        content.requestFocus();
                        ToastUtil.showMessage(activity, "内容不能为空！");
                    } else {
                        putChangeData();
                    }
                    break;
            }
        }
    };

    private void putChangeData() {
        // Without a network nothing is posted; only the network dialog shows.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The type is a fixed value here rather than picked from a list, and the title and
            // content go out as title and note.
            params.put("type", "7");
            params.put("id", addId);
            params.put("title", nameStr);
            params.put("note", contentStr);
            OkGo.post(addChangePath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object o, Call call, Response response) {
                    // Closing the dialog before parsing keeps it from staying open when parsing
                    // throws.
                    dialogUtil.closeDialog();
                    try {
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(o);
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // Success needs msg equal to "ok" and stat equal to the string "1"; any
                        // other reply shows the failure toast and leaves the form open for
                        // editing.
                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                            ToastUtil.showMessage(activity, "该信息修改成功");
                            activityFinishForResult(null);
                        } else {
                            ToastUtil.showMessage(activity, "该信息修改失败！");
                        }
                    } catch (Exception e) {
                        // A parse error is only logged: no toast appears and the screen stays
                        // open.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    // A transport failure closes the submit dialog and shows a toast, keeping the
                    // entered text.
                    dialogUtil.closeDialog();
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Back returns true after activityFinish, so the event is consumed; other keys go to the
        // superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
