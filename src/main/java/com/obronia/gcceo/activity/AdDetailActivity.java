/*
 * Shows the detail of one ad: it reads the ad ID from the launching intent's extras, posts it as
 * newsID to the news endpoint, and fills a title, a date and a WebView from the JSON reply.
 * initData must store idStr before getDetailData sends it. initCodeLogic configures the WebView
 * that initView bound and then starts the request, so those views must already be bound by then.
 * The back button and the hardware back key both close the screen through activityFinish.
 */
package com.obronia.gcceo.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class AdDetailActivity extends SuperActivity {

	private TextView title;
    private LinearLayout backBtn;

    private TextView detailTitle,detailDate;
    private WebView detailWeb;

    /**网络**/
    private String idStr = null;
    /**
     * Built once when the field is set, by appending the endpoint path to serverURL.
     */
    private String detailPath = MApplication.serverURL + "news/getnews";

    protected int getLayoutId(){
        return R.layout.activity_ad_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle mBundle=getIntent().getExtras();
        if(mBundle != null){
            // If there are no extras, idStr stays null and the request still sends that null as
            // newsID.
            idStr = mBundle.getString("adId");//获取广告ID
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) this.findViewById(R.id.tv_title);
        backBtn = (LinearLayout) this.findViewById(R.id.btn_back);

        detailTitle = (TextView) this.findViewById(R.id.tv_detailTitle);
        detailDate = (TextView) this.findViewById(R.id.tv_detailDate);
        detailWeb = (WebView) this.findViewById(R.id.wv_detailWeb);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();

        title.setText("广告详情");
        backBtn.setVisibility(View.VISIBLE);
        //适应屏幕性能设置
        WebSettings settings = detailWeb.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 将图片调整到适合webView的大小
        settings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        settings.setLoadWithOverviewMode(true);
        // 设置字体大小为最大值
        settings.setTextSize(WebSettings.TextSize.LARGEST);
        detailWeb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 自适应屏幕大小
        //隐藏滚动条
        detailWeb.setVerticalScrollBarEnabled(false);
        detailWeb.setVerticalScrollbarOverlay(false);
        detailWeb.setHorizontalScrollBarEnabled(false);
        detailWeb.setHorizontalScrollbarOverlay(false);
        
        // The request starts only after the WebView settings above are applied, so the loaded
        // content uses them.
        getDetailData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
    }

    private View.OnClickListener mBtnClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_back:
                	activityFinish();
                	break;
                default:
                	break;
            }
        }
    };

    public void getDetailData(){
        // When the check fails, no request is made and the base class's network dialog is shown
        // instead.
        if(checkNet.checkNet()){
            HttpParams params = new HttpParams();
            params.put("newsID", idStr);
            OkGo.post(detailPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                }
                @Override
                public void onSuccess(Object ss, Call call, Response response) {
                   try {
                       // The reply is turned back into JSON text so org.json can read it. A
                       // missing key makes getString throw, and the catch below shows the
                       // load-failed toast.
                       JSONObject jb = new JSONObject(new Gson().toJson(ss));
                       // Both conditions must hold, msg equal to "ok" and stat equal to "1"; any
                       // other pair falls through to the failure toast.
                       if("ok".equals(jb.getString("msg")) && "1".equals(jb.getString("stat"))){
                           detailTitle.setText(jb.getString("title"));
                           String date = jb.getString("createdate");
                           // Only the first 10 characters are kept, so a 19-character date-time
                           // string shows just its date part; strings of 10 characters or fewer
                           // are shown unchanged.
                           detailDate.setText(date.length() > 10 ? date.substring(0,10) : date);
                           // When note holds the literal text "null", the WebView is hidden
                           // instead of being loaded with that text.
                           if("null".equals(jb.getString("note"))){
                               detailWeb.setVisibility(View.GONE);
                           }else {
                               // 将相对附件路径替换为服务器地址
                               String content = jb.getString("note").replace("/attached",MApplication.serverURL + "attached");
                               // The base URL is null, so relative links would not resolve; the
                               // replacement above is what makes the attachment paths absolute.
                               detailWeb.loadDataWithBaseURL(null,content, "text/html", "utf-8",null);
                           }
                       }else{
                           ToastUtil.showMessage(activity,"加载数据失败！");
                       }
                   }catch (Exception e){
                       e.printStackTrace();
                       ToastUtil.showMessage(activity,"加载数据失败！");
                   }
                }
                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    // A transport or HTTP failure gives a different toast from a bad reply, so the
                    // two cases can be told apart.
                    ToastUtil.showMessage(activity,"网络异常！");
                }
             });
        }else{
            dialogUtil.showNetworkDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activityFinish();
                break;
        }
        // Back returns true, so the key is consumed after activityFinish and the default back
        // handling does not run as well; other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
