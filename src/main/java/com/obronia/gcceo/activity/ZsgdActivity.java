/*
 * Shows a paged list of teams for the region ID passed in the intent, with pull-to-refresh,
 * load-more and a search box that filters the loaded rows. Each request posts the page number,
 * page size and region to the server; the JSON reply is parsed into ZysgModel rows, which are
 * appended to or replace zsgdData, the list the adapter shows. curPage, totalPage and listType are
 * shared by the request and its callbacks: load-more raises curPage before sending, and any
 * failure lowers it again. Tapping a row opens ZsgdDetailActivity with that row's id.
 */
package com.obronia.gcceo.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.ZsgdAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.ZysgModel;
import com.obronia.gcceo.util.ClearEditText;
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

public class ZsgdActivity extends SuperActivity {

    private LinearLayout backBtn, zsgdLayout;
    private TextView title;
    private RefreshListView zsgdList;
    private ZsgdAdapter zsgdAdapter;//施工队适配器
    private ClearEditText zsgdSearch;

    /**
     * Stays null when the activity is started without extras or without a "cityId" entry, and is
     * then sent as regionID unchanged.
     */
    private String cityId = null;
    /**
     * Reset to 0 after a request that returned rows and after a network error, so a later request
     * is treated as an append unless refresh sets it again.
     */
    private int listType;//列表 0：初始化   1：刷新  2：加载更多
    /**
     * Load-more raises this before the request; each failure path lowers it again when listType is
     * 2, so the next attempt asks for the same page.
     */
    private int curPage = 1;//当前页
    /**
     * Taken from the server's "totalPage" and compared with curPage to decide whether load-more
     * stays enabled.
     */
    private int totalPage = 0;//总页数
    private int pageSize = 6;//页面最大数据量
    private List<ZysgModel> zsgdData = new ArrayList<>();//施工队数据源
    /**
     * Holds the rows that match the search text; rebuilt on each text change.
     */
    private List<ZysgModel> tempData;

    private String zsgdPath = MApplication.serverURL + "corps/corpslist";//获取施工队列表数据接口网址

