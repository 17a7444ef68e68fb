/*
 * Exercises the Find tab of the main screen and the four listing detail screens under Robolectric.
 * Listings are created directly on the server by publish(), which posts a multipart form and then
 * pays the order, so each test controls titles, coordinates and image counts. Viewers are fresh
 * users signed in through openFindAs(), which sets the static city before sign-in. The @After
 * method clears that city and the static coordinates so one test's place does not leak into the
 * next. Row helpers unwrap the RefreshListView's HeaderViewListAdapter to count and build data
 * rows, and treat its last position as the load-more footer.
 */
package com.obronia.gcceo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;
import com.obronia.gcceo.activity.ChatActivity;
import com.obronia.gcceo.activity.ClscDetailActivity;
import com.obronia.gcceo.activity.GwzpDetailActivity;
import com.obronia.gcceo.activity.JnqzDetailActivity;
import com.obronia.gcceo.activity.JxscDetailActivity;
import com.obronia.gcceo.activity.MainActivity;
import com.obronia.gcceo.activity.ShowImageActivity;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.util.CityTool;
import com.obronia.gcceo.util.RefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Browse the four lists of the Find tab and open a listing; dial and SMS; chat; collect;
 * a listing's images; and the paging, empty-tab and distance rules.
 * Each test lists its own city, so listings of other tests stay out of its tab.
 */
public class FindTest extends AppTest {

    /**
     * Phone number every publish() listing carries, compared with the detail screen and the dial
     * and SMS intents.
     */
    private static final String CONTACT = "13900001111";

    @After
    public void resetPlace() {
        // The city and coordinates are static, so they must be cleared after each test.
        MApplication.cityStr = null;
        MApplication.lat = 0;
        MApplication.lon = 0;
    }

    @Test
    public void browseJobPostsAndOpenOne() throws Exception {
        browseAndOpen("post", "芜湖", R.id.tv_gwzp, R.id.lv_gwzp, GwzpDetailActivity.class, "招聘详情");
    }

    @Test
    public void browseJobSeekersAndOpenOne() throws Exception {
        browseAndOpen("candi", "蚌埠", R.id.tv_jnqz, R.id.lv_jnqz, JnqzDetailActivity.class, "求职详情");
    }

    @Test
    public void browseMaterialsAndOpenOne() throws Exception {
        browseAndOpen("stuff", "淮南", R.id.tv_clsc, R.id.lv_clsc, ClscDetailActivity.class, "材料详情");
    }

    @Test
    public void browseMachineryAndOpenOne() throws Exception {
        browseAndOpen("engine", "马鞍山", R.id.tv_jxsc, R.id.lv_jxsc, JxscDetailActivity.class, "机械详情");
    }

    private void browseAndOpen(String kind, String city, int tab, int listId, Class<? extends Activity> detailClass,
                               String detailTitle) throws Exception {
        // One listing goes to another city and one to the test's city; only the second may appear,
        // so the list must hold exactly one row.
        String poster = registerUser(newPhone(), "abc123", "发布人");
        publish(kind, poster, "合肥", "别城的" + kind, "", "", 0);
        String id = publish(kind, poster, city, "本城的" + kind, "", "", 0);
        MainActivity main = openFind(city);
        if (tab != R.id.tv_gwzp) { // job posts are the tab shown first
            click(main, tab);
        }
        RefreshListView list = main.findViewById(listId);
        waitFor(() -> rows(list) == 1);
        View row = row(list, 0);
        assertEquals("本城的" + kind, text(row, titleId(kind)));

        // openRow adds the header offset before clicking the row.
        Activity detail = openRow(main, list, 0, detailClass);
        assertEquals(id, detail.getIntent().getStringExtra("id"));
        // No images were uploaded, so the detail screen reports it has no banner pictures.
        expectToast("暂无宣传图片数据！");
        assertEquals(detailTitle, text(detail, R.id.tv_title));
        assertEquals("本城的" + kind, text(detail, R.id.tv_content));
        // These values come from the form fields publish() sends: "bala" as the price, "name" as
        // the contact, "note" as the detail text.
        assertEquals("3000", text(detail, R.id.tv_money));
        assertEquals("张工", text(detail, R.id.tv_userName));
        assertEquals(CONTACT, text(detail, R.id.tv_userPhone));
        assertEquals("详细说明", text(detail, R.id.tv_introduce));
        // The publish date is shown as a prefix followed by a yyyy-MM-dd date.
        assertTrue(text(detail, R.id.tv_time).matches("发布：\\d{4}-\\d\\d-\\d\\d"));
        assertFalse(visible(detail, R.id.ll_ad));
    }

