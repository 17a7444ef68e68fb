/*
 * Loads one published entry by the id passed in the launching intent, shows it, and offers an edit
 * screen for it. initData reads the id, and initView binds the views that initCodeLogic and
 * getDetailData then need. getDetailData posts the id and fills the title, date, like count, note
 * and image grid from the JSON reply, then rewrites links in the note as ZZURLSpan. Tapping a grid
 * image opens it in ShowImageActivity. When the edit screen returns RESULT_OK for request 1, the
 * entry is reloaded and isChange is set, so leaving by button or back key calls
 * activityFinishForResult instead of activityFinish.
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

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.CaseImageAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.GridViewUtil;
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

public class AddDetailTwoActivity extends SuperActivity
{
    /**
     * Set from the "id" extra, and null when the intent carries no extras; it is posted as
     * empiricalID and handed on to the edit screen as addId.
     */
    private String                            idStr       = null;
    /**
     * Detail endpoint; every load, first or after an edit, posts to this same path.
     */
    private String                            jysjPath    = MApplication.serverURL + "empirical/empinfo";
    private TextView                          title;
    private LinearLayout                      backBtn;
    private LinearLayout                      gotoBtn;
    private TextView                          gotoTv;
    private TextView                          name;
    private TextView                          time;
    private TextView                          likeCount;
    private TextView                          content;
    private GridViewUtil                      addPhotos;
    /**
     * Rebuilt from scratch on every successful load, so a reload never appends to the previous
     * images.
     */
    private List<Map<String, String>>         photoListData;
    /**
     * Assigned only when the reply has at least one image; photosClick reads its list, and the
     * grid is hidden when no adapter is built.
     */
    private CaseImageAdapter                  pAdapter;
    /**
     * Stays false until the edit screen reports RESULT_OK; it then decides whether leaving reports
     * a result to the caller.
     */
    private boolean                           isChange;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_add_detail_two;
    }


    @Override
    protected void initData()
    {
        super.initData();
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Bundle.getString yields null for a missing key, which leaves idStr null.
            idStr = extras.getString("id");
        }
    }


    @Override
    protected void initView()
    {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
        gotoTv = (TextView) findViewById(R.id.tv_goto);
        name = (TextView) findViewById(R.id.tv_name);
        time = (TextView) findViewById(R.id.tv_time);
        likeCount = (TextView) findViewById(R.id.tv_likeCount);
        content = (TextView) findViewById(R.id.tv_content);
        addPhotos = (GridViewUtil) findViewById(R.id.gv_addPhotos);
    }


    @Override
    protected void initCodeLogic()
    {
        super.initCodeLogic();
        // The header's action button is relabelled to serve as the edit entry point.
        gotoTv.setText("修改");
        title.setText("发布详情");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);
        // Runs after the header setup so the views exist when the reply arrives.
        getDetailData();
    }


    @Override
    protected void setListener()
    {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
        addPhotos.setOnItemClickListener(photosClick);
    }

    private View.OnClickListener mBtnClick = new View.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(View v)
                                          {
                                              switch (v.getId())
                                              {
                                                  case R.id.btn_back:
                                                      // Reports a result only after an edit succeeded, so
                                                      // the caller can refresh just when something
                                                      // changed.
                                                      if (isChange)
                                                      {
                                                          activityFinishForResult(null);
                                                      }
                                                      else
                                                      {
                                                          activityFinish();
                                                      }
                                                      break;
                                                  case R.id.btn_goto:
                                                      Bundle bundle = new Bundle();
                                                      // The edit screen is prefilled with the trimmed text
                                                      // currently on display, not with a fresh copy from
                                                      // the server.
                                                      bundle.putString("addId", idStr);
                                                      bundle.putString("title", name.getText().toString().trim());
                                                      bundle.putString("content", content.getText().toString().trim());
                                                      // Request code 1 is the only code that
                                                      // onActivityResult acts on.
                                                      startActivityForResult(AddTwoChangeActivity.class, bundle, 1);
                                                      overridePendingTransition(R.anim.left_in, R.anim.left_out);
                                                      break;
                                              }
                                          }
                                      };

    private AdapterView.OnItemClickListener photosClick = new AdapterView.OnItemClickListener()
                                            {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                                                {
                                                    Bundle bundle = new Bundle();
                                                    // position indexes the list the grid's adapter
                                                    // shows, so each grid cell maps to its own "url".
                                                    bundle.putString("imagePath", pAdapter.getListData().get(position).get("url"));
                                                    startActivity(ShowImageActivity.class, bundle);
                                                }
                                            };

    private void getDetailData()
    {
        // Without a network only the dialog is shown and the views keep whatever they showed
        // before.
        if (checkNet.checkNet())
        {
            HttpParams params = new HttpParams();
            params.put("empiricalID", idStr);
            OkGo.post(jysjPath).params(params).execute(new JsonCallback<Object>() {
                @Override
                public void onBefore(BaseRequest request)
                {
                    super.onBefore(request);
                }

                @Override
                public void onSuccess(Object t, Call call, Response response)
                {
                    try
                    {
                        // The callback body is untyped. Round-tripping it through Gson gives a
                        // JSONObject whose fields can be read by name. A missing key throws and shows
                        // the load-failed toast.
                        JSONObject object = new JSONObject(new Gson().toJson(t));
                        // Fields are updated only when msg is "ok" and stat is "1"; any other
                        // reply shows the load-failed toast and leaves the views unchanged.
                        if ("ok".equals(object.getString("msg")) && "1".equals(object.getString("stat")))
                        {
                            // getJSONArray throws when "list" is absent, so a reply without it
                            // ends in the catch rather than in the hidden-grid branch.
                            JSONArray imgArray = object.getJSONArray("list");
                            photoListData = new ArrayList<>();
                            String dateTmp = object.getString("createdate");
                            // Keeps at most the first 10 characters, so a 19-character timestamp
                            // shows only its leading 10; a value of 10 characters or fewer is
                            // shown whole.
                            time.setText(dateTmp.length() > 10 ? dateTmp.substring(0, 10) : dateTmp);
                            name.setText(object.getString("title"));
                            content.setText(object.getString("note"));
                            likeCount.setText(object.getString("number"));
                            // An empty "list" array is the case that hides the grid.
                            if (imgArray != null && imgArray.length() > 0)
                            {
                                for (int i = 0; i < imgArray.length(); i++)
                                {
                                    Map<String, String> img = new HashMap<>();
                                    img.put("url", imgArray.getJSONObject(i).getString("url"));
                                    photoListData.add(img);
                                }
                                // A new adapter is built on each load, so the grid shows exactly
                                // the images of the latest reply.
                                pAdapter = new CaseImageAdapter(activity, photoListData);
                                addPhotos.setAdapter(pAdapter);
                                addPhotos.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                addPhotos.setVisibility(View.GONE);
                            }
                            // The text is Spannable only when the TextView stores spans, for
                            // example through autoLink in its layout; otherwise links are left as
                            // they are.
                            CharSequence text = content.getText();
                            if (text instanceof Spannable)
                            {
                                int end = text.length();
                                Spannable sp = (Spannable) content.getText();
                                // The URL spans are collected before the builder clears its
                                // copies, because their bounds are still read from sp below.
                                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                                SpannableStringBuilder style = new SpannableStringBuilder(text);
                                style.clearSpans();// should clear old spans
                                for (URLSpan url : urls)
                                {
                                    ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());
                                    // Offsets come from the original text, and the builder holds
                                    // the same characters, so each new span covers exactly the
                                    // range its URLSpan covered.
                                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                                // Setting the builder replaces the displayed text, so only
                                // ZZURLSpan instances handle link taps from here on.
                                content.setText(style);
                            }
                        }
                        else
                        {
                            // Reached when the server answers but reports a non-ok status.
                            ToastUtil.showMessage(activity, "数据加载失败！");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ToastUtil.showMessage(activity, "数据加载失败！");
                    }
                }
                @Override
                public void onError(Call call, Response response, Exception e)
                {
                    super.onError(call, response, e);
                    // Transport or HTTP failures get a different toast from a bad reply, which
                    // lets the two cases be told apart on screen.
                    ToastUtil.showMessage(activity, "网络异常！");
                }
            });
        }
        else
        {
            // No request is sent in this case.
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 链接点击器
     * 
     * @ClassName: ZZURLSpan
     */
    private class ZZURLSpan extends ClickableSpan
    {
        /**
         * Changed in place on the first click that adds a scheme, so later clicks on the same span
         * find it already present.
         */
        private String mUrl;

        ZZURLSpan(String url)
        {
            mUrl = url;
        }

        @Override
        public void onClick(View widget)
        {
            if ("www".equals(mUrl.subSequence(0, 3)))
            {
                mUrl = "http://" + mUrl;
            }
            Uri uri = Uri.parse(mUrl);
            // ACTION_VIEW lets the system pick an app that handles the parsed link.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed edits leave the screen and isChange untouched.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 1:
                    // Refetches so the screen shows the saved values rather than those it had
                    // before editing.
                    getDetailData();
                    isChange = true;
                    break;
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Mirrors the header back button so both ways of leaving report a change the same way.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (isChange)
            {
                activityFinishForResult(null);
            }
            else
            {
                activityFinish();
            }
        }
        // Consumes the back key by returning true so the default back handling does not run as
        // well; every other key goes to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
