package com.evralix.sevideo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.evralix.sharearn.SharearnApplication;
import com.evralix.sevideo.bean.Contact;
import com.evralix.sevideo.bean.DownloadInfo;

/**
 * The app's own tables (downloaded videos, and the video chosen for a phone number) and the phone's
 * contacts.
 */
public class FileManager {

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// Version 1. onUpgrade is empty, so raising the version leaves the tables as onCreate
			// made them.
			super(context, "sevideo.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS download (id INTEGER PRIMARY KEY, url TEXT)");
			// number is the primary key, so each number has at most one chosen video.
			db.execSQL("CREATE TABLE IF NOT EXISTS contact_video (number TEXT PRIMARY KEY, name TEXT, video_id TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** The video chosen for this number, or null when none was chosen. */
	public static Contact queryContactSelect(String number) {
		Helper helper = new Helper(SharearnApplication.getInstance());
		Cursor c = helper.getReadableDatabase().query("contact_video", new String[] { "name", "video_id" },
				"number = ?", new String[] { number }, null, null, null);
		// Only the first row is read; with number unique there is at most one.
		Contact contact = c.moveToFirst() ? new Contact(c.getString(0), c.getString(1)) : null;
		// The cursor reads through the helper's database, so it is closed before the helper.
		c.close();
		helper.close();
		return contact;
	}

	/** The downloaded video with this id, or null. */
	public static DownloadInfo queryById(int id) {
		Helper helper = new Helper(SharearnApplication.getInstance());
		Cursor c = helper.getReadableDatabase().query("download", new String[] { "url" },
				"id = ?", new String[] { String.valueOf(id) }, null, null, null);
		DownloadInfo info = c.moveToFirst() ? new DownloadInfo(c.getString(0)) : null;
		c.close();
		helper.close();
		return info;
	}

	/** The contact name saved for this number in the phone's contacts, "" when there is none. */
	public static String queryContact(String number) {
		// Uri.encode keeps characters such as '+' or '#' in the number from breaking the lookup
		// path.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = SharearnApplication.getInstance().getContentResolver().query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		String name = "";
		// ContentResolver.query returns null when the provider is unavailable; that also gives "".
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}
}
