/*
 * Robolectric tests that drive the home page's category screens against the server at
 * MApplication.serverURL. Each test creates a user and listings through server endpoints with
 * publish and buyAdvert, signs in, and opens a screen through openFromHome. It then checks paging,
 * search filtering, category and scope switches, advert banners and the detail screens a row or
 * banner starts. The static helpers at the end reach rows through the list's
 * HeaderViewListAdapter. In that adapter, position 0 is the refresh header, position 1 is the
 * screen's own header and the last position is the load-more footer, while rows, title and titles
 * index only the wrapped data rows. Intents that screens start are read back from Robolectric
 * shadows and launched with start, so each next screen can be checked in turn.
 */
package com.obronia.gcceo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.util.ViewFlow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Recommendations, and the listings of the home page's category screens with their advert banners.
 */
public class HomeListsTest extends AppTest {

    @Test
    public void browseRecommendations() throws Exception {
        // A fresh phone number gives each test its own user. The value registerUser returns is
        // passed as staffID to every server call that sets up data.
        String phone = newPhone(), staff = registerUser(phone, "abc123", "推荐人");
        // Seven listings of type 2 with strtus 0 go in one region, plus one of type 5 with strtus
        // 1 in the same region and one in region 330200. The screen is expected to show the eight
        // from the first region and nothing from 330200.
        for (int i = 1; i <= 7; i++) {
            publish("stuff", staff, "610100", "西安推荐" + i, "2", "0");
        }
        publish("stuff", staff, "610100", "西安全国推荐", "5", "1");
        publish("stuff", staff, "330200", "宁波推荐", "2", "0");
        WntjActivity wntj = openFromHome(signIn(phone, "abc123"), R.id.tv_home_wntj, "西安", WntjActivity.class);
        assertEquals("为您推荐", text(wntj, R.id.tv_title));
        ListView list = wntj.findViewById(R.id.lv_wntj);
        // Pages hold six rows. Eight listings give 6 rows on first load and 8 after one load-more,
        // and a second load-more leaves 8 because nothing is left.
        waitFor(() -> rows(list) == 6);
        loadMore(list);
        waitFor(() -> rows(list) == 8);
        // Rows come newest first, so 西安推荐1, published first, is the last row at index 7.
        assertEquals("西安推荐1", title(list, 7, R.id.tv_wntjTitle));
        loadMore(list);
        assertEquals("the last page is in", 8, rows(list));

        // Search filters the rows already loaded, which is why these counts are asserted at once
        // without waitFor. Clearing the text brings all eight back.
        type(wntj, R.id.et_wntjSearch, "推荐7");
        assertEquals(1, rows(list));
        type(wntj, R.id.et_wntjSearch, "");
        assertEquals(8, rows(list));
        type(wntj, R.id.et_wntjSearch, "全国");
        // Only 西安全国推荐 contains 全国, so row 0 is that listing.
        tap(list, 0);
        Intent open = shadowOf(wntj).getNextStartedActivity();
        WntjDetailActivity detail = start(WntjDetailActivity.class, open);
        waitFor(() -> "西安全国推荐".equals(text(detail, R.id.tv_content)));
        assertEquals("推荐详情", text(detail, R.id.tv_title));
        // 100 is the bala that publish sends for a strtus 1 listing.
        assertEquals("100", text(detail, R.id.tv_money));
        assertEquals("联系人", text(detail, R.id.tv_userName));
        assertEquals("13900000000", text(detail, R.id.tv_userPhone));
        assertTrue(text(detail, R.id.tv_time).matches("发布：\\d{4}-\\d\\d-\\d\\d"));
        // The listing has no pictures, so the detail toasts that and leaves its advert strip
        // hidden.
        expectToast("暂无宣传图片数据！");
        assertFalse(visible(detail, R.id.ll_ad));
        click(detail, R.id.ll_collect);
        expectToast("该信息添加收藏成功");
        click(detail, R.id.ll_chat);
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is addressed by the publisher's phone, which here is the signed-in user's own
        // number, and is named after the listing's contact.
        assertEquals(phone, chat.getStringExtra("userId"));
        assertEquals("联系人", chat.getStringExtra("userName"));
        click(detail, R.id.ll_call);
        // Calling starts an intent whose data is a tel: URI built from the listing's phone.
        assertEquals("tel:13900000000", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void browseJobPostsAndOpenTheirAdvert() throws Exception {
        String phone = newPhone(), staff = registerUser(phone, "abc123", "招聘人");
        // The array is sized 8 and filled from index 1, so ids[i] is the id of 宁波岗位i and index 0
        // stays null.
        String[] ids = new String[8];
        for (int i = 1; i <= 7; i++) {
            ids[i] = publish("post", staff, "330200", "宁波岗位" + i, "", "0");
        }
        // The slot 11 advert in the same region is the one this screen's banner is expected to
        // show.
        buyAdvert(staff, "330200", "11");
        GwzpActivity gwzp = openFromHome(signIn(phone, "abc123"), R.id.tv_home_gwzp, "宁波", GwzpActivity.class);
        assertEquals("岗位招聘", text(gwzp, R.id.tv_title));
        ListView list = gwzp.findViewById(R.id.lv_gwzp);
        waitFor(() -> rows(list) == 6);
        // Newest first, 宁波岗位7 heads the list. Once the second page brings the seventh row, row 6
        // is 宁波岗位1, whose id the detail intent must carry.
        assertEquals("宁波岗位7", title(list, 0, R.id.tv_gwzpTitle));
        loadMore(list);
        waitFor(() -> rows(list) == 7);
        tap(list, 6);
        Intent open = shadowOf(gwzp).getNextStartedActivity();
        assertEquals(GwzpDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ids[1], open.getStringExtra("id"));

        // The banner sits in the list's own header, and its adapter is set only once the adverts
        // arrive, hence the wait.
        ViewFlow flow = header(list).findViewById(R.id.gwzpGallery);
        waitFor(() -> flow.getAdapter() != null);
        // Each banner item is a map holding name, url and newsID. Clicking the item starts a
        // screen with newsID passed as adId.
        Map<?, ?> ad = (Map<?, ?>) flow.getSelectedItem();
        assertEquals("岗位招聘广告", ad.get("name"));
        assertTrue(ad.get("url").toString().startsWith(MApplication.serverURL + "attached/"));
        flow.getSelectedView().performClick();
        Intent adIntent = shadowOf(gwzp).getNextStartedActivity();
        assertEquals(ad.get("newsID"), adIntent.getStringExtra("adId"));

        AdDetailActivity detail = start(AdDetailActivity.class, adIntent);
        waitFor(() -> "岗位招聘广告".equals(text(detail, R.id.tv_detailTitle)));
        assertEquals("广告详情", text(detail, R.id.tv_title));
        assertTrue(text(detail, R.id.tv_detailDate).matches("\\d{4}-\\d\\d-\\d\\d"));
        // The article body is loaded with loadDataWithBaseURL, so the shadow returns the HTML the
        // WebView was given.
        String html = shadowOf((WebView) detail.findViewById(R.id.wv_detailWeb)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("宁波岗位招聘广告"));
        // The greedy leading .* makes the pattern capture the last src attribute in the HTML. If
        // there is none, the whole HTML is left unchanged and the startsWith check below fails.
        String img = html.replaceAll("(?s).*src=\"([^\"]*)\".*", "$1");
        assertTrue(img, img.startsWith(MApplication.serverURL + "attached/"));
        // The image URL is fetched over HTTP from the test process, so the check covers the file
        // actually being served, not just the link.
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder().url(img).build()).execute()) {
            assertEquals("the article's image is served", 200, r.code());
        }
    }

