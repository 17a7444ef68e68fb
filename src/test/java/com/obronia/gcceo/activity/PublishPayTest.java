/*
 * Drives the publishing and payment screens end to end under Robolectric against the server that
 * the inherited post() helper reaches. Each test creates a fresh signed-in user with a seeded
 * balance and fills a form through view ids. It then attaches images through the gallery or camera
 * result path, picks a city and a package from popups, submits, and pays on the order screen.
 * Results are checked on screen (toasts, labels, icon colours) and on the server (the newest list
 * item, the user's balance). The staffID field is written by user() and read by balance() and the
 * top-up posts, so user() must run first in every test.
 */
package com.obronia.gcceo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obronia.gcceo.AppTest;
import com.obronia.gcceo.R;
import com.obronia.gcceo.api.MApplication;
import com.obronia.okgo.OkGo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Publish a listing, a provider profile and an article, pay for a publication, recharge, and buy an advert.
 */
public class PublishPayTest extends AppTest {

    /**
     * Path prefixes of the four listing kinds, indexed like the type popup rows and the names and
     * prices arrays; kind 2, for example, is queried at "stuff/stufflist".
     */
    private static final String[] KINDS = {"post", "candi", "stuff", "engine"};
    /**
     * Id of the user made by the latest user() call; balance() and the top-up posts send it, so it
     * is per-test state that each user() call overwrites.
     */
    private String staffID;

    @Test
    public void publishEachListingKindWithPhotosAndPayFromBalance() throws Exception {
        // A balance of 1000 covers the four publications, which cost 10 + 10 + 20 + 20 = 60.
        user(1000);
        String[] names = {"岗位招聘", "技能求职", "材料商城", "机械租聘"};
        int[] prices = {10, 10, 20, 20};
        for (int kind = 0; kind < 4; kind++) {
            // Every round opens the form with type 0, and kinds 1 to 3 switch to their type
            // through the popup, so the switch path is covered.
            UserAddActivity add = start(UserAddActivity.class, withType(UserAddActivity.class, 0));
            if (kind > 0) {
                // the first kind's prices come in before the switch, as they do for a user
                settle();
                click(add, R.id.ll_type);
                pick(kind);
            }
            assertEquals(names[kind], text(add, R.id.tv_type));
            // The category row shows only for kinds 2 and 3, and the promotion row only for kind
            // 2.
            assertEquals(kind >= 2, visible(add, R.id.ll_typeItem));
            assertEquals(kind == 2, visible(add, R.id.ll_popu));
            fillListing(add, "发布" + kind);
            addPhotoFromGallery(add);
            addPhotoFromGallery(add);
            // Kinds with a category row must have one picked; the validation test shows that
            // submitting without one stops at a prompt.
            if (kind >= 2) {
                click(add, R.id.ll_typeItem);
                pick(1);
            }
            chooseCity(add);
            choosePrice(add, 0);
            OrderPayActivity pay = submit(add, "该信息添加新增成功，请进行支付");
            assertEquals(names[kind], text(pay, R.id.tv_payType));
            assertEquals(prices[kind] + "工程币", text(pay, R.id.tv_payPrice));
            click(pay, R.id.btn_orderPay);
            expectToast("订单支付成功");
            // first() takes index 0 of the list filtered to region 340100, the city chooseCity
            // picks, so it relies on the newest item coming first.
            JSONObject item = first(KINDS[kind] + "/" + KINDS[kind] + "list", "regionID", "340100");
            assertEquals("发布" + kind, item.getString("title"));
            assertEquals(2, item.getJSONArray("list").length());
            // The category picked at row 1 is stored as "1"; kinds without the row store an empty
            // type.
            assertEquals(kind >= 2 ? "1" : "", item.getString("type"));
        }
        // 1000 − 60 = 940 left after the four payments.
        assertEquals(1000 - 60, balance());

        // a large square picture is scaled down as a tall one is
        UserAddActivity square = start(UserAddActivity.class, withType(UserAddActivity.class, 0));
        // A 1600×1600 source whose grid bitmap comes back 800 wide shows that the grid holds a
        // halved copy, not the full picture.
        addPhotoFromGallery(square, 1600, 1600);
        Bitmap shown = (Bitmap) ((GridView) square.findViewById(R.id.gv_photos)).getAdapter().getItem(0);
        assertEquals(800, shown.getWidth());
    }

