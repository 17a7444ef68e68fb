/*
 * Shows two paged lists of cost records fetched from one server endpoint: one requested with the
 * current city as regionID, the other requested with type "1" and no region. A sliding indicator
 * sits under two tab labels, and a search box filters whichever list is visible. The city arrives
 * in the launch extras in initData. initView binds the views, initCodeLogic sizes the indicator,
 * attaches the adapters and loads the first page of the city list, and setListener wires clicks,
 * pull-to-refresh and search. Both tabs share one set of paging state (curPage, totalPage,
 * listType), and sign records the visible tab, so refresh, load-more and search all route by sign.
 */
package com.obronia.gcceo.activity;

import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.FjrcAdapter;
import com.obronia.gcceo.adapter.QgrcAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.ZjzxModel;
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

/**
 * 造价资讯
 */
public class ZjzxActivity extends SuperActivity{
    private TextView title;//标题
    private LinearLayout backBtn;//返回

    private TextView fjrcTv,qgrcTv;//附近、全国人才
    private RefreshListView fjrcList,qgrcList;//人才列表
    private ClearEditText rcSearch;//搜索
    private ImageView category;//动画图片
    private LinearLayout zjzxLayout;//造价资讯父布局

    /**
     * Read from the launch extras; it stays null when the activity starts without extras, and only
     * the city list request sends it, as regionID.
     */
    private String cityId = null;//当前城市编号
    /**
     * The 1-based page sent as currentPage. Load-more advances it before the request, and every
     * failure path of a load-more steps it back, so a retry asks for the same page again.
     */
    private int curPage = 1;//当前页
    /**
     * Filled from each successful response and compared with curPage to decide whether load-more
     * stays enabled.
     */
    private int totalPage = 0;//总页数
    /**
     * Sent as showCount, so each request asks for at most six rows.
     */
    private int pageSize = 6;//每页显示条数

    /**
     * Read from the indicator view in initCodeLogic and combined with the screen width to centre
     * the image under a tab.
     */
    private int bmpW;// 动画图片宽度
    /**
     * Left gap that centres the indicator image inside the left half of the screen; the image
     * matrix starts the image here.
     */
    private int offset = 0;// 动画图片偏移量
    /**
     * Horizontal distance from the first tab position to the second, recomputed on every tab click
     * as offset * 2 + bmpW.
     */
    private int one = 0;// 单个水平动画位移
    /**
     * Holds 1 while the city list is shown and 2 while the other list is shown. The refresh
     * listener, load-more and the search watcher dispatch on it, and the tab animation uses it to
     * pick a start point.
     */
    private int sign = 1;//状态标识
    /**
     * Also 0 at start and after every handled response. A response that arrives with 0 takes the
     * append path, which is how the first page requested from initCodeLogic reaches the empty
     * list.
     */
    private int listType;//1：刷新；2：加载更多
    private Animation animation = null;
    private FjrcAdapter fjrcAdapter;
    private QgrcAdapter qgrcAdapter;
    /**
     * Holds the last filter result of either list; it becomes the adapter's data only when it has
     * at least one row.
     */
    private List<ZjzxModel> tempData;//临时数据
    /**
     * Backing list for the city tab. Responses clear it and refill it in place rather than
     * assigning a new list, and an empty search text restores an adapter over it.
     */
    private List<ZjzxModel> fjrcData = new ArrayList<>();//附近数据
    private List<ZjzxModel> qgrcData = new ArrayList<>();//全国数据

    /**
     * Both requests post to this one endpoint; only their parameters differ.
     */
    private String zjzxPath = MApplication.serverURL + "cost/costlist";//造价咨询访问路径

    @Override
    protected int getLayoutId() {
        return R.layout.activity_zjzx;
    }

