/*
 * Lists every city code known to CityTool as "province city" rows and hands the chosen city's name
 * and code back through activityFinishForResult. The codes list fixes one order that both the row
 * names and the click handler index by position, so row i always maps to codes.get(i). The
 * title-bar back button and the back key both close through activityFinish instead, without
 * building a result bundle.
 */
package com.obronia.gcceo.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.util.CityTool;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>城市选择：返回城市名称cityName与地区编码cityId
 */
public class CityChoiceActivity extends SuperActivity {
    private TextView title;
    private LinearLayout backBtn;
    private ListView cityList;
    /**
     * A snapshot of the map's keys in its iteration order; building names and resolving clicks
     * both read this one list, which keeps positions aligned.
     */
    private List<Integer> codes = new ArrayList<>(CityTool.CITIES.keySet());

    @Override
    protected int getLayoutId() {
        return R.layout.activity_city_choice;
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        cityList = (ListView) findViewById(R.id.lv_city);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText("选择城市");
        backBtn.setVisibility(View.VISIBLE);
        List<String> names = new ArrayList<>();
        for (int code : codes) {
            // Each row joins the province and city names with one space.
            names.add(CityTool.getProvinceNameByCode(code) + " " + CityTool.getCityNameByCode(code));
        }
        cityList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityFinish();
            }
        });
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Only the city name goes back, without the province, and the code goes back as an
                // int under "cityId".
                bundle.putString("cityName", CityTool.getCityNameByCode(codes.get(position)));
                bundle.putInt("cityId", codes.get(position));
                activityFinishForResult(bundle);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Returning true for back keeps default handling from running after activityFinish; other
        // keys fall through.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
