/*
 * Handles phone-state and outgoing-call broadcasts, reading the current call state from
 * TelephonyManager. When a call rings and the SwitchOnOFF preference (default true) is on, it
 * saves the ringer and vibrate settings, switches the ringer to vibrate and adds a DeskLayout
 * overlay. Taps on the overlay's answer and end buttons come back through handler. Going off-hook,
 * going idle or tapping a button all lead to closeWindow, which removes the overlay and restores
 * the saved audio settings. The overlay, audio state and flags are static, so a later broadcast
 * can undo what an earlier one set up.
 */
package com.evralix.sevideo.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.evralix.sharearn.SharearnApplication;
import com.evralix.sevideo.activity.AcceptCallActivity;
import com.evralix.sevideo.util.CallUtils;
import com.evralix.sevideo.util.MeasureUtil;
import com.evralix.sevideo.widget.DeskLayout;

public class CallReminderReciver extends BroadcastReceiver {
	private final String TAG = "CallReminder";
	private TelephonyManager telephony; // 电话服务
	private Intent mIntent;
	WindowManager.LayoutParams mLayout;
	private Context mContext;
	/**
	 * Ringer mode and the two vibrate settings saved by createDesk and restored by closeWindow.
	 */
	private static int currentRingerMode, ringerVibrate, notificationVibrate;
	/**
	 * Set when a button tap has already closed the overlay, so the next IDLE broadcast skips
	 * closing it; that IDLE branch clears it again.
	 */
	private static boolean endClick;
	private static AudioManager audioManager;
	private static DeskLayout deskLayout;
	private static WindowManager manager;
	/**
	 * closeWindow removes the overlay and restores audio only while this is true.
	 */
	private static boolean IsRing;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		mContext = context;
		Log.e(TAG, "[Broadcast]" + action);
		// Both actions go through the same switch, because doReceivePhone takes the state from
		// TelephonyManager rather than from the intent.
		if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
			Log.i(TAG, "[Broadcast]PHONE_STATE");
			doReceivePhone(context, intent);
		} else if (action.equals("android.intent.action.PHONE_STATE")) {
			doReceivePhone(context, intent);
		}
	}

	/**
	 * 处理电话广播.
	 * 
	 * @param context
	 * @param intent
	 */
	public void doReceivePhone(Context context, Intent intent) {
		String phoneNumber = intent.getStringExtra("incoming_number"); // 获取当前电话号码
		telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);// 电话服务
		int state = telephony.getCallState(); // 取得当前的电话状态
	
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING: // 电话以振铃状态或者就接起来未接听状态
			Log.e("ring==", "coming"
					+ SharearnApplication.getInstance().getSharedPreferences().getBoolean(
							"SwitchOnOFF", true));
			if (SharearnApplication.getInstance().getSharedPreferences().getBoolean("SwitchOnOFF",
					true)) {
				// 只有真正添加了悬浮窗才标记为响铃状态, 以便之后安全移除
				// A repeated ringing broadcast first removes the overlay it added before.
				closeWindow();
				// Set before createDesk adds the view, so the next closeWindow knows there is an
				// overlay to remove.
				IsRing = true;
				checkPhoneNum(context, phoneNumber);
				Log.i(TAG, "[Broadcast]等待接电话=" + phoneNumber);
				mIntent = null;
				mIntent = intent;
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK: // 通话中
			Log.i(TAG, "[Broadcast]通话中=" + phoneNumber);
			closeWindow();
			break;
		case TelephonyManager.CALL_STATE_IDLE: // 手机处于自由状态
			Log.i(TAG, "[Broadcast]电话挂断=" + phoneNumber);
			Log.e("jiojo", endClick + "**");
			if (SharearnApplication.getInstance().getSharedPreferences().getBoolean("SwitchOnOFF",
					true)) {
				// When a button has already closed the overlay, IsRing is false by now, so
				// skipping closeWindow changes nothing.
				if (!endClick) {
					closeWindow();
				}
				endClick = false;
			}
			break;
		}
	}

	private void checkPhoneNum(Context context, String phoneNumber) {
		createDesk(SharearnApplication.getInstance(), phoneNumber);

	}

	private void createDesk(Context context, String phoneNumber) {
		Log.e("coming", "coming");
		AudioManager amanager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// Switches ringing to vibrate mode while the overlay is shown; closeWindow restores it.
		audioManager = amanager;
		currentRingerMode = amanager.getRingerMode();
		ringerVibrate = amanager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		notificationVibrate = amanager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
		amanager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		amanager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);
		amanager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_ON);
		manager = (WindowManager) SharearnApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		mLayout = new WindowManager.LayoutParams();
		// These flags let the window show over the lock screen, turn the screen on, take no key
		// focus, and pass touches outside it to the windows behind.
		mLayout.type = WindowManager.LayoutParams.TYPE_TOAST;
		mLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		mLayout.format = PixelFormat.RGBA_8888;
		mLayout.gravity = Gravity.TOP;
		mLayout.width = MeasureUtil.getWindowSize(mContext).get(0);
		// Width is entry 0 of MeasureUtil.getWindowSize and height is three quarters of entry 1.
		mLayout.height = MeasureUtil.getWindowSize(mContext).get(1) * 3 / 4;

		// deskLayout reports button taps through handler as ANSWERCALL and ENDCALL.
		deskLayout = new DeskLayout(context, handler, phoneNumber);
		manager.addView(deskLayout, mLayout);
	}

	/**
	 * 接听电话
	 * 
	 * @param context
	 */
	public void acceptCall(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(context, AcceptCallActivity.class);
			// NEW_TASK is needed because a receiver's context is not an Activity; the activity is
			// also kept out of recents and clears any existing task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		} else {
			Intent intent = new Intent(context, AcceptCallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Created without a Looper argument, so messages run on the thread that constructed this
	 * receiver.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// ANSWERCALL answers the call, and ENDCALL hangs it up. Both then close the overlay and
			// set endClick, so the IDLE broadcast does not close it a second time.
			if (msg.what == DeskLayout.ANSWERCALL) {
				// The answer path runs only once doReceivePhone has set telephony.
				if (telephony != null) {
					acceptCall(mContext);
					closeWindow();
					endClick = true;
				}
			} else if (msg.what == DeskLayout.ENDCALL) {
				CallUtils.disconnectPhoneItelephony(mContext);
				closeWindow();
				endClick = true;
			}
		};
	};

	/**
	 * Safe to call more than once: when IsRing is false it only leaves the flag false. Otherwise
	 * it removes the overlay first and then restores the three audio values that createDesk saved.
	 */
	private void closeWindow() {
		if (IsRing) {
			Log.e("manager==",
					(manager == null) + "***" + (audioManager == null));
			manager.removeView(deskLayout);
			audioManager.setRingerMode(currentRingerMode);
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, ringerVibrate);
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
					notificationVibrate);
		}
		IsRing = false;

	};
}
