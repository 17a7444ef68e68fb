package com.obronia.gcceo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;
import com.obronia.gcceo.activity.ChangePwdActivity;
import com.obronia.gcceo.activity.InformationActivity;
import com.obronia.gcceo.activity.OpinionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The personal tab: J4 change password, J5 log out, J6 my account and avatar, J23 share reward, J36 feedback,
 * J37 update check, J38 customer service, J39 about.
 */
public class PersonalTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A new user, signed in. */
    private static String signedInUser(String name) throws Exception {
        String phone = newPhone();
        registerUser(phone, "abc123", name);
        signIn(phone, "abc123");
        return phone;
    }

    @Test
    public void changePassword() throws Exception {
        String phone = signedInUser("周一");
        ChangePwdActivity change = start(ChangePwdActivity.class, null);
        type(change, R.id.et_oldPwd, "wrong1");
        type(change, R.id.et_newPwd, "new789");
        type(change, R.id.et_confirmPwd, "new789");
        click(change, R.id.btn_change);
        expectToast("老密码错误！");
        type(change, R.id.et_oldPwd, "abc123");
        click(change, R.id.btn_change);
        expectToast("密码修改成功，请重新登录");
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        signIn(phone, "new789");
    }

    @Test
    public void changePasswordChecksItsFields() throws Exception {
        signedInUser("周二");
        ChangePwdActivity change = start(ChangePwdActivity.class, null);
        click(change, R.id.btn_change);
        expectToast("老密码不能为空！");
        type(change, R.id.et_oldPwd, "abc123");
        click(change, R.id.btn_change);
        expectToast("新密码不能为空！");
        type(change, R.id.et_newPwd, "ab12");
        click(change, R.id.btn_change);
        expectToast("密码必须为6~20位！");
        type(change, R.id.et_newPwd, "abc456");
        click(change, R.id.btn_change);
        expectToast("确认密码不能为空！");
        type(change, R.id.et_confirmPwd, "abc457");
        click(change, R.id.btn_change);
        expectToast("两次输入密码不一致！");
        assertTrue(!change.isFinishing());
    }

    @Test
    public void sendFeedback() throws Exception {
        String phone = signedInUser("吴三");
        int before = server.advice().size();
        OpinionActivity opinion = start(OpinionActivity.class, null);
        click(opinion, R.id.bt_opinion);
        expectToast("请输入您要反馈的内容！");
        type(opinion, R.id.et_content, "   ");
        click(opinion, R.id.bt_opinion);
        expectToast("请输入您要反馈的内容！");
        assertEquals(before, server.advice().size());
        type(opinion, R.id.et_content, " 希望增加夜间模式 ");
        click(opinion, R.id.bt_opinion);
        expectToast("意见反馈提交成功");
        assertTrue(opinion.isFinishing());
        Map<String, String> advice = server.advice().get(server.advice().size() - 1);
        assertEquals(phone, advice.get("phone"));
        assertEquals("吴三", advice.get("name"));
        assertEquals("吴三的意见反馈", advice.get("title"));
        assertEquals("希望增加夜间模式", advice.get("note"));
    }

    @Test
    public void seeMyAccountAndChangeAvatar() throws Exception {
        signedInUser("郑四");
        InformationActivity info = start(InformationActivity.class, null);
        waitFor(() -> "郑四".equals(text(info, R.id.tv_name)));
        assertEquals("郑四", text(info, R.id.tv_userName));
        assertEquals("男", text(info, R.id.tv_sex));
        assertEquals("30岁", text(info, R.id.tv_age));
        assertEquals("0工程币", text(info, R.id.tv_money));
        assertEquals("安徽省-合肥市", text(info, R.id.tv_address));

        // the avatar: from the gallery, then the system crop, then the upload
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(info, R.id.info_ico);
        PopupWindow popup = shadowOf(info.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.item_pop_ico_local).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        assertEquals(350, crop.intent.getIntExtra("outputX", 0));
        ShadowToast.reset();
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888)));
        expectToast("头像修改成功");
        assertTrue(info.isFinishing());
        String staffID = com.obronia.gcceo.util.PreferencesUtils.getStringPreference(info, "GCCEO", "userId", "");
        String url = post("staff/getmyinfo", "staffID", staffID).replaceAll(".*\"url\":\"([^\"]*)\".*", "$1");
        assertTrue(url, url.matches("http://.*/attached/.+\\.jpg"));
    }
}