    @Test
    public void browseJobSeekersUnderTheFallbackBanner() throws Exception {
        String phone = newPhone(), staff = registerUser(phone, "abc123", "求职人");
        // Three seeker listings go in one region, and the middle one's id is kept to check the tap
        // after searching.
        publish("candi", staff, "350200", "焊工求职", "", "0");
        String electrician = publish("candi", staff, "350200", "电工求职", "", "0");
        publish("candi", staff, "350200", "木工求职", "", "0");
        // adverts for another slot here and for this slot elsewhere do not show
        buyAdvert(staff, "350200", "11");
        buyAdvert(staff, "330200", "14");
        JnqzActivity jnqz = openFromHome(signIn(phone, "abc123"), R.id.tv_home_jnqz, "厦门", JnqzActivity.class);
        assertEquals("技能求职", text(jnqz, R.id.tv_title));
        ListView list = jnqz.findViewById(R.id.lv_jnqz);
        // All three rows fit in the first six-row page.
        waitFor(() -> rows(list) == 3);
        // a tap on the banner and search header is no row's tap
        assertFalse(list.getAdapter().isEnabled(1));
        // With three rows on a six-row page, the footer's load-more text stays hidden.
        assertFalse("all rows are in", list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.tv_refreshFooter).isShown());

        // On this screen the search box lives in the list header, not in the activity layout, so
        // it is found through header().
        TextView search = header(list).findViewById(R.id.et_jnqzSearch);
        search.setText("电工");
        assertEquals(1, rows(list));
        // After filtering, only 电工求职 remains, so row 0 must open electrician's id.
        tap(list, 0);
        Intent open = shadowOf(jnqz).getNextStartedActivity();
        assertEquals(JnqzDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(electrician, open.getStringExtra("id"));
        search.setText("瓦工");
        assertEquals(0, rows(list));
        search.setText("");
        assertEquals(3, rows(list));

        ViewFlow flow = header(list).findViewById(R.id.jnqzGallery);
        waitFor(() -> flow.getAdapter() != null);
        // With no matching advert, the banner falls back to bundled images, starting at
        // banner_1.png.
        assertTrue(((Map<?, ?>) flow.getSelectedItem()).get("url").toString().endsWith("banner_1.png"));
        flow.getSelectedView().performClick();
        // A fallback image has no advert id, and the assertion expects no started activity.
        assertEquals("a fallback banner opens nothing", null, shadowOf(jnqz).getNextStartedActivity());
        // it turns every 4.5 s, and a swipe turns it back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertTrue(((Map<?, ?>) flow.getSelectedItem()).get("url").toString().endsWith("banner_2.png"));
        // A drag from 20% to 80% of the width moves rightwards and turns the banner from banner_2
        // back to banner_1.
        swipe(flow, 0.2f, 0.8f);
        assertTrue(((Map<?, ?>) flow.getSelectedItem()).get("url").toString().endsWith("banner_1.png"));
    }

