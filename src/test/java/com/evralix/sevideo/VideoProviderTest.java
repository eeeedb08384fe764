/*
 * Checks VideoProvider.getList against a stub media store registered under the media authority.
 * When the store gives no cursor, getList returns null. Otherwise the test reads each result's id,
 * displayName and path fields by reflection and expects the store's rows in reverse order.
 */
package com.evralix.sevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.evralix.sevideo.bean.VideoInfo;
import com.evralix.sevideo.reciver.VideoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoProviderTest {

    /** The media store's external videos, in the store's own order; no cursor while storage is not mounted. */
    public static class MediaStoreVideos extends ContentProvider {
        /**
         * Static switch the test flips between the two calls to getList.
         */
        static boolean mounted;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_display_name", "_data"});
            c.addRow(new Object[] {7, "a.mp4", "/sdcard/DCIM/a.mp4"});
            c.addRow(new Object[] {9, "b.mp4", "/sdcard/DCIM/b.mp4"});
            // Any other path also gets null, so the provider must query the external video table.
            return mounted && "/external/video/media".equals(uri.getPath()) ? c : null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void videosComeBackInReverseOrderAndNoCursorGivesNull() {
        // media is the MediaStore authority, so the provider's queries reach this stub.
        Robolectric.setupContentProvider(MediaStoreVideos.class, "media");
        VideoProvider provider = new VideoProvider(RuntimeEnvironment.getApplication());
        MediaStoreVideos.mounted = false;
        assertNull(provider.getList());

        MediaStoreVideos.mounted = true;
        StringBuilder sb = new StringBuilder();
        for (VideoInfo v : provider.getList()) {
            // The cast picks append(Object), so boxed ids and strings print as their values.
            for (String f : new String[] {"id", "displayName", "path"}) sb.append((Object) ReflectionHelpers.getField(v, f)).append(' ');
        }
        // Id 9 comes first although the store lists 7 first.
        assertEquals("9 b.mp4 /sdcard/DCIM/b.mp4 7 a.mp4 /sdcard/DCIM/a.mp4 ", sb.toString());
    }
}
