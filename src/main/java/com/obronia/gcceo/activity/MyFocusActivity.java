/*
 * Shows the user's collected experience items and followed accounts in four tabs over one
 * pull-to-refresh list, loaded from the server page by page. A tab click slides the indicator
 * image, recolours the tabs, resets paging and calls setSortData. setSortData picks the collect or
 * follow endpoint and passes to getFocusData for the POST. Pull-down, pull-up and a RESULT_OK
 * return from a detail screen all reuse setSortData with the stored typeId. The shared fields
 * curPage, listType and focusData tie these steps together: listType tells the response handler
 * whether to replace or append rows, and a failed load-more steps curPage back.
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
import com.obronia.gcceo.adapter.FocusAdapter;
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

/**
 * 我的关注activity
 */
public class MyFocusActivity extends SuperActivity {

    // 全局顶部标题
    private TextView title;
    // 全局顶部返回按钮
    private LinearLayout backBtn;
    // 菜单滑动背景条
    private ImageView category;
    /**
     * Tab labels; in the calls to sortsClick the first tab maps to type 3 and the next three to
     * types 0, 1 and 2 in order.
     */
    private TextView jysjTv, zmqyTv, zjzxTv, zysgTv;
    // 关注列表
    private RefreshListView focusList;
    /**
     * Replaced by a new instance on every tab switch so rows are drawn for the chosen type; every
     * instance wraps the same focusData list.
     */
    private FocusAdapter focusAdapter;
    /**
     * Its background shows the normal colour when a page has rows and the no-data image when the
     * list comes back empty.
     */
    private LinearLayout focusLayout;

    private int bmpW;// 动画图片宽度
    private int offset = 0;// 动画图片偏移量
    /**
     * Computed on each tab click in mBtnClick from offset and bmpW, not at start-up.
     */
    private int one = 0, two = 0, three = 0;// 各质量标签点击后动画的起始位置
    private int sign = 1;// 标记位，默认指向查询的第一栏-技术文献，根据点击将值标记为1、2、3、4
    /**
     * Must be assigned by the click handler before sortsClick runs, because sortsClick configures
     * and starts it on the indicator.
     */
    private Animation animation = null;
    /**
     * Current tab type: 3 for collected items, 0–2 for followed lists. setSortData sets it, and
     * refresh, load-more, item clicks and the activity result read it.
     */
    private int typeId = 3;// 关注类型

    private int curPage = 1; // 当前页,默认第一页
    private int totalPage = 0; // 总页数
    private int pageSize = 6; // 每页的数量
    /**
     * 1 means replace the list (refresh, tab switch or activity result) and 2 means append
     * (load-more); the success handler sets it back to 0. It starts at 0, so the first load
     * appends to the empty list.
     */
    private int listType; // 区分全局下拉刷新和上拉加载触发动作

