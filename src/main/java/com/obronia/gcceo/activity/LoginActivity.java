/*
 * Takes a phone number and password, validates them locally and posts them to the login endpoint.
 * On success it stores the returned profile through PreferencesUtils and then signs in to the
 * EMClient chat service with the same credentials; MainActivity opens and this screen finishes
 * only after both succeed. The username field is refilled from the stored "username" value in
 * onStart, and again when the forgot-password or register screen returns RESULT_OK. Server
 * failures map the stat code to a toast, and a chat sign-in failure shows a toast but keeps the
 * saved profile.
 */
package com.obronia.gcceo.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.im.chat.DemoHelper;
import com.obronia.gcceo.im.db.DemoDBManager;
import com.obronia.gcceo.util.CheckUtil;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;
import com.obronia.okgo.utils.OkLogger;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends SuperActivity {
    private ImageView ico;
    private EditText username, password;
    private TextView forget;
    private Button loginBtn;
    private LinearLayout register;
    /**
     * Filled on each login tap; goLogin and its success branch read these fields, not the views.
     */
    private String usernameStr = null, passwordStr = null;
    private String loginPath = MApplication.serverURL + "staff/login";//APP用户登录

    @Override
    protected void onStart() {
        super.onStart();
        // 获取本地登录信息
        getUserLoginData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        ico = (ImageView) findViewById(R.id.iv_ico);
        username = (EditText) findViewById(R.id.et_username);
        password = (EditText) findViewById(R.id.et_password);
        loginBtn = (Button) findViewById(R.id.btn_login);
        forget = (TextView) findViewById(R.id.tv_forget);
        register = (LinearLayout) findViewById(R.id.ll_register);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
    }

    @Override
    protected void setListener() {
        super.setListener();
        loginBtn.setOnClickListener(mBtnClick);
        forget.setOnClickListener(mBtnClick);
        register.setOnClickListener(mBtnClick);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_login:// 登录
                    usernameStr = username.getText().toString().trim();
                    passwordStr = password.getText().toString().trim();
                    // Checks run in order: empty username, then CheckUtil.isMobile, then empty
                    // password; the first failing check focuses its field, shows a toast and stops
                    // there.
                    if ("".equals(usernameStr) || usernameStr == null) {
                        username.requestFocus();
                        ToastUtil.showMessage(activity, "用户名不能为空！");
                    } else if (!CheckUtil.isMobile(usernameStr)) {
                        username.requestFocus();
                        ToastUtil.showMessage(activity, "请输入正确的手机号码！");
                    } else if ("".equals(passwordStr) || passwordStr == null) {
                        password.requestFocus();
                        ToastUtil.showMessage(activity, "密码不能为空！");
                    } else {
                        goLogin();
                    }
                    break;
                case R.id.tv_forget:// 忘记密码
                    // Request codes 1 and 2 are the ones handled in onActivityResult.
                    startActivityForResult(ForgetActivity.class, null, 1);
                    //覆盖切换动画
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                case R.id.ll_register:// 注册
                    startActivityForResult(RegisterActivity.class, null, 2);
                    //覆盖切换动画
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
            }
        }
    };

    /**
     * 提取本地登录信息
     */
    private void getUserLoginData() {
        // Falls back to an empty string when no username has been stored yet.
        username.setText(PreferencesUtils.getStringPreference(activity, "GCCEO", "username", ""));
    }

    /**
     * 登录
     */
    private void goLogin() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The username is sent under the "phone" key, matching the isMobile check it must
            // pass.
            params.put("phone", usernameStr);
            params.put("password", passwordStr);

            OkGo.<Object>post(loginPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                                 @Override
                                 public void onBefore(BaseRequest request) {
                                     super.onBefore(request);
                                     dialogUtil.showLoginDialog();
                                 }

                                 @Override
                                 public void onSuccess(Object o, Call call, Response response) {
                                     dialogUtil.closeDialog();
                                     try {
                                         Gson gson = new Gson();
                                         JSONObject jsonObject = new JSONObject(gson.toJson(o));
                                         // stat "1" with msg "ok" is success; 102 and 108 both
                                         // mean no such user, 103 a wrong username or password,
                                         // and any other value a generic failure.
                                         if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                             //存储登录信息
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "username", usernameStr);// 用户名
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "userId", jsonObject.getString("staffID"));
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "userName", jsonObject.getString("name"));
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "sex", jsonObject.getString("sex"));
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "age", jsonObject.getString("age"));
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "money", jsonObject.getString("bala"));
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "cityCode", jsonObject.getString("regionID"));
                                             // regionID is stored twice: as a string under
                                             // cityCode and as an int under cityId; optInt parses
                                             // "12" to 12 and falls back to -1 for a value that is
                                             // not numeric.
                                             PreferencesUtils.setIntPreferences(activity, "GCCEO", "cityId", jsonObject.optInt("regionID", -1));
                                             // The auto-login flag goes into a separate
                                             // "autoLogin" preferences file under "login", not
                                             // into "GCCEO".
                                             PreferencesUtils.setBooleanPreferences(activity, "autoLogin", "login", true);
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "province", jsonObject.getString("sheng"));
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "city", jsonObject.getString("shi"));
                                             PreferencesUtils.setStringPreferences(activity, "GCCEO", "ico", jsonObject.getString("url"));
                                             // 登录环信服务器
                                             loginEMClient(usernameStr, passwordStr);
                                         } else if ("102".equals(jsonObject.getString("stat"))) {
                                             ToastUtil.showMessage(activity, "无此用户！");
                                         } else if ("103".equals(jsonObject.getString("stat"))) {
                                             ToastUtil.showMessage(activity, "用户名或密码错误！");
                                         } else if ("108".equals(jsonObject.getString("stat"))) {
                                             ToastUtil.showMessage(activity, "无此用户！");
                                         } else {
                                             ToastUtil.showMessage(activity, "用户登陆失败！");
                                         }
                                     } catch (Exception e) {
                                         // A missing response field makes getString throw and
                                         // shows the failure toast; values stored before the throw
                                         // remain saved.
                                         e.printStackTrace();
                                         ToastUtil.showMessage(activity, "用户登陆失败！");
                                     }
                                 }

                                 @Override
                                 public void onError(Call call, Response response, Exception e) {
                                     super.onError(call, response, e);
                                     dialogUtil.closeDialog();
                                     ToastUtil.showMessage(activity, "网络异常！");
                                 }
                             }
                    );
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 登录环信
     *
     * @param userName 账号
     * @param pwd      密码
     */
    private void loginEMClient(String userName, String pwd) {
        // The local chat database is closed and the current user name set before login, so the
        // helper points at the new account when login starts.
        DemoDBManager.getInstance().closeDB();
        DemoHelper.getInstance().setCurrentUserName(userName);
        EMClient.getInstance().login(userName, pwd, new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                OkLogger.e("环信用户登录成功");
                ToastUtil.showMessage(activity, "用户登录成功");
                // Conversations are loaded and the profile fetch started before MainActivity opens
                // and this screen finishes.
                EMClient.getInstance().chatManager().loadAllConversations();
                //获取用户信息
                DemoHelper.getInstance().getUserProfileManager().asyncGetCurrentUserInfo();
                startActivity(MainActivity.class, null);
                overridePendingTransition(R.anim.top_in, R.anim.top_out);
                finishActivity();
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                // Only a toast is shown; the user stays on this screen with the server profile
                // already stored.
                ToastUtil.showMessage(activity, "用户登陆失败！");
                OkLogger.e("环信用户登录失败！");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the forgot-password and register results just reload the stored username; other
        // results and request codes are ignored.
        if (resultCode == RESULT_OK) {//如果是返回的RESULT_OK
            switch (requestCode) {
                case 1:// 忘记密码返回
                    getUserLoginData();
                    break;
                case 2:// 注册返回
                    getUserLoginData();
                    break;
                default:
                    break;
            }
        }
    }
}
