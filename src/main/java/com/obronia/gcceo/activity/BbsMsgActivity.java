/*
 * Collects one comment for a forum post and submits it. The post id arrives as the "id" extra. The
 * send button trims the text and rejects an empty value. putBbsMsg then posts the stored staff id,
 * the post id and the text to the comment endpoint. On success it finishes through
 * activityFinishForResult; BbsDetailActivity starts this screen with request code 1 and reloads
 * its comments on RESULT_OK.
 */
package com.obronia.gcceo.activity;

import android.os.Bundle;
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

public class BbsMsgActivity extends SuperActivity {
    // 标题部分
    private LinearLayout backBtn;
    private TextView title;

    private EditText msgEt;
    private Button msgBtn;

    // 变量
    private String idStr = null; // 传接ID
    /**
     * Written by the send click and read by putBbsMsg, so the text is captured before the request
     * starts.
     */
    private String msgStr = null; // 评论内容

    // 接口
    private String bbsMsgPath = MApplication.serverURL + "syspos/addcom"; // 论坛 - 评论

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bbs_msg;
    }

    @Override
    protected void initData() {
        super.initData();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            idStr = bundle.getString("id");
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // 标题部分
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        msgEt = (EditText) findViewById(R.id.et_msg);
        msgBtn = (Button) findViewById(R.id.btn_msg);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();

        // 标题部分
        title.setText("帖子评论");
        backBtn.setVisibility(View.VISIBLE);

    }

    @Override
    protected void setListener() {
        super.setListener();

        backBtn.setOnClickListener(mBtnClick);
        msgBtn.setOnClickListener(mBtnClick);
    }

    // 点击事件
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 返回键
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.btn_msg:
                    // Trimming turns whitespace-only input into an empty string, which is rejected
                    // with a message and focus returned to the field.
                    msgStr = msgEt.getText().toString().trim();
                    if("".equals(msgStr) || msgStr == null){
                        ToastUtil.showMessage(activity,"评论内容不能为空！");
                        msgEt.requestFocus();
                    }else{
                        putBbsMsg();
                    }
                    break;
            }
        }
    };

    // 接口提交数据
    private void putBbsMsg() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The staff id is read from the "GCCEO" preferences under "userId", and an empty
            // string is sent when none is stored.
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId",""));
            params.put("sysposID", idStr);
            params.put("note", msgStr);

            OkGo.post(bbsMsgPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The submit dialog is closed in both onSuccess and onError.
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object responseData, Call call, Response response) {
                    //处理数据
                    dialogUtil.closeDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                        // Success needs both msg "ok" and stat "1". Any other reply keeps the
                        // screen open with the text intact so the user can retry.
                        if("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))){
                            ToastUtil.showMessage(activity, "该帖子评论成功");
                            // Finishes only after a confirmed success, passing no intent data.
                            activityFinishForResult(null);
                        }else {
                            ToastUtil.showMessage(activity, "该帖子评论失败！");
                        }
                    } catch (Exception e) {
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
            // When offline nothing is sent and only the network dialog is shown.
            dialogUtil.showNetworkDialog();
        }
    }

    // 返回键响应
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through activityFinish, not activityFinishForResult, so leaving
        // without sending gives the caller nothing to reload on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
