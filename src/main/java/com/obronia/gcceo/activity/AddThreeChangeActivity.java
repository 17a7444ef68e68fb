/*
 * Edits a user-change entry: extras from the launching intent prefill a form of name, short intro,
 * phone, detailed text and city, and the submit button posts the edited values to the
 * staff/editmessage endpoint. initData stores the extras in fields, and initCodeLogic copies them
 * into the views found by initView, so it needs both to have run first. A submit click trims and
 * checks the four text fields, then putChangeData posts them. The screen closes with a result only
 * when the server reply reports success.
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
import com.obronia.gcceo.util.CityTool;
import com.obronia.gcceo.util.ClearEditText;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class AddThreeChangeActivity extends SuperActivity {

    private LinearLayout backBtn, gotoBtn;
    private TextView title;
    private TextView gotoTv, cityTv;
    private ClearEditText name, intro, phone;
    private EditText introduce;
    /**
     * Both defaults hold only when the intent has no extras; typeId must be a valid index into
     * changeList or initCodeLogic throws.
     */
    private int typeId = 0, cityId = -1;
    private String addId = null, nameStr = null, introStr = null, phoneStr = null, changeId = null, introduceStr = null;
    private String[] changeList;
    private String addChangePath = MApplication.serverURL + "staff/editmessage";
    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_three_change;
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle data = getIntent().getExtras();
        if (data != null) {
            typeId = data.getInt("typeId");
            addId = data.getString("addId");
            // Bundle.getInt gives 0 for a missing key, so whenever extras exist without cityId it
            // becomes 0 rather than keeping -1.
            cityId = data.getInt("cityId");
            nameStr = data.getString("name");
            introStr = data.getString("intro");
            phoneStr = data.getString("phone");
            introduceStr = data.getString("introduce");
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
        intro = findViewById(R.id.et_intro);
        phone = findViewById(R.id.et_phone);
        cityTv = findViewById(R.id.tv_city);
        introduce = findViewById(R.id.et_introduce);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        gotoTv.setText("提交");
        title.setText("发布修改");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);
        changeList = getResources().getStringArray(R.array.array_user_change_types);
        name.setText(nameStr);
        intro.setText(introStr);
        phone.setText(phoneStr);
        // typeId picks the string sent as the request's type, e.g. typeId 2 sends the third entry
        // of array_user_change_types; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        changeId = changeList[typeId];
        introduce.setText(introduceStr);
        // The city is only displayed here; putChangeData neither checks nor sends it.
        cityTv.setText(CityTool.getCityNameByCode(cityId));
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
                    // Fields are re-read and trimmed on each click, so a value of only spaces
                    // counts as empty.
                    nameStr = name.getText().toString().trim();
                    introStr = intro.getText().toString().trim();
                    phoneStr = phone.getText().toString().trim();
                    introduceStr = introduce.getText().toString().trim();
                    // Checks run in form order and stop at the first empty field, which gets a
                    // toast and the focus; the request is made only when all four are non-empty.
                    if ("".equals(nameStr) || nameStr == null) {
                        ToastUtil.showMessage(activity, "用户名称不能为空！");
                        name.requestFocus();
                    } else if ("".equals(introStr) || introStr == null) {
                        ToastUtil.showMessage(activity, "个人简介不能为空！");
                        intro.requestFocus();
                    } else if ("".equals(phoneStr) || phoneStr == null) {
                        ToastUtil.showMessage(activity, "联系电话不能为空！");
                        phone.requestFocus();
                    } else if ("".equals(introduceStr) || introduceStr == null) {
                        ToastUtil.showMessage(activity, "详细信息不能为空！");
                        introduce.requestFocus();
                    } else {
                        putChangeData();
                    }
                    break;
            }
        }
    };

    private void putChangeData() {
        // Without a network the request is skipped and only the network dialog is shown.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // Server field names differ from the form: the short intro goes out as title and the
            // detailed text as note, while id is the addId extra, null if it was absent.
            params.put("id", addId);
            params.put("type", changeId);
            params.put("title", introStr);
            params.put("note", introduceStr);
            params.put("name", nameStr);
            params.put("phone", phoneStr);
            OkGo.post(addChangePath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The submit dialog opened here is closed again in both onSuccess and onError.
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object o, Call call, Response response) {
                    // The dialog is closed before parsing, so a parse exception cannot leave it
                    // open. Such an exception shows the failure toast.
                    dialogUtil.closeDialog();
                    try {
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(o);
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // Success needs msg equal to "ok" and stat equal to the string "1", so a
                        // non-string stat fails; a missing key makes get throw, which ends in the
                        // catch.
                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                            ToastUtil.showMessage(activity, "该信息修改成功");
                            // Only a successful reply closes the screen; no result data is passed
                            // back.
                            activityFinishForResult(null);
                        } else {
                            ToastUtil.showMessage(activity, "该信息修改失败！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showMessage(activity, "该信息修改失败！");
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    // A transport failure only closes the dialog and shows a toast, so the form
                    // stays filled for another try.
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
        // Back is always consumed: after activityFinish it returns true, so the default back
        // handling does not also run; other keys fall through to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
