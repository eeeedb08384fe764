/*
 * Robolectric tests of the mall account screen and its delivery address form against StubServer,
 * which is started before and stopped after each test. open() logs in by storing the openId, then
 * starts OnemallAccountMainActivity on the tab given by the tab_index extra. assertTab checks the
 * header colour and cursor visibility, and that only the selected tab's list is present. The tests
 * cover switching tabs by click and swipe, the lucky-number dialog, the address and shipping flow
 * driven by StubServer.setDelivery, and the toasts shown for a refused submit, a stopped server
 * and a silent server.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.sharearn.activity.GeneralWebviewActivity;
import com.evralix.sharearn.activity.OnemallAccountMainActivity;
import com.evralix.sharearn.activity.OnemallUserAddrActivity;
import com.evralix.sharearn.activity.OnemallUserPostActivity;
import com.evralix.sharearn.dialog.OnemallLuckyNumberDialog;
import com.evralix.stubserver.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MallAccountTest {
    /**
     * Index i in each of these arrays belongs to tab i: 0 pending, 1 opened, 2 orders.
     */
    private static final int[] HEADERS = {R.id.yysc_account_header_1, R.id.yysc_account_header_2, R.id.yysc_account_header_3};
    private static final int[] CURSORS = {R.id.image_cursor_1, R.id.image_cursor_2, R.id.image_cursor_3};
    private static final int[] PAGES = {R.id.ptr_yysc_mypendings, R.id.ptr_yysc_myopens, R.id.ptr_yysc_myorders};

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    static void login(String openId) {
        SharearnApplication.getInstance().getSharedPreferences().edit().putString("user_wechat_open_id", openId).commit();
    }

    static ActivityController<OnemallAccountMainActivity> open(String openId, int tab) {
        login(openId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnemallAccountMainActivity.class);
        return Robolectric.buildActivity(OnemallAccountMainActivity.class, intent.putExtra("tab_index", tab)).setup();
    }

    /** The first row of the page's list once the server's answer is in. */
    static View row(Activity a, int page) {
        ListView list = ((PullToRefreshListView) a.findViewById(page)).getRefreshableView();
        // Waits until the list has laid out a row; asserted so an empty or late reply fails here.
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() > 0));
        return list.getChildAt(0);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void assertTab(Activity a, int tab) {
        // Lets the tab switch posted by a click or swipe finish before the colours are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            // The selected header is orange_normal and the others are f6.
            int color = a.getResources().getColor(i == tab ? R.color.orange_normal : R.color.f6);
            assertEquals(color, ((TextView) a.findViewById(HEADERS[i])).getCurrentTextColor());
            assertEquals(i == tab ? View.VISIBLE : View.INVISIBLE, a.findViewById(CURSORS[i]).getVisibility());
            // Only the selected tab's page is attached, so the other two ids are not found.
            assertEquals(i == tab, a.findViewById(PAGES[i]) != null);
        }
    }

    static String luckyNumbers() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OnemallLuckyNumberDialog);
        return ((TextView) dialog.findViewById(R.id.tv_yysc_lucky_number_content)).getText().toString();
    }

    @Test
    public void opensOnTheAskedTabHeadersAndSwipesMoveTheHighlightAndTheOpenedTabShowsWinnerAndMyCodes() {
        OnemallAccountMainActivity a = open("o_seed3", 2).get();
        assertTab(a, 2);
        a.findViewById(HEADERS[0]).performClick();
        assertTab(a, 0);
        // Drags from x 600 to x 100 at y 300, a leftward swipe that moves from tab 0 to tab 1.
        NewsTabTest.drag(a.findViewById(R.id.vPager), 600, 300, 100, 300);
        assertTab(a, 1);

        View row = row(a, PAGES[1]);
        assertEquals("[1]期:充电宝", text(row, R.id.tv_yysc_goods_name));
        assertEquals("[1期]得主:老王", text(row, R.id.tv_yysc_winner_goods));
        assertEquals("10", text(row, R.id.tv_yysc_winner_portion));
        // The row shows one of my codes, 10000001 to 10000010.
        assertTrue(text(row, R.id.tv_yysc_lucky_number).matches("100000(0[1-9]|10)"));
        row.findViewById(R.id.btn_yysc_goods_action).performClick();
        // The lucky-number dialog ends with the last of the ten codes, 10000010.
        assertTrue(luckyNumbers().endsWith("10000010  "));

        a.findViewById(R.id.btn_page_right).performClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(GeneralWebviewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://data.example/file/help/help-shop.html", help.getStringExtra("url_to_load"));
        a.findViewById(R.id.btn_page_left).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pendingTabListsMySellingRoundsWithMyCodesBehindTheButton() {
        OnemallAccountMainActivity a = open("o_seed1", 0).get();
        View row = row(a, PAGES[0]);

        assertEquals("[1]期:智能手环", text(row, R.id.tv_yysc_goods_name_right));
        // Selling 10 of 30 leaves the 20 shown in the left field.
        assertEquals("10", text(row, R.id.tv_yysc_goods_sold));
        assertEquals("30", text(row, R.id.tv_yysc_goods_total));
        assertEquals("20", text(row, R.id.tv_yysc_goods_left));
        // The no-goods placeholder stays hidden while the list has a row.
        assertEquals(View.GONE, a.findViewById(R.id.ll_yysc_no_goods).getVisibility());
        row.findViewById(R.id.btn_yysc_goods_action).performClick();
        // Codes are separated by two spaces with a line break after every third, so ten codes end
        // on a line holding only 10000010.
        assertTrue(luckyNumbers().startsWith("10000001  10000002  10000003  \n"));
        assertTrue(luckyNumbers().endsWith("10000010  "));

        // A pull-up past the last page keeps the rounds listed.
        PullToRefreshListView ptr = a.findViewById(PAGES[0]);
        // Dragging upward from y 300 to y 50 pulls the list up to load the next page.
        NewsTabTest.drag(ptr, 100, 300, 100, 50);
        // Child 2 of the pull-to-refresh view is taken as its loading footer, visible during the
        // request and hidden when the request ends.
        View footer = ptr.getChildAt(2);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertTrue(TestSupport.idleUntil(() -> footer.getVisibility() == View.GONE));
        // The empty next page adds nothing, leaving the one round.
        assertEquals(1, ptr.getRefreshableView().getCount());
    }

    @Test
    public void wonRoundOnStatus0Or3OpensTheAddressFormWhoseSubmitIsStoredElseShowsStatusCommentAndPostButton() throws Exception {
        ActivityController<OnemallAccountMainActivity> c = open("o_seed3", 2);
        OnemallAccountMainActivity a = c.get();
        View row = row(a, PAGES[2]);
        assertEquals("[1期]充电宝", text(row, R.id.tv_yysc_goods_name));
        // Delivery details stay hidden until an address has been given.
        assertEquals(View.GONE, row.findViewById(R.id.ll_yysc_delivery_info).getVisibility());
        assertEquals("请填写收货地址", text(row, R.id.btn_yysc_goods_action));
        row.findViewById(R.id.btn_yysc_goods_action).performClick();
        // Paused before the form runs so that the resume below reloads the orders list.
        c.pause();
        OnemallUserAddrActivity form = submit(shadowOf(a).getNextStartedActivity());
        // A successful submit finishes the form and dismisses its progress dialog.
        assertTrue(TestSupport.idleUntil(form::isFinishing));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        c.resume();
        assertTrue(TestSupport.idleUntil(() -> text(row(a, PAGES[2]), R.id.tv_yysc_delivery_status).equals("状态:收货地址确认中")));
        // Asks the stub server directly, with cmd=46 for o_seed3, to confirm that the submitted
        // address was stored for round 1003.
        HttpURLConnection http = (HttpURLConnection) new URL("http://onemall.example/yiyuan.jsp").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write("cmd=46&wx_open_id=o_seed3".getBytes(StandardCharsets.UTF_8));
        JSONObject won = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("data").getJSONObject(0);
        assertEquals(1003, won.getInt("goods_round_id"));
        assertEquals("老王|广州市天河路1号|13800000000",
                won.getString("express_receiver") + "|" + won.getString("express_address") + "|" + won.getString("express_phone"));

        // Status 3 with no comment makes the button ask for the address to be filled in again.
        StubServer.setDelivery(1003, 3, "");
        c.pause().resume();
        assertTrue(TestSupport.idleUntil(() -> text(row(a, PAGES[2]), R.id.btn_yysc_goods_action).equals("请重新填写收货地址")));
        row(a, PAGES[2]).findViewById(R.id.btn_yysc_goods_action).performClick();
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(OnemallUserAddrActivity.class.getName(), again.getComponent().getClassName());
        // The re-entry form receives the round id 1003.
        assertEquals(1003, again.getIntExtra("goods_round_id", 0));

        // Status 2 with a courier comment shows the delivery block with that comment and turns the
        // button into the post link.
        StubServer.setDelivery(1003, 2, "顺丰 SF1003");
        c.pause().resume();
        assertTrue(TestSupport.idleUntil(() -> text(row(a, PAGES[2]), R.id.btn_yysc_goods_action).equals("去晒单 赢红包")));
        View shipped = row(a, PAGES[2]);
        assertEquals(View.VISIBLE, shipped.findViewById(R.id.ll_yysc_delivery_info).getVisibility());
        assertEquals("状态:已发货", text(shipped, R.id.tv_yysc_delivery_status));
        assertEquals("顺丰 SF1003", text(shipped, R.id.tv_yysc_delivery_comment));
        shipped.findViewById(R.id.btn_yysc_goods_action).performClick();
        assertEquals(OnemallUserPostActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedAddressServerErrorsAndATimeoutAreToasted() throws Exception {
        login("o_seed3");
        // The server refuses the address, giving the first toast.
        OnemallUserAddrActivity form = submit(new Intent().putExtra("goods_round_id", 1001)); // won by another user
        assertToast(1, "提交失败,请重新提交");

        // With the server stopped, a resubmit and a freshly opened tab each fail with their own
        // toast.
        StubServer.stop();
        form.findViewById(R.id.btn_yysc_delivery_submit).performClick();
        assertToast(2, "提交失败,请重新提交");
        open("o_seed3", 0);
        assertToast(3, form.getString(R.string.error_network_server_error));
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            form.findViewById(R.id.btn_yysc_delivery_submit).performClick();
            assertToast(4, form.getString(R.string.error_network_timeout));
            // Each tab is opened and destroyed while the server is silent, so its request is still
            // pending when the socket closes.
            for (int tab = 0; tab < 3; tab++) open("o_seed3", tab).pause().stop().destroy();
        }
        // the tabs left behind fail quietly, before the next screen's failure
        open("o_seed3", 1);
        // The fifth toast comes from tab 1, opened after the socket is closed while the server is
        // still stopped.
        assertToast(5, form.getString(R.string.error_network_server_error));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed submit leaves the form open for another try.
        assertFalse(form.isFinishing());
        // Restarted so that tearDown stops a running server.
        StubServer.start();
    }

    /** The address form started with the intent, filled in and submitted. */
    static OnemallUserAddrActivity submit(Intent intent) {
        // Sets the target class so that a bare intent, such as one carrying only goods_round_id,
        // opens the form.
        intent.setClass(RuntimeEnvironment.getApplication(), OnemallUserAddrActivity.class);
        OnemallUserAddrActivity a = Robolectric.buildActivity(OnemallUserAddrActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.et_yysc_delivery_name)).setText("老王");
        ((EditText) a.findViewById(R.id.et_yysc_delivery_addr)).setText("广州市天河路1号");
        ((EditText) a.findViewById(R.id.et_yysc_delivery_mobile)).setText("13800000000");
        a.findViewById(R.id.btn_yysc_delivery_submit).performClick();
        // A progress dialog shows while the submit is in flight.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    /** Waits for the count-th toast (a timeout takes Volley about 7.5 s). */
    static void assertToast(int count, String text) {
        // If the first bounded wait ends without reaching the count, a second wait gives slow
        // failures more time.
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == count)
                || TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == count));
        // Only the latest toast's text is checked, so toasts must arrive in the expected order.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
