/*
 * A full-size vertical layout for an incoming-call screen: it inflates item_desk, shows the
 * caller's number or contact name, and loops a video in a view scaled to the window. The answer
 * and end buttons send ANSWERCALL and ENDCALL to the Handler passed to the constructor.
 * Construction calls initVideo once. initVideo sets the music volume, looks up the caller (the
 * plain number, then the number with a "+86" prefix) and picks the video URI from the matched
 * contact, the saved "SelectID" entry, or a bundled raw resource.
 */
package com.evralix.sevideo.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evralix.sharearn.SharearnApplication;
import com.evralix.sevideo.R;
import com.evralix.sevideo.bean.Contact;
import com.evralix.sevideo.bean.DownloadInfo;
import com.evralix.sevideo.db.FileManager;
import com.evralix.sevideo.util.MeasureUtil;

public class DeskLayout extends LinearLayout {

	private final int CYCLE = 10086;
	public static final int CLOSEWINDOW = 10089;
	/**
	 * Sent to the caller's handler when the end button is clicked, as ANSWERCALL is for the answer
	 * button.
	 */
	public static final int ENDCALL = 10128;
	public static final int ANSWERCALL = 10078;

	private final int UPDATENUM = 16789;
	private Context mContext;
	private VideoView videoView;
	private String num;
	private TextView tvNum;
	private MediaPlayer mediaPlayer;
	private SurfaceView sfVideo;
	private SurfaceHolder holder;
	private int position;
	private String uri;

	/**
	 * If num is null, the label is set to null and initVideo skips the volume-independent part
	 * entirely, so no video URI is loaded.
	 */
	public DeskLayout(Context context, Handler mHandler, String num) {
		super(context);
		mContext = context;
		this.num = num;
		this.setOrientation(VERTICAL);
		LinearLayout.LayoutParams params = new LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);

		final View view = LayoutInflater.from(context).inflate(
				R.layout.item_desk, null);
		videoView = (VideoView) view.findViewById(R.id.videoView);
		((TextView) view.findViewById(R.id.btn_get))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// mHandler here is the constructor parameter, which shadows the field of
						// the same name, so the caller's handler gets the code.
						mHandler.sendEmptyMessage(ANSWERCALL);
					}
				});
		((TextView) view.findViewById(R.id.btn_end))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mHandler.sendEmptyMessage(ENDCALL);

					}
				});
		tvNum = (TextView) view.findViewById(R.id.tv_phonenum);
		this.addView(view);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Height is 4/3 of the first value from getWindowSize, multiplied before dividing; for
		// 1080 that gives 1080*4/3 = 1440.
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				MeasureUtil.getWindowSize(mContext).get(0), MeasureUtil
						.getWindowSize(mContext).get(0) * 4 / 3);
		params2.gravity = Gravity.CENTER;
		videoView.setLayoutParams(params2);

		tvNum.setText(num);
		// Must run after tvNum and videoView are looked up, since initVideo writes to both.
		initVideo();
	}

	/**
	 * Only UPDATENUM is handled; other message codes are ignored here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATENUM:
				Log.e("coming", num + "===coming===");
				tvNum.setText(num);
				break;
			}

		}

	};

	private void initVideo() {
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
        // Defaults to 70 when the key is absent; with a maximum of 15 the volume becomes 15*70/100
        // = 10 after integer division, and flag 0 shows no volume UI.
        int percent = SharearnApplication.getInstance().getSharedPreferences().getInt("voice_precent", 70);
        // Music volume is set to the stored percentage of its maximum
        am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * percent / 100, 0);
		// A contact with a non-empty name is tried first under the plain number, then under the
		// "+86" form; the first match decides the label and video.
		if (num != null) {
			Contact c = FileManager.queryContactSelect(num);
			Log.e("==downloadinfo==", num + "***" + (c == null));
			Contact c2 = FileManager.queryContactSelect("+86" + num);

			String con = FileManager.queryContact(num);
			String con1 = FileManager.queryContact("+86" + num);
			if (c != null && !"".equals(c.getName())) {
				// num now holds the contact name, so later UPDATENUM messages show the name, not
				// the number.
				num = c.getName();
				tvNum.setText(num);
				String id = c.getsId();
				Log.e("==id==", id + "***");
				// Integer.valueOf throws NumberFormatException if the contact's id string is not a
				// decimal integer.
				DownloadInfo d = FileManager.queryById(Integer.valueOf(id));
				if (d != null) {
					uri = d.getUrl();
				} else {
					// Fallback URI that points at the video packaged in the app's raw resources.
					uri = "android.resource://" + mContext.getPackageName()
							+ "/" + R.raw.mylady;
				}
			} else if (c2 != null && !"".equals(c2.getName())) {
				num = c2.getName();
				tvNum.setText(num);
				DownloadInfo d = FileManager.queryById(Integer.valueOf(c2.getsId()));
				if (d != null) {
					uri = d.getUrl();
				} else {
					uri = "android.resource://" + mContext.getPackageName()
							+ "/" + R.raw.mylady;
				}
			} else {
				// No named contact matched, so only the label changes to a queryContact result and
				// num keeps the raw number.
				if (!"".equals(con)) {
					tvNum.setText(con);
				}else if (!"".equals(con1)) {
					tvNum.setText(con1);
				}
				// The video comes from the saved "SelectID" setting, or id 0 when that setting is
				// missing.
				DownloadInfo d = FileManager.queryById(SharearnApplication.getInstance()
						.getSharedPreferences().getInt("SelectID", 0));
				Log.e("==id==", SharearnApplication.getInstance().getSharedPreferences().getInt(
						"SelectID", 0)
						+ "***");

				if (d != null) {
					uri = d.getUrl();
				} else {
					uri = "android.resource://" + mContext.getPackageName()
							+ "/" + R.raw.mylady;
				}
			}

			videoView.setVideoURI(Uri.parse(uri));
			videoView
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// Playback starts only once preparation finishes, both on first load
							// and after each reload.
							videoView.start();
						}
					});
			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {

					// Returning false marks info events as not handled by this listener.
					return false;
				}
			});
			videoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						// Reload the video when it ends so it plays again
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Setting the URI again starts a new prepare, and the prepared
							// listener above then restarts playback, giving a loop.
							videoView.setVideoURI(Uri.parse(uri));
						}
					});
		}
	}
}
