/*
 * Drives the login, registration and forgotten-password screens under Robolectric against the
 * backend that the base class starts, reading SMS codes straight from that server. Toasts are the
 * main signal: click clears earlier toasts, and expectToast runs the main looper until the
 * expected text appears. Users needed as preconditions are made through the server's endpoints
 * with registerUser, while the flows under test type into views and click buttons as a user would.
 */
package com.obronia.gcceo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;
import com.obronia.gcceo.util.CheckUtil;
import com.obronia.gcceo.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Log in, register, and reset a forgotten password.
 */
public class AccountTest extends AppTest {

    @Test
    public void registerWithSmsCodeAndProfile() {
        // A fresh number for each test, so that no earlier registration collides with it.
        String phone = newPhone();
        RegisterActivity register = start(RegisterActivity.class, null);
        type(register, R.id.et_phone, phone);
        click(register, R.id.btn_code);
        expectToast("验证码已发出");

        // The code is read from the server's record of the last SMS sent to this phone.
        type(register, R.id.et_code, server.lastSmsCode(phone));
        type(register, R.id.et_passwd, "abc123");
        type(register, R.id.et_rePasswd, "abc123");
        // The agreement checkbox must be ticked before the check step passes.
        click(register, R.id.cb_protocol);
        click(register, R.id.btn_check);
        // Step two appears only after the server accepts the code.
        waitFor(() -> visible(register, R.id.ll_step_two));

        type(register, R.id.et_userName, "张三");
        type(register, R.id.et_age, "30");
        click(register, R.id.btn_register);
        // Registering without a city is refused before any request is made.
        expectToast("请选择现在的居住城市！");
        click(register, R.id.ll_address);
        // The address row opens the city chooser for a result; the test starts that intent itself
        // and feeds the chooser's result back.
        Intent choice = shadowOf(register).getNextStartedActivityForResult().intent;
        CityChoiceActivity cities = start(CityChoiceActivity.class, choice);
        ListView list = cities.findViewById(R.id.lv_city);
        // Tapping the first city finishes the chooser with that choice.
        list.performItemClick(list, 0, 0);
        assertTrue(cities.isFinishing());
        shadowOf(register).receiveResult(choice, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertEquals("合肥", ((android.widget.TextView) register.findViewById(R.id.tv_address)).getText().toString());

        click(register, R.id.btn_register);
        expectToast("用户注册成功");
        assertTrue(register.isFinishing());
        // After registration the phone number is saved as the user name in the GCCEO preferences.
        assertEquals(phone, PreferencesUtils.getStringPreference(register, "GCCEO", "username", ""));
        // the new account logs in, to the chat service too
        signIn(phone, "abc123");
        expectToast("用户登录成功");
    }

    @Test
    public void registerRefusesWrongCodeAndTakenPhone() throws Exception {
        String phone = newPhone();
        RegisterActivity register = start(RegisterActivity.class, null);
        type(register, R.id.et_phone, phone);
        click(register, R.id.btn_code);
        expectToast("验证码已发出");
        // Picks a code that differs from the one actually sent, whatever that code is.
        type(register, R.id.et_code, "0000".equals(server.lastSmsCode(phone)) ? "1111" : "0000");
        type(register, R.id.et_passwd, "abc123");
        type(register, R.id.et_rePasswd, "abc123");
        click(register, R.id.cb_protocol);
        click(register, R.id.btn_check);
        expectToast("验证码错误！");
        // A wrong code keeps the form on step one.
        assertFalse(visible(register, R.id.ll_step_two));

        String taken = newPhone();
        // This phone is registered directly on the server, so asking for a code for it must be
        // refused.
        registerUser(taken, "abc123", "李四");
        RegisterActivity again = start(RegisterActivity.class, null);
        type(again, R.id.et_phone, taken);
        click(again, R.id.btn_code);
        expectToast("此手机号已被注册");
    }

    @Test
    public void registerChecksItsFields() {
        RegisterActivity register = start(RegisterActivity.class, null);
        // The test fixes the order of the checks: an empty phone, a malformed phone, a short code,
        // a bad password, mismatched passwords, then an unticked agreement.
        click(register, R.id.btn_code);
        expectToast("手机号码不能为空！");
        type(register, R.id.et_phone, "12345");
        click(register, R.id.btn_check);
        expectToast("请输入正确的手机号码！");
        type(register, R.id.et_phone, newPhone());
        // Two digits are too short for a code, while four digits pass.
        type(register, R.id.et_code, "12");
        click(register, R.id.btn_check);
        expectToast("请输入正确的验证码！");
        type(register, R.id.et_code, "1234");
        type(register, R.id.et_passwd, "abc");
        click(register, R.id.btn_check);
        expectToast("密码必须为6~20位英文或数字！");
        type(register, R.id.et_passwd, "abc123");
        type(register, R.id.et_rePasswd, "abc124");
        click(register, R.id.btn_check);
        expectToast("两次输入密码不一致！");
        type(register, R.id.et_rePasswd, "abc123");
        click(register, R.id.btn_check);
        expectToast("请选择对应的协议！");
    }

    @Test
    public void loginOpensMainScreen() throws Exception {
        String phone = newPhone();
        String staffID = registerUser(phone, "abc123", "王五");
        MainActivity main = signIn(phone, "abc123");
        // Login stores the server's staff id, along with the name and region code that
        // registerUser saved in the profile.
        assertEquals(staffID, PreferencesUtils.getStringPreference(main, "GCCEO", "userId", ""));
        assertEquals("王五", PreferencesUtils.getStringPreference(main, "GCCEO", "userName", ""));
        assertEquals("340100", PreferencesUtils.getStringPreference(main, "GCCEO", "cityCode", ""));
        // The password preference must still be empty after login.
        assertEquals("the password is not kept on the phone", "", PreferencesUtils.getStringPreference(main, "GCCEO", "password", ""));
        // each tab shows its content at the first tap
        int[][] tabs = {{R.id.tv_tab_find, R.id.ll_find}, {R.id.tv_tab_bbs, R.id.lv_bbs},
                {R.id.tv_tab_personal, R.id.ll_personal}, {R.id.tv_tab_home, R.id.ll_home}};
        // Each tab's content must be on screen after one tap, and the loop ends back on the home
        // tab.
        for (int[] tab : tabs) {
            click(main, tab[0]);
            assertTrue(main.findViewById(tab[1]).isShown());
        }
    }

    @Test
    public void loginShowsTheAppsMessages() throws Exception {
        String phone = newPhone();
        registerUser(phone, "abc123", "赵六");
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.et_username, "");
        click(login, R.id.btn_login);
        expectToast("用户名不能为空！");
        // Seven digits starting with 2 fail the phone format before any request is made.
        type(login, R.id.et_username, "2380000");
        click(login, R.id.btn_login);
        expectToast("请输入正确的手机号码！");
        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, "");
        click(login, R.id.btn_login);
        expectToast("密码不能为空！");
        // A wrong password for a known phone and an unknown phone must each produce their own
        // message.
        type(login, R.id.et_password, "wrong1");
        click(login, R.id.btn_login);
        expectToast("用户名或密码错误！");
        type(login, R.id.et_username, newPhone());
        click(login, R.id.btn_login);
        expectToast("无此用户！");
        // No screen is started after any of the failed attempts.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        String phone = newPhone();
        registerUser(phone, "abc123", "孙七");
        ForgetActivity forget = start(ForgetActivity.class, null);
        type(forget, R.id.et_phone, phone);
        click(forget, R.id.btn_code);
        expectToast("验证码已发出");
        type(forget, R.id.et_code, server.lastSmsCode(phone));
        type(forget, R.id.et_newPwd, "new456");
        type(forget, R.id.et_confirmPwd, "new456");
        click(forget, R.id.btn_forget);
        expectToast("密码修改成功");
        assertTrue(forget.isFinishing());
        // The new password must work for a normal login.
        signIn(phone, "new456");

