/*
 * Shows a pull-to-refresh, paged list of gwzp entries for one city, with a banner carousel on top,
 * and opens a detail screen when a row is chosen. The city id read from the launching intent in
 * initData is sent as regionID by both server requests, so initCodeLogic, which starts them,
 * relies on initData and initView having run first. getGwzpData posts the page number and size,
 * turns each returned record into a GwzpModel, and either replaces or extends gwzpData depending
 * on listType, which the refresh listener sets before each call. getAdData fills the header's
 * ViewFlow with server adverts or, when the server reports success but returns none, with four
 * fixed placeholder images.
 */
package com.obronia.gcceo.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.GwzpAdapter;
import com.obronia.gcceo.adapter.GwzpBannerAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.GwzpModel;
import com.obronia.gcceo.util.CircleFlowIndicator;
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

public class GwzpActivity extends SuperActivity {

    private LinearLayout backBtn;
    private TextView title;
    private RefreshListView gwzpList;
    private GwzpAdapter gwzpAdapter;

    private ViewFlow mGallery;
    private CircleFlowIndicator mIndicator;

    /**
     * Stays null when the intent carries no extras or no cityId key.
     */
    private String cityId = null;

    /**
     * One-based page index sent as currentPage. onRefresh resets it to 1 and onLoadMore advances
     * it before the request, and every failed load-more path steps it back so the same page is
     * requested next time. Example: on page 2, a load-more sets it to 3, and a network error
     * returns it to 2.
     */
    private int curPage = 1;
    /**
     * Filled from each successful list response and compared with curPage to decide whether
     * pulling up may load another page.
     */
    private int totalPage = 0;
    /**
     * Sent as showCount, the number of records requested per page.
     */
    private int pageSize = 6;

    //请求类型:0无动作,1下拉刷新,2上拉加载更多
    private int listType;
    /**
     * Backing list passed to gwzpAdapter. It is changed only through clear and addAll, is never
     * reassigned, and each change is followed by notifyDataSetChanged.
     */
    private List<GwzpModel> gwzpData = new ArrayList<>();
    /**
     * Replaced with a new list by each successful advert response and handed to the banner
     * adapter.
     */
    private List<Map<String, String>> adData;

