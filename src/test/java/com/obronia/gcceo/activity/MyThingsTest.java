/*
 * Robolectric tests of the signed-in user's own screens: publications by kind, the detail and edit
 * screens behind them, favourites, follows, and the edit forms' empty-field checks. Test data is
 * created through server endpoints with the private helpers, which read ids out of the JSON reply
 * text with field(). Screens opened with startActivityForResult are launched with next(). After
 * each edit, removal or back press, returnTo() passes the finished screen's result back so the
 * earlier screen reloads. Rows are counted and read with HomeListsTest's rows and title.
 */
package com.obronia.gcceo.activity;

import static com.obronia.gcceo.activity.HomeListsTest.rows;
import static com.obronia.gcceo.activity.HomeListsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;

import org.junit.Test;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * My publications, editing one, my favourites and what I follow.
 */
public class MyThingsTest extends AppTest {

    /** company/setcompany `type` of the kinds it publishes */
    private static final Map<String, String> COMPANY_TYPES = Map.of("company", "1", "cost", "2", "corps", "3");

    /** The first value of the key in a JSON reply. */
    private static String field(String reply, String key) {
        // The value pattern stops at the first quote, so it reads only string values. A missing
        // key fails the test and shows the whole reply as the message.
        Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    /** A paid publication of the kind, made through the server; returns its id. */
    private static String publish(String staffID, String kind, String title, String name) throws IOException {
        // Kinds in COMPANY_TYPES share company/setcompany and are told apart by type 1, 2 or 3.
        // Every other kind has its own set endpoint and sends type 0.
        String path = COMPANY_TYPES.containsKey(kind) ? "company/setcompany" : kind + "/set" + kind;
        // Every publication goes in region 340100 with bala 3000, which the list and detail
        // screens later show as the amount.
        String reply = post(path, "staffID", staffID, "type", COMPANY_TYPES.getOrDefault(kind, "0"), "regionID", "340100", "title", title, "name", name,
                "note", title + "的详细介绍", "phone", "13900000000", "bala", "3000", "x", "117.2", "y", "31.8",
                "strtus", "0", "meal", "1", "paymon", "10");
        // setonali is sent with the order and record ids from the set reply, and the record id is
        // returned.
        post(kind + "/setonali", "staffID", staffID, "buyinfoID", field(reply, "buyinfoID"), kind + "ID", field(reply, "id"));
        return field(reply, "id");
    }

    /** An article, made through the server; returns its id. */
    private static String article(String staffID, String title) throws IOException {
        // addemp's reply is not read. The id comes from a first page of size one of the user's
        // articles. Each caller adds a single article per user, so that entry is the one just
        // made.
        post("empirical/addemp", "staffID", staffID, "title", title, "note", title + "的正文");
        return field(post("empirical/emplist", "staffID", staffID, "currentPage", "1", "showCount", "1"), "empiricalID");
    }

    /**
     * Records a favourite of the given record and type for staffID and returns its collectID. The
     * note, the title plus 的说明, is what the favourites list shows as content.
     */
    private static String collect(String staffID, String id, String type, String title) throws IOException {
        return field(post("collect/addcollect", "staffID", staffID, "title", title, "name", title + "联系人",
                "note", title + "的说明", "createdate", "2024-05-01", "empiricalID", id, "type", type), "collectID");
    }

    /**
     * Follows the record id under the given type. The title sent, the name plus 的简介, is what the
     * follows list shows as the intro.
     */
    private static void follow(String staffID, String id, String type, String name) throws IOException {
        post("follow/addfollow", "staffID", staffID, "title", name + "的简介", "name", name, "url", "", "id", id, "type", type);
    }

    /** A new user, signed in through the app; returns the staffID. */
    private static String signedInUser(String name) throws IOException {
        String phone = newPhone();
        String staffID = registerUser(phone, "abc123", name);
        // Registers and also signs in through the app, and only the staffID is returned.
        signIn(phone, "abc123");
        return staffID;
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void clickRow(AdapterView<?> list, int position) {
        // Passes the row's own view, the position and the adapter's item id. The position is an
        // adapter position, so ListView callers add getHeaderViewsCount().
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Starts the screen the activity asked for with startActivityForResult. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // peek leaves the intent in the shadow's queue. The component is checked against the
        // expected class before the screen is started.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void returnTo(Activity from, Activity finished) {
        // Only a finished screen has a result to hand back. receiveResult delivers its result code
        // and data to from as the answer to a request made with finished's own intent.
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Clicks the tile of the category grid in MyAdd's list header. */
    private static void chooseKind(MyAddActivity myAdd, int kind) {
        ListView list = list(myAdd, R.id.lv_my_add);
        // The category grid sits in the list header at adapter position 1, after the refresh
        // header.
        AdapterView<?> grid = list.getAdapter().getView(1, null, list).findViewById(R.id.gv_add_sort);
        clickRow(grid, kind);
    }

    @Test
    public void myPublicationsByKindAndOpenOne() throws IOException {
        // Another user publishes a post of their own, collects my post and follows my company. My
        // rows should then show counts of 1, and their post must stay out of my list.
        String other = registerUser(newPhone(), "abc123", "王五");
        publish(other, "post", "别人的岗位", "王五");
        String me = signedInUser("张三");
        String postId = publish(me, "post", "钢筋工招聘", "张三");
        collect(other, postId, "4", "钢筋工招聘");
        String companyId = publish(me, "company", "专注钢结构二十年", "合肥建工");
        follow(other, companyId, "0", "合肥建工");
        article(me, "混凝土养护要点");

        // The screen opens on the post kind, with bala 3000 shown as the intro and the one
        // favourite shown as its count.
        MyAddActivity myAdd = start(MyAddActivity.class, null);
        ListView list = list(myAdd, R.id.lv_my_add);
        waitFor(() -> rows(list) == 1);
        assertEquals("岗位招聘", text(myAdd, R.id.tv_title));
        assertEquals("钢筋工招聘", title(list, 0, R.id.tv_title));
        assertEquals("3000", title(list, 0, R.id.tv_intro));
        assertEquals("收藏1次", title(list, 0, R.id.tv_count));

        // Tile 4 lists articles, and the chosen tile's name takes the pressed colour.
        chooseKind(myAdd, 4);
        assertEquals(myAdd.getColor(R.color.sort_item_pressed), ((TextView) ((AdapterView<?>) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.gv_add_sort)).getChildAt(4).findViewById(R.id.tv_sortName)).getCurrentTextColor());
        assertEquals("技术文献", text(myAdd, R.id.tv_title));
        waitFor(() -> rows(list) == 1 && "混凝土养护要点".equals(title(list, 0, R.id.tv_title)));
        assertEquals("混凝土养护要点的正文", title(list, 0, R.id.tv_intro));
        assertEquals("收藏0次", title(list, 0, R.id.tv_count));

        // Tile 6 lists companies with their follow count, and tile 7 is empty for this user.
        chooseKind(myAdd, 6);
        waitFor(() -> rows(list) == 1 && "合肥建工".equals(title(list, 0, R.id.tv_title)));
        assertEquals("专注钢结构二十年", title(list, 0, R.id.tv_intro));
        assertEquals("关注1次", title(list, 0, R.id.tv_count));
        chooseKind(myAdd, 7);
        expectToast("暂无施工队数据！");
        assertEquals(0, rows(list));

        chooseKind(myAdd, 0);
        waitFor(() -> rows(list) == 1);
        // The first data row comes after the header views.
        clickRow(list, list.getHeaderViewsCount());
        AddDetailOneActivity detail = next(myAdd, AddDetailOneActivity.class);
        waitFor(() -> "钢筋工招聘".equals(text(detail, R.id.tv_content)));
        assertEquals("3000", text(detail, R.id.tv_money));
        assertEquals("张三", text(detail, R.id.tv_userName));
        assertEquals("13900000000", text(detail, R.id.tv_userPhone));
        assertEquals("钢筋工招聘的详细介绍", text(detail, R.id.tv_introduce));
        assertTrue(text(detail, R.id.tv_time).startsWith("发布："));
    }

    @Test
    public void editPublicationShowsInDetailAndList() throws IOException {
        String me = signedInUser("张三");
        publish(me, "post", "钢筋工招聘", "张三");
        MyAddActivity myAdd = start(MyAddActivity.class, null);
        ListView list = list(myAdd, R.id.lv_my_add);
        waitFor(() -> rows(list) == 1);
        clickRow(list, list.getHeaderViewsCount());
        AddDetailOneActivity detail = next(myAdd, AddDetailOneActivity.class);
        waitFor(() -> "钢筋工招聘".equals(text(detail, R.id.tv_content)));

        // btn_goto opens the edit form pre-filled from the loaded record, including the kind, the
        // city and the price label.
        click(detail, R.id.btn_goto);
        AddOneChangeActivity change = next(detail, AddOneChangeActivity.class);
        assertEquals("钢筋工招聘", text(change, R.id.et_name));
        assertEquals("岗位招聘", text(change, R.id.tv_type));
        assertEquals("合肥", text(change, R.id.tv_city));
        assertEquals("薪酬：", text(change, R.id.tv_money));
        // An emptied name blocks saving with a toast. A new name and price then save.
        type(change, R.id.et_name, "");
        click(change, R.id.btn_goto);
        expectToast("内容简介不能为空！");
        type(change, R.id.et_name, "木工招聘");
        type(change, R.id.et_money, "4500");
        click(change, R.id.btn_goto);
        expectToast("该信息修改成功");

        // The edit's result makes the detail reload. Backing out of the detail makes the list
        // reload with the new title and price.
        returnTo(detail, change);
        waitFor(() -> "木工招聘".equals(text(detail, R.id.tv_content)));
        assertEquals("4500", text(detail, R.id.tv_money));
        click(detail, R.id.btn_back);
        returnTo(myAdd, detail);
        waitFor(() -> "木工招聘".equals(title(list, 0, R.id.tv_title)));
        assertEquals(1, rows(list));
        assertEquals("4500", title(list, 0, R.id.tv_intro));

        // an entry that did not load has nothing to edit
        AddDetailOneActivity missing = start(AddDetailOneActivity.class, new Intent().putExtra("id", "999999"));
        expectToast("数据加载失败！");
        // Clearing the queue means a null below shows btn_goto started nothing.
        shadowOf(missing).clearNextStartedActivities();
        click(missing, R.id.btn_goto);
        assertEquals(null, shadowOf(missing).getNextStartedActivity());
    }

    @Test
    public void favouritesByTabAndRemoveOne() throws IOException {
        String other = registerUser(newPhone(), "abc123", "王五");
        String postId = publish(other, "post", "钢筋工招聘", "王五");
        String stuffId = publish(other, "stuff", "螺纹钢批发", "王五");
        String me = signedInUser("张三");
        // Type 4 favourites appear on the first tab and type 2 ones on the tv_clsc tab.
        collect(me, postId, "4", "钢筋工招聘");
        collect(me, stuffId, "2", "螺纹钢批发");

        MyCollectActivity myCollect = start(MyCollectActivity.class, null);
        ListView list = list(myCollect, R.id.lv_collect);
        waitFor(() -> rows(list) == 1);
        assertEquals("钢筋工招聘", title(list, 0, R.id.tv_collectTitle));
        assertEquals("钢筋工招聘的说明", title(list, 0, R.id.tv_collectContent));
        click(myCollect, R.id.tv_clsc);
        waitFor(() -> "螺纹钢批发".equals(title(list, 0, R.id.tv_collectTitle)));
        assertEquals(1, rows(list));

        clickRow(list, list.getHeaderViewsCount());
        MyCollectDetailActivity detail = next(myCollect, MyCollectDetailActivity.class);
        waitFor(() -> "螺纹钢批发".equals(text(detail, R.id.tv_content)));
        assertEquals("王五", text(detail, R.id.tv_userName));
        assertEquals("3000", text(detail, R.id.tv_money));
        // btn_goto on a favourite's detail removes it. After the result comes back the tab reloads
        // empty, while the other tab's favourite stays.
        click(detail, R.id.btn_goto);
        expectToast("该信息取消收藏成功");
        returnTo(myCollect, detail);
        expectToast("暂无收藏数据！");
        assertEquals(0, rows(list));
        click(myCollect, R.id.tv_gwzp);
        waitFor(() -> rows(list) == 1);
    }

    @Test
    public void followsAndUnfollow() throws IOException {
        String other = registerUser(newPhone(), "abc123", "王五");
        String articleId = article(other, "混凝土养护要点");
        String companyId = publish(other, "company", "专注钢结构二十年", "合肥建工");
        String me = signedInUser("张三");
        // A type 0 favourite of an article shows on the follows screen's first tab, with its note
        // as the intro.
        post("collect/addcollect", "staffID", me, "title", "技术文献", "name", "混凝土养护要点", "note", "养护七天",
                "createdate", "2024-05-01", "empiricalID", articleId, "type", "0");
        follow(me, companyId, "0", "合肥建工");

        MyFocusActivity myFocus = start(MyFocusActivity.class, null);
        ListView list = list(myFocus, R.id.lv_focus);
        waitFor(() -> rows(list) == 1);
        assertEquals("混凝土养护要点", title(list, 0, R.id.tv_title));
        assertEquals("养护七天", title(list, 0, R.id.tv_intro));
        clickRow(list, list.getHeaderViewsCount());
        FocusDetailTwoActivity article = next(myFocus, FocusDetailTwoActivity.class);
        waitFor(() -> "混凝土养护要点".equals(text(article, R.id.tv_name)));
        assertEquals("混凝土养护要点的正文", text(article, R.id.tv_content));
        // Removing it on the article screen empties that tab once the result is returned.
        click(article, R.id.btn_goto);
        expectToast("该信息取消收藏成功");
        returnTo(myFocus, article);
        expectToast("暂无收藏数据！");
        assertEquals(0, rows(list));

        // The tv_zmqy tab lists followed companies, and unfollowing from the company screen
        // empties it.
        click(myFocus, R.id.tv_zmqy);
        waitFor(() -> rows(list) == 1);
        assertEquals("合肥建工", title(list, 0, R.id.tv_title));
        assertEquals("合肥建工的简介", title(list, 0, R.id.tv_intro));
        clickRow(list, list.getHeaderViewsCount());
        FocusDetailOneActivity company = next(myFocus, FocusDetailOneActivity.class);
        waitFor(() -> "合肥建工".equals(text(company, R.id.tv_name)));
        assertEquals("专注钢结构二十年", text(company, R.id.tv_intro));
        click(company, R.id.ll_chat);
        Intent chat = shadowOf(company).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertFalse(chat.getStringExtra("userId").isEmpty());
        click(company, R.id.ll_unattention);
        expectToast("该用户信息取消关注成功");
        returnTo(myFocus, company);
        expectToast("暂无关注用户数据！");
        assertEquals(0, rows(list));
    }

    @Test
    public void editFormsRefuseEachEmptyField() {
        // Each row is a form class followed by pairs of field id and the toast for that field left
        // blank. AddTwoChangeActivity's row has length 5, so i takes 1 and then 3.
        Object[][] forms = {
                {AddOneChangeActivity.class, R.id.et_name, "内容简介不能为空！", R.id.et_content, "内容描述不能为空！",
                        R.id.et_user, "联系人名称不能为空！", R.id.et_phone, "联系人电话不能为空！", R.id.et_money, "发布的价格不能为空！"},
                {AddTwoChangeActivity.class, R.id.et_name, "标题不能为空！", R.id.et_content, "内容不能为空！"},
                {AddThreeChangeActivity.class, R.id.et_name, "用户名称不能为空！", R.id.et_intro, "个人简介不能为空！",
                        R.id.et_phone, "联系电话不能为空！", R.id.et_introduce, "详细信息不能为空！"}};
        for (Object[] form : forms) {
            @SuppressWarnings("unchecked")
            Activity change = start((Class<? extends Activity>) form[0], null);
            // Every field is filled first, so only the field under test is blank at each save.
            for (int i = 1; i < form.length; i += 2) {
                type(change, (Integer) form[i], "x");
            }
            for (int i = 1; i < form.length; i += 2) {
                // A single space counts as blank. The form must refuse it with that field's toast
                // and stay open, and the field is refilled before the next round.
                type(change, (Integer) form[i], " ");
                click(change, R.id.btn_goto);
                expectToast((String) form[i + 1]);
                assertFalse(change.isFinishing());
                type(change, (Integer) form[i], "x");
            }
        }
    }

    @Test
    public void editsSendTheKindCodeOfArticlesAndProfiles() throws IOException {
        String me = signedInUser("张三");
        String articleId = article(me, "混凝土养护要点");
        String costId = publish(me, "cost", "一级造价师", "李工");

        // The same Bundle is reused, so the second start carries the cost id plus typeId 5.
        Bundle extras = new Bundle();
        extras.putString("id", articleId);
        AddDetailTwoActivity articleDetail = start(AddDetailTwoActivity.class, new Intent().putExtras(extras));
        waitFor(() -> "混凝土养护要点".equals(text(articleDetail, R.id.tv_name)));
        click(articleDetail, R.id.btn_goto);
        AddTwoChangeActivity articleChange = next(articleDetail, AddTwoChangeActivity.class);
        assertEquals("混凝土养护要点的正文", text(articleChange, R.id.et_content));
        type(articleChange, R.id.et_content, "冬季养护十四天");
        click(articleChange, R.id.btn_goto);
        expectToast("该信息修改成功");
        returnTo(articleDetail, articleChange);
        waitFor(() -> "冬季养护十四天".equals(text(articleDetail, R.id.tv_content)));

        extras.putString("id", costId);
        extras.putInt("typeId", 5);
        AddDetailThreeActivity costDetail = start(AddDetailThreeActivity.class, new Intent().putExtras(extras));
        waitFor(() -> "李工".equals(text(costDetail, R.id.tv_name)));
        click(costDetail, R.id.btn_goto);
        AddThreeChangeActivity costChange = next(costDetail, AddThreeChangeActivity.class);
        assertEquals("一级造价师", text(costChange, R.id.et_intro));
        assertEquals("合肥", text(costChange, R.id.tv_city));
        type(costChange, R.id.et_name, "李建国");
        type(costChange, R.id.et_intro, "注册造价工程师");
        click(costChange, R.id.btn_goto);
        expectToast("该信息修改成功");
        returnTo(costDetail, costChange);
        waitFor(() -> "李建国".equals(text(costDetail, R.id.tv_name)));
        assertEquals("注册造价工程师", text(costDetail, R.id.tv_intro));
        // The server still holds bala 3000 after the profile edit, so the edit leaves the
        // published amount unchanged.
        assertEquals("3000", field(post("cost/costinfo", "costID", costId), "bala"));
    }

    @Test
    public void listsLoadTheNextPageAndReportFailures() throws IOException {
        String other = registerUser(newPhone(), "abc123", "王五");
        String postId = publish(other, "post", "钢筋工招聘", "王五");
        String companyId = publish(other, "company", "专注钢结构二十年", "合肥建工");
        String me = signedInUser("张三");
        // Seven favourites are titled 收藏0 to 收藏6. Newest first, the six-row first page starts with
        // 收藏6, and the seventh, 收藏0, arrives after the footer click.
        for (int i = 0; i < 7; i++) {
            collect(me, postId, "4", "收藏" + i);
        }
        MyCollectActivity myCollect = start(MyCollectActivity.class, null);
        ListView list = list(myCollect, R.id.lv_collect);
        waitFor(() -> rows(list) == 6);
        assertEquals("收藏6", title(list, 0, R.id.tv_collectTitle));
        // The footer reference is the list's own footer view, so the same object later shows its
        // text set to GONE once every row is in.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_refreshFooter).getVisibility());
        footer.performClick();
        waitFor(() -> rows(list) == 7);
        assertEquals("收藏0", title(list, 6, R.id.tv_collectTitle));
        assertEquals(View.GONE, footer.findViewById(R.id.tv_refreshFooter).getVisibility());

        // unfollowing what is no longer followed fails and the screen stays
        follow(me, companyId, "0", "合肥建工");
        // The follow is deleted on the server behind the screen, so the screen's unfollow with
        // that followID fails and the screen stays open.
        String followID = field(post("follow/followtlist", "staffID", me, "type", "0"), "followID");
        post("follow/deletefollow", "followID", followID);
        Bundle extras = new Bundle();
        extras.putString("id", companyId);
        extras.putString("followID", followID);
        FocusDetailOneActivity company = start(FocusDetailOneActivity.class, new Intent().putExtras(extras));
        waitFor(() -> "合肥建工".equals(text(company, R.id.tv_name)));
        click(company, R.id.ll_unattention);
        expectToast("该用户信息取消关注失败！");
        assertFalse(company.isFinishing());

        // With serverURL at port 1 on the loopback address the request cannot connect, so the
        // follows screen toasts a network error.
        MApplication.serverURL = "http://127.0.0.1:1/";
        start(MyFocusActivity.class, null);
        expectToast("网络异常！");
    }
}