    @Test
    public void publishProviderProfilesAndPay() throws Exception {
        user(1000);
        // The three arrays run in parallel: screen class, list endpoint and the pay-type label for
        // index i.
        Class<?>[] screens = {ZjsAddActivity.class, QyAddActivity.class, SgdAddActivity.class};
        String[] lists = {"cost/costlist", "company/comlist", "corps/corpslist"};
        String[] names = {"造价师", "企业", "施工队"};
        for (int i = 0; i < 3; i++) {
            // The cast is unchecked because the array holds Class<?>; the name field comes
            // prefilled from the signed-in profile, as the next assertion checks.
            Activity add = start((Class<? extends Activity>) screens[i], null);
            assertEquals("王工", text(add, R.id.et_name));
            type(add, R.id.et_intro, "简介" + i);
            type(add, R.id.et_phone, "13900000000");
            type(add, R.id.et_introduce, "详细信息");
            addPhotoFromGallery(add);
            chooseCity(add);
            choosePrice(add, 0);
            OrderPayActivity pay = submit(add, "您的信息新增成功， 请进行支付");
            assertEquals(names[i], text(pay, R.id.tv_payType));
            click(pay, R.id.btn_orderPay);
            expectToast("订单支付成功");
            JSONObject item = first(lists[i], "regionID", "340100");
            assertEquals("简介" + i, item.getString("title"));
            assertEquals(1, item.getJSONArray("list").length());
        }
        // Package 0 costs 60, 100 and 80 on the three screens in loop order, so 1000 − 240 = 760
        // is left.
        assertEquals(1000 - 60 - 100 - 80, balance());
    }

    @Test
    public void publishArticleWithCameraPhotoForFree() throws Exception {
        // A zero balance with a successful publish and an unchanged balance at the end shows that
        // articles are free.
        user(0);
        JysjAddActivity add = start(JysjAddActivity.class, null);
        expectToast("发布技术文献可获得平台一定的工程币奖励~");
        // Validation checks the title before the content, so each empty field is reported in turn.
        click(add, R.id.btn_goto);
        expectToast("标题不能为空！");
        type(add, R.id.et_name, "基坑支护经验");
        click(add, R.id.btn_goto);
        expectToast("内容不能为空！");
        type(add, R.id.et_content, "放坡与降水");
        // The camera path needs external storage mounted, which addPhotoFromCamera sets up.
        addPhotoFromCamera(add);
        click(add, R.id.btn_goto);
        expectToast("技术文献添加成功");
        assertTrue(add.isFinishing());
        JSONObject item = first("empirical/emplist");
        assertEquals("基坑支护经验", item.getString("title"));
        assertEquals(1, item.getJSONArray("list").length());
        assertEquals(0, balance());
    }

    @Test
    public void rechargeAsksAlipayOrWeChatWhichAnswerUnpaid() throws Exception {
        user(0);
        PayActivity pay = start(PayActivity.class, null);
        assertEquals("王工", text(pay, R.id.tv_userName));
        assertEquals("0", text(pay, R.id.tv_balance));
        type(pay, R.id.et_money, "50");
        // The typed amount of 50 is echoed with two decimals.
        assertEquals("50.00工程币", text(pay, R.id.tv_sum));
        assertEquals("支付宝支付", text(pay, R.id.tv_payName));
        // The Alipay choice is recognised by the colour of its icon, read through assertIcon.
        assertIcon(pay.findViewById(R.id.iv_payIco), 0x1677FF);
        click(pay, R.id.btn_pay);
        // Without configured Alipay parameters, the screen stops before any payment starts.
        expectToast("请先配置支付宝支付相关参数！");

        click(pay, R.id.ll_payChoice);
        // The payment choice popup uses its own list id, so the two-argument pick is needed here.
        pick(R.id.payChoice, 1);
        assertEquals("微信支付", text(pay, R.id.tv_payName));
        assertIcon(pay.findViewById(R.id.iv_payIco), 0x1AAD19);
        click(pay, R.id.btn_pay);
        expectToast("请安装微信！");
        // once WeChat is on the phone, it answers the order unpaid
        shadowOf(pay.getPackageManager()).addPackage("com.tencent.mm");
        click(pay, R.id.btn_pay);
        expectToast("支付失败！");
        // A failed payment leaves the screen open and the balance untouched.
        assertFalse(pay.isFinishing());
        assertEquals(0, balance());
    }

