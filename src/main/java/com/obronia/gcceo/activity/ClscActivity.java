/*
 * Shows a paged list of materials loaded from the server, under a list header that holds an ad
 * banner, a search box and a grid of eight fixed categories. Category taps, the local/national
 * popup, pull-to-refresh and load-more all set curPage and listType and then call getClscData. Its
 * callback either replaces clscData (listType 1) or appends to it (listType 2), and turns
 * load-more on only while curPage is below totalPage. The search box filters the items already
 * loaded by title, in memory, by swapping in a new ClscAdapter, and each refresh re-applies the
 * current filter. setListener relies on sortList and clscSearch, which exist only after headView
 * has run inside initCodeLogic.
 */
package com.obronia.gcceo.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.ClscAdapter;
import com.obronia.gcceo.adapter.ClscBannerAdapter;
import com.obronia.gcceo.adapter.ClscSortAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.ClscModel;
import com.obronia.gcceo.util.CircleFlowIndicator;
import com.obronia.gcceo.util.ClearEditText;
import com.obronia.gcceo.util.GridViewUtil;
import com.obronia.gcceo.util.RefreshListView;
import com.obronia.gcceo.util.RefreshListViewListener;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.gcceo.util.ViewFlow;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;
import com.obronia.okgo.utils.OkLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 材料商城
 */
public class ClscActivity extends SuperActivity {
    private LinearLayout backBtn, gotoBtn;
    /**
     * sortList is assigned in headView rather than initView, because it lives in the inflated list
     * header and not in the activity layout; it stays null until initCodeLogic has added the
     * header.
     */
    private GridViewUtil sortList;
    private RefreshListView clscList;
    private TextView title, gotoTv;
    /**
     * The banner and its indicator are only configured once the ad request succeeds; until then
     * the header shows the unconfigured ViewFlow.
     */
    private ViewFlow mGallery;
    private CircleFlowIndicator mIndicator;
    private ClearEditText clscSearch;

    /**
     * clscAdapter is replaced each time the search text changes, so it always wraps the list
     * currently on screen: either clscData itself, a filtered tempData, or an empty list.
     */
    private ClscAdapter clscAdapter;
    private ClscSortAdapter cAdapter;
    /**
     * The position of a category in sortData doubles as its typeId, which is sent to the server
     * and used to look up the title text.
     */
    private List<Map<String, String>> sortData, adData;
    private View popupWindowView;
    private PopupWindow popupWindow;

