/*
 * Robolectric tests of the main screen's personal tab, run against the test server and the helpers
 * that come with AppTest. Each test first goes through signedIn, which registers a fresh user,
 * grants storage permissions and builds MainActivity from the sign-in result's intent. It then
 * calls personalTab, which switches to the tab and blocks until the header shows that user's name.
 * Tests then drive clicks, dialogs and popups and hand-deliver activity results and chooser
 * callbacks, checking toasts, started intents, preferences and server records. Tests that change
 * the server's advertised version restore it in a finally block, so later tests again see no
 * update.
 */
package com.obronia.gcceo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;
import com.obronia.gcceo.activity.AboutActivity;
import com.obronia.gcceo.activity.ChangePwdActivity;
import com.obronia.gcceo.activity.InformationActivity;
import com.obronia.gcceo.activity.LoginActivity;
import com.obronia.gcceo.activity.MainActivity;
import com.obronia.gcceo.activity.OpinionActivity;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.service.UpdateService;
import com.obronia.gcceo.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/**
 * The personal tab: change password, log out, my account and avatar, share reward, feedback,
 * update check, customer service, about.
 */
public class PersonalTest extends AppTest {

    /**
     * Reads the signed-in user's id from the "GCCEO" preferences; the default makes a missing key
     * come back as "", which is what the logout test compares against.
     */
    private static String staffID(Activity activity) {
        return PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", "");
    }

    /** A new user with password abc123, signed in; the MainActivity opened, kept by its controller. */
    private static ActivityController<MainActivity> signedIn(String phone, String name) throws Exception {
        // The password is fixed so the password-change test can give it as the correct old
        // password.
        registerUser(phone, "abc123", name);
        // Granted before the activity is built, so code that runs during setup already sees these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        // setup() drives the activity through its creation lifecycle; the controller is returned
        // rather than the activity so tests can later pause, resume or destroy it.
        return Robolectric.buildActivity(MainActivity.class, signIn(phone, "abc123").getIntent()).setup();
    }

    /** The personal tab of the main screen, once its header has loaded. */
    private static MainActivity personalTab(ActivityController<MainActivity> main, String name) {
        click(main.get(), R.id.tv_tab_personal);
        // The name appearing means the header's server load has finished, so later reads of other
        // header fields don't race that first load.
        waitFor(() -> name.equals(text(main.get(), R.id.tv_userName)));
        return main.get();
    }

    /** Pulling the header down past its height and letting go reloads it from the server. */
    @Test
    public void pullingTheHeaderDownReloadsIt() throws Exception {
        MainActivity main = personalTab(signedIn(newPhone(), "周九"), "周九");
        // The balance is credited after the header has loaded, so the new value can only appear
        // through a reload.
        post("staff/addbala", "staffID", staffID(main), "bala", "20");
        View scroll = main.findViewById(R.id.ll_personal);
        long t = SystemClock.uptimeMillis();
        // The first move sets the drag start at y=0 and the second drags 800 px down, beyond the
        // header's height; the up event releases the pull.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 0, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 800, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 800, 0));
        waitFor(() -> "20".equals(text(main, R.id.tv_money)));
    }