    @Test
    public void buyAdvertFromBalance() throws Exception {
        user(0);
        AdTypeActivity types = start(AdTypeActivity.class, null);
        GridView grid = types.findViewById(R.id.gv_ad);
        assertEquals(5, grid.getAdapter().getCount());
        AdBuyActivity buy = openAd(types, 0);
        assertEquals("平台首页", text(buy, R.id.tv_adName));
        // The price comes from the server, so the test waits for it before tapping pay.
        waitFor(() -> "200/月".equals(text(buy, R.id.tv_month)));
        // The screen checks package, then city, then balance, and each refusal names the first
        // missing item.
        click(buy, R.id.btn_adPay);
        expectToast("请选择对应的套餐类别！");
        click(buy, R.id.ll_type);
        pick(0);
        assertEquals("200/月", text(buy, R.id.tv_type));
        click(buy, R.id.btn_adPay);
        expectToast("请选择对应的城市！");
        chooseCity(buy);
        click(buy, R.id.btn_adPay);
        expectToast("余额不足请进行充值！");
        // Rows 0, 1 and 2 are balance, Alipay and WeChat; here WeChat is refused outright instead
        // of checking whether it is installed.
        choosePayment(buy, 1);
        click(buy, R.id.btn_adPay);
        expectToast("请先配置支付宝支付相关参数！");
        choosePayment(buy, 2);
        click(buy, R.id.btn_adPay);
        expectToast("微信支付暂不支持！");

        // a balance of just the price shown buys it
        post("staff/addbala", "staffID", staffID, "bala", "200");
        choosePayment(buy, 0);
        click(buy, R.id.btn_adPay);
        expectToast("广告购买成功，24小时内会有工作人员与您联系");
        // A balance of 0 afterwards shows the full 200 was taken.
        assertEquals(0, balance());
        // The bought advert is found under the type and region filter the screen wrote.
        assertEquals("平台首页广告", first("advert/getAdvert", "type", "8", "regionID", "340100").getString("name"));
    }

    @Test
    public void publishFormsNameEachMissingFieldCityAndPackage() throws Exception {
        user(0);
        // Type 2 opens the kind with a category row, so the category check is reached too.
        UserAddActivity add = start(UserAddActivity.class, withType(UserAddActivity.class, 2));
        // Each pair is the toast expected on submit and the field to fill so the next submit moves
        // on; the array order is the order in which the form validates.
        String[][] steps = {{"内容简介不能为空！", "et_name"}, {"内容描述不能为空！", "et_content"}, {"联系人名称不能为空！", "et_user"},
                {"联系人电话不能为空！", "et_phone"}, {"发布的价格不能为空！", "et_money"}};
        for (String[] step : steps) {
            click(add, R.id.btn_goto);
            expectToast(step[0]);
            // The array holds id names, so getIdentifier turns each one into its resource id at
            // run time.
            type(add, add.getResources().getIdentifier(step[1], "id", add.getPackageName()), "x");
        }
        click(add, R.id.btn_goto);
        expectToast("请选择对应的类别分类！");
        click(add, R.id.ll_typeItem);
        pick(0);
        click(add, R.id.btn_goto);
        expectToast("请选择对应的城市！");
        chooseCity(add);
        click(add, R.id.btn_goto);
        expectToast("请选择对应的价格！");
        // 技能求职 offers no half-year package
        click(add, R.id.ll_type);
        pick(1);
        // Kind 1 refuses package row 2, and the popup stays open for another choice.
        choosePrice(add, 2);
        expectToast("暂不支持，请选择其他套餐！");
        assertTrue(popup().isShowing());

        ZjsAddActivity zjs = start(ZjsAddActivity.class, null);
        // The name arrives prefilled from the profile, so it is cleared to make the name check
        // fire first.
        type(zjs, R.id.et_name, "");
        String[][] zSteps = {{"用户名称不能为空！", "et_name"}, {"个人简介不能为空！", "et_intro"}, {"联系电话不能为空！", "et_phone"}};
        for (String[] step : zSteps) {
            click(zjs, R.id.btn_goto);
            expectToast(step[0]);
            type(zjs, zjs.getResources().getIdentifier(step[1], "id", zjs.getPackageName()), "x");
        }
        click(zjs, R.id.btn_goto);
        expectToast("请选择对应的城市！");
        chooseCity(zjs);
        click(zjs, R.id.btn_goto);
        // This screen checks city, then price, then the detail text, which is a different order
        // from the listing form.
        expectToast("请选择对应的价格分类！");
        choosePrice(zjs, 0);
        click(zjs, R.id.btn_goto);
        expectToast("详细信息不能为空！");

        // with no prices from the server, a package row is not a choice
        MApplication.serverURL = "http://127.0.0.1:1/";
        for (Class<? extends Activity> cls : Arrays.asList(UserAddActivity.class, ZjsAddActivity.class, SgdAddActivity.class)) {
            Activity offline = start(cls, withType(cls, 0));
            choosePrice(offline, 0);
            expectToast("暂不支持，请选择其他套餐！");
        }
    }

