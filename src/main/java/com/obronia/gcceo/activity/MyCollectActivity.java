/*
 * Shows the user's collected items in a paged pull-to-refresh list, filtered by one of four
 * category tabs. initCodeLogic sizes the sliding tab indicator to a quarter of the screen and
 * loads the first page. Tab clicks, pull refresh, load-more and an OK result from the detail
 * screen all lead to getCollectData, which posts the stored user id, page, page size and type,
 * then replaces or appends rows in collectData. curPage, listType and typeId are state shared
 * between those triggers and the response callback. sign remembers which tab the indicator sits
 * under, so the next slide starts from there.
 */
package com.obronia.gcceo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.obronia.gcceo.adapter.WdscAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.PreferencesUtils;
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

public class MyCollectActivity extends SuperActivity {
    private LinearLayout backBtn, collectLayout;
    private TextView title, gwzpTv, jnqzTv, clscTv, jxzpTv;
    private ImageView category;
    private RefreshListView collectList;
    private WdscAdapter wdscAdapter;
    private int offset = 0;//动画图片偏移量
    private int bmpW;//动画图片宽度
    /**
     * Indicator x positions for the second, third and fourth tabs, recomputed on every click from
     * offset and bmpW.
     */
    private int one = 0;
    private int two = 0;
    private int three = 0;
    /**
     * Tab index 1 to 4 of the current indicator position; starts at 1, the first tab.
     */
    private int sign = 1;
    private Animation animation = null;
    /**
     * Type sent with the last request and reused by refresh, load-more, the detail return and the
     * item bundle; 4 is the first tab's type.
     */
    private int typeId = 4;
    private int curPage = 1;
    private int totalPage = 0;
    /**
     * Rows per page, sent as showCount.
     */
    private int pageSize = 6;
    /**
     * 1 means the next response replaces the rows, 2 means it appends; set back to 0 once rows are
     * applied or a network error arrives.
     */
    private int listType;
    private List<Map<String, String>> collectData = new ArrayList<>();
    /**
     * Endpoint posted to for every page of every type.
     */
    private String collectPath = MApplication.serverURL + "collect/collectlist";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_collect;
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
        gwzpTv = (TextView) findViewById(R.id.tv_gwzp);
        jnqzTv = (TextView) findViewById(R.id.tv_jnqz);
        clscTv = (TextView) findViewById(R.id.tv_clsc);
        jxzpTv = (TextView) findViewById(R.id.tv_jxzp);
        category = (ImageView) findViewById(R.id.iv_category);
        collectList = (RefreshListView) findViewById(R.id.lv_collect);
        collectLayout = (LinearLayout) findViewById(R.id.ll_collect);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("我的收藏");
        backBtn.setVisibility(View.VISIBLE);
        bmpW = category.getWidth();

        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度

        // Example: a 1080 px screen and a 100 px image give (270 - 100) / 2 = 85, centring the
        // image in the first quarter.
        offset = (screenW / 4 - bmpW) / 2;// 计算偏移量

        ViewGroup.LayoutParams mParams = category.getLayoutParams();
        // Each of the four tabs takes a quarter of the width, so the indicator view spans one tab.
        mParams.width = screenW / 4;
        category.setLayoutParams(mParams);

        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        category.setImageMatrix(matrix);// 设置动画初始位置

