/*
 * Shows a paged list of posts fetched from the server, with pull-to-refresh, load-more, a button
 * that opens a screen for adding a post, and a row click that opens a detail screen. initCodeLogic
 * relies on the views bound in initView, then wraps the shared bbsData list in the adapter and
 * starts the first fetch. getBbsData posts the page number and page size, parses the reply into
 * BbsModel items, and either replaces or appends to bbsData depending on listType. curPage and
 * listType are shared between the refresh listener, onActivityResult and the request callback, and
 * a failed load-more rolls curPage back.
 */
package com.obronia.gcceo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.activity.BbsAddActivity;
import com.obronia.gcceo.activity.BbsDetailActivity;
import com.obronia.gcceo.adapter.BbsAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperFragment;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.BbsModel;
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

public class BbsFragment extends SuperFragment {

    private TextView title;
    private LinearLayout addBtn,bbsLayout;
    private BbsAdapter bbsAdapter;

    private RefreshListView bbsList;
    /**
     * The adapter holds this same list object, and the callback changes it in place before calling
     * notifyDataSetChanged, so it must not be reassigned.
     */
    private List<BbsModel> bbsData;
    private String bbsPath;
    /**
     * One-based page number sent as currentPage; load-more raises it before the request, and each
     * failure path lowers it again when listType is 2.
     */
    private int curPage = 1;
    /**
     * Page count from the last successful reply; it stays 0 until then.
     */
    private int totalPage = 0;
    /**
     * Sent as showCount, so each request asks for six posts.
     */
    private int pageSize = 6;
    /**
     * 0,首次加载数据，1.下拉刷新数据，2，加载更多
     */
    private int listType;

