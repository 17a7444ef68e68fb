/*
 * Edit form for an existing published entry: the intent extras prefill the fields, and on submit
 * five trimmed text fields are checked as non-empty before they are posted to the edit endpoint.
 * typeId indexes two parallel string arrays, one giving the label shown and one giving the code
 * sent as type, and the label also decides whether the amount field reads as salary or price.
 * cityId is only displayed through CityTool and is not sent. A successful post toasts and leaves
 * via activityFinishForResult; the back button and back key leave via activityFinish.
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

public class AddOneChangeActivity extends SuperActivity
{
    private TextView                          title;
    private LinearLayout                      backBtn;
    private LinearLayout                      gotoBtn;
    private TextView                          gotoTv;
    private ClearEditText                     name;
    private EditText                          content;
    private TextView                          typeTv;
    private TextView                          cityTv;
    private ClearEditText                     user;
    private ClearEditText                     phone;
    private TextView                          moneyTv;
    private ClearEditText                     money;
    /**
     * Display labels; the same index in changeList gives the code sent to the server.
     */
    private String[]                          typeList;
    /**
     * Parallel to typeList, so both arrays are expected to have the same length and order.
     */
    private String[]                          changeList;

    /**
     * With no extras at all this stays 0 and the first type is selected.
     */
    private int                               typeId      = 0;
    /**
     * Keeps -1 only when the intent has no extras; Bundle.getInt returns 0 for a missing key.
     */
    private int                               cityId      = -1;

    /**
     * The entry being edited; it is sent as the "id" parameter.
     */
    private String                            addId       = null;
    /**
     * Holds the prefilled price and, after a submit tap, the trimmed input that is sent.
     */
    private String                            balaStr     = null;
    private String                            noteStr     = null;
    /**
     * Set only by typeItemClick, from changeList at the chosen index.
     */
    private String                            changeId    = null;
    private String                            titleStr    = null;
    private String                            userNameStr = null;
    private String                            userPhoneStr = null;

    /**
     * Edit endpoint; putChangeData posts to it with the form values.
     */
    private String                            addChangePath = MApplication.serverURL + "staff/editmessage";

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_add_one_change;
    }


    @Override
    protected void initData()
    {
        super.initData();
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Like the other getInt call, a missing key gives 0, which selects the first type.
            typeId = extras.getInt("typeId");
            addId = extras.getString("addId");
            cityId = extras.getInt("cityId");
            balaStr = extras.getString("bala");
            titleStr = extras.getString("title");
            noteStr = extras.getString("note");
            userNameStr = extras.getString("userName");
            userPhoneStr = extras.getString("userPhone");
        }
    }


    @Override
    protected void initView()
    {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
        gotoTv = (TextView) findViewById(R.id.tv_goto);
        name = (ClearEditText) findViewById(R.id.et_name);
        content = (EditText) findViewById(R.id.et_content);
        typeTv = (TextView) findViewById(R.id.tv_type);
        cityTv = (TextView) findViewById(R.id.tv_city);
        user = (ClearEditText) findViewById(R.id.et_user);
        phone = (ClearEditText) findViewById(R.id.et_phone);
        moneyTv = (TextView) findViewById(R.id.tv_money);
        money = (ClearEditText) findViewById(R.id.et_money);
    }


    @Override
    protected void initCodeLogic()
    {
        super.initCodeLogic();
        gotoTv.setText("提交");
        title.setText("发布修改");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);
        // Both arrays must be loaded before typeItemClick below, which indexes into them.
        typeList = getResources().getStringArray(R.array.array_user_add_types);
        changeList = getResources().getStringArray(R.array.array_user_change_types);
        // A missing extra leaves the field empty, since a null value is shown as empty text.
        money.setText(balaStr);
        name.setText(titleStr);
        content.setText(noteStr);
        user.setText(userNameStr);
        phone.setText(userPhoneStr);
        // The city is shown as a name looked up from its code and is not editable here.
        cityTv.setText(CityTool.getCityNameByCode(cityId));
        // Applies the type once at start-up; no other code in the shown file changes it.
        typeItemClick(typeId);
    }


    @Override
    protected void setListener()
    {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(View v)
                                          {
                                              switch (v.getId())
                                              {
                                                  case R.id.btn_back:
                                                      // Leaves via activityFinish, the same as the back
                                                      // key, so no result is reported.
                                                      activityFinish();
                                                      break;
                                                  case R.id.btn_goto:
                                                      // Reads fresh values on each tap, replacing the
                                                      // prefilled copies held in the fields.
                                                      balaStr = money.getText().toString().trim();
                                                      titleStr = name.getText().toString().trim();
                                                      noteStr = content.getText().toString().trim();
                                                      userNameStr = user.getText().toString().trim();
                                                      userPhoneStr = phone.getText().toString().trim();
                                                      // Fields are checked in a fixed order: title, note,
                                                      // contact name, phone, price. The first empty one
                                                      // shows its toast and takes focus, e.g. a filled
                                                      // title with a blank note stops at the note and
                                                      // never checks the rest.
                                                      if (!"".equals(titleStr) && titleStr != null)
                                                      {
                                                          if (!"".equals(noteStr) && noteStr != null)
                                                          {
                                                              if (!"".equals(userNameStr) && userNameStr != null)
                                                              {
                                                                  if (!"".equals(userPhoneStr) && userPhoneStr != null)
                                                                  {
                                                                      if (!"".equals(balaStr) && balaStr != null)
                                                                      {
                                                                          // Reached only when all five values are non-empty
                                                                          // after trimming.
                                                                          putChangeData();
                                                                      }
                                                                      else
                                                                      {
                                                                          ToastUtil.showMessage(activity, "发布的价格不能为空！");
                                                                          money.requestFocus();
                                                                      }
                                                                  }
                                                                  else
                                                                  {
                                                                      ToastUtil.showMessage(activity, "联系人电话不能为空！");
                                                                      phone.requestFocus();
                                                                  }
                                                              }
                                                              else
                                                              {
                                                                  ToastUtil.showMessage(activity, "联系人名称不能为空！");
                                                                  user.requestFocus();
                                                              }
                                                          }
                                                          else
                                                          {
                                                              ToastUtil.showMessage(activity, "内容描述不能为空！");
                                                              content.requestFocus();
                                                          }
                                                      }
                                                      else
                                                      {
                                                          ToastUtil.showMessage(activity, "内容简介不能为空！");
                                                          name.requestFocus();
                                                      }
                                                      break;
                                              }
                                          }
                                      };

    
    /**
     * Sets the label and the server code from the same index so the two stay paired, then picks
     * the amount wording from the label.
     */
    private void typeItemClick(int type)
    {
        typeTv.setText(typeList[type]);
        changeId = changeList[type];
        // The two listed labels switch the amount field to salary wording; every other type uses
        // price wording.
        if ("岗位招聘".equals(typeList[type]) || "技能求职".equals(typeList[type]))
        {
            moneyTv.setText("薪酬：");
            money.setHint("请输入具体的薪酬");
        }
        else
        {
            moneyTv.setText("价格：");
            money.setHint("请输入具体的价格");
        }
    }
    
    /**
     * Posts the edited values captured by the last submit tap, with the type sent as its code from
     * changeList rather than its label.
     */
    private void putChangeData()
    {
        if (checkNet.checkNet())
        {
            HttpParams params = new HttpParams();
            // An addId of null is what gets put when the intent carried no "addId" extra.
            params.put("id", addId);
            params.put("type", changeId);
            params.put("title", titleStr);
            params.put("note", noteStr);
            params.put("name", userNameStr);
            params.put("phone", userPhoneStr);
            params.put("bala", balaStr);
            OkGo.post(addChangePath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request)
                {
                    super.onBefore(request);
                    // The submit dialog opens before the request and is closed in both onSuccess
                    // and onError.
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object t, Call call, Response response)
                {
                    // The dialog is closed before parsing, so a parse failure still leaves the
                    // screen usable.
                    dialogUtil.closeDialog();
                    try
                    {
                        JSONObject object = new JSONObject(new Gson().toJson(t));
                        // object.get returns the stored value itself, so these checks pass only
                        // when msg and stat are the Strings "ok" and "1"; any other value takes
                        // the failure toast.
                        if ("ok".equals(object.get("msg")) && "1".equals(object.get("stat")))
                        {
                            ToastUtil.showMessage(activity, "该信息修改成功");
                            // Reporting a result is what makes the caller refresh its data.
                            activityFinishForResult(null);
                        }
                        else
                        {
                            ToastUtil.showMessage(activity, "该信息修改失败！");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ToastUtil.showMessage(activity, "该信息修改失败！");
                    }
                }
                @Override
                public void onError(Call call, Response response, Exception e)
                {
                    super.onError(call, response, e);
                    dialogUtil.closeDialog();
                    // On a network error the form stays open with the user's input, so it can be
                    // submitted again.
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        }
        else
        {
            // No request is made and the form keeps its input.
            dialogUtil.showNetworkDialog();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Same exit as the header back button, without reporting a result.
            activityFinish();
        }
        // Returns true for the back key so the default back handling is skipped; any other key is
        // passed to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
