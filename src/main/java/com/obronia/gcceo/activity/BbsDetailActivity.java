/*
 * Shows one forum post with its comments. The post id, poster avatar URL and poster name come from
 * the intent extras. getDetailData posts the id and a page number to the detail endpoint, fills a
 * list header with the post's title, text, counts, date and photo grid, and puts the comment rows
 * into msgListData behind BbsDetailAdapter. Pull-to-refresh, load-more, a successful like and a
 * return from the comment screen all call getDetailData again. curPage and listType are the shared
 * state that tell the response handler whether to replace or append rows and whether to roll back
 * a page on failure.
 */
package com.obronia.gcceo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.BbsDetailAdapter;
import com.obronia.gcceo.adapter.CaseImageAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.GridViewUtil;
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

public class BbsDetailActivity extends SuperActivity {
    // 标题部分
    private TextView title;
    private LinearLayout backBtn;

    // 详情及评论部分
    private RefreshListView msgList; // 数据
    private BbsDetailAdapter bbsAdapter; // 适配
    private ImageView bbsLike; // 点赞图片
    private ImageView bbsShare; // 分享图片
    private TextView bbsMsg; // 评论按钮

    private ImageView addUserIco; // 发贴人头像
    private TextView addUserName; // 发帖人姓名
    private TextView addTitle; // 发帖主题
    private TextView addContent; // 发帖内容
    private GridViewUtil addPhotos; // 发帖图片
    private TextView addTime; // 发帖时间
    private TextView bbsLikeTv; // 点赞统计
    private TextView bbsMsgTv; // 评论统计

    // 变量
    private String idStr = null; // 传接ID
    /**
     * This name and icoStr come only from the extras, never from the response, so the header shows
     * what the caller passed.
     */
    private String userStr = null; // 发贴人姓名
    private String icoStr = null; // 发贴人头像
    /**
     * Set true only after the like endpoint reports success; it blocks further like requests for
     * this activity instance only.
     */
    private boolean isLike = false; //是否点赞
    private DisplayImageOptions options; // 头像显示设置
    private int curPage = 1; // 当前页
    private int totalPage = 0; // 总页数
    private int pageSize = 6; // 每页显示数
    /**
     * Starts at 0, so the first load appends to the empty list; the handler sets it back to 0
     * after it has applied a comment page.
     */
    private int listType; // 0：初始化数据，1刷新，2加载更多
    /**
     * This same list instance is handed to BbsDetailAdapter, so responses change it in place with
     * clear/addAll instead of replacing it. It is created in the constructor so it exists before
     * initCodeLogic builds the adapter.
     */
    private List<Map<String, String>> msgListData; // 评论数据
    private List<Map<String, String>> photoListData; // 帖子图片数据
    private CaseImageAdapter pAdapter;

    // 接口
    private String bbsDetailPath = MApplication.serverURL + "syspos/sysinfo"; // 论坛 - 详情 - 分享 - 评论
    private String bbsLikePath = MApplication.serverURL + "syspos/addnum"; // 论坛 - 点赞

    public BbsDetailActivity() {
        msgListData = new ArrayList<>();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bbs_detail;
    }

    @Override
    protected void initData() {
        super.initData();

        // Without extras all three fields stay null, and the header then shows an empty name and
        // the placeholder avatar.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            idStr = bundle.getString("id");
            icoStr = bundle.getString("ico");
            userStr = bundle.getString("name");
        }

