/*
 * Shows four tabbed, paged lists (gwzp, jnqz, clsc, jxsc), each with its own RefreshListView,
 * adapter, data list and POST endpoint. initCodeLogic uses the views found in initView to size the
 * indicator image and attach each adapter, then resolves cityId and loads page 1 of the gwzp list.
 * Tapping a tab header recolors the headers, leaves only that tab's list visible, slides the
 * indicator and refetches page 1 of that tab. Pull-to-refresh and load-more on any list go through
 * getRefreshData, which picks the fetch from sign. All four fetches share curPage, listType and
 * totalPage: listType 1 makes a response replace the list, 2 makes it append, and a failed
 * load-more steps curPage back.
 */
package com.obronia.gcceo.fragment;

import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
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
import com.obronia.gcceo.activity.ClscDetailActivity;
import com.obronia.gcceo.activity.GwzpDetailActivity;
import com.obronia.gcceo.activity.JnqzDetailActivity;
import com.obronia.gcceo.activity.JxscDetailActivity;
import com.obronia.gcceo.adapter.ClscAdapter;
import com.obronia.gcceo.adapter.GwzpAdapter;
import com.obronia.gcceo.adapter.JnqzAdapter;
import com.obronia.gcceo.adapter.JxscAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperFragment;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.ClscModel;
import com.obronia.gcceo.model.GwzpModel;
import com.obronia.gcceo.model.JnqzModel;
import com.obronia.gcceo.model.JxscModel;
import com.obronia.gcceo.util.CityTool;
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
 Description:发现页面
 */
public class FindFragment extends SuperFragment{
    /**
     * Tab header labels; each one's click goes to mBtnClick, which tells them apart by view id.
     */
    private TextView title,gwzpTv,jnqzTv,clscTv,jxscTv;
    /**
     * One list per tab. A tab tap makes only the tapped tab's list VISIBLE and sets the other
     * three to GONE.
     */
    private RefreshListView gwzpList,jnqzList,clscList,jxscList;
    /**
     * Root layout whose background changes with each response: main_bg when a page has rows,
     * no_data_bg when the server returns an empty list.
     */
    private LinearLayout findLayout;
    /**
     * Indicator image under the tab headers, slid by TranslateAnimation when a tab is tapped.
     */
    private ImageView category;
    /**
     * Stays -1 until getCityLocate sets it from the city name; every fetch sends it as regionID.
     */
    private int cityId = -1;
    /**
     * bmpW, offset, one, two and three are indicator x positions in pixels, computed in
     * initCodeLogic and mBtnClick. sign is the selected tab, from 1 to 4, and starts at the first
     * tab.
     */
    private int bmpW,offset = 0,one = 0,two = 0,three = 0,sign = 1;
    /**
     * Rebuilt on every tab tap; it is only a holder for the animation being started.
     */
    private Animation animation = null;
    /**
     * listType: 1 means the next response replaces the list, 2 means it appends, and 0 is set
     * after a handled response (it defaults to 0 before the first fetch). curPage is the 1-based
     * page requested. totalPage holds the last value returned by whichever tab answered last.
     * pageSize is sent as showCount.
     */
    private int listType,curPage = 1,totalPage = 0,pageSize = 6;

