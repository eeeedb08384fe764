/*
 * Robolectric tests for the earning tab of MainActivity, plus static helpers other test classes
 * call. openMain follows the splash screen to the main screen and waits for the first grid page;
 * waitFor advances the app's clock by 100 ms on each poll; drag and pullUp fake finger gestures on
 * pull-to-refresh views. The tests cover the category header, its scrolling, grid paging and task
 * opening, an unreachable server, and the fresher gift button. serverUp lets a test stop the
 * server without tearDown stopping it again.
 */
package com.evralix.sharearn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.activity.SplashScreenActivity;
import com.evralix.sharearn.activity.TaskDetailActivity;
import com.evralix.sharearn.dialog.BonusDialog;
import com.evralix.sharearn.model.ShareTaskBean;
import com.evralix.stubserver.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
public class NewsTabTest {
    /**
     * Cleared by tests that stop the server themselves, so stopServer stops it only while running.
     */
    private boolean serverUp;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        serverUp = true;
    }

    @After
    public void stopServer() {
        if (serverUp) StubServer.stop();
    }

    /** Waits for a condition while the app's clock runs (delayed posts fire) and Volley replies arrive. */
    static boolean waitFor(BooleanSupplier condition) {
        // Each poll advances the main looper by 100 ms, so delayed posts fire as well as replies
        // being delivered.
        return TestSupport.idleUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Signs in as openId ("" = nobody), follows the splash screen to the main screen and waits for the first grid page. */
    static MainActivity openMain(String openId) {
        // Committed before the splash screen is built, so it reads this open id.
        SharearnApplication.getInstance().getSharedPreferences().edit().putString("user_wechat_open_id", openId).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // peek leaves the intent queued; the next line consumes it to build the main screen.
        assertTrue(waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> grid(main) != null && grid(main).getRefreshableView().getCount() == 5));
        return main;
    }

    static PullToRefreshBase<?> grid(android.app.Activity a) {
        return (PullToRefreshBase<?>) a.findViewById(R.id.ptr_task_content);
    }

    static String title(AbsListView list, int position, int titleId) {
        // Builds a fresh row view (no view to reuse), so it reads positions that are off screen
        // too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(titleId)).getText().toString();
    }

    /** A finger drag over the view from (x0, y0) to (x1, y1). */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Pulls up at the end of the list (after scrolling there) and waits until it holds count rows. */
    static void pullUp(PullToRefreshBase<?> ptr, int count) {
        AbsListView list = ptr.getRefreshableView();
        // The pull-up only loads more when the last row is on screen, so the list is scrolled
        // there first.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        drag(ptr, 100, 300, 100, 50);
        assertTrue(waitFor(() -> list.getCount() == count));
    }

    private static String firstTitle(MainActivity main) {
        AbsListView list = grid(main).getRefreshableView();
        // An empty list gives "", so waitFor's equals check does not fail on a missing row.
        return list.getCount() == 0 ? "" : title(list, 0, R.id.tv_video_task_title);
    }

    /**
     * The selected tab has the orange rounded shape as background; every other tab has the
     * transparent color.
     */
    private static void assertTabSelected(MainActivity main, int index) {
        ViewGroup header = (ViewGroup) main.findViewById(R.id.ll_header_earning);
        for (int i = 0; i < header.getChildCount(); i++) {
            View tab = header.getChildAt(i).findViewById(R.id.tv_head_item);
            assertEquals(i == index ? R.drawable.shape_round2_orange : R.color.transparent,
                    shadowOf(tab.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void tappingATabShowsItsCategoryAndSwipingMovesTheHighlight() {
        MainActivity main = openMain("");
        ViewGroup header = (ViewGroup) main.findViewById(R.id.ll_header_earning);
        assertTabSelected(main, 0);

        header.getChildAt(1).findViewById(R.id.tv_head_item).performClick();
        assertTrue(waitFor(() -> firstTitle(main).equals("小狗学走路")));
        assertTabSelected(main, 1);

        // A leftward swipe on the pager moves from category 1 to category 2 and the highlight
        // follows.
        drag(main.findViewById(R.id.vp_content_earning), 300, 200, 20, 200);
        assertTrue(waitFor(() -> firstTitle(main).equals("十分钟收纳术")));
        assertTabSelected(main, 2);
    }

    /** The header's scroll once its smooth scroll has run its course. */
    private static int settledScroll(HorizontalScrollView hsv) {
        // One second lets the smooth scroll finish; computeScroll applies the scroller's final
        // position.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        hsv.computeScroll();
        return hsv.getScrollX();
    }

    @Test
    public void theHeaderScrollsToTheLastTabAndBackToTheFirst() {
        MainActivity main = openMain("");
        HorizontalScrollView hsv = main.findViewById(R.id.hsv_header_earning);
        ViewGroup header = main.findViewById(R.id.ll_header_earning);
        // The farthest the header can scroll right: its content width less the visible width.
        int end = header.getWidth() - hsv.getWidth();
        assertTrue(end > 0);

        header.getChildAt(5).findViewById(R.id.tv_head_item).performClick();
        assertEquals(end, settledScroll(hsv));
        header.getChildAt(0).findViewById(R.id.tv_head_item).performClick();
        assertEquals(0, settledScroll(hsv));
    }

    @Test
    public void gridPagesOnPullsAndATapOpensTheTask() {
        MainActivity main = openMain("");
        PullToRefreshBase<?> ptr = grid(main);
        AbsListView list = ptr.getRefreshableView();
        assertEquals("城市夜景延时摄影", title(list, 0, R.id.tv_video_task_title));

        // Pulling up appends two tasks after the first five; a pull-down afterwards resets the
        // grid to five.
        pullUp(ptr, 7);
        assertEquals("城市夜景延时摄影", title(list, 0, R.id.tv_video_task_title));
        assertEquals("家常红烧肉", title(list, 5, R.id.tv_video_task_title));

        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        drag(ptr, 100, 50, 100, 300);
        assertTrue(waitFor(() -> list.getCount() == 5));

        // Tapping task 1 passes its bean and category 1 to the task detail screen.
        list.getAdapter().getView(1, null, list).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("一分钟学会折纸鹤", ((ShareTaskBean) intent.getParcelableExtra("TASK_BEAN")).getmTitle());
        assertEquals(1, intent.getIntExtra("CATEGORY", 0));
    }

    @Test
    public void unreachableServerToastsAndEndsTheRefresh() {
        MainActivity main = openMain("o_seed1");
        StubServer.stop();
        serverUp = false;
        PullToRefreshBase<?> ptr = grid(main);

        drag(ptr, 100, 50, 100, 300);
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(main.getString(R.string.error_network_server_error), ShadowToast.getTextOfLatestToast());
        // The header is hidden again once the failed refresh ends.
        assertEquals(View.GONE, ptr.getChildAt(0).getVisibility());

        // Cleared so the wait below sees the toast from the fresher button, not the earlier one.
        ShadowToast.reset();
        main.findViewById(R.id.btn_lm_fresher).performClick();
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(main.getString(R.string.error_network_server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fresherGiftPaysTwentyYuanOnceAndTheButtonGoes() {
        MainActivity main = openMain("o_seed1");
        View button = main.findViewById(R.id.btn_lm_fresher);
        button.performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof BonusDialog));
        Dialog bonus = ShadowDialog.getLatestDialog();
        // The bonus dialog shows the amount, and the button is hidden at once.
        assertEquals("¥20.00", ((TextView) bonus.findViewById(R.id.tv_db_bonus)).getText().toString());
        assertEquals(View.GONE, button.getVisibility());

        // A second main screen for the same user keeps the button hidden.
        MainActivity again = openMain("o_seed1");
        assertEquals(View.GONE, again.findViewById(R.id.btn_lm_fresher).getVisibility());
    }

    @Test
    public void aMainScreenLeftBeforeTheDelayedRefreshAndTheGiftReplyStaysQuiet() {
        SharearnApplication.getInstance().getSharedPreferences().edit().putString("user_wechat_open_id", "o_seed3").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Set so the click sends the gift request, which is then left to reply after the activity
        // is destroyed.
        MyConfig.getInstance().user_status_news_hb = 1;
        main.get().findViewById(R.id.btn_lm_fresher).performClick();
        main.pause().stop().destroy();
        ShadowToast.reset();

        // Runs the app's clock for a second of wall time; no toast may come from the destroyed
        // screen.
        long end = System.currentTimeMillis() + 1000;
        assertTrue(waitFor(() -> System.currentTimeMillis() > end));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void fresherGiftNotEarnedYetToastsTheHints() {
        MainActivity main = openMain("o_seed3");
        View button = main.findViewById(R.id.btn_lm_fresher);
        button.performClick();
        // With the gift not yet earned, the first click toasts a hint.
        assertEquals("推荐好友阅读1条新闻即可领取", ShadowToast.getTextOfLatestToast());

        // A config saying the gift may be asked for, while the server still finds the user not eligible.
        MyConfig.getInstance().user_status_news_hb = 1;
        // The server's answer is toasted as a second hint.
        button.performClick();
        assertTrue(waitFor(() -> "推荐好友观看视频即可领取".equals(ShadowToast.getTextOfLatestToast())));
    }
}
