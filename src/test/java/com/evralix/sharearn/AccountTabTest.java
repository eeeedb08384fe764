/*
 * Robolectric tests of the account tab and the screens it opens, run against a local StubServer
 * that is started and stopped around each test. openTab stores the WeChat openId and builds
 * MainActivity, waits until the reply copies that id into MyConfig, then clicks the tab. loaded
 * waits for a pull-to-refresh reply, and row renders one adapter row as joined texts. The tests
 * cover the balance figures, the three balance-record lists with reload and paging, sharing the
 * invite link to WeChat with its result toast, and the secret-gift, feedback and help entries.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evralix.sevideo.wxapi.WXEntryActivity;
import com.evralix.sharearn.activity.AccountBalanceRecordsActivity;
import com.evralix.sharearn.activity.GeneralWebviewActivity;
import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.dialog.InviteFriendDialog;
import com.evralix.sharearn.dialog.SecretGiftDialog;
import com.evralix.stubserver.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.fb.ConversationActivity;
import com.umeng.fb.util.Res;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Opens MainActivity signed in as openId, waits for the device registration reply to fill MyConfig, shows tab. */
    static MainActivity openTab(String openId, int tabId) {
        SharearnApplication.getInstance().getSharedPreferences().edit().putString("user_wechat_open_id", openId).commit();
        // Cleared so the wait below only passes once a fresh reply sets it; an id left by an
        // earlier test would satisfy it at once.
        MyConfig.getInstance().user_wx_openid = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait's result is asserted, so a missing reply fails here rather than in later
        // lookups.
        assertTrue(TestSupport.idleUntil(() -> openId.equals(MyConfig.getInstance().user_wx_openid)));
        main.findViewById(tabId).performClick();
        // Not asserted: it only gives the tab's page time to appear inside main_content.
        TestSupport.idleUntil(() -> main.findViewById(R.id.main_content).findViewById(R.id.tv_page_title) != null);
        return main;
    }

    /** Waits until the pull-to-refresh list's refreshing header is hidden again (the reply arrived). */
    static ListView loaded(PullToRefreshListView ptr) {
        // Child 0 of the pull-to-refresh view is treated as its header; the wait is asserted so a
        // lost reply fails here.
        assertTrue(TestSupport.idleUntil(() -> ptr.getChildAt(0).getVisibility() == View.GONE));
        return ptr.getRefreshableView();
    }

    /** The texts of the given views in row i as the list's adapter draws it. */
    static String row(ListView list, int i, int... ids) {
        // A null convertView makes the adapter build a new row, so rows beyond the visible area
        // can be read too.
        View v = list.getAdapter().getView(i, null, list);
        StringBuilder sb = new StringBuilder();
        // Texts are joined with '|', giving for example "title|earning|time" for three ids.
        for (int id : ids) sb.append(sb.length() == 0 ? "" : "|").append(((TextView) v.findViewById(id)).getText());
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void accountTabShowsBalanceIncomeAndHead() {
        MainActivity main = openTab("o_seed1", R.id.rb_main_account);

        // The seeded user's balance and today's and yesterday's income as the stub server reports
        // them, each formatted to two decimals.
        assertEquals("178.00", text(main, R.id.tv_user_balance));
        assertEquals("200.00", text(main, R.id.tv_user_income_today));
        assertEquals("0.00", text(main, R.id.tv_user_income_yesterday));
        assertEquals("http://img.example/head/o_seed1.png",
                ((NetworkImageView) main.findViewById(R.id.img_user_head)).getImageURL());
    }

    @Test
    public void recordsEntriesOpenTheRecordsOfTheirTypeRefreshReloadsFromTheStartAndPullUpPages() {
        MainActivity main = openTab("o_seed1", R.id.rb_main_account);
        // The entry index equals the balance_type extra the records screen receives: 0 for all
        // records, 1 for today, 2 for yesterday.
        int[] entries = {R.id.btn_records, R.id.ll_income_today, R.id.ll_income_yesterday};
        String[] titles = {"收支明细", "今日收入", "昨日收入"};
        // Yesterday has no records, so only the first two screens check rows.
        int[] rows = {3, 3, 0};
        int[] ids = {R.id.tv_record_title, R.id.tv_record_earning, R.id.tv_record_ts};
        ActivityController<AccountBalanceRecordsActivity> all = null;
        for (int type = 0; type < 3; type++) {
            main.findViewById(entries[type]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(type, intent.getIntExtra("balance_type", -1));
            ActivityController<AccountBalanceRecordsActivity> records =
                    Robolectric.buildActivity(AccountBalanceRecordsActivity.class, intent).setup();
            // Keeps the first, all-records screen for the reload and paging checks after the loop.
            all = all == null ? records : all;
            AccountBalanceRecordsActivity a = records.get();
            ListView list = loaded((PullToRefreshListView) a.findViewById(R.id.ptr_account_balance_records));

            assertEquals(titles[type], text(a, R.id.tv_page_title));
            assertEquals("178.00", text(a, R.id.tv_balance_total));
            assertEquals(rows[type], list.getAdapter().getCount());
            if (rows[type] > 0) {
                // Row 0 is the newest purchase, shown with a negative amount and a yyyy-MM-dd
                // HH:mm time; row 2 is the new-user reward.
                assertTrue(row(list, 0, ids).matches("一元夺宝:智能手环 第1期\\|-10.00元\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
                assertTrue(row(list, 2, ids).startsWith("新用户奖励|200.00元|"));
            }
        }

        // Pausing and resuming reloads from the first page: there are still three rows, with the
        // same newest row on top.
        all.pause().resume();
        ListView list = loaded((PullToRefreshListView) all.get().findViewById(R.id.ptr_account_balance_records));
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(row(list, 0, ids).startsWith("一元夺宝:智能手环 第1期"));

        // Three more purchases make six records: a page holds five, a pull-up at the end brings the sixth.
        for (int i = 0; i < 3; i++) StubServer.addPurchase("o_seed1", 1, 1);
        // The reload after the purchases stops at the first page.
        all.pause().resume();
        PullToRefreshListView ptr = all.get().findViewById(R.id.ptr_account_balance_records);
        assertEquals(5, loaded(ptr).getAdapter().getCount());
        NewsTabTest.pullUp(ptr, 6);
        // The sixth row, fetched by the pull-up, is the oldest record, the new-user reward.
        assertTrue(row(list, 5, ids).startsWith("新用户奖励|200.00元|"));
    }

    @Test
    public void inviteSharesTheDownloadLinkAndToastsTheResult() {
        MainActivity main = openTab("o_seed1", R.id.rb_main_account);
        String[] toasts = {"分享成功", "分享失败"};
        int[] buttons = {R.id.btn_dialog_invite_wechat, R.id.btn_dialog_invite_timeline};
        for (int i = 0; i < 2; i++) {
            // Each round opens a fresh invite dialog and clicks one of its two share buttons.
            main.findViewById(R.id.rl_task_invite).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof InviteFriendDialog);
            dialog.findViewById(buttons[i]).performClick();

            // The last request handed to the WeChat API factory is the share message.
            SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
            // Scene 0 is a chat and 1 is the timeline, following the button order.
            assertEquals(i, req.scene);
            assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.evralix.sharearn",
                    ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals(main.getString(R.string.str_invite_title), req.message.title);
            // A thumbnail image is attached as non-empty bytes.
            assertTrue(req.message.thumbData.length > 0);
            // WeChat answers through the app's entry activity; the second time it reports a failed send.
            Intent answer = shadowOf(main.getApplication()).getNextStartedActivity();
            answer.putExtra("err_code", -i); // 0 sent, -1 failed
            // Reset so the wait below sees only the toast caused by this answer.
            ShadowToast.reset();
            // Starting the entry activity with the answer intent delivers the result, which the
            // app reports as a toast.
            Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
            TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void secretGiftFeedbackAndHelpEntries() {
        MainActivity main = openTab("o_seed1", R.id.rb_main_account);

        main.findViewById(R.id.rl_task_secret).performClick();
        Dialog gift = ShadowDialog.getLatestDialog();
        assertTrue(gift instanceof SecretGiftDialog && gift.isShowing());
        gift.findViewById(R.id.btn_dialog_secret_close).performClick();
        main.findViewById(R.id.rl_task_secret).performClick();
        // A second click after closing shows the same dialog instance again rather than a new one.
        assertSame(gift, ShadowDialog.getLatestDialog());
        assertTrue(gift.isShowing());

        main.findViewById(R.id.rl_task_feedback).performClick();
        // Opening feedback sets the feedback library's resource package to com.evralix.sevideo
        // before starting its conversation screen.
        assertEquals("com.evralix.sevideo", ReflectionHelpers.getStaticField(Res.class, "packageName"));
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.rl_task_help).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(GeneralWebviewActivity.class.getName(), help.getComponent().getClassName());
        GeneralWebviewActivity web = Robolectric.buildActivity(GeneralWebviewActivity.class, help).setup().get();
        // The help entry passes the help page address, which the web view loads.
        assertEquals("http://data.vendor-one.example/file/qianbao/help-qb.html",
                shadowOf((WebView) web.findViewById(R.id.webview_general)).getLastLoadedUrl());
        // Without an address in the intent, the web view screen finishes at once.
        assertTrue(Robolectric.buildActivity(GeneralWebviewActivity.class).setup().get().isFinishing());
    }
}
