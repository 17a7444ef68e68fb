/*
 * Lets a staff member change their password. The change button checks the old, new and confirm
 * fields in order, then posts them with the stored user ID to the staff/editpassword endpoint and
 * reads the status from the reply. setListener and initCodeLogic use the views that initView
 * finds, so initView must run before them. The click handler stores the trimmed inputs in fields,
 * and goChangePwd later reads those fields to build the request.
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
import com.obronia.gcceo.util.CheckUtil;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ChangePwdActivity extends SuperActivity {
	private TextView title;
	private LinearLayout backBtn;
	private EditText oldPwd,newPwd,confirmPwd;
	private Button changeBtn;
	private String oldPwdStr = null;
	private String newPwdStr = null;
	private String confirmPwdStr = null;
	/**
	 * Built once, when the activity instance is created, by joining MApplication.serverURL with
	 * the endpoint path.
	 */
	private String changePath = MApplication.serverURL + "staff/editpassword";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_change_pwd;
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
		oldPwd = (EditText)findViewById(R.id.et_oldPwd);
		newPwd = (EditText)findViewById(R.id.et_newPwd);
		confirmPwd = (EditText)findViewById(R.id.et_confirmPwd);
		changeBtn = (Button)findViewById(R.id.btn_change);
	}

	@Override
	protected void initCodeLogic() {
		super.initCodeLogic();
		title.setText("修改密码");
		backBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setListener() {
		super.setListener();
		backBtn.setOnClickListener(mBtnClick);
		changeBtn.setOnClickListener(mBtnClick);
	}
	
	//*********************************EditText输入非法焦点获取*******************************//
	private View.OnClickListener mBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				activityFinish();
				break;
			case R.id.btn_change:
				// Checks stop at the first failure, which focuses that field and shows a toast.
				// Because input is trimmed, a field holding only spaces counts as empty.
				oldPwdStr = oldPwd.getText().toString().trim();
				newPwdStr = newPwd.getText().toString().trim();
				confirmPwdStr = confirmPwd.getText().toString().trim();
				if("".equals(oldPwdStr) || oldPwdStr == null){
					oldPwd.requestFocus();
					ToastUtil.showMessage(activity, "老密码不能为空！");
				}else if("".equals(newPwdStr) || newPwdStr == null){
					newPwd.requestFocus();
					ToastUtil.showMessage(activity, "新密码不能为空！");
				} else if (!CheckUtil.isPasswd(newPwdStr)) {
					newPwd.requestFocus();
					ToastUtil.showMessage(activity, "密码必须为6~20位！");
				} else if ("".equals(confirmPwdStr) || confirmPwdStr == null) {
					confirmPwd.requestFocus();
					ToastUtil.showMessage(activity, "确认密码不能为空！");
				} else if (!confirmPwdStr.equals(newPwdStr)) {
					confirmPwd.requestFocus();
					ToastUtil.showMessage(activity, "两次输入密码不一致！");
				} else {
					goChangePwd();
				}
				break;
			}
		}
	};
	
	/**
	 * 功能：客户端后台，密码提交
	 * 参数：无
	 */
	private void goChangePwd() {
		// When the network check fails, no request is sent and a network dialog is shown instead.
		if (checkNet.checkNet()) {
			HttpParams params = new HttpParams();
			// Reads the user ID from the "GCCEO" preferences under "userId", with an empty string
			// as the default.
			params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
			params.put("oldpassword", oldPwdStr);
			params.put("newpassword", newPwdStr);

			OkGo.post(changePath).params(params).execute(new JsonCallback<Object>() {

				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
					// Opens the submit dialog before the request; both onSuccess and onError close
					// it.
					dialogUtil.showSubmitDialog();
				}

				@Override
				public void onSuccess(Object s, Call call, Response response) {
					dialogUtil.closeDialog();
					try {
						// Gson turns the callback's untyped body back into JSON so that msg and
						// stat can be read by key. If get finds no such key it throws, and the
						// catch then only prints the trace, so no toast appears.
						JSONObject jsonObject = new JSONObject(new Gson().toJson(s));
						// Success needs both msg "ok" and stat "1". Only stat "103" gives the
						// old-password toast; any other reply gives the general failure toast.
						if("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))){
							ToastUtil.showMessage(activity, "密码修改成功，请重新登录");
							// Finishes through the base class's result path with null data, after
							// telling the user to log in again.
							activityFinishForResult(null);
						}else if("103".equals(jsonObject.get("stat"))){
							ToastUtil.showMessage(activity, "老密码错误！");
						}else{
							ToastUtil.showMessage(activity, "密码修改失败！");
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
		}else{
			dialogUtil.showNetworkDialog();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
		}
		// Returns true for the back key, so the system's default back handling does not run after
		// activityFinish. Other keys go to super.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
