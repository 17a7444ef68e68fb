/*
 * Drives the forum tab and post screens against the server. Posts and comments are created through
 * direct posts to syspos endpoints or through the add and comment screens. Private helpers read
 * the adapters' model lists behind their header wrappers, so assertions check loaded data rather
 * than rendered rows; only the post header is rendered through getView to read its text.
 * Screen-to-screen results are delivered by hand with receiveResult, which is what makes the list
 * and detail screens reload.
 */
package com.obronia.gcceo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.BbsAdapter;
import com.obronia.gcceo.adapter.BbsDetailAdapter;
import com.obronia.gcceo.model.BbsModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Browse the forum and open a post, write a post, comment, like a post and share from a post.
 */
public class ForumTest extends AppTest {

    @Test
    public void writePostAndSeeItInList() throws Exception {
        String phone = newPhone();
        String staffID = registerUser(phone, "abc123", "发帖人");
        addPost(staffID, "旧帖", "已有的帖子");
        MainActivity main = signIn(phone, "abc123");
        ListView list = openForum(main);
        // The forum loads on tab switch; waiting here means a later change to row 0 can only come
        // from the reload after adding.
        waitFor(() -> posts(list).size() > 0);

        click(main, R.id.btn_add);
        Intent addIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BbsAddActivity.class.getName(), addIntent.getComponent().getClassName());
        BbsAddActivity add = start(BbsAddActivity.class, addIntent);
        type(add, R.id.et_name, "新帖标题");
        type(add, R.id.et_content, "新帖的内容");
        // one photo from the gallery
        GridView photos = add.findViewById(R.id.gv_photos);
        // Tapping the first grid cell opens a popup whose local-picture item starts the gallery
        // pick for a result.
        photos.performItemClick(null, 0, 0);
        PopupWindow popup = shadowOf(add.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.item_pop_ico_local).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        // A three-byte temp file is enough to act as the picked image; its file Uri is returned as
        // the gallery's result.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The grid then holds two cells; given the single photo saved with the post, the second
        // cell is not a photo.
        assertEquals(2, photos.getAdapter().getCount());

