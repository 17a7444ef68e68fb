/*
 * Shows a fixed grid of five ad categories and opens AdBuyActivity for the one tapped, passing its
 * icon URL, name and type code in a bundle. getAdData builds the list in code, with no network
 * request, and attaches an AdAdapter to the grid. The item listener reads the category back from
 * that adapter's list, so getAdData must have run before any tap. The back button and the back key
 * both close the screen.
 */
package com.obronia.gcceo.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.AdAdapter;
import com.obronia.gcceo.base.SuperActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdTypeActivity extends SuperActivity {
	private TextView title;
    private LinearLayout backBtn;

    private GridView adList;
    private AdAdapter adAdapter;
    /**
     * Each map holds the three string keys ico, name and type, and the same three are forwarded on
     * a tap.
     */
    private List<Map<String, String>> adData;

	protected int getLayoutId(){
        return R.layout.activity_ad_type;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) this.findViewById(R.id.tv_title);
        backBtn = (LinearLayout) this.findViewById(R.id.btn_back);

        adList = (GridView) this.findViewById(R.id.gv_ad);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();

        title.setText("广告商城");
        backBtn.setVisibility(View.VISIBLE);

        getAdData();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(mBtnClick);
        adList.setOnItemClickListener(adTypeClick);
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

    private AdapterView.OnItemClickListener adTypeClick=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            // The row id, cast to int, is used as the index into the adapter's list, so the right
            // item is read only when the adapter's ids equal list positions.
            bundle.putString("ico",adAdapter.getListData().get((int)id).get("ico"));
            bundle.putString("name",adAdapter.getListData().get((int)id).get("name"));
            bundle.putString("type",adAdapter.getListData().get((int)id).get("type"));
            // All three values are read from the same map, so name and type always describe the
            // same category.
            startActivity(AdBuyActivity.class,bundle);
            // Called right after the launch, so the slide-in animation applies to the screen just
            // started.
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    private void getAdData(){
        // A new list is built on each call, and the order of the adds below sets the order of the
        // grid cells.
        adData = new ArrayList<>();
        Map<String ,String> ad;

        ad = new HashMap<>();
        ad.put("ico", "http://www.adshop.example/fodder/ic_ad_pt.png");
        ad.put("name", "平台首页");
        // Type codes are kept as strings and passed on unchanged; they do not follow the display
        // order.
        ad.put("type","8");
        adData.add(ad);

        ad = new HashMap<>();
        ad.put("ico", "http://www.adshop.example/fodder/ic_ad_gwzp.png");
        ad.put("name", "岗位招聘");
        ad.put("type","11");
        adData.add(ad);

        ad = new HashMap<>();
        ad.put("ico", "http://www.adshop.example/fodder/ic_ad_jnqz.png");
        ad.put("name", "技能求职");
        ad.put("type","14");
        adData.add(ad);

        ad = new HashMap<>();
        ad.put("ico", "http://www.adshop.example/fodder/ic_ad_clsc.png");
        ad.put("name", "材料商城");
        ad.put("type","12");
        adData.add(ad);

        ad = new HashMap<>();
        ad.put("ico", "http://www.adshop.example/fodder/ic_ad_jxzp.png");
        ad.put("name", "机械租聘");
        ad.put("type","13");
        adData.add(ad);

        // The adapter is given this same list, which is the list the click listener reads from.
        adAdapter = new AdAdapter(activity,adData);
        adList.setAdapter(adAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activityFinish();
                break;
        }
        // As on the detail screen, back is consumed here after activityFinish, and any other key
        // falls through to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
