/*
 * Shows the detail of one entry from a collection and lets the user remove it. The entry ids come
 * from the starting intent's extras, which initData stores. getDetailData then posts the entry id
 * to the detail endpoint and fills the date, title, text and count views from the reply. The goto
 * button is relabelled as the remove action. putCollectData posts the record id, entry id and type
 * to the delete endpoint and closes the screen with a result when the server accepts. Both
 * requests share one pattern: a dialog opens before sending, closes on reply or error, and a toast
 * reports any failure.
 */
package com.obronia.gcceo.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class FocusDetailTwoActivity extends SuperActivity {
    private TextView title;
    private LinearLayout backBtn, gotoBtn;
    private TextView gotoTv;
    private TextView time, name, likeCount, content;
    /**
     * With no extras in the intent these keep their defaults, so type stays 0 and both ids stay
     * null.
     */
    private int typeId = 0;
    private String idStr = null;
    private String empiricalId = null;

    /**
     * Both endpoints are built once per instance from the shared server base URL. The first
     * returns the entry detail and the second deletes the collect record.
     */
    private String jysjPath = MApplication.serverURL + "empirical/empinfo";
    private String putCollectPath = MApplication.serverURL + "collect/deletecollect";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_focus_detail_two;
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // getInt yields 0 when "type" is absent, and getString yields null for a missing id.
            typeId = b.getInt("type");
            idStr = b.getString("id");
            empiricalId = b.getString("empiricalID");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
        gotoTv = (TextView) findViewById(R.id.tv_goto);
        name = (TextView) findViewById(R.id.tv_name);
        time = (TextView) findViewById(R.id.tv_time);
        likeCount = (TextView) findViewById(R.id.tv_likeCount);
        content = (TextView) findViewById(R.id.tv_content);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        // This writes to title and gotoTv and starts the detail request at once, so the views must
        // already have been looked up in initView.
        title.setText("收藏详情");
        gotoTv.setText("取消收藏");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);
        getDetailData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
    }

    /**
     * One listener serves both header buttons and dispatches on the clicked view id; any other id
     * falls through with no action.
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;

                case R.id.btn_goto:
                    putCollectData();
                    break;
            }
        }
    };

    private void getDetailData() {
        // With no connection no request is made and only the network dialog appears.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("empiricalID", empiricalId);
            OkGo.<Object>post(jysjPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            dialogUtil.showLoadDialog();
                        }

                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            dialogUtil.closeDialog();
                            try {
                                // Gson writes the callback's object back to JSON text so that
                                // org.json can read the fields by name. A missing field makes
                                // getString throw, and the catch only prints it. Views already
                                // filled above that field keep their new text, and the rest keep
                                // their old text.
                                JSONObject dataJson = new JSONObject(new Gson().toJson(o));
                                // Both checks must pass: msg must be "ok" and stat must read "1".
                                if ("ok".equals(dataJson.getString("msg")) && "1".equals(dataJson.getString("stat"))) {
                                    String datetimeStr = dataJson.getString("createdate");
                                    // Only the first 10 characters of the creation time are shown:
                                    // a 19-character value is cut to 10, while a value of 10
                                    // characters or fewer is shown whole.
                                    time.setText(datetimeStr.length() > 10 ? datetimeStr.substring(0, 10) : datetimeStr);
                                    name.setText(dataJson.getString("title"));
                                    content.setText(dataJson.getString("note"));
                                    likeCount.setText(dataJson.getString("number"));
                                } else {
                                    ToastUtil.showMessage(activity, "数据加载失败！");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // The dialog opened in onBefore is closed here as well as in
                            // onSuccess, so an error does not leave it on screen.
                            dialogUtil.closeDialog();
                            ToastUtil.showMessage(activity, "网络异常！");
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    private void putCollectData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The delete call sends the record id, the entry id and the type taken from the
            // intent, none of them checked before sending.
            params.put("collectID", idStr);
            params.put("empiricalID", empiricalId);
            params.put("type", typeId);
            OkGo.<Object>post(putCollectPath)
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
                                    ToastUtil.showMessage(activity, "该信息取消收藏成功");
                                    // After a successful removal the screen closes through the
                                    // result path with a null payload; on failure it stays open.
                                    finishActivityForResult(null);
                                } else {
                                    ToastUtil.showMessage(activity, "该信息取消收藏失败！");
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

    /**
     * Back finishes the screen through activityFinish; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