        click(add, R.id.btn_goto);
        expectToast("该帖子发布成功");
        assertTrue(add.isFinishing());
        // The main screen's request intent is reused so its result handler sees the add screen's
        // reply and reloads the list.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The new post is expected at index 0, so this waits until the reload puts it first.
        waitFor(() -> "新帖的内容".equals(posts(list).get(0).getNote()));
        BbsModel mine = posts(list).get(0);
        assertEquals("发帖人", mine.getName());
        assertEquals(1, mine.getPhotoList().size());
        // the reload replaces the list: no post twice
        Set<String> ids = new HashSet<>();
        for (BbsModel p : posts(list)) {
            assertTrue(ids.add(p.getSysposID()));
        }
    }

    @Test
    public void openPostWithItsComments() throws Exception {
        String phone = newPhone();
        String poster = registerUser(phone, "abc123", "楼主");
        String reader = registerUser(newPhone(), "abc123", "读者");
        String id = addPost(poster, "帖子标题", "帖子内容");
        post("syspos/addcom", "staffID", reader, "sysposID", id, "note", "第一条评论");
        MainActivity main = signIn(phone, "abc123");
        ListView list = openForum(main);
        waitFor(() -> posts(list).size() > 0);
        int row = 0;
        // Finds the post's row in the model list; if the id is missing, the loop ends with an
        // IndexOutOfBoundsException.
        while (!id.equals(posts(list).get(row).getSysposID())) {
            row++;
        }
        // Model index plus header count gives the ListView position; the id comes from the adapter
        // at that same position.
        int position = row + list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("id"));
        // The poster's name travels as an extra, beside the post id.
        assertEquals("楼主", open.getStringExtra("name"));

        BbsDetailActivity detail = start(BbsDetailActivity.class, open);
        View head = header(detail);
        waitFor(() -> "帖子标题".equals(text(head, R.id.tv_addTitle)));
        assertEquals("帖子内容", text(head, R.id.tv_addContent));
        assertEquals("楼主", text(head, R.id.tv_addUserName));
        // The message field shows the comment count, 1 after the single comment added above.
        assertEquals("1", text(head, R.id.tv_bbsMsg));
        assertEquals(1, comments(detail).size());
        assertEquals("读者", comments(detail).get(0).get("name"));
        assertEquals("第一条评论", comments(detail).get(0).get("note"));
    }

    @Test
    public void commentOnPost() throws Exception {
        String phone = newPhone();
        String staffID = registerUser(phone, "abc123", "评论人");
        String id = addPost(staffID, "求助", "请教一个问题");
        signIn(phone, "abc123");
        BbsDetailActivity detail = openPost(id);

        click(detail, R.id.tv_bbsMsg);
        Intent msgIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        BbsMsgActivity msg = start(BbsMsgActivity.class, msgIntent);
        // An empty comment is refused with a toast before any text is typed.
        click(msg, R.id.btn_msg);
        expectToast("评论内容不能为空！");
        type(msg, R.id.et_msg, "我来回答");
        click(msg, R.id.btn_msg);
        expectToast("该帖子评论成功");
        assertTrue(msg.isFinishing());

        // Delivering the comment screen's result makes the detail reload its comments and count.
        shadowOf(detail).receiveResult(msgIntent, Activity.RESULT_OK, shadowOf(msg).getResultIntent());
        waitFor(() -> comments(detail).size() == 1);
        assertEquals("我来回答", comments(detail).get(0).get("note"));
        assertEquals("评论人", comments(detail).get(0).get("name"));
        assertEquals("1", text(header(detail), R.id.tv_bbsMsg));
    }

    @Test
    public void likePostOnce() throws Exception {
        String id = addPost(registerUser(newPhone(), "abc123", "点赞人"), "好帖", "值得一赞");
        BbsDetailActivity detail = openPost(id);
        assertEquals("0", text(header(detail), R.id.tv_bbsLike));

        click(detail, R.id.iv_bbsLike);
        // the reload that follows toasts that there are no comments
        waitFor(() -> ShadowToast.showedToast("该帖子点赞成功"));
        waitFor(() -> "1".equals(text(header(detail), R.id.tv_bbsLike)));
        click(detail, R.id.iv_bbsLike);
        expectToast("您已对该帖子点赞，无需重复点赞！");
        // The raw JSON is searched for the number field as a string, confirming the second like
        // was not stored.
        assertTrue(post("syspos/sysinfo", "sysposID", id).contains("\"number\":\"1\""));
    }

    @Test
    public void shareFromPost() throws Exception {
        String id = addPost(registerUser(newPhone(), "abc123", "分享人"), "分享", "分享的帖子");
        BbsDetailActivity detail = openPost(id);
        click(detail, R.id.iv_bbsShare);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The typed two-argument form returns the wrapped send intent as an Intent directly.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.qq.com/"));
    }

    /** Comments come 6 to a page; loading more appends the rest and then stops; none at all is said. */
    @Test
    public void commentsArePaged() throws Exception {
        String staffID = registerUser(newPhone(), "abc123", "楼主");
        String id = addPost(staffID, "热帖", "评论很多");
        for (int i = 1; i <= 8; i++) {
            post("syspos/addcom", "staffID", staffID, "sysposID", id, "note", "评论" + i);
        }
        BbsDetailActivity detail = openPost(id);
        // Eight comments give a first page of 6, newest first, so the last one added is at index
        // 0.
        waitFor(() -> comments(detail).size() == 6);
        assertEquals("评论8", comments(detail).get(0).get("note"));
        ListView list = detail.findViewById(R.id.lv_bbsMsg);
        // The last adapter item is the footer; its view is taken from getView to reach the
        // load-more text.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(footer.findViewById(R.id.tv_refreshFooter).getVisibility() == View.VISIBLE);
        // Clicking the footer appends the remaining 2 comments; with no pages left, its load-more
        // text is hidden.
        footer.performClick();
        waitFor(() -> comments(detail).size() == 8);
        assertEquals("评论1", comments(detail).get(7).get("note"));
        assertFalse(footer.findViewById(R.id.tv_refreshFooter).getVisibility() == View.VISIBLE);

        String quiet = addPost(staffID, "冷帖", "没人评论");
        // This post has no comments, so the detail toasts that while still showing the post itself
        // in its header.
        BbsDetailActivity empty = start(BbsDetailActivity.class, new Intent().putExtra("id", quiet));
        expectToast("暂无该帖子评论数据！");
        assertEquals("没人评论", text(header(empty), R.id.tv_addContent));
        assertEquals(0, comments(empty).size());
    }

    /** A post needs a title and a text. */
    @Test
    public void postNeedsTitleAndText() {
        // Started with no intent, since neither check needs a post id and both must fire before
        // the screen sends anything.
        BbsAddActivity add = start(BbsAddActivity.class, null);
        click(add, R.id.btn_goto);
        expectToast("标题不能为空！");
        type(add, R.id.et_name, "标题");
        // Content of only spaces counts as empty, so the text check trims before testing.
        type(add, R.id.et_content, "   ");
        click(add, R.id.btn_goto);
        expectToast("内容不能为空！");
        assertFalse(add.isFinishing());
    }

    private static String addPost(String staffID, String title, String note) throws IOException {
        // Pulls the digits of sysposID out of the raw reply; if the pattern does not match,
        // replaceAll leaves the whole reply unchanged as the returned id.
        return post("syspos/addsys", "staffID", staffID, "title", title, "note", note)
                .replaceAll(".*\"sysposID\":\"(\\d+)\".*", "$1");
    }

    private static ListView openForum(MainActivity main) {
        // Switching to the forum tab loads its list inside the main screen, with no new activity
        // started.
        click(main, R.id.tv_tab_bbs);
        return main.findViewById(R.id.lv_bbs);
    }

    /** The detail screen of the post, once loaded. */
    private static BbsDetailActivity openPost(String id) {
        BbsDetailActivity detail = start(BbsDetailActivity.class, new Intent().putExtra("id", id).putExtra("name", "楼主"));
        waitFor(() -> text(header(detail), R.id.tv_addTitle).length() > 0);
        return detail;
    }

    private static List<BbsModel> posts(ListView list) {
        // Unwraps the header adapter to reach BbsAdapter's model list, so posts are read as data
        // and need not be rendered.
        return ((BbsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getListData();
    }

    private static List<Map<String, String>> comments(BbsDetailActivity detail) {
        ListView list = detail.findViewById(R.id.lv_bbsMsg);
        return ((BbsDetailAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getListData();
    }

    /** The post header of the detail list (after the list's own pull-to-refresh header). */
    private static View header(BbsDetailActivity detail) {
        ListView list = detail.findViewById(R.id.lv_bbsMsg);
        // convertView is null, so each call renders a fresh header from the current data, and
        // polling inside waitFor sees updates.
        return list.getAdapter().getView(1, null, list);
    }
}
