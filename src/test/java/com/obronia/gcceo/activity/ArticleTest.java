/*
 * Exercises the technical-article screens against the server. Each test first creates its articles
 * with direct posts, then drives the list, detail, add, like, collect and share flows through the
 * activities. Results are checked on screen, and where the screen alone proves nothing, also by
 * querying the server again. Tests share the row-reading and row-tapping helpers of DirectoryTest
 * and the home-screen navigation of HomeListsTest, so list behaviour is checked the same way in
 * all of them.
 */
package com.obronia.gcceo.activity;

import static com.obronia.gcceo.activity.HomeListsTest.openFromHome;
import static com.obronia.gcceo.activity.DirectoryTest.openRow;
import static com.obronia.gcceo.activity.DirectoryTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * Technical articles, and liking, collecting and sharing from an article; the rules they rest on.
 */
public class ArticleTest extends AppTest {

    /** An article published through empirical/addemp; returns its id (the newest article). */
    private static String article(String staffID, String title, String note) throws Exception {
        post("empirical/addemp", "staffID", staffID, "title", title, "note", note);
        // The id is read back from page 1 with a page size of 1 of the same author's list, because
        // addemp's reply is not parsed; entry 0 is the new article only while the server lists
        // newest first.
        return new JSONObject(post("empirical/emplist", "staffID", staffID, "currentPage", "1", "showCount", "1"))
                .getJSONArray("list").getJSONObject(0).getString("empiricalID");
    }

    /**
     * Starts the detail screen for the id and waits until the like count is no longer empty, used
     * as the sign that the detail request has answered, so callers can assert on any field at
     * once.
     */
    private static JysjDetailActivity openArticle(String id) {
        JysjDetailActivity detail = start(JysjDetailActivity.class, new Intent().putExtra("id", id));
        waitFor(() -> !text(detail, R.id.tv_likeCount).isEmpty());
        return detail;
    }

    @Test
    public void browseArticlesOpenOneAndAddOne() throws Exception {
        // The phone tail becomes a tag in titles so this test's rows can be picked out among rows
        // that other tests may have left on the same server.
        String phone = newPhone(), tag = phone.substring(7);
        String id = article(registerUser(phone, "abc123", "作者" + tag), "砌体施工" + tag, "灰缝饱满");
        JysjActivity jysj = openFromHome(signIn(phone, "abc123"), R.id.tv_home_jysj, "合肥", JysjActivity.class);
        assertEquals("技术文献", text(jysj, R.id.tv_title));
        // Waiting first matters: indexOf would give -1 on a list still loading, and the same row
        // index is then used to read the parallel user, note and time columns.
        waitFor(() -> rows(jysj, R.id.lv_jysj, R.id.tv_jysjTitle).contains("砌体施工" + tag));
        int row = rows(jysj, R.id.lv_jysj, R.id.tv_jysjTitle).indexOf("砌体施工" + tag);
        assertEquals("作者" + tag, rows(jysj, R.id.lv_jysj, R.id.tv_jysjUser).get(row));
        assertEquals("灰缝饱满", rows(jysj, R.id.lv_jysj, R.id.tv_jysjNote).get(row));
        // Only the length of the time text is fixed here (10 characters), not its exact format.
        assertEquals(10, rows(jysj, R.id.lv_jysj, R.id.tv_jysjTime).get(row).length());
        // openRow only returns the intent the tap starts; the detail screen itself is not launched
        // here, just checked for its target class and id extra.
        Intent detail = openRow(jysj, R.id.lv_jysj, R.id.tv_jysjTitle, "砌体施工" + tag);
        assertEquals(JysjDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getStringExtra("id"));

        // the add button writes an article; coming back reloads the list without doubling its rows
        click(jysj, R.id.btn_add);
        // The request intent is kept so that the same one can be handed back with the result
        // below, letting the list screen match the reply to its request.
        ShadowActivity.IntentForResult add = shadowOf(jysj).getNextStartedActivityForResult();
        JysjAddActivity adding = start(JysjAddActivity.class, add.intent);
        type(adding, R.id.et_name, "新文献" + tag);
        type(adding, R.id.et_content, "新内容");
        click(adding, R.id.btn_goto);
        expectToast("技术文献添加成功");
        // Robolectric does not route results between screens by itself, so the add screen's result
        // intent is delivered to the list screen by hand, which triggers its reload.
        shadowOf(jysj).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(adding).getResultIntent());
        waitFor(() -> rows(jysj, R.id.lv_jysj, R.id.tv_jysjTitle).contains("新文献" + tag));
        // A count of exactly one for the older title shows the reload replaced the rows instead of
        // appending a second copy.
        assertEquals(1, Collections.frequency(rows(jysj, R.id.lv_jysj, R.id.tv_jysjTitle), "砌体施工" + tag));
    }

    @Test
    public void likeCountsOnceAndRefusesASecondLike() throws Exception {
        String id = article(registerUser(newPhone(), "abc123", "作者"), "混凝土养护要点", "浇筑后及时覆盖保湿");
        JysjDetailActivity detail = openArticle(id);
        assertEquals("文献详情", text(detail, R.id.tv_title));
        assertEquals("混凝土养护要点", text(detail, R.id.tv_name));
        assertEquals("浇筑后及时覆盖保湿", text(detail, R.id.tv_content));
        assertEquals(10, text(detail, R.id.tv_time).length());
        assertEquals("0", text(detail, R.id.tv_likeCount));

        click(detail, R.id.ll_like);
        expectToast("该文章点赞成功");
        // After one like the screen must show 1; the second tap below must be refused rather than
        // counted again.
        waitFor(() -> text(detail, R.id.tv_likeCount).equals("1"));
        click(detail, R.id.ll_like);
        expectToast("您已对该文章点赞，无需重复点赞！");
        // The server's own number field is checked as well, since the screen could show 1 while
        // the server recorded two likes.
        assertEquals("1", new JSONObject(post("empirical/empinfo", "empiricalID", id)).getString("number"));
    }

    @Test
    public void collectAnArticle() throws Exception {
        String id = article(registerUser(newPhone(), "abc123", "作者"), "钢筋绑扎规范", "搭接长度按规范执行");
        String phone = newPhone();
        String reader = registerUser(phone, "abc123", "读者");
        // The reader signs in so the collect is recorded under the reader's staffID, which is what
        // the collectlist query below asks for.
        signIn(phone, "abc123");
        JysjDetailActivity detail = openArticle(id);
        click(detail, R.id.ll_collect);
        expectToast("该文章收藏成功");
        assertTrue(detail.isFinishing());
        // Type 0 is the collect type the article detail uses; one page of 6 is enough since this
        // reader collects exactly one item.
        JSONArray collected = new JSONObject(post("collect/collectlist", "staffID", reader, "type", "0",
                "currentPage", "1", "showCount", "6")).getJSONArray("list");
        assertEquals(1, collected.length());
        assertEquals(id, collected.getJSONObject(0).getString("empiricalID"));
        assertEquals("技术文献", collected.getJSONObject(0).getString("title"));
        assertEquals("钢筋绑扎规范", collected.getJSONObject(0).getString("name"));
    }

    @Test
    public void shareAnArticle() throws Exception {
        String id = article(registerUser(newPhone(), "abc123", "作者"), "脚手架搭设", "立杆间距");
        JysjDetailActivity detail = openArticle(id);
        click(detail, R.id.ll_share);
        // Sharing goes through a chooser; the wrapped send intent carries the app's subject line
        // and a text that must start with the app's download address.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("工程CEO - 您的贴身业务员", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://app.qq.com/"));
    }
}
