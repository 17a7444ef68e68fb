/*
 * Shows a paged list of second-hand machinery listings for one city, with a header that holds an
 * advert carousel, a fixed grid of eight categories and a title search box. The city comes from
 * the launching intent. Setup inflates the header, binds the list adapter, then starts the
 * category, first-page and advert loads. Category clicks, pull-to-refresh and load-more all go
 * through getJxscData and share curPage, listType and typeId to decide whether a response replaces
 * or extends jxscData. The search watcher filters jxscData by title into a fresh adapter, and
 * refresh results are passed through it again so an active filter still applies.
 */
package com.obronia.gcceo.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.JxscAdapter;
import com.obronia.gcceo.adapter.JxscBannerAdapter;
import com.obronia.gcceo.adapter.JxscSortAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.JxscModel;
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
 * 机械二手交易
 */
public class JxscActivity extends SuperActivity {

    private TextView title;
    private LinearLayout backBtn;
    private RefreshListView jxscList;
    private ViewFlow mGallery;
    private CircleFlowIndicator mIndicator;

    private GridViewUtil sortList;
    private JxscSortAdapter cAdapter;
    private List<Map<String, String>> sortData;

    private JxscAdapter jxscAdapter;
    private ClearEditText jxscSearch;
    /**
     * Filtered subset built by the search watcher; it is rebuilt on every text change and backs
     * the list adapter while search text is present.
     */
    private List<JxscModel> tempData;

    /**
     * Selected category. It is used both as the index into sortData for the title and tile
     * highlight, and as the "type" value sent with each listing request; 0 matches the first tile
     * selected in getSortList.
     */
    private int typeId = 0;
    /**
     * Stays null when the intent has no extras, and is then sent as a null regionID in both
     * requests.
     */
    private String cityId = null;

    private int listType;                   // 刷新类型设定：0：初始状态  1：刷新操作  2：加载操作
    private int curPage = 1;                // 当前页码
    private int totalPage = 0;              // 总页码
    private int pageSize = 6;               // 每页显示数量

    private List<Map<String, String>> adData;   // 广告数据
    /**
     * Only assigned here; responses clear and append in place, so any adapter built over this list
     * sees new rows after a notify.
     */
    private List<JxscModel> jxscData = new ArrayList<>();  // 机械二手交易数据

