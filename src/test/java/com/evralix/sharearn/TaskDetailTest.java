/*
 * Exercises TaskDetailActivity in Robolectric against StubServer. It covers opening a task from
 * the news grid, the detail's texts and progress and the URL its video WebView loads, and
 * switching to a tapped recommendation. It also covers finishing when no task is given, the toast
 * when the server is stopped, and sharing through the share sheet and WXEntryActivity, with the
 * daily count kept in shared preferences. Helpers from NewsTabTest open MainActivity, find its
 * grid and pull lists up.
 */
package com.evralix.sharearn;

import static android.os.Looper.getMainLooper;
import static com.evralix.sharearn.NewsTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evralix.sevideo.wxapi.WXEntryActivity;
import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.activity.TaskDetailActivity;
import com.evralix.sharearn.dialog.ShareToDialog;
import com.evralix.sharearn.model.ShareTaskBean;
import com.evralix.stubserver.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// A phone-sized screen: on Robolectric's default 470dp height the recommended list gets no room to pull.
@Config(qualifiers = "w360dp-h640dp")
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {
    /**
     * The link that sharing task 101 as o_seed1 must carry: the page URL with the open id, news
     * id, package and channel appended as query parameters.
     */
    private static final String LINK = "http://share.example/news/101.html?wx_open_id=o_seed1&news_id=101"
            + "&package=com.evralix.sevideo&channel=meizu";
    /**
     * Cleared by a test that stops the server itself, so stopServer does not stop it a second
     * time.
     */
    private boolean serverUp;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        serverUp = true;
    }

    @After
    public void stopServer() {
        // ButterKnife's click debounce re-arms in a post: let it run, or the next test's first tap is dropped.
        shadowOf(getMainLooper()).idle();
        if (serverUp) StubServer.stop();
    }

    /** Opens the first task of the first category from the grid and waits for its recommended list. */
    private static ActivityController<TaskDetailActivity> openDetail(String openId) {
        MainActivity main = NewsTabTest.openMain(openId);
        AbsListView grid = NewsTabTest.grid(main).getRefreshableView();
        // getView builds a fresh row for position 0, and clicking it starts the detail; the
        // activity below is built from that started intent, so it gets what the row passed on.
        grid.getAdapter().getView(0, null, grid).performClick();
        ActivityController<TaskDetailActivity> c = Robolectric.buildActivity(TaskDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Five rows is what the seeded data gives on opening; waiting for them means the detail's
        // first request has finished.
        assertTrue(waitFor(() -> recommended(c.get()).getRefreshableView().getCount() == 5));
        return c;
    }

    private static PullToRefreshBase<?> recommended(TaskDetailActivity d) {
        return (PullToRefreshBase<?>) d.findViewById(R.id.ptr_video_recommand);
    }

    private static String text(TaskDetailActivity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String loadedUrl(TaskDetailActivity d) {
        return shadowOf((WebView) d.findViewById(R.id.video_player)).getLastLoadedUrl();
    }

    private static int sharesToday() {
        // Shares are counted under a key made of today's date formatted as yyyy-MM-dd in the
        // default time zone; a key that is absent reads as 0.
        return SharearnApplication.getInstance().getSharedPreferences()
                .getInt(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 0);
    }

    /** Taps chat or Moments in the open share sheet and returns the request WeChat got. */
    private static SendMessageToWX.Req shareTo(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        // The request that WXAPIFactory received last is cast to SendMessageToWX.Req, which both
        // share buttons send.
        return (SendMessageToWX.Req) WXAPIFactory.getLastReq();
    }

    @Test
    public void detailShowsTheTaskPagesRecommendationsAndSwitchesToATappedOne() {
        // An empty open id is enough to open and page the detail; only the sharing tests use
        // o_seed1.
        ActivityController<TaskDetailActivity> c = openDetail("");
        TaskDetailActivity d = c.get();
        assertEquals("城市夜景延时摄影", text(d, R.id.tv_video_title));
        assertEquals("¥50.00", text(d, R.id.tv_video_bonus));
        assertEquals("完成进度：24%", text(d, R.id.tv_video_progress));
        assertEquals(24, ((ProgressBar) d.findViewById(R.id.progress_video_share)).getProgress());
        assertEquals("http://video.example/play/101.html", loadedUrl(d));

        NewsTabTest.pullUp(recommended(d), 7);
        AbsListView list = recommended(d).getRefreshableView();
        assertEquals("山间徒步", NewsTabTest.title(list, 6, R.id.tv_video_rec_title));

        list.getAdapter().getView(6, null, list).performClick();
        // The tap starts another TaskDetailActivity intent, and newIntent delivers it to the same
        // activity, so d itself must now show the tapped task.
        c.newIntent(shadowOf(d).getNextStartedActivity());
        assertEquals("山间徒步", text(d, R.id.tv_video_title));
        assertEquals("¥15.00", text(d, R.id.tv_video_bonus));
        assertEquals("完成进度：13%", text(d, R.id.tv_video_progress));
        assertEquals("http://video.example/play/107.html", loadedUrl(d));

        d.findViewById(R.id.btn_page_back).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void detailWithoutTaskFinishesAndANonWebVideoIsNotLoaded() {
        // Without the TASK_BEAN extra, the activity is already finishing after create alone.
        assertTrue(Robolectric.buildActivity(TaskDetailActivity.class).create().get().isFinishing());

        // The play link is a file: URL, and the WebView is then expected to have loaded nothing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class).putExtra("TASK_BEAN",
                new ShareTaskBean(1, "本地视频", "", "", "", "", "file:///sdcard/v.html", 100, 0));
        TaskDetailActivity d = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        assertEquals("本地视频", text(d, R.id.tv_video_title));
        assertNull(loadedUrl(d));
    }

    @Test
    public void unreachableServerToastsAndEndsTheRecommendedRefresh() {
        ActivityController<TaskDetailActivity> c = openDetail("");
        StubServer.stop();
        serverUp = false;
        // Reset so the wait below can only succeed on a toast raised after the resume, not one
        // left over from opening.
        ShadowToast.reset();

        // Pausing and resuming makes the detail ask the server again, and that request now fails.
        c.pause().resume();
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(c.get().getString(R.string.error_network_server_error), ShadowToast.getTextOfLatestToast());
        // Child 0 of the pull-to-refresh view must be GONE once the failed refresh has ended.
        assertEquals(View.GONE, recommended(c.get()).getChildAt(0).getVisibility());
    }

    @Test
    public void sharingToChatAndMomentsSendsTheTaskLinkAndASuccessIsCounted() {
        TaskDetailActivity d = openDetail("o_seed1").get();
        d.findViewById(R.id.btn_video_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareToDialog && sheet.isShowing());

        SendMessageToWX.Req req = shareTo(R.id.btn_dialog_share_wechat);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(LINK, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // WXEntryActivity is built from the intent the application started after the share, so the
        // app receives the answer to this request.
        Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertTrue(waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast())));
        // A success closes the sheet and raises today's count from 0 to 1.
        assertFalse(sheet.isShowing());
        assertEquals(1, sharesToday());

        d.findViewById(R.id.btn_video_share).performClick();
        req = shareTo(R.id.btn_dialog_share_timeline);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(LINK, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void aFailedShareToastsAndTheDailyLimitStopsSharing() {
        TaskDetailActivity d = openDetail("o_seed1").get();
        SendMessageToWX.Resp failed = new SendMessageToWX.Resp();
        // The error code this test sends is placed in errCode, and toBundle writes the response
        // into the extras that WXEntryActivity reads.
        failed.errCode = -3;
        Bundle extras = new Bundle();
        failed.toBundle(extras);
        Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().setClassName(d, WXEntryActivity.class.getName()).putExtras(extras)).setup();
        assertTrue(waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, sharesToday());

        // Storing 11 shares for today reaches the daily limit, so the share button toasts
        // tips_today_limited instead of opening the sheet.
        SharearnApplication.getInstance().getSharedPreferences().edit()
                .putInt(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 11).commit();
        d.findViewById(R.id.btn_video_share).performClick();
        assertEquals(d.getString(R.string.tips_today_limited), ShadowToast.getTextOfLatestToast());
        // No dialog was opened earlier in this test, so the latest dialog stays null only if the
        // limit stopped the sheet.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