    /**
     * Taken from the "cityId" intent extra and sent as regionID for local searches and for ads; it
     * stays null when the intent carries no extras.
     */
    private String cityId = null;
    /**
     * listType goes back to 0 after a page is merged or after a network error. The server-failure
     * and parse-failure paths read it only to decide whether to undo a load-more page step.
     * pageSize is sent to the server as showCount.
     */
    private int typeId = 0,             //分类ID
            strtusId = 0,               //0:本地搜索,1:全国搜索
            listType,                   //1:刷新数据,2:加载更多
            curPage = 1,                //当前页
            totalPage = 0,              //总页数
            pageSize = 6;               //每页显示的数量
    /**
     * The same list object is kept for the activity's lifetime: it is only cleared and added to,
     * so an adapter built on it sees every page merged into it.
     */
    private List<ClscModel> clscData = new ArrayList<>();
    private String clscPath = MApplication.serverURL + "stuff/stufflist",    //材料商城列表
            adPath = MApplication.serverURL + "advert/getAdvert";           //广告
    /**
     * Holds the items whose title contains the search text; a new list is built on every non-empty
     * search.
     */
    private List<ClscModel> tempData;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_clsc;
    }

    @Override
    protected void initData() {
        super.initData();
        // getExtras returns null when the intent was started without extras, hence the check.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cityId = bundle.getString("cityId");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // Only views from the activity layout are found here; the header's views do not exist
        // until headView inflates them in initCodeLogic.
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
        gotoTv = (TextView) findViewById(R.id.tv_goto);
        clscList = (RefreshListView) findViewById(R.id.lv_clsc);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        gotoTv.setText("本地搜索");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);

        clscList.setPullRefreshEnable(true);
        clscList.setPullLoadEnable(true);

        // The header is added before setAdapter, since older ListView versions reject headers
        // added after an adapter is set. Passing false makes the header row non-selectable. This
        // call also creates sortList and clscSearch, which getSortList and setListener need.
        clscList.addHeaderView(headView(), null, false);
        clscAdapter = new ClscAdapter(activity, clscData);
        clscList.setAdapter(clscAdapter);
        // Three independent jobs start here. getSortList fills the category grid. getClscData
        // requests page 1 of category 0 with the local search. getAdData loads the banner. The two
        // requests finish in whatever order the network delivers them.
        getSortList();
        getClscData(typeId, strtusId);
        //初始广告，第一次进来时的广告数据
        getAdData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
        // clscList and sortList get separate item listeners: clscClick opens a material, and
        // sortsClick switches the category.
        clscList.setOnItemClickListener(clscClick);
        sortList.setOnItemClickListener(sortsClick);
        clscList.setonRefreshListener(mRefreshLoad);
        clscSearch.addTextChangedListener(mClscWatcher);
    }

    /**
     * 头部分类
     */
    private void getSortList() {
        sortData = new ArrayList<>();
        Map<String, String> map1 = new HashMap<>(),
                map2 = new HashMap<>(),
                map3 = new HashMap<>(),
                map4 = new HashMap<>(),
                map5 = new HashMap<>(),
                map6 = new HashMap<>(),
                map7 = new HashMap<>(),
                map8 = new HashMap<>();
        map1.put("ico", "http://www.app-assets.example/fodder/ic_clsc_jczs.png");
        map1.put("icoPressed", "http://www.app-assets.example/fodder/ic_clsc_jczs_pressed.png");
        map1.put("name", getResources().getString(R.string.clsc_type_jczs));
        map2.put("ico", "http://www.app-assets.example/fodder/ic_clsc_dqyb.png");
        map2.put("icoPressed", "http://www.app-assets.example/fodder/ic_clsc_dqyb_pressed.png");
        map2.put("name", getResources().getString(R.string.clsc_type_dqyb));
        map3.put("ico", "http://www.app-assets.example/fodder/ic_clsc_wjpj.png");
        map3.put("icoPressed", "http://www.app-assets.example/fodder/ic_clsc_wjpj_pressed.png");
        map3.put("name", getResources().getString(R.string.clsc_type_wjpj));
        map4.put("ico", "http://www.app-assets.example/fodder/ic_clsc_gcgj.png");
        map4.put("icoPressed", "http://www.app-assets.example/fodder/ic_clsc_gcgj_pressed.png");
        map4.put("name", getResources().getString(R.string.clsc_type_gcgj));
        map5.put("ico", "http://www.app-assets.example/fodder/ic_clsc_ffbw.png");
        map5.put("icoPressed", "http://www.app-assets.example/fodder/ic_clsc_ffbw_pressed.png");
        map5.put("name", getResources().getString(R.string.clsc_type_ffbw));
        map6.put("ico", "http://www.app-assets.example/fodder/ic_clsc_szgc.png");
        map6.put("icoPressed", "http://www.app-assets.example/fodder/ic_clsc_szgc_pressed.png");
        map6.put("name", getResources().getString(R.string.clsc_type_szgc));
        map7.put("ico", "http://www.app-assets.example/fodder/ic_clsc_txwl.png");
        map7.put("icoPressed", "http://www.app-assets.example/fodder/ic_clsc_txwl_pressed.png");
        map7.put("name", getResources().getString(R.string.clsc_type_txwl));
        map8.put("ico", "http://www.app-assets.example/fodder/ic_clsc_ctsb.png");
        map8.put("icoPressed", "http://www.app-assets.example/fodder/ic_clsc_ctsb_pressed.png");
        map8.put("name", getResources().getString(R.string.clsc_type_ctsb));
        sortData.add(map1);
        sortData.add(map2);
        sortData.add(map3);
        sortData.add(map4);
        sortData.add(map5);
        sortData.add(map6);
        sortData.add(map7);
        sortData.add(map8);

        cAdapter = new ClscSortAdapter(activity, sortData);
        sortList.setAdapter(cAdapter);
        // getPos is called with the selected index, just as sortsClick does with typeId, before
        // notifyDataSetChanged redraws the grid.
        cAdapter.getPos(0);
        cAdapter.notifyDataSetChanged();

        title.setText(sortData.get(0).get("name"));
    }

    /**
     * 添加头部View
     *
     * @return view
     */
    private View headView() {
        // The header is inflated without a parent; the ListView attaches it later through
        // addHeaderView.
        View clscView = LayoutInflater.from(activity).inflate(R.layout.view_listview_head_clsc, null);
        mGallery = (ViewFlow) clscView.findViewById(R.id.clscGallery);
        mIndicator = (CircleFlowIndicator) clscView.findViewById(R.id.clscFlowindic);
        clscSearch = (ClearEditText) clscView.findViewById(R.id.et_clscSearch);
        sortList = (GridViewUtil) clscView.findViewById(R.id.gv_clsc_sort);
        return clscView;
    }

    /**
     * Only afterTextChanged does any work. getClscData also calls it directly after a refresh, so
     * the current search text is applied again to the fresh data.
     */
    private TextWatcher mClscWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // While nothing is loaded, typing changes nothing and the current adapter stays in
            // place.
            if (null != clscData && clscData.size() != 0) {
                // Filtering uses a case-sensitive String.contains on each title. For example, with
                // titles "steel pipe", "copper wire" and "steel bar", the query "steel" keeps the
                // first and third. An empty query puts the unfiltered clscData back on screen.
                if (clscSearch.getText().toString().length() > 0) {
                    tempData = new ArrayList<>();
                    for (int i = 0; i < clscData.size(); i++) {
                        if (clscData.get(i).getTitle().contains(clscSearch.getText().toString())) {
                            tempData.add(clscData.get(i));
                        }
                    }
                    // Each branch creates a new adapter instead of updating the old one, so
                    // clscClick, which reads clscAdapter.getListData, resolves taps against the
                    // list actually shown. When nothing matches, the list is emptied.
                    if (tempData.size() > 0) {
                        clscAdapter = new ClscAdapter(activity, tempData);
                        clscList.setAdapter(clscAdapter);
                    } else {
                        clscAdapter = new ClscAdapter(activity, new ArrayList<ClscModel>());
                        clscList.setAdapter(clscAdapter);
                    }
                } else {
                    clscAdapter = new ClscAdapter(activity, clscData);
                    clscList.setAdapter(clscAdapter);
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////
    ////点击事件
    ////////////////////////////////////////////////////////////////////////////////
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:                            //返回
                    activityFinish();
                    break;
                case R.id.btn_goto:                            //筛选选项
                    findChoice();
                    break;
                // Switching the search scope sets curPage to 1 and listType to 1, so the response
                // replaces the list instead of being appended to it. The "1" case of strtusId
                // drops regionID from the request.
                case R.id.ll_find_bdsc:
                    strtusId = 0;
                    curPage = 1;
                    listType = 1;
                    popupWindow.dismiss();
                    gotoTv.setText("本地搜索");
                    getClscData(typeId, strtusId);
                    break;
                case R.id.ll_find_qgsc:
                    strtusId = 1;
                    curPage = 1;
                    listType = 1;
                    popupWindow.dismiss();
                    gotoTv.setText("全国搜索");
                    getClscData(typeId, strtusId);
                    break;
            }
        }
    };
    /**
     * 类型选择
     */
    private AdapterView.OnItemClickListener sortsClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Changing the category starts again from page 1 in replace mode. typeId is set from
            // the item id, and it then serves three purposes: the highlighted cell, the index into
            // sortData for the title, and the server's type parameter.
            curPage = 1;
            listType = 1;
            typeId = (int) id;
            cAdapter.getPos(typeId);
            cAdapter.notifyDataSetChanged();
            title.setText(sortData.get(typeId).get("name"));
            getClscData(typeId, strtusId);
        }
    };
    /**
     * 列表点击事件
     */
    private AdapterView.OnItemClickListener clscClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped item's id is looked up in the current adapter's list and passed as the
            // "id" extra to ClscDetailActivity.
            Bundle bundle = new Bundle();
            bundle.putString("id", clscAdapter.getListData().get((int) id).getId());
            startActivity(ClscDetailActivity.class, bundle);
            overridePendingTransition(R.anim.left_in,
                    R.anim.left_out);
        }
    };
    /**
     * 下拉刷新、上拉加载
     */
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            // A refresh reloads page 1 and, through listType 1, replaces everything already
            // loaded.
            curPage = 1;
            listType = 1;
            getClscData(typeId, strtusId);
        }

        @Override
        public void onLoadMore() {
            // The page number is increased before the request is sent. Each failure path undoes
            // this when listType is 2. For example, curPage 2 becomes 3, a network error sets it
            // back to 2, and the next load-more asks for page 3 again.
            curPage++;
            listType = 2;
            getClscData(typeId, strtusId);
        }
    };

    ////////////////////////////////////////////////////////////////////////////////
    ////网络请求
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * 材料商城
     */
    private void getClscData(int type, int strtus) {
        // Without a network the request is skipped and a dialog is shown instead, and a
        // load-more's page step is taken back.
        if (checkNet.checkNet()) {
            // For example, a local search on page 1 of category 2 sends currentPage=1,
            // showCount=6, state, type=2 and regionID=cityId. A national search sends strtus=1 in
            // place of regionID.
            HttpParams params = new HttpParams();
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);
            params.put("state", "1");
            params.put("type", type);
            if (1 != strtus) {
                params.put("regionID", cityId);
            } else {
                params.put("strtus", strtus);
            }

            OkGo.post(clscPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                // The response arrives as a generic object. Gson turns it back
                                // into JSON text so that org.json can read fields by name.
                                JSONObject jsonObject = new JSONObject(new Gson()
                                        .toJson(responseData));
                                // The refresh and load-more indicators are stopped before the
                                // status check, so they end whether or not the server reports
                                // success.
                                clscList.stopRefresh();
                                clscList.stopLoadMore();
                                // A page is accepted only when msg is "ok" and stat is "1".
                                // Anything else shows a toast and leaves clscData unchanged.
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<ClscModel> clscModels = new ArrayList();
                                    // totalPage is read before the list. getInt and every
                                    // getString below throw JSONException when a key is missing,
                                    // which sends control to the catch block.
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        // Items are collected in a local list first. If any field
                                        // is missing, the catch discards the whole page and
                                        // clscData is left untouched.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            ClscModel clsc = new ClscModel();
                                            clsc.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                                            clsc.setBala(jsonArray.getJSONObject(i).getString("bala"));
                                            clsc.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                            clsc.setType(jsonArray.getJSONObject(i).getString("type"));
                                            clsc.setId(jsonArray.getJSONObject(i).getString("stuffID"));
                                            clsc.setLon(jsonArray.getJSONObject(i).getString("x"));
                                            clsc.setLat(jsonArray.getJSONObject(i).getString("y"));
                                            clsc.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                            clsc.setNote(jsonArray.getJSONObject(i).getString("note"));
                                            // Each item's nested "list" array becomes photoList,
                                            // one map per photo holding only its "url".
                                            JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                            clsc.photoList = new ArrayList<>();
                                            if (null != jsonArray && jsonArray.length() > 0) {
                                                for (int j = 0; j < photoArray.length(); j++) {
                                                    Map<String, String> map = new HashMap<>();
                                                    map.put("url", photoArray.getJSONObject(j).getString("url"));
                                                    clsc.photoList.add(map);
                                                }
                                            }

                                            clscModels.add(clsc);
                                        }
                                        if (clscModels.size() > 0) {
                                            // In replace mode the new page goes into clscData, and
                                            // the watcher is then run so that any active search
                                            // filter is applied to it and a fresh adapter is set.
                                            // In append mode the page is added to the end and the
                                            // current adapter is notified.
                                            if (1 == listType) {
                                                clscData.clear();
                                                clscData.addAll(clscModels);
                                                mClscWatcher.afterTextChanged(clscSearch.getText());
                                            } else {
                                                clscData.addAll(clscModels);
                                                clscAdapter.notifyDataSetChanged();
                                            }
                                            listType = 0;
                                        }
                                        // For example, with totalPage 3, load-more stays enabled
                                        // after pages 1 and 2 and is switched off once page 3 has
                                        // arrived.
                                        if (curPage < totalPage) {
                                            clscList.setPullLoadEnable(true);
                                        } else {
                                            clscList.setPullLoadEnable(false);
                                        }
                                    } else {
                                        ToastUtil.showMessage(activity, "暂无材料商城数据！");
                                        clscList.setPullLoadEnable(false);
                                        if (1 == listType) {
                                            clscData.clear();
                                            clscData.addAll(clscModels);
                                            clscAdapter.notifyDataSetChanged();
                                        } else {
                                            clscData.addAll(clscModels);
                                            clscAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    if (2 == listType) curPage--;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (2 == listType) curPage--;
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(activity, "网络异常！");
                            clscList.stopRefresh();
                            clscList.stopLoadMore();
                            listType = 0;
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    /**
     * 广告数据
     */
    private void getAdData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("type", "3");
            params.put("regionID", cityId);
            OkGo.post(adPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {

                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                // This check uses get rather than getString, so msg and stat must
                                // be JSON strings for equals to match.
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    adData = new ArrayList<>();
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("advertID", jsonArray.getJSONObject(i).getString("advertID"));
                                            map.put("name", jsonArray.getJSONObject(i).getString("name"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            map.put("newsID", jsonArray.getJSONObject(i).getString("newsID"));
                                            map.put("createdate", jsonArray.getJSONObject(i).getString("createdate"));
                                            map.put("endtime", jsonArray.getJSONObject(i).getString("endtime"));
                                            adData.add(map);
                                        }
                                        mGallery.setAdapter(new ClscBannerAdapter(activity, adData, "1"));
                                        // The side buffer is set to the number of banner entries,
                                        // which differs between the server list and the four fixed
                                        // entries.
                                        mGallery.setmSideBuffer(adData.size());
                                        mGallery.setFlowIndicator(mIndicator);
                                        mGallery.setTimeSpan(4500);
                                        mGallery.setSelection(3000);
                                        mGallery.startAutoFlowTimer();
                                    } else {
                                        OkLogger.e("暂无广告数据！");
                                        // adData was already created as an empty list at the start
                                        // of the success branch, so the fixed entries are added to
                                        // it.
                                        Map<String, String> map1 = new HashMap<>(),
                                                map2 = new HashMap<>(),
                                                map3 = new HashMap<>(),
                                                map4 = new HashMap<>();
                                        map1.put("url", "http://www.app-assets.example/fodder/banner_1.png");
                                        map2.put("url", "http://www.app-assets.example/fodder/banner_2.png");
                                        map3.put("url", "http://www.app-assets.example/fodder/banner_3.png");
                                        map4.put("url", "http://www.app-assets.example/fodder/banner_4.png");
                                        adData.add(map1);
                                        adData.add(map2);
                                        adData.add(map3);
                                        adData.add(map4);
                                        mGallery.setAdapter(new ClscBannerAdapter(activity, adData, "2"));
                                        mGallery.setmSideBuffer(adData.size());
                                        mGallery.setFlowIndicator(mIndicator);
                                        mGallery.setTimeSpan(4500);
                                        mGallery.setSelection(3000);
                                        mGallery.startAutoFlowTimer();
                                    }
                                } else {
                                    // On a failed status only a toast is shown, and the banner is
                                    // left unconfigured.
                                    ToastUtil.showMessage(activity, "加载广告数据失败！");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtil.showMessage(activity, "网络异常！");
                        }
                    });
        } else {
            ToastUtil.showMessage(activity, "网络出现异常，请连接网络！");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////办法
    ////////////////////////////////////////////////////////////////////////////////

    private void findChoice() {
        popupWindowView = ((LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_pop_clsc_find_choice, null);
        popupWindow = new PopupWindow(popupWindowView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable, here a transparent ColorDrawable(0), is set together with
        // outside-touchable, so that on older Android versions a touch outside the popup dismisses
        // it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popAnimationFind);
        LinearLayout bdsc = (LinearLayout) popupWindowView.findViewById(R.id.ll_find_bdsc),
                qgsc = (LinearLayout) popupWindowView.findViewById(R.id.ll_find_qgsc);
        // The two rows send their clicks to mBtnClick, where their ids choose the local or the
        // national search.
        bdsc.setOnClickListener(mBtnClick);
        qgsc.setOnClickListener(mBtnClick);
        popupWindow.showAsDropDown(gotoBtn);
    }

    /**
     * Opens AdDetailActivity with the given id in the "adId" extra, using the same slide animation
     * as the material detail screen.
     */
    public void toIntentAd(String adId) {
        Bundle bundle = new Bundle();
        bundle.putString("adId", adId);
        startActivity(AdDetailActivity.class, bundle);
        overridePendingTransition(R.anim.left_in,
                R.anim.left_out);
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////返回键
    ////////////////////////////////////////////////////////////////////////////////

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity through activityFinish. Returning true consumes the
        // key, and every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }

        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