    @Test
    public void dialAndTextThePoster() throws Exception {
        GwzpDetailActivity detail = openDetail("post", "淮北", GwzpDetailActivity.class);
        // Both the call button and the call row must open the dialer with the contact's number.
        for (int button : new int[]{R.id.btn_call_phone, R.id.ll_call}) {
            click(detail, button);
            Intent dial = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + CONTACT, dial.getDataString());
        }
        click(detail, R.id.btn_send_sms);
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + CONTACT, sms.getDataString());
    }

    @Test
    public void chatWithThePoster() throws Exception {
        String posterPhone = newPhone();
        String poster = registerUser(posterPhone, "abc123", "求职人");
        String id = publish("candi", poster, "铜陵", "木工求职", "", "", 0);
        JnqzDetailActivity detail = start(JnqzDetailActivity.class, detailIntent(JnqzDetailActivity.class, id));
        waitFor(() -> "张工".equals(text(detail, R.id.tv_userName)));
        click(detail, R.id.ll_chat);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        // The chat is keyed by the poster's phone number, not the staff id.
        assertEquals(posterPhone, next.getStringExtra("userId"));
        ChatActivity chat = start(ChatActivity.class, next);
        assertEquals("张工", text(chat, R.id.tv_title));
    }

    @Test
    public void collectAListing() throws Exception {
        String viewerPhone = newPhone();
        String viewer = registerUser(viewerPhone, "abc123", "看客");
        String poster = registerUser(newPhone(), "abc123", "卖家");
        String id = publish("stuff", poster, "安庆", "水泥", "", "", 0);
        MainActivity main = openFindAs(viewerPhone, "安庆");
        click(main, R.id.tv_clsc);
        RefreshListView list = main.findViewById(R.id.lv_clsc);
        waitFor(() -> rows(list) == 1);
        ClscDetailActivity detail = openRow(main, list, 0, ClscDetailActivity.class);
        waitFor(() -> "水泥".equals(text(detail, R.id.tv_content)));
        click(detail, R.id.ll_collect);
        expectToast("该信息收藏成功");
        assertTrue(detail.isFinishing());
        // The viewer's collection, page 1 of 6 per page, must hold the listing id under
        // empiricalID and its title.
        String held = post("collect/collectlist", "staffID", viewer, "type", "2", "currentPage", "1", "showCount", "6");
        assertTrue(held, held.contains("\"empiricalID\":\"" + id + "\"") && held.contains("\"title\":\"水泥\""));

        // no one signed in: the server refuses, the app says so and stays
        JxscDetailActivity other = openDetail("engine", "安庆", JxscDetailActivity.class);
        // Clearing the "GCCEO" preferences removes the stored sign-in.
        signOut(other);
        click(other, R.id.ll_collect);
        expectToast("该信息收藏失败！");
        assertFalse(other.isFinishing());
    }

    @Test
    public void listingImagesOpenFullSize() throws Exception {
        String poster = registerUser(newPhone(), "abc123", "发布人");
        // Two images are uploaded, so both the row grid and the banner have two pages.
        String id = publish("engine", poster, "黄山", "挖掘机出租", "", "", 2);
        MainActivity main = openFind("黄山");
        click(main, R.id.tv_jxsc);
        RefreshListView list = main.findViewById(R.id.lv_jxsc);
        waitFor(() -> rows(list) == 1);
        GridView photos = row(list, 0).findViewById(R.id.gv_addPhotos);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(2, photos.getAdapter().getCount());
        // Tapping the second image opens the full-size viewer with that image's server path.
        photos.performItemClick(photos.getAdapter().getView(1, null, photos), 1, 1);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
        String second = show.getStringExtra("imagePath");
        assertTrue(second, second.matches("http://.*/attached/.*\\.jpg"));

        // An ActivityController is kept so the screen can be paused and resumed.
        ActivityController<JxscDetailActivity> screen =
                Robolectric.buildActivity(JxscDetailActivity.class, detailIntent(JxscDetailActivity.class, id)).setup();
        JxscDetailActivity detail = screen.get();
        waitFor(() -> "1/2".equals(text(detail, R.id.tv_banner_point)));
        // after a pause the banner still turns one page every five seconds
        screen.pause().resume();
        // Advancing the main looper clock by five seconds turns the banner one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("2/2", text(detail, R.id.tv_banner_point));
        ViewPager banner = detail.findViewById(R.id.vp_banner);
        banner.getChildAt(0).performClick();
        Intent full = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra("imagePath").matches("http://.*/attached/.*\\.jpg"));
    }

    @Test
    public void loadMoreFetchesTheNextPageAndStopsAtTheTotal() throws Exception {
        String poster = registerUser(newPhone(), "abc123", "发布人");
        // Seven posts and two seekers: seven is more than one page of six, two is less.
        for (int i = 1; i <= 7; i++) {
            publish("post", poster, "滁州", "岗位" + i, "", "", 0);
        }
        for (int i = 1; i <= 2; i++) {
            publish("candi", poster, "滁州", "求职" + i, "", "", 0);
        }
        MainActivity main = openFind("滁州");
        // the tab indicator sits in the middle of the first tab's quarter of the screen
        ImageView indicator = main.findViewById(R.id.iv_category);
        float[] matrix = new float[9];
        indicator.getImageMatrix().getValues(matrix);
        float quarter = main.getResources().getDisplayMetrics().widthPixels / 4f;
        // The indicator centre is its x offset plus half its width and must sit at half a quarter
        // of the screen; a 480-pixel screen gives 480 / 4 / 2 = 60, within one pixel.
        assertEquals(quarter / 2, matrix[Matrix.MTRANS_X] + indicator.getDrawable().getIntrinsicWidth() / 2f, 1);
        RefreshListView posts = main.findViewById(R.id.lv_gwzp);
        waitFor(() -> rows(posts) == 6);
        // The newest post comes first, so the last one published heads page 1.
        assertEquals("岗位7", text(row(posts, 0), R.id.tv_gwzpTitle));
        assertTrue(canLoadMore(posts));
        // a load-more that fails is asked for again, not skipped
        server.stop();
        loadMore(posts);
        expectToast("网络异常！");
        server.start();
        loadMore(posts);
        waitFor(() -> rows(posts) == 7);
        // Page 2 brings the single oldest post, making 7 rows, which equals the total, so the
        // footer hides.
        assertEquals("岗位1", text(row(posts, 6), R.id.tv_gwzpTitle));
        assertFalse(canLoadMore(posts));

        // another tab starts at its own first page
        click(main, R.id.tv_jnqz);
        RefreshListView seekers = main.findViewById(R.id.lv_jnqz);
        waitFor(() -> rows(seekers) == 2);
        assertFalse(canLoadMore(seekers));
        // coming back reloads the first page instead of adding rows again
        click(main, R.id.tv_gwzp);
        idle();
        waitFor(() -> rows(posts) == 6 && canLoadMore(posts));
        loadMore(posts);
        waitFor(() -> rows(posts) == 7);
        // pulling down reloads the first page in place of the rows
        long t = SystemClock.uptimeMillis();
        // A simulated pull: down at y 10, move to 160, up at 310, 10 ms apart.
        for (int i = 0; i < 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            posts.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, 10 + i * 150, 0));
        }
        waitFor(() -> rows(posts) == 6 && canLoadMore(posts));
    }

    @Test
    public void emptyTabsShowTheAppsMessage() throws Exception {
        // Nothing is published in this city, so each tab reports empty on opening.
        MainActivity main = openFind("宣城");
        expectToast("暂无岗位招聘数据！");
        RefreshListView posts = main.findViewById(R.id.lv_gwzp);
        assertEquals(0, rows(posts));
        assertFalse(canLoadMore(posts));
        String[] tabs = {"技能求职", "材料商城", "机械租聘"};
        int[] ids = {R.id.tv_jnqz, R.id.tv_clsc, R.id.tv_jxsc};
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            expectToast("暂无" + tabs[i] + "数据！");
        }
    }

    @Test
    public void rowsShowTheDistanceOnlyWhenTheDeviceKnowsWhereItIs() throws Exception {
        String poster = registerUser(newPhone(), "abc123", "发布人");
        // x is longitude and y latitude, as the device values set below show.
        publish("post", poster, "亳州", "测距", "117.28", "31.87", 0);
        MainActivity main = openFind("亳州");
        RefreshListView list = main.findViewById(R.id.lv_gwzp);
        waitFor(() -> rows(list) == 1);
        assertEquals("未知距离", text(row(list, 0), R.id.tv_gwzpDistance));

        // Latitude differs by 0.01° and longitude matches, about 0.01 × 111.2 km ≈ 1112 m; the row
        // is rebuilt by getView, so no reload is needed.
        MApplication.lat = 31.86;
        MApplication.lon = 117.28;
        String distance = text(row(list, 0), R.id.tv_gwzpDistance);
        assertTrue(distance, distance.startsWith("大约") && distance.endsWith("米"));
        // Strips the two-character prefix and the one-character unit to parse the metres.
        double metres = Double.parseDouble(distance.substring(2, distance.length() - 1));
        assertEquals(1112, metres, 5);
    }

    // ---- helpers ----

    /** Publishes a listing through the server and pays it (as UserAdd and OrderPay do); returns its id. */
    private static String publish(String kind, String staffID, String city, String title, String x, String y,
                                  int photos) throws IOException {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Pairs of field name and value; the region code is looked up from the city name.
        String[] fields = {"staffID", staffID, "regionID", String.valueOf(CityTool.getCityCodeByName(city)),
                "title", title, "name", "张工", "note", "详细说明", "phone", CONTACT, "bala", "3000", "x", x, "y", y,
                "strtus", "0", "meal", "1", "type", "0", "paymon", "10"};
        for (int i = 0; i < fields.length; i += 2) {
            form.addFormDataPart(fields[i], fields[i + 1]);
        }
        for (int i = 0; i < photos; i++) {
            // Each photo is a three-byte part named uploadify.
            form.addFormDataPart("uploadify", "p" + i + ".jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, (byte) i}));
        }
        String setPath = kind + "/set" + kind;
        Request request = new Request.Builder().url(MApplication.serverURL + setPath).post(form.build()).build();
        String reply;
        // A separate OkHttpClient sends the form synchronously, outside the app's OkGo client.
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            reply = response.body().string();
        }
        // The order id and the listing id are pulled from the reply by regex.
        String order = reply.replaceAll(".*\"buyinfoID\":\"(\\d+)\".*", "$1");
        String id = reply.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
        // Marks the order paid; a reply with stat 1 confirms it.
        String paid = post(kind + "/setonali", "staffID", staffID, "buyinfoID", order, kind + "ID", id);
        assertTrue(paid, paid.contains("\"stat\":\"1\""));
        return id;
    }

    /** A new user signs in and opens the Find tab with the device in the city. */
    private static MainActivity openFind(String city) throws IOException {
        String phone = newPhone();
        registerUser(phone, "abc123", "看客");
        return openFindAs(phone, city);
    }

    private static MainActivity openFindAs(String phone, String city) {
        // The city must be set before sign-in so the Find tab lists that city.
        MApplication.cityStr = city;
        MainActivity main = signIn(phone, "abc123");
        click(main, R.id.tv_tab_find);
        // The title lives in the parent of the Find layout, so it is read from there.
        View find = (View) main.findViewById(R.id.ll_find).getParent();
        assertEquals("发现", text(find, R.id.tv_title));
        return main;
    }

    /** A listing of the kind, opened straight in its detail screen by a signed-in user. */
    private static <T extends Activity> T openDetail(String kind, String city, Class<T> cls) throws IOException {
        String poster = registerUser(newPhone(), "abc123", "发布人");
        String id = publish(kind, poster, city, "标题" + kind, "", "", 0);
        String viewer = newPhone();
        registerUser(viewer, "abc123", "看客");
        signIn(viewer, "abc123");
        T detail = start(cls, detailIntent(cls, id));
        // The contact phone shows once the detail reply has loaded.
        waitFor(() -> CONTACT.equals(text(detail, R.id.tv_userPhone)));
        return detail;
    }

    private static Intent detailIntent(Class<?> cls, String id) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls).putExtra("id", id);
    }

    private static void signOut(Activity activity) {
        activity.getSharedPreferences("GCCEO", 0).edit().clear().commit();
    }

    private static <T extends Activity> T openRow(Activity main, RefreshListView list, int index, Class<T> cls) {
        // Data rows start after the list's header views.
        int pos = index + list.getHeaderViewsCount();
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(pos, null, list), pos, adapter.getItemId(pos));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    private static int rows(RefreshListView list) {
        // The wrapped adapter counts only data rows, leaving out header and footer.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static View row(RefreshListView list, int index) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(index, null, list);
    }

    private static boolean canLoadMore(RefreshListView list) {
        // A visible footer label means more pages remain.
        return footer(list).findViewById(R.id.tv_refreshFooter).getVisibility() == View.VISIBLE;
    }

    /** Taps "load more" at the bottom of the list. */
    private static void loadMore(RefreshListView list) {
        footer(list).performClick();
        idle();
    }

    private static View footer(RefreshListView list) {
        ListAdapter adapter = list.getAdapter();
        // The footer is the last position of the outer adapter.
        return adapter.getView(adapter.getCount() - 1, null, list);
    }

    private static int titleId(String kind) {
        switch (kind) {
            case "post":
                return R.id.tv_gwzpTitle;
            case "candi":
                return R.id.tv_jnqzTitle;
            case "stuff":
                return R.id.tv_clscTitle;
            // Every other kind, here "engine", uses the machinery title id.
            default:
                return R.id.tv_jxscTitle;
        }
    }
}