    @Override
    protected void initData() {
        super.initData();

        // Extras can be absent, in which case cityId keeps its null default.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            cityId = bundle.getString("cityId");
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // Every later hook reads these fields, so they must be bound before initCodeLogic or
        // setListener uses them.
        title = (TextView)findViewById(R.id.tv_title);
        backBtn = (LinearLayout)findViewById(R.id.btn_back);
        rcSearch = (ClearEditText)findViewById(R.id.et_rcSearch);
        zjzxLayout = (LinearLayout)findViewById(R.id.ll_zjzx);

        fjrcTv = (TextView)findViewById(R.id.tv_fjrc);
        qgrcTv = (TextView)findViewById(R.id.tv_qgrc);
        category = (ImageView)findViewById(R.id.iv_category);
        fjrcList = (RefreshListView)findViewById(R.id.lv_fjrc);
        qgrcList = (RefreshListView)findViewById(R.id.lv_qgrc);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();

        title.setText(R.string.home_item_zjzx);
        backBtn.setVisibility(View.VISIBLE);

        // 初始化图片
        bmpW = category.getWidth();//获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // Worked example: with a 1080-pixel screen and a 300-pixel image, offset is (540 - 300) /
        // 2 = 120, leaving a 120-pixel gap on each side of the image within the left half.
        offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
        ViewGroup.LayoutParams mParams = category.getLayoutParams();
        // The view is widened to half the screen, while the matrix shift keeps the drawn image at
        // offset inside it.
        mParams.width = screenW / 2;
        category.setLayoutParams(mParams);
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        category.setImageMatrix(matrix);// 设置动画初始位置

        //刷新
        fjrcList.setPullRefreshEnable(true);
        // Both lists start with pull-refresh and load-more enabled; each response later switches
        // load-more on or off by comparing curPage with totalPage.
        fjrcList.setPullLoadEnable(true);
        fjrcAdapter = new FjrcAdapter(activity,fjrcData);
        fjrcList.setAdapter(fjrcAdapter);

        qgrcList.setPullRefreshEnable(true);
        qgrcList.setPullLoadEnable(true);
        qgrcAdapter = new QgrcAdapter(activity,qgrcData);
        qgrcList.setAdapter(qgrcAdapter);

        //获取数据
        getFjrcData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);//关闭
        fjrcTv.setOnClickListener(mBtnClick);
        qgrcTv.setOnClickListener(mBtnClick);
        rcSearch.addTextChangedListener(mRcWatcher);
        fjrcList.setOnItemClickListener(fjrcClick);
        qgrcList.setOnItemClickListener(qgrcClick);
        // Both lists share one refresh listener, which picks the list to reload by sign.
        fjrcList.setonRefreshListener(mRefreshLoad);
        qgrcList.setonRefreshListener(mRefreshLoad);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Worked example: with offset 120 and bmpW 300, one is 540, which is half of a
            // 1080-pixel screen, so the indicator moves exactly one tab width.
            one = offset * 2 + bmpW;
            switch (v.getId()){
                case R.id.btn_back://返回
                    activityFinish();
                    break;
                case R.id.tv_fjrc://附近人才
                    // When the city tab is already selected the move is zero; otherwise the image
                    // slides from one back to 0. setFillAfter keeps the image at the end position,
                    // so the next animation starts from where it is drawn.
                    if (1 == sign){
                        animation = new TranslateAnimation(0, 0, 0, 0);
                    }else {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                    }
                    fjrcTv.setTextColor(ContextCompat.getColor(activity,R.color.tab_selected));
                    qgrcTv.setTextColor(Color.BLACK);
                    fjrcList.setVisibility(View.VISIBLE);
                    qgrcList.setVisibility(View.GONE);
                    animation.setFillAfter(true);// True:图片停在动画结束位置
                    animation.setDuration(150);
                    category.startAnimation(animation);
                    // Clearing the search runs the watcher while sign still names the previous
                    // tab, so that tab's full list is restored before the switch.
                    rcSearch.setText("");
                    // A tab click reloads that tab from page 1 and replaces its list.
                    curPage = 1;
                    listType = 1;
                    getFjrcData();
                    // The replace path of the response reruns the search watcher, and the watcher
                    // reads sign to pick which list to refilter.
                    sign = 1;
                    break;
                case R.id.tv_qgrc://全国人才
                    // Re-clicking the selected tab animates from one to one, a zero move; coming
                    // from the other tab, the slide starts at offset.
                    if (2 == sign){
                        animation = new TranslateAnimation(one, one, 0, 0);
                    }else {
                        animation = new TranslateAnimation(offset, one, 0, 0);
                    }
                    qgrcTv.setTextColor(ContextCompat.getColor(activity,R.color.tab_selected));
                    fjrcTv.setTextColor(Color.BLACK);
                    qgrcList.setVisibility(View.VISIBLE);
                    fjrcList.setVisibility(View.GONE);
                    animation.setFillAfter(true);// True:图片停在动画结束位置
                    animation.setDuration(150);
                    category.startAnimation(animation);
                    rcSearch.setText("");
                    curPage = 1;
                    listType = 1;
                    // Reloads page 1 of the other list through the listType 1 path, so its rows
                    // are replaced rather than extended.
                    getQgrcData();
                    sign = 2;
                    break;
            }
        }
    };

    //附近人才点击事件
    private AdapterView.OnItemClickListener fjrcClick= new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id argument, cast to int, serves as the index into the current adapter's list.
            // While a search is active, that list is the filtered one.
            String idStr = fjrcAdapter.getListData().get((int)id).getId();
            startIntAct(idStr);
        }
    };

    //全国人才点击事件
    private AdapterView.OnItemClickListener qgrcClick= new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Same lookup as the city list, against qgrcAdapter's current list.
            String idStr = qgrcAdapter.getListData().get((int)id).getId();
            startIntAct(idStr);
        }
    };

    //刷新监听
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener(){
        @Override
        public void onRefresh() {
            // Pull-to-refresh restarts at page 1 and asks for a replace.
            curPage = 1;
            listType = 1;
            getRefreshData();
        }

        @Override
        public void onLoadMore() {
            // Worked example: curPage 2 becomes 3 and page 3 is requested. If the request fails,
            // the listType 2 checks in the loaders bring it back to 2.
            curPage = curPage + 1;
            listType = 2;
            getRefreshData();
        }
    };

    //刷新数据
    private void getRefreshData(){
        // Routes by sign because both lists share this listener and the same paging fields.
        if (1 == sign){
            getFjrcData();
        }else {
            getQgrcData();
        }
    }

    // 搜索框文字变化监听
    private TextWatcher mRcWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Filtering runs locally on rows already loaded; no request is made.
            if (1 == sign){
                filterFjrcData(s.toString());
            }else{
                filterQgrcData(s.toString());
            }
        }
    };

    //过滤附近人才结果
    private void filterFjrcData(String filterStr){
        // An empty backing list leaves the current adapter untouched, so typing has no visible
        // effect until data arrives.
        if (fjrcData != null && fjrcData.size() != 0){
            // Matching is a case-sensitive substring test against getNote, which the loaders fill
            // from each row's "name" field. For example, "Li" keeps every row whose name contains
            // "Li".
            if (filterStr.length() > 0){
                tempData = new ArrayList<>();
                for (int i=0; i<fjrcData.size(); i++){
                    if (fjrcData.get(i).getNote().contains(filterStr)){
                        tempData.add(fjrcData.get(i));
                    }
                }

                // A new adapter is installed on every edit, so fjrcAdapter always refers to what
                // the list shows and the click listener reads from it. A search with no match gets
                // an adapter over a new empty list.
                if (tempData.size() > 0){
                    fjrcAdapter = new FjrcAdapter(activity,tempData);
                    fjrcList.setAdapter(fjrcAdapter);
                }else{
                    fjrcAdapter = new FjrcAdapter(activity,new ArrayList<ZjzxModel>());
                    fjrcList.setAdapter(fjrcAdapter);
                }
            }else{
                // Empty search text brings back an adapter over the full backing list.
                fjrcAdapter = new FjrcAdapter(activity,fjrcData);
                fjrcList.setAdapter(fjrcAdapter);
            }
        }
    }

    //过滤全国数据
    private void filterQgrcData(String filterStr){
        // Same steps as filterFjrcData, applied to qgrcData and qgrcList and reusing the same
        // tempData field.
        if (qgrcData != null && qgrcData.size() != 0){
            if (filterStr.length() > 0){
                tempData = new ArrayList<>();
                for (int i=0; i<qgrcData.size(); i++){
                    if (qgrcData.get(i).getNote().contains(filterStr)){
                        tempData.add(qgrcData.get(i));
                    }
                }

                if (tempData.size() > 0){
                    qgrcAdapter = new QgrcAdapter(activity,tempData);
                    qgrcList.setAdapter(qgrcAdapter);
                }else{
                    qgrcAdapter = new QgrcAdapter(activity,new ArrayList<ZjzxModel>());
                    qgrcList.setAdapter(qgrcAdapter);
                }
            }else{
                qgrcAdapter = new QgrcAdapter(activity,qgrcData);
                qgrcList.setAdapter(qgrcAdapter);
            }
        }
    }

    //跳转到详情页面
    private void startIntAct(String idStr){
        Bundle bundle = new Bundle();
        // The detail screen receives the row's costID under the key "id".
        bundle.putString("id",idStr);
        startActivity(ZjzxDetailActivity.class,bundle);
        // Replaces the default transition with the left_in and left_out animations for this start.
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    //获取附近人才数据
    private void getFjrcData(){
        // Without a connection a dialog is shown and no request goes out; a pending load-more's
        // page step is undone so the next attempt asks for the same page.
        if (checkNet.checkNet()){
            //获取参数
            HttpParams params = new HttpParams();
            params.put("currentPage",curPage);
            params.put("showCount",pageSize);
            // regionID carries cityId, which narrows this list to the current city; state is
            // always "1".
            params.put("regionID",cityId);
            params.put("state","1");

            //开始请求网络
            OkGo.post(zjzxPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object responseData, Call call, Response response) {
                    try {
                        // The callback hands over a generic Object, so it is serialised again with
                        // Gson and reparsed with org.json to read fields by name.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                        // Both spinners stop before the status check, so a rejected response also
                        // ends the refresh or load-more animation.
                        fjrcList.stopRefresh();
                        fjrcList.stopLoadMore();

                        // Success needs msg "ok" and stat "1". Any other pair shows the failure
                        // toast and, for a load-more, undoes the page step.
                        if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))){
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            List<ZjzxModel> zjzxModels = new ArrayList<>();
                            // getInt throws when totalPage is missing or not numeric, which sends
                            // control to the catch block with the page list unchanged.
                            totalPage = jsonObject.getInt("totalPage");
                            if (jsonArray != null && jsonArray.length() > 0){
                                for (int i=0; i<jsonArray.length(); i++){
                                    ZjzxModel zjzx = new ZjzxModel();
                                    // Each row takes paymon, title, costID as id, x as lon, y as
                                    // lat, url, and name as note. getString throws if any key is
                                    // absent, which drops the whole page through the catch block.
                                    zjzx.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                                    zjzx.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                    zjzx.setId(jsonArray.getJSONObject(i).getString("costID"));
                                    zjzx.setLon(jsonArray.getJSONObject(i).getString("x"));
                                    zjzx.setLat(jsonArray.getJSONObject(i).getString("y"));
                                    zjzx.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                    zjzx.setNote(jsonArray.getJSONObject(i).getString("name"));
                                    // Each row's own "list" array supplies its photos, as one map
                                    // per photo holding a single "url" key.
                                    JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                    zjzx.photoList = new ArrayList<>();
                                    if (jsonArray != null && jsonArray.length() > 0){
                                        for (int j=0; j<photoArray.length(); j++){
                                            Map<String,String> map = new HashMap<>();
                                            map.put("url",photoArray.getJSONObject(j).getString("url"));
                                            zjzx.photoList.add(map);
                                        }
                                    }
                                    zjzxModels.add(zjzx);
                                }

                                if (zjzxModels.size() > 0){
                                    // A replace clears fjrcData and reruns the watcher with the
                                    // current search text, which rebuilds the adapter so an active
                                    // filter also applies to the new rows. An append (listType 2
                                    // or 0) adds the rows and notifies the current adapter.
                                    if (1 == listType){
                                        fjrcData.clear();
                                        fjrcData.addAll(zjzxModels);
                                        mRcWatcher.afterTextChanged(rcSearch.getText());
                                    }else{
                                        fjrcData.addAll(zjzxModels);
                                        fjrcAdapter.notifyDataSetChanged();
                                    }
                                    listType = 0;
                                }

                                // Load-more stays enabled while the current page is below totalPage.
                                if (curPage < totalPage){
                                    // Worked example: with curPage 2 and totalPage 3, load-more
                                    // stays on. After page 3 arrives, 3 < 3 is false and it turns
                                    // off.
                                    fjrcList.setPullLoadEnable(true);
                                }else{
                                    fjrcList.setPullLoadEnable(false);
                                }

                                // Restores the normal background in case an earlier empty result
                                // showed the no-data image.
                                zjzxLayout.setBackgroundResource(R.color.main_bg);
                            }else{
                                // An empty "list" turns load-more off. A replace empties the tab,
                                // an append adds nothing, and the no-data background is shown in
                                // both cases.
                                ToastUtil.showMessage(activity,"暂无附近造价师数据！");
                                fjrcList.setPullLoadEnable(false);
                                if (1 == listType){
                                    fjrcData.clear();
                                    fjrcData.addAll(zjzxModels);
                                    fjrcAdapter.notifyDataSetChanged();
                                }else{
                                    fjrcData.addAll(zjzxModels);
                                    fjrcAdapter.notifyDataSetChanged();
                                }
                                listType = 0;
                                zjzxLayout.setBackgroundResource(R.mipmap.no_data_bg);
                            }
                        }else{
                            ToastUtil.showMessage(activity,"加载数据失败！");
                            if (2 == listType) curPage--;
                        }
                    } catch (Exception e) {
                        // Parse errors are only logged; a load-more's page step is still undone.
                        e.printStackTrace();
                        if (2 == listType) curPage--;
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    // A load-more's page step is taken back. listType is reset so the next
                    // response appends.
                    super.onError(call, response, e);
                    if (2 == listType) curPage--;
                    // Both spinners are stopped here because onSuccess is not reached on a
                    // transport error.
                    ToastUtil.showMessage(activity,"网络异常！");
                    fjrcList.stopRefresh();
                    fjrcList.stopLoadMore();
                    listType = 0;
                }
            });
        }else{
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    //获取全国人才数据
    private void getQgrcData(){
        // Same flow as getFjrcData, writing to qgrcData, qgrcAdapter and qgrcList.
        if (checkNet.checkNet()){
            //获取参数
            HttpParams params = new HttpParams();
            params.put("currentPage",curPage);
            params.put("showCount",pageSize);
            // No regionID is sent for this list; it is requested with type "1" instead.
            params.put("state","1");
            params.put("type","1");

            //开始请求网络
            OkGo.post(zjzxPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object responseData, Call call, Response response) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                        qgrcList.stopRefresh();
                        qgrcList.stopLoadMore();

                        if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))){
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            List<ZjzxModel> zjzxModels = new ArrayList<>();
                            totalPage = jsonObject.getInt("totalPage");

                            if (jsonArray != null && jsonArray.length() > 0){
                                for (int i=0; i<jsonArray.length(); i++){
                                    ZjzxModel zjzx = new ZjzxModel();
                                    zjzx.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                                    zjzx.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                    zjzx.setId(jsonArray.getJSONObject(i).getString("costID"));
                                    zjzx.setLon(jsonArray.getJSONObject(i).getString("x"));
                                    zjzx.setLat(jsonArray.getJSONObject(i).getString("y"));
                                    zjzx.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                    zjzx.setNote(jsonArray.getJSONObject(i).getString("name"));
                                    // Only this list records each row's regionID, through
                                    // setCityId.
                                    zjzx.setCityId(jsonArray.getJSONObject(i).getString("regionID"));
                                    JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                    zjzx.photoList = new ArrayList<>();
                                    if (jsonArray != null && jsonArray.length() > 0){
                                        for (int j=0; j<photoArray.length(); j++){
                                            Map<String,String> map = new HashMap<>();
                                            map.put("url",photoArray.getJSONObject(j).getString("url"));
                                            zjzx.photoList.add(map);
                                        }
                                    }
                                    zjzxModels.add(zjzx);
                                }

                                if (zjzxModels.size() > 0){
                                    // Same replace or append choice as the city list, acting on
                                    // qgrcData and qgrcAdapter.
                                    if (1 == listType){
                                        qgrcData.clear();
                                        qgrcData.addAll(zjzxModels);
                                        mRcWatcher.afterTextChanged(rcSearch.getText());
                                    }else{
                                        qgrcData.addAll(zjzxModels);
                                        qgrcAdapter.notifyDataSetChanged();
                                    }
                                    listType = 0;
                                }

                                // Load-more on this list follows the same curPage < totalPage
                                // test; totalPage is shared with the city list and overwritten by
                                // whichever response arrives last.
                                if (curPage < totalPage){
                                    qgrcList.setPullLoadEnable(true);
                                }else{
                                    qgrcList.setPullLoadEnable(false);
                                }

                                zjzxLayout.setBackgroundResource(R.color.main_bg);
                            }else{
                                // An empty page from this list turns off load-more and shows the
                                // no-data background, just as for the city list.
                                ToastUtil.showMessage(activity,"暂无全国造价师数据！");
                                qgrcList.setPullLoadEnable(false);
                                if (1 == listType){
                                    qgrcData.clear();
                                    qgrcData.addAll(zjzxModels);
                                    qgrcAdapter.notifyDataSetChanged();
                                }else{
                                    qgrcData.addAll(zjzxModels);
                                    qgrcAdapter.notifyDataSetChanged();
                                }
                                listType = 0;
                                zjzxLayout.setBackgroundResource(R.mipmap.no_data_bg);
                            }
                        }else{
                            ToastUtil.showMessage(activity,"加载数据失败！");
                            // Same rollback rule: only a load-more (listType 2) gives back its
                            // page step.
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
                    // The page step of a failed load-more is taken back before the toast, and
                    // listType is cleared afterwards.
                    if (2 == listType) curPage--;
                    ToastUtil.showMessage(activity,"网络异常！");
                    qgrcList.stopRefresh();
                    qgrcList.stopLoadMore();
                    listType = 0;
                }
            });
        }else{
            // Without a connection no request is made, and a load-more's page step is taken back.
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes through activityFinish, the same path as the on-screen back
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            activityFinish();
        }
        // Returns true for the back key without calling super, so the default back handling does
        // not also run; every other key goes to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