    @Test
    public void orderPayNeedsEnoughBalanceAndThirdPartiesAnswerUnpaid() throws Exception {
        // A balance of 5 is below the 10 the package costs, so the balance payment is refused.
        user(5);
        UserAddActivity add = start(UserAddActivity.class, withType(UserAddActivity.class, 0));
        fillListing(add, "木工");
        chooseCity(add);
        choosePrice(add, 0);
        OrderPayActivity pay = submit(add, "该信息添加新增成功，请进行支付");
        // The order intent is kept to reopen the same order later.
        Intent order = pay.getIntent();
        assertIcon(pay.findViewById(R.id.iv_payIco), 0x337AB7);
        ListView choices = pay.findViewById(R.id.lv_payChoice);
        // Expected icon colours of the balance, Alipay and WeChat rows, in list order.
        int[] colours = {0xF0AD4E, 0x1677FF, 0x1AAD19};
        for (int i = 0; i < 3; i++) {
            assertIcon(choices.getAdapter().getView(i, null, choices).findViewById(R.id.iv_ico), colours[i]);
        }
        click(pay, R.id.btn_orderPay);
        expectToast("余额不足请进行充值！");
        choosePayment(pay, 1);
        click(pay, R.id.btn_orderPay);
        expectToast("请先配置支付宝支付相关参数！");
        choosePayment(pay, 2);
        click(pay, R.id.btn_orderPay);
        expectToast("请安装微信！");
        // An unpaid listing is not listed publicly.
        assertFalse(post("post/postlist", "regionID", "340100").contains("木工"));

        // leaving asks first
        click(pay, R.id.btn_back);
        // Cancelling the exit dialog keeps the order screen open.
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.exitCancelBtn).performClick();
        assertFalse(pay.isFinishing());

        // 5 + 20 = 25 before paying 10, leaving 15.
        post("staff/addbala", "staffID", staffID, "bala", "20");
        choosePayment(pay, 0);
        click(pay, R.id.btn_orderPay);
        expectToast("订单支付成功");
        assertEquals(25 - 10, balance());
        assertEquals("木工", first("post/postlist", "regionID", "340100").getString("title"));

