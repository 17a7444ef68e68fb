/*
 * Shows two paged, pull-to-refresh lists of companies from the company/comlist endpoint, with a
 * tab strip and a sliding cursor image to switch between them. One list is requested with type 1;
 * the other is scoped by a regionID taken from the cityId extra. The fields sign, curPage and
 * listType are shared by both lists: sign picks which list the tabs, refresh, load-more and search
 * act on; curPage is the page to request; listType tells each response callback whether to replace
 * or append rows. Typing in the search box filters the shown list in memory, and tapping a row
 * opens ZqyDetailActivity with that row's id.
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
import com.obronia.gcceo.adapter.FjqyAdapter;
import com.obronia.gcceo.adapter.QgqyAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.ZmqyModel;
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
 * Description: 选择企业
 */
public class ZqyActivity extends SuperActivity {
    private LinearLayout backBtn,zqyLayout;
    private TextView title;
    private TextView fjqyTv,qgqyTv;
    private RefreshListView fjqyList,qgqyList;
    private ClearEditText qySearch;
    /**
     * Cursor image under the two tabs; initCodeLogic widens it to half the screen, and the tab
     * clicks slide it between the halves with a TranslateAnimation.
     */
    private ImageView category;
    private FjqyAdapter fjqyAdapter;
    private QgqyAdapter qgqyAdapter;
    /**
     * Holds the latest filtered subset; it becomes the backing list of a new adapter while a
     * search matches, so row taps then index into it.
     */
    private List<ZmqyModel> tempData;
    /**
     * Sent as regionID by getFjqyData; it stays null when the launching intent has no extras.
     */
    private String cityId = null;
    /**
     * Shared by both lists; load-more raises it before requesting, and every failure path lowers
     * it again when listType is 2, so a failed page can be asked for again.
     */
    private int curPage = 1;// 列表起始页
    /**
     * Taken from the last successful response and compared with curPage to decide whether
     * load-more stays enabled.
     */
    private int totalPage = 0; // 总分页数
    private int pageSize = 6;// 每页请求的数据量
    private int bmpW;//游标的宽度
    private int offset = 0;//游标的偏移量
    /**
     * Recomputed on every tab click as offset*2+bmpW, which is about half the screen width: with
     * screenW 1080 and bmpW 200, offset is 170 and one is 540.
     */
    private int one = 0;//单个水平的偏移量
    /**
     * Also decides which list the search watcher and getRefreshData work on.
     */
    private int sign = 1;// 1-全国企业, 2-附近企业
    /**
     * Set before a request and read by its callback: 1 makes the callback replace the list's rows,
     * any other value appends; handled responses and network errors set it back to 0.
     */
    private int listType = 0;// 0-默认,1-刷新,2-加载
    private Animation animation = null;
    /**
     * Both lists are changed in place with clear and addAll rather than reassigned, and are passed
     * to the adapters built in initCodeLogic and in the filters.
     */
    private List<ZmqyModel> fjqyData = new ArrayList<ZmqyModel>();
    private List<ZmqyModel> qgqyData = new ArrayList<ZmqyModel>();