    private String jxscPath = MApplication.serverURL + "engine/enginelist";
    private String adPath = MApplication.serverURL + "advert/getAdvert";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jxsc;
    }

    @Override
    protected void initData() {
        // Runs before initCodeLogic, so cityId is already set when the first requests are built.
        super.initData();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cityId  = bundle.getString("cityId");
        }
    }

    @Override
    protected void initView() {
        super.initView();

        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);

        // Header widgets are not looked up here; they live in the header layout and are bound in
        // headView.
        jxscList = (RefreshListView) findViewById(R.id.lv_jxsc);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        backBtn.setVisibility(View.VISIBLE);

        jxscList.setPullRefreshEnable(true);        // 设置可以刷新
        jxscList.setPullLoadEnable(true);           // 设置可以加载


        // headView() assigns sortList, jxscSearch, mGallery and mIndicator, so this line must run
        // before getSortList, getAdData and setListener, which would otherwise hit null fields.
        jxscList.addHeaderView(headView(), null, false);
        jxscAdapter = new JxscAdapter(activity, jxscData);
        jxscList.setAdapter(jxscAdapter);

        // The first listing request runs with listType 0, so its rows are appended to the empty
        // list rather than going through the refresh path.
        getSortList();                              // 获取分类数据
        getJxscData(typeId);                        // 获取机械二手交易数据
        getAdData();                                // 获取广告数据
    }

    @Override
    protected void setListener() {
        super.setListener();

        backBtn.setOnClickListener(mBtnClick);
        jxscList.setOnItemClickListener(jxscClick);
        // sortList and jxscSearch are only non-null once headView has run during initCodeLogic.
        sortList.setOnItemClickListener(sortsClick);
        jxscList.setonRefreshListener(mRefreshLoad);
        jxscSearch.addTextChangedListener(mJxscWatcher);
    }

    /** 获取分类数据 */
    private void getSortList(){
        // Eight fixed categories, each with a normal icon, a pressed icon and a display name.
        // Because a tile's index is also the type sent to the server, reordering these entries
        // changes which listings each tile requests.
        sortData = new ArrayList<>();
        Map<String, String> map1 = new HashMap<>();
        map1.put("ico", "http://media.example/fodder/ic_jxsc_jzzs.png");
        map1.put("icoPressed", "http://media.example/fodder/ic_jxsc_jzzs_pressed.png");
        map1.put("name", getResources().getString(R.string.jxzp_type_jzzs));
        Map<String, String> map2 = new HashMap<>();
        map2.put("ico", "http://media.example/fodder/ic_jxsc_wcys.png");
        map2.put("icoPressed", "http://media.example/fodder/ic_jxsc_wcys_pressed.png");
        map2.put("name", getResources().getString(R.string.jxzp_type_wcys));
        Map<String, String> map3 = new HashMap<>();
        map3.put("ico", "http://media.example/fodder/ic_jxsc_qzdz.png");
        map3.put("icoPressed", "http://media.example/fodder/ic_jxsc_qzdz_pressed.png");
        map3.put("name", getResources().getString(R.string.jxzp_type_qzdz));
        Map<String, String> map4 = new HashMap<>();
        map4.put("ico", "http://media.example/fodder/ic_jxsc_lqzg.png");
        map4.put("icoPressed", "http://media.example/fodder/ic_jxsc_lqzg_pressed.png");
        map4.put("name", getResources().getString(R.string.jxzp_type_lqzg));
        Map<String, String> map5 = new HashMap<>();
        map5.put("ico", "http://media.example/fodder/ic_jxsc_jjdc.png");
        map5.put("icoPressed", "http://media.example/fodder/ic_jxsc_jjdc_pressed.png");
        map5.put("name", getResources().getString(R.string.jxzp_type_jjdc));
        Map<String, String> map6 = new HashMap<>();
        map6.put("ico", "http://media.example/fodder/ic_jxsc_gdsg.png");
        map6.put("icoPressed", "http://media.example/fodder/ic_jxsc_gdsg_pressed.png");
        map6.put("name", getResources().getString(R.string.jxzp_type_gdsg));
        Map<String, String> map7 = new HashMap<>();
        map7.put("ico", "http://media.example/fodder/ic_jxsc_dqtx.png");
        map7.put("icoPressed", "http://media.example/fodder/ic_jxsc_dqtx_pressed.png");
        map7.put("name", getResources().getString(R.string.jxzp_type_dqtx));
        Map<String, String> map8 = new HashMap<>();
        map8.put("ico", "http://media.example/fodder/ic_jxsc_qtjx.png");
        map8.put("icoPressed", "http://media.example/fodder/ic_jxsc_qtjx_pressed.png");
        map8.put("name", getResources().getString(R.string.jxzp_type_qtjx));

        sortData.add(map1);
        sortData.add(map2);
        sortData.add(map3);
        sortData.add(map4);
        sortData.add(map5);
        sortData.add(map6);
        sortData.add(map7);
        sortData.add(map8);

        cAdapter = new JxscSortAdapter(activity, sortData);
        sortList.setAdapter(cAdapter);
        // Highlights tile 0 and sets the title from it to match the initial typeId of 0.
        cAdapter.getPos(0);
        cAdapter.notifyDataSetChanged();
        title.setText(sortData.get(0).get("name"));
    }

    /** 机械二手交易数据的头部视图 */
    private View headView() {
        // Inflated without a parent because the list attaches it as a header; the found widgets
        // are kept in fields for the carousel, search and category code.
        View jxscView = LayoutInflater.from(activity).inflate(R.layout.view_listview_head_jxsc, null);
        mGallery = (ViewFlow) jxscView.findViewById(R.id.jxscGallery);
        mIndicator = (CircleFlowIndicator) jxscView.findViewById(R.id.jxscFlowindic);
        jxscSearch = (ClearEditText) jxscView.findViewById(R.id.et_jxscSearch);
        sortList = (GridViewUtil) jxscView.findViewById(R.id.gv_jxsc_sort);

        return jxscView;
    }

    /** 返回按键点击事件 */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;
                default:
                    break;
            }
        }
    };

    /** 分类的点击事件 */
    private AdapterView.OnItemClickListener sortsClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Switching category restarts at page 1 and marks the request as a refresh, so the
            // response replaces the list instead of appending to it.
            curPage = 1;
            listType = 1;
            // Relies on the sort adapter's item id matching the tile position, since the value
            // indexes sortData below.
            typeId = (int) id;

            cAdapter.getPos(typeId);
            cAdapter.notifyDataSetChanged();
            title.setText(sortData.get(typeId).get("name"));
            getJxscData(typeId);
        }
    };

    /** 机械二手交易数据的点击事件 */
    private AdapterView.OnItemClickListener jxscClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            // jxscAdapter is replaced by the search watcher, so the id indexes whichever list is
            // shown, filtered or full, and the detail screen receives that row's engineID.
            bundle.putString("id", jxscAdapter.getListData().get((int) id).getId());
            startActivity(JxscDetailActivity.class, bundle);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    /** 下拉刷新，上拉加载的监听事件 */
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            // Refresh restarts from page 1; the response then clears jxscData before adding the
            // new rows.
            curPage = 1;
            listType = 1;
            getJxscData(typeId);
        }

        @Override
        public void onLoadMore() {
            // The page is advanced before the request; every failure path steps it back when
            // listType is 2. Example: curPage 2 becomes 3, the request fails, curPage returns to 2
            // and the next pull retries page 3.
            curPage++;
            listType = 2;
            getJxscData(typeId);
        }
    };

    /** 头部视图中的广告点击事件 */
    public void toIntentAd(String adId) {
        // Opens the advert detail screen, passing the advert id under the key "adId".
        Bundle bundle = new Bundle();
        bundle.putString("adId", adId);
        startActivity(AdDetailActivity.class, bundle);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * 请求机械二手交易的网络数据
     */
    private void getJxscData(int type) {
        // When offline, no request is sent, only the network dialog is shown and a load-more's
        // page step is taken back.
        if (checkNet.checkNet()) {
            // Page number and page size let the server slice results; totalPage in the response
            // tells when to stop offering load-more.
            HttpParams params = new HttpParams();
            params.put("currentPage", curPage);         // 当前页码
            params.put("showCount", pageSize);          // 每页显示的数量
            params.put("regionID", cityId);             // 地区编号
            params.put("state", "1");                 // 信息状态
            params.put("type", type);                   // 信息分类

            OkGo.post(jxscPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object responseData, Call call, Response response) {
                    // Closes the loading dialog before parsing, so it goes away even if parsing
                    // later throws.
                    dialogUtil.closeDialog();
                    try {
                        // The callback's parsed object is re-serialised with Gson and read again
                        // as an org.json object so fields can be fetched by key.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));

                        // Both indicators stop on every successful reply, including when the
                        // status check below fails.
                        jxscList.stopRefresh();
                        jxscList.stopLoadMore();
                        if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {

                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            List<JxscModel> jxscModels = new ArrayList<>();
                            // Read before the rows; if the key is missing, getInt throws and the
                            // catch below discards the whole page.
                            totalPage = jsonObject.getInt("totalPage");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i=0; i<jsonArray.length(); i++) {
                                    JxscModel jxsc = new JxscModel();
                                    // Each getString throws when its key is absent, so one
                                    // incomplete row makes the catch below drop the entire page
                                    // and undo a load-more page step.
                                    jxsc.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                                    jxsc.setBala(jsonArray.getJSONObject(i).getString("bala"));
                                    jxsc.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                    jxsc.setType(jsonArray.getJSONObject(i).getString("type"));
                                    jxsc.setId(jsonArray.getJSONObject(i).getString("engineID"));
                                    jxsc.setLon(jsonArray.getJSONObject(i).getString("x"));
                                    jxsc.setLat(jsonArray.getJSONObject(i).getString("y"));
                                    jxsc.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                    jxsc.setNote(jsonArray.getJSONObject(i).getString("note"));
                                    // Each listing carries its own nested "list" array of photos;
                                    // only each photo's url is kept.
                                    JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                    jxsc.photoList = new ArrayList<>();
                                    if (jsonArray!=null && jsonArray.length()>0) {
                                        for (int j = 0; j< photoArray.length(); j++) {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("url", photoArray.getJSONObject(j).getString("url"));
                                            jxsc.photoList.add(map);
                                        }
                                    }
                                    jxscModels.add(jxsc);
                                }

                                if (jxscModels.size() > 0) {
                                    // On a refresh the new rows replace the old ones, and instead
                                    // of notifying, the search watcher is rerun so a fresh adapter
                                    // is built with the current search text applied.
                                    if (1 == listType) {
                                        jxscData.clear();          // 清空列表数据
                                        jxscData.addAll(jxscModels);          // 添加新数据
                                        mJxscWatcher.afterTextChanged(jxscSearch.getText());
                                    } else {
                                        jxscData.addAll(jxscModels);          // 添加新数据
                                        jxscAdapter.notifyDataSetChanged();
                                    }
                                    // Reset only after rows were applied; the status-failure and
                                    // exception paths below leave listType as it was.
                                    listType = 0;
                                }

                                // Load-more stays available only while pages remain. Example:
                                // totalPage 3 and curPage 3 gives 3 < 3 false, so pull-to-load is
                                // turned off.
                                if (curPage < totalPage) {
                                    jxscList.setPullLoadEnable(true);
                                } else {
                                    jxscList.setPullLoadEnable(false);
                                }

                            } else {
                                // An empty page disables load-more; on a refresh the list is
                                // emptied, while on a load-more nothing is added.
                                ToastUtil.showMessage(activity, "暂无机械租聘数据！");
                                jxscList.setPullLoadEnable(false);
                                if (1 == listType) {
                                    jxscData.clear();          // 清空列表数据
                                    jxscData.addAll(jxscModels);          // 添加新数据
                                    jxscAdapter.notifyDataSetChanged();
                                } else {
                                    jxscData.addAll(jxscModels);          // 添加新数据
                                    jxscAdapter.notifyDataSetChanged();
                                }
                                listType = 0;
                            }
                        } else {
                            // A reply with a wrong msg or stat keeps the shown rows and only rolls
                            // back a load-more page step.
                            ToastUtil.showMessage(activity, "加载数据失败！");
                            if (2 == listType) curPage--;
                        }
                    } catch (Exception e) {
                        // Any parse failure keeps the shown rows and rolls back a load-more page
                        // step.
                        e.printStackTrace();
                        if (2 == listType) curPage--;
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    // Transport errors undo a load-more step, stop both indicators and reset
                    // listType so the next call starts clean.
                    if (2 == listType) curPage--;
                    ToastUtil.showMessage(activity, "网络异常！");
                    jxscList.stopRefresh();
                    jxscList.stopLoadMore();
                    listType = 0;
                }
            });
        } else {
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    /**
     * 请求广告数据
     */
    private void getAdData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The fixed type "4" selects which advert group the server returns for this screen,
            // filtered by the same city as the listings.
            params.put("type", "4");
            params.put("regionID", cityId);

            OkGo.post(adPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object responseData, Call call, Response response) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));

                        // Unlike the listing request this compares the raw values from get(), and
                        // String.equals only matches strings, so a numeric stat of 1 would not
                        // pass.
                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            // Created fresh on every successful reply, so the fallback branch
                            // below always starts from an empty list.
                            adData = new ArrayList<>();
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i=0; i<jsonArray.length(); i++) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("advertID", jsonArray.getJSONObject(i).getString("advertID"));
                                    map.put("name", jsonArray.getJSONObject(i).getString("name"));
                                    map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                    map.put("newsID", jsonArray.getJSONObject(i).getString("newsID"));
                                    map.put("createdate", jsonArray.getJSONObject(i).getString("createdate"));
                                    map.put("endtime", jsonArray.getJSONObject(i).getString("endtime"));
                                    adData.add(map);
                                }

                                // Server adverts use adapter mode "1"; the side buffer is set to
                                // the number of adverts before the indicator is attached and
                                // auto-play starts.
                                mGallery.setAdapter(new JxscBannerAdapter(activity, adData, "1"));
                                mGallery.setmSideBuffer(adData.size());
                                mGallery.setFlowIndicator(mIndicator);
                                mGallery.setTimeSpan(4500);
                                mGallery.setSelection(3000);
                                mGallery.startAutoFlowTimer(); // 启动自动播放
                            } else {
                                OkLogger.e("暂无广告数据！");
                                // With no adverts, four local banner entries are shown with
                                // adapter mode "2"; these maps carry only a url, with no advertID
                                // or other keys.
                                Map<String, String> map1 = new HashMap<>();
                                map1.put("url",  "http://media.example/fodder/banner_1.png");
                                Map<String, String> map2 = new HashMap<>();
                                map2.put("url", "http://media.example/fodder/banner_2.png");
                                Map<String, String> map3 = new HashMap<>();
                                map3.put("url", "http://media.example/fodder/banner_3.png");
                                Map<String, String> map4 = new HashMap<>();
                                map4.put("url", "http://media.example/fodder/banner_4.png");

                                adData.add(map1);
                                adData.add(map2);
                                adData.add(map3);
                                adData.add(map4);
                                mGallery.setAdapter(new JxscBannerAdapter(activity, adData, "2"));
                                mGallery.setmSideBuffer(adData.size());
                                mGallery.setFlowIndicator(mIndicator);
                                mGallery.setTimeSpan(4500);
                                mGallery.setSelection(3000);
                                mGallery.startAutoFlowTimer(); // 启动自动播放
                            }
                        } else {
                            // On a status failure the carousel is left untouched and only a toast
                            // is shown.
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
            // Offline, the advert load only shows a toast and is not retried by refresh or
            // load-more.
            ToastUtil.showMessage(activity, "网络出现异常，请连接网络！");
        }
    }

    /**
     * 筛选机械二手交易信息的标题
     */
    private TextWatcher mJxscWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // With no loaded rows the watcher does nothing, leaving the current adapter in place.
            if (null!=jxscData && jxscData.size()!=0) {
                if (jxscSearch.getText().toString().length() > 0) {
                    // Matching uses String.contains, so it is a case-sensitive substring test on
                    // the title. Example: search text "挖" keeps every row whose title contains
                    // that character.
                    tempData = new ArrayList<>();
                    for (int i=0; i<jxscData.size(); i++) {
                        if (jxscData.get(i).getTitle().contains(jxscSearch.getText().toString())) {
                            tempData.add(jxscData.get(i));
                        }
                    }

                    if (tempData.size() > 0) {
                        // A new adapter is set on each change, and jxscAdapter now points at the
                        // filtered list, which later load-more notifies and item clicks use.
                        jxscAdapter = new JxscAdapter(activity, tempData);
                        jxscList.setAdapter(jxscAdapter);
                    } else {
                        // No matches shows an empty list rather than the full one.
                        jxscAdapter = new JxscAdapter(activity, new ArrayList<JxscModel>());
                        jxscList.setAdapter(jxscAdapter);
                    }
                } else {
                    // Clearing the search restores an adapter over jxscData itself, so further
                    // loads appear directly.
                    jxscAdapter = new JxscAdapter(activity, jxscData);
                    jxscList.setAdapter(jxscAdapter);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the screen through activityFinish rather than the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // For the back key this returns true without calling super, so the event is consumed;
        // other keys go to the parent handler.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