        // Reopening with the saved intent and confirming the exit dialog finishes the screen.
        OrderPayActivity again = start(OrderPayActivity.class, order);
        click(again, R.id.btn_back);
        ShadowDialog.getLatestDialog().findViewById(R.id.exitEnterBtn).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void nationwidePromotionDoublesThePriceInTheUsersCity() throws Exception {
        user(1000);
        // a kind without the promotion row is not charged for a nationwide choice made before
        UserAddActivity job = start(UserAddActivity.class, withType(UserAddActivity.class, 2));
        click(job, R.id.rb_popuQg);
        // Settling first lets the type 2 prices land before the switch to type 0 changes them.
        settle();
        click(job, R.id.ll_type);
        pick(0);
        fillListing(job, "油漆工");
        chooseCity(job);
        choosePrice(job, 0);
        OrderPayActivity jobPay = submit(job, "该信息添加新增成功，请进行支付");
        assertEquals("10工程币", text(jobPay, R.id.tv_payPrice));
        click(jobPay, R.id.btn_orderPay);
        expectToast("订单支付成功");

        UserAddActivity add = start(UserAddActivity.class, withType(UserAddActivity.class, 2));
        fillListing(add, "钢管");
        click(add, R.id.ll_typeItem);
        pick(0);
        // Price is chosen before nationwide here, which triggers the doubling notice: package 20 ×
        // 2 = 40.
        choosePrice(add, 0);
        click(add, R.id.rb_popuQg);
        expectToast("全国推广价格是该价格的2倍");
        // no city picked: nationwide takes the user's own city
        OrderPayActivity pay = submit(add, "该信息添加新增成功，请进行支付");
        assertEquals("40工程币", text(pay, R.id.tv_payPrice));
        click(pay, R.id.btn_orderPay);
        expectToast("订单支付成功");
        JSONObject item = first("stuff/stufflist", "strtus", "1");
        assertEquals("钢管", item.getString("title"));
        // No city was picked, so the region is the signed-in user's own city code.
        assertEquals("340100", item.getString("regionID"));

        QyAddActivity qy = start(QyAddActivity.class, null);
        type(qy, R.id.et_intro, "建筑企业");
        type(qy, R.id.et_phone, "13900000000");
        type(qy, R.id.et_introduce, "详细信息");
        // Nationwide is set before the price on this screen; package 0 costs 100 here, so the
        // doubled charge is 200.
        click(qy, R.id.rb_popuQg);
        choosePrice(qy, 0);
        pay = submit(qy, "您的信息新增成功， 请进行支付");
        assertEquals("200工程币", text(pay, R.id.tv_payPrice));
        click(pay, R.id.btn_orderPay);
        expectToast("订单支付成功");
        // 1000 − 10 − 40 − 200 = 750 left.
        assertEquals(1000 - 10 - 40 - 200, balance());
    }

    // ---- helpers ----

    /** A signed-in user 王工 of 合肥 with the given balance. */
    private void user(int balance) throws IOException {
        // newPhone gives a fresh number, so each call registers a separate user.
        String phone = newPhone();
        staffID = registerUser(phone, "abc123", "王工");
        // A zero balance skips the top-up post.
        if (balance > 0) {
            post("staff/addbala", "staffID", staffID, "bala", String.valueOf(balance));
        }
        signIn(phone, "abc123");
    }

    private int balance() throws Exception {
        // Reads the "bala" field of the profile reply; Integer.parseInt only accepts whole-number
        // text.
        return Integer.parseInt(new JSONObject(post("staff/getmyinfo", "staffID", staffID)).getString("bala"));
    }

    /** The newest item of a list endpoint. */
    private static JSONObject first(String path, String... params) throws Exception {
        // The assertion message carries the path, so an empty list names the endpoint.
        JSONArray list = new JSONObject(post(path, params)).getJSONArray("list");
        assertTrue(path + " is empty", list.length() > 0);
        return list.getJSONObject(0);
    }

    private static Intent withType(Class<?> cls, int type) {
        // The "type" extra selects the kind index the form opens with.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("type", type);
    }

    private static void fillListing(Activity add, String title) {
        type(add, R.id.et_name, title);
        type(add, R.id.et_content, "内容描述");
        type(add, R.id.et_user, "王工");
        type(add, R.id.et_phone, "13900000000");
        type(add, R.id.et_money, "面议");
    }

    private static PopupWindow popup() {
        // Returns the newest popup Robolectric recorded, so it must be read after the popup is
        // opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void pick(int position) {
        // Type, category and price popups all show their rows in the same list id.
        pick(R.id.lv_popList, position);
    }

