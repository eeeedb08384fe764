package com.evralix.sevideo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.telecom.TelecomManager;

/**
 * Answers the ringing call through the telephony service, then closes; it shows nothing.
 */
public class AcceptCallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TelecomManager) getSystemService(TELECOM_SERVICE)).acceptRingingCall();
		// Finishing inside onCreate closes the activity before it is ever resumed.
		finish();
	}
}
