/*
 * Runs a two-step phone sign-up screen that then creates a chat account. The first step checks the
 * phone, code, password and agreement box locally, and the check request shows the second step
 * only on success. The second step checks the name, age and city, then sends the register request.
 * The server's staffID from the first step and the phone and password the user typed there are
 * reused in the second step and in the chat account. Button clicks go through one listener, the
 * city comes back through onActivityResult, and a 60-second timer locks the code button after a
 * code is sent.
 */
package com.obronia.gcceo.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.im.chat.DemoHelper;
import com.obronia.gcceo.util.CheckUtil;
import com.obronia.gcceo.util.ClearEditText;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 类名：用户注册
 */
public class RegisterActivity extends SuperActivity {
    private TextView title;
    private LinearLayout backBtn;

    //手机号验证
    private RelativeLayout stepOne;
    /**
     * Labels of the step indicator; their colours show which step the user has reached.
     */
    private TextView stepOneTv;
    private EditText phone;
    private EditText code;
    private Button codeBtn;
    private Button checkBtn;
    private LinearLayout login;
    private EditText password;        //密码
    private EditText rePassword;    //确认密码
    private CheckBox protocol;        //协议选择
    private TextView clause;        //阅读协议

    //基本信息
    private ScrollView stepTwo;
    private TextView stepTwoTv;
    private ClearEditText userName;    //设置用户名
    private RadioGroup sex;            //设置性别
    private RadioButton sexMan;        //男
    private RadioButton sexWoman;    //女
    private ClearEditText age;        //年龄
    private LinearLayout address;    //选择居住地址
    private TextView addressTv;
    private Button registerBtn;        //注册

    // 获取验证码计时器
    private TimeCount time;
    // 本地数据
    private String phoneStr = null;
    private String codeStr = null;
    private String pwdStr = null;
    private String rePwdStr = null;
    private String userNameStr = null;
    private String ageStr = null;
    private String sexStr = "男";
    /**
     * Stays -1 until onActivityResult stores a chosen city, and the register click refuses to
     * continue while it is -1.
     */
    private int cityId = -1;
    /**
     * Filled from the staffID of a successful check response and sent back as staffID by
     * goRegister, so the second step depends on the first having succeeded.
     */
    private int userId = -1;
    // 数据交互
    private String getCodePath = MApplication.serverURL + "staff/reg";
    private String checkPath = MApplication.serverURL + "staff/check";
    private String registerPath = MApplication.serverURL + "staff/saveinfo";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initData() {
        super.initData();
        // 60 000 ms in all with a tick every 1 000 ms; it only starts after the server confirms
        // that a code was sent.
        time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        stepOne = (RelativeLayout) findViewById(R.id.ll_step_one);
        stepTwo = (ScrollView) findViewById(R.id.ll_step_two);
        stepOneTv = (TextView) findViewById(R.id.tv_step_one);
        stepTwoTv = (TextView) findViewById(R.id.tv_step_two);
        phone = (EditText) findViewById(R.id.et_phone);
        code = (EditText) findViewById(R.id.et_code);
        password = (EditText) findViewById(R.id.et_passwd);
        rePassword = (EditText) findViewById(R.id.et_rePasswd);
        codeBtn = (Button) findViewById(R.id.btn_code);
        checkBtn = (Button) findViewById(R.id.btn_check);
        login = (LinearLayout) findViewById(R.id.ll_login);
        protocol = (CheckBox) findViewById(R.id.cb_protocol);
        clause = (TextView) findViewById(R.id.tv_clause);

        userName = (ClearEditText) findViewById(R.id.et_userName);
        sex = (RadioGroup) findViewById(R.id.rg_sex);
        sexMan = (RadioButton) findViewById(R.id.rb_sexMan);
        sexWoman = (RadioButton) findViewById(R.id.rb_sexWoman);
        age = (ClearEditText) findViewById(R.id.et_age);
        address = (LinearLayout) findViewById(R.id.ll_address);
        addressTv = (TextView) findViewById(R.id.tv_address);
        registerBtn = (Button) findViewById(R.id.btn_register);
    }

