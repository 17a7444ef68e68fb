/*
 * Lists the posts stored under the preference user id, split into eight categories, with a
 * category icon grid in the list header and a pull-to-refresh list below. initCodeLogic inflates
 * the header, fills the grid and loads category 0. setSortData builds the endpoint for typeId and
 * calls that category's loader. Each loader posts staffID, page size and page number, turns the
 * reply into row maps and hands them to haveDataJudge or noDataJudge, which replace or append
 * myData according to listType. Picking a category, pulling down, or returning RESULT_OK from a
 * detail screen reloads page 1; load-more raises curPage and undoes the raise if the request
 * fails.
 */
package com.obronia.gcceo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.MyAddAdapter;
import com.obronia.gcceo.adapter.WdfbSortAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.GridViewUtil;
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
 * 我的发布Activity
 */
public class MyAddActivity extends SuperActivity {

    /**
     * Category grid inside the list header. It is assigned only in headView, so it stays null
     * until initCodeLogic has run.
     */
    private GridViewUtil sortList;             //发布类别
    /**
     * Holds both the header view and the post rows. Each loader's reply stops its refresh and
     * load-more indicators.
     */
    private RefreshListView myAddList;        //发布列表

    private TextView title;                   //标题
    private LinearLayout backBtn;             //返回按钮

    /**
     * Grid adapter over sortData. It is built in getSortList and given the chosen index through
     * getPos whenever the category changes.
     */
    private WdfbSortAdapter wAdapter;

    /**
     * Index of the chosen category, 0 to 7. The same number indexes sortData for the title, picks
     * the endpoint in setSortData and the loader in getRefreshData, and picks the id key and
     * detail screen in myClick.
     */
    private int typeId = 0;                //分类Id
    /**
     * Tells the merge step what to do with the next reply. 1 clears myData first, 2 appends (load
     * more) and makes failing loaders step curPage back, and 0 is set once a reply has been
     * merged. It starts at 0, so the first load appends to the empty list.
     */
    private int listType;                  //列表类型
    /**
     * Page number sent as currentPage, starting at 1. Example: on page 2, load-more makes it 3; if
     * that request fails it goes back to 2, so the next pull-up asks for page 3 again.
     */
    private int curPage = 1;              //当前页码
    /**
     * Taken from every successful reply's totalPage and compared with curPage in haveDataJudge to
     * switch load-more on or off. It is 0 until the first reply arrives.
     */
    private int totalPage = 0;            //总页数
    /**
     * Sent as showCount with every request, so a full page adds six rows.
     */
    private int pageSize = 6;             //每页显示条目数

    private List<Map<String, String>> sortData;    //发布类别数据
    private List<Map<String, String>> myData = new ArrayList<>();                //发布列表数据

    /**
     * Starts as the bare server URL. setSortData resets it and appends the category path, and
     * getRefreshData reuses whatever it holds at that moment.
     */
    private String myAddPath = MApplication.serverURL;         //我的发布请求地址

    /**
     * Replaced on each category change. myClick reads rows back through its getListData to find
     * the id to pass on.
     */
    private MyAddAdapter mAdapter;                 //我的发布适配器


    @Override
    protected int getLayoutId() {
        // This layout supplies tv_title, btn_back and lv_my_add. The category grid comes from the
        // separate header layout in headView.
        return R.layout.activity_my_add;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();

        // The category grid is not looked up here because it lives in the header layout, which
        // does not exist until headView inflates it.
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        myAddList = (RefreshListView) findViewById(R.id.lv_my_add);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();

        title.setText("我的发布");
        backBtn.setVisibility(View.VISIBLE);
        // Load-more starts enabled before any totalPage is known. The first reply's haveDataJudge
        // or noDataJudge switches it to match the server.
        myAddList.setPullRefreshEnable(true);
        myAddList.setPullLoadEnable(true);
        // headView also assigns sortList, which getSortList needs below. The false argument makes
        // the header unselectable. Because of the header, list positions count one more view ahead
        // of the data rows.
        myAddList.addHeaderView(headView(), null, false);

        // myData is the one list every adapter here is built on. It is only changed in place
        // (clear, addAll), so the adapter keeps seeing the same list.
        mAdapter = new MyAddAdapter(activity, myData, typeId);
        // After the adapter is set, getSortList fills the grid and sets the title.
        // setSortData(typeId), with typeId still 0, then appends post/postlist and calls
        // getGwzpData. Since listType is still 0, the first page is appended to the empty myData.
        myAddList.setAdapter(mAdapter);


        //得到类别列表
        getSortList();
        //请求我的发布列表信息
        setSortData(typeId);
    }

