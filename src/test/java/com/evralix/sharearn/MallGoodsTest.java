/*
 * Robolectric tests for the mall exchange tab of MainActivity and the product detail screen it
 * opens, run against StubServer. The server starts before each test, and tests that stop it
 * themselves clear serverUp so tearDown does not stop it again. exchangeTab signs a user in
 * through shared preferences, builds MainActivity, switches to the exchange tab and idles until
 * that user's config and the three-row goods list have arrived. It keeps the controller in main,
 * where later steps read started intents and views. detail builds on exchangeTab by tapping a row
 * and building the detail activity from the intent the main screen started.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evralix.sharearn.activity.GeneralWebviewActivity;
import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.activity.OnemallAccountMainActivity;
import com.evralix.sharearn.activity.OnemallProductDetailActivity;
import com.evralix.sharearn.activity.OnemallProductPartiActivity;
import com.evralix.sharearn.activity.OnemallWinnerHistoryActivity;
import com.evralix.sharearn.dialog.OnemallNotifyDialog;
import com.evralix.sharearn.model.OnemallProductBean;
import com.evralix.stubserver.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MallGoodsTest {
    /**
     * Timestamp down to the second, as year.month.day hour:minute:second; it is appended to
     * patterns where the draw time differs from run to run.
     */
    private static final String TIME = "\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d";
    /**
     * Set once the server is up and cleared by any test that stops it, so tearDown stops the
     * server only while it is still running.
     */
    private boolean serverUp;
    /**
     * Set by exchangeTab; helpers and tests read started intents and views from it, and one test
     * delivers a new intent to it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        serverUp = true;
    }

    @After
    public void tearDown() {
        if (serverUp) StubServer.stop();
    }

    /** Signs in as openId, waits for its config, opens the exchange tab and waits for the goods list. */
    private ListView exchangeTab(String openId) {
        // commit() writes synchronously, so the open id is stored before MainActivity is built and
        // reads it.
        SharearnApplication.getInstance().getSharedPreferences().edit().putString("user_wechat_open_id", openId).commit();
        // Clearing the cached open id means the wait below can only pass once the app has set it
        // to openId again, not on a value left over from an earlier test.
        MyConfig.getInstance().user_wx_openid = "";
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.rb_main_exchange).performClick();
        // One-slot array, because the lambda below may only capture effectively final locals but
        // must hand the found view back.
        PullToRefreshListView[] ptr = new PullToRefreshListView[1];
        // Passes only when the config belongs to openId, the list view exists, its adapter holds
        // three goods, and more than one row is laid out as a child, since callers tap children by
        // index.
        assertTrue(TestSupport.idleUntil(() -> openId.equals(MyConfig.getInstance().user_wx_openid)
                && (ptr[0] = (PullToRefreshListView) main.get().findViewById(R.id.ptr_onemall_exchange)) != null
                && ptr[0].getRefreshableView().getCount() == 3 && ptr[0].getRefreshableView().getChildCount() > 1));
        return ptr[0].getRefreshableView();
    }

    /** Taps the goods row and opens the detail screen it asks for. */
    private OnemallProductDetailActivity detail(int row) {
        // Always signs in as o_seed1; row is a child index, so it only reaches rows that are laid
        // out on screen.
        exchangeTab("o_seed1").getChildAt(row).performClick();
        // Robolectric records the started intent but does not launch it, so the detail activity is
        // built from that intent here.
        return Robolectric.buildActivity(OnemallProductDetailActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    /**
     * Joins the text of each TextView id under root with "|", e.g. the name and sold ids on round
     * 4 give "[4期]蓝牙耳机|6"; an id that is missing or is not a TextView throws.
     */
    private static String texts(View root, int... ids) {
        StringBuilder sb = new StringBuilder();
        // The separator is skipped while the builder is empty, so an empty first text also leaves
        // the second without a leading "|".
        for (int id : ids) sb.append(sb.length() == 0 ? "" : "|").append(((TextView) root.findViewById(id)).getText());
        return sb.toString();
    }

    /**
     * Clicks the view, consumes the next started intent and checks which activity it targets; if
     * nothing was started the intent is null and getComponent throws.
     */
    private static Intent tap(Activity a, int id, Class<?> opens) {
        a.findViewById(id).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(opens.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void exchangeTabListsEachGoodsRoundAndOpensItsDetail() {
        ListView list = exchangeTab("o_seed1");
        int[] row = {R.id.tv_yysc_goods_name, R.id.tv_yysc_goods_status, R.id.tv_yysc_goods_sold, R.id.tv_yysc_goods_progress};
        // The expected percentages fit sold over total: 6 of 20 is 30%, and 10 of 30 (10 sold plus
        // the 20 left in the picker test) is 33.3%, shown as 33%.
        assertEquals("[4期]蓝牙耳机|进行中|6|30%", AccountTabTest.row(list, 0, row));
        assertEquals("[1期]智能手环|进行中|10|33%", AccountTabTest.row(list, 1, row));
        assertEquals("[2期]充电宝|进行中|0|0%", AccountTabTest.row(list, 2, row));
        // The progress bar carries the same 30 as the percentage text.
        assertEquals(30, ((ProgressBar) list.getChildAt(0).findViewById(R.id.progress_yysc_goods)).getProgress());

        // The row itself and its join button both open the detail screen, each passing the round's
        // bean: 1004 for the first row, 1002 for the second.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(1004, ((OnemallProductBean) open.getParcelableExtra("yysc_product")).getmGoodsRoundId());
        list.getChildAt(1).findViewById(R.id.btn_yysc_join_event).performClick();
        open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(1002, ((OnemallProductBean) open.getParcelableExtra("yysc_product")).getmGoodsRoundId());

        // A pull-down with the server gone toasts the error.
        StubServer.stop();
        serverUp = false;
        assertEquals(main.get().getString(R.string.error_network_server_error), WithdrawalTest.toastAfter(() ->
                NewsTabTest.drag(main.get().findViewById(R.id.ptr_onemall_exchange), 100, 50, 100, 300)));
    }

    @Test
    public void detailShowsTheRoundAndLastWinnerAndLeadsToItsPages() {
        // Round 4 shows 6 sold of 20, so 14 left, and the picker starts at its default of 5.
        OnemallProductDetailActivity d = detail(0);
        assertEquals("[4期]蓝牙耳机|6|20|14|5", texts(d.getWindow().getDecorView(), R.id.tv_yysc_goods_name,
                R.id.tv_yysc_goods_sold, R.id.tv_yysc_goods_total, R.id.tv_yysc_goods_left, R.id.snp_number_value));
        assertEquals(30, ((ProgressBar) d.findViewById(R.id.progress_yysc_goods)).getProgress());
        // Round 3 was drawn among 小明's codes 10000001-12 and 阿花's 10000013-20.
        View history = d.findViewById(R.id.ll_yysc_history);
        // The last-winner section stays hidden until the previous round's reply arrives.
        assertTrue(TestSupport.idleUntil(() -> history.getVisibility() == View.VISIBLE));
        String winner = texts(history, R.id.tv_yysc_winner_goods, R.id.tv_yysc_winner_portion, R.id.tv_yysc_lucky_number,
                R.id.tv_yysc_goods_time);
        // The alternation ties each winner to their own count and code range: 12 codes
        // 10000001-10000012, or 8 codes 10000013-10000020.
        assertTrue(winner, winner.matches("\\[3期\\]得主:(小明\\|12\\|100000(0[1-9]|1[0-2])|阿花\\|8\\|100000(1[3-9]|20))\\|" + TIME));

        // Building the web view from the help intent checks that it does not finish at once.
        Intent help = tap(d, R.id.btn_page_right, GeneralWebviewActivity.class);
        assertFalse(Robolectric.buildActivity(GeneralWebviewActivity.class, help).setup().get().isFinishing());
        assertEquals("http://data.example/file/help/help-shop.html", help.getStringExtra("url_to_load"));
        assertEquals("http://data.example/goods/1.html",
                tap(d, R.id.img_yysc_goods_big, GeneralWebviewActivity.class).getStringExtra("url_to_load"));
        // The current-round row passes round id 1004 and round number 4; the history row passes
        // only the goods id, 1.
        Intent parti = tap(d, R.id.rl_yysc_current_round, OnemallProductPartiActivity.class);
        assertEquals(1004, parti.getIntExtra("goods_round_id", 0));
        assertEquals(4, parti.getIntExtra("goods_round", 0));
        assertEquals(1, tap(d, R.id.rl_yysc_history_rounds, OnemallWinnerHistoryActivity.class).getIntExtra("goods_id", 0));
    }

    @Test
    public void pickerMovesByTheStepWithinTheMinimumAndThePortionsLeft() {
        // Each increase adds the step of 5 unless that would pass the 20 left, so 20 stays 20;
        // each decrease subtracts 5 unless that would go below the minimum of 1, so 5 stays 5
        // because 5 - 5 = 0.
        OnemallProductDetailActivity d = detail(1); // 智能手环: default 5, minimum 1, step 5, 20 left
        TextView value = (TextView) d.findViewById(R.id.snp_number_value);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            d.findViewById(i < 4 ? R.id.snp_btn_increase : R.id.snp_btn_decrease).performClick();
            seen.append(value.getText()).append(' ');
        }
        assertEquals("10 15 20 20 15 10 5 5 ", seen.toString());
    }

    @Test
    public void buyingTheLastCodesDrawsTheRoundThenItIsClosed() {
        OnemallProductDetailActivity d = detail(0);
        // Nine increases take the default of 5 to 14, every code still left in round 4.
        for (int i = 0; i < 9; i++) d.findViewById(R.id.snp_btn_increase).performClick();
        d.findViewById(R.id.btn_yysc_buy).performClick();
        // The buy shows a progress dialog first; it must be closed once the success toast appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("抽奖中", texts(progress.getWindow().getDecorView(), R.id.tv_progress_info));
        assertTrue(TestSupport.idleUntil(() -> "恭喜,购买成功".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(progress.isShowing());
        // A successful buy then opens the account screen; its intent is reused below with a tab
        // index.
        Intent account = shadowOf(d).getNextStartedActivity();
        assertEquals(OnemallAccountMainActivity.class.getName(), account.getComponent().getClassName());
        // The round sold out and was drawn: buying more of it answers result 1.
        assertEquals("请重新购买", WithdrawalTest.toastAfter(() -> d.findViewById(R.id.btn_yysc_buy).performClick()));
        // A fresh MainActivity reloads the config, and the expected balance is 17800 less 1400 for
        // 14 codes, which is 100 each, the same price the 499 balance below falls short on.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.idleUntil(() -> MyConfig.getInstance().user_balance_nb == 17800 - 1400));

        // Tab index 1 opens the list of drawn rounds, whose newest row is round 4 with either
        // buyer as winner.
        OnemallAccountMainActivity a = Robolectric.buildActivity(OnemallAccountMainActivity.class,
                account.putExtra("tab_index", 1)).setup().get();
        ListView opened = ((PullToRefreshListView) a.findViewById(R.id.ptr_yysc_myopens)).getRefreshableView();
        assertTrue(TestSupport.idleUntil(() -> opened.getChildCount() > 0));
        String row = texts(opened.getChildAt(0), R.id.tv_yysc_goods_name, R.id.tv_yysc_winner_goods);
        assertTrue(row, row.matches("\\[4\\]期:蓝牙耳机\\|\\[4期\\]得主:(小明|阿花)"));
    }

    @Test
    public void buyingToastsAServerErrorAFailedListRefreshEndsAndATooLowBalanceLeadsToTheNewsTab() {
        // With the server stopped, the buy request fails and the error is toasted instead of a
        // progress result.
        OnemallProductDetailActivity d = detail(0);
        StubServer.stop();
        serverUp = false;
        assertEquals("服务器错误", WithdrawalTest.toastAfter(() -> d.findViewById(R.id.btn_yysc_buy).performClick()));
        // Right after a downward drag of 500 px, child 0 of the pull-to-refresh view is visible,
        // so the refresh started even with no server.
        PullToRefreshListView goods = main.get().findViewById(R.id.ptr_onemall_exchange);
        NewsTabTest.drag(goods, 100, 100, 100, 600);
        assertEquals(View.VISIBLE, goods.getChildAt(0).getVisibility());
        AccountTabTest.loaded(goods);

        // A balance just short of the 5 portions' price.
        MyConfig.getInstance().user_balance_nb = 499;
        // With 499 against a price of 500 the buy sends no request and opens the notify dialog
        // instead.
        d.findViewById(R.id.btn_yysc_buy).performClick();
        Dialog notify = ShadowDialog.getLatestDialog();
        assertTrue(notify instanceof OnemallNotifyDialog && notify.isShowing());
        // The share button closes the dialog, which only shows once the main looper has run the
        // pending work.
        notify.findViewById(R.id.btn_dialog_notify_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notify.isShowing());
        // The intent the detail screen started is delivered to the existing main screen, which
        // selects the news tab.
        main.newIntent(shadowOf(d).getNextStartedActivity());
        assertTrue(((RadioButton) main.get().findViewById(R.id.rb_main_news)).isChecked());
    }
}