    /**
     * Both endpoints are built from MApplication.serverURL once per instance, when the fields are
     * initialised.
     */
    private String gwzpPath = MApplication.serverURL + "post/postlist";
    private String adPath = MApplication.serverURL + "advert/getAdvert";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gwzp;
    }

    @Override
    protected void initData() {
        super.initData();
        // Extras can be absent, hence the null check before reading cityId.
        Bundle data = this.getIntent().getExtras();
        if (data != null) {
            cityId = data.getString("cityId");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = findViewById(R.id.tv_title);
        backBtn = findViewById(R.id.btn_back);
        gwzpList = findViewById(R.id.lv_gwzp);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText(R.string.home_item_gwzp);
        backBtn.setVisibility(View.VISIBLE);
        // Loading more starts enabled and is later switched on or off by comparing curPage with
        // totalPage in the list response.
        gwzpList.setPullRefreshEnable(true);
        gwzpList.setPullLoadEnable(true);

        // Passing false keeps the banner row from being selectable as a list item. headView also
        // assigns mGallery and mIndicator, which getAdData's callback later configures, so the
        // header must exist before either request is sent.
        gwzpList.addHeaderView(headView(), null, false);
        gwzpAdapter = new GwzpAdapter(activity, gwzpData);
        gwzpList.setAdapter(gwzpAdapter);

        // Both requests start here with listType still 0, so the first page is appended to the
        // empty list.
        getGwzpData();
        getAdData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gwzpList.setOnItemClickListener(gwzpClick);
        gwzpList.setonRefreshListener(mRefreshLoad);
    }

    //加载ListView头部视图
    private View headView() {
        // Inflated without a parent because the list view attaches it as a header itself.
        View gwzpView = LayoutInflater.from(activity).inflate(R.layout.view_listview_head_gwzp, null);
        mGallery = gwzpView.findViewById(R.id.gwzpGallery);
        mIndicator = gwzpView.findViewById(R.id.gwzpFlowindic);
        return gwzpView;
    }

    /**
     * Opens the advert detail screen for the given advert id, using the same slide-in transition
     * as list rows.
     */
    public void toIntentAd(String adId) {
        Bundle data = new Bundle();
        data.putString("adId", adId);
        startActivity(AdDetailActivity.class, data);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    //获取招聘数据
    private void getGwzpData() {
        // Without network no request is made, and a pending load-more is undone by stepping
        // curPage back.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("regionID", cityId);
            params.put("state", "1");
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);
            OkGo.post(gwzpPath).params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object json, Call call, Response response) {
                            try {
                                // The callback hands over an already parsed object, so it is
                                // serialised back to JSON text with Gson and reparsed with
                                // org.json to read fields by name.
                                JSONObject jsonObj = new JSONObject(new Gson().toJson(json));
                                // Both the refresh and load-more indicators are stopped before the
                                // status check, so they end whichever action started the request.
                                gwzpList.stopRefresh();
                                gwzpList.stopLoadMore();
                                // Success requires msg equal to ok and stat equal to the string 1.
                                // Anything else falls through to the failure toast below.
                                if ("ok".equals(jsonObj.get("msg")) && "1".equals(jsonObj.get("stat"))) {
                                    JSONArray tempArray = jsonObj.getJSONArray("list");
                                    List<GwzpModel> tempDatas = new ArrayList<>();
                                    GwzpModel tempData;
                                    // Read before the records so the load-more switch below uses
                                    // this response's page count.
                                    totalPage = jsonObj.getInt("totalPage");
                                    if (tempArray != null && tempArray.length() > 0) {
                                        for (int i = 0; i < tempArray.length(); i++) {
                                            tempData = new GwzpModel();
                                            tempData.setPaymon(tempArray.getJSONObject(i).getString("paymon"));
                                            tempData.setBala(tempArray.getJSONObject(i).getString("bala"));
                                            tempData.setTitle(tempArray.getJSONObject(i).getString("title"));
                                            tempData.setId(tempArray.getJSONObject(i).getString("postID"));
                                            tempData.setLon(tempArray.getJSONObject(i).getString("x"));
                                            tempData.setLat(tempArray.getJSONObject(i).getString("y"));
                                            tempData.setUrl(tempArray.getJSONObject(i).getString("url"));
                                            tempData.setNote(tempArray.getJSONObject(i).getString("note"));

                                            //图片列表数据
                                            JSONArray picArray = tempArray.getJSONObject(i).getJSONArray("list");

                                            tempData.photoList = new ArrayList<>();
                                            if (tempArray != null && tempArray.length() > 0) {
                                                for (int j = 0; j < picArray.length(); j++) {
                                                    Map<String, String> data = new HashMap<>();
                                                    data.put("url", picArray.getJSONObject(j).getString("url"));
                                                    tempData.photoList.add(data);
                                                }
                                            }
                                            tempDatas.add(tempData);
                                        }

                                        // With listType 1 (pull-to-refresh) the shown rows are
                                        // replaced by this page. Otherwise, for the first load or
                                        // a load-more, the page is appended.
                                        if (tempDatas.size() > 0) {
                                            if (1 == listType) {
                                                gwzpData.clear();
                                                gwzpData.addAll(tempDatas);

                                                gwzpAdapter.notifyDataSetChanged();
                                            } else {
                                                gwzpData.addAll(tempDatas);
                                                gwzpAdapter.notifyDataSetChanged();
                                            }

                                            //每次加载完成后重置为0表明没有动作
                                            listType = 0;
                                        }

                                        //判断是否允许上拉加载更多
                                        if (curPage < totalPage) {
                                            // Example: with totalPage 3, pages 1 and 2 keep
                                            // pull-up loading enabled, and once curPage reaches 3
                                            // it is switched off.
                                            gwzpList.setPullLoadEnable(true);
                                        } else {
                                            gwzpList.setPullLoadEnable(false);
                                        }
                                    } else {
                                        // An empty or missing list disables loading more. On a
                                        // refresh the old rows are cleared so the screen shows
                                        // nothing, while on other loads the empty page leaves the
                                        // list as it was.
                                        ToastUtil.showMessage(activity, "暂无岗位招聘数据！");
                                        gwzpList.setPullLoadEnable(false);

                                        if (1 == listType) {
                                            gwzpData.clear();
                                            gwzpData.addAll(tempDatas);
                                            gwzpAdapter.notifyDataSetChanged();
                                        } else {
                                            gwzpData.addAll(tempDatas);
                                            gwzpAdapter.notifyDataSetChanged();
                                        }

                                        //每次加载完成后重置为0表明没有动作
                                        listType = 0;
                                    }
                                } else {
                                    // On a status failure, only a load-more changes state, by
                                    // stepping curPage back.
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    if (2 == listType) curPage--;
                                }
                            } catch (Exception e) {
                                // A missing field or malformed record lands here, which also
                                // undoes a load-more's page step. Records parsed before the
                                // failure are dropped, since tempDatas is merged into gwzpData
                                // only after the loop finishes.
                                e.printStackTrace();
                                if (2 == listType) curPage--;
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // On a transport failure the page step is undone, both indicators
                            // stop, and listType returns to 0 so the next request starts from no
                            // action.
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(activity, "网络异常！");
                            gwzpList.stopRefresh();
                            gwzpList.stopLoadMore();
                            listType = 0;
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    //获取广告信息
    private void getAdData() {
        // Adverts need the same network check. Without a connection only a toast appears and the
        // carousel gets no adapter.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("type", "1");
            params.put("regionID", cityId);
            OkGo.post(adPath).params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object json, Call call, Response response) {
                            try {
                                JSONObject jsonObj = new JSONObject(new Gson().toJson(json));
                                if ("ok".equals(jsonObj.getString("msg")) && "1".equals(jsonObj.getString("stat"))) {
                                    JSONArray tempJson = jsonObj.getJSONArray("list");
                                    adData = new ArrayList<>();
                                    Map<String, String> data;
                                    if (tempJson != null && tempJson.length() > 0) {
                                        for (int i = 0; i < tempJson.length(); i++) {
                                            data = new HashMap<>();
                                            data.put("advertID", tempJson.getJSONObject(i).getString("advertID"));
                                            data.put("name", tempJson.getJSONObject(i).getString("name"));
                                            data.put("url", tempJson.getJSONObject(i).getString("url"));
                                            data.put("newsID", tempJson.getJSONObject(i).getString("newsID"));
                                            data.put("createdate", tempJson.getJSONObject(i).getString("createdate"));
                                            data.put("endtime", tempJson.getJSONObject(i).getString("endtime"));
                                            adData.add(data);
                                        }
                                        // Server adverts use banner mode 1. The side buffer is set
                                        // to the advert count, the indicator is attached, and the
                                        // automatic flow timer is started last, after the adapter
                                        // and selection are in place.
                                        mGallery.setAdapter(new GwzpBannerAdapter(activity, adData, "1"));
                                        mGallery.setmSideBuffer(adData.size());
                                        mGallery.setFlowIndicator(mIndicator);
                                        mGallery.setTimeSpan(4500);
                                        mGallery.setSelection(3000);
                                        mGallery.startAutoFlowTimer();
                                    } else {
                                        OkLogger.e("暂无广告数据！");
                                        // When the server reports success but sends no adverts,
                                        // four fixed image urls fill the fresh adData list, and
                                        // the adapter is built in mode 2 so the carousel still has
                                        // content.
                                        Map<String, String> bannerData1 = new HashMap<>();
                                        bannerData1.put("url", "http://www.banners.example/fodder/banner_1.png");
                                        Map<String, String> bannerData2 = new HashMap<>();
                                        bannerData2.put("url", "http://www.banners.example/fodder/banner_2.png");
                                        Map<String, String> bannerData3 = new HashMap<>();
                                        bannerData3.put("url", "http://www.banners.example/fodder/banner_3.png");
                                        Map<String, String> bannerData4 = new HashMap<>();
                                        bannerData4.put("url", "http://www.banners.example/fodder/banner_4.png");
                                        adData.add(bannerData1);
                                        adData.add(bannerData2);
                                        adData.add(bannerData3);
                                        adData.add(bannerData4);
                                        mGallery.setAdapter(new GwzpBannerAdapter(activity, adData, "2"));
                                        mGallery.setmSideBuffer(adData.size());
                                        mGallery.setFlowIndicator(mIndicator);
                                        mGallery.setTimeSpan(4500);
                                        mGallery.setSelection(3000);
                                        mGallery.startAutoFlowTimer();
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载广告数据失败！");
                                }
                            } catch (Exception e) {
                                // Parse failures are only logged, and the carousel is left as it
                                // was.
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

    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the back button is routed here, and any other view id is ignored.
            switch (view.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener gwzpClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle data = new Bundle();
            // Uses id rather than position, since position also counts the header row. This relies
            // on the adapter's item id matching the index in getListData().
            data.putString("id", gwzpAdapter.getListData().get((int) id).getId());
            startActivity(GwzpDetailActivity.class, data);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            // Pull-down always restarts from page 1 and marks the request as a refresh, so the
            // response replaces the list.
            curPage = 1;
            listType = 1;
            getGwzpData();
        }

        @Override
        public void onLoadMore() {
            // Advances the page before requesting, and getGwzpData steps it back if the load
            // fails.
            curPage++;
            listType = 2;
            getGwzpData();
        }
    };

    //物理Back按键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen through activityFinish, and returning true consumes the event.
        // Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