        //列表
        collectList.setPullRefreshEnable(true);// 设置下拉刷新可用
        collectList.setPullLoadEnable(true);// 设置上拉加载可用
        // The adapter gets collectData, which the response handler updates in place before calling
        // notifyDataSetChanged.
        wdscAdapter = new WdscAdapter(activity, collectData);
        collectList.setAdapter(wdscAdapter);
        // First load asks for page 1 of type 4; listType is still 0 here, so the rows are appended
        // to the empty list.
        getCollectData(typeId);
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gwzpTv.setOnClickListener(mBtnClick);
        jnqzTv.setOnClickListener(mBtnClick);
        clscTv.setOnClickListener(mBtnClick);
        jxzpTv.setOnClickListener(mBtnClick);
        collectList.setonRefreshListener(mRefreshLoad);
        collectList.setOnItemClickListener(collectClick);
    }

    //分类Click
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // With offset 85 and bmpW 100: one = 270, two = 540 and three = 820, each one tab
            // width further, with three carrying an extra 10 px.
            one = offset * 2 + bmpW;
            two = one * 2;
            three = one * 3 + 10;
            switch (v.getId()) {
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.tv_gwzp:
                    // Each tab case slides from the position of the tab in sign to this tab's
                    // position, then stores the new index in sign; in layout order the four tabs
                    // request types 4, 1, 2 and 3.
                    if (1 == sign) {
                        animation = new TranslateAnimation(0, 0, 0, 0);
                    } else if (2 == sign) {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                    } else if (3 == sign) {
                        animation = new TranslateAnimation(two, 0, 0, 0);
                    } else {
                        animation = new TranslateAnimation(three, 0, 0, 0);
                    }
                    sortsClick(gwzpTv, jnqzTv, clscTv, jxzpTv, 4);
                    sign = 1;
                    break;
                case R.id.tv_jnqz:
                    if (2 == sign) {
                        animation = new TranslateAnimation(one, one, 0, 0);
                    } else if (1 == sign) {
                        animation = new TranslateAnimation(offset, one, 0, 0);
                    } else if (3 == sign) {
                        animation = new TranslateAnimation(two, one, 0, 0);
                    } else {
                        animation = new TranslateAnimation(three, one, 0, 0);
                    }
                    sortsClick(jnqzTv, gwzpTv, clscTv, jxzpTv, 1);
                    sign = 2;
                    break;
                case R.id.tv_clsc:
                    if (3 == sign) {
                        animation = new TranslateAnimation(two, two, 0, 0);
                    } else if (1 == sign) {
                        animation = new TranslateAnimation(offset, two, 0, 0);
                    } else if (2 == sign) {
                        animation = new TranslateAnimation(one, two, 0, 0);
                    } else {
                        animation = new TranslateAnimation(three, two, 0, 0);
                    }
                    sortsClick(clscTv, gwzpTv, jnqzTv, jxzpTv, 2);
                    sign = 3;
                    break;
                case R.id.tv_jxzp:
                    if (4 == sign) {
                        animation = new TranslateAnimation(three, three, 0, 0);
                    } else if (1 == sign) {
                        animation = new TranslateAnimation(offset, three, 0, 0);
                    } else if (2 == sign) {
                        animation = new TranslateAnimation(one, three, 0, 0);
                    } else {
                        animation = new TranslateAnimation(two, three, 0, 0);
                    }
                    sortsClick(jxzpTv, gwzpTv, jnqzTv, clscTv, 3);
                    sign = 4;
                    break;
                default:
                    break;
            }
        }
    };

    //下拉刷新上拉加载
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            // Pull-down restarts at page 1 of the current type and replaces the rows.
            curPage = 1;
            listType = 1;
            getCollectData(typeId);
        }

        @Override
        public void onLoadMore() {
            // The page is advanced before the request; the failure paths in getCollectData step it
            // back while listType is 2.
            curPage++;
            listType = 2;
            getCollectData(typeId);
        }
    };

    /**
     * Highlights the chosen tab, plays the animation built by mBtnClick and reloads page 1 of the
     * given type. Every tab case in mBtnClick assigns animation before calling this, and this
     * method needs it to be set.
     */
    private void sortsClick(TextView selectId, TextView normalIdOne, TextView normalIdTwo, TextView normalIdThree, int type) {
        selectId.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected));
        normalIdOne.setTextColor(Color.BLACK);
        normalIdTwo.setTextColor(Color.BLACK);
        normalIdThree.setTextColor(Color.BLACK);
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(150);
        category.startAnimation(animation);
        curPage = 1;
        listType = 1;
        getCollectData(type);
    }

    //查询收藏
    private void getCollectData(int type) {
        // Stored before the network check, so later refreshes and item clicks use this type even
        // if the request fails.
        typeId = type;
        // Without a network only the dialog is shown, and a load-more's page step is taken back.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);
            params.put("type", type);
            OkGo.post(collectPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);

                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                // The callback hands over a generic object, so Gson writes it back
                                // to JSON and org.json reads it. A missing key throws and lands in
                                // the catch below.
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                collectList.stopRefresh();
                                collectList.stopLoadMore();
                                // The load counts as successful only when msg is "ok" and stat is
                                // "1".
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<Map<String, String>> mDatas = new ArrayList<>();
                                    // totalPage is read before the rows, and it decides below
                                    // whether load-more stays enabled.
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("staffID", jsonArray.getJSONObject(i).getString("staffID"));
                                            map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                            map.put("name", jsonArray.getJSONObject(i).getString("name"));
                                            map.put("createdate", jsonArray.getJSONObject(i).getString("createdate"));
                                            map.put("empiricalID", jsonArray.getJSONObject(i).getString("empiricalID"));
                                            map.put("collectID", jsonArray.getJSONObject(i).getString("collectID"));
                                            map.put("type", jsonArray.getJSONObject(i).getString("type"));
                                            map.put("note", jsonArray.getJSONObject(i).getString("note"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            mDatas.add(map);
                                        }

                                        if (mDatas.size() > 0) {
                                            // Refresh and tab changes replace the rows, while
                                            // load-more appends them. The adapter is notified in
                                            // both cases.
                                            if (1 == listType) {
                                                collectData.clear();
                                                collectData.addAll(mDatas);
                                                wdscAdapter.notifyDataSetChanged();
                                            } else {
                                                collectData.addAll(mDatas);
                                                wdscAdapter.notifyDataSetChanged();
                                            }
                                            listType = 0;
                                        }

                                        // Example: curPage 2 with totalPage 3 keeps load-more on;
                                        // at 3 of 3 it is switched off.
                                        if (curPage < totalPage) {
                                            collectList.setPullLoadEnable(true);
                                        } else {
                                            collectList.setPullLoadEnable(false);
                                        }
                                        collectLayout.setBackgroundResource(R.color.main_bg);

                                    } else {
                                        // On an empty page load-more is switched off. A refresh
                                        // empties the list, a load-more keeps the earlier rows,
                                        // and in both cases the background becomes the no-data
                                        // image.
                                        ToastUtil.showMessage(activity, "暂无收藏数据！");
                                        collectList.setPullLoadEnable(false);

                                        if (1 == listType) {
                                            collectData.clear();
                                            collectData.addAll(mDatas);
                                            wdscAdapter.notifyDataSetChanged();
                                        } else {
                                            collectData.addAll(mDatas);
                                            wdscAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                        collectLayout.setBackgroundResource(R.mipmap.no_data_bg);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    // Stepping back keeps curPage on the last page that loaded, so
                                    // the next load-more asks for the same page again.
                                    if (2 == listType) curPage--;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parse failure is treated like a rejected response for paging:
                                // a load-more gives back its page step.
                                if (2 == listType) curPage--;
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // A network error gives back a load-more step, stops both indicators
                            // and clears listType, so the next response starts from a known mode.
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(activity, "网络异常！");
                            collectList.stopRefresh();
                            collectList.stopLoadMore();
                            listType = 0;
                        }
                    });
        } else {
            // No request is made, so the list and the indicators are left as they are.
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    private AdapterView.OnItemClickListener collectClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            // The row is looked up by the id argument in the adapter's list. The bundle carries
            // its collectID as "id", its empiricalID, and the type currently shown.
            bundle.putString("id", wdscAdapter.getListData().get((int) id).get("collectID"));//收藏ID
            bundle.putString("empiricalID", wdscAdapter.getListData().get((int) id).get("empiricalID"));//详情ID
            bundle.putInt("type", typeId);
            // Request code 1 is the one onActivityResult checks before reloading.
            startActivityForResult(MyCollectDetailActivity.class, bundle, 1);
            MyCollectActivity.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from request 1 reloads page 1 of the current type and replaces the rows;
        // any other result leaves the list untouched.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 1:
                    curPage = 1;
                    listType = 1;
                    getCollectData(typeId);
                    break;

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activityFinish();
                break;
        }
        // Back is consumed after activityFinish runs; other keys go to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
