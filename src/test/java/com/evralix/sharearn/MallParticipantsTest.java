/*
 * Robolectric tests for the participants screen and the winner-history screen, each built straight
 * from an intent carrying the extras the detail screen would send. StubServer starts and stops
 * around each test, and extra purchases are added first so each list holds more than one page of
 * five. AccountTabTest.loaded and NewsTabTest.pullUp load the first page and then the sixth row,
 * whose tap is checked: a code dialog for a participant, an intent to the participants screen for
 * a past winner.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.sharearn.activity.OnemallProductPartiActivity;
import com.evralix.sharearn.activity.OnemallWinnerHistoryActivity;
import com.evralix.sharearn.dialog.OnemallLuckyNumberDialog;
import com.evralix.stubserver.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MallParticipantsTest {
    /**
     * Timestamp down to the minute; the winner-history patterns add ":\\d\\d" for the seconds
     * their rows show.
     */
    private static final String TIME = "\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d";

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void participantsAreListedPagedAndShowTheirCodesThreeToALine() {
        // Five single-code purchases by o_seed3 on goods 1 fill the first page, so the earlier
        // six-code buyer is pushed to row 5.
        for (int i = 0; i < 5; i++) StubServer.addPurchase("o_seed3", 1, 1); // after 阿花's 6 codes of round 4
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnemallProductPartiActivity.class);
        OnemallProductPartiActivity p = Robolectric.buildActivity(OnemallProductPartiActivity.class,
                intent.putExtra("goods_round_id", 1004).putExtra("goods_round", 4)).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) p.findViewById(R.id.ptr_yysc_participates);
        ListView list = AccountTabTest.loaded(ptr);
        int[] row = {R.id.tv_yysc_participate_name, R.id.tv_yysc_participate_portion, R.id.tv_yysc_participate_time,
                R.id.tv_yysc_participate_ip};
        // The first page holds five rows; row 0 is the newest purchase, one code, with a bare IP
        // address.
        assertEquals(5, list.getCount());
        assertTrue(AccountTabTest.row(list, 0, row).matches("老王\\|1\\|" + TIME + "\\|127\\.0\\.0\\.1"));

        // Pulling up loads the next page until six rows are present; that row's address carries a
        // place prefix before the IP.
        NewsTabTest.pullUp(ptr, 6);
        assertTrue(AccountTabTest.row(list, 5, row).matches("阿花\\|6\\|" + TIME + "\\|浙江杭州:127\\.0\\.0\\.1"));
        // Only visible rows exist as children, so the child index is the adapter position minus
        // the first visible position.
        list.getChildAt(5 - list.getFirstVisiblePosition()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OnemallLuckyNumberDialog);
        // Codes are listed three to a line, each followed by two spaces and each line ended by a
        // newline, so six codes make two lines.
        assertEquals("10000001  10000002  10000003  \n10000004  10000005  10000006  \n",
                ((TextView) dialog.findViewById(R.id.tv_yysc_lucky_number_content)).getText().toString());
    }

    @Test
    public void winnerHistoryListsPastRoundsPagedAndOpensTheirParticipants() {
        // Each purchase of 10 codes sells out a round of goods 3, so rounds 2 to 6 are drawn with
        // all codes held by one buyer.
        for (int i = 0; i < 5; i++) StubServer.addPurchase("o_seed2", 3, 10); // 充电宝 rounds 2-6 all go to 阿花
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnemallWinnerHistoryActivity.class);
        OnemallWinnerHistoryActivity h = Robolectric.buildActivity(OnemallWinnerHistoryActivity.class,
                intent.putExtra("goods_id", 3)).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) h.findViewById(R.id.ptr_yysc_winner_history);
        ListView list = AccountTabTest.loaded(ptr);
        int[] row = {R.id.tv_yysc_winner_goods, R.id.tv_yysc_winner_portion, R.id.tv_yysc_lucky_number, R.id.tv_yysc_goods_time};
        assertEquals(5, list.getCount());
        // Newest round comes first; since one buyer held the round's 10 codes, the lucky number
        // lies in 10000001-10000010.
        assertTrue(AccountTabTest.row(list, 0, row).matches("\\[6期\\]得主:阿花\\|10\\|100000(0[1-9]|10)\\|" + TIME + ":\\d\\d"));

        NewsTabTest.pullUp(ptr, 6);
        assertTrue(AccountTabTest.row(list, 5, row).matches("\\[1期\\]得主:老王\\|10\\|100000(0[1-9]|10)\\|" + TIME + ":\\d\\d"));
        // Row 5 is round 1, and tapping it passes its round id 1003 and round number 1 to the
        // participants screen.
        list.getChildAt(5 - list.getFirstVisiblePosition()).performClick();
        Intent parti = shadowOf(h).getNextStartedActivity();
        assertEquals(OnemallProductPartiActivity.class.getName(), parti.getComponent().getClassName());
        assertEquals(1003, parti.getIntExtra("goods_round_id", 0));
        assertEquals(1, parti.getIntExtra("goods_round", 0));
    }
}
