/*
 * Robolectric tests drive the app's incoming-call overlay by sending phone-state broadcasts, with
 * a stub contacts provider supplying caller names and a shadowed TelecomManager recording accept
 * and end requests. Each test rings through ring(), which checks that exactly one overlay sits in
 * the window manager with the expected size, name and video, then clicks the overlay's buttons or
 * sends later states. Assertions cover the overlay count, the started AcceptCallActivity, the
 * ringer mode and the recorded telecom requests; the request list is static and is cleared before
 * each test.
 */
package com.evralix.sevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.evralix.sevideo.activity.AcceptCallActivity;
import com.evralix.sevideo.widget.DeskLayout;
import com.evralix.sharearn.SharearnApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallOverlayTest.RecordingTelecom.class)
public class CallOverlayTest {

    /** The phone's contacts (ContactsContract phone lookup): two numbers, one stored with +86. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"display_name"});
            String number = uri.getLastPathSegment();
            // Only the bare number 13800000001 matches as stored; any other number, such as 95555,
            // gets an empty cursor, and the overlay then shows the number itself.
            if (number.equals("13800000001")) c.addRow(new Object[] {"张三"});
            // This name only answers to the +86 form, so the end test can only see 李四 for
            // 13800000002 through a lookup with that prefix.
            if (number.equals("+8613800000002")) c.addRow(new Object[] {"李四"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The telephony service, recording what the app asks of it. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        /**
         * Static so every shadow instance writes to one list; setUp clears it, otherwise requests
         * from an earlier test would leak into the exact-string checks.
         */
        static final List<String> asked = new ArrayList<>();
        @Implementation protected void acceptRingingCall() { asked.add("accept"); }
        @Implementation public boolean endCall() { asked.add("end"); return true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

    @Before
    public void setUp() {
        // Registered under the contacts authority so the app's phone lookups reach this stub.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        RecordingTelecom.asked.clear();
    }

    /** The device's phone-state broadcast: the state is set in the telephony service, then announced. */
    private void phone(int state, String name, String number) {
        // The call state is set on the telephony shadow before the broadcast, so code reading
        // either the service or the intent extras sees the same state and number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, name).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Runs the receiver and anything it posts to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlays() {
        // Every view currently added through the window manager, that is, the overlays on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** Rings from number; checks the one overlay (full width, 3/4 high, default video) and returns it. */
    private DeskLayout ring(String number, String shown) {
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
        // Exactly one, so ringing again must reuse the overlay rather than add a second.
        assertEquals(1, overlays().size());
        DeskLayout desk = (DeskLayout) overlays().get(0);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) desk.getLayoutParams();
        // Compared as one string so a failure shows both sizes; on a 480x800 display the expected
        // value is "480x600", with the height rounded down by integer division.
        assertEquals(dm.widthPixels + "x" + dm.heightPixels * 3 / 4, lp.width + "x" + lp.height);
        assertEquals(shown, ((TextView) desk.findViewById(R.id.tv_phonenum)).getText().toString());
        // The default video is the raw resource mylady, addressed through an android.resource URI.
        assertEquals("android.resource://com.evralix.sevideo/" + R.raw.mylady,
                shadowOf((VideoView) desk.findViewById(R.id.videoView)).getVideoURIString());
        return desk;
    }

    @Test
    public void answerStartsAcceptCallAndRemovesTheOverlay() {
        ring("13800000001", "张三").findViewById(R.id.btn_get).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, overlays().size());
        // The answer click must have started AcceptCallActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AcceptCallActivity.class.getName(), intent.getComponent().getClassName());
        Activity accept = Robolectric.buildActivity(AcceptCallActivity.class, intent).setup().get();
        // AcceptCallActivity finishes itself during setup, leaving no screen behind.
        assertTrue(accept.isFinishing());
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, "13800000001");
        // The final idle state adds no request: answering records only accept.
        assertEquals("[accept]", RecordingTelecom.asked.toString());
    }

    @Test
    public void endEndsTheCallAndRemovesTheOverlay() {
        ring("13800000002", "李四").findViewById(R.id.btn_end).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, overlays().size());
        // Hanging up goes through TelecomManager.endCall and nothing else.
        assertEquals("[end]", RecordingTelecom.asked.toString());
        // Leaves the phone idle after the hang-up; nothing is asserted afterwards.
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, "13800000002");
    }

    @Test
    public void aRepeatedRingKeepsOneOverlayAndHangingUpRestoresTheRinger() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts from normal so the switch to vibrate and the later restore can both be seen.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ring("95555", "95555");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // ring() asserts one overlay again, so a repeated ringing broadcast must not stack
        // overlays.
        ring("95555", "95555");

        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, "95555");
        assertEquals(0, overlays().size());
        // Going idle restores normal even though the second ring arrived while the ringer was
        // already on vibrate.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void offHookAndIdleRemoveTheOverlayOnceAndTheSwitchOffAddsNone() {
        ring("95555", "95555");
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, "95555");
        assertEquals(0, overlays().size());

        ring("95555", "95555");
        phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, "95555");
        // Off-hook removes the overlay as well.
        assertEquals(0, overlays().size());
        // A following idle, after the overlay is already gone, still runs without error.
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, "95555");

        // Turning the SwitchOnOFF preference off stops ringing from adding any overlay.
        SharearnApplication.getInstance().getSharedPreferences().edit().putBoolean("SwitchOnOFF", false).commit();
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "95555");
        assertEquals(0, overlays().size());
        // None of the ringing, off-hook or idle states asked telecom for anything.
        assertEquals("[]", RecordingTelecom.asked.toString());
    }
}
