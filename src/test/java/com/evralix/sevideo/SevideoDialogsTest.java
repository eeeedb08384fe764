/*
 * Robolectric tests show each video-app dialog over a plain Activity and check its window, content
 * size, texts and button behaviour. show() asserts that the window spans the screen width with the
 * given gravity and that the content view has the given size. click() clears the recorded codes,
 * clicks, idles the main looper and reports the codes the Handler received plus whether the dialog
 * still shows, for example "[18908] false".
 */
package com.evralix.sevideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evralix.sevideo.dialog.GoSettingDialog;
import com.evralix.sevideo.dialog.PayDialog;
import com.evralix.sevideo.dialog.PraiseDialog;
import com.evralix.sevideo.dialog.QuitDialog;
import com.evralix.sevideo.dialog.VideoSettingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SevideoDialogsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final int w = activity.getResources().getDisplayMetrics().widthPixels;
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Records each message's what code; add returns true, so the message counts as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> codes.add(m.what));

    /** Shows the dialog and checks its window (screen wide, gravity) and its content box (width x height). */
    private Dialog show(Dialog d, int gravity, int box, int width, int height) {
        d.show();
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        // Width and gravity are joined into one string so a mismatch shows both values.
        assertEquals(w + " " + gravity, lp.width + " " + lp.gravity);
        ViewGroup.LayoutParams content = d.findViewById(box).getLayoutParams();
        assertEquals(width + "x" + height, content.width + "x" + content.height);
        return d;
    }

    /** Clicks the button; returns the codes the handler got and whether the dialog is still showing. */
    private String click(Dialog d, int button) {
        codes.clear();
        d.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return codes + " " + d.isShowing();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void goSettingAndPayDialogsSendTheirCodeAndClose() {
        // The box is four fifths of the screen width; with w = 480 it is 384 wide and 384 * 11 /
        // 13 = 324 high, rounded down.
        int box = w * 4 / 5;
        String[] reminders = {activity.getString(R.string.settingRemind), activity.getString(R.string.settingRemind2)};
        for (int type = 0; type < 2; type++) {
            Dialog d = show(new GoSettingDialog(activity, handler, type), Gravity.CENTER, R.id.ll_praise, box, box * 11 / 13);
            assertEquals(reminders[type], text(d, R.id.tv_reminder));
            // Type 1 sends 141190 and type 0 sends 144090, and in both cases the dialog closes.
            assertEquals("[" + (type == 1 ? 141190 : 144090) + "] false", click(d, R.id.btn_tosetting));
        }
        Dialog pay = show(new PayDialog(activity, handler), Gravity.CENTER, R.id.ll_praise, box, box * 7 / 10);
        assertEquals("[18908] false", click(pay, R.id.btn_know));
    }

    @Test
    public void praiseDialogShowsItsTextByTypeAndDismisses() {
        int box = w * 4 / 5;
        String[] titles = {"温馨提示", "五星好评"};
        for (int type = 0; type < 2; type++) {
            // PraiseDialog has no handler, so its button only dismisses and the code list stays
            // empty.
            Dialog d = show(new PraiseDialog(activity, type), Gravity.CENTER, R.id.ll_praise, box, box * 9 / 13);
            assertEquals(titles[type], text(d, R.id.tv_title));
            assertEquals("[] false", click(d, R.id.btn_know));
        }
    }

    @Test
    public void quitAndVideoSettingDialogsSendEachCodeAndStayOpen() {
        // QuitDialog sits at the bottom; its content spans the full width and is half as high.
        Dialog quit = show(new QuitDialog(activity, handler), Gravity.BOTTOM, R.id.ll_main, w, w / 2);
        // Each button sends its own code, and the dialog stays showing.
        assertEquals("[177664] true", click(quit, R.id.tv_confirm));
        assertEquals("[177851] true", click(quit, R.id.tv_cancel));

        int box = w * 4 / 5;
        Dialog video = show(new VideoSettingDialog(activity, handler), Gravity.CENTER, R.id.ll_main, box, box * 9 / 13);
        // Both video choices send distinct codes without closing the dialog.
        assertEquals("[13400] true", click(video, R.id.btn_set_default));
        assertEquals("[12387] true", click(video, R.id.btn_set_friend));
    }
}