    /**
     * Backing rows for every adapter instance; only the success handler clears or extends it.
     */
    private List<Map<String, String>> focusData = new ArrayList<Map<String, String>>();
    /**
     * Rebuilt from the base URL on every setSortData call.
     */
    private String focusPath = MApplication.serverURL;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_focus;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);// 全局顶部标题
        backBtn = (LinearLayout) findViewById(R.id.btn_back);// 全局顶部返回按钮
        jysjTv = (TextView) findViewById(R.id.tv_jysj);// 技术文献
        zmqyTv = (TextView) findViewById(R.id.tv_zmqy);// 知名企业
        zjzxTv = (TextView) findViewById(R.id.tv_zjzx);// 造价咨询
        zysgTv = (TextView) findViewById(R.id.tv_zysg);// 专业施工
        category = (ImageView) findViewById(R.id.iv_category);// 滑动条图片索引
        focusList = (RefreshListView) findViewById(R.id.lv_focus);// 关注列表
        focusLayout = (LinearLayout) findViewById(R.id.ll_focus);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("我的关注");
        backBtn.setVisibility(View.VISIBLE);
        /*
         * 初始动画开始，根据屏幕宽度来指定偏移量
        */
        bmpW = category.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取手机的宽度
        // Centres the indicator in a quarter-screen slot; for example, screenW 1080 and bmpW 60
        // give (270 − 60) / 2 = 105.
        offset = (screenW / 4 - bmpW) / 2;// 计算偏移量
        ViewGroup.LayoutParams mParams = category.getLayoutParams();
        // Widens the indicator view to one tab slot so the translated image stays inside it.
        mParams.width = screenW / 4;
        category.setLayoutParams(mParams);
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        // Places the image at offset before any click; later moves use TranslateAnimation rather
        // than this matrix.
        category.setImageMatrix(matrix);// 设置动画初始位置
        // 关注列表
        focusList.setPullRefreshEnable(true);
        // Enabled up front; each non-empty response then turns it on or off by comparing curPage
        // to totalPage.
        focusList.setPullLoadEnable(true);
        // 设置适配器
        focusAdapter = new FocusAdapter(activity, focusData, 3);
        focusList.setAdapter(focusAdapter);
        // 设置默认获取经验数据
        setSortData(typeId);
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        jysjTv.setOnClickListener(mBtnClick);
        zmqyTv.setOnClickListener(mBtnClick);
        zjzxTv.setOnClickListener(mBtnClick);
        zysgTv.setOnClickListener(mBtnClick);
        focusList.setonRefreshListener(mRefreshLoad);
        focusList.setOnItemClickListener(focusClick);
    }

    /**
     * 监听点击切换按钮事件
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Tab positions in pixels: with offset 105 and bmpW 60, one = 270, two = 540 and three
            // = 820 (810 plus an extra 10).
            one = offset * 2 + bmpW;// 第二个页卡的偏移量
            two = one * 2;// 第三个页卡的偏移量
            three = one * 3 + 10;// 第四个页卡的偏移量
            switch (v.getId()) {
                case R.id.btn_back:// 返回
                    activityFinish();
                    break;
                case R.id.tv_jysj:// 技术文献
                    // The start x is the slot of the previously selected tab (sign), so the slide
                    // begins where the indicator stopped; every branch here ends at 0.
                    if (1 == sign) {
                        animation = new TranslateAnimation(0, 0, 0, 0);
                    } else if (2 == sign) {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                    } else if (3 == sign) {
                        animation = new TranslateAnimation(two, 0, 0, 0);
                    } else {
                        animation = new TranslateAnimation(three, 0, 0, 0);
                    }
                    sortsClick(jysjTv, zmqyTv, zjzxTv, zysgTv, 3);
                    // Recorded only after the animation is built, since the branches above read
                    // the old value.
                    sign = 1;
                    break;
                case R.id.tv_zmqy:// 知名企业
                    if (2 == sign) {
                        animation = new TranslateAnimation(one, one, 0, 0);
                    } else if (1 == sign) {
                        // Leaving the first tab starts the slide from offset rather than from 0.
                        animation = new TranslateAnimation(offset, one, 0, 0);
                    } else if (3 == sign) {
                        animation = new TranslateAnimation(two, one, 0, 0);
                    } else {
                        animation = new TranslateAnimation(three, one, 0, 0);
                    }
                    // The first tab loads type 3; this tab and the two after it load follow types
                    // 0, 1 and 2.
                    sortsClick(zmqyTv, jysjTv, zjzxTv, zysgTv, 0);
                    sign = 2;
                    break;
                case R.id.tv_zjzx:// 造价咨询
                    if (3 == sign) {
                        animation = new TranslateAnimation(two, two, 0, 0);
                    } else if (1 == sign) {
                        animation = new TranslateAnimation(offset, two, 0, 0);
                    } else if (2 == sign) {
                        animation = new TranslateAnimation(one, two, 0, 0);
                    } else {
                        animation = new TranslateAnimation(three, two, 0, 0);
                    }
                    sortsClick(zjzxTv, jysjTv, zmqyTv, zysgTv, 1);
                    sign = 3;
                    break;
                case R.id.tv_zysg:// 专业施工
                    if (4 == sign) {
                        animation = new TranslateAnimation(three, three, 0, 0);
                    } else if (1 == sign) {
                        animation = new TranslateAnimation(offset, three, 0, 0);
                    } else if (2 == sign) {
                        animation = new TranslateAnimation(one, three, 0, 0);
                    } else {
                        animation = new TranslateAnimation(two, three, 0, 0);
                    }
                    sortsClick(zysgTv, jysjTv, zmqyTv, zjzxTv, 2);
                    sign = 4;
                    break;
            }
        }
    };

    /**
     * 菜单点击切换事件
     *
     * @param selectId   点击时选择的id
     * @param normalIdOne  其他一个id
     * @param normalIdTwo  其他一个id
     * @param normalIdThree   其他一个id
     * @param type 点击时需要查询的数据类型
     */
    private void sortsClick(TextView selectId, TextView normalIdOne, TextView normalIdTwo, TextView normalIdThree, int type) {
        // Highlights selectId and blackens the other three, slides the indicator for 150 ms and
        // keeps it at the end, then reloads page 1 as a replace for the given type.
        selectId.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected));
        normalIdOne.setTextColor(Color.BLACK);
        normalIdTwo.setTextColor(Color.BLACK);
        normalIdThree.setTextColor(Color.BLACK);
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(150);
        category.startAnimation(animation);
        curPage = 1; // 将页数重置为第一页
        listType = 1; // 将刷新状态重置为初始状态
        // The old rows stay in focusData until the response arrives and clears them under listType
        // 1.
        focusAdapter = new FocusAdapter(activity, focusData, type); // 按tab类型显示条目
        focusList.setAdapter(focusAdapter);
        setSortData(type);// 将列表的数据更换为tab的数据
    }

    /**
     * 根据类型设置请求地址并获取列表数据
     *
     * @param type 数据类型
     */
    private void setSortData(int type) {
        // Reset to the base URL first so that endpoint suffixes from earlier calls do not pile up.
        focusPath = MApplication.serverURL;
        typeId = type;
        switch (type) {
            // Types 0, 1 and 2 fall through to the shared follow endpoint; they differ only in the
            // type parameter sent in getFocusData.
            case 0:
                // 关注的知名企业列表
            case 1:
                // 关注的造价咨询列表
            case 2:
                // 关注的专业施工列表
                focusPath = focusPath + "follow/followtlist";
                break;
            case 3:
                // 收藏的经验列表
                focusPath = focusPath + "collect/collectlist";
                break;
        }

        // Any other type leaves focusPath at the base URL.
        getFocusData(type);
    }

    /**
     * 从接口请求关注数据
     *
     * @param type 数据类型
     */
    private void getFocusData(final int type) {
        // When offline no request is sent, and a load-more takes back its page step so the next
        // pull asks for the same page.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);
            // The collected list is requested with type "0", while each follow type sends its own
            // number.
            if (3 == type) {
                params.put("type", "0");
            } else {
                params.put("type", type);
            }
            OkGo.post(focusPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object s, Call call, Response response) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(s));
                        // Both spinners stop on any parsed response, before the status check.
                        focusList.stopRefresh();
                        focusList.stopLoadMore();
                        // Only msg "ok" together with stat "1" counts as success; anything else
                        // shows a toast and rolls back a load-more page.
                        if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            List<Map<String, String>> mDatas = new ArrayList<Map<String, String>>();
                            //解析各种数据
                            totalPage = jsonObject.getInt("totalPage");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // 逐条写入到列表中
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    // These four keys are required: getString throws if one is
                                    // absent, which sends the whole page to the catch. The has()
                                    // checks below copy optional keys only when they are present.
                                    map.put("staffID", jsonArray.getJSONObject(i).getString("staffID"));
                                    map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                    map.put("name", jsonArray.getJSONObject(i).getString("name"));
                                    map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                    if (jsonArray.getJSONObject(i).has("followID")) {
                                        map.put("followID", jsonArray.getJSONObject(i).getString("followID"));
                                    }
                                    if (jsonArray.getJSONObject(i).has("id")) {
                                        map.put("id", jsonArray.getJSONObject(i).getString("id"));
                                    }
                                    if (jsonArray.getJSONObject(i).has("url")) {
                                        map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                    }
                                    if (jsonArray.getJSONObject(i).has("collectID")) {
                                        map.put("collectID", jsonArray.getJSONObject(i).getString("collectID"));
                                    }
                                    if (jsonArray.getJSONObject(i).has("empiricalID")) {
                                        map.put("empiricalID", jsonArray.getJSONObject(i).getString("empiricalID"));
                                    }
                                    if (jsonArray.getJSONObject(i).has("note")) {
                                        map.put("note", jsonArray.getJSONObject(i).getString("note"));
                                    }
                                    if (jsonArray.getJSONObject(i).has("createdate")) {
                                        map.put("createdate", jsonArray.getJSONObject(i).getString("createdate"));
                                    }
                                    mDatas.add(map);
                                }

                                // 如果返回的数据不为空，则将列表刷新
                                if (mDatas.size() > 0) {
                                    // For example, a refresh on page 1 with 6 rows replaces the
                                    // list with those 6; a load-more on page 2 appends its rows
                                    // after the earlier 6.
                                    if (1 == listType) { // 如果是下拉刷新，则将旧数据清除，并加入查询到的新数据
                                        focusData.clear();
                                        focusData.addAll(mDatas);
                                        // 重新装置Adatper达到刷新效果
                                        focusAdapter.notifyDataSetChanged();
                                    } else { // 如果是上啦加载，则只是加上新数据
                                        focusData.addAll(mDatas);
                                        // 重新装置Adatper达到刷新效果
                                        focusAdapter.notifyDataSetChanged();
                                    }
                                    listType = 0;
                                }

                                // 如果当前页小于服务端总页数，则允许上拉加载
                                if (curPage < totalPage) {
                                    focusList.setPullLoadEnable(true);
                                } else {
                                    focusList.setPullLoadEnable(false);
                                }
                                focusLayout.setBackgroundResource(R.color.main_bg);
                            } else {
                                // Empty page: a toast for the tab kind and pull-up off. A refresh
                                // still clears the old rows so none stay on screen, and curPage is
                                // not rolled back here.
                                if (3 == type) {
                                    ToastUtil.showMessage(activity, "暂无收藏数据！");
                                } else {
                                    ToastUtil.showMessage(activity, "暂无关注用户数据！");
                                }
                                focusList.setPullLoadEnable(false);

                                // 如果是下拉刷新，则将旧数据清除，并加入查询到的新数据
                                if (1 == listType) {
                                    focusData.clear();
                                    focusData.addAll(mDatas);
                                    // 重新装置Adatper达到刷新效果
                                    focusAdapter.notifyDataSetChanged();
                                }else{ // 如果是上啦加载，则只是加上新数据
                                    focusData.addAll(mDatas);
                                    // 重新装置Adatper达到刷新效果
                                    focusAdapter.notifyDataSetChanged();
                                }
                                listType = 0;
                                focusLayout.setBackgroundResource(R.mipmap.no_data_bg);
                            }
                        } else {
                            ToastUtil.showMessage(activity, "加载数据失败！");
                            if (2 == listType) curPage--;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors, including missing required keys, undo a load-more page
                        // step just as a failed status does.
                        if (2 == listType) curPage--;
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    if (2 == listType) curPage--;
                    ToastUtil.showMessage(activity, "网络异常！");
                    focusList.stopRefresh();
                    focusList.stopLoadMore();
                    // Resets the mode so a later response is not treated as a refresh; a
                    // load-more's page step was taken back above.
                    listType = 0;
                }
            });
        } else {
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 1, the code focusClick uses to open the detail screens,
        // triggers a reload.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1:
                        curPage = 1; // 将页数重置为第一页
                        listType = 1; // 将刷新状态重置为初始状态
                        // Reloads page 1 of the current tab as a replace.
                        setSortData(typeId);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 下拉加载全局事件
     */
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            // Pull-down always goes back to page 1 and replaces the rows.
            curPage = 1; // 将默认查询页设置为第一页
            listType = 1; // 1为下拉刷新
            setSortData(typeId);
        }

        @Override
        public void onLoadMore() {
            // Advanced before the request; getFocusData steps it back if the network check, the
            // request, the status or the parsing fails.
            curPage++; // 页数加1
            listType = 2;// 2为上拉加载
            setSortData(typeId);
        }
    };

    /**
     * 关注列点击事件
     */
    private AdapterView.OnItemClickListener focusClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Bundle bundle = new Bundle();
            if (typeId == 3) {
                // The row id cast to int indexes the adapter's own list. Collected items open the
                // second detail screen with the collect and experience ids and type 0.
                bundle.putString("id", focusAdapter.getListData().get((int) id).get("collectID")); // 获取收藏数据ID
                bundle.putString("empiricalID", focusAdapter.getListData().get((int) id).get("empiricalID")); // 获取经验ID
                bundle.putInt("type", 0);
                // Request code 1 makes a RESULT_OK return reload the list in onActivityResult.
                startActivityForResult(FocusDetailTwoActivity.class, bundle, 1);
            } else {
                // Followed items open the first detail screen with the row and follow ids and the
                // tab's typeId.
                bundle.putString("id", focusAdapter.getListData().get((int) id).get("id")); // 获取列表项要查询的数据ID
                bundle.putString("followID", focusAdapter.getListData().get((int) id).get("followID")); // 获取列表项要查询的关注ID
                bundle.putInt("type", typeId);
                startActivityForResult(FocusDetailOneActivity.class, bundle, 1);
            }
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // 返回键
                activityFinish();
                break;
        }
        // Back is consumed (returns true) after activityFinish; other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
