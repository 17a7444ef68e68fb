package com.obronia.gcceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obronia.gcceo.activity.LoginActivity;
import com.obronia.gcceo.activity.MainActivity;
import com.obronia.gcceo.api.MApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Base of the app's tests: the stand-in backend runs in-process and the app points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;
    private static final AtomicInteger PHONES = new AtomicInteger(1000);

    @Before
    public void pointAppAtServer() throws IOException {
        if (server == null) {
            // a fixed free port, so that a test can stop the server and start it again
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                server = new BackendServer(free.getLocalPort());
            }
            server.start();
        }
        MApplication.serverURL = "http://127.0.0.1:" + server.getListeningPort() + "/";
    }

    /** A phone number no test has used yet. */
    protected static String newPhone() {
        return "1380000" + PHONES.incrementAndGet();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** Clicks the view; toasts from before the click no longer count. */
    protected static void click(Activity activity, int id) {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the toast and checks its text. */
    protected static void expectToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A registered user with a profile, made through the server's own endpoints. */
    protected static String registerUser(String phone, String password, String name) throws IOException {
        post("staff/reg", "phone", phone);
        String reply = post("staff/check", "phone", phone, "code", server.lastSmsCode(phone), "password", password);
        String staffID = reply.replaceAll(".*\"staffID\":\"(\\d+)\".*", "$1");
        post("staff/saveinfo", "name", name, "sex", "男", "age", "30", "regionID", "340100", "staffID", staffID);
        return staffID;
    }

    /** Logs in through LoginActivity, as a user does, and returns the MainActivity it opens. */
    protected static MainActivity signIn(String phone, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return start(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }

    /** A POST to the server, as the app sends it. */
    protected static String post(String path, String... keyValues) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        Request request = new Request.Builder().url(MApplication.serverURL + path).post(form.build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