    private static void clickInDialog(int id) {
        // Clears earlier toasts so a following expectToast can only match one caused by this
        // click.
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * Consumes the next started intent, so each started activity is checked once; with none
     * started, getComponent is called on null and the test fails.
     */
    private static Intent nextStarted(Activity activity, Class<?> cls) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** In the share chooser the user picks an app: the chooser tells the app so through its IntentSender. */
    private static void pickShareTarget(Intent chooser) throws Exception {
        // The chooser wraps the real send intent under EXTRA_INTENT, and the shared text is the
        // app's download link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://app.qq.com/#id=detail&appid=YOUR_APP_ID",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        ShadowToast.reset();
        // The callback IntentSender is found by type, not by key; sending it with
        // EXTRA_CHOSEN_COMPONENT mimics the user picking a target app.
        for (String key : chooser.getExtras().keySet()) {
            if (chooser.getExtras().get(key) instanceof IntentSender) {
                ((IntentSender) chooser.getExtras().get(key)).sendIntent(RuntimeEnvironment.getApplication(), 0,
                        new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.tencent.mm", "Share")), null, null);
            }
        }
        // Lets the app handle the chooser callback and the reward request it triggers before the
        // caller checks toasts.
        idle();
    }

    /** Changes the avatar on InformationActivity: gallery, system crop, upload. */
    private static void changeAvatar(InformationActivity info) {
        // Reports external storage as mounted before the avatar flow starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(info, R.id.info_ico);
        // The avatar click opens a popup window; this picks its local-gallery item.
        shadowOf(info.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_pop_ico_local).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // Robolectric never returns results by itself, so the gallery result carrying the photo's
        // URI is delivered by hand; the app answers by starting the crop.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        // The crop is asked for 350 px output, and the fake crop result below returns a 350×350
        // bitmap under "data" to match.
        assertEquals(350, crop.intent.getIntExtra("outputX", 0));
        ShadowToast.reset();
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888)));
        expectToast("头像修改成功");
        // A successful upload also closes InformationActivity.
        assertTrue(info.isFinishing());
    }

    @Test
    public void changePasswordThenLogInAgain() throws Exception {
        String phone = newPhone();
        MainActivity main = personalTab(signedIn(phone, "周一"), "周一");
        click(main, R.id.ll_changePwd);
        // Kept so the password screen's result can later be delivered back to the tab by hand.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ChangePwdActivity change = start(ChangePwdActivity.class, request.intent);
        // With a wrong old password the change is refused; only the old-password field is retyped
        // next, so the new and confirm fields keep "new789".
        type(change, R.id.et_oldPwd, "wrong1");
        type(change, R.id.et_newPwd, "new789");
        type(change, R.id.et_confirmPwd, "new789");
        click(change, R.id.btn_change);
        expectToast("老密码错误！");
        type(change, R.id.et_oldPwd, "abc123");
        click(change, R.id.btn_change);
        expectToast("密码修改成功，请重新登录");
        assertTrue(change.isFinishing());
        // back on the tab the user is logged out
        ShadowToast.reset();
        // Returning to the tab is simulated by passing on the password screen's own result code
        // and intent, which is what makes the tab log the user out.
        shadowOf(main).receiveResult(request.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        expectToast("用户退出成功");
        nextStarted(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        // Signing in with the new password shows the change took effect on the server.
        signIn(phone, "new789");
    }

    @Test
    public void logOut() throws Exception {
        MainActivity main = personalTab(signedIn(newPhone(), "钱二"), "钱二");
        click(main, R.id.ll_userChange);
        // Cancel closes the confirmation dialog and starts nothing.
        clickInDialog(R.id.quiteCancelBtn);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        click(main, R.id.ll_userChange);
        clickInDialog(R.id.quiteEnterBtn);
        expectToast("用户退出成功");
        nextStarted(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("", staffID(main));
        // The "x" default tells a cleared value ("") apart from a key that was never stored.
        assertEquals("", PreferencesUtils.getStringPreference(main, "GCCEO", "userName", "x"));
    }

    @Test
    public void headerShowsMyAccountAndNewAvatar() throws Exception {
        String phone = newPhone();
        ActivityController<MainActivity> controller = signedIn(phone, "郑四");
        // The balance and region are set before the tab is opened, so its first load already shows
        // them; the region is what yields the address checked in InformationActivity.
        post("staff/addbala", "staffID", staffID(controller.get()), "bala", "100", "regionID", "340100");
        MainActivity main = personalTab(controller, "郑四");
        waitFor(() -> "100".equals(text(main, R.id.tv_money)));
        ImageView ico = main.findViewById(R.id.personal_ico);
        // Before any upload the avatar is not shown with the rounded displayer.
        assertFalse(ico.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        click(main, R.id.ll_info);
        InformationActivity info = start(InformationActivity.class, nextStarted(main, InformationActivity.class));
        waitFor(() -> "郑四".equals(text(info, R.id.tv_name)));
        assertEquals("男", text(info, R.id.tv_sex));
        assertEquals("30岁", text(info, R.id.tv_age));
        assertEquals("100工程币", text(info, R.id.tv_money));
        assertEquals("安徽省-合肥市", text(info, R.id.tv_address));
        changeAvatar(info);

        // back on the tab: the header reloads and shows the uploaded avatar, which the server serves
        controller.pause().resume();
        waitFor(() -> ico.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        String url = PreferencesUtils.getStringPreference(main, "GCCEO", "ico", "");
        // The stored avatar URL must point at a .jpg under the server's /attached/ path.
        assertTrue(url, url.matches("http://.*/attached/.+\\.jpg"));
        // The settings button opens the same information screen.
        click(main, R.id.btn_set);
        nextStarted(main, InformationActivity.class);
    }

    @Test
    public void changePasswordChecksItsFields() {
        // The screen is started with no intent; every check here fails before any change request
        // is made, so the activity never finishes.
        ChangePwdActivity change = start(ChangePwdActivity.class, null);
        click(change, R.id.btn_change);
        expectToast("老密码不能为空！");
        type(change, R.id.et_oldPwd, "abc123");
        click(change, R.id.btn_change);
        expectToast("新密码不能为空！");
        // Four characters are below the 6 to 20 length rule.
        type(change, R.id.et_newPwd, "ab12");
        click(change, R.id.btn_change);
        expectToast("密码必须为6~20位！");
        type(change, R.id.et_newPwd, "abc456");
        click(change, R.id.btn_change);
        expectToast("确认密码不能为空！");
        // The confirmation differs from the new password only in its last character.
        type(change, R.id.et_confirmPwd, "abc457");
        click(change, R.id.btn_change);
        expectToast("两次输入密码不一致！");
        assertFalse(change.isFinishing());
    }

    @Test
    public void shareRewardUpToTheCap() throws Exception {
        MainActivity main = personalTab(signedIn(newPhone(), "孙五"), "孙五");
        click(main, R.id.ll_share);
        clickInDialog(R.id.btn_close);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Each rewarded share adds 38, so the balance reads 38, 76 and then 114.
        for (int i = 1; i <= 3; i++) {
            click(main, R.id.ll_share);
            clickInDialog(R.id.btn_weixin);
            pickShareTarget(shadowOf(main).getNextStartedActivity());
            expectToast("分享奖励添加成功");
            String bala = String.valueOf(38 * i);
            waitFor(() -> bala.equals(text(main, R.id.tv_money)));
        }
        click(main, R.id.ll_share);
        // Once the cap is reached, a click on share warns at once but still opens the share
        // dialog.
        expectToast("您的分享赠送次数已超过，再次分享没有赠送哟~");
        clickInDialog(R.id.btn_weixin);
        pickShareTarget(shadowOf(main).getNextStartedActivity());
        expectToast("分享赠送次数已超过，这次分享没有赠送哟~");
        // The server balance stays at 114 (3 × 38), so the fourth share added nothing.
        assertTrue(post("staff/getmyinfo", "staffID", staffID(main)).contains("\"bala\":\"114\""));
    }

    @Test
    public void sendFeedback() throws Exception {
        String phone = newPhone();
        MainActivity main = personalTab(signedIn(phone, "吴三"), "吴三");
        click(main, R.id.ll_opinion);
        OpinionActivity opinion = start(OpinionActivity.class, nextStarted(main, OpinionActivity.class));
        // The count before submitting gives the index at which the new advice record must appear.
        int before = server.advice().size();
        click(opinion, R.id.bt_opinion);
        expectToast("请输入您要反馈的内容！");
        // Input made only of spaces is treated as empty, and no record reaches the server.
        type(opinion, R.id.et_content, "   ");
        click(opinion, R.id.bt_opinion);
        expectToast("请输入您要反馈的内容！");
        assertEquals(before, server.advice().size());
        type(opinion, R.id.et_content, " 希望增加夜间模式 ");
        click(opinion, R.id.bt_opinion);
        expectToast("意见反馈提交成功");
        assertTrue(opinion.isFinishing());
        Map<String, String> advice = server.advice().get(before);
        assertEquals(staffID(main), advice.get("staffID"));
        assertEquals(phone, advice.get("phone"));
        assertEquals("吴三", advice.get("name"));
        assertEquals("吴三的意见反馈", advice.get("title"));
        // The note arrives trimmed of the spaces typed around it, and the title is built from the
        // user's name.
        assertEquals("希望增加夜间模式", advice.get("note"));
    }

    /** The dialog that the update check shows, once it is there. */
    private static android.app.Dialog updateDialog(MainActivity main) {
        click(main, R.id.ll_update);
        // The update check runs asynchronously, so this waits until the latest dialog is the
        // update dialog rather than an earlier one.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.updateMessage) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkForUpdatesAndDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // bindService from the tab is wired to a real UpdateService binder, so the download runs
        // through the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                Robolectric.setupService(UpdateService.class).onBind(null));
        ActivityController<MainActivity> controller = signedIn(newPhone(), "冯六");
        MainActivity main = personalTab(controller, "冯六");
        assertEquals("当前版本：1.0", text(main, R.id.tv_version));
        click(main, R.id.ll_update);
        // While the server advertises the same version, the check only shows a toast.
        expectToast("当期已是最新版本");
        try {
            // With these values the check offers an optional update with a choice, not a forced
            // one.
            server.setVersion("1.1", "2", "1");
            android.app.Dialog dialog = updateDialog(main);
            assertTrue(dialog.findViewById(R.id.updateChoice).isShown());
            assertEquals("修复已知问题，提升稳定性。", ((TextView) dialog.findViewById(R.id.updateMessage)).getText().toString());
            clickInDialog(R.id.updateEnterBtn);
            // The download finishes in the service, which then starts the installer from the
            // application context; hence the wait on the application, not the activity.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = new File(MApplication.filePath, "update.apk");
            assertEquals(Uri.fromFile(apk), install.getData());
            // The APK is saved as update.apk under MApplication.filePath and must not be empty.
            assertTrue(apk.length() > 0);
        } finally {
            // Restored even when an assertion fails, so later tests see no update.
            server.setVersion("1.0", "1", "1");
        }
        // the tab lets the service go when the screen is destroyed
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        controller.destroy();
        // Destroying the screen must add exactly one unbound connection, the tab's binding to the
        // service.
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void updateIsForcedBelowTheMinimumVersion() throws Exception {
        MainActivity main = personalTab(signedIn(newPhone(), "陈七"), "陈七");
        try {
            // A higher third value than before turns the same kind of offer into a forced update.
            server.setVersion("1.1", "3", "2");
            android.app.Dialog forced = updateDialog(main);
            assertTrue(forced.findViewById(R.id.updateForce).isShown());
            assertFalse(forced.findViewById(R.id.updateChoice).isShown());
            assertFalse(shadowOf(forced).isCancelable());
            // The forced dialog can't be cancelled, so it is dismissed in code before the next
            // check.
            forced.dismiss();
            // another version name with the same code is offered, not forced
            server.setVersion("1.0.1", "1", "1");
            android.app.Dialog offered = updateDialog(main);
            assertTrue(offered.findViewById(R.id.updateChoice).isShown());
            clickInDialog(R.id.updateCancelBtn);
            assertFalse(offered.isShowing());
        } finally {
            server.setVersion("1.0", "1", "1");
        }
    }

    @Test
    public void callCustomerService() throws Exception {
        MainActivity main = personalTab(signedIn(newPhone(), "褚八"), "褚八");
        click(main, R.id.ll_call);
        Intent dial = shadowOf(main).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13000000000"), dial.getData());
    }

    @Test
    public void readAboutUs() throws Exception {
        MainActivity main = personalTab(signedIn(newPhone(), "卫九"), "卫九");
        click(main, R.id.ll_about);
        AboutActivity about = start(AboutActivity.class, nextStarted(main, AboutActivity.class));
        assertEquals("关于我们", text(about, R.id.tv_title));
        // The back button finishes the about screen.
        click(about, R.id.btn_back);
        assertTrue(about.isFinishing());
    }
}
