/*
 * Lists videos from MediaStore's external video table, copying each row's id, display name and
 * file path into a VideoInfo, then reverses the list.
 */
package com.evralix.sevideo.reciver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evralix.sevideo.bean.VideoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoProvider implements AbstructProvider{
	private Context context;
	
	
public VideoProvider(Context context){
	this.context = context;
}

@Override
public List<VideoInfo> getList() {
	// Stays null when the query returns no cursor, so a failed query yields null while a query
	// with no videos yields an empty list.
	List<VideoInfo> videos = null;
	ContentResolver contentResolver = context.getContentResolver();
	if (context != null) {
		// No projection, selection or sort order is given, so all rows come back in the provider's
		// default order.
		Cursor cursor = contentResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);
		if (cursor != null) {
			videos = new ArrayList<VideoInfo>();
			while (cursor.moveToNext()) {
				// getColumnIndexOrThrow throws IllegalArgumentException if a column is absent.
				int id = cursor.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				String name = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
				String path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				VideoInfo videoInfo = new VideoInfo();
				videoInfo.setDisplayName(name);
				videoInfo.setPath(path);
				videoInfo.setId(id);
				videos.add(videoInfo);
			}
			cursor.close();
		}
	}
	if (videos != null) {
		// The result comes out in the reverse of the provider's default order.
		Collections.reverse(videos);
	}
	return videos;
}


}
