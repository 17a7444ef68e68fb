package com.obronia.gcceo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;

import org.junit.Test;

import java.io.IOException;

/**
 * J12 recommendations; J8–J11 from the home page's category screens, with their advert banners (J17).
 */
public class HomeListsTest extends AppTest {

    @Test
    public void browseRecommendations() throws Exception {
        String phone = newPhone(), staff = registerUser(phone, "abc123", "推荐人");
        for (int i = 1; i <= 7; i++) {
            publish("stuff", staff, "610100", "西安推荐" + i, "2", "0");
        }
        publish("stuff", staff, "610100", "西安全国推荐", "5", "1");
        publish("stuff", staff, "330200", "宁波推荐", "2", "0");
        WntjActivity wntj = openFromHome(signIn(phone, "abc123"), R.id.tv_home_wntj, "西安", WntjActivity.class);
        assertEquals("为您推荐", text(wntj, R.id.tv_title));
        ListView list = wntj.findViewById(R.id.lv_wntj);
        waitFor(() -> rows(list) == 6);
        loadMore(list);
        waitFor(() -> rows(list) == 8);
        assertEquals("西安推荐1", title(list, 7, R.id.tv_wntjTitle));
        loadMore(list);
        assertEquals("the last page is in", 8, rows(list));

        type(wntj, R.id.et_wntjSearch, "推荐7");
        assertEquals(1, rows(list));
        type(wntj, R.id.et_wntjSearch, "");
        assertEquals(8, rows(list));
        type(wntj, R.id.et_wntjSearch, "全国");
        tap(list, 0);
        Intent open = shadowOf(wntj).getNextStartedActivity();
        WntjDetailActivity detail = start(WntjDetailActivity.class, open);
        waitFor(() -> "西安全国推荐".equals(text(detail, R.id.tv_content)));
        assertEquals("推荐详情", text(detail, R.id.tv_title));
        assertEquals("100", text(detail, R.id.tv_money));
        assertEquals("联系人", text(detail, R.id.tv_userName));
        assertEquals("13900000000", text(detail, R.id.tv_userPhone));
        assertTrue(text(detail, R.id.tv_time).matches("发布：\\d{4}-\\d\\d-\\d\\d"));
        expectToast("暂无宣传图片数据！");
        assertFalse(visible(detail, R.id.ll_ad));
        click(detail, R.id.ll_collect);
        expectToast("该信息添加收藏成功");
        click(detail, R.id.ll_chat);
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(phone, chat.getStringExtra("userId"));
        assertEquals("联系人", chat.getStringExtra("userName"));
        click(detail, R.id.ll_call);
        assertEquals("tel:13900000000", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    // ---------------------------------------------------------------- helpers

    /** A paid listing of the kind (post, candi, stuff, engine) made through the server's own endpoints. */
    static String publish(String kind, String staff, String region, String title, String type, String strtus) throws IOException {
        String reply = post(kind + "/set" + kind, "staffID", staff, "regionID", region, "title", title, "name", "联系人",
                "note", title + "的说明", "phone", "13900000000", "bala", strtus.equals("1") ? "100" : "50",
                "x", "117.2", "y", "31.8", "strtus", strtus, "meal", "1", "type", type, "paymon", "10");
        String order = reply.replaceAll(".*\"buyinfoID\":\"(\\d+)\".*", "$1"), id = reply.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
        post(kind + "/setonali", "staffID", staff, "buyinfoID", order, kind + "ID", id);
        return id;
    }

    /** Taps the home entry with the current city set to the given one and starts the screen it opens. */
    static <T extends Activity> T openFromHome(MainActivity main, int entry, String city, Class<T> cls) {
        MApplication.cityStr = city;
        click(main, entry);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(com.obronia.gcceo.util.CityTool.getCityCodeByName(city)), intent.getStringExtra("cityId"));
        return start(cls, intent);
    }

    static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    static String title(ListView list, int row, int id) {
        TextView v = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(id);
        return v.getText().toString();
    }

    static void tap(ListView list, int row) {
        list.performItemClick(null, list.getHeaderViewsCount() + row, row);
    }

    /** Taps "查看更多" at the end of the list. */
    static void loadMore(ListView list) {
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
