/*
 * Hosts four bottom tabs: tab 0 is the home grid inside this activity's layout, and tabs 1 to 3
 * are fragments created on first use and kept in fragments. showTab hides every other created
 * fragment, shows or adds the chosen one, toggles the home grid, recolors the tab labels and
 * records current. Each home grid item opens a category list activity and passes it the code of
 * the city in MApplication.cityStr.
 */
package com.obronia.gcceo.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.fragment.BbsFragment;
import com.obronia.gcceo.fragment.FindFragment;
import com.obronia.gcceo.fragment.PersonalFragment;
import com.obronia.gcceo.util.CityTool;

/**
 * <p>主界面：首页、发现、经验交流、我的四个标签
 */
public class MainActivity extends SuperActivity {
    private TextView title;
    private LinearLayout homeLayout;
    private TextView[] tabs;
    /**
     * Indexed like tabs; slot 0 stays null because the home tab is a layout, not a fragment.
     */
    private Fragment[] fragments = new Fragment[4];
    /**
     * Starts at -1 so the first showTab(0) is not skipped as a repeat selection.
     */
    private int current = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        homeLayout = (LinearLayout) findViewById(R.id.ll_home);
        tabs = new TextView[]{(TextView) findViewById(R.id.tv_tab_home), (TextView) findViewById(R.id.tv_tab_find),
                (TextView) findViewById(R.id.tv_tab_bbs), (TextView) findViewById(R.id.tv_tab_personal)};
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText(R.string.main_home);
        // Home is shown first; with current at -1 this runs fully, making the home grid visible
        // and coloring tab 0.
        showTab(0);
    }

    @Override
    protected void setListener() {
        super.setListener();
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
        }
        int[] homeItems = {R.id.tv_home_gwzp, R.id.tv_home_jnqz, R.id.tv_home_clsc, R.id.tv_home_jxsc, R.id.tv_home_wntj,
                R.id.tv_home_zqy, R.id.tv_home_zsgd, R.id.tv_home_zjzx, R.id.tv_home_jysj};
        for (int id : homeItems) {
            findViewById(id).setOnClickListener(mHomeClick);
        }
    }

    /**
     * 首页分类入口：列表界面按当前城市查询
     */
    private View.OnClickListener mHomeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty or null city falls back to 合肥 and is written into the shared
            // MApplication.cityStr, so later screens see the same default.
            if ("".equals(MApplication.cityStr) || null == MApplication.cityStr) {
                MApplication.cityStr = "合肥";//默认合肥市
            }
            // Ids missing from homeItemClass give null and the click does nothing.
            Class<?> cls = homeItemClass(v.getId());
            if (cls == null) {
                return;
            }
            Bundle bundle = new Bundle();
            // Every 市 is removed before the lookup, e.g. "合肥市" becomes "合肥"; the resulting code is
            // sent as a String under "cityId".
            bundle.putString("cityId", String.valueOf(CityTool.getCityCodeByName(MApplication.cityStr.replace("市", ""))));
            startActivity(cls, bundle);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    };

    private Class<?> homeItemClass(int viewId) {
        switch (viewId) {
            case R.id.tv_home_gwzp:
                return GwzpActivity.class;
            case R.id.tv_home_jnqz:
                return JnqzActivity.class;
            case R.id.tv_home_clsc:
                return ClscActivity.class;
            case R.id.tv_home_jxsc:
                return JxscActivity.class;
            case R.id.tv_home_wntj:
                return WntjActivity.class;
            case R.id.tv_home_zqy:
                return ZqyActivity.class;
            case R.id.tv_home_zsgd:
                return ZsgdActivity.class;
            case R.id.tv_home_zjzx:
                return ZjzxActivity.class;
            case R.id.tv_home_jysj:
                return JysjActivity.class;
            default:
                return null;
        }
    }

    /**
     * 切换标签：首页在本界面中，其余为碎片
     */
    private void showTab(int index) {
        // Fragments are built on first visit and reused after that. Example: moving from home to
        // tab 2 the first time creates BbsFragment, hides any FindFragment or PersonalFragment
        // already created, adds BbsFragment, hides the home grid and colors tab 2.
        if (index > 0 && fragments[index] == null) {
            fragments[index] = newFragment(index);
        }
        // Reselecting the current tab does nothing, and so does an index newFragment could not
        // fill, which leaves the screen unchanged.
        if (index == current || (index > 0 && fragments[index] == null)) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Starts at 1 because slot 0 is always empty; hiding every other created fragment leaves
        // at most one visible.
        for (int i = 1; i < fragments.length; i++) {
            if (fragments[i] != null && i != index) {
                transaction.hide(fragments[i]);
            }
        }
        if (index > 0) {
            // A fragment is added into fl_content only once and afterwards just shown, so the same
            // instance is kept across tab switches.
            if (fragments[index].isAdded()) {
                transaction.show(fragments[index]);
            } else {
                transaction.add(R.id.fl_content, fragments[index]);
            }
        }
        transaction.commit();
        // The home grid is a view in this layout rather than a fragment, so it has to be hidden by
        // hand whenever a fragment tab is active.
        homeLayout.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(ContextCompat.getColor(activity, i == index ? R.color.tab_selected : R.color.black));
        }
        // Updated only after the switch is done, so the repeat check at the top compares against
        // the tab really on screen.
        current = index;
    }

    private Fragment newFragment(int index) {
        // Cases follow the tab order: 1 FindFragment, 2 BbsFragment, 3 PersonalFragment; any other
        // index gives null.
        switch (index) {
            case 1:
                return new FindFragment();
            case 2:
                return new BbsFragment();
            case 3:
                return new PersonalFragment();
            default:
                return null;
        }
    }
}