    /**
     * One endpoint serves both lists; only the request parameters tell them apart.
     */
    private String zqyPath = MApplication.serverURL + "company/comlist";// 选择企业
    @Override
    protected int getLayoutId() {
        return R.layout.activity_zqy;
    }
    @Override
    protected void initData() {
        super.initData();
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            cityId = bundle.getString("cityId");
        }
    }
    @Override
    protected void initView() {
        super.initView();
        title     = (TextView)findViewById(R.id.tv_title);
        backBtn   = (LinearLayout) findViewById(R.id.btn_back);
        qySearch  = (ClearEditText)findViewById(R.id.et_qySearch);
        zqyLayout = (LinearLayout)findViewById(R.id.ll_zqy);
        fjqyTv    = (TextView)findViewById(R.id.tv_fjqy);
        qgqyTv    = (TextView)findViewById(R.id.tv_qgqy);
        category  = (ImageView)findViewById(R.id.iv_category);
        fjqyList  = (RefreshListView)findViewById(R.id.lv_fjqy);
        qgqyList  = (RefreshListView)findViewById(R.id.lv_qgqy);
    }
    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText(R.string.home_item_zqy);
        backBtn .setVisibility(View.VISIBLE);
        // Width of the cursor view as it is at this point, used to center the cursor inside its
        // half of the screen.
        bmpW = category.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // Left margin that centers the cursor in the left half: with screenW 1080 and bmpW 200,
        // (540 - 200) / 2 gives 170.
        offset= (screenW/2 - bmpW)/2;
        //重置滑动光标的长度
        ViewGroup.LayoutParams mParams = category.getLayoutParams();
        mParams.width = screenW/2;
        category.setLayoutParams(mParams);
        // Image matrix translated right by offset and applied to the cursor image.
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        category.setImageMatrix(matrix);
        // Both lists start with pull refresh and load-more on; the fetch callbacks later turn
        // load-more off once curPage reaches totalPage.
        fjqyList.setPullRefreshEnable(true);
        fjqyList.setPullLoadEnable(true);
        fjqyAdapter = new FjqyAdapter(activity, fjqyData);
        fjqyList.setAdapter(fjqyAdapter);
        qgqyList.setPullRefreshEnable(true);
        qgqyList.setPullLoadEnable(true);
        qgqyAdapter = new QgqyAdapter(activity, qgqyData);
        qgqyList.setAdapter(qgqyAdapter);
        getQgqyData();
    }
    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        fjqyTv.setOnClickListener(mBtnClick);
        qgqyTv.setOnClickListener(mBtnClick);
        fjqyList.setOnItemClickListener(fjqyClick);
        qgqyList.setOnItemClickListener(qgqyClick);
        qySearch.addTextChangedListener(mQyWatcher);
        fjqyList.setonRefreshListener(mRefreshLoad);
        qgqyList.setonRefreshListener(mRefreshLoad);
    }
    private View.OnClickListener mBtnClick = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Target x for the second tab: offset*2+bmpW works out to about screenW/2, for example
            // 170*2 + 200 = 540 on a 1080-pixel screen.
            one = offset*2 + bmpW;
            switch (view.getId()) {
                case R.id.tv_qgqy:
                    // With qgqy already selected the cursor animation stays at 0; otherwise it
                    // slides from one back to 0.
                    if (1 == sign) {
                        animation = new TranslateAnimation(0, 0, 0, 0);
                    } else {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                    }
                    qgqyTv.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected));
                    fjqyTv.setTextColor(Color.BLACK);
                    qgqyList.setVisibility(View.VISIBLE);
                    fjqyList.setVisibility(View.GONE);
                    animation.setFillAfter(true);
                    animation.setDuration(150);
                    category.startAnimation(animation);
                    // Clearing the search box runs mQyWatcher while sign still holds the previous
                    // tab's value. curPage 1 and listType 1 then make the new request replace this
                    // list's rows.
                    qySearch.setText("");
                    curPage = 1;
                    listType = 1;
                    getQgqyData();
                    // sign changes only after the request is sent; the replace branch of the
                    // callback reapplies the search through mQyWatcher, which reads sign.
                    sign   = 1;
                    break;
                case R.id.tv_fjqy:
                    // With fjqy already selected the cursor holds at one; otherwise it animates
                    // from offset to one.
                    if (2 == sign) {
                        animation = new TranslateAnimation(one, one, 0, 0);
                    } else {
                        animation = new TranslateAnimation(offset, one, 0, 0);
                    }
                    fjqyTv.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected));
                    qgqyTv.setTextColor(Color.BLACK);
                    fjqyList.setVisibility(View.VISIBLE);
                    qgqyList.setVisibility(View.GONE);
                    animation.setFillAfter(true);
                    animation.setDuration(150);
                    category.startAnimation(animation);
                    qySearch.setText("");
                    curPage = 1;
                    listType = 1;
                    getFjqyData();
                    sign   = 2;
                    break;
                case R.id.btn_back:
                    ZqyActivity.this.activityFinish();
                    break;
                default:break;
            }
        }

    };
    /**
     * Casts the row id to an index into the adapter's current list, which is the filtered list
     * while a search is active.
     */
    private AdapterView.OnItemClickListener fjqyClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            startIntAct(fjqyAdapter.getListData().get((int)id).getId());
        }
    };
    private AdapterView.OnItemClickListener qgqyClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            startIntAct(qgqyAdapter.getListData().get((int)id).getId());
        }
    };
    /**
     * Refresh starts again at page 1 and replaces rows; load-more asks for the next page and
     * appends, for example curPage 2 becomes 3 with listType 2 and drops back to 2 if the request
     * fails.
     */
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            curPage   = 1;
            listType = 1;
            getRefreshData();
        }
        @Override
        public void onLoadMore() {
            curPage ++;
            listType = 2;
            getRefreshData();
        }
    };
    private TextWatcher mQyWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            // Filters whichever list sign selects; the fetch callbacks also call this directly
            // after a refresh so the current search is applied to the new rows.
            if (1 == sign) {
                filterQgqyData(editable.toString());
            } else {
                filterFjqyData(editable.toString());
            }

        }
    };
    /**
     * 刷新数据
     */
    private void getRefreshData(){
        // Sends the request for the list sign selects, using whatever curPage and listType the
        // caller set.
        if (1 == sign) {
            getQgqyData();
        }else{
            getFjqyData();
        }
    }
    /**
     * 筛选全国企业名称
     */
    private void filterQgqyData(String filterStr) {
        // With no rows loaded nothing happens and the list keeps its current adapter.
        if(null != qgqyData && qgqyData.size() != 0){
            // The query is read from qySearch, not from filterStr.
            if(qySearch.getText().toString().length() > 0){
                tempData = new ArrayList<>();
                for(int i = 0; i < qgqyData.size(); i ++){
                    // Substring match on getNote, which the fetch fills from each row's name
                    // field; String.contains is case-sensitive, so "Tech" matches "Acme Tech" but
                    // not "acme tech".
                    if(qgqyData.get(i).getNote().contains(qySearch.getText().toString())){
                        tempData.add(qgqyData.get(i));
                    }
                }
                // With no match an adapter over a new empty list is set, so the list shows no
                // rows.
                if (tempData.size()>0) {
                    qgqyAdapter = new QgqyAdapter(ZqyActivity.this.activity, tempData);
                    qgqyList.setAdapter(qgqyAdapter);
                } else {
                    qgqyAdapter = new QgqyAdapter(ZqyActivity.this.activity, new ArrayList<ZmqyModel>());
                    qgqyList.setAdapter(qgqyAdapter);
                }
            }else{
                // An empty query puts back an adapter over qgqyData itself, so later appends and
                // notifyDataSetChanged reach the visible list again.
                qgqyAdapter = new QgqyAdapter(ZqyActivity.this.activity, qgqyData);
                qgqyList.setAdapter(qgqyAdapter);
            }
        }
    }
    /**
     * 过滤附近的企业
     */
    private void filterFjqyData(String filterStr) {
        // Same steps as filterQgqyData, applied to fjqyData and fjqyList; both filters share
        // tempData.
        if(null != fjqyData && fjqyData.size() != 0){
            if(qySearch.getText().toString().length() > 0){
                tempData = new ArrayList<>();
                for(int i = 0; i < fjqyData.size(); i ++){
                    if(fjqyData.get(i).getNote().contains(qySearch.getText().toString())){
                        tempData.add(fjqyData.get(i));
                    }
                }
                if (tempData.size()>0) {
                    fjqyAdapter = new FjqyAdapter(ZqyActivity.this.activity, tempData);
                    fjqyList.setAdapter(fjqyAdapter);
                } else {
                    fjqyAdapter = new FjqyAdapter(ZqyActivity.this.activity, new ArrayList<ZmqyModel>());
                    fjqyList.setAdapter(fjqyAdapter);
                }
            }else{
                fjqyAdapter = new FjqyAdapter(ZqyActivity.this.activity, fjqyData);
                fjqyList.setAdapter(fjqyAdapter);
            }
        }

    }
    /**
     * 跳转到招聘企业详情
     */
    private void startIntAct(String idStr) {
        // The detail screen receives the company id under the key "id", and the slide transition
        // is set right after startActivity.
        Bundle bundle = new Bundle();
        bundle.putString("id", idStr);
        startActivity(ZqyDetailActivity.class,bundle);
        ZqyActivity.this.overridePendingTransition(R.anim.left_in,R.anim.left_out);
    }
    /**
     * 获取全国招聘企业数据
     */
    private void getQgqyData() {
        // Without a network the dialog is shown and a pending load-more increment is undone, so
        // the same page is asked for next time.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("state", "1");
            params.put("type", "1");
            // Page number and page size go with each request, for example currentPage 3 and
            // showCount 6 for the third page of six rows.
            params.put("currentPage",curPage);
            params.put("showCount", pageSize);
            OkGo.post(zqyPath)
                    .params(params)
                    .execute(new JsonCallback<Object>(){
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }
                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            try {
                                // The parsed response object is turned back into JSON text so
                                // org.json can read it by key.
                                String objStr = new Gson().toJson(o);
                                JSONObject jsonObject = new JSONObject(objStr);
                                // Both indicators stop before the status check, so they also stop
                                // on a failed status or a parse error.
                                qgqyList.stopRefresh();
                                qgqyList.stopLoadMore();
                                // Rows are read only when msg is "ok" and stat is "1"; any other
                                // pair falls to the failure toast.
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<ZmqyModel> zmqyModels = new ArrayList<>();
                                    // Read before the rows so the load-more check below uses this
                                    // response's page count.
                                    totalPage = jsonObject.getInt("totalPage");
                                    ZmqyModel zmqy;
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            zmqy = new ZmqyModel();
                                            zmqy.setPaymon(jsonArray.getJSONObject(i).getString("paymon")); // 提取薪金
                                            zmqy.setTitle(jsonArray.getJSONObject(i).getString("title")); // 提取职位
                                            zmqy.setId(jsonArray.getJSONObject(i).getString("companyID")); // 提取编号
                                            zmqy.setLon(jsonArray.getJSONObject(i).getString("x"));//提取经度
                                            zmqy.setLat(jsonArray.getJSONObject(i).getString("y"));//提取纬度
                                            zmqy.setUrl(jsonArray.getJSONObject(i).getString("url"));//提取公司Log
                                            zmqy.setNote(jsonArray.getJSONObject(i).getString("name")); // 提取公司名称
                                            zmqy.setCityId(jsonArray.getJSONObject(i).getString("regionID"));// 提取城市编号
                                            //设置图片集
                                            JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                            zmqy.photoList = new ArrayList<>();
                                            if (null != jsonArray && jsonArray.length() > 0) {
                                                for (int j = 0; j < photoArray.length(); j++) {
                                                    Map<String,String> map = new HashMap<>();
                                                    map.put("url",photoArray.getJSONObject(j).getString("url"));
                                                    zmqy.photoList.add(map);
                                                }
                                            }
                                            zmqyModels.add(zmqy);
                                        }
                                        if (zmqyModels.size() > 0) {
                                            // On refresh the rows replace qgqyData and the search
                                            // is reapplied through mQyWatcher, which builds a new
                                            // adapter; otherwise the rows are appended and the
                                            // existing adapter is notified.
                                            if (1 == listType) {
                                                qgqyData.clear();
                                                qgqyData.addAll(zmqyModels);
                                                mQyWatcher.afterTextChanged(qySearch.getText());
                                            } else {
                                                qgqyData.addAll(zmqyModels);
                                                qgqyAdapter.notifyDataSetChanged();
                                            }
                                            listType = 0;
                                        }
                                        // Load-more stays on only while pages remain: with
                                        // totalPage 4, curPage 3 keeps it on and curPage 4 turns
                                        // it off.
                                        if (curPage < totalPage) {
                                            qgqyList.setPullLoadEnable(true);
                                        } else {
                                            qgqyList.setPullLoadEnable(false);
                                        }
                                        zqyLayout.setBackgroundResource(R.color.main_bg);
                                    } else {
                                        ToastUtil.showMessage(ZqyActivity.this.activity,"暂无全国企业数据！");
                                        qgqyList.setPullLoadEnable(false);
                                        if (1 == listType) {
                                            qgqyData.clear();
                                            qgqyData.addAll(zmqyModels);
                                            qgqyAdapter.notifyDataSetChanged();
                                        } else {
                                            qgqyData.addAll(zmqyModels);
                                            qgqyAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                        zqyLayout.setBackgroundResource(R.mipmap.no_data_bg);
                                    }
                                } else {
                                    // A failed status keeps the current rows and undoes a
                                    // load-more increment; listType is left as it was.
                                    ToastUtil.showMessage(ZqyActivity.this.activity,"加载数据失败！");
                                    if (2 == listType) curPage--;
                                }
                            } catch (Exception e) {
                                // A missing key or a wrong type in the response lands here, and a
                                // load-more increment is undone.
                                e.printStackTrace();
                                if (2 == listType) curPage--;
                            }
                        }
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // Transport errors undo a load-more increment, stop both indicators
                            // and reset listType so the next request starts from a clean state.
                            super.onError(call, response, e);
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(ZqyActivity.this.activity,"网络异常！");
                            qgqyList.stopRefresh();
                            qgqyList.stopLoadMore();
                            listType = 0;
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }
    /**
     * 获取附近招聘企业数据
     */
    private void getFjqyData() {
        // Same flow as getQgqyData, but it sends regionID from cityId instead of type and updates
        // fjqyData and fjqyList.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // cityId is null when the intent carried no extras.
            params.put("regionID", cityId);
            params.put("state", "1");
            params.put("currentPage",curPage);
            params.put("showCount", pageSize);
            OkGo.post(zqyPath)
                    .params(params)
                    .execute(new JsonCallback<Object>(){
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }
                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            try {
                                String objStr = new Gson().toJson(o);
                                JSONObject jsonObject = new JSONObject(objStr);
                                fjqyList.stopRefresh();
                                fjqyList.stopLoadMore();
                                // Reads msg and stat with getString, so a missing key throws and
                                // is handled by the catch below.
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<ZmqyModel> zmqyModels = new ArrayList<>();
                                    totalPage = jsonObject.getInt("totalPage");
                                    ZmqyModel zmqy;
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            zmqy = new ZmqyModel();
                                            zmqy.setPaymon(jsonArray.getJSONObject(i).getString("paymon")); // 提取薪金
                                            zmqy.setTitle(jsonArray.getJSONObject(i).getString("title")); // 提取职位
                                            zmqy.setId(jsonArray.getJSONObject(i).getString("companyID")); // 提取编号
                                            zmqy.setLon(jsonArray.getJSONObject(i).getString("x"));//提取经度
                                            zmqy.setLat(jsonArray.getJSONObject(i).getString("y"));//提取纬度
                                            zmqy.setUrl(jsonArray.getJSONObject(i).getString("url"));//提取公司Log
                                            zmqy.setNote(jsonArray.getJSONObject(i).getString("name")); // 提取公司名称
                                            zmqy.setCityId(jsonArray.getJSONObject(i).getString("regionID"));// 提取城市编号
                                            //设置图片集
                                            JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                            zmqy.photoList = new ArrayList<>();
                                            if (null != jsonArray && jsonArray.length() > 0) {
                                                for (int j = 0; j < photoArray.length(); j++) {
                                                    Map<String,String> map = new HashMap<>();
                                                    map.put("url",photoArray.getJSONObject(j).getString("url"));
                                                    zmqy.photoList.add(map);
                                                }
                                            }
                                            zmqyModels.add(zmqy);
                                        }
                                        // On refresh the rows replace fjqyData and the search is
                                        // reapplied through mQyWatcher; otherwise they are
                                        // appended and the adapter is notified.
                                        if (zmqyModels.size() > 0) {
                                            if (1 == listType) {
                                                fjqyData.clear();
                                                fjqyData.addAll(zmqyModels);
                                                mQyWatcher.afterTextChanged(qySearch.getText());
                                            } else {
                                                fjqyData.addAll(zmqyModels);
                                                fjqyAdapter.notifyDataSetChanged();
                                            }
                                            listType = 0;
                                        }
                                        // With totalPage 2, curPage 1 keeps load-more on and
                                        // curPage 2 turns it off.
                                        if (curPage < totalPage) {
                                            fjqyList.setPullLoadEnable(true);
                                        } else {
                                            fjqyList.setPullLoadEnable(false);
                                        }
                                        zqyLayout.setBackgroundResource(R.color.main_bg);
                                    } else {
                                        ToastUtil.showMessage(ZqyActivity.this.activity,"暂无附近企业数据！");
                                        fjqyList.setPullLoadEnable(false);
                                        if (1 == listType) {
                                            fjqyData.clear();
                                            fjqyData.addAll(zmqyModels);
                                            fjqyAdapter.notifyDataSetChanged();
                                        } else {
                                            fjqyData.addAll(zmqyModels);
                                            fjqyAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                        // Shown only when the returned page has no rows.
                                        zqyLayout.setBackgroundResource(R.mipmap.no_data_bg);
                                    }
                                } else {
                                    ToastUtil.showMessage(ZqyActivity.this.activity,"加载数据失败！");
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
                            ToastUtil.showMessage(ZqyActivity.this.activity,"网络异常！");
                            fjqyList.stopRefresh();
                            fjqyList.stopLoadMore();
                            listType = 0;
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            // A pending load-more increment is undone when there is no network.
            if (2 == listType) curPage--;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
