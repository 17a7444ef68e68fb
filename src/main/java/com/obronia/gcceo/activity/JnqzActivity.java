/*
 * Shows a paged, pull-to-refresh list of entries fetched from the server for one region, with an
 * advert banner and a title search box in the list header. initCodeLogic builds the header, binds
 * the adapter to jnqzData and sends the list and banner requests. The refresh listener resets or
 * advances curPage and sets listType before asking again. The list callback parses the response
 * into JnqzModel items and either replaces or extends jnqzData according to listType, while the
 * search watcher binds a new adapter over a filtered copy of that data.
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
import com.obronia.gcceo.adapter.JnqzAdapter;
import com.obronia.gcceo.adapter.JnqzBannerAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.model.JnqzModel;
import com.obronia.gcceo.util.CircleFlowIndicator;
import com.obronia.gcceo.util.ClearEditText;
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

public class JnqzActivity extends SuperActivity {

	// --------------------- Tools ------------------------------------------//
	private String cityId = null;
	private int listType; // 分页标识【0：无需分页操作，1：刷新，2：加载更多】
	private int curPage = 1; // 列表的当前页
	private int totalPage = 0;// 列表总页数
	private int pageSize = 6; // 列表每页的条数

	/**
	 * Full, unfiltered list. The list callback fills it, and the search watcher rebuilds adapters
	 * from it.
	 */
	private List<JnqzModel> jnqzData = new ArrayList<JnqzModel>();// 适配器的数据源
	/**
	 * Rebuilt on every successful banner response, with one map per advert holding advertID, name,
	 * url, newsID, createdate and endtime.
	 */
	private List<Map<String, String>> adData;

	/**
	 * Filtered subset built by the search watcher: only entries whose title contains the search
	 * text.
	 */
	private List<JnqzModel> tempData;

	// ------------------ 绑定控件/资源 -------------------------------------//
	private TextView title; // 页面标题
	private LinearLayout backBtn; // 返回页面按钮
	private RefreshListView jnqzList;
	private ViewFlow mGallery;
	private CircleFlowIndicator mIndicator;
	/**
	 * Lives in the list header, so it stays null until headView has run.
	 */
	private ClearEditText jnqzSearch;// 输入搜索条件

	// ------------------ 请求接口路径 --------------------------------------//
	private String jnqzPath = MApplication.serverURL + "candi/candilist";
	private String adPath = MApplication.serverURL + "advert/getAdvert";

	// --------------------------适配器---------------------------------------//
	private JnqzAdapter jnqzAdapter;

	// ------------------------- 触发事件 -----------------------------------//
	@Override
	protected int getLayoutId() {
		return R.layout.activity_jnqz;
	}

	@Override
	protected void initData() {
		super.initData();
		// Extras may be absent, and then cityId stays null and is sent as regionID in both
		// requests.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.cityId = bundle.getString("cityId");
		}
	}

	@Override
	protected void initView() {
		super.initView();
		title = (TextView) findViewById(R.id.tv_title);
		backBtn = (LinearLayout) findViewById(R.id.btn_back);
		jnqzList = (RefreshListView) findViewById(R.id.lv_jnqz);
	}

	@Override
	protected void initCodeLogic() {
		super.initCodeLogic();
		title.setText(R.string.home_item_jnqz);
		backBtn.setVisibility(View.VISIBLE);
		jnqzList.setPullRefreshEnable(true);
		jnqzList.setPullLoadEnable(true);
		// headView also assigns mGallery, mIndicator and jnqzSearch, which the banner callback and
		// setListener use later. The false argument keeps the header row from being selectable.
		jnqzList.addHeaderView(headView(), null, false);

		jnqzAdapter = new JnqzAdapter(activity, jnqzData);
		jnqzList.setAdapter(jnqzAdapter);

		// Both requests start at once and finish independently. listType is still 0 here, so the
		// first list result is appended to the empty jnqzData.
		getJnqzData();
		getAdData();
	}

	// 设置点击监听事件
	protected void setListener() {
		super.setListener();
		backBtn.setOnClickListener(mBtnClick);
		jnqzList.setOnItemClickListener(jnqzClick);
		jnqzList.setonRefreshListener(mRefreshLoad);

		// jnqzSearch is only assigned inside headView, so this needs initCodeLogic to have run
		// before setListener.
		jnqzSearch.addTextChangedListener(mJnqzWatcher);
	}

	// 创建列表头部视图
	private View headView() {
		View jnqzView = LayoutInflater.from(activity).inflate(
				R.layout.view_listview_head_jnqz, null);
		mGallery = (ViewFlow) jnqzView.findViewById(R.id.jnqzGallery);
		mIndicator = (CircleFlowIndicator) jnqzView
				.findViewById(R.id.jnqzFlowindic);
		jnqzSearch = (ClearEditText) jnqzView.findViewById(R.id.et_jnqzSearch);

		return jnqzView;
	}

	// 广告栏图片点击事件
	public void toIntentAd(String adId) {
		// Opens AdDetailActivity with the given advert id under the key "adId".
		Bundle bundle = new Bundle();
		bundle.putString("adId", adId);
		startActivity(AdDetailActivity.class, bundle);
		overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}

	// 按钮点击事件
	private View.OnClickListener mBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				activityFinish();
				break;
			}
		}
	};

	// 列表单击事件
	private AdapterView.OnItemClickListener jnqzClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle = new Bundle();
			// The row id is cast to int and used as an index into the current adapter's list.
			// After a search, that is the filtered list rather than jnqzData.
			bundle.putString("id", jnqzAdapter.getListData().get((int) id)
					.getId());
			startActivity(JnqzDetailActivity.class, bundle);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		}
	};

	// 列表刷新事件
	private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
		public void onRefresh() {
			// Refresh restarts from page 1, and listType 1 makes a successful response replace
			// jnqzData instead of appending to it.
			curPage = 1;
			listType = 1;
			getJnqzData();
		}

		public void onLoadMore() {
			// The page is advanced before the request is sent, and each failure path below steps
			// it back while listType is 2.
			curPage++;
			listType = 2;
			getJnqzData();
		}
	};

	// 按标题过滤列表
	private TextWatcher mJnqzWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Example: with titles "night cook" and "driver" and the text "cook", tempData holds only
		// the first entry. contains is case-sensitive. Clearing the text binds an adapter over
		// jnqzData again. Nothing happens while jnqzData is empty.
		public void afterTextChanged(Editable s) {
			if (jnqzData != null && jnqzData.size() != 0) {
				if (jnqzSearch.getText().toString().length() > 0) {
					tempData = new ArrayList<JnqzModel>();
					for (int i = 0; i < jnqzData.size(); i++) {
						if (jnqzData.get(i).getTitle()
								.contains(jnqzSearch.getText().toString())) {
							tempData.add(jnqzData.get(i));
						}
					}
					if (tempData.size() > 0) {
						jnqzAdapter = new JnqzAdapter(activity, tempData);
						jnqzList.setAdapter(jnqzAdapter);
					} else {
						jnqzAdapter = new JnqzAdapter(activity,
								new ArrayList<JnqzModel>());
						jnqzList.setAdapter(jnqzAdapter);
					}
				} else {
					jnqzAdapter = new JnqzAdapter(activity, jnqzData);
					jnqzList.setAdapter(jnqzAdapter);
				}
			}
		}
	};

	// ------------------------------- 业务请求数据 -------------------------//
	// 技能求职列表
	private void getJnqzData() {
		// Offline, the network dialog is shown and no request is sent.
		if (checkNet.checkNet()) {
			HttpParams params = new HttpParams();
			params.put("regionID", cityId);
			params.put("state", "1");
			// currentPage counts from 1, and showCount asks for pageSize rows per page.
			params.put("currentPage", curPage);
			params.put("showCount", pageSize);

			OkGo.<Object> post(jnqzPath).params(params)
					.execute(new JsonCallback<Object>() {
						public void onBefore(BaseRequest request) {
							super.onBefore(request);
						}

						public void onSuccess(Object s, Call call,
								Response response) {
							try {
								// Gson serializes the callback's parsed object back to a JSON
								// string so org.json can read it field by field.
								JSONObject jsonObject = new JSONObject(
										new Gson().toJson(s));
								// Both loading indicators are stopped on every successful
								// response, whatever listType is.
								jnqzList.stopRefresh();
								jnqzList.stopLoadMore();
								// Both values must be the strings "ok" and "1". A numeric stat of
								// 1 would come back as a number and fail the equals check.
								if ("ok".equals(jsonObject.get("msg"))
										&& "1".equals(jsonObject.get("stat"))) {
									JSONArray jsonArray = jsonObject
											.getJSONArray("list");
									List<JnqzModel> jnqzModels = new ArrayList<JnqzModel>();
									// getInt throws when totalPage is missing or not numeric,
									// which lands in the catch below.
									totalPage = jsonObject.getInt("totalPage");
									if (jsonArray != null
											&& jsonArray.length() > 0) {
										for (int i = 0; i < jsonArray.length(); i++) {
											JnqzModel jnqz = new JnqzModel();

											// getString throws for any missing key, so one
											// incomplete item drops the whole page through the
											// catch.
											jnqz.setPaymon(jsonArray.getJSONObject(
													i).getString("paymon")); // 薪水
											jnqz.setBala(jsonArray.getJSONObject(i)
													.getString("bala")); // 余额
											jnqz.setTitle(jsonArray.getJSONObject(i)
													.getString("title"));// 项目标题
											jnqz.setId(jsonArray.getJSONObject(i)
													.getString("candiID"));// 表格ID
											jnqz.setLon(jsonArray.getJSONObject(i)
													.getString("x")); // 经度
											jnqz.setLat(jsonArray.getJSONObject(i)
													.getString("y")); // 纬度
											jnqz.setUrl(jsonArray.getJSONObject(i)
													.getString("url"));
											jnqz.setNote(jsonArray.getJSONObject(i)
													.getString("note")); // 简介

											JSONArray photoArray = jsonArray
													.getJSONObject(i).getJSONArray(
															"list");
											// Each item gets its own photo list, and every map in
											// it holds only a "url" entry.
											jnqz.photoList = new ArrayList<Map<String, String>>();
											if (jsonArray != null
													&& jsonArray.length() > 0) {
												for (int j = 0; j < photoArray
														.length(); j++) {
													Map<String, String> map = new HashMap<String, String>();
													map.put("url",
															photoArray.getJSONObject(
																	j).getString(
																	"url"));
													jnqz.photoList.add(map);
												}
											}
											jnqzModels.add(jnqz);
										}
										if (jnqzModels.size() > 0) {
											// On refresh the data is replaced and the watcher is
											// rerun with the current search text. A filter typed
											// before the refresh then applies to the new data, and
											// a new adapter is bound either way.
											if (1 == listType) {
												jnqzData.clear();
												jnqzData.addAll(jnqzModels);
												mJnqzWatcher.afterTextChanged(jnqzSearch.getText());
											} else {
												// A load-more appends to jnqzData and only notifies
												// the adapter that is currently bound.
												jnqzData.addAll(jnqzModels);
												jnqzAdapter
														.notifyDataSetChanged();
											}
											// listType is reset only when at least one item was
											// parsed.
											listType = 0;
										}
										// Pull-to-load stays enabled only while the current page
										// is below totalPage.
										if (curPage < totalPage) {
											jnqzList.setPullLoadEnable(true);
										} else {
											jnqzList.setPullLoadEnable(false);
										}
									} else {
										ToastUtil.showMessage(activity,
												"暂无技能求职数据！");
										jnqzList.setPullLoadEnable(false);
										// jnqzModels is empty here, so a refresh clears the shown
										// list and a load-more adds nothing.
										if (1 == listType) {
											jnqzData.clear();
											jnqzData.addAll(jnqzModels);
											jnqzAdapter
													.notifyDataSetChanged();
										} else {
											jnqzData.addAll(jnqzModels);
											jnqzAdapter
													.notifyDataSetChanged();
										}
										listType = 0;
									}
								} else {
									ToastUtil.showMessage(activity, "加载数据失败！");
									// On a failed status the old list stays, and only a
									// load-more's page step is undone.
									if (2 == listType) curPage--;
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (2 == listType) curPage--;
							}
						}

						// A load-more's page step is taken back, so the same page is asked
						// for again.
						public void onError(Call call, Response response,
								Exception e) {
							super.onError(call, response, e);
							if (2 == listType) curPage--;
							ToastUtil.showMessage(activity, "网络异常！");
							jnqzList.stopRefresh();
							jnqzList.stopLoadMore();
							listType = 0;
						}
					});
		} else {
			dialogUtil.showNetworkDialog();
			if (2 == listType) curPage--;
		}
	}

	// 取广告数据
	private void getAdData() {
		if (checkNet.checkNet()) {
			HttpParams params = new HttpParams();
			params.put("type", "2");
			params.put("regionID", cityId);

			OkGo.<Object> post(adPath).params(params)
					.execute(new JsonCallback<Object>() {
						public void onBefore(BaseRequest request) {
							super.onBefore(request);
						}

						public void onSuccess(Object s, Call call,
								Response response) {
							try {
								// Same Gson round trip as the list request.
								JSONObject jsonObject = new JSONObject(
										new Gson().toJson(s));
								if ("ok".equals(jsonObject.get("msg"))
										&& "1".equals(jsonObject.get("stat"))) {
									JSONArray jsonArray = jsonObject
											.getJSONArray("list");
									// Created before the emptiness check, so the fallback branch
									// below can add to it.
									adData = new ArrayList<Map<String, String>>();
									if (jsonArray != null
											&& jsonArray.length() > 0) {
										for (int i = 0; i < jsonArray.length(); i++) {
											Map<String, String> map = new HashMap<String, String>();
											map.put(
													"advertID",
													jsonArray
															.getJSONObject(i)
															.getString(
																	"advertID"));
											map.put("name", jsonArray
													.getJSONObject(i).getString(
															"name"));
											map.put("url", jsonArray
													.getJSONObject(i).getString(
															"url"));
											map.put("newsID", jsonArray
													.getJSONObject(i).getString(
															"newsID"));
											map.put(
													"createdate",
													jsonArray
															.getJSONObject(i)
															.getString(
																	"createdate"));
											map.put("endtime",
													jsonArray
															.getJSONObject(i)
															.getString(
																	"endtime"));
											adData.add(map);
										}
										// The last argument is "1" for adverts taken from the
										// response and "2" for the fallback images below.
										mGallery.setAdapter(new JnqzBannerAdapter(
												activity, adData, "1"));
										mGallery.setmSideBuffer(adData.size());
										mGallery.setFlowIndicator(mIndicator);
										mGallery.setTimeSpan(4500);
										mGallery.setSelection(3000);
										mGallery.startAutoFlowTimer();
									} else {
										// With no adverts, four fixed image URLs fill the banner
										// so it still rotates.
										OkLogger.e("暂无广告数据！");
										Map<String, String> map = new HashMap<String, String>();
										map.put("url", "http://www.appserver.example/" + "fodder/banner_1.png");
										Map<String, String> map2 = new HashMap<String, String>();
										map2.put("url", "http://www.appserver.example/" + "fodder/banner_2.png");
										Map<String, String> map3 = new HashMap<String, String>();
										map3.put("url", "http://www.appserver.example/" + "fodder/banner_3.png");
										Map<String, String> map4 = new HashMap<String, String>();
										map4.put("url", "http://www.appserver.example/" + "fodder/banner_4.png");
										adData.add(map);
										adData.add(map2);
										adData.add(map3);
										adData.add(map4);

										mGallery.setAdapter(new JnqzBannerAdapter(
												activity, adData, "2"));
										mGallery.setmSideBuffer(adData.size());
										mGallery.setFlowIndicator(mIndicator);
										mGallery.setTimeSpan(4500);
										mGallery.setSelection(3000);
										mGallery.startAutoFlowTimer();
									}
								} else {
									// A failed status leaves the banner as it was and only shows a
									// message.
									ToastUtil.showMessage(activity, "加载广告数据失败！");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						public void onError(Call call, Response response,
								Exception e) {
							super.onError(call, response, e);
							ToastUtil.showMessage(activity, "网络异常！");
						}
					});
		} else {
			// Unlike the list request, no dialog is shown here, only a short message.
			ToastUtil.showMessage(activity, "网络出现异常，请连接网络！");
		}
	}

	// 按钮返回事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the page through activityFinish and returns true, so the default
		// back handling does not run. Other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