    @Test
    public void browseMaterialsByCategoryAndScope() throws Exception {
        String phone = newPhone(), staff = registerUser(phone, "abc123", "材料商");
        // There are two type 0 listings and one type 3 listing locally, plus one strtus 1 and one
        // strtus 0 listing in another region. The first category tile shows only the two local
        // type 0 rows.
        publish("stuff", staff, "370200", "青岛水泥", "0", "0");
        publish("stuff", staff, "370200", "青岛瓷砖", "0", "0");
        publish("stuff", staff, "370200", "青岛钢管", "3", "0");
        publish("stuff", staff, "430100", "长沙全国建材", "0", "1");
        publish("stuff", staff, "430100", "长沙本地建材", "0", "0");
        buyAdvert(staff, "370200", "12");
        ClscActivity clsc = openFromHome(signIn(phone, "abc123"), R.id.tv_home_clsc, "青岛", ClscActivity.class);
        assertEquals("建材装饰", text(clsc, R.id.tv_title));
        assertEquals("本地搜索", text(clsc, R.id.tv_goto));
        ListView list = clsc.findViewById(R.id.lv_clsc);
        waitFor(() -> rows(list) == 2);
        // Local rows come newest first, so 青岛瓷砖 comes before 青岛水泥.
        assertEquals(Arrays.asList("青岛瓷砖", "青岛水泥"), titles(list, R.id.tv_clscTitle));
        ViewFlow flow = header(list).findViewById(R.id.clscGallery);
        waitFor(() -> flow.getAdapter() != null);
        assertEquals("材料商城广告", ((Map<?, ?>) flow.getSelectedItem()).get("name"));

        // The eight tiles switch the listing type. Tile 3 shows the type 3 listing and retitles
        // the screen, and tile 0 brings back type 0.
        GridView sorts = header(list).findViewById(R.id.gv_clsc_sort);
        assertEquals(8, sorts.getAdapter().getCount());
        sorts.performItemClick(null, 3, 3);
        assertEquals("钢材管件", text(clsc, R.id.tv_title));
        waitFor(() -> rows(list) == 1);
        assertEquals("青岛钢管", title(list, 0, R.id.tv_clscTitle));
        sorts.performItemClick(null, 0, 0);
        waitFor(() -> rows(list) == 2);

        // btn_goto opens a popup whose two entries switch between national and local scope. The
        // application shadow's latest popup is the one just shown.
        click(clsc, R.id.btn_goto);
        PopupWindow scope = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        scope.getContentView().findViewById(R.id.ll_find_qgsc).performClick();
        assertEquals("全国搜索", text(clsc, R.id.tv_goto));
        // National scope is expected to list the strtus 1 listing from the other region and drop
        // strtus 0 listings, whether local or not.
        waitFor(() -> titles(list, R.id.tv_clscTitle).contains("长沙全国建材"));
        assertFalse(titles(list, R.id.tv_clscTitle).contains("青岛水泥"));
        assertFalse(titles(list, R.id.tv_clscTitle).contains("长沙本地建材"));
        click(clsc, R.id.btn_goto);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_find_bdsc).performClick();
        assertEquals("本地搜索", text(clsc, R.id.tv_goto));
        waitFor(() -> titles(list, R.id.tv_clscTitle).equals(Arrays.asList("青岛瓷砖", "青岛水泥")));

