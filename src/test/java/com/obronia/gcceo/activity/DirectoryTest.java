/*
 * Covers the directory screens for companies, construction teams and cost consultants. Profiles
 * are created on the server through a two-step publish helper, in chosen regions and with or
 * without nationwide promotion. The tests then open each screen from home for a city and check
 * which rows each tab shows, the detail screens, following, local search and the empty-list
 * toasts. The static helpers that read a list's rows and tap a row are shared with other tests in
 * this package.
 */
package com.obronia.gcceo.activity;

import static com.obronia.gcceo.activity.HomeListsTest.openFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Companies, construction teams, cost consultants, and following one; the rules they rest on.
 */
public class DirectoryTest extends AppTest {

    /**
     * Region ids passed to setcompany; the tests open screens for the city names these ids show
     * as, e.g. a WUHU profile lists its city as 芜湖.
     */
    private static final String WUHU = "340200", BENGBU = "340300";

    /**
     * A paid profile through company/setcompany (type 1 company, 2 cost consultant, 3 team), strtus 1 when promoted
     * nationwide; returns its id.
     */
    static String profile(String staffID, String type, String regionID, String strtus, String name, String note) throws Exception {
        // setcompany takes fixed contact, coordinate and payment fields; only type, region,
        // strtus, name and note vary, and the title is always the name plus 简介, which the tests
        // assert against.
        JSONObject added = new JSONObject(post("company/setcompany", "staffID", staffID, "type", type, "regionID", regionID,
                "title", name + "简介", "name", name, "phone", "13900001111", "note", note, "x", "117.2", "y", "31.8",
                "strtus", strtus, "meal", "1", "paymon", "100", "bala", "100"));
        // Maps profile type to the endpoint prefix: 1 to company, 2 to cost, 3 to corps. A type
        // outside 1 to 3 throws ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String kind = new String[]{"company", "cost", "corps"}[Integer.parseInt(type) - 1];
        String id = added.getString("id");
        // The second step reuses the buyinfoID from setcompany. For type 2 it posts to
        // cost/setonali with the field costID set to the new id.
        post(kind + "/setonali", "staffID", staffID, "buyinfoID", added.getString("buyinfoID"), kind + "ID", id);
        return id;
    }

    /** The text of textId in each row the list shows. */
    static List<String> rows(Activity activity, int listId, int textId) {
        // Returns one string per shown data row, in screen order, so index i of one column and
        // index i of another belong to the same row.
        return HomeListsTest.titles(activity.findViewById(listId), textId);
    }