    @Override
    protected void initCodeLogic() {
        // The screen always opens on step one, with step two hidden until goCheck succeeds.
        super.initCodeLogic();
        title.setText("用户注册");
        backBtn.setVisibility(View.VISIBLE);
        stepOne.setVisibility(View.VISIBLE);
        stepTwo.setVisibility(View.GONE);
        // Step one's label is coloured as reached from the start, and step two stays black until
        // the check passes.
        stepOneTv.setTextColor(ContextCompat.getColor(activity, R.color.step_done));
        stepTwoTv.setTextColor(ContextCompat.getColor(activity, R.color.black));
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        codeBtn.setOnClickListener(mBtnClick);
        checkBtn.setOnClickListener(mBtnClick);
        login.setOnClickListener(mBtnClick);
        clause.setOnClickListener(mBtnClick);
        address.setOnClickListener(mBtnClick);
        registerBtn.setOnClickListener(mBtnClick);
        sex.setOnCheckedChangeListener(mSexChange);
    }

    /**
     * One handler for every clickable view, dispatched on the view id.
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The phone field is read again on every click, including clicks from step two, so the
            // phone number later used for the chat account is whatever that field still holds.
            phoneStr = phone.getText().toString().trim();
            switch (v.getId()) {
                case R.id.btn_code: //获取验证码
                    if ("".equals(phoneStr) || phoneStr == null) {
                        phone.requestFocus();
                        ToastUtil.showMessage(activity, "手机号码不能为空！");
                    } else {
                        // An empty number is caught first, and only a non-empty one is passed to
                        // CheckUtil.isMobile before any request is sent.
                        if (CheckUtil.isMobile(phoneStr)) {
                            getCodeDate();
                        } else {
                            phone.requestFocus();
                            ToastUtil.showMessage(activity, "请输入正确的手机号码！");
                        }
                    }
                    break;
                case R.id.btn_check:    //校验提交
                    codeStr = code.getText().toString().trim();
                    pwdStr = password.getText().toString().trim();
                    rePwdStr = rePassword.getText().toString().trim();
                    // Checks run in a fixed order: phone, code, password, repeated password, then
                    // the agreement box, and each failure focuses its field where it has one and
                    // stops there.
                    if ("".equals(phoneStr) || phoneStr == null) {
                        phone.requestFocus();
                        ToastUtil.showMessage(activity, "手机号码不能为空！");
                    } else {
                        if (CheckUtil.isMobile(phoneStr)) {
                            if ("".equals(codeStr) || codeStr == null) {
                                code.requestFocus();
                                ToastUtil.showMessage(activity, "验证码不能为空！");
                            } else {
                                // Only a minimum length is checked here, with no upper bound:
                                // "123" is rejected, while "1234" and "123456" go on to the
                                // password checks.
                                if (codeStr.length() < 4) {
                                    ToastUtil.showMessage(activity, "请输入正确的验证码！");
                                } else {
                                    if ("".equals(pwdStr) || pwdStr == null) {
                                        password.requestFocus();
                                        ToastUtil.showMessage(activity, "密码不能为空！");
                                    } else {
                                        // When CheckUtil.isPasswd rejects the value, the toast
                                        // asks for 6 to 20 letters or digits.
                                        if (CheckUtil.isPasswd(pwdStr)) {
                                            if ("".equals(rePwdStr) || rePwdStr == null) {
                                                rePassword.requestFocus();
                                                ToastUtil.showMessage(activity, "确认密码不能为空！");
                                            } else {
                                                // Both passwords must match exactly after trimming,
                                                // for example "abc123" and "abc123 " count as equal.
                                                if (rePwdStr.equals(pwdStr)) {
                                                    // The agreement box is checked last, so goCheck is
                                                    // sent only when every field above has passed.
                                                    if (protocol.isChecked()) {
                                                        goCheck();
                                                    } else {
                                                        ToastUtil.showMessage(activity, "请选择对应的协议！");
                                                    }
                                                } else {
                                                    ToastUtil.showMessage(activity, "两次输入密码不一致！");
                                                }
                                            }
                                        } else {
                                            password.requestFocus();
                                            ToastUtil.showMessage(activity, "密码必须为6~20位英文或数字！");
                                        }
                                    }
                                }
                            }
                        } else {
                            phone.requestFocus();
                            ToastUtil.showMessage(activity, "请输入正确的手机号码！");
                        }
                    }
                    break;
                case R.id.ll_login:
                    // Leaves the screen for users who already have an account.
                    activityFinish();
                    break;
                case R.id.tv_clause:
                    startActivity(ClauseActivity.class, null);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                case R.id.ll_address:
                    // Request code 1 is the case onActivityResult handles to store the chosen city
                    // name and id.
                    startActivityForResult(CityChoiceActivity.class, null, 1);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                case R.id.btn_register:
                    userNameStr = userName.getText().toString().trim();
                    ageStr = age.getText().toString().trim();
                    // Step two checks only that name and age are non-empty; the age text is sent
                    // as typed.
                    if ("".equals(userNameStr) || userNameStr == null) {
                        userName.requestFocus();
                        ToastUtil.showMessage(activity, "用户名不能为空！");
                    } else {
                        if ("".equals(ageStr) || ageStr == null) {
                            age.requestFocus();
                            ToastUtil.showMessage(activity, "年龄不能为空！");
                        } else {
                            if (-1 == cityId) {
                                ToastUtil.showMessage(activity, "请选择现在的居住城市！");
                            } else {
                                // Sex is not checked here because sexStr always holds a value, "男"
                                // by default.
                                goRegister();
                            }
                        }
                    }
                    break;
                case R.id.btn_back:
                    activityFinish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 性别标记
     */
    private RadioGroup.OnCheckedChangeListener mSexChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Compares against the two buttons' ids, so any other id leaves the previous value in
            // place.
            if (checkedId == sexMan.getId()) {
                sexStr = "男";
            } else if (checkedId == sexWoman.getId()) {
                sexStr = "女";
            }
        }
    };

    /**
     * 注册环信
     */
    private void registerEMClient(final String userNameStr, final String passwordStr) {
        // The SDK call blocks and throws on failure, so it runs on a new thread, and both outcomes
        // are posted back with runOnUiThread because toasts and finishing must run on the UI
        // thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // call method in SDK
                    EMClient.getInstance().createAccount(userNameStr, passwordStr);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ToastUtil.showMessage(activity, "用户注册成功");
                            // Stores the phone number under "username" in the "GCCEO" preferences.
                            PreferencesUtils.setStringPreferences(activity, "GCCEO", "username", phoneStr);
                            // Here userNameStr is the parameter, which hides the field of the same
                            // name, so it holds the phone number goRegister passed in, not the
                            // typed user name.
                            DemoHelper.getInstance().setCurrentUserName(userNameStr);
                            // Finishing with a result happens only after the chat account exists;
                            // a failed chat sign-up keeps the user on step two.
                            activityFinishForResult(null);
                        }
                    });
                } catch (final HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            int errorCode = e.getErrorCode();
                            // Each of the four listed SDK error codes picks its own string
                            // resource, and any other code falls back to the generic failure
                            // message.
                            if (errorCode == 2) {
                                ToastUtil.showMessage(activity, R.string.network_anomalies);
                            } else if (errorCode == 203) {
                                ToastUtil.showMessage(activity, R.string.User_already_exists);
                            } else if (errorCode == 202) {
                                ToastUtil.showMessage(activity, R.string.registration_failed_without_permission);
                            } else if (errorCode == 205) {
                                ToastUtil.showMessage(activity, R.string.illegal_user_name);
                            } else {
                                ToastUtil.showMessage(activity, R.string.Registration_failed);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 获取验证码
     */
    private void getCodeDate() {
        // Without a network a dialog is shown instead and no request is sent.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("phone", phoneStr);
            OkGo.post(getCodePath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The submit dialog opens before the request, and each callback path closes
                    // it.
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object object, Call call, Response r) {
                    dialogUtil.closeDialog();
                    try {
                        Gson gson = new Gson();
                        String jsondata = gson.toJson(object);
                        JSONObject jsonObject = new JSONObject(jsondata);
                        // Success needs both msg "ok" and stat "1"; only then does the countdown
                        // start, so a refused request leaves the code button usable at once.
                        if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                            ToastUtil.showMessage(activity, "验证码已发出");
                            time.start();
                        } else if ("103".equals(jsonObject.getString("stat"))) {
                            ToastUtil.showMessage(activity, "此手机号已被注册");
                        } else {
                            ToastUtil.showMessage(activity, "验证码发送失败！");
                        }
                    } catch (Exception e) {
                        // A reply that cannot be parsed is only logged, with no toast, and the
                        // dialog is already closed.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response r, Exception e) {
                    super.onError(call, r, e);
                    dialogUtil.closeDialog();
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 验证手机&注册
     */
    private void goCheck() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The password is sent with the code in this first request, before any profile data
            // exists.
            params.put("phone", phoneStr);
            params.put("code", codeStr);
            params.put("password", pwdStr);
            OkGo.post(checkPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object object, Call call, Response r) {
                    dialogUtil.closeDialog();
                    try {
                        Gson gson = new Gson();
                        String jsondata = gson.toJson(object);
                        JSONObject jsonObject = new JSONObject(jsondata);
                        if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                            // The success toast shows before staffID is read, so a reply without
                            // staffID still shows it, while getInt throws, step one stays visible
                            // and the exception is only logged.
                            ToastUtil.showMessage(activity, "手机号验证成功");
                            userId = jsonObject.getInt("staffID");
                            // Switching the panels is the only way to reach step two; the fields
                            // of step one keep their values while hidden.
                            stepOne.setVisibility(View.GONE);
                            stepTwo.setVisibility(View.VISIBLE);
                            stepOneTv.setTextColor(ContextCompat.getColor(activity, R.color.step_done));
                            stepTwoTv.setTextColor(ContextCompat.getColor(activity, R.color.step_done));
                        } else if ("104".equals(jsonObject.get("stat"))) {
                            ToastUtil.showMessage(activity, "验证码错误！");
                        } else {
                            ToastUtil.showMessage(activity, "手机号验证失败！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response r, Exception e) {
                    super.onError(call, r, e);
                    dialogUtil.closeDialog();
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 用户注册
     */
    private void goRegister() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("name", userNameStr);
            params.put("sex", sexStr);
            params.put("age", ageStr);
            // regionID comes from the city screen and staffID from the check response, the two
            // values carried over from earlier steps.
            params.put("regionID", cityId);
            params.put("staffID", userId);
            OkGo.post(registerPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object object, Call call, Response r) {
                    dialogUtil.closeDialog();
                    try {
                        Gson gson = new Gson();
                        String jsondata = gson.toJson(object);
                        JSONObject jsonObject = new JSONObject(jsondata);
                        if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                            // A successful profile save goes on to the chat sign-up with the phone
                            // number as account name and the password from step one, and finishing
                            // is left to registerEMClient.
                            registerEMClient(phoneStr, pwdStr);
                        } else {
                            ToastUtil.showMessage(activity, "用户注册失败！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response r, Exception e) {
                    super.onError(call, r, e);
                    dialogUtil.closeDialog();
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled city choice changes nothing, so cityId keeps its last value or -1.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    addressTv.setText(data.getExtras().getString("cityName"));
                    // Bundle.getInt returns 0 when the key is absent, which would pass the -1
                    // check in the register click.
                    cityId = data.getExtras().getInt("cityId");
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activityFinish();
                break;
        }
        // The back key is consumed after activityFinish, and other keys go to the default
        // handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The code button's countdown holds this screen; it stops with it.
        time.cancel();
        super.onDestroy();
    }

    /**
     * 计时器定义
     */
    class TimeCount extends CountDownTimer {
        /**
         * TimeCount is an inner class, so it can reach codeBtn directly.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Puts back the original label and makes the button clickable again when the 60
            // seconds run out.
            codeBtn.setText("获取验证码");
            codeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            codeBtn.setClickable(false);
            // Integer division floors the remaining time, for example 45 500 ms left shows
            // "45秒可点击", and making the button unclickable on each tick keeps it locked for the
            // whole countdown.
            codeBtn.setText(millisUntilFinished / 1000 + "秒可点击");
        }
    }
}