    public BbsFragment() {
        bbsData = new ArrayList<>();
        // The URL is built once, from whatever MApplication.serverURL holds when the fragment is
        // constructed.
        bbsPath = MApplication.serverURL + "syspos/syslist";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bbs;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        title = view.findViewById(R.id.tv_title);
        addBtn = view.findViewById(R.id.btn_add);
        bbsLayout = view.findViewById(R.id.ll_bbs);
        bbsList = view.findViewById(R.id.lv_bbs);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText(R.string.main_bbs);
        addBtn.setVisibility(View.VISIBLE);
        // Load-more starts enabled; the first successful reply turns it off if curPage has already
        // reached totalPage.
        bbsList.setPullRefreshEnable(true);
        bbsList.setPullLoadEnable(true);
        bbsAdapter = new BbsAdapter(activity,bbsData);
        bbsList.setAdapter(bbsAdapter);
        // The first fetch runs with listType 0, so its items are appended to the still empty list.
        getBbsData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        addBtn.setOnClickListener(mBtnClick);
        bbsList.setOnItemClickListener(bbsClick);
        bbsList.setonRefreshListener(mRefreshLoad);
    }



    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add:
                    // Request code 1 is the code that onActivityResult checks for.
                    startActivityForResult(BbsAddActivity.class, null, 1);
                    activity.overridePendingTransition(R.anim.left_in,R.anim.left_out);
                    break;
            }
        }
    };
    private AdapterView.OnItemClickListener bbsClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            // The row is looked up by the id argument cast to int, not by position, and its fields
            // are passed on under the keys id, ico and name.
            bundle.putString("id", bbsAdapter.getListData().get((int) id).getSysposID());
            bundle.putString("ico", bbsAdapter.getListData().get((int) id).getUrl());
            bundle.putString("name", bbsAdapter.getListData().get((int) id).getName());
            startActivity(BbsDetailActivity.class, bundle);
            activity.overridePendingTransition(R.anim.left_in,R.anim.left_out);
        }
    };

    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            // Resetting to page 1 with listType 1 makes a successful reply replace the whole list
            // instead of appending to it.
            curPage = 1;
            listType = 1;
            getBbsData();
        }

        @Override
        public void onLoadMore() {
            // The page is advanced before the request is sent, so every error path undoes it by
            // checking listType 2.
            curPage++;
            listType = 2;
            getBbsData();
        }
    };

    /**
     * 获取经验交流贴子数据
     */
    private void getBbsData() {
        // Without a network a dialog is shown, and a pending load-more page increment is rolled
        // back.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("currentPage",curPage);
            params.put("showCount",pageSize);
            OkGo.<Object>post(bbsPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                // The deserialized reply is turned back into JSON with Gson and
                                // then parsed with org.json, so fields can be read by name
                                // whatever object form the callback produced.
                                JSONObject object = new JSONObject(new Gson().toJson(responseData));
                                // Both indicators are stopped before the status check, so they
                                // also stop when the server reports a failure.
                                bbsList.stopRefresh();
                                bbsList.stopLoadMore();
                                // Success needs msg to equal "ok" and stat to equal the string
                                // "1"; a numeric stat would fail this check.
                                if ("ok".equals(object.get("msg")) && "1".equals(object.get("stat"))) {
                                    JSONArray array = object.getJSONArray("list");
                                    List<BbsModel> bbss = new ArrayList<>();
                                    // getInt throws if totalPage is missing; the catch below then
                                    // rolls back the page.
                                    totalPage = object.getInt("totalPage");
                                    if (array != null && array.length() > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            BbsModel bbs = new BbsModel();
                                            bbs.setTitle(array.getJSONObject(i).getString("title"));
                                            bbs.setNote(array.getJSONObject(i).getString("note"));
                                            bbs.setName(array.getJSONObject(i).getString("name"));
                                            bbs.setUrl(array.getJSONObject(i).getString("url"));
                                            bbs.setCreatedate(array.getJSONObject(i).getString("createdate"));
                                            bbs.setNumber(array.getJSONObject(i).getString("number"));
                                            bbs.setTolknumber(array.getJSONObject(i).getString("tolknumber"));
                                            bbs.setSysposID(array.getJSONObject(i).getString("sysposID"));
                                            // Each post carries its own nested list, and the url
                                            // of each entry is copied into photoList as a one-key
                                            // map.
                                            JSONArray listarray = array.getJSONObject(i).getJSONArray("list");
                                            bbs.photoList = new ArrayList<>();
                                            if (array != null && array.length() > 0) {
                                                for (int j = 0; j < listarray.length(); j++) {
                                                    Map<String, String> map = new HashMap<>();
                                                    map.put("url", listarray.getJSONObject(j).getString("url"));
                                                    bbs.photoList.add(map);
                                                }
                                            }
                                            bbss.add(bbs);
                                        }
                                        if (bbss.size() > 0) {
                                            // A refresh (listType 1) replaces the list; a first
                                            // load (0) or load-more (2) appends to it.
                                            if (1 == listType) {
                                                bbsData.clear();
                                                bbsData.addAll(bbss);
                                                bbsAdapter.notifyDataSetChanged();
                                            } else {
                                                bbsData.addAll(bbss);
                                                bbsAdapter.notifyDataSetChanged();
                                            }
                                            // listType goes back to 0 only after items were
                                            // actually added.
                                            listType = 0;
                                        }
                                        // For example, with curPage 2 and totalPage 3 load-more
                                        // stays on; at curPage 3 it is turned off.
                                        if (curPage < totalPage) {
                                            bbsList.setPullLoadEnable(true);
                                        } else {
                                            bbsList.setPullLoadEnable(false);
                                        }
                                        // A non-empty page restores the normal background in place
                                        // of the empty-data image set below.
                                        bbsLayout.setBackgroundResource(R.color.main_bg);
                                    } else {
                                        // Here bbss is empty, so a refresh clears the list and an
                                        // append leaves it unchanged.
                                        ToastUtil.showMessage(activity, "暂无经验交流数据！");
                                        bbsList.setPullLoadEnable(false);
                                        if (1 == listType) {
                                            bbsData.clear();
                                            bbsData.addAll(bbss);
                                            bbsAdapter.notifyDataSetChanged();
                                        } else {
                                            bbsData.addAll(bbss);
                                            bbsAdapter.notifyDataSetChanged();
                                        }
                                        listType = 0;
                                        bbsLayout.setBackgroundResource(R.mipmap.no_data_bg);
                                    }

                                } else {
                                    // On a server-reported failure the list and listType are left
                                    // as they are; only the page number is rolled back.
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    if (2 == listType) curPage--;
                                }
                            } catch (Exception e) {
                                // Any parse error, such as a missing field or a wrong type, ends
                                // here and skips all list updates.
                                e.printStackTrace();
                                if (2 == listType) curPage--;
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // On a network error the page is rolled back, the indicators are
                            // stopped and the mode is reset to first load.
                            if (2 == listType) curPage--;
                            ToastUtil.showMessage(activity, "网络异常！");
                            bbsList.stopRefresh();
                            bbsList.stopLoadMore();
                            listType = 0;
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the add screen (request code 1) reloads, acting as a
        // refresh from page 1.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    curPage = 1;
                    listType = 1;
                    getBbsData();
                    break;
            }
        }
    }
}