    @Override
    protected int getLayoutId() {
        return R.layout.activity_zsgd;
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle bundle = getIntent().getExtras();
        // Extras can be absent, so the null check keeps cityId at null instead of throwing.
        if (bundle != null){
            cityId = bundle.getString("cityId");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        zsgdSearch = (ClearEditText) findViewById(R.id.et_zsgdSearch);
        zsgdLayout = (LinearLayout) findViewById(R.id.ll_zsgd);
        zsgdList = (RefreshListView) findViewById(R.id.lv_zsgd);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText(R.string.home_item_zsgd);
        backBtn.setVisibility(View.VISIBLE);
        zsgdList.setPullRefreshEnable(true);
        zsgdList.setPullLoadEnable(true);
        //设置适配器
        zsgdAdapter = new ZsgdAdapter(activity, zsgdData);
        zsgdList.setAdapter(zsgdAdapter);
        //获取数据
        getZsgdData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        zsgdList.setOnItemClickListener(zsgdClick);
        zsgdList.setonRefreshListener(mRefreshLoad);
        zsgdSearch.addTextChangedListener(mZsgdWatcher);
    }

    /*监听事件*/
    private TextWatcher mZsgdWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With no rows loaded there is nothing to filter, and the adapter is left as it is.
            if(zsgdData == null || zsgdData.size() == 0){
                return;
            }
            // Matching is a case-sensitive substring test on each row's note, which holds the
            // server's "name" field; typing "ab" keeps only rows whose name contains "ab".
            if(zsgdSearch.getText().toString().length()>0){
                tempData = new ArrayList<>();
                for(int i = 0; i < zsgdData.size(); i++){
                    if (zsgdData.get(i).getNote().contains(zsgdSearch.getText().toString())) {
                        tempData.add(zsgdData.get(i));
                    }
                }
                // Both branches install a new adapter; when nothing matches it is built over an
                // empty list so the list shows no rows.
                if (tempData.size() > 0){
                    //重新设置适配器
                    zsgdAdapter = new ZsgdAdapter(activity, tempData);
                    zsgdList.setAdapter(zsgdAdapter);
                }else {
                    zsgdAdapter = new ZsgdAdapter(activity, new ArrayList<ZysgModel>());
                    zsgdList.setAdapter(zsgdAdapter);
                }
            }else {
                //重新设置适配器
                zsgdAdapter = new ZsgdAdapter(activity, zsgdData);
                zsgdList.setAdapter(zsgdAdapter);
            }
        }
    };

    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener zsgdClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Bundle bundle = new Bundle();
            // The row id l, not the position i, is used as the index into the current adapter's
            // list, which is the filtered list while a search is active.
            bundle.putString("id", zsgdAdapter.getListData().get((int) l).getId());
            startActivity(ZsgdDetailActivity.class, bundle);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    //下拉刷新、上拉加载实现
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            //清空数据加载状态
            curPage = 1;
            listType = 1;//刷新状态
            //获取数据
            getZsgdData();
        }

        @Override
        public void onLoadMore() {
            // Example: after page 2 loads, load-more asks for page 3; if that fails curPage
            // returns to 2.
            curPage++;
            listType = 2;//加载更多状态
            //获取数据
            getZsgdData();
        }
    };

    //获取附近施工队数据
    private void getZsgdData() {
        // Without a network no request is sent; the network dialog is shown instead.
        if (checkNet.checkNet()) {
            //设置联网参数
            HttpParams params = new HttpParams();
            params.put("currentPage", curPage);//当前页
            params.put("showCount", pageSize);//页面最大数据量
            params.put("regionID", cityId);//地区ID
            // Sent with the fixed value "1" on every request.
            params.put("state", "1");

            OkGo.post(zsgdPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object o, Call call, Response response) {
                    try {
                        // The callback result is turned back into JSON text with Gson and parsed
                        // with org.json so fields can be read by key; a missing key throws and
                        // lands in the catch below.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(o));
                        // Both indicators are stopped first so the list leaves its loading state
                        // whatever the reply holds.
                        zsgdList.stopRefresh();
                        zsgdList.stopLoadMore();
                        // The reply counts as a success only when msg is "ok" and stat is "1";
                        // otherwise the user sees a toast and a load-more page is rolled back.
                        if ((!"ok".equals(jsonObject.getString("msg")))
                                || (!"1".equals(jsonObject.getString("stat")))) {
                            ToastUtil.showMessage(activity, "加载数据失败！");
                            if (2 == listType) curPage--;
                            return;
                        }

                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        List<ZysgModel> zysgModels = new ArrayList<>();
                        totalPage = jsonObject.getInt("totalPage");

                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                ZysgModel zysgModel = new ZysgModel();
                                zysgModel.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                                zysgModel.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                zysgModel.setId(jsonArray.getJSONObject(i).getString("corpsID"));
                                zysgModel.setLon(jsonArray.getJSONObject(i).getString("x"));
                                zysgModel.setLat(jsonArray.getJSONObject(i).getString("y"));
                                zysgModel.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                // The "name" field is stored as the note, which is the text the
                                // search box filters on.
                                zysgModel.setNote(jsonArray.getJSONObject(i).getString("name"));

                                // Each row's own "list" array becomes photoList, one map per photo
                                // holding only its "url".
                                JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                zysgModel.photoList = new ArrayList<>();

                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int k = 0; k < photoArray.length(); k++) {
                                        Map<String, String> bannerMap = new HashMap<>();
                                        bannerMap.put("url", photoArray.getJSONObject(k).getString("url"));
                                        zysgModel.photoList.add(bannerMap);
                                    }
                                }

                                zysgModels.add(zysgModel);
                            }

                            if (zysgModels.size() > 0) {
                                // Refresh (listType 1) replaces the rows. Initial load and
                                // load-more append them. A refresh shows the new rows through
                                // the search box's filter, so any text typed there still applies.
                                if (1 == listType) {
                                    zsgdData.clear();
                                    zsgdData.addAll(zysgModels);
                                    mZsgdWatcher.afterTextChanged(zsgdSearch.getText());
                                } else {
                                    zsgdData.addAll(zysgModels);
                                    zsgdAdapter.notifyDataSetChanged();
                                }
                                listType = 0;
                            }

                            // Pull-to-load stays enabled while the current page is below totalPage.
                            if (curPage < totalPage) {
                                zsgdList.setPullLoadEnable(true);
                            } else {
                                zsgdList.setPullLoadEnable(false);
                            }

                            // A reply with rows sets the plain background; an empty one shows the
                            // no-data image instead.
                            zsgdLayout.setBackgroundResource(R.color.main_bg);
                        } else {
                            // An empty page also turns load-more off; on refresh the old rows are
                            // cleared, otherwise the list keeps what it had.
                            ToastUtil.showMessage(activity, "暂无附近施工队数据！");
                            zsgdList.setPullLoadEnable(false);
                            if (1 == listType) {
                                zsgdData.clear();
                                zsgdData.addAll(zysgModels);
                                zsgdAdapter.notifyDataSetChanged();
                            } else {
                                zsgdData.addAll(zysgModels);
                                zsgdAdapter.notifyDataSetChanged();
                            }
                            listType = 0;

                            zsgdLayout.setBackgroundResource(R.mipmap.no_data_bg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse failures change no rows; only a load-more page number is rolled
                        // back.
                        if (2 == listType) curPage--;
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    // A network failure rolls back a load-more page, stops both indicators and
                    // returns to the initial state.
                    if (2 == listType) curPage--;
                    ToastUtil.showMessage(activity, "网络异常！");
                    zsgdList.stopRefresh();
                    zsgdList.stopLoadMore();
                    listType = 0;//初始化状态
                }
            });
        } else {
            //开启网络
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Back is reported as handled after activityFinish, so the default back handling is
        // skipped; other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