    /** Taps the row showing text and returns the screen it starts. */
    static Intent openRow(Activity activity, int listId, int textId, String text) {
        // The assertion uses the text as its message, so a missing row fails with the title it
        // looked for instead of a bare -1 index.
        int i = rows(activity, listId, textId).indexOf(text);
        assertTrue(text, i >= 0);
        ListView list = activity.findViewById(listId);
        // Position i + 1 skips one leading header view, so this fits lists with exactly one header
        // before the data rows; the id argument is the plain data index.
        list.performItemClick(list, i + 1, i);
        // The started screen is returned as an intent; callers decide whether to launch it.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The ids the user follows with this follow type, from the server. */
    private static List<String> followed(String staffID, String type) throws Exception {
        // Only the first page of 6 is read, which suffices because each follow type gets a single
        // entry in these tests.
        JSONArray list = new JSONObject(post("follow/followtlist", "staffID", staffID, "type", type,
                "currentPage", "1", "showCount", "6")).getJSONArray("list");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    public void browseCompaniesAndOpenOne() throws Exception {
        String phone = newPhone(), tag = phone.substring(7);
        String owner = registerUser(phone, "abc123", "企业主");
        // strtus 1 puts the company on the nationwide tab, which is the tab the company screen
        // opens on.
        String id = profile(owner, "1", WUHU, "1", "甲企业" + tag, "主营土建，详见 www.example.com");
        ZqyActivity zqy = openFromHome(signIn(phone, "abc123"), R.id.tv_home_zqy, "芜湖", ZqyActivity.class);
        assertEquals("找企业", text(zqy, R.id.tv_title));
        waitFor(() -> rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany).contains("甲企业" + tag));
        int row = rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany).indexOf("甲企业" + tag);
        assertEquals("芜湖", rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCity).get(row));
        assertEquals("甲企业" + tag + "简介", rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyIntro).get(row));

        Intent detail = openRow(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany, "甲企业" + tag);
        assertEquals(id, detail.getStringExtra("id"));
        ZqyDetailActivity zqyDetail = start(ZqyDetailActivity.class, detail);
        // The profile has no promotion images, so the detail screen toasts that before showing its
        // text.
        expectToast("暂无宣传图片数据！");
        assertEquals("企业详情", text(zqyDetail, R.id.tv_title));
        assertEquals("甲企业" + tag, text(zqyDetail, R.id.tv_name));
        assertEquals("甲企业" + tag + "简介", text(zqyDetail, R.id.tv_intro));
        assertEquals("13900001111", text(zqyDetail, R.id.tv_userPhone));
        // a link in the details opens the browser, "www" getting its scheme
        Spanned note = (Spanned) ((TextView) zqyDetail.findViewById(R.id.tv_introduce)).getText();
        ClickableSpan link = note.getSpans(0, note.length(), ClickableSpan.class)[0];
        assertEquals("ZZURLSpan", link.getClass().getSimpleName());
        link.onClick(zqyDetail.findViewById(R.id.tv_introduce));
        Intent browser = shadowOf(zqyDetail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com", browser.getDataString());
    }

    @Test
    public void browseConstructionTeamsAndOpenOne() throws Exception {
        String phone = newPhone(), tag = phone.substring(7);
        String owner = registerUser(phone, "abc123", "队长");
        // strtus 0 keeps the team local; it is still found because the team screen lists the
        // nearby region.
        String id = profile(owner, "3", WUHU, "0", "乙施工队" + tag, "承接装修");
        ZsgdActivity zsgd = openFromHome(signIn(phone, "abc123"), R.id.tv_home_zsgd, "芜湖", ZsgdActivity.class);
        assertEquals("找施工队", text(zsgd, R.id.tv_title));
        waitFor(() -> rows(zsgd, R.id.lv_zsgd, R.id.tv_fjqyCompany).contains("乙施工队" + tag));
        int row = rows(zsgd, R.id.lv_zsgd, R.id.tv_fjqyCompany).indexOf("乙施工队" + tag);
        // The distance column shows its unknown-distance text here rather than a number.
        assertEquals("未知距离", rows(zsgd, R.id.lv_zsgd, R.id.tv_fjqyDistance).get(row));
        Intent detail = openRow(zsgd, R.id.lv_zsgd, R.id.tv_fjqyCompany, "乙施工队" + tag);
        assertEquals(id, detail.getStringExtra("id"));
        ZsgdDetailActivity zsgdDetail = start(ZsgdDetailActivity.class, detail);
        waitFor(() -> text(zsgdDetail, R.id.tv_name).equals("乙施工队" + tag));
        assertEquals("施工队详情", text(zsgdDetail, R.id.tv_title));
        assertEquals("承接装修", text(zsgdDetail, R.id.tv_introduce));
    }

    @Test
    public void browseCostConsultantsAndOpenOne() throws Exception {
        String phone = newPhone(), tag = phone.substring(7);
        String owner = registerUser(phone, "abc123", "造价师");
        // Although promoted nationwide, the consultant is looked for on the nearby list, the tab
        // this screen opens on.
        String id = profile(owner, "2", WUHU, "1", "丙造价师" + tag, "十年造价经验");
        ZjzxActivity zjzx = openFromHome(signIn(phone, "abc123"), R.id.tv_home_zjzx, "芜湖", ZjzxActivity.class);
        assertEquals("造价咨询", text(zjzx, R.id.tv_title));
        waitFor(() -> rows(zjzx, R.id.lv_fjrc, R.id.tv_fjrcUser).contains("丙造价师" + tag));
        Intent detail = openRow(zjzx, R.id.lv_fjrc, R.id.tv_fjrcUser, "丙造价师" + tag);
        assertEquals(ZjzxDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getStringExtra("id"));
        ZjzxDetailActivity zjzxDetail = start(ZjzxDetailActivity.class, detail);
        waitFor(() -> text(zjzxDetail, R.id.tv_name).equals("丙造价师" + tag));
        assertEquals("造价师详情", text(zjzxDetail, R.id.tv_title));
        assertEquals("丙造价师" + tag + "简介", text(zjzxDetail, R.id.tv_intro));
        assertEquals("十年造价经验", text(zjzxDetail, R.id.tv_introduce));
        assertEquals("13900001111", text(zjzxDetail, R.id.tv_userPhone));
    }

    @Test
    public void followCompanyTeamAndConsultant() throws Exception {
        String owner = registerUser(newPhone(), "abc123", "发布者");
        String company = profile(owner, "1", WUHU, "1", "关注企业", "企业");
        String cost = profile(owner, "2", WUHU, "1", "关注造价师", "造价师");
        String corps = profile(owner, "3", WUHU, "0", "关注施工队", "施工队");
        String phone = newPhone();
        String fan = registerUser(phone, "abc123", "关注者");
        signIn(phone, "abc123");
        // follow types: 0 company, 1 cost consultant, 2 construction team
        List<Class<? extends Activity>> screens = List.of(ZqyDetailActivity.class, ZjzxDetailActivity.class, ZsgdDetailActivity.class);
        String[] ids = {company, cost, corps};
        for (int type = 0; type < 3; type++) {
            Activity detail = start(screens.get(type), new Intent().putExtra("id", ids[type]));
            // Tapping follow before the detail has loaded could act on an empty screen, so the
            // name is awaited first.
            waitFor(() -> !text(detail, R.id.tv_name).isEmpty());
            click(detail, R.id.ll_attention);
            expectToast("该用户信息关注成功");
            // The detail closes itself after a successful follow.
            assertTrue(detail.isFinishing());
            // The follower is new, so after each round exactly the one id just followed is listed
            // for that type.
            assertEquals(Collections.singletonList(ids[type]), followed(fan, String.valueOf(type)));
        }
    }

    @Test
    public void nearbyAndNationwideTabsDifferByRegion() throws Exception {
        String phone = newPhone(), tag = phone.substring(7);
        String owner = registerUser(phone, "abc123", "多地发布者");
        // Six profiles form a grid of region by promotion: companies promoted in both cities plus
        // a local one in 芜湖, consultants promoted in both cities plus a local one in 蚌埠.
        profile(owner, "1", WUHU, "1", "芜湖全国企业" + tag, "");
        profile(owner, "1", BENGBU, "1", "蚌埠全国企业" + tag, "");
        profile(owner, "1", WUHU, "0", "芜湖本地企业" + tag, "");
        profile(owner, "2", WUHU, "1", "芜湖全国造价师" + tag, "");
        profile(owner, "2", BENGBU, "1", "蚌埠全国造价师" + tag, "");
        profile(owner, "2", BENGBU, "0", "蚌埠本地造价师" + tag, "");
        MainActivity main = signIn(phone, "abc123");

        // companies open on the nationwide tab: those promoted nationwide, from every region
        ZqyActivity zqy = openFromHome(main, R.id.tv_home_zqy, "芜湖", ZqyActivity.class);
        // The nationwide list must hold promoted companies from both regions and not the local
        // one, even though the screen was opened for 芜湖.
        waitFor(() -> rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany).containsAll(List.of("芜湖全国企业" + tag, "蚌埠全国企业" + tag)));
        assertFalse(rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany).contains("芜湖本地企业" + tag));
        // Switching to the nearby tab swaps which of the two lists is visible.
        click(zqy, R.id.tv_fjqy);
        assertTrue(visible(zqy, R.id.lv_fjqy));
        assertFalse(visible(zqy, R.id.lv_qgqy));
        // Nearby shows every 芜湖 company, promoted or not, and nothing from 蚌埠.
        waitFor(() -> rows(zqy, R.id.lv_fjqy, R.id.tv_fjqyCompany).containsAll(List.of("芜湖全国企业" + tag, "芜湖本地企业" + tag)));
        assertFalse(rows(zqy, R.id.lv_fjqy, R.id.tv_fjqyCompany).contains("蚌埠全国企业" + tag));
        // going back to a tab reloads it instead of adding its rows again
        profile(owner, "1", BENGBU, "1", "新企业" + tag, "");
        click(zqy, R.id.tv_qgqy);
        waitFor(() -> rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany).contains("新企业" + tag));
        assertEquals(1, Collections.frequency(rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany), "蚌埠全国企业" + tag));

        // cost consultants open on the nearby tab
        ZjzxActivity zjzx = openFromHome(main, R.id.tv_home_zjzx, "蚌埠", ZjzxActivity.class);
        // Opened for 蚌埠, the consultant screen's nearby list holds both 蚌埠 consultants and not the
        // 芜湖 one.
        waitFor(() -> rows(zjzx, R.id.lv_fjrc, R.id.tv_fjrcUser).containsAll(List.of("蚌埠全国造价师" + tag, "蚌埠本地造价师" + tag)));
        assertFalse(rows(zjzx, R.id.lv_fjrc, R.id.tv_fjrcUser).contains("芜湖全国造价师" + tag));
        click(zjzx, R.id.tv_qgrc);
        waitFor(() -> rows(zjzx, R.id.lv_qgrc, R.id.tv_qgrcUser).containsAll(List.of("芜湖全国造价师" + tag, "蚌埠全国造价师" + tag)));
        assertFalse(rows(zjzx, R.id.lv_qgrc, R.id.tv_qgrcUser).contains("蚌埠本地造价师" + tag));
        int row = rows(zjzx, R.id.lv_qgrc, R.id.tv_qgrcUser).indexOf("芜湖全国造价师" + tag);
        // The city column follows the profile's own region, not the city the screen was opened
        // for.
        assertEquals("芜湖", rows(zjzx, R.id.lv_qgrc, R.id.tv_qgrcCity).get(row));
        // A new local consultant in 蚌埠 must appear when the nearby tab is chosen again, with no
        // duplicate of the older row.
        profile(owner, "2", BENGBU, "0", "新造价师" + tag, "");
        click(zjzx, R.id.tv_fjrc);
        waitFor(() -> rows(zjzx, R.id.lv_fjrc, R.id.tv_fjrcUser).contains("新造价师" + tag));
        assertEquals(1, Collections.frequency(rows(zjzx, R.id.lv_fjrc, R.id.tv_fjrcUser), "蚌埠全国造价师" + tag));
    }

    @Test
    public void searchFiltersTheLoadedRows() throws Exception {
        String phone = newPhone(), tag = phone.substring(7);
        String owner = registerUser(phone, "abc123", "搜索发布者");
        profile(owner, "1", WUHU, "1", "建工企业" + tag, "");
        profile(owner, "1", WUHU, "1", "路桥企业" + tag, "");
        profile(owner, "3", WUHU, "0", "水电施工队" + tag, "");
        profile(owner, "3", WUHU, "0", "木工施工队" + tag, "");
        MainActivity main = signIn(phone, "abc123");

        ZqyActivity zqy = openFromHome(main, R.id.tv_home_zqy, "芜湖", ZqyActivity.class);
        waitFor(() -> rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany).contains("建工企业" + tag));
        // The full row count before filtering, compared after the search box is cleared.
        int all = rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany).size();
        type(zqy, R.id.et_qySearch, "路桥企业" + tag);
        // Asserted without waiting, so the filter must apply to the already loaded rows as the
        // text changes, not through a new request.
        assertEquals(List.of("路桥企业" + tag), rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany));
        type(zqy, R.id.et_qySearch, "无此企业" + tag);
        assertEquals(List.of(), rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany));
        type(zqy, R.id.et_qySearch, "");
        // Clearing the box restores every loaded row, by count.
        assertEquals(all, rows(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany).size());
        // a filtered row opens its own detail
        type(zqy, R.id.et_qySearch, "路桥企业" + tag);
        // The tap goes to the row's index in the filtered list; openRow fails if the filtered
        // title is not shown.
        openRow(zqy, R.id.lv_qgqy, R.id.tv_qgqyCompany, "路桥企业" + tag);

        ZsgdActivity zsgd = openFromHome(main, R.id.tv_home_zsgd, "芜湖", ZsgdActivity.class);
        waitFor(() -> rows(zsgd, R.id.lv_zsgd, R.id.tv_fjqyCompany).contains("木工施工队" + tag));
        type(zsgd, R.id.et_zsgdSearch, "水电施工队" + tag);
        assertEquals(List.of("水电施工队" + tag), rows(zsgd, R.id.lv_zsgd, R.id.tv_fjqyCompany));
    }

    @Test
    public void emptyListsSaySo() throws Exception {
        String phone = newPhone();
        registerUser(phone, "abc123", "新用户");
        MainActivity main = signIn(phone, "abc123");
        // nobody publishes in 黄山
        openFromHome(main, R.id.tv_home_zsgd, "黄山", ZsgdActivity.class);
        expectToast("暂无附近施工队数据！");
        openFromHome(main, R.id.tv_home_zjzx, "黄山市", ZjzxActivity.class);
        expectToast("暂无附近造价师数据！");
        ZqyActivity zqy = openFromHome(main, R.id.tv_home_zqy, "黄山", ZqyActivity.class);
        // Companies open on the nationwide tab, so their nearby empty toast appears only after
        // switching tabs.
        click(zqy, R.id.tv_fjqy);
        expectToast("暂无附近企业数据！");
    }
}
