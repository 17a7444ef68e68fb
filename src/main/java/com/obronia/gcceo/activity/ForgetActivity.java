/*
 * Resets a forgotten password in two server steps driven by one phone number. The code button
 * validates the phone and posts it to request a verification code. Once the server confirms, a
 * 60-second countdown keeps that button unclickable. The reset button validates the phone, the
 * code and both password fields in a fixed order, then posts the phone, code and new password. The
 * inputs are held in fields: onClick refreshes them just before getCodeDate or goForget reads
 * them. On a successful reset the phone is stored as the saved username and the screen finishes
 * with a result.
 */
package com.obronia.gcceo.activity;

import android.os.CountDownTimer;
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
import com.obronia.gcceo.util.CheckUtil;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ForgetActivity extends SuperActivity {
    private TextView title;
    private LinearLayout backBtn;
    private EditText phone, code, newPwd, confirmPwd;
    private String phoneStr = null;
    private String codeStr = null;
    private String newPwdStr = null;
    private String confirmPwdStr = null;
    private Button codeBtn, forgetBtn;
    /**
     * Countdown for the code button. It is created in initData and cancelled in onDestroy, and it
     * must exist before a code request succeeds, because onSuccess calls start on it.
     */
    private TimeCount time;
    private String getCodePath = MApplication.serverURL + "staff/reglost";
    private String forgetPath = MApplication.serverURL + "staff/checklost";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget;
    }

    @Override
    protected void initData() {
        super.initData();
        // 60,000 ms in total in 1,000 ms steps gives about sixty ticks, each rewriting the button
        // label with the whole seconds left.
        time = new TimeCount(60000, 1000);
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        phone = (EditText) findViewById(R.id.et_phone);
        code = (EditText) findViewById(R.id.et_code);
        newPwd = (EditText) findViewById(R.id.et_newPwd);
        confirmPwd = (EditText) findViewById(R.id.et_confirmPwd);
        codeBtn = (Button) findViewById(R.id.btn_code);
        forgetBtn = (Button) findViewById(R.id.btn_forget);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("找回密码");
        backBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        codeBtn.setOnClickListener(mBtnClick);
        forgetBtn.setOnClickListener(mBtnClick);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The phone text is read on every click, back included, so both request methods see
            // the value typed at the moment of the click.
            phoneStr = phone.getText().toString().trim();
            switch (view.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;

                case R.id.btn_code:
                    // An empty phone and a malformed phone get different messages, and both move
                    // focus back to the phone field.
                    if (!"".equals(phoneStr) && phoneStr != null) {
                        if (CheckUtil.isMobile(phoneStr)) {
                            getCodeDate();
                        } else {
                            phone.requestFocus();
                            ToastUtil.showMessage(activity, "请输入正确的手机号码！");
                        }
                    } else {
                        phone.requestFocus();
                        ToastUtil.showMessage(activity, "手机号码不能为空！");
                    }
                    break;

                case R.id.btn_forget:
                    // Code and password fields are read only for the reset button, so goForget
                    // posts the values from this same click.
                    codeStr = code.getText().toString().trim();
                    newPwdStr = newPwd.getText().toString().trim();
                    confirmPwdStr = confirmPwd.getText().toString().trim();

                    // Checks run in this order: phone present, phone format, code present, code
                    // length, new password present, password rule, confirmation present, match.
                    // The first failure shows its message and stops, and only a full pass calls
                    // goForget.
                    if (!"".equals(phoneStr) && phoneStr != null) {
                        if (CheckUtil.isMobile(phoneStr)) {
                            if (!"".equals(codeStr) && codeStr != null) {
                                // A code needs at least 4 characters after trimming: "123" is
                                // rejected, while "1234" or longer moves on to the password
                                // checks.
                                if (codeStr.length() >= 4) {
                                    if (!"".equals(newPwdStr) && newPwdStr != null) {
                                        // The password rule is checked before the confirmation
                                        // field is looked at, so a bad new password is reported
                                        // even when the confirmation is empty.
                                        if (CheckUtil.isPasswd(newPwdStr)) {
                                            if (!"".equals(confirmPwdStr) && confirmPwdStr != null) {
                                                // The confirmation must equal the trimmed new
                                                // password exactly, case included. A mismatch shows
                                                // a toast but moves no focus.
                                                if (confirmPwdStr.equals(newPwdStr)) {
                                                    goForget();
                                                } else {
                                                    ToastUtil.showMessage(activity, "两次输入密码不一致！");
                                                }
                                            } else {
                                                confirmPwd.requestFocus();
                                                ToastUtil.showMessage(activity, "确认密码不能为空！");
                                            }
                                        } else {
                                            newPwd.requestFocus();
                                            ToastUtil.showMessage(activity, "密码必须为6~20位英文或数字！");
                                        }
                                    } else {
                                        newPwd.requestFocus();
                                        ToastUtil.showMessage(activity, "新密码不能为空！");
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "请输入正确的验证码！");
                                }
                            } else {
                                code.requestFocus();
                                ToastUtil.showMessage(activity, "验证码不能为空！");
                            }
                        } else {
                            phone.requestFocus();
                            ToastUtil.showMessage(activity, "请输入正确的手机号码！");
                        }
                    } else {
                        phone.requestFocus();
                        ToastUtil.showMessage(activity, "手机号码不能为空！");
                    }
                    break;
            }
        }
    };

    private void getCodeDate() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("phone", phoneStr);
            // Only the phone is sent here, and the reply says whether a code went out.
            OkGo.<Object>post(getCodePath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            dialogUtil.showSubmitDialog();
                        }

                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                JSONObject dataJson = new JSONObject(new Gson().toJson(o));
                                // The countdown starts only after the server confirms the send, so
                                // a failed send leaves the button clickable for another try.
                                if ("ok".equals(dataJson.get("msg")) && "1".equals(dataJson.get("stat"))) {
                                    ToastUtil.showMessage(activity, "验证码已发出");
                                    time.start();
                                } else {
                                    // A stat of "103" gets its own message for a phone that is not
                                    // registered, and any other failure shares a generic one.
                                    if ("103".equals(dataJson.get("stat"))) {
                                        ToastUtil.showMessage(activity, "此手机号尚未注册");
                                    } else {
                                        ToastUtil.showMessage(activity, "验证码发送失败！");
                                    }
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
            dialogUtil.showNetworkDialog();
        }
    }

    private void goForget() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The phone, code and new password from the last validated click are sent. The
            // confirmation is checked only on the device and is not sent.
            params.put("phone", phoneStr);
            params.put("code", codeStr);
            params.put("password", newPwdStr);
            OkGo.<Object>post(forgetPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            dialogUtil.showSubmitDialog();
                        }

                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                JSONObject dataJson = new JSONObject(new Gson().toJson(o));
                                if ("ok".equals(dataJson.get("msg")) && "1".equals(dataJson.get("stat"))) {
                                    ToastUtil.showMessage(activity, "密码修改成功");
                                    // The reset phone is saved under "username" in the "GCCEO"
                                    // preferences before the screen finishes with a null result.
                                    PreferencesUtils.setStringPreferences(activity, "GCCEO", "username", phoneStr);
                                    activityFinishForResult(null);
                                } else {
                                    // A stat of "104" means the code was wrong, and other failures
                                    // share a generic message.
                                    if ("104".equals(dataJson.get("stat"))) {
                                        ToastUtil.showMessage(activity, "验证码错误！");
                                    } else {
                                        ToastUtil.showMessage(activity, "密码修改失败！");
                                    }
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
            dialogUtil.showNetworkDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Back is consumed here after finishing and returns true; other keys return whatever the
        // base class decides.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The code button's countdown holds this screen; it stops with it.
        time.cancel();
        super.onDestroy();
    }

    /**
     * A non-static inner class, so each callback can reach this screen's codeBtn.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {//计时完毕时触发
            codeBtn.setText("获取验证码");
            codeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Clickability is switched off on each tick rather than at start, and onFinish
            // switches it back on.
            codeBtn.setClickable(false);
            // Integer division drops the fraction: with 42,700 ms left the label shows 42.
            codeBtn.setText(millisUntilFinished / 1000 + "秒可点击");
        }
    }
}
