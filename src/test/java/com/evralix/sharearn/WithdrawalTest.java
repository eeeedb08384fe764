/*
 * Tests withdrawals to WeChat against StubServer. A user seeded through AccountTabTest.openTab
 * opens the exchange tab, picks a QR picture on TransferToWalletActivity, confirms, and then sees
 * the request in TransferRecordsActivity before and after the server approves it. Other tests
 * cover the hint shown when the balance is under 100 元 and the toasts shown when the server is
 * down or silent. serverUp tracks whether the server is running so tearDown stops it only then.
 * toastAfter is shared with other tests: it clears toasts, runs an action and returns the first
 * toast text that appears.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.evralix.sharearn.activity.AccountBalanceRecordsActivity;
import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.activity.TransferRecordsActivity;
import com.evralix.sharearn.activity.TransferToWalletActivity;
import com.evralix.stubserver.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest {
    /**
     * False once a test has stopped the server itself, so tearDown does not stop it a second time.
     */
    private boolean serverUp;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        serverUp = true;
    }

    @After
    public void tearDown() {
        if (serverUp) StubServer.stop();
    }

    /**
     * Fails the calling test when no toast appears within ten seconds; otherwise returns the
     * latest toast text.
     */
    static String toastAfter(Runnable action) {
        // ButterKnife's click debouncer enables taps again on the next turn of the main looper.
        TestSupport.idleUntil(() -> true);
        // Cleared so the toast read below can only come from this action.
        ShadowToast.reset();
        action.run();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The patterns below expect these three row texts in this order, joined by "|".
     */
    private static final int[] ROW = {R.id.tv_item_transfer_title, R.id.tv_item_transfer_status, R.id.tv_item_transfer_time};

    @Test
    public void withdrawWithAQrPictureThenSeeItInTheRecords() throws Exception {
        MainActivity main = AccountTabTest.openTab("o_seed1", R.id.rb_main_exchange);
        main.findViewById(R.id.btn_exchange_wechat).performClick();
        // The exchange tab starts the transfer screen for a result; open.intent is needed later to
        // deliver that result back.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        TransferToWalletActivity transfer = Robolectric.buildActivity(TransferToWalletActivity.class, open.intent).setup().get();

        transfer.findViewById(R.id.img_wechat_barcode).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(transfer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        File picture = new File(transfer.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 × 40 PNG; the width check below proves the picked file was decoded and shown,
            // not a placeholder.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Plays the picker returning this file's URI as a successful result.
        shadowOf(transfer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ImageView barcode = (ImageView) transfer.findViewById(R.id.img_wechat_barcode);
        assertEquals(40, ((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth());

        assertEquals("提交成功", toastAfter(() -> transfer.findViewById(R.id.btn_transfer_confirm).performClick()));
        assertTrue(transfer.isFinishing());
        // The server received non-empty image bytes for this user.
        assertTrue(StubServer.lastTransferImage("o_seed1").length > 0);

        // Back on the exchange tab the result opens the transfer records: 178.00 元 under review, then done.
        shadowOf(main).receiveResult(open.intent, shadowOf(transfer).getResultCode(), null);
        ActivityController<TransferRecordsActivity> records =
                Robolectric.buildActivity(TransferRecordsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView list = AccountTabTest.loaded((PullToRefreshListView) records.get().findViewById(R.id.ptr_transfer_records));
        assertEquals(1, list.getAdapter().getCount());
        // Title with the amount, the status "审核中", and a time given as a four-digit year,
        // two-digit month and day separated by dots, then hh:mm:ss.
        assertTrue(AccountTabTest.row(list, 0, ROW).matches("提现到微信178.00元\\|审核中\\|\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        StubServer.approveTransfers();
        // Pausing and resuming makes the screen load the list again, now with the approved status.
        records.pause().resume();
        list = AccountTabTest.loaded((PullToRefreshListView) records.get().findViewById(R.id.ptr_transfer_records));
        assertTrue(AccountTabTest.row(list, 0, ROW).startsWith("提现到微信178.00元|提现成功|"));

        // The tab still holds the old balance, so the screen opens again; the server now refuses.
        main.findViewById(R.id.btn_exchange_wechat).performClick();
        TransferToWalletActivity again = Robolectric.buildActivity(TransferToWalletActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // This wording comes from the transfer screen's confirm and differs from the exchange
        // tab's own hint in the next test, so each assertion keeps its exact string.
        assertEquals("余额满100元才可提现，继续努力哟",
                toastAfter(() -> again.findViewById(R.id.btn_transfer_confirm).performClick()));
    }

    @Test
    public void balanceUnder100YuanOnlyToastsTheHint() {
        MainActivity main = AccountTabTest.openTab("o_seed3", R.id.rb_main_exchange);

        assertEquals("余额满100元才可以提现，继续努力哟",
                toastAfter(() -> main.findViewById(R.id.btn_exchange_wechat).performClick()));
        // Null means the tap started no screen at all.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void walletScreensToastNetworkErrors() throws Exception {
        StubServer.stop();
        // Stopped on purpose, so tearDown must not stop it again.
        serverUp = false;
        String serverError = SharearnApplication.getInstance().getString(R.string.error_network_server_error);

        // Built with no intent; the confirm tap then fails against the stopped server.
        TransferToWalletActivity transfer = Robolectric.buildActivity(TransferToWalletActivity.class).setup().get();
        assertEquals(serverError, toastAfter(() -> transfer.findViewById(R.id.btn_transfer_confirm).performClick()));
        // Building the records screen makes its own request, so the toast comes from setup alone.
        assertEquals(serverError, toastAfter(() -> Robolectric.buildActivity(AccountBalanceRecordsActivity.class).setup()));

        // A server that takes the connection but never answers: Volley gives up after 2.5 s + 5 s.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            ShadowToast.reset();
            Robolectric.buildActivity(TransferRecordsActivity.class).setup();
            // Both results are ignored. Together the two waits give up to 20 s of looper running
            // for a timeout of about 7.5 s, and the assertion below is what fails if no toast
            // came.
            TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
            TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(SharearnApplication.getInstance().getString(R.string.error_network_timeout), ShadowToast.getTextOfLatestToast());
        }
    }
}