        ActivityController<ForgetActivity> screen = Robolectric.buildActivity(ForgetActivity.class).setup();
        ForgetActivity unknown = screen.get();
        type(unknown, R.id.et_phone, newPhone());
        click(unknown, R.id.btn_code);
        // Resetting a password needs a registered number.
        expectToast("此手机号尚未注册");
        // the code button's countdown stops with the screen
        type(unknown, R.id.et_phone, phone);
        click(unknown, R.id.btn_code);
        expectToast("验证码已发出");
        screen.pause().stop().destroy();
        // The label is read after destroy, and three more seconds of main-looper time must leave
        // it unchanged.
        String label = text(unknown, R.id.btn_code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(label, text(unknown, R.id.btn_code));
    }

    @Test
    public void phoneAndPasswordRules() {
        // A phone number must be 11 digits starting with 1, with digits only.
        assertTrue(CheckUtil.isMobile("13800001234"));
        assertFalse(CheckUtil.isMobile("1380000123"));
        assertFalse(CheckUtil.isMobile("23800001234"));
        assertFalse(CheckUtil.isMobile("1380000123a"));
        // A password must be 6 to 20 letters or digits: 20 characters pass, 21 fail, and a space
        // is refused.
        assertTrue(CheckUtil.isPasswd("abc123"));
        assertTrue(CheckUtil.isPasswd("A1234567890123456789"));
        assertFalse(CheckUtil.isPasswd("abc12"));
        assertFalse(CheckUtil.isPasswd("A12345678901234567890"));
        assertFalse(CheckUtil.isPasswd("abc 123"));
    }
}
