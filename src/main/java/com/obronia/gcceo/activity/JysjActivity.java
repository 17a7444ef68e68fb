/*
 * Shows a paged list of records fetched from the server's "empirical/emplist" endpoint in a
 * pull-to-refresh list, and opens a detail screen for a tapped row or an add screen from the
 * header button. curPage, totalPage and listType are shared by the refresh listener, the
 * add-screen result handler and the network callback. Pull-down and a successful return from the
 * add screen both reset to page 1 and replace the rows. Load-more steps the page forward and
 * appends, and each failure path steps it back. initCodeLogic uses the views bound in initView, so
 * those views must be found first.
 */
package com.obronia.gcceo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.JysjAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.JysjModel;
import com.obronia.gcceo.util.RefreshListView;
import com.obronia.gcceo.util.RefreshListViewListener;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class JysjActivity extends SuperActivity {

    private TextView title;
    private LinearLayout backBtn;
    private LinearLayout addBtn;
    private LinearLayout jysjLayout;
    private RefreshListView jysjList;
    /**
     * One-based page number sent as "currentPage"; it is only moved by refresh, load-more, the
     * add-screen result and the failure roll-backs.
     */
    private int curPage = 1;
    /**
     * Page count reported by the last accepted response; it is compared with curPage to decide
     * whether load-more stays enabled.
     */
    private int totalPage = 0;
    /**
     * Sent as "showCount", so each request asks for six rows.
     */
    private int pageSize = 6;
    /**
     * Backing rows for the adapter; the callback clears or extends this list in place and then
     * calls notifyDataSetChanged rather than building a new adapter.
     */
    private List<JysjModel> jysjData = new ArrayList<JysjModel>();
    private JysjAdapter jysjAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jysj;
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
        addBtn = (LinearLayout) findViewById(R.id.btn_add);
        jysjLayout = (LinearLayout) findViewById(R.id.ll_jysj);
        jysjList = (RefreshListView) findViewById(R.id.lv_jysj);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText(R.string.home_item_jysj);
        backBtn.setVisibility(View.VISIBLE);
        addBtn.setVisibility(View.VISIBLE);
        // Both gestures start enabled; load-more is later switched on or off from the server's
        // totalPage.
        jysjList.setPullRefreshEnable(true);
        jysjList.setPullLoadEnable(true);
        jysjAdapter = new JysjAdapter(activity, jysjData);
        jysjList.setAdapter(jysjAdapter);
        // First load runs with curPage 1 and listType still 0, so the returned rows are appended
        // to the empty list.
        getJysjData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        addBtn.setOnClickListener(mBtnClick);
        jysjList.setOnItemClickListener(jysjClick);
        jysjList.setonRefreshListener(mRefreshLoad);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.btn_add:
                    // Request code 1 is the one onActivityResult matches to reload the list after
                    // an article is added.
                    startActivityForResult(JysjAddActivity.class, null, 1);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener jysjClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            // The tapped row is looked up in the adapter's list by the row id the list view
            // reports, cast to int, and only its id string is passed on under the key "id".
            JysjModel model = jysjAdapter.getListData().get((int)id);
            bundle.putString("id", model.getId());
            startActivity(JysjDetailActivity.class, bundle);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    private int listType;//标记前一次操作是上拉下拉还是加载更多
    /**
     * listType takes one of three values. It is 1 for a replace (pull-down or return from the add
     * screen), 2 for load-more, and 0 once a result has been applied.
     */
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {

        @Override
        public void onRefresh() {
            curPage = 1;
            listType = 1;
            getJysjData();
        }

        @Override
        public void onLoadMore() {
            // For example, load-more on page 2 requests page 3. If that request fails or is
            // refused, the failure paths bring curPage back to 2, so the next load-more asks for
            // page 3 again.
            curPage += 1;
            listType = 2;
            getJysjData();
        }
    };

    /**
     * Built once when the activity object is created, from the server base URL held by
     * MApplication.
     */
    private String jysjPath = MApplication.serverURL + "empirical/emplist";
    private void getJysjData() {
        if(checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);
            OkGo.post(jysjPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object obj, Call call, Response response) {
                            try {
                                // The callback hands back a generic Object. It is serialised with
                                // Gson and re-parsed so the payload can be read with org.json
                                // getters.
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(obj));
                                // Both indicators are stopped before the status check, so they
                                // stop whether the server accepts or refuses the request.
                                jysjList.stopRefresh();
                                jysjList.stopLoadMore();
                                // Both checks use String.equals, so the payload counts as accepted
                                // only when "msg" is the string "ok" and "stat" is the string "1".
                                // A numeric stat would not match.
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    JysjModel jysj;
                                    List<JysjModel> jysjs = new ArrayList<JysjModel>();
                                    // totalPage is read before any rows are parsed. If the key is
                                    // missing, getInt throws into the catch, and nothing on screen
                                    // changes.
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        // Each field is read with getString, so one row missing
                                        // any of these keys abandons the whole page in the catch
                                        // block.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            jysj = new JysjModel();
                                            jysj.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                            jysj.setNote(jsonArray.getJSONObject(i).getString("note"));
                                            jysj.setName(jsonArray.getJSONObject(i).getString("name"));
                                            jysj.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                            jysj.setCreatedate(jsonArray.getJSONObject(i).getString("createdate"));
                                            jysj.setNumber(jsonArray.getJSONObject(i).getString("number"));
                                            jysj.setId(jsonArray.getJSONObject(i).getString("empiricalID"));
                                            // Each photo becomes a one-entry map holding only its
                                            // "url", and the maps are kept in the model's
                                            // photoList in server order.
                                            JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                            jysj.photoList = new ArrayList<>();
                                            Map<String, String> photoMap;
                                            if (jsonArray != null && jsonArray.length() > 0) {
                                                for (int j = 0; j < photoArray.length(); j++) {
                                                    photoMap = new HashMap<>();
                                                    photoMap.put("url", photoArray.getJSONObject(j).getString("url"));
                                                    jysj.photoList.add(photoMap);
                                                }
                                            }
                                            jysjs.add(jysj);
                                        }

                                        if (jysjs.size() > 0) {
                                            // A pull-down refresh or a reload after adding
                                            // (listType 1) replaces the list. The first load and
                                            // load-more append.
                                            if (1 == listType) {
                                                jysjData.clear();
                                                jysjData.addAll(jysjs);
                                                jysjAdapter.notifyDataSetChanged();
                                            } else {
                                                jysjData.addAll(jysjs);
                                                jysjAdapter.notifyDataSetChanged();
                                            }
                                            // listType is reset once the page is applied, so a
                                            // later request appends unless it comes from a new
                                            // pull-down or an added article.
                                            listType = 0;
                                        }

                                        // With curPage 2 and totalPage 3, load-more stays on. At
                                        // curPage 3 it turns off, so the list stops offering pages
                                        // the server said do not exist.
                                        if (curPage < totalPage) {
                                            jysjList.setPullLoadEnable(true);
                                        } else {
                                            jysjList.setPullLoadEnable(false);
                                        }
                                        // An accepted, non-empty page restores the normal
                                        // background in place of the empty-data image.
                                        jysjLayout.setBackgroundResource(R.color.main_bg);
                                    } else {
                                        ToastUtil.showMessage(activity, "暂无技术文献数据！");
                                        jysjList.setPullLoadEnable(false);
                                        if (1 == listType) {
                                            jysjData.clear();
                                            jysjData.addAll(jysjs);
                                            jysjAdapter.notifyDataSetChanged();
                                        } else {
                                            jysjData.addAll(jysjs);
                                            jysjAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                        jysjLayout.setBackgroundResource(R.mipmap.no_data_bg);
                                    }

                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    // A refused load-more takes back its page step. listType is
                                    // left as it was, since only applied results and onError reset
                                    // it here.
                                    if (2 == listType) curPage--;
                                }
                            } catch (Exception e) {
                                // Any missing key or wrong type in the payload drops the whole
                                // page here, leaving the list and listType as they were; a
                                // load-more's page step is taken back.
                                e.printStackTrace();
                                if (2 == listType) curPage--;
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // A transport failure rolls back a load-more, stops both indicators
                            // and clears listType, so the next request appends unless it sets
                            // listType again.
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(activity, "网络异常！");
                            jysjList.stopRefresh();
                            jysjList.stopLoadMore();
                            listType = 0;
                        }
                    });
        } else {
            // Without a network no request is sent, and a load-more's page step is taken back.
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return triggers a reload; a cancelled add screen leaves the list and
        // page as they are.
        if(Activity.RESULT_OK == resultCode){
            switch (requestCode){
                case 1:
                    // Same reset as pull-down: page 1 with listType 1, so the refreshed first page
                    // replaces every loaded row and the new entry can appear.
                    curPage = 1;
                    listType = 1;
                    getJysjData();
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen through activityFinish rather than the default handling.
            activityFinish();
        }
        // Returning true for the back key consumes it, so the default back behaviour does not also
        // run. Every other key goes to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
