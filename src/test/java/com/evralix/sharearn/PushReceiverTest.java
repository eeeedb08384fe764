/*
 * Sends JPush broadcasts through the Robolectric application and checks what the receiver read
 * from each one, using the log lines tagged [LM-PushReceiver]. Each broadcast goes through push,
 * which drains the main looper before returning, so one broadcast is fully handled before the next
 * is sent. The test then drops the onReceive lines and compares the rest, in order, with one
 * expected string.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * Extras come as key/value pairs: push(a, "k1", "v1", "k2", "v2") puts k1 to v1 and k2 to v2,
     * and an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static void push(String action, String... extras) {
        Intent intent = new Intent(action).addCategory("com.evralix.sevideo");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Draining the main looper here runs the receiver before the next broadcast, so log lines
        // appear in the order the broadcasts were sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every JPush broadcast, a message without a content type too, reaches the manifest receiver, which reads it
     * without failing. */
    @Test
    public void pushBroadcastsAreReadByTheManifestReceiver() {
        // Draining first and then clearing the log leaves only lines written by the broadcasts
        // below, not lines from application start-up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        push(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg1");
        // The last pair has a null content type; the expected string shows it logged as
        // msgType:null, and an extra that is not JSON is logged as it stands.
        String[][] messages = {{"group_lm", "{\"msg\":\"group_lm_push\"}"}, {"group_lm", "not json"},
                {"invite", "{}"}, {"seckill", "{\"title\":\"秒杀\",\"subtitle\":\"一元\"}"}, {null, "{}"}};
        for (String[] m : messages) {
            push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_TITLE, "t", JPushInterface.EXTRA_MESSAGE,
                    "m", JPushInterface.EXTRA_CONTENT_TYPE, m[0], JPushInterface.EXTRA_EXTRA, m[1]);
        }
        for (String action : new String[] {JPushInterface.ACTION_NOTIFICATION_RECEIVED,
                JPushInterface.ACTION_NOTIFICATION_OPENED}) {
            push(action, JPushInterface.EXTRA_NOTIFICATION_TITLE, "标题", JPushInterface.EXTRA_ALERT, "内容");
        }

        List<String> read = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[LM-PushReceiver]")) {
            // Lines starting with onReceive are left out so only the parsed content is compared;
            // each notification gives one line holding an embedded newline.
            if (!item.msg.startsWith("onReceive")) read.add(item.msg);
        }
        assertEquals("[RegId:reg1, msgType:group_lm|msgExtra:{\"msg\":\"group_lm_push\"}, "
                + "msgType:group_lm|msgExtra:not json, msgType:invite|msgExtra:{}, "
                + "msgType:seckill|msgExtra:{\"title\":\"秒杀\",\"subtitle\":\"一元\"}, msgType:null|msgExtra:{}, "
                + "msgTitle:标题\n msgBody:内容, msgTitle:标题\n msgBody:内容]", read.toString());
    }
}