    @Override
    protected void setListener() {
        super.setListener();

        backBtn.setOnClickListener(mBtnClick);
        // sortList is assigned only by headView from initCodeLogic, so this registration needs
        // initCodeLogic to have run first.
        sortList.setOnItemClickListener(sortsClick);
        myAddList.setOnItemClickListener(myClick);
        // Pull-down re-requests page 1 and pull-up requests the next page. Both go to the endpoint
        // setSortData last built.
        myAddList.setonRefreshListener(mRefreshLoad);
    }

    /**
     * 自定义点击事件
     */
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back button is registered with this listener. Any other id falls through to
            // default and does nothing.
            switch (v.getId()) {
                case R.id.btn_back:
                    // Same exit the hardware back key takes in onKeyDown.
                    activityFinish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 分类列表的点击事件
     */
    private AdapterView.OnItemClickListener sortsClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Page 1 with listType 1 makes the first reply for the new category clear the old
            // category's rows instead of appending to them.
            curPage = 1;
            listType = 1;

            // The grid's row id is used directly as the category index for sortData, setSortData,
            // getRefreshData and myClick. Only 0 to 7 have an entry.
            typeId = (int) id;
            // The adapter is told the new index and then asked to redraw, so the grid reflects the
            // pick.
            wAdapter.getPos(typeId);
            wAdapter.notifyDataSetChanged();                                     //更新适配器数据

            // The adapter binds rows by the category it was built with, so build it anew.
            mAdapter = new MyAddAdapter(activity, myData, typeId);
            myAddList.setAdapter(mAdapter);

            // sortData.get throws IndexOutOfBoundsException if the id is outside 0 to 7, before
            // any request is sent.
            title.setText(sortData.get(typeId).get("name"));                 //改变标题
            // Rebuilds myAddPath for the new category before loading, so later refreshes and
            // load-more requests hit the new endpoint.
            setSortData(typeId);                                                 //请求当前分类下的数据信息
        }
    };

    /**
     * 列表刷新与加载事件
     */
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            // Refresh goes back to page 1. Through listType 1, the reply replaces every row,
            // including rows appended by earlier load-more requests.
            curPage = 1;
            listType = 1;
            //重新加载当前的分类数据
            getRefreshData();
        }

        @Override
        public void onLoadMore() {
            // curPage is raised before the request. The loaders step it back when listType is 2
            // and the request fails, so a failed page is not skipped.
            curPage++;
            listType = 2;
            //重新加载当前的分类数据
            getRefreshData();
        }
    };

    /**
     * my Add list 的点击事件
     */
    private AdapterView.OnItemClickListener myClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The detail screen gets typeId plus the row's own id. The id is read under the key
            // that this category's loader stored it under.
            Bundle bundle = new Bundle();
            bundle.putInt("typeId", typeId);

            // Categories 0 to 3 open AddDetailOneActivity, 4 opens AddDetailTwoActivity, and 5 to
            // 7 open AddDetailThreeActivity. All use request code 1, which onActivityResult
            // answers with a reload of page 1.
            switch (typeId) {
                case 0:
                    // The row id, not the position, indexes the adapter's list, because the
                    // position would also count the header view added in initCodeLogic. postID is
                    // present only because getGwzpData stores it in every row.
                    String postId = mAdapter.getListData().get((int) id).get("postID");
                    bundle.putString("id", postId);
                    startActivityForResult(AddDetailOneActivity.class, bundle, 1);
                    break;
                case 1:
                    String candiId = mAdapter.getListData().get((int) id).get("candiID");
                    bundle.putString("id", candiId);
                    startActivityForResult(AddDetailOneActivity.class, bundle, 1);
                    break;
                case 2:
                    String stuffId = mAdapter.getListData().get((int) id).get("stuffID");
                    bundle.putString("id", stuffId);
                    startActivityForResult(AddDetailOneActivity.class, bundle, 1);
                    break;
                case 3:
                    String engineId = mAdapter.getListData().get((int) id).get("engineID");
                    bundle.putString("id", engineId);
                    startActivityForResult(AddDetailOneActivity.class, bundle, 1);
                    break;
                case 4:
                    String empiricalId = mAdapter.getListData().get((int) id).get("empiricalID");
                    bundle.putString("id", empiricalId);
                    // Category 4 rows come from getJysjData, which stores empiricalID.
                    startActivityForResult(AddDetailTwoActivity.class, bundle, 1);
                    break;
                case 5:
                    String costId = mAdapter.getListData().get((int) id).get("costID");
                    bundle.putString("id", costId);
                    // costID is stored by getZjzxData. Categories 5 to 7 share the third detail
                    // screen.
                    startActivityForResult(AddDetailThreeActivity.class, bundle, 1);
                    break;
                case 6:
                    String companyId = mAdapter.getListData().get((int) id).get("companyID");
                    bundle.putString("id", companyId);
                    startActivityForResult(AddDetailThreeActivity.class, bundle, 1);
                    break;
                case 7:
                    String corpsId = mAdapter.getListData().get((int) id).get("corpsID");
                    bundle.putString("id", corpsId);
                    startActivityForResult(AddDetailThreeActivity.class, bundle, 1);
                    break;
                default:
                    break;
            }
            // Runs after every case, including default, where no screen is started.
            MyAddActivity.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);     //设置切换动画
        }
    };

    /**
     * ListView的Head View
     */
    private View headView() {
        // Header layout that holds the category grid. It is returned to initCodeLogic and added to
        // the list there.
        View myAddView = LayoutInflater.from(activity).inflate(R.layout.view_listview_head_my_add, null);

        // This is the only assignment of sortList. getSortList and setListener both depend on it.
        sortList = (GridViewUtil) myAddView.findViewById(R.id.gv_add_sort);

        return myAddView;
    }

    /**
     * 得到列表数据
     */
    private void getSortList() {
        // Built fresh on each call. Each entry has ico and icoPressed image addresses for the
        // normal and pressed states and a name from string resources.
        sortData = new ArrayList<>();
        Map<String, String> map1 = new HashMap<>();
        map1.put("ico", "http://www.media.example/fodder/ic_wdfb_gwzp.png");
        map1.put("icoPressed", "http://www.media.example/fodder/ic_wdfb_gwzp_pressed.png");
        // Names come from resources, so the title set from them below follows the device language.
        map1.put("name", getResources().getString(R.string.wdfb_type_gwzp));
        Map<String, String> map2 = new HashMap<>();
        map2.put("ico", "http://www.media.example/fodder/ic_wdfb_jnqz.png");
        map2.put("icoPressed", "http://www.media.example/fodder/ic_wdfb_jnqz_pressed.png");
        map2.put("name", getResources().getString(R.string.wdfb_type_jnqz));
        Map<String, String> map3 = new HashMap<>();
        map3.put("ico", "http://www.media.example/fodder/ic_wdfb_clsc.png");
        map3.put("icoPressed", "http://www.media.example/fodder/ic_wdfb_clsc_pressed.png");
        map3.put("name", getResources().getString(R.string.wdfb_type_clsc));
        Map<String, String> map4 = new HashMap<>();
        map4.put("ico", "http://www.media.example/fodder/ic_wdfb_jxsc.png");
        map4.put("icoPressed", "http://www.media.example/fodder/ic_wdfb_jxsc_pressed.png");
        map4.put("name", getResources().getString(R.string.wdfb_type_jxsc));
        Map<String, String> map5 = new HashMap<>();
        map5.put("ico", "http://www.media.example/fodder/ic_wdfb_jysj.png");
        map5.put("icoPressed", "http://www.media.example/fodder/ic_wdfb_jysj_pressed.png");
        map5.put("name", getResources().getString(R.string.wdfb_type_jysj));
        Map<String, String> map6 = new HashMap<>();
        map6.put("ico", "http://www.media.example/fodder/ic_wdfb_zjzx.png");
        map6.put("icoPressed", "http://www.media.example/fodder/ic_wdfb_zjzx_pressed.png");
        map6.put("name", getResources().getString(R.string.wdfb_type_zjzx));
        Map<String, String> map7 = new HashMap<>();
        map7.put("ico", "http://www.media.example/fodder/ic_wdfb_zmqy.png");
        map7.put("icoPressed", "http://www.media.example/fodder/ic_wdfb_zmqy_pressed.png");
        map7.put("name", getResources().getString(R.string.wdfb_type_zmqy));
        Map<String, String> map8 = new HashMap<>();
        map8.put("ico", "http://www.media.example/fodder/ic_wdfb_zsgd.png");
        map8.put("icoPressed", "http://www.media.example/fodder/ic_wdfb_zsgd_pressed.png");
        map8.put("name", getResources().getString(R.string.wdfb_type_zysg));

        // The order of these adds fixes each category's index. Index 0 must stay the post
        // category, matching case 0 in setSortData, getRefreshData and myClick.
        sortData.add(map1);
        sortData.add(map2);
        sortData.add(map3);
        sortData.add(map4);
        sortData.add(map5);
        sortData.add(map6);
        sortData.add(map7);
        sortData.add(map8);

        // The grid adapter is bound to sortData here, so sortData must be complete before this
        // line.
        wAdapter = new WdfbSortAdapter(activity, sortData);
        sortList.setAdapter(wAdapter);
        // Marks index 0 to match typeId's starting value. sortsClick calls getPos the same way
        // with each new index.
        wAdapter.getPos(0);
        wAdapter.notifyDataSetChanged();                        //更新数据

        // The title starts as the first category's name. sortsClick overwrites it on each pick.
        title.setText(sortData.get(0).get("name"));
    }

    /**
     * 刷新加载当前数据
     */
    private void getRefreshData() {
        // Dispatches on typeId without touching myAddPath, so it relies on setSortData having
        // already built the path for this same typeId. The callers in mRefreshLoad set curPage and
        // listType beforehand.
        switch (typeId) {
            case 0:
                getGwzpData();
                break;
            case 1:
                getJnqzData();
                break;
            case 2:
                getClscData();
                break;
            case 3:
                getJxscData();
                break;
            case 4:
                getJysjData();
                break;
            case 5:
                getZjzxData();
                break;
            case 6:
                getQyData();
                break;
            case 7:
                getZsgdData();
                break;
            // An index outside 0 to 7 sends no request, so no reply arrives to stop the
            // indicators.
            default:
                break;
        }
    }

    /**
     * 设置列表住内容
     */
    private void setSortData(int typeId) {
        // Reset first so the category path replaces the previous one instead of being appended to
        // it. Without the reset, switching from 0 to 1 would give a URL ending in
        // post/postlistcandi/candilist.
        myAddPath = MApplication.serverURL;
        // The parameter shadows the field of the same name. Every caller shown passes the field
        // itself.
        switch (typeId) {
            case 0:
                myAddPath += "post/postlist";
                getGwzpData();
                break;
            case 1:
                myAddPath += "candi/candilist";
                getJnqzData();
                break;
            case 2:
                myAddPath += "stuff/stufflist";
                getClscData();
                break;
            case 3:
                myAddPath += "engine/enginelist";
                getJxscData();
                break;
            case 4:
                myAddPath += "empirical/emplist";
                getJysjData();
                break;
            case 5:
                myAddPath += "cost/costlist";
                getZjzxData();
                break;
            case 6:
                myAddPath += "company/comlist";
                getQyData();
                break;
            case 7:
                myAddPath += "corps/corpslist";
                getZsgdData();
                break;
            // Any other value leaves myAddPath as the bare server URL and sends nothing.
            default:
                break;
        }

    }

    /**
     * 判断有数据时列表的刷新加载
     */
    private void haveDataJudge(List<Map<String, String>> addDatas) {
        // An empty list skips the merge and leaves listType as it was. The loaders send replies
        // with no rows to noDataJudge instead, so this branch normally always runs.
        if (addDatas.size() > 0) {
            // Example: after a refresh (listType 1), six new rows replace all rows. After a
            // load-more (listType 2) they are appended, so page 2 leaves twelve rows with pageSize
            // 6.
            if (1 == listType) {
                myData.clear();
                myData.addAll(addDatas);
                mAdapter.notifyDataSetChanged();
            } else {
                myData.addAll(addDatas);
                mAdapter.notifyDataSetChanged();
            }
            // Marks the reply as merged, so a later failure without a new load-more does not step
            // curPage back.
            listType = 0;
        }

        // Load-more stays on only while curPage is below the last totalPage the
        // server sent. This check also runs when addDatas is empty.
        if (curPage < totalPage) {
            myAddList.setPullLoadEnable(true);
        } else {
            myAddList.setPullLoadEnable(false);
        }
    }

    /**
     * 无数据时列表刷新加载方法
     */
    private void noDataJudge(List<Map<String, String>> addDatas) {
        // Every caller passes the fresh empty list from a reply with no rows. With listType 1 this
        // empties myData; otherwise it adds nothing. Load-more is switched off either way, since
        // there is no later page to ask for.
        myAddList.setPullLoadEnable(false);
        if (1 == listType) {
            myData.clear();
            myData.addAll(addDatas);
            mAdapter.notifyDataSetChanged();
        } else {
            myData.addAll(addDatas);
            mAdapter.notifyDataSetChanged();
        }
        // Reset after the merge, like haveDataJudge, so the next reply needs a new refresh or
        // load-more to set it again.
        listType = 0;
    }

    /**
     * 请求出错方法体
     */
    private void errorDataShow() {
        // Shows the network message and stops both indicators. The onError callers have already
        // stepped curPage back for a failed load-more.
        ToastUtil.showMessage(activity, "网络异常！");
        myAddList.stopRefresh();
        myAddList.stopLoadMore();
        // With listType back at 0, later failures will not step curPage back again until the next
        // load-more sets it to 2.
        listType = 0;
    }

    /**
     * 得到岗位招聘数据列表
     */
    private void getGwzpData() {
        // Without a network the request is skipped and a dialog is shown. Because no callback will
        // run, a pending load-more's page increase is undone right here in the else branch.
        if (checkNet.checkNet()) {

            HttpParams params = new HttpParams();
            // staffID is read from the GCCEO preferences under userId, with an empty string when
            // the key is unset.
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("showCount", pageSize);
            // currentPage and showCount ask for page curPage of pageSize rows. state is sent as
            // "1" by every loader except getJysjData.
            params.put("currentPage", curPage);
            params.put("state", "1");

            // For this loader myAddPath holds post/postlist, set by setSortData for typeId 0. The
            // reply arrives in onSuccess or onError.
            OkGo.post(myAddPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {

                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            // Gson serializes the reply object back to JSON text so org.json can
                            // read it. A parse error, a missing key or a wrong type lands in the
                            // catch block.
                            try {
                                //成功返回的原始json串，可打印日志查看
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                // Both indicators stop before the status check, so they also stop
                                // on failure replies.
                                myAddList.stopRefresh();
                                myAddList.stopLoadMore();
                                // Success needs msg "ok" and stat "1". get returns the raw value,
                                // so a stat that is not a JSON string never matches here, while
                                // the getString loaders compare its text form.
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {

                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<Map<String, String>> addDatas = new ArrayList<>();

                                    // totalPage is stored before the list is checked, so even an
                                    // empty page updates the load-more limit used later.
                                    totalPage = jsonObject.getInt("totalPage");

                                    // An empty or absent list goes to the else branch with a
                                    // toast. A non-empty one is parsed row by row.
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            // Each row keeps postID, the key myClick reads for
                                            // category 0. getString throws on any missing field,
                                            // which sends the whole reply into the catch block
                                            // with no rows added.
                                            map.put("postID", jsonArray.getJSONObject(i).getString("postID"));
                                            map.put("paymon", jsonArray.getJSONObject(i).getString("paymon"));
                                            map.put("bala", jsonArray.getJSONObject(i).getString("bala"));
                                            map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                            map.put("y", jsonArray.getJSONObject(i).getString("y"));
                                            map.put("x", jsonArray.getJSONObject(i).getString("x"));
                                            map.put("follownum", jsonArray.getJSONObject(i).getString("follownum"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            addDatas.add(map);
                                        }
                                        // All rows of the page are merged at once, after the loop,
                                        // so a failure in any row leaves myData untouched.
                                        haveDataJudge(addDatas);
                                    } else {
                                        ToastUtil.showMessage(activity, "暂无岗位招聘数据！");
                                        // addDatas is still empty here, so noDataJudge only clears
                                        // the list or leaves it, and switches load-more off.
                                        noDataJudge(addDatas);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    // A failure status keeps the old rows. Only a load-more page
                                    // number is undone; listType is left as it was.
                                    if (2 == listType) curPage--;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parse failure undoes a load-more page increase the same way.
                                // The exception is only printed.
                                if (2 == listType) curPage--;
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // The undo must come before errorDataShow, because that method resets
                            // listType to 0 and the check would then never match.
                            if (2 == listType) curPage--;
                            errorDataShow();
                        }
                    });
        } else {
            // No callback will run on this path, so this is the only place a load-more page
            // increase is undone.
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    /**
     * 得到技能求职数据列表
     */
    private void getJnqzData() {
        // Same request, status check and merge flow as getGwzpData, against candi/candilist as set
        // by setSortData for typeId 1.
        if (checkNet.checkNet()) {

            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("showCount", pageSize);
            params.put("currentPage", curPage);
            params.put("state", "1");

            OkGo.post(myAddPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                //成功返回的原始json串，可打印日志查看
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                myAddList.stopRefresh();
                                myAddList.stopLoadMore();
                                // Compares with get, like getGwzpData, so msg and stat must arrive
                                // as JSON strings.
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {

                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<Map<String, String>> addDatas = new ArrayList<>();

                                    // Updated before the list check, so an empty page still
                                    // changes the load-more limit.
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("paymon", jsonArray.getJSONObject(i).getString("paymon"));
                                            map.put("bala", jsonArray.getJSONObject(i).getString("bala"));
                                            map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                            // candiID is the key myClick's case 1 reads. A row
                                            // without it sends the whole reply to the catch block.
                                            map.put("candiID", jsonArray.getJSONObject(i).getString("candiID"));
                                            map.put("x", jsonArray.getJSONObject(i).getString("x"));
                                            map.put("y", jsonArray.getJSONObject(i).getString("y"));
                                            map.put("follownum", jsonArray.getJSONObject(i).getString("follownum"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            addDatas.add(map);
                                        }

                                        haveDataJudge(addDatas);
                                    } else {
                                        // The empty list then clears or keeps the rows according
                                        // to listType.
                                        ToastUtil.showMessage(activity, "暂无技能求职数据！");
                                        noDataJudge(addDatas);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    // Only a load-more page number is undone; the existing rows
                                    // stay.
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
                            // Undone before errorDataShow resets listType.
                            if (2 == listType) curPage--;
                            errorDataShow();
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            // No callback runs without a network, so the undo happens here.
            if (2 == listType) curPage--;
        }
    }

    /**
     * 得到材料商城数据列表
     */
    private void getClscData() {
        // Same flow as getGwzpData, against stuff/stufflist for typeId 2. Rows additionally carry
        // a type field.
        if (checkNet.checkNet()) {

            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("showCount", pageSize);
            params.put("currentPage", curPage);
            params.put("state", "1");

            OkGo.post(myAddPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {

                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                //成功返回的原始json串，可打印日志查看
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                myAddList.stopRefresh();
                                myAddList.stopLoadMore();
                                // getString converts msg and stat to text before comparing, and
                                // throws into the catch block if either key is missing.
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<Map<String, String>> addDatas = new ArrayList<>();
                                    // Stored before the list check, as in the other loaders.
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("paymon", jsonArray.getJSONObject(i).getString("paymon"));
                                            map.put("bala", jsonArray.getJSONObject(i).getString("bala"));
                                            map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                            map.put("type", jsonArray.getJSONObject(i).getString("type"));
                                            // stuffID is the key myClick's case 2 passes to the
                                            // detail screen.
                                            map.put("stuffID", jsonArray.getJSONObject(i).getString("stuffID"));
                                            map.put("y", jsonArray.getJSONObject(i).getString("y"));
                                            map.put("x", jsonArray.getJSONObject(i).getString("x"));
                                            map.put("follownum", jsonArray.getJSONObject(i).getString("follownum"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            addDatas.add(map);
                                        }
                                        haveDataJudge(addDatas);
                                    } else {
                                        // Reached for an empty or absent list. noDataJudge
                                        // switches load-more off.
                                        ToastUtil.showMessage(activity, "暂无材料商城数据！");
                                        noDataJudge(addDatas);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
                                    // A failure status leaves the rows as they were.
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
                            // Undone before errorDataShow resets listType.
                            if (2 == listType) curPage--;
                            errorDataShow();
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            // No callback runs without a network, so the undo happens here.
            if (2 == listType) curPage--;
        }
    }

    /**
     * 得到机械市场数据列表
     */
    private void getJxscData() {
        // Same flow as getGwzpData, against engine/enginelist for typeId 3. Rows carry a type
        // field like getClscData.
        if (checkNet.checkNet()) {

            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("showCount", pageSize);
            params.put("currentPage", curPage);
            params.put("state", "1");

            OkGo.post(myAddPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                //成功返回的原始json串，可打印日志查看
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                myAddList.stopRefresh();
                                myAddList.stopLoadMore();
                                // getString compares the text forms of msg and stat; a missing key
                                // goes to the catch block.
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<Map<String, String>> addDatas = new ArrayList<>();
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("paymon", jsonArray.getJSONObject(i).getString("paymon"));
                                            map.put("bala", jsonArray.getJSONObject(i).getString("bala"));
                                            // engineID is the key myClick's case 3 passes on.
                                            map.put("engineID", jsonArray.getJSONObject(i).getString("engineID"));
                                            map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                            map.put("type", jsonArray.getJSONObject(i).getString("type"));
                                            map.put("x", jsonArray.getJSONObject(i).getString("x"));
                                            map.put("y", jsonArray.getJSONObject(i).getString("y"));
                                            map.put("follownum", jsonArray.getJSONObject(i).getString("follownum"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            addDatas.add(map);
                                        }
                                        haveDataJudge(addDatas);
                                    } else {
                                        // Reached for an empty or absent list. noDataJudge
                                        // switches load-more off.
                                        ToastUtil.showMessage(activity, "暂无机械租聘数据！");
                                        noDataJudge(addDatas);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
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
                            // Undone before errorDataShow resets listType.
                            if (2 == listType) curPage--;
                            errorDataShow();
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            // No callback runs without a network, so the undo happens here.
            if (2 == listType) curPage--;
        }
    }

    /**
     * 得到技术研究数据列表
     */
    private void getJysjData() {
        // Sends no state field, unlike the other seven loaders. Otherwise it follows getGwzpData
        // against empirical/emplist for typeId 4.
        if (checkNet.checkNet()) {

            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("showCount", pageSize);
            params.put("currentPage", curPage);

            OkGo.post(myAddPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                //成功返回的原始json串，可打印日志查看
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                myAddList.stopRefresh();
                                myAddList.stopLoadMore();
                                // Compares with get, so msg and stat must arrive as JSON strings.
                                if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<Map<String, String>> addDatas = new ArrayList<>();
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            // Rows hold title, note, name, url, createdate, number
                                            // and empiricalID, with no paymon, x, y or follownum
                                            // fields in this category.
                                            map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                            map.put("note", jsonArray.getJSONObject(i).getString("note"));
                                            map.put("name", jsonArray.getJSONObject(i).getString("name"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            map.put("createdate", jsonArray.getJSONObject(i).getString("createdate"));
                                            map.put("number", jsonArray.getJSONObject(i).getString("number"));
                                            // empiricalID is the key myClick's case 4 passes to
                                            // AddDetailTwoActivity.
                                            map.put("empiricalID", jsonArray.getJSONObject(i).getString("empiricalID"));
                                            map.put("number", jsonArray.getJSONObject(i).getString("number"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            addDatas.add(map);
                                        }
                                        haveDataJudge(addDatas);
                                    } else {
                                        // Reached for an empty or absent list. noDataJudge
                                        // switches load-more off.
                                        ToastUtil.showMessage(activity, "暂无技术文献！");
                                        noDataJudge(addDatas);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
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
                            // Undone before errorDataShow resets listType.
                            if (2 == listType) curPage--;
                            errorDataShow();
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            // No callback runs without a network, so the undo happens here.
            if (2 == listType) curPage--;
        }
    }

    /**
     * 得到造价咨询数据列表
     */
    private void getZjzxData() {
        // Same flow as getGwzpData, against cost/costlist for typeId 5.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("showCount", pageSize);
            params.put("currentPage", curPage);
            params.put("state", "1");

            OkGo.post(myAddPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                //成功返回的原始json串，可打印日志查看
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                myAddList.stopRefresh();
                                myAddList.stopLoadMore();
                                // getString compares the text forms of msg and stat; a missing key
                                // goes to the catch block.
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<Map<String, String>> addDatas = new ArrayList<>();
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            // costID is the key myClick's case 5 passes to
                                            // AddDetailThreeActivity. Rows also carry a name
                                            // field.
                                            map.put("costID", jsonArray.getJSONObject(i).getString("costID"));
                                            map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                            map.put("paymon", jsonArray.getJSONObject(i).getString("paymon"));
                                            map.put("name", jsonArray.getJSONObject(i).getString("name"));
                                            map.put("x", jsonArray.getJSONObject(i).getString("x"));
                                            map.put("y", jsonArray.getJSONObject(i).getString("y"));
                                            map.put("follownum", jsonArray.getJSONObject(i).getString("follownum"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            addDatas.add(map);
                                        }
                                        haveDataJudge(addDatas);
                                    } else {
                                        // Reached for an empty or absent list. noDataJudge
                                        // switches load-more off.
                                        ToastUtil.showMessage(activity, "暂无造价师数据！");
                                        noDataJudge(addDatas);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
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
                            // Undone before errorDataShow resets listType.
                            if (2 == listType) curPage--;
                            errorDataShow();
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            // No callback runs without a network, so the undo happens here.
            if (2 == listType) curPage--;
        }
    }

    /**
     * 得到企业数据列表
     */
    private void getQyData() {
        // Same flow as getGwzpData, against company/comlist for typeId 6.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("showCount", pageSize);
            params.put("currentPage", curPage);
            params.put("state", "1");

            OkGo.post(myAddPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                //成功返回的原始json串，可打印日志查看
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                myAddList.stopRefresh();
                                myAddList.stopLoadMore();
                                // getString compares the text forms of msg and stat; a missing key
                                // goes to the catch block.
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<Map<String, String>> addDatas = new ArrayList<>();
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            // companyID is the key myClick's case 6 passes on.
                                            map.put("companyID", jsonArray.getJSONObject(i).getString("companyID"));
                                            map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                            map.put("paymon", jsonArray.getJSONObject(i).getString("paymon"));
                                            map.put("name", jsonArray.getJSONObject(i).getString("name"));
                                            // regionID is read only in this category. A reply
                                            // without it fails in the catch block like any other
                                            // missing field.
                                            map.put("regionID", jsonArray.getJSONObject(i).getString("regionID"));
                                            map.put("x", jsonArray.getJSONObject(i).getString("x"));
                                            map.put("y", jsonArray.getJSONObject(i).getString("y"));
                                            map.put("follownum", jsonArray.getJSONObject(i).getString("follownum"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            addDatas.add(map);
                                        }
                                        haveDataJudge(addDatas);
                                    } else {
                                        // Reached for an empty or absent list. noDataJudge
                                        // switches load-more off.
                                        ToastUtil.showMessage(activity, "暂无企业数据！");
                                        noDataJudge(addDatas);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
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
                            // Undone before errorDataShow resets listType.
                            if (2 == listType) curPage--;
                            errorDataShow();
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            // No callback runs without a network, so the undo happens here.
            if (2 == listType) curPage--;
        }
    }

    /**
     * 得到建筑队数据列表
     */
    private void getZsgdData() {
        // Same flow as getGwzpData, against corps/corpslist for typeId 7.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("showCount", pageSize);
            params.put("currentPage", curPage);
            params.put("state", "1");

            OkGo.post(myAddPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                //成功返回的原始json串，可打印日志查看
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                myAddList.stopRefresh();
                                myAddList.stopLoadMore();
                                // getString compares the text forms of msg and stat; a missing key
                                // goes to the catch block.
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    List<Map<String, String>> addDatas = new ArrayList<>();
                                    totalPage = jsonObject.getInt("totalPage");
                                    if (null != jsonArray && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> map = new HashMap<>();
                                            // corpsID is the key myClick's case 7 passes to
                                            // AddDetailThreeActivity.
                                            map.put("corpsID", jsonArray.getJSONObject(i).getString("corpsID"));
                                            map.put("title", jsonArray.getJSONObject(i).getString("title"));
                                            map.put("paymon", jsonArray.getJSONObject(i).getString("paymon"));
                                            map.put("name", jsonArray.getJSONObject(i).getString("name"));
                                            map.put("x", jsonArray.getJSONObject(i).getString("x"));
                                            map.put("y", jsonArray.getJSONObject(i).getString("y"));
                                            map.put("follownum", jsonArray.getJSONObject(i).getString("follownum"));
                                            map.put("url", jsonArray.getJSONObject(i).getString("url"));
                                            addDatas.add(map);
                                        }
                                        haveDataJudge(addDatas);
                                    } else {
                                        // Reached for an empty or absent list. noDataJudge
                                        // switches load-more off.
                                        ToastUtil.showMessage(activity, "暂无施工队数据！");
                                        noDataJudge(addDatas);
                                    }
                                } else {
                                    ToastUtil.showMessage(activity, "加载数据失败！");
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
                            // Undone before errorDataShow resets listType.
                            if (2 == listType) curPage--;
                            errorDataShow();
                        }
                    });
        } else {
            dialogUtil.showNetworkDialog();
            // No callback runs without a network, so the undo happens here.
            if (2 == listType) curPage--;
        }
    }

    /**
     * Activity之间传递数据后的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to request code 1 from the detail screens triggers a reload.
        // setSortData rebuilds the path for the current typeId and requests page 1 again, which
        // replaces the rows.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    curPage = 1;
                    listType = 1;
                    //重新加载当前的分类数据
                    setSortData(typeId);
                    break;
                // Other request codes are ignored, and this class starts detail screens only with
                // code 1. Any result other than RESULT_OK, such as backing out of the detail
                // screen, leaves the list as it is.
                default:
                    break;
            }
        }
    }

    /**
     * 退出方法
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen through activityFinish, the same call the title-bar back
        // button uses.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Returns true for the back key, so the event is consumed and the default back handling
        // does not also run. Other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