    /** Taps a row of the list in the popup that is showing. */
    private static void pick(int listId, int position) {
        ListView list = popup().getContentView().findViewById(listId);
        // Builds a fresh row view and clicks it with id equal to position, then runs posted work
        // so the choice is applied.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Runs the main looper until every request sent has been answered and its reply handled. */
    private static void settle() {
        // Polls until OkGo's OkHttp dispatcher reports no running calls, then runs the callbacks
        // those calls posted to the main looper.
        waitFor(() -> OkGo.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        idle();
    }

    /** Opens the package popup once the prices asked for last have come in, and picks one. */
    private static void choosePrice(Activity add, int position) {
        // Settling first makes the popup list the prices of the current type; otherwise the tap
        // may land on an older or empty list.
        settle();
        click(add, R.id.ll_price);
        pick(position);
    }

    private static void choosePayment(Activity pay, int position) {
        ListView list = pay.findViewById(R.id.lv_payChoice);
        // No idle follows, unlike pick(), because the tests tap pay straight after.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void chooseCity(Activity screen) {
        click(screen, R.id.ll_city);
        // The city screen runs on the captured request intent, row 0 is chosen, and its result
        // intent is handed back to the calling screen as RESULT_OK.
        Intent choice = shadowOf(screen).getNextStartedActivityForResult().intent;
        CityChoiceActivity cities = start(CityChoiceActivity.class, choice);
        ListView list = cities.findViewById(R.id.lv_city);
        list.performItemClick(list, 0, 0);
        shadowOf(screen).receiveResult(choice, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        // Row 0 of the city list is expected to give this city.
        assertEquals("合肥", text(screen, R.id.tv_city));
    }

    private static OrderPayActivity submit(Activity add, String toast) {
        click(add, R.id.btn_goto);
        expectToast(toast);
        // A successful submit finishes the form and starts the order screen, which is started from
        // the recorded intent.
        assertTrue(add.isFinishing());
        return start(OrderPayActivity.class, shadowOf(add).getNextStartedActivity());
    }

    private static AdBuyActivity openAd(AdTypeActivity types, int position) {
        GridView grid = types.findViewById(R.id.gv_ad);
        // The grid's click handler gets a null view and uses only the position.
        grid.performItemClick(null, position, position);
        return start(AdBuyActivity.class, shadowOf(types).getNextStartedActivity());
    }

    /** Taps the grid's add cell; it opens the camera / gallery popup. */
    private static void tapAddPhoto(Activity add) {
        GridView grid = add.findViewById(R.id.gv_photos);
        // The add cell is the last one in the grid, at count − 1.
        int cell = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, cell, cell);
        idle();
    }

    private static void addPhotoFromGallery(Activity add) throws IOException {
        addPhotoFromGallery(add, 64, 48);
    }

    private static void addPhotoFromGallery(Activity add, int width, int height) throws IOException {
        int before = ((GridView) add.findViewById(R.id.gv_photos)).getAdapter().getCount();
        tapAddPhoto(add);
        popup().getContentView().findViewById(R.id.item_pop_ico_local).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picture is written to a temporary file in the cache directory and returned as a file
        // Uri, the way a gallery answer arrives.
        File photo = File.createTempFile("pick", ".jpg", add.getCacheDir());
        writeJpeg(photo, width, height);
        byte[] original = Files.readAllBytes(photo.toPath());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The grid grows by exactly one cell for each picked photo.
        assertEquals(before + 1, ((GridView) add.findViewById(R.id.gv_photos)).getAdapter().getCount());
        assertArrayEquals("the picked image is left as it was", original, Files.readAllBytes(photo.toPath()));
    }

    private static void addPhotoFromCamera(Activity add) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tapAddPhoto(add);
        popup().getContentView().findViewById(R.id.item_pop_ico_photo).performClick();
        Intent shot = shadowOf(add).getNextStartedActivityForResult().intent;
        // The app passes the output file in EXTRA_OUTPUT; the test writes the JPEG there, as the
        // camera would, and answers OK with no data.
        File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The parent folder may not exist yet, so it is created first.
        photo.getParentFile().mkdirs();
        writeJpeg(photo);
        shadowOf(add).receiveResult(shot, Activity.RESULT_OK, null);
    }

    private static void writeJpeg(File file) throws IOException {
        writeJpeg(file, 64, 48);
    }

    private static void writeJpeg(File file, int width, int height) throws IOException {
        // A solid red bitmap at the given size is saved as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Waits until the image loader has shown the placeholder image of that colour. */
    private static void assertIcon(ImageView view, int rgb) {
        // Polls until the view holds a bitmap whose pixel (24, 24), masked to RGB, matches, so the
        // icon must be at least 25×25.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && (((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(24, 24) & 0xFFFFFF) == rgb);
    }
}
