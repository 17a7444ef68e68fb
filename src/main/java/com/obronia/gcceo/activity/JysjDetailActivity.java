/*
 * Shows one article fetched by the id passed in the launching Intent, and lets the user like it,
 * share it, bookmark it and open its images or embedded links. initData reads the id and initView
 * binds the views; initCodeLogic then calls getDetailData, which needs those views already bound.
 * setListener routes the four button taps through mBtnClick and image taps through photosClick.
 * The three POST requests all send empiricalID and count a reply as success only when msg is "ok"
 * and stat is "1". The name, note and date left in the views by the detail load are reused as the
 * bookmark payload, and isLike blocks repeat likes for the life of this activity instance.
 */
package com.obronia.gcceo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.CaseImageAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.GridViewUtil;
import com.obronia.gcceo.util.PreferencesUtils;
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

public class JysjDetailActivity extends SuperActivity {
    private LinearLayout backBtn, like, share, collect;
    private TextView title, name, time, likeCount, content;
    private GridViewUtil addPhotos;
    /**
     * Stays null when the Intent has no extras or no "id" key, and is then passed unchanged to
     * params.put in every request.
     */
    private String idStr = null;
    // 添加图片
    private List<Map<String, String>> photoListData;// 数据源
    private CaseImageAdapter pAdapter;// Adapter
    /**
     * Set only after a successful like reply and never read back from the server, so a new
     * instance of this screen starts at false again.
     */
    private boolean isLike = false;//是否已经点赞
    /**
     * Endpoint URLs are concatenated from MApplication.serverURL once, when the activity instance
     * is created.
     */
    private String jysjPath = MApplication.serverURL + "empirical/empinfo";//工程经验详情
    private String jysjLikePath = MApplication.serverURL + "empirical/addnum";//点赞
    private String collectPath = MApplication.serverURL + "collect/addcollect";//添加收藏

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jysj_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        //获取上一页传递过来的  id
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            idStr = bundle.getString("id");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        name = (TextView) findViewById(R.id.tv_name);
        time = (TextView) findViewById(R.id.tv_time);
        likeCount = (TextView) findViewById(R.id.tv_likeCount);
        content = (TextView) findViewById(R.id.tv_content);
        addPhotos = (GridViewUtil) findViewById(R.id.gv_addPhotos);
        like = (LinearLayout) findViewById(R.id.ll_like);
        share = (LinearLayout) findViewById(R.id.ll_share);
        collect = (LinearLayout) findViewById(R.id.ll_collect);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        // title is bound in initView, so that hook must have run before this one.
        title.setText("文献详情");
        backBtn.setVisibility(View.VISIBLE);
        // 获取文章详情数据
        getDetailData(true);
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        like.setOnClickListener(mBtnClick);
        share.setOnClickListener(mBtnClick);
        collect.setOnClickListener(mBtnClick);
        addPhotos.setOnItemClickListener(photosClick);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:// 返回
                    activityFinish();
                    break;
                case R.id.ll_share:// 分享
                    showShare();
                    break;
                case R.id.ll_like:// 点赞
                    // After one successful like, further taps only show a toast and send nothing.
                    if (isLike) {
                        ToastUtil.showMessage(activity, "您已对该文章点赞，无需重复点赞！");
                    } else {
                        putLikeMsg();
                    }
                    break;
                case R.id.ll_collect:// 收藏
                    // The bookmark request reads its fields from the views, so it sends whatever
                    // text they hold at tap time, including before the detail load has filled
                    // them.
                    putCollectData();
                    break;
            }
        }
    };
    //图片点击监听
    private AdapterView.OnItemClickListener photosClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            // The "url" value of the tapped image is passed to ShowImageActivity under
            // "imagePath".
            bundle.putString("imagePath", photoListData.get(position).get("url"));
            startActivity(ShowImageActivity.class, bundle);
        }
    };

    private void showShare() {
        // ShareSDK is initialised on every share tap, before the OnekeyShare panel is built and
        // shown.
        ShareSDK.initSDK(activity);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle("工程CEO - 您的贴身业务员");
        // text是分享文本，所有平台都需要这个字段
        oks.setText("http://app.qq.com/#id=detail&appid=YOUR_APP_ID");
        // imageUrl是图片的网络路径，新浪微博、人人网、QQ空间、微信的两个平台、Linked-In支持此字段
        oks.setImageUrl("http://www.app-site.example/app_icon.png");
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl("http://app.qq.com/#id=detail&appid=YOUR_APP_ID");
        // 启动分享GUI
        oks.show(activity);
    }

    //获取后台数据
    private void getDetailData(final boolean showLoading) {
        // Without a network nothing is sent; only the network dialog appears.
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("empiricalID", idStr);

            OkGo.<Object>post(jysjPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                                 @Override
                                 public void onBefore(BaseRequest request) {
                                     super.onBefore(request);
                                     // The first load passes true to show a loading dialog; the
                                     // refresh after a like passes false so the count updates
                                     // quietly.
                                     if (showLoading) {
                                         dialogUtil.showLoadDialog();
                                     }
                                 }

                                 @Override
                                 public void onSuccess(Object o, Call call, Response response) {
                                     dialogUtil.closeDialog();
                                     try {
                                         Gson gson = new Gson();
                                         // The callback yields an untyped Object, so it is written
                                         // back to JSON text with Gson and reparsed as a
                                         // JSONObject to read fields by name.
                                         JSONObject jsonObject = new JSONObject(gson.toJson(o));
                                         // getString throws when msg or stat is absent; that lands
                                         // in the catch below, which only prints the stack trace
                                         // and shows no toast.
                                         if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                             // 图片列表数据
                                             JSONArray photoArray = jsonObject.getJSONArray("list");
                                             photoListData = new ArrayList<>();
                                             String timeStr = jsonObject.getString("createdate");
                                             // Keeps only the first 10 characters of a longer
                                             // value, e.g. a 19-character timestamp shows just its
                                             // first 10 characters; a value of 10 or fewer
                                             // characters is shown whole.
                                             time.setText(timeStr.length() > 10 ? timeStr.substring(0, 10) : timeStr);
                                             name.setText(jsonObject.getString("title"));
                                             content.setText(jsonObject.getString("note"));
                                             // The server's "number" is the like count, so the
                                             // refresh triggered after a like shows the new total.
                                             likeCount.setText(jsonObject.getString("number"));
                                             // An empty array hides the grid; any adapter set by
                                             // an earlier load stays attached but out of view.
                                             if (null != photoArray && photoArray.length() > 0) {
                                                 for (int i = 0; i < photoArray.length(); i++) {
                                                     Map<String, String> map = new HashMap<String, String>();
                                                     map.put("url", photoArray.getJSONObject(i).getString("url"));
                                                     photoListData.add(map);
                                                 }
                                                 pAdapter = new CaseImageAdapter(activity, photoListData);
                                                 addPhotos.setAdapter(pAdapter);
                                                 addPhotos.setVisibility(View.VISIBLE);
                                             } else {
                                                 addPhotos.setVisibility(View.GONE);
                                             }
                                             //获取Textview的文本
                                             CharSequence text = content.getText();
                                             // Runs only when the TextView holds spanned text;
                                             // each URLSpan in it is replaced by a ZZURLSpan over
                                             // the same range so link taps go through
                                             // ZZURLSpan.onClick.
                                             if (text instanceof Spannable) {
                                                 int end = text.length();
                                                 Spannable sp = (Spannable) content.getText();
                                                 URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                                                 // The builder copies both text and spans; clearSpans
                                                 // drops the copied URLSpans so only the new spans
                                                 // remain, while positions are still read from the
                                                 // original sp.
                                                 SpannableStringBuilder style = new SpannableStringBuilder(text);
                                                 style.clearSpans();//should clear old spans
                                                 for (URLSpan url : urls) {
                                                     ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());
                                                     // SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at a
                                                     // span's end extend it, and text inserted at its
                                                     // start stay outside it.
                                                     style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                                 }
                                                 content.setText(style);
                                             }
                                         } else {
                                             // Any other msg or stat, including an error stat,
                                             // ends here with the views left as they were.
                                             ToastUtil.showMessage(activity, "数据加载失败！");
                                         }
                                     } catch (Exception e) {
                                         // The dialog was already closed before parsing, so a
                                         // parse failure leaves no dialog open.
                                         e.printStackTrace();
                                     }
                                 }

                                 @Override
                                 public void onError(Call call, Response response, Exception e) {
                                     super.onError(call, response, e);
                                     // Network or HTTP failure closes the dialog shown in onBefore
                                     // before the toast.
                                     dialogUtil.closeDialog();
                                     ToastUtil.showMessage(activity, "网络异常！");
                                 }
                             }
                    );
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 对文章点赞
     */
    private void putLikeMsg() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            params.put("empiricalID", idStr);

            OkGo.<Object>post(jysjLikePath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                                 @Override
                                 public void onBefore(BaseRequest request) {
                                     super.onBefore(request);
                                     // A submit dialog is shown for the whole like request.
                                     dialogUtil.showSubmitDialog();
                                 }

                                 @Override
                                 public void onSuccess(Object o, Call call, Response response) {
                                     dialogUtil.closeDialog();
                                     try {
                                         Gson gson = new Gson();
                                         JSONObject jsonObject = new JSONObject(gson.toJson(o));
                                         //{"msg":"ok","stat":"1"}
                                         if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                             ToastUtil.showMessage(activity, "该文章点赞成功");
                                             // 获取文章详情数据
                                             getDetailData(false);
                                             isLike = true;
                                         } else {
                                             ToastUtil.showMessage(activity, "该文章点赞失败！");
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
                             }
                    );
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 文章收藏
     */
    private void putCollectData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The staff id saved by the login screen; an empty string is sent when none is stored.
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            params.put("name", name.getText().toString());
            params.put("note", content.getText().toString());
            params.put("createdate", time.getText().toString());
            params.put("empiricalID", idStr);
            // The fixed title and type "0" label what kind of item this bookmark is.
            params.put("title", "技术文献");
            params.put("type", "0");

            OkGo.<Object>post(collectPath)
                    .params(params)
                    .execute(new JsonCallback<Object>() {
                                 @Override
                                 public void onBefore(BaseRequest request) {
                                     super.onBefore(request);
                                     dialogUtil.showSubmitDialog();
                                 }

                                 @Override
                                 public void onSuccess(Object o, Call call, Response response) {
                                     dialogUtil.closeDialog();
                                     try {
                                         Gson gson = new Gson();
                                         JSONObject jsonObject = new JSONObject(gson.toJson(o));
                                         //{"msg":"ok","stat":"1"}
                                         if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                             ToastUtil.showMessage(activity, "该文章收藏成功");
                                             // A successful bookmark also closes this screen.
                                             activityFinish();
                                         } else {
                                             ToastUtil.showMessage(activity, "该文章收藏失败！");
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
                             }
                    );
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {// 按下键盘时
        // Back goes through activityFinish, and returning true consumes the key so the default
        // back handling does not also run; other keys fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下返回键
            activityFinish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces each URLSpan so that a tapped link opens through an ACTION_VIEW Intent after its
     * address is adjusted.
     */
    private class ZZURLSpan extends ClickableSpan {
        private String mUrl;

        ZZURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            if ("www".equals(mUrl.subSequence(0, 3))) {
                mUrl = "http://" + mUrl;
            }
            Uri uri = Uri.parse(mUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
