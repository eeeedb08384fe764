/*
 * Robolectric tests for the user-post screen: loading and paging the post list, opening a post's
 * picture, and writing a post with up to three pictures from the gallery or the camera, including
 * failures. setUp starts StubServer and registers MediaProvider under the MediaStore authority so
 * the media-store call made on the camera path gets an answer. open signs a user in, builds the
 * screen and waits for three posts; it keeps the controller and activity in fields that pick,
 * assertPicture, submit and the recreate test use. Pictures are real PNG files written to disk so
 * the app can decode them into the slots.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.evralix.sharearn.activity.ImageGeneralActivity;
import com.evralix.sharearn.activity.OnemallUserPostActivity;
import com.evralix.stubserver.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MallPostsTest {
    /**
     * Kept so a test can recreate the activity; a then points at the new instance.
     */
    private ActivityController<OnemallUserPostActivity> screen;
    private OnemallUserPostActivity a;

    /** Stand-in for the device's media provider: Android passes a camera intent's file Uri through its scan_file call
     * (the picture's Uri comes back). */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the remaining methods do nothing
         * and return null, 0 or nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Registers MediaProvider under the media-store authority, so resolving that authority
        // reaches its call method.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private ListView open(String openId) {
        // Committed before the screen is built, so the activity reads this open id.
        SharearnApplication.getInstance().getSharedPreferences().edit().putString("user_wechat_open_id", openId).commit();
        a = (screen = Robolectric.buildActivity(OnemallUserPostActivity.class).setup()).get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.ptr_yysc_user_posts)).getRefreshableView();
        // Waits for the three posts and at least one laid-out row, since tests tap children by
        // index.
        assertTrue(TestSupport.idleUntil(() -> list.getCount() == 3 && list.getChildCount() > 0));
        return list;
    }

    /** Taps a photo slot and picks the dialog's choice: 0 camera, 1 gallery. */
    private void pick(int slot, int choice) {
        a.findViewById(slot).performClick();
        // Item 0 of the dialog is the camera and item 1 the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    private static void writePicture(File file) throws Exception {
        // The camera output path may sit in a folder that does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 64 by 48 bitmap saved as PNG; the quality of 100 has no effect on a lossless
            // format.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void assertPicture(int slot) {
        // A BitmapDrawable shows the picked file was decoded into the slot.
        assertTrue(((ImageView) a.findViewById(slot)).getDrawable() instanceof BitmapDrawable);
    }

    private void submit(String text) {
        ((EditText) a.findViewById(R.id.tv_yysc_post_input)).setText(text);
        a.findViewById(R.id.btn_yysc_post_submit).performClick();
    }

    @Test
    public void listLoadsPagesAndOpensAPostsPicture() {
        ListView list = open("o_seed1");
        assertEquals("坚持每天摇一摇，终于等到了", MallAccountTest.text(list.getChildAt(0), R.id.tv_yysc_post_content));
        // The first post has no pictures, so its first picture view is gone.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.img_yysc_post_img1).getVisibility());

        list.getChildAt(1).findViewById(R.id.img_yysc_post_img1).performClick();
        Intent image = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageGeneralActivity.class.getName(), image.getComponent().getClassName());
        // Tapping a post picture opens the image screen with that picture's URL, and that screen
        // must not finish at once.
        assertEquals("http://img.example/post/2_1.png", image.getStringExtra("url_to_load"));
        assertFalse(Robolectric.buildActivity(ImageGeneralActivity.class, image).setup().get().isFinishing());

        // Scrolls to the last row before dragging up from y 300 to 50, which asks for the next
        // page.
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        View ptr = a.findViewById(R.id.ptr_yysc_user_posts);
        NewsTabTest.drag(ptr, 100, 300, 100, 50);
        // Child 2 of the pull-to-refresh view is the loading footer: shown while the next page
        // loads, hidden after, with still three posts, as no more arrive.
        View footer = ((ViewGroup) ptr).getChildAt(2);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertTrue(TestSupport.idleUntil(() -> footer.getVisibility() == View.GONE));
        assertEquals(3, list.getCount());
    }

    @Test
    public void aPostWithGalleryAndCameraPicturesIsSentAndListedAfterTheNextRefresh() throws Exception {
        ListView list = open("o_seed1");
        // The right header button swaps the list for the input area; Back swaps them back without
        // finishing the activity.
        a.findViewById(R.id.btn_page_right).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.vg_yysc_post_input).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ptr_yysc_user_posts).getVisibility());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, a.findViewById(R.id.vg_yysc_post_input).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ptr_yysc_user_posts).getVisibility());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btn_page_right).performClick();
        // Text this short is refused with a toast before anything is sent.
        submit("太短了");
        MallAccountTest.assertToast(1, a.getString(R.string.error_post_too_short));

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        writePicture(picked);
        pick(R.id.img_yysc_post_up1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery result carries the picture's Uri as its data.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertPicture(R.id.img_yysc_post_up1);

        pick(R.id.img_yysc_post_up2, 0);
        // With external storage not mounted the camera choice only toasts; once mounted it starts
        // the capture intent.
        MallAccountTest.assertToast(2, "没有SD卡");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(R.id.img_yysc_post_up2, 0);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data, so the picture is written to the EXTRA_OUTPUT path, where
        // the app must read it from.
        writePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertPicture(R.id.img_yysc_post_up2);

        pick(R.id.img_yysc_post_up3, 1);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertPicture(R.id.img_yysc_post_up3);

        submit("充电宝很好用，推荐大家");
        // After a successful send the input area closes and the list shows again.
        MallAccountTest.assertToast(3, a.getString(R.string.error_post_success));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ptr_yysc_user_posts).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.vg_yysc_post_input).getVisibility());

        // A pull-down reloads the list; the new post comes first, its third picture pointing at
        // the server's upload URL.
        NewsTabTest.drag(a.findViewById(R.id.ptr_yysc_user_posts), 100, 100, 100, 600);
        assertTrue(TestSupport.idleUntil(() -> list.getCount() == 4
                && MallAccountTest.text(list.getChildAt(0), R.id.tv_yysc_post_content).equals("充电宝很好用，推荐大家")));
        NetworkImageView img3 = (NetworkImageView) list.getChildAt(0).findViewById(R.id.img_yysc_post_img3);
        assertEquals("http://img.example/upload/3.jpg", img3.getImageURL());
        // The post without pictures now sits in the row that showed the pictured post before.
        assertEquals("坚持每天摇一摇，终于等到了", MallAccountTest.text(list.getChildAt(1), R.id.tv_yysc_post_content));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.img_yysc_post_img1).getVisibility());
    }

    @Test
    public void aCameraPictureThatReturnsToARecreatedScreenFillsItsSlot() throws Exception {
        open("o_seed1");
        a.findViewById(R.id.btn_page_right).performClick();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(R.id.img_yysc_post_up2, 0);
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        writePicture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // callOnActivityResult delivers the camera result to the recreated instance under the
        // original request code.
        a = screen.recreate().get();
        shadowOf(a).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertPicture(R.id.img_yysc_post_up2);
    }

    @Test
    public void failuresAreToastedAndAFailedRefreshEnds() throws Exception {
        // Signs in as nobody, so the post sent below comes back as a failure.
        open("");
        StubServer.stop();
        View ptr = a.findViewById(R.id.ptr_yysc_user_posts);
        NewsTabTest.drag(ptr, 100, 100, 100, 600);
        // Child 0 is the refresh header, shown right after the pull-down and hidden once the
        // failed refresh ends.
        View header = ((ViewGroup) ptr).getChildAt(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(TestSupport.idleUntil(() -> header.getVisibility() == View.GONE));
        StubServer.start();

        a.findViewById(R.id.btn_page_right).performClick();
        submit("没有登录也想晒单");
        MallAccountTest.assertToast(1, a.getString(R.string.error_post_failure));

        StubServer.stop();
        // A send while the server is down toasts with empty text.
        submit("服务器不在也想晒单");
        MallAccountTest.assertToast(2, "");
        StubServer.start();

        // Makes Robolectric throw ActivityNotFoundException for intents no activity resolves, so
        // the gallery choice toasts and the camera choice toasts empty text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pick(R.id.img_yysc_post_up1, 1);
        MallAccountTest.assertToast(3, "系统中没有安装有相册应用");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(R.id.img_yysc_post_up1, 0);
        MallAccountTest.assertToast(4, "");
    }
}