        ((TextView) header(list).findViewById(R.id.et_clscSearch)).setText("瓷砖");
        // The header's search text narrows the local list to 青岛瓷砖 immediately, with no reload.
        assertEquals(Arrays.asList("青岛瓷砖"), titles(list, R.id.tv_clscTitle));
    }

    @Test
    public void browseMachineryByCategory() throws Exception {
        String phone = newPhone(), staff = registerUser(phone, "abc123", "机械商");
        // Types 0, 1 and 1 go in one region, so tile 0 shows only 搅拌机 and tile 1 shows the other
        // two.
        publish("engine", staff, "510100", "成都搅拌机", "0", "0");
        publish("engine", staff, "510100", "成都挖掘机", "1", "0");
        publish("engine", staff, "510100", "成都装载机", "1", "0");
        buyAdvert(staff, "510100", "13");
        JxscActivity jxsc = openFromHome(signIn(phone, "abc123"), R.id.tv_home_jxsc, "成都", JxscActivity.class);
        assertEquals("建筑装饰", text(jxsc, R.id.tv_title));
        ListView list = jxsc.findViewById(R.id.lv_jxsc);
        waitFor(() -> rows(list) == 1);
        assertEquals("成都搅拌机", title(list, 0, R.id.tv_jxscTitle));

        GridView sorts = header(list).findViewById(R.id.gv_jxsc_sort);
        sorts.performItemClick(null, 1, 1);
        assertEquals("挖铲运输", text(jxsc, R.id.tv_title));
        waitFor(() -> rows(list) == 2);
        ((TextView) header(list).findViewById(R.id.et_jxscSearch)).setText("挖掘");
        assertEquals(Arrays.asList("成都挖掘机"), titles(list, R.id.tv_jxscTitle));
        // another category's rows go through the search text too
        sorts.performItemClick(null, 0, 0);
        // The search text 挖掘 stays set across the category switch. It filters out tile 0's 搅拌机,
        // leaving zero rows until the text is cleared.
        waitFor(() -> rows(list) == 0);
        ((TextView) header(list).findViewById(R.id.et_jxscSearch)).setText("");
        assertEquals(Arrays.asList("成都搅拌机"), titles(list, R.id.tv_jxscTitle));
        sorts.performItemClick(null, 1, 1);
        waitFor(() -> rows(list) == 2);
        // Clearing recorded toasts makes sure the empty-category toast checked next comes from the
        // tile 5 load.
        ShadowToast.reset();
        sorts.performItemClick(null, 5, 5);
        assertEquals("管道施工", text(jxsc, R.id.tv_title));
        expectToast("暂无机械租聘数据！");
        assertEquals(0, rows(list));
        // Thirteen type 2 listings are published while the screen is open, and picking tile 2
        // fetches them anew. They arrive in pages of six (6, 12, then 13), with the oldest, 成都泵车1,
        // last at row 12.
        for (int i = 1; i <= 13; i++) {
            publish("engine", staff, "510100", "成都泵车" + i, "2", "0");
        }
        sorts.performItemClick(null, 2, 2);
        waitFor(() -> rows(list) == 6);
        loadMore(list);
        waitFor(() -> rows(list) == 12);
        loadMore(list);
        waitFor(() -> rows(list) == 13);
        assertEquals("成都泵车1", title(list, 12, R.id.tv_jxscTitle));

        // The slot 13 advert fills this screen's banner, and clicking it starts AdDetailActivity
        // with the item's newsID as adId.
        ViewFlow flow = header(list).findViewById(R.id.jxscGallery);
        waitFor(() -> flow.getAdapter() != null);
        assertEquals("机械租聘广告", ((Map<?, ?>) flow.getSelectedItem()).get("name"));
        flow.getSelectedView().performClick();
        Intent ad = shadowOf(jxsc).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(((Map<?, ?>) flow.getSelectedItem()).get("newsID"), ad.getStringExtra("adId"));
    }

    @Test
    public void screensSayWhenThereIsNothingOrNoServer() {
        // None of these tests publishes for 350100, so each screen started directly with that
        // cityId is expected to report no data.
        Intent fuzhou = new Intent().putExtra("cityId", "350100");
        GwzpActivity gwzp = start(GwzpActivity.class, new Intent(fuzhou).setClass(RuntimeEnvironment.getApplication(), GwzpActivity.class));
        expectToast("暂无岗位招聘数据！");
        ViewFlow flow = header(gwzp.findViewById(R.id.lv_gwzp)).findViewById(R.id.gwzpGallery);
        waitFor(() -> flow.getAdapter() != null);
        // An empty result still fills the banner with the fallback images.
        assertTrue(((Map<?, ?>) flow.getSelectedItem()).get("url").toString().endsWith("banner_1.png"));
        start(WntjActivity.class, new Intent(fuzhou).setClass(RuntimeEnvironment.getApplication(), WntjActivity.class));
        expectToast("暂无附近推荐数据！");
        // An advert id with no record makes the advert detail toast a load failure.
        start(AdDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), AdDetailActivity.class).putExtra("adId", "999999"));
        expectToast("加载数据失败！");

        // Pointing serverURL at port 1 on the loopback address makes requests fail to connect. The
        // screen reports that as 网络异常！ and shows an empty list. Toasts are reset first so an
        // earlier toast cannot satisfy the check.
        MApplication.serverURL = "http://127.0.0.1:1/";
        ShadowToast.reset();
        JxscActivity jxsc = start(JxscActivity.class, new Intent(fuzhou).setClass(RuntimeEnvironment.getApplication(), JxscActivity.class));
        expectToast("网络异常！");
        assertEquals(0, rows(jxsc.findViewById(R.id.lv_jxsc)));
    }

    @Test
    public void keysOtherThanBackKeepTheirSystemUse() {
        Intent fuzhou = new Intent().putExtra("cityId", "350100");
        // Each screen is started with the same cityId extra. A volume key must return false so the
        // system still handles it, while back must return true and finish the screen.
        for (Class<? extends Activity> cls : Arrays.asList(GwzpActivity.class, ClscActivity.class, JnqzActivity.class,
                JxscActivity.class, MyCollectActivity.class, JysjDetailActivity.class)) {
            Activity screen = start(cls, new Intent(fuzhou).setClass(RuntimeEnvironment.getApplication(), cls));
            assertFalse(cls.getSimpleName(), screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(screen.isFinishing());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** An advert for the slot (advert/buy type) and region, paid from a topped-up balance. */
    static void buyAdvert(String staff, String region, String slot) throws IOException {
        // The balance is topped up by 500 before the 200 purchase. advert/buy's reply must contain
        // stat 1, or the test fails.
        post("staff/addbala", "regionID", region, "staffID", staff, "bala", "500");
        assertTrue(post("advert/buy", "staffID", staff, "regionID", region, "endtime", "1", "type", slot, "money", "200")
                .contains("\"stat\":\"1\""));
    }

    /** The screen's own list header (after the refresh header). */
    static View header(ListView list) {
        // getView of a header position returns the header view object itself, the one holding the
        // banner, search box and category grid.
        return list.getAdapter().getView(1, null, list);
    }

    /**
     * Collects every data row's title in display order, reading each row's text view by id through
     * title().
     */
    static List<String> titles(ListView list, int id) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            titles.add(title(list, i, id));
        }
        return titles;
    }

    /** A horizontal drag across the view, from and to the given fractions of its width. */
    static void swipe(View view, float from, float to) {
        // Sends a down, two moves and an up at 10 ms steps along the vertical middle. With from
        // 0.2 and to 0.8 on a 100 px wide view, the x values are 20, 50, 80 and 80.
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth(), y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, w * to, y, 0));
    }

    /** A paid listing of the kind (post, candi, stuff, engine) made through the server's own endpoints. */
    static String publish(String kind, String staff, String region, String title, String type, String strtus) throws IOException {
        // bala is 100 for a strtus 1 listing and 50 otherwise. The other fields are fixed so
        // screens can be checked against them, such as phone 13900000000 and contact 联系人.
        String reply = post(kind + "/set" + kind, "staffID", staff, "regionID", region, "title", title, "name", "联系人",
                "note", title + "的说明", "phone", "13900000000", "bala", strtus.equals("1") ? "100" : "50",
                "x", "117.2", "y", "31.8", "strtus", strtus, "meal", "1", "type", type, "paymon", "10");
        // buyinfoID and id are cut out of the reply text, and setonali is then sent with that
        // order and listing id. The listing id is returned for checks on the intents that screens
        // start.
        String order = reply.replaceAll(".*\"buyinfoID\":\"(\\d+)\".*", "$1"), id = reply.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
        post(kind + "/setonali", "staffID", staff, "buyinfoID", order, kind + "ID", id);
        return id;
    }

    /**
     * Taps the home entry with the current city set to the given one, checks that it passes that city's
     * code (looked up without 市), and starts the screen it opens.
     */
    static <T extends Activity> T openFromHome(MainActivity main, int entry, String city, Class<T> cls) {
        // cityStr is set before the click, and the intent's cityId must equal CityTool's code for
        // the city name with any 市 removed.
        MApplication.cityStr = city;
        click(main, entry);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(com.obronia.gcceo.util.CityTool.getCityCodeByName(city.replace("市", ""))), intent.getStringExtra("cityId"));
        return start(cls, intent);
    }

    static int rows(ListView list) {
        // Counts only data rows, because the wrapped adapter excludes the refresh header, the
        // screen header and the load-more footer.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    static String title(ListView list, int row, int id) {
        // The row index is shifted past the header views to get the adapter position.
        TextView v = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(id);
        return v.getText().toString();
    }

    static void tap(ListView list, int row) {
        // The click goes to the header-shifted position with the bare row index as its id, and
        // passes no view.
        list.performItemClick(null, list.getHeaderViewsCount() + row, row);
    }

    /** Taps "查看更多" at the end of the list. */
    static void loadMore(ListView list) {
        // The last adapter position is the load-more footer, and clicking it asks for the next
        // page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }
}