    /**
     * Backing lists, one per tab. Each is handed to its adapter in initCodeLogic and afterwards
     * only cleared or appended in place, followed by notifyDataSetChanged.
     */
    private List<GwzpModel> gwzpData = new ArrayList<>();
    private List<JnqzModel> jnqzData = new ArrayList<>();
    private List<ClscModel> clscData = new ArrayList<>();
    private List<JxscModel> jxscData = new ArrayList<>();
    /**
     * Adapters are created in initCodeLogic; the item click listeners read rows back through their
     * getListData.
     */
    private GwzpAdapter gwzpAdapter;
    private JnqzAdapter jnqzAdapter;
    private ClscAdapter clscAdapter;
    private JxscAdapter jxscAdapter;
    /**
     * Endpoints are built once from MApplication.serverURL when the fragment is constructed, so
     * they keep the value serverURL had at that point.
     */
    private String gwzpPath = MApplication.serverURL + "post/postlist";//岗位招聘列表
    private String jnqzPath = MApplication.serverURL + "candi/candilist";//技能求职列表
    private String clscPath = MApplication.serverURL + "stuff/stufflist";//材料商城列表
    private String jxscPath = MApplication.serverURL + "engine/enginelist";//机械租赁列表

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_find;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) view.findViewById(R.id.tv_title);
        findLayout = (LinearLayout) view.findViewById(R.id.ll_find);

        gwzpList = (RefreshListView) view.findViewById(R.id.lv_gwzp);
        gwzpTv = (TextView) view.findViewById(R.id.tv_gwzp);

        jnqzList = (RefreshListView) view.findViewById(R.id.lv_jnqz);
        jnqzTv = (TextView) view.findViewById(R.id.tv_jnqz);

        clscList = (RefreshListView) view.findViewById(R.id.lv_clsc);
        clscTv = (TextView) view.findViewById(R.id.tv_clsc);

        jxscList = (RefreshListView) view.findViewById(R.id.lv_jxsc);
        jxscTv = (TextView) view.findViewById(R.id.tv_jxsc);

        category = (ImageView) view.findViewById(R.id.iv_category);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText(R.string.main_find);

        ViewGroup.LayoutParams para;
        // bmpW is the indicator image's own width (the view is not laid out yet), and every
        // indicator position below is derived from it.
        bmpW = category.getDrawable().getIntrinsicWidth();//获取分类图标宽度
        // The screen width in pixels comes from the activity's default display, because the
        // indicator is placed by quarters of that width.
        DisplayMetrics dm = new DisplayMetrics();//获取屏幕分辨率
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // Margin that centers the image inside one quarter. Example: screenW 1080 and bmpW 60 give
        // (270 - 60) / 2 = 105.
        offset = (screenW /4 - bmpW) / 2 ; //计算移动平移 = (屏幕宽度 / 4 - 图标宽度) / 2
        para = category.getLayoutParams();
        // The view is made exactly one quarter of the screen wide. The image inside it is then
        // shifted by offset.
        para.width =  screenW /4;//图片宽度
        category.setLayoutParams(para);
        Matrix matrix = new Matrix();
        // Moves the drawable right by offset within the view so it starts centered under the first
        // tab. ImageView applies an image matrix only when its scale type is MATRIX.
        matrix.postTranslate(offset, 0);
        category.setImageMatrix(matrix);

        //岗位招聘列表初始化
        gwzpList.setPullRefreshEnable(true);
        gwzpList.setPullLoadEnable(true);
        // Each adapter receives the fragment's own list, which the fetch callbacks fill.
        gwzpAdapter = new GwzpAdapter(activity, gwzpData);
        gwzpList.setAdapter(gwzpAdapter);

        //技能求职列表初始化
        jnqzList.setPullRefreshEnable(true);
        jnqzList.setPullLoadEnable(true);
        jnqzAdapter = new JnqzAdapter(activity, jnqzData);
        jnqzList.setAdapter(jnqzAdapter);

        //材料商城列表初始化
        clscList.setPullRefreshEnable(true);
        clscList.setPullLoadEnable(true);
        clscAdapter = new ClscAdapter(activity, clscData);
        clscList.setAdapter(clscAdapter);

        //机械租赁列表初始化
        jxscList.setPullRefreshEnable(true);
        jxscList.setPullLoadEnable(true);
        jxscAdapter = new JxscAdapter(activity, jxscData);
        jxscList.setAdapter(jxscAdapter);

        //根据定位获取城市id
        getCityLocate();
    }

    @Override
    protected void setListener() {
        super.setListener();
        gwzpTv.setOnClickListener(mBtnClick);
        jnqzTv.setOnClickListener(mBtnClick);
        clscTv.setOnClickListener(mBtnClick);
        jxscTv.setOnClickListener(mBtnClick);

        gwzpList.setOnItemClickListener(gwzpClick);
        jnqzList.setOnItemClickListener(jnqzClick);
        clscList.setOnItemClickListener(clscClick);
        jxscList.setOnItemClickListener(jxscClick);

        // Only the visible list can be pulled, so routing by sign reaches the matching fetch as
        // long as sign matches the visible tab.
        gwzpList.setonRefreshListener(mRefreshLoad);
        jnqzList.setonRefreshListener(mRefreshLoad);
        clscList.setonRefreshListener(mRefreshLoad);
        jxscList.setonRefreshListener(mRefreshLoad);
    }

    /**
     * Handles taps on the four tab headers. Each case picks the indicator's start x from the
     * previously selected tab (sign) and ends at the tapped tab's x. It then recolors the headers,
     * shows one list, refetches page 1, starts a 150 ms slide that stays at its end, and records
     * the new sign.
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        public void onClick(View v) {
            /**
             * 初始化图标偏移位置
             */
            one = offset * 2 + bmpW;//页卡1 -> 页卡2 偏移量
            two = one * 2;//页卡1 -> 页卡3 偏移量
            three = one * 3 + 10;//页卡1->页卡4偏移量
            // Resetting to page 1 in replace mode makes the new tab's first response overwrite
            // whatever its list held.
            curPage = 1;//切换标签从第一页重新加载
            listType = 1;
            switch (v.getId()) {
                case R.id.tv_gwzp:
                    // Tapping the tab that is already selected plays a zero-length move but still
                    // refetches page 1.
                    if(1 == sign){
                        animation = new TranslateAnimation(0, 0, 0, 0);
                    }else if(2 == sign){
                        animation = new TranslateAnimation(one, 0, 0, 0);
                    }else if(3 == sign){
                        animation = new TranslateAnimation(two, 0, 0, 0);
                    }else{
                        animation = new TranslateAnimation(three, 0, 0, 0);
                    }
                    gwzpTv.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected));
                    jnqzTv.setTextColor(Color.BLACK);
                    clscTv.setTextColor(Color.BLACK);
                    jxscTv.setTextColor(Color.BLACK);
                    gwzpList.setVisibility(View.VISIBLE);
                    jnqzList.setVisibility(View.GONE);
                    clscList.setVisibility(View.GONE);
                    jxscList.setVisibility(View.GONE);
                    // Fetches page 1, and the result replaces what this list already holds.
                    getGwzpData();//获取岗位招聘数据
                    animation.setFillAfter(true);// True:图片停在动画结束位置
                    animation.setDuration(150);
                    category.startAnimation(animation);
                    // sign must change so that later pull-to-refresh and load-more gestures fetch
                    // this tab's data.
                    sign = 1;
                    break;
                case R.id.tv_jnqz:
                    // When arriving from the first tab the start x is offset, which differs from
                    // the start used for the other tabs.
                    if(2 == sign){
                        animation = new TranslateAnimation(one, one, 0, 0);
                    }else if(1 == sign){
                        animation = new TranslateAnimation(offset, one, 0, 0);
                    }else if(3 == sign){
                        animation = new TranslateAnimation(two, one, 0, 0);
                    }else{
                        animation = new TranslateAnimation(three, one, 0, 0);
                    }
                    jnqzTv.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected));
                    gwzpTv.setTextColor(Color.BLACK);
                    clscTv.setTextColor(Color.BLACK);
                    jxscTv.setTextColor(Color.BLACK);
                    gwzpList.setVisibility(View.GONE);
                    jnqzList.setVisibility(View.VISIBLE);
                    clscList.setVisibility(View.GONE);
                    jxscList.setVisibility(View.GONE);
                    getJnqzData();//获取技能求职数据
                    animation.setFillAfter(true);// True:图片停在动画结束位置
                    animation.setDuration(150);
                    category.startAnimation(animation);
                    // From here on getRefreshData routes gestures to getJnqzData.
                    sign = 2;
                    break;
                case R.id.tv_clsc:
                    // Same pattern with two as the target x; for example, from tab 2 the slide
                    // runs 270 to 540 with the numbers above.
                    if(3 == sign){
                        animation = new TranslateAnimation(two, two, 0, 0);
                    }else if(1 == sign){
                        animation = new TranslateAnimation(offset, two, 0, 0);
                    }else if(2 == sign){
                        animation = new TranslateAnimation(one, two, 0, 0);
                    }else{
                        animation = new TranslateAnimation(three, two, 0, 0);
                    }
                    clscTv.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected));
                    gwzpTv.setTextColor(Color.BLACK);
                    jnqzTv.setTextColor(Color.BLACK);
                    jxscTv.setTextColor(Color.BLACK);
                    gwzpList.setVisibility(View.GONE);
                    jnqzList.setVisibility(View.GONE);
                    clscList.setVisibility(View.VISIBLE);
                    jxscList.setVisibility(View.GONE);
                    getClscData();//获取材料商城数据
                    animation.setFillAfter(true);// True:图片停在动画结束位置
                    animation.setDuration(150);
                    category.startAnimation(animation);
                    // Later gestures now reach getClscData.
                    sign = 3;
                    break;
                case R.id.tv_jxsc:
                    // Target x is three, which includes its extra 10 pixels.
                    if(4 == sign){
                        animation = new TranslateAnimation(three, three, 0, 0);
                    }else if(1 == sign){
                        animation = new TranslateAnimation(offset, three, 0, 0);
                    }else if(2 == sign){
                        animation = new TranslateAnimation(one, three, 0, 0);
                    }else{
                        animation = new TranslateAnimation(two, three, 0, 0);
                    }
                    jxscTv.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected));
                    gwzpTv.setTextColor(Color.BLACK);
                    jnqzTv.setTextColor(Color.BLACK);
                    clscTv.setTextColor(Color.BLACK);
                    gwzpList.setVisibility(View.GONE);
                    jnqzList.setVisibility(View.GONE);
                    clscList.setVisibility(View.GONE);
                    jxscList.setVisibility(View.VISIBLE);
                    getJxscData();//获取机械租赁数据
                    animation.setFillAfter(true);// True:图片停在动画结束位置
                    animation.setDuration(150);
                    category.startAnimation(animation);
                    // Any sign other than 1 to 3 also routes getRefreshData to getJxscData.
                    sign = 4;
                    break;
            }
        }
    };

    //岗位招聘-listView的item响应事件
    private AdapterView.OnItemClickListener gwzpClick = new AdapterView.OnItemClickListener() {
        // The row id, cast to int, is used as the index into the adapter's list, not the position
        // argument. The selected row's id string is passed under the key "id".
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //跳转Activity，传递数据
            Bundle bundle = new Bundle();
            bundle.putString("id", gwzpAdapter.getListData().get((int) id).getId());
            startActivity(GwzpDetailActivity.class, bundle);
            // Called right after starting the activity, so the left_in and left_out animations
            // apply to that transition.
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    //技能求职-listView的item响应事件
    private AdapterView.OnItemClickListener jnqzClick = new AdapterView.OnItemClickListener() {
        // Same as the gwzp handler, but indexes the jnqz adapter's list and opens
        // JnqzDetailActivity.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //跳转Activity，传递数据
            Bundle bundle = new Bundle();
            bundle.putString("id", jnqzAdapter.getListData().get((int) id).getId());
            startActivity(JnqzDetailActivity.class, bundle);
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    //材料商城-listView的item响应事件
    private AdapterView.OnItemClickListener clscClick = new AdapterView.OnItemClickListener() {
        // Indexes the clsc adapter's list by row id and opens ClscDetailActivity with that item's
        // id.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //跳转Activity，传递数据
            Bundle bundle = new Bundle();
            bundle.putString("id", clscAdapter.getListData().get((int) id).getId());
            startActivity(ClscDetailActivity.class, bundle);
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    //机械租赁-listView的item响应事件
    private AdapterView.OnItemClickListener jxscClick = new AdapterView.OnItemClickListener() {
        // Indexes the jxsc adapter's list by row id and opens JxscDetailActivity with that item's
        // id.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //跳转Activity，传递数据
            Bundle bundle = new Bundle();
            bundle.putString("id", jxscAdapter.getListData().get((int) id).getId());
            startActivity(JxscDetailActivity.class, bundle);
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    //下拉刷新加载
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        // A pull-down restarts the selected tab at page 1 and replaces its rows.
        public void onRefresh() {
            curPage = 1;
            listType = 1;
            getRefreshData();//刷新数据
        }
        // curPage is advanced before the request is sent. Example: on page 2, load-more asks for
        // page 3; if that request fails, the fetch steps curPage back to 2, so the next load-more
        // asks for 3 again.
        public void onLoadMore() {
            curPage++;
            listType = 2;
            getRefreshData();//加载更多数据
        }
    };

    //刷新数据
    private void getRefreshData(){
        if(1 == sign){
            getGwzpData();//获取岗位招聘数据
        }else if(2 == sign){
            getJnqzData();//获取技能求职数据
        }else if(3 == sign){
            getClscData();//获取材料商城数据
        }else{
            getJxscData();//获取机械租赁数据
        }
    }

    //获取城市id
    private void getCityLocate(){
        // The empty-string test comes first, and "".equals(null) is false, so a null cityStr is
        // still caught by the second test without an exception. The default name is written back
        // into MApplication.cityStr.
        if("".equals(MApplication.cityStr) || null == MApplication.cityStr){
            MApplication.cityStr = "合肥";//默认合肥市
        }
        // Every "市" character is removed before the lookup, so a name with or without that suffix
        // maps to the same code.
        cityId = CityTool.getCityCodeByName(MApplication.cityStr.replace("市",""));
        // The first load always targets the gwzp tab, which matches sign's initial value of 1.
        getGwzpData();//获取岗位招聘数据
    }

    /**
     * 获取岗位招聘数据
     */
    private void getGwzpData(){
        if(checkNet.checkNet()){
            HttpParams params = new HttpParams();
            // curPage and pageSize select the window. Example: curPage 3 with showCount 6 asks for
            // the third block of six rows.
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);
            params.put("regionID", cityId);
            params.put("state", "1");//查询有效数据
            OkGo.<Object>post(gwzpPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }
                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                // The parsed response object is serialized back to JSON text with
                                // Gson so that org.json can walk it by key.
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                // Both spinners stop before the status check, so any response that
                                // parses here ends the pull animation, including ones that fail
                                // the status check.
                                gwzpList.stopRefresh();//刷新停止
                                gwzpList.stopLoadMore();//加载停止
                                // get() returns the raw value, so the check passes only when msg
                                // and stat are the strings "ok" and "1". A numeric stat would fail
                                // this equals test.
                                if("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))){
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<GwzpModel> gwzpModels = new ArrayList<>();
                                    // totalPage is shared by all four tabs and is overwritten by
                                    // each successful response. getInt throws if the key is
                                    // absent, which sends control to the catch block.
                                    totalPage = jsonObject.getInt("totalPage");//page
                                    // An empty "list" takes the else branch: a toast, load-more
                                    // turned off and the no_data_bg background.
                                    if(null != jsonArray && jsonArray.length() > 0){
                                        for(int i=0; i<jsonArray.length(); i++){
                                            GwzpModel gwzp = new GwzpModel();
                                            // Each getString throws JSONException if its key is
                                            // missing from the row. That aborts the whole loop, so
                                            // none of this page's rows reach the list.
                                            gwzp.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                                            gwzp.setBala(jsonArray.getJSONObject(i).getString("bala"));
                                            gwzp.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                            // The server's postID becomes the model id, which
                                            // gwzpClick later passes to the detail screen.
                                            gwzp.setId(jsonArray.getJSONObject(i).getString("postID"));
                                            gwzp.setLon(jsonArray.getJSONObject(i).getString("x"));
                                            gwzp.setLat(jsonArray.getJSONObject(i).getString("y"));
                                            gwzp.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                            gwzp.setNote(jsonArray.getJSONObject(i).getString("note"));

                                            // Each row must carry its own "list" array of photos.
                                            // Every photo becomes a one-entry map under the key
                                            // "url".
                                            JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                            gwzp.photoList = new ArrayList<>();
                                            if(null != jsonArray && jsonArray.length() > 0){
                                                for(int j=0; j<photoArray.length(); j++){
                                                    Map<String, String> map = new HashMap<>();
                                                    map.put("url", photoArray.getJSONObject(j).getString("url"));
                                                    gwzp.photoList.add(map);
                                                }
                                            }
                                            gwzpModels.add(gwzp);
                                        }
                                        // Each row in the loop is added, so this is true whenever
                                        // the server list was non-empty. The replace or append
                                        // choice follows listType.
                                        if(gwzpModels.size() > 0){
                                            if(1 == listType){
                                                gwzpData.clear();
                                                gwzpData.addAll(gwzpModels);
                                                gwzpAdapter.notifyDataSetChanged();
                                            }else{
                                                gwzpData.addAll(gwzpModels);
                                                gwzpAdapter.notifyDataSetChanged();
                                            }
                                            // Set to idle only after the rows are merged. The
                                            // status-failure and catch paths leave listType
                                            // unchanged.
                                            listType = 0;
                                        }
                                        // Load more stays enabled only while the current page is
                                        // below the totalPage value the server sent.
                                        if (curPage < totalPage){
                                            // Example: if totalPage is 3, load-more stays on after
                                            // pages 1 and 2 and is switched off once page 3 has
                                            // loaded.
                                            gwzpList.setPullLoadEnable(true);//打开加载
                                        }else{
                                            gwzpList.setPullLoadEnable(false);//关闭加载
                                        }
                                        // Restores the normal background in case an earlier empty
                                        // response had set no_data_bg.
                                        findLayout.setBackgroundResource(R.color.main_bg);
                                    }else{
                                        ToastUtil.showMessage(activity, "暂无岗位招聘数据！");
                                        gwzpList.setPullLoadEnable(false);//关闭加载
                                        // gwzpModels is empty here, so a refresh clears the list,
                                        // while a load-more or the first load leaves the rows
                                        // unchanged.
                                        if(1 == listType){
                                            gwzpData.clear();
                                            gwzpData.addAll(gwzpModels);
                                            gwzpAdapter.notifyDataSetChanged();
                                        }else{
                                            gwzpData.addAll(gwzpModels);
                                            gwzpAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                        findLayout.setBackgroundResource(R.mipmap.no_data_bg);
                                    }
                                }else{
                                    // Any msg/stat other than "ok"/"1" keeps the current rows.
                                    // Only a load-more has its page step undone.
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    if (2 == listType) curPage--;
                                }
                            }catch(Exception e){
                                // Parse and key errors end up here. The rows stay as they were,
                                // and a load-more's page step is taken back.
                                e.printStackTrace();
                                if (2 == listType) curPage--;
                            }
                        }
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // Example: curPage 4 from a load-more goes back to 3, so the same page
                            // is retried on the next pull-up.
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(activity, "网络异常！");
                            gwzpList.stopRefresh();//刷新停止
                            gwzpList.stopLoadMore();//加载停止
                            // listType returns to idle; a load-more's page step was taken back.
                            listType = 0;
                        }
                    });
        }else{
            // With no network only the dialog is shown. No request is made, and a load-more's
            // page step is taken back.
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    /**
     * 获取技能求职数据
     */
    private void getJnqzData(){
        if(checkNet.checkNet()){
            HttpParams params = new HttpParams();
            // The paging and city parameters are the same as for the gwzp request.
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);
            params.put("regionID", cityId);
            params.put("state", "1");//查询有效数据
            OkGo.<Object>post(jnqzPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }
                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                // The same Gson-to-org.json round trip, with the spinners stopped
                                // right after parsing.
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                jnqzList.stopRefresh();//刷新停止
                                jnqzList.stopLoadMore();//加载停止
                                // Uses raw get(), like the gwzp fetch, so stat must arrive as the
                                // string "1".
                                if("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))){
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<JnqzModel> jnqzModels = new ArrayList<>();
                                    totalPage = jsonObject.getInt("totalPage");//page
                                    if(null != jsonArray && jsonArray.length() > 0){
                                        for(int i=0; i<jsonArray.length(); i++){
                                            JnqzModel jnqz = new JnqzModel();
                                            jnqz.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                                            jnqz.setBala(jsonArray.getJSONObject(i).getString("bala"));
                                            jnqz.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                            // candiID becomes the id that jnqzClick forwards to
                                            // the detail screen.
                                            jnqz.setId(jsonArray.getJSONObject(i).getString("candiID"));
                                            jnqz.setLon(jsonArray.getJSONObject(i).getString("x"));
                                            jnqz.setLat(jsonArray.getJSONObject(i).getString("y"));
                                            jnqz.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                            jnqz.setNote(jsonArray.getJSONObject(i).getString("note"));

                                            // The per-row photo array is required. A row without
                                            // "list" aborts the page through the catch block.
                                            JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                            jnqz.photoList = new ArrayList<>();
                                            if(null != jsonArray && jsonArray.length() > 0){
                                                for(int j=0; j<photoArray.length(); j++){
                                                    Map<String, String> map = new HashMap<String, String>();
                                                    map.put("url", photoArray.getJSONObject(j).getString("url"));
                                                    jnqz.photoList.add(map);
                                                }
                                            }
                                            jnqzModels.add(jnqz);
                                        }
                                        if(jnqzModels.size() > 0){
                                            // On refresh or tab tap (listType 1) the list is
                                            // replaced; otherwise the rows are appended after the
                                            // current ones.
                                            if(1 == listType){
                                                jnqzData.clear();
                                                jnqzData.addAll(jnqzModels);
                                                jnqzAdapter.notifyDataSetChanged();
                                            }else{
                                                jnqzData.addAll(jnqzModels);
                                                jnqzAdapter.notifyDataSetChanged();
                                            }
                                            listType = 0;
                                        }
                                        // Compares against the totalPage just read from this
                                        // response.
                                        if (curPage < totalPage){
                                            jnqzList.setPullLoadEnable(true);//打开加载
                                        }else{
                                            jnqzList.setPullLoadEnable(false);//关闭加载
                                        }
                                        findLayout.setBackgroundResource(R.color.main_bg);
                                    }else{
                                        // On an empty result, a refresh clears jnqzData, and
                                        // load-more is turned off regardless of listType.
                                        ToastUtil.showMessage(activity, "暂无技能求职数据！");
                                        jnqzList.setPullLoadEnable(false);//关闭加载
                                        if(1 == listType){
                                            jnqzData.clear();
                                            jnqzData.addAll(jnqzModels);
                                            jnqzAdapter.notifyDataSetChanged();
                                        }else{
                                            jnqzData.addAll(jnqzModels);
                                            jnqzAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                        findLayout.setBackgroundResource(R.mipmap.no_data_bg);
                                    }
                                }else{
                                    // A status failure keeps the shown rows and only rolls back a
                                    // load-more's page.
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    if (2 == listType) curPage--;
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                if (2 == listType) curPage--;
                            }
                        }
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // The page is stepped back before listType is reset, because the check
                            // needs listType to still be 2.
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(activity, "网络异常！");
                            jnqzList.stopRefresh();//刷新停止
                            jnqzList.stopLoadMore();//加载停止
                            listType = 0;
                        }
                    });
        }else{
            // Without network only the dialog is shown, and any load-more increment is undone.
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    /**
     * 获取材料商城数据
     */
    private void getClscData(){
        if(checkNet.checkNet()){
            HttpParams params = new HttpParams();
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);
            params.put("regionID", cityId);//指定城市
            // "strtus" is sent with the value "0"; of the four fetches only this one adds it.
            params.put("strtus", "0");
            params.put("state", "1");//查询有效数据
            OkGo.<Object>post(clscPath)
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
                                clscList.stopRefresh();//刷新停止
                                clscList.stopLoadMore();//加载停止
                                // getString converts non-string values to text before the
                                // comparison, unlike the raw get() used by the gwzp and jnqz
                                // fetches.
                                if("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))){
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<ClscModel> clscModels = new ArrayList<>();
                                    totalPage = jsonObject.getInt("totalPage");//page
                                    if(null != jsonArray && jsonArray.length() > 0){
                                        for(int i=0; i<jsonArray.length(); i++){
                                            ClscModel clsc = new ClscModel();
                                            clsc.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                                            clsc.setBala(jsonArray.getJSONObject(i).getString("bala"));
                                            clsc.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                            // "type" is read here and in the jxsc fetch, not in
                                            // the gwzp or jnqz ones. A missing key aborts the page
                                            // through the catch block.
                                            clsc.setType(jsonArray.getJSONObject(i).getString("type"));
                                            // stuffID becomes the id that clscClick forwards.
                                            clsc.setId(jsonArray.getJSONObject(i).getString("stuffID"));
                                            clsc.setLon(jsonArray.getJSONObject(i).getString("x"));
                                            clsc.setLat(jsonArray.getJSONObject(i).getString("y"));
                                            clsc.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                            clsc.setNote(jsonArray.getJSONObject(i).getString("note"));

                                            JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                            clsc.photoList = new ArrayList<>();
                                            if(null != jsonArray && jsonArray.length() > 0){
                                                for(int j=0; j<photoArray.length(); j++){
                                                    Map<String, String> map = new HashMap<String, String>();
                                                    map.put("url", photoArray.getJSONObject(j).getString("url"));
                                                    clsc.photoList.add(map);
                                                }
                                            }
                                            clscModels.add(clsc);
                                        }
                                        if(clscModels.size() > 0){
                                            // The replace or append choice follows listType, as in
                                            // the other fetches.
                                            if(1 == listType){
                                                clscData.clear();
                                                clscData.addAll(clscModels);
                                                clscAdapter.notifyDataSetChanged();
                                            }else{
                                                clscData.addAll(clscModels);
                                                clscAdapter.notifyDataSetChanged();
                                            }
                                            listType = 0;
                                        }
                                        // Load-more stays on only while curPage is below this
                                        // response's totalPage.
                                        if (curPage < totalPage){
                                            clscList.setPullLoadEnable(true);//打开加载
                                        }else{
                                            clscList.setPullLoadEnable(false);//关闭加载
                                        }
                                        findLayout.setBackgroundResource(R.color.main_bg);
                                    }else{
                                        // An empty result shows the toast, disables load-more and
                                        // switches to the no_data_bg background.
                                        ToastUtil.showMessage(activity, "暂无材料商城数据！");
                                        clscList.setPullLoadEnable(false);//关闭加载
                                        if(1 == listType){
                                            clscData.clear();
                                            clscData.addAll(clscModels);
                                            clscAdapter.notifyDataSetChanged();
                                        }else{
                                            clscData.addAll(clscModels);
                                            clscAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                        findLayout.setBackgroundResource(R.mipmap.no_data_bg);
                                    }
                                }else{
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    // Only a load-more (listType 2) has its page step taken back
                                    // here.
                                    if (2 == listType) curPage--;
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                if (2 == listType) curPage--;
                            }
                        }
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // The rollback happens before listType is reset to 0, so the load-more
                            // check still sees 2.
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(activity, "网络异常！");
                            clscList.stopRefresh();//刷新停止
                            clscList.stopLoadMore();//加载停止
                            listType = 0;
                        }
                    });
        }else{
            // Without network the dialog is shown and no request is sent.
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    /**
     * 获取机械租赁数据
     */
    private void getJxscData(){
        if(checkNet.checkNet()){
            HttpParams params = new HttpParams();
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);
            params.put("regionID", cityId);
            params.put("state", "1");//查询有效数据
            OkGo.<Object>post(jxscPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }
                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            // Called on every success callback before parsing. Of the four
                            // fetches, only this one closes the dialog.
                            dialogUtil.closeDialog();//网络加载弹窗取消
                            try {
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                jxscList.stopRefresh();//刷新停止
                                jxscList.stopLoadMore();//加载停止
                                // getString is used, as in the clsc fetch, so the msg and stat
                                // values are compared as text.
                                if("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))){
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<JxscModel> jxscModels = new ArrayList<>();
                                    totalPage = jsonObject.getInt("totalPage");//page
                                    if(null != jsonArray && jsonArray.length() > 0){
                                        for(int i=0; i<jsonArray.length(); i++){
                                            JxscModel jxsc = new JxscModel();
                                            jxsc.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                                            jxsc.setBala(jsonArray.getJSONObject(i).getString("bala"));
                                            jxsc.setTitle(jsonArray.getJSONObject(i).getString("title"));
                                            jxsc.setType(jsonArray.getJSONObject(i).getString("type"));
                                            // engineID becomes the id that jxscClick forwards.
                                            jxsc.setId(jsonArray.getJSONObject(i).getString("engineID"));
                                            jxsc.setLon(jsonArray.getJSONObject(i).getString("x"));
                                            jxsc.setLat(jsonArray.getJSONObject(i).getString("y"));
                                            jxsc.setUrl(jsonArray.getJSONObject(i).getString("url"));
                                            jxsc.setNote(jsonArray.getJSONObject(i).getString("note"));

                                            // The same per-row photo parsing; each photo becomes a
                                            // one-entry map under "url".
                                            JSONArray photoArray = jsonArray.getJSONObject(i).getJSONArray("list");
                                            jxsc.photoList = new ArrayList<>();
                                            if(null != jsonArray && jsonArray.length() > 0){
                                                for(int j=0; j<photoArray.length(); j++){
                                                    Map<String, String> map = new HashMap<String, String>();
                                                    map.put("url", photoArray.getJSONObject(j).getString("url"));
                                                    jxsc.photoList.add(map);
                                                }
                                            }
                                            jxscModels.add(jxsc);
                                        }
                                        if(jxscModels.size() > 0){
                                            // A tab tap or pull-down (listType 1) replaces the
                                            // rows; a load-more appends them.
                                            if(1 == listType){
                                                jxscData.clear();
                                                jxscData.addAll(jxscModels);
                                                jxscAdapter.notifyDataSetChanged();
                                            }else{
                                                jxscData.addAll(jxscModels);
                                                jxscAdapter.notifyDataSetChanged();
                                            }
                                            listType = 0;
                                        }
                                        // Example: curPage 1 with totalPage 1 switches load-more
                                        // off straight after the first page.
                                        if (curPage < totalPage){
                                            jxscList.setPullLoadEnable(true);//打开加载
                                        }else{
                                            jxscList.setPullLoadEnable(false);//关闭加载
                                        }
                                        findLayout.setBackgroundResource(R.color.main_bg);
                                    }else{
                                        // On an empty page a refresh clears jxscData and the
                                        // background switches to no_data_bg.
                                        ToastUtil.showMessage(activity, "暂无机械租聘数据！");
                                        jxscList.setPullLoadEnable(false);//关闭加载
                                        if(1 == listType){
                                            jxscData.clear();
                                            jxscData.addAll(jxscModels);
                                            jxscAdapter.notifyDataSetChanged();
                                        }else{
                                            jxscData.addAll(jxscModels);
                                            jxscAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                        findLayout.setBackgroundResource(R.mipmap.no_data_bg);
                                    }
                                }else{
                                    // A status failure keeps the rows, and a load-more's page step
                                    // is undone.
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    if (2 == listType) curPage--;
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                if (2 == listType) curPage--;
                            }
                        }
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // The rollback runs before listType goes back to 0, because it depends
                            // on listType still being 2.
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(activity, "网络异常！");
                            jxscList.stopRefresh();//刷新停止
                            jxscList.stopLoadMore();//加载停止
                            // listType returns to idle; a load-more's page step was taken back.
                            listType = 0;
                        }
                    });
        }else {
            // Shows the network dialog without sending a request.
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }
}
