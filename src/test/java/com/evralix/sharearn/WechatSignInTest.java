/*
 * Runs MainActivity under Robolectric against StubServer to check the WeChat binding gate on the
 * shake, exchange and account tabs. While no user is bound, tapping one of those tabs shows a bind
 * dialog and selects the news tab again. Tapping bind replaces that dialog with a waiting dialog
 * and records the intent MainActivity started. Building WXEntryActivity with that intent plays
 * WeChat's answer, which either binds the user or closes both dialogs. Some tests stop or restart
 * the server between two replies so that one particular request fails. State that outlives a test,
 * such as NotificationCenter's listener list, the MyConfig singleton and the shared preferences,
 * is reset or seeded by the tests themselves.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.evralix.sevideo.wxapi.WXEntryActivity;
import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.dialog.BindWechatDialog;
import com.evralix.sharearn.util.NotificationCenter;
import com.evralix.stubserver.StubServer;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WechatSignInTest {
    /**
     * The three tabs that need a binding; their order matches the views array in the sign-in test,
     * which holds the view each tab's page must contain.
     */
    private static final int[] GATED_TABS = {R.id.rb_main_shake, R.id.rb_main_exchange, R.id.rb_main_account};
    private MainActivity main;
    /**
     * asksToBind sets bindDialog and bind sets waiting, so bind must follow a successful
     * asksToBind.
     */
    private Dialog bindDialog, waiting;

    @Before
    public void setUp() throws Exception {
        // MainActivities of earlier tests are never destroyed and would stay subscribed.
        Field listeners = NotificationCenter.class.getDeclaredField("wxAuthListeners");
        // get(null) reads the value without an instance, which works only because the field is
        // static; access checks are switched off first.
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        // Started before every test because MainActivity contacts the server as soon as it starts.
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private static SharedPreferences prefs() {
        return SharearnApplication.getInstance().getSharedPreferences();
    }

    private void click(int tab) {
        ((RadioButton) main.findViewById(tab)).performClick();
        // Runs the click's queued main-looper work so any dialog is already shown when the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean asksToBind(int tab) {
        click(tab);
        // ShadowDialog keeps the most recently created dialog, so this is whatever the tap opened,
        // or an older dialog if nothing opened.
        bindDialog = ShadowDialog.getLatestDialog();
        // Both conditions must hold: the bind dialog is on screen and the gated tab was not left
        // checked, because the news tab is selected again.
        return bindDialog instanceof BindWechatDialog && bindDialog.isShowing()
                && ((RadioButton) main.findViewById(R.id.rb_main_news)).isChecked();
    }

    /** Taps the bind button: the waiting dialog shows and WeChat answers with the intent returned. */
    private Intent bind() {
        bindDialog.findViewById(R.id.btn_dialog_bind).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting != bindDialog && waiting.isShowing() && !bindDialog.isShowing());
        // This consumes the recorded start, so a second call returns a later started intent or
        // null.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Waits, without running the main looper, until a reply is due on it (Volley delivers there). */
    private static void awaitReply() throws InterruptedException {
        // Polls for at most 500 × 20 ms = 10 s while nothing is queued on the main looper. It
        // returns as soon as a task is posted, and returns silently when time runs out, so the
        // caller's next step decides whether the test fails.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void gatedTabsAskToBindAndCancelOrBackClosesTheDialogs() {
        // setup() takes the activity through create, start, resume and visible in one call.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(asksToBind(R.id.rb_main_shake));
        // The sign-in is never answered, so its waiting dialog stays open.
        bind();
        assertTrue(asksToBind(R.id.rb_main_exchange));
        bindDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // waiting still refers to the first bind's dialog, so this checks that Back on the second
        // bind dialog also closed the waiting dialog left open by the unanswered sign-in.
        assertFalse(bindDialog.isShowing() || waiting.isShowing());

        assertTrue(asksToBind(R.id.rb_main_account));
        bindDialog.findViewById(R.id.btn_dialog_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bindDialog.isShowing());
    }

    @Test
    public void signInBindsTheUserAndOpensTheGatedTabs() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(asksToBind(R.id.rb_main_shake));
        Robolectric.buildActivity(WXEntryActivity.class, bind()).setup();
        // The sign-in replies arrive on Volley's threads and are posted to the main looper, which
        // idleUntil keeps running until the waiting dialog closes.
        assertTrue(TestSupport.idleUntil(() -> !waiting.isShowing()));

        String openId = prefs().getString("user_wechat_open_id", "");
        assertTrue(openId.startsWith("o_"));
        MyConfig config = MyConfig.getInstance();
        assertEquals(openId, config.user_wx_openid);
        // The name is a fixed prefix plus the last four characters of the open id: an open id of
        // "o_ab12cd" gives "微信用户12cd".
        assertEquals("微信用户" + openId.substring(openId.length() - 4), config.user_name);
        assertEquals(3, config.user_shake_left);
        assertFalse(bindDialog.isShowing());
        int[] views = {R.id.tv_shake_left, R.id.ptr_onemall_exchange, R.id.tv_user_balance};
        // For each gated tab, the tab stays checked after the tap and its page view is present, so
        // no bind dialog took its place.
        for (int i = 0; i < GATED_TABS.length; i++) {
            click(GATED_TABS[i]);
            assertTrue(((RadioButton) main.findViewById(GATED_TABS[i])).isChecked());
            assertNotNull(main.findViewById(views[i]));
        }
    }

    @Test
    public void refusedSignInOrFailedBindClosesTheDialogsAndKeepsTheTabsGated() throws Exception {
        // Emptied first so that the wait two lines down succeeds only once the start-up
        // registration reply has filled the categories again.
        MyConfig.getInstance().getTaskCategories().clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the registration reply is in, only the sign-in's replies reach the main looper.
        assertTrue(TestSupport.idleUntil(() -> !MyConfig.getInstance().getTaskCategories().isEmpty()));

        // WeChat answers that the user refused (errCode -4, "auth denied").
        assertTrue(asksToBind(R.id.rb_main_shake));
        Intent answer = bind();
        SendAuth.Resp refused = new SendAuth.Resp();
        refused.errCode = -4;
        Bundle extras = new Bundle();
        // toBundle writes the refusal into extras; replaceExtras on a copy of MainActivity's
        // intent keeps its target and swaps in only these extras.
        refused.toBundle(extras);
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(answer).replaceExtras(extras)).setup();
        // No looper run or wait comes before this check, so the dialogs must already be closed
        // when setup returns.
        assertFalse(bindDialog.isShowing() || waiting.isShowing());

        // The bind is sent once the user info is delivered; a restarted server no longer knows the access token.
        List<String> openIds = new ArrayList<>();
        // Records the new value of every preference written from here on; the test expects exactly
        // two writes.
        SharedPreferences.OnSharedPreferenceChangeListener record = (p, key) -> openIds.add(p.getString(key, null));
        prefs().registerOnSharedPreferenceChangeListener(record);
        assertTrue(asksToBind(R.id.rb_main_shake));
        // Only create() is run here.
        Robolectric.buildActivity(WXEntryActivity.class, bind()).create();
        // Waits for the first reply, delivers it, and then waits for the second without delivering
        // it. The server restart below therefore falls between that second reply and the bind
        // request its delivery sends.
        awaitReply();
        shadowOf(Looper.getMainLooper()).idle();
        awaitReply();
        StubServer.stop();
        StubServer.start();
        assertTrue(TestSupport.idleUntil(() -> !waiting.isShowing()));
        assertFalse(bindDialog.isShowing());
        // The first write stores the open id when the user info arrives; the second resets it to
        // "" after the bind fails.
        assertEquals(2, openIds.size());
        assertTrue(openIds.get(0).startsWith("o_"));
        assertEquals("", openIds.get(1));
        prefs().unregisterOnSharedPreferenceChangeListener(record);
        // Still gated: the failed bind left no binding behind.
        assertTrue(asksToBind(R.id.rb_main_account));
    }

    @Test
    public void aTokenReplyWithoutATokenOrAFailedUserInfoRequestReportsFailureAndBindsNothing() throws Exception {
        MyConfig.getInstance().getTaskCategories().clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> !MyConfig.getInstance().getTaskCategories().isEmpty()));
        List<String> openIds = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener record = (p, key) -> openIds.add(p.getString(key, null));
        prefs().registerOnSharedPreferenceChangeListener(record);

        // An empty code: WeChat answers with an error code and no access token.
        assertTrue(asksToBind(R.id.rb_main_shake));
        Intent answer = bind();
        SendAuth.Resp noCode = new SendAuth.Resp();
        // The code is set to an empty string, and no error code is set on this answer.
        noCode.code = "";
        Bundle extras = new Bundle();
        noCode.toBundle(extras);
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(answer).replaceExtras(extras)).create();
        assertTrue(TestSupport.idleUntil(() -> !waiting.isShowing()));

        // The server goes away once the token is on its way, so the user info request fails.
        assertTrue(asksToBind(R.id.rb_main_shake));
        Robolectric.buildActivity(WXEntryActivity.class, bind()).create();
        // Waits only until the token reply is queued; stopping the server before delivering it
        // makes the user info request that delivery sends fail.
        awaitReply();
        StubServer.stop();
        assertTrue(TestSupport.idleUntil(() -> !waiting.isShowing()));
        // Started again before the test ends, because tearDown stops it.
        StubServer.start();
        assertFalse(bindDialog.isShowing());
        // No preference was written in either case; "[]" is the text of an empty list.
        assertEquals("[]", openIds.toString());
        prefs().unregisterOnSharedPreferenceChangeListener(record);
        assertTrue(asksToBind(R.id.rb_main_account));
    }

    @Test
    public void startRegistersTheDeviceWithItsUserIdAndAppliesTheReply() {
        // commit() writes synchronously, so the registration that MainActivity sends at start sees
        // this open id.
        prefs().edit().putString("user_wechat_open_id", "o_seed1").commit();
        // Blanked so the wait below can succeed only after the registration reply sets the name.
        MyConfig.getInstance().user_name = "";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(TestSupport.idleUntil(() -> "小明".equals(MyConfig.getInstance().user_name)));
        // The app_user_id saved during registration is the key under which StubServer keeps the
        // device's fields; an empty id fails the assertNotNull below.
        Map<String, String> device = StubServer.registeredDevice(prefs().getString("app_user_id", ""));
        assertNotNull(device);
        assertEquals("o_seed1", device.get("wx_open_id"));
        assertEquals(Build.MODEL, device.get("model"));
        assertEquals(5, MyConfig.getInstance().user_shake_left);
    }
}
