package com.evralix.sevideo.util;

import android.content.Context;
import android.telecom.TelecomManager;

/**
 * Static call helpers; each looks up TelecomManager from the given context.
 */
public class CallUtils {
	/**
	 * Ends the current call through the telephony service.
	 */
	public static void disconnectPhoneItelephony(Context context) {
		((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
	}
}
