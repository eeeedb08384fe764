/*
 * Drives the shake tab of MainActivity in Robolectric against StubServer. It checks the chances
 * counter and the last lucky user, the gift dialog after a simulated accelerometer shake, the
 * balance-for-chances exchange, the VIP purchase answered through WXPayEntryActivity, and the
 * toasts shown once the server is stopped. Each test calls open with a seeded open id, and the
 * server's data for that id decides the figures asserted. Shakes are sensor events sent straight
 * to the registered listeners, while dialogs, toasts and started activities are polled through
 * TestSupport.idleUntil as the main looper runs.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evralix.sevideo.wxapi.WXPayEntryActivity;
import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.dialog.ShakeGiftDialog;
import com.evralix.stubserver.StubServer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShakeTabTest {

    /**
     * Added to the sensor manager in setUp; shake builds every event on this same sensor.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Set by open; the helpers that read views go through it, so each test must call open first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        shadowOf(sensorManager()).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes clicks again only after its post has run
        StubServer.stop();
        // The pay answer is static state on WXAPIFactory, so it is reset here to keep a paid
        // answer from carrying into the next test.
        WXAPIFactory.setPayAnswerPaid(false);
    }

    @Test
    public void configShowsChancesLeftAndTheLastLuckyUser() {
        open("o_seed1");
        assertEquals("今日还能摇5次", text(main, R.id.tv_shake_left));
        assertEquals("恭喜获得8.88元红包", text(main, R.id.tv_shake_lucky_title));
        assertEquals("阿花", text(main, R.id.tv_shake_lucky_name));
        assertTrue(text(main, R.id.tv_shake_lucky_info).startsWith("第17次摇一摇 "));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_shake_lucky).getVisibility());
    }

    @Test
    public void withNoChancesLeftAShakeToastsAndShowsNoDialog() {
        open("o_seed3");
        assertEquals("今日还能摇0次", text(main, R.id.tv_shake_left));

        shake();
        assertEquals("今日机会已用完", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void shakeWinsCashAndRetriesWhenTooSoon() throws Exception {
        open("o_seed1");
        shake();
        assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNotNull(main.findViewById(R.id.rl_shake_hand_up).getAnimation());
        assertNotNull(main.findViewById(R.id.rl_shake_hand_down).getAnimation());
        // The sound pool is read by reflection from MainActivity's fragShake field and then from
        // that object's soundPool field, because the test has no other handle on it.
        SoundPool sounds = (SoundPool) field(field(main, "fragShake"), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.shake_sound_male));
        Dialog gift = awaitGift(null);
        assertEquals("¥0.20", text(gift, R.id.tv_shake_gift_cash));
        // The counter drops by one per win, from 5 to 4 here and to 3 after the second gift.
        assertEquals("今日还能摇4次", text(main, R.id.tv_shake_left));

        click(gift.findViewById(R.id.btn_dialog_shake_close));
        assertFalse(gift.isShowing());
        shake(); // within the server's 1 s: answered 6, asked again after the wait
        Dialog again = awaitGift(gift);
        assertEquals("¥0.05", text(again, R.id.tv_shake_gift_cash));
        assertEquals("今日还能摇3次", text(main, R.id.tv_shake_left));
        // the config asked again after each win brings the balance with both prizes
        assertTrue(TestSupport.idleUntil(() -> MyConfig.getInstance().user_balance_nb == 17825));

        // With chances still left, Again only has to close the dialog; the exchange path is
        // covered in againOnTheLastChanceExchangesBalanceForChances.
        click(again.findViewById(R.id.btn_dialog_shake_again));
        assertFalse(again.isShowing());
    }

    @Test
    public void againOnTheLastChanceExchangesBalanceForChances() {
        open("o_seed2");
        shake();
        Dialog gift = awaitGift(null);
        assertEquals("今日还能摇1次", text(main, R.id.tv_shake_left));

        // With one chance left, Again exchanges balance for chances instead of only closing, and
        // the counter moves from 1 to 4 once the reply is applied.
        click(gift.findViewById(R.id.btn_dialog_shake_again));
        assertFalse(gift.isShowing());
        assertTrue(TestSupport.idleUntil(() -> text(main, R.id.tv_shake_left).equals("今日还能摇4次")));
    }

    @Test
    public void vipPurchaseIsVerifiedOnlyWhenPaid() {
        open("o_seed1");
        Dialog vip = openVipDialog();
        assertEquals(View.VISIBLE, vip.findViewById(R.id.ll_shake_content_vip).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.ll_shake_content_cash).getVisibility());
        click(vip.findViewById(R.id.btn_dialog_shake_upgrade));
        // The upgrade tap shows an AlertDialog holding tv_progress_info while the order is being
        // made; the unpaid answer below must close it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof AlertDialog && progress.isShowing());
        assertNotNull(progress.findViewById(R.id.tv_progress_info));
        Intent unpaid = awaitPay();
        assertEquals("请重新购买", toastAfter(() -> payAnswer(unpaid)));
        assertFalse(progress.isShowing());

        // Three attempts follow: unpaid, paid with no payment on the server, and paid with every
        // order marked. Only the last one grants VIP, which sets vip type 8 and 15 chances for
        // o_seed1.
        WXAPIFactory.setPayAnswerPaid(true);
        upgrade();
        Intent notOnServer = awaitPay(); // WeChat says paid, the server has no payment yet
        assertEquals("请重新购买", toastAfter(() -> payAnswer(notOnServer)));

        upgrade();
        Intent paid = awaitPay();
        // Marking the orders after the pay launch and before the answer arrives is what lets the
        // verification find this order paid.
        StubServer.markAllOrdersPaid();
        assertEquals("恭喜您成为摇一摇VIP", toastAfter(() -> payAnswer(paid)));
        assertEquals(8, MyConfig.getInstance().user_vip_type);
        assertEquals(15, MyConfig.getInstance().user_shake_left);
    }

    @Test
    public void vipOrderForAUserTheServerDoesNotKnowToastsRebuy() {
        open("o_nobody");
        // The toast comes from the upgrade tap alone, with no pay answer delivered.
        assertEquals("请重新购买", toastAfter(this::upgrade));
    }

    @Test
    public void serverErrorsToast() throws Exception {
        // Everything that later needs the server is set up first, a pending pay answer and an open
        // gift dialog, so each step after the stop reaches a server that is down.
        ActivityController<MainActivity> controller = open("o_seed2");
        String serverError = main.getString(R.string.error_network_server_error);
        WXAPIFactory.setPayAnswerPaid(true);
        upgrade();
        Intent pay = awaitPay();
        shake();
        Dialog gift = awaitGift(null);
        StubServer.stop();

        // The verification and the order show 服务器错误, while the other requests show the
        // error_network_server_error string.
        assertEquals("服务器错误", toastAfter(() -> payAnswer(pay))); // the verification
        // the exchange (1 chance left), the shake, the order, the config
        assertEquals(serverError, toastAfter(() -> click(gift.findViewById(R.id.btn_dialog_shake_again))));
        assertEquals(serverError, toastAfter(this::shake));
        assertEquals(serverError, toastAfter(this::shake)); // a failed shake leaves shaking on
        assertEquals("服务器错误", toastAfter(this::upgrade));
        assertEquals(serverError, toastAfter(() -> controller.pause().resume()));
        StubServer.start(); // tearDown stops it
    }

    private ActivityController<MainActivity> open(String openId) {
        // commit writes synchronously, so the open id is stored before MainActivity reads it
        // during setup.
        SharearnApplication.getInstance().getSharedPreferences().edit().putString("user_wechat_open_id", openId).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((RadioButton) main.findViewById(R.id.rb_main_shake)).performClick();
        // Waits until the tab's views exist and the counter text has been filled in from the
        // config, so every test starts from the server's figures.
        assertTrue(TestSupport.idleUntil(() -> main.findViewById(R.id.tv_shake_left) != null
                && text(main, R.id.tv_shake_left).startsWith("今日")));
        return controller;
    }

    private SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private void shake() {
        // The event carries 15 on the y axis and 0 on the other two, and it reaches the listeners
        // without the looper running; callers then wait for the reaction.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 15, 0}).build());
    }

    /** Waits for a gift dialog other than the given one; the clock moves on so a delayed retry runs. */
    private Dialog awaitGift(Dialog previous) {
        assertTrue(TestSupport.idleUntil(() -> {
            // Moving the clock 100 ms on each poll lets a retry posted with a delay run, as with
            // the second shake that the server answers as too soon.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog d = ShadowDialog.getLatestDialog();
            // Comparing against previous keeps an earlier gift dialog that is still showing from
            // counting as the new one.
            return d instanceof ShakeGiftDialog && d != previous && d.isShowing();
        }));
        return ShadowDialog.getLatestDialog();
    }

    private static void click(View view) {
        // Idling after the tap runs whatever the click posted, such as dismissals and the reply
        // handling that follows.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog openVipDialog() {
        click(main.findViewById(R.id.rl_shake_lucky));
        return ShadowDialog.getLatestDialog();
    }

    private void upgrade() {
        // Each call opens a new VIP dialog from the lucky row and then taps upgrade in it.
        click(openVipDialog().findViewById(R.id.btn_dialog_shake_upgrade));
    }

    /** The WeChat Pay stand-in starts WXPayEntryActivity with its answer. */
    private Intent awaitPay() {
        // A one-slot array, because the lambda may only capture effectively final locals but has
        // to hand back the intent it found.
        Intent[] started = new Intent[1];
        assertTrue(TestSupport.idleUntil(() ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(WXPayEntryActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static void payAnswer(Intent intent) {
        // Building WXPayEntryActivity from the launched intent delivers the pay answer to the app.
        Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup();
    }

    private static String toastAfter(Runnable action) {
        // Counting toasts instead of reading the latest text catches a new toast even when its
        // text equals the one before it.
        int toasts = ShadowToast.shownToastCount();
        action.run();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts));
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