        // 头像部分
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.user_nodata_bg) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.user_nodata_bg)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.user_nodata_bg) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .displayer(new RoundedBitmapDisplayer(180)) // 设置成圆角图片
                .build(); // 构建完成
    }

    @Override
    protected void initView() {
        super.initView();

        // 标题部分
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        msgList = (RefreshListView) findViewById(R.id.lv_bbsMsg);
        bbsLike = (ImageView) findViewById(R.id.iv_bbsLike);
        bbsShare = (ImageView) findViewById(R.id.iv_bbsShare);
        bbsMsg = (TextView) findViewById(R.id.tv_bbsMsg);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();

        // 标题部分
        title.setText("论坛详情");
        backBtn.setVisibility(View.VISIBLE);

        // 设置刷新和加载更多
        msgList.setPullRefreshEnable(true);
        msgList.setPullLoadEnable(true);

        // headView() assigns every header field that the success handler and setListener use, so
        // it must run before either. The false flag makes the header row not selectable.
        msgList.addHeaderView(headView(), null, false);
        bbsAdapter = new BbsDetailAdapter(activity, msgListData);
        msgList.setAdapter(bbsAdapter);

        //请求数据
        getDetailData();

    }

    @Override
    protected void setListener() {
        super.setListener();

        backBtn.setOnClickListener(mBtnClick);
        bbsLike.setOnClickListener(mBtnClick);
        bbsShare.setOnClickListener(mBtnClick);
        bbsMsg.setOnClickListener(mBtnClick);
        msgList.setonRefreshListener(mRefreshLoad);
        // addPhotos is only assigned inside headView(), so this relies on initCodeLogic having run
        // before setListener.
        addPhotos.setOnItemClickListener(photosClick);
    }

    // 点击事件
    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 返回键
                case R.id.btn_back:
                    activityFinish();
                    break;
                // 点赞
                case R.id.iv_bbsLike:
                    // Only the in-memory flag is checked here; a new instance of this screen
                    // allows another request.
                    if(isLike){
                        ToastUtil.showMessage(activity, "您已对该帖子点赞，无需重复点赞！");
                    }else{
                        putLikeMsg();
                    }
                    break;
                case R.id.iv_bbsShare:
                    showShare();
                    break;
                case R.id.tv_bbsMsg:
                    Bundle bundle = new Bundle();
                    bundle.putString("id", idStr);
                    // Request code 1 is the one onActivityResult reacts to by reloading page 1.
                    startActivityForResult(BbsMsgActivity.class, bundle, 1);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
            }
        }
    };

    // 帖子图片点击事件
    private AdapterView.OnItemClickListener photosClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            // The position indexes photoListData, the same list the grid adapter was built from,
            // so the rows line up one to one.
            bundle.putString("imagePath", photoListData.get(position).get("url"));
            startActivity(ShowImageActivity.class, bundle);
        }
    };

    // 刷新加载监听
    private RefreshListViewListener mRefreshLoad = new RefreshListViewListener() {
        @Override
        public void onRefresh() {
            // A refresh always goes back to page 1, and listType 1 makes the handler clear the old
            // rows before adding new ones.
            curPage = 1;
            listType = 1; // 1刷新
            getDetailData();
        }

        @Override
        public void onLoadMore() {
            // The page is advanced before the request. Every failure path undoes this while
            // listType is 2: from page 2 a load-more asks for 3, and a failure sets it back to 2
            // so the next pull retries page 3.
            curPage ++;
            listType = 2; // 2加载更多
            getDetailData();
        }
    };

    // 列表头部（帖子详情）
    private View headView(){
        // Binds the header widgets to fields that getDetailData's success handler fills on each
        // response.
        View bbsView =  LayoutInflater.from(activity).inflate(R.layout.view_head_bbs_detail, null);
        addUserIco = (ImageView) bbsView.findViewById(R.id.iv_addUserIco);
        addUserName = (TextView) bbsView.findViewById(R.id.tv_addUserName);
        addTitle = (TextView) bbsView.findViewById(R.id.tv_addTitle);
        addContent = (TextView) bbsView.findViewById(R.id.tv_addContent);
        addPhotos = (GridViewUtil) bbsView.findViewById(R.id.gv_addPhotos);
        addTime = (TextView) bbsView.findViewById(R.id.tv_addTime);
        bbsLikeTv = (TextView) bbsView.findViewById(R.id.tv_bbsLike);
        bbsMsgTv = (TextView) bbsView.findViewById(R.id.tv_bbsMsg);
        return bbsView;
    }

    // 分享
    private void showShare() {
        // The title, text, image and link are constant strings, so the shared content does not
        // carry this post's id.
        ShareSDK.initSDK(activity);
        OnekeyShare oks = new OnekeyShare();

        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // 标题
        oks.setTitle("工程CEO - 您的贴身业务员");
        // 分享文本
        oks.setText("http://app.qq.com/#id=detail&appid=APP_ID");
        // 分享图片的url地址
        oks.setImageUrl("http://www.sample.example/share_icon.png");
        // 分享链接
        oks.setUrl("http://app.qq.com/#id=detail&appid=APP_ID");

        // 启动分享GUI
        oks.show(activity);
    }

    // 接口请求数据
    private void getDetailData() {
        // When offline no request is sent: the network dialog is shown and a pending load-more
        // page is rolled back.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("sysposID", idStr);
            params.put("currentPage", curPage);
            params.put("showCount", pageSize);

            OkGo.post(bbsDetailPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);

                }

                @Override
                public void onSuccess(Object responseData, Call call, Response response) {
                    //处理数据
                    try {
                        // The callback delivers an untyped object, so it is serialized back to
                        // JSON by Gson and parsed by org.json to read fields by key. A missing key
                        // throws and lands in the catch below.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                        msgList.stopRefresh();
                        msgList.stopLoadMore();

                        // Success needs both msg "ok" and stat "1"; anything else counts as a
                        // failed load.
                        if("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))){

                            // list 分享图片列表 | list1 评论数据
                            JSONArray msgArray = jsonObject.getJSONArray("list1");
                            JSONArray photoArray = jsonObject.getJSONArray("list");
                            List<Map<String, String>> msgDatas = new ArrayList<Map<String, String>>();
                            // totalPage is read on every response and decides below whether
                            // load-more stays enabled.
                            totalPage = jsonObject.getInt("totalPage");
                            photoListData = new ArrayList<Map<String, String>>();

                            // 设置帖子数据数据
                            ImageLoader.getInstance().displayImage(icoStr, addUserIco, options);
                            addUserName.setText(userStr);
                            addTitle.setText(jsonObject.getString("title"));
                            addContent.setText(jsonObject.getString("note"));
                            bbsLikeTv.setText(jsonObject.getString("number"));
                            bbsMsgTv.setText(jsonObject.getString("tolknumber"));
                            String timeStr = jsonObject.getString("createdate");
                            // Keeps only the first 10 characters, so a "yyyy-MM-dd HH:mm:ss" value
                            // shows as "yyyy-MM-dd"; a shorter string is shown unchanged.
                            addTime.setText(timeStr.length() > 10 ? timeStr.substring(0, 10) : timeStr);

                            // 设置分享图片列表数据
                            if(photoArray != null && photoArray.length() > 0){
                                for (int i = 0; i < photoArray.length(); i++) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("url", photoArray.getJSONObject(i).getString("url"));
                                    photoListData.add(map);
                                }
                                pAdapter = new CaseImageAdapter(activity, photoListData);
                                addPhotos.setAdapter(pAdapter);
                                addPhotos.setVisibility(View.VISIBLE);
                            }else {
                                addPhotos.setVisibility(View.GONE);
                            }

                            //设置评论列表数据
                            if(msgArray != null && msgArray.length() > 0){
                                // Each comment becomes a map with the createdate, note, name and
                                // url keys that BbsDetailAdapter reads.
                                for (int i = 0; i < msgArray.length(); i++) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("createdate", msgArray.getJSONObject(i).getString("createdate")); // 发表时间
                                    map.put("note", msgArray.getJSONObject(i).getString("note")); // 发表评论
                                    map.put("name", msgArray.getJSONObject(i).getString("name")); //姓名
                                    map.put("url", msgArray.getJSONObject(i).getString("url")); // 头像
                                    msgDatas.add(map);
                                }

                                if (msgDatas.size() > 0) {
                                    // listType 1 (refresh) replaces the rows, while 0 (first load)
                                    // and 2 (load-more) append. For example, 6 rows from page 1
                                    // plus a load-more of page 2 gives 12 rows.
                                    if (1 == listType) { // 刷新
                                        msgListData.clear();
                                        msgListData.addAll(msgDatas);
                                        bbsAdapter.notifyDataSetChanged();
                                    } else {
                                        msgListData.addAll(msgDatas);
                                        bbsAdapter.notifyDataSetChanged();
                                    }
                                    listType = 0;
                                }
                                // Pull-to-load stays enabled while the current comment page is
                                // below the server's totalPage.
                                if (curPage < totalPage) {
                                    // With totalPage 3, pages 1 and 2 keep load-more on and page 3
                                    // turns it off.
                                    msgList.setPullLoadEnable(true);
                                } else {
                                    msgList.setPullLoadEnable(false);
                                }
                            }else {
                                // An empty comment page turns load-more off. On a refresh the old
                                // rows are cleared, because an empty list is added after clear;
                                // otherwise the list stays as it was.
                                ToastUtil.showMessage(activity, "暂无该帖子评论数据！");
                                msgList.setPullLoadEnable(false);

                                if (1 == listType) { // 刷新
                                     msgListData.clear();
                                     msgListData.addAll(msgDatas);
                                     bbsAdapter.notifyDataSetChanged();
                                } else {
                                     msgListData.addAll(msgDatas);
                                     bbsAdapter.notifyDataSetChanged();
                                }
                                listType = 0;
                            }
                        }else {
                            ToastUtil.showMessage(activity, "数据加载失败！");
                            // The response was read but rejected, so a load-more page is rolled
                            // back in the same way as a network error.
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
                    // Rolls back the page advanced by onLoadMore before listType is reset below;
                    // the reset must come after this check.
                    if (2 == listType) curPage--;
                    ToastUtil.showMessage(activity, "网络异常！");
                    msgList.stopRefresh();
                    msgList.stopLoadMore();
                    listType = 0;
                }
            });

        } else {
            dialogUtil.showNetworkDialog();
            if (2 == listType) curPage--;
        }
    }

    // 接口提交数据
    private void putLikeMsg() {
        // The endpoint only receives the post id.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("sysposID", idStr);

            OkGo.post(bbsLikePath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The submit dialog is closed in both onSuccess and onError.
                    dialogUtil.showSubmitDialog();
                }

                @Override
                public void onSuccess(Object responseData, Call call, Response response) {
                    //处理数据
                    dialogUtil.closeDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                        if("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))){
                            ToastUtil.showMessage(activity, "该帖子点赞成功");
                            // Reloads page 1 as a refresh, so the header shows the new like count
                            // and the comment list is replaced rather than duplicated.
                            curPage = 1;
                            listType = 1; // 1刷新
                            getDetailData();
                            // This is set after the reload is queued, but the reload does not read
                            // it, so the order has no effect.
                            isLike = true;
                        }else {
                            ToastUtil.showMessage(activity, "该帖子点赞失败！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    dialogUtil.closeDialog();
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });

        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 页面跳转回传值
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return with request code 1, from the comment screen opened by the
        // comment button, reloads page 1 as a refresh. Any other result leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    curPage = 1;
                    listType = 1; // 1刷新
                    getDetailData();
                    break;
                default:
                    break;
            }
        }
    }

    // 返回键响应
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through activityFinish and is consumed by returning true; every other
        // key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
