/*
 * Shows a paged, pull-to-refresh list of recommended items for a city id passed in the launch
 * extras, and filters that list by title as the user types. The base class's hook overrides fill
 * the fields, find the views, attach an adapter over wntjData and fire the first request. The
 * refresh and load-more listeners set curPage and listType before calling getWntjData. Its
 * callback parses the JSON into models, merges them into wntjData and turns load-more on or off
 * from totalPage. After a refresh the search watcher is replayed so the current filter survives
 * the reload, and tapping a row opens a detail screen with that item's id.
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
import com.obronia.gcceo.adapter.WntjAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.WntjModel;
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

public class WntjActivity extends SuperActivity {

  private TextView title;
  private LinearLayout backBtn;
  private RefreshListView wntjList;
  private ClearEditText wntjSearch;
  private WntjAdapter wntjAdapter;

  /**
   * 1 means a refresh that replaces the list and 2 means a load-more that appends. It is reset to
   * 0 after a handled response, and the success path appends whenever the value is not 1.
   */
  private int listType;       //列表刷新类型
  private String cityId = null;
  /**
   * curPage is 1-based, totalPage is read from each successful response, and pageSize asks the
   * server for six items per page.
   */
  private int curPage = 1, totalPage = 0, pageSize = 6;
  /**
   * wntjData holds every loaded item and is the same list the first adapter wraps, so changing it
   * and calling notifyDataSetChanged updates that adapter; tempData holds only the current
   * filter's matches.
   */
  private List<WntjModel> tempData,wntjData = new ArrayList<>();         //推荐数据
  private String wntjPath = MApplication.serverURL + "stuff/stufflist";      //接口路径

  @Override
  protected int getLayoutId() {
    return R.layout.activity_wntj;
  }

  @Override
  protected void initData() {
    super.initData();
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // Without extras cityId stays null and is sent as regionID that way.
      cityId = bundle.getString("cityId");
    }
  }

  @Override
  protected void initView() {
    super.initView();
    title = (TextView) findViewById(R.id.tv_title);
    backBtn = (LinearLayout) findViewById(R.id.btn_back);
    wntjSearch = (ClearEditText) findViewById(R.id.et_wntjSearch);
    wntjList = (RefreshListView) findViewById(R.id.lv_wntj);
  }

  @Override
  protected void initCodeLogic() {
    super.initCodeLogic();
    title.setText("为您推荐");
    backBtn.setVisibility(View.VISIBLE);
    wntjList.setPullRefreshEnable(true);
    wntjList.setPullLoadEnable(true);
    wntjAdapter = new WntjAdapter(activity, wntjData);
    wntjList.setAdapter(wntjAdapter);
    // The first request runs with listType 0, so its items are appended to the empty list.
    getWntjData();
  }

  @Override
  protected void setListener() {
    super.setListener();
    backBtn.setOnClickListener(mBtnClick);
    wntjList.setOnItemClickListener(wntjClick);
    wntjList.setonRefreshListener(mRefreshLoad);
    wntjSearch.addTextChangedListener(mWntjWatcher);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      activityFinish();
    }
    // Back is consumed after finishing, while other keys go to the superclass.
    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
  }

  private View.OnClickListener mBtnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btn_back:
          activityFinish();
          break;
      }
    }
  };

  private AdapterView.OnItemClickListener wntjClick = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Bundle bundle = new Bundle();
      // The row's id is used as an index into the adapter currently shown, which may be the
      // filtered one, so the id comes from the visible list rather than from wntjData.
      bundle.putString("id", wntjAdapter.getListData().get((int) id).getId());
      startActivity(WntjDetailActivity.class, bundle);
      overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
  };

  private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
    @Override
    public void onRefresh() {
      // A refresh always restarts at page 1 and marks the response to replace the list.
      curPage = 1;
      listType = 1;
      getWntjData();
    }

    @Override
    public void onLoadMore() {
      // The page is advanced before the request; each failure path decrements it again so the next
      // load-more retries the same page.
      curPage++;
      listType = 2;
      getWntjData();
    }
  };

  private TextWatcher mWntjWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // There is nothing to filter until data has loaded.
      if(wntjData == null || wntjData.size() == 0){
        return;
      }
      // The match is a case-sensitive substring test on the title: text "ab" keeps "cab" and "abc"
      // but not "AB".
      if(wntjSearch.getText().toString().length() > 0){
        tempData = new ArrayList<>();
        for(int i = 0; i < wntjData.size(); i++) {
          if (wntjData.get(i).getTitle().contains(wntjSearch.getText().toString())) {
            tempData.add(wntjData.get(i));
          }
        }
        // A new adapter is set in both branches, over an empty list when nothing matches.
        if(tempData.size() > 0){
          wntjAdapter = new WntjAdapter(activity, tempData);
          wntjList.setAdapter(wntjAdapter);
        }else{
          wntjAdapter = new WntjAdapter(activity, new ArrayList<WntjModel>());
          wntjList.setAdapter(wntjAdapter);
        }
      }else{
        // Empty text restores an adapter over the full wntjData, so later notifyDataSetChanged
        // calls reach the visible list again.
        wntjAdapter = new WntjAdapter(activity, wntjData);
        wntjList.setAdapter(wntjAdapter);
      }
    }
  };

  private void getWntjData() {
    if (checkNet.checkNet()) {
      HttpParams params = new HttpParams();
      params.put("regionID", cityId);
      params.put("strtus", "0");
      params.put("state", "1");
      params.put("currentPage", curPage);
      params.put("showCount", pageSize);
      OkGo.<Object>post(wntjPath).params(params).execute(new JsonCallback<Object>() {
        @Override
        public void onBefore(BaseRequest request) {
          super.onBefore(request);
        }

        @Override
        public void onSuccess(Object o, Call call, Response response) {
          try {
            // The generic object from the callback is turned back into JSON with Gson so org.json
            // can read its fields.
            JSONObject jsonObject = new JSONObject(new Gson().toJson(o));
            // Both spinners are stopped whatever kind of request this was.
            wntjList.stopRefresh();
            wntjList.stopLoadMore();
            // Only msg "ok" together with stat "1" counts as success; anything else shows a
            // failure toast.
            if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
              JSONArray jsonArray = jsonObject.getJSONArray("list");
              List<WntjModel> datas = new ArrayList<>();
              //返回数据的总页数
              totalPage = jsonObject.getInt("totalPage");
              if(jsonArray != null && jsonArray.length() > 0){
                for (int i = 0; i < jsonArray.length(); i++) {
                  WntjModel wntj = new WntjModel();
                  wntj.setPaymon(jsonArray.getJSONObject(i).getString("paymon"));
                  wntj.setBala(jsonArray.getJSONObject(i).getString("bala"));
                  wntj.setTitle(jsonArray.getJSONObject(i).getString("title"));
                  wntj.setType(jsonArray.getJSONObject(i).getString("type"));
                  wntj.setId(jsonArray.getJSONObject(i).getString("stuffID"));
                  wntj.setLon(jsonArray.getJSONObject(i).getString("x"));       //经度
                  wntj.setLat(jsonArray.getJSONObject(i).getString("y"));       //纬度
                  wntj.setUrl(jsonArray.getJSONObject(i).getString("url"));
                  wntj.setNote(jsonArray.getJSONObject(i).getString("note"));       //描述
                  // Each item carries a nested list of photos, of which only the url is kept, as a
                  // one-entry map.
                  JSONArray typeArray = jsonArray.getJSONObject(i).getJSONArray("list");
                  wntj.photoList= new ArrayList<>();
                  if(jsonArray != null && jsonArray.length() > 0){
                    for (int j = 0; j < typeArray.length(); j++) {
                      Map<String, String> map = new HashMap<>();
                      map.put("url", typeArray.getJSONObject(j).getString("url"));
                      wntj.photoList.add(map);
                    }
                  }
                  datas.add(wntj);
                }
                if (datas.size() > 0) {
                  if (1 == listType) {
                    wntjData.clear();
                    wntjData.addAll(datas);
                    // Replaying the watcher rebuilds the visible adapter over the fresh data with
                    // the current search text applied.
                    mWntjWatcher.afterTextChanged(wntjSearch.getText());
                  } else {
                    wntjData.addAll(datas);
                    wntjAdapter.notifyDataSetChanged();
                  }
                  listType = 0;
                }
                // For example, curPage 2 with totalPage 3 keeps load-more on, and page 3 of 3
                // turns it off.
                if (curPage < totalPage) {
                  wntjList.setPullLoadEnable(true);
                } else {
                  wntjList.setPullLoadEnable(false);
                }
              }else{
                // An empty page shows a toast and stops further load-more; on a refresh it also
                // clears the old items.
                ToastUtil.showMessage(activity, "暂无附近推荐数据！");
                wntjList.setPullLoadEnable(false);
                if (1 == listType) {
                  wntjData.clear();
                  wntjData.addAll(datas);
                  wntjAdapter.notifyDataSetChanged();
                } else {
                  wntjData.addAll(datas);
                  wntjAdapter.notifyDataSetChanged();
                }
                listType = 0;
              }
            } else {
              ToastUtil.showMessage(activity, "加载数据失败！");
              // A rejected response undoes a load-more's page step, but listType is left unchanged
              // here.
              if (2 == listType) curPage--;
            }
          } catch (Exception e) {
            e.printStackTrace();
            // A parse failure, such as a missing field, undoes a load-more's page step in the same
            // way.
            if (2 == listType) curPage--;
          }
        }

        @Override
        public void onError(Call call, Response response, Exception e) {
          super.onError(call, response, e);
          // A network error undoes a load-more's page step, stops the spinners and clears the
          // mode.
          if (2 == listType) curPage--;
          ToastUtil.showMessage(activity, "网络异常！");
          wntjList.stopRefresh();
          wntjList.stopLoadMore();
          listType = 0;
        }
      });
    } else {
      // Without a network no request is made, and a load-more's page step is taken back.
      dialogUtil.showNetworkDialog();
      if (2 == listType) curPage--;
    }
  }
}
