/*
 * Shows a splash screen while the app's shared config is fetched from the server, then opens
 * MainActivity. Each resume records the time and sends the request. A successful reply stores the
 * "config" object in MyConfig and hands a message to the handler, which schedules the launch so
 * the splash lasts at least three seconds from the request. A failed request only shows a toast
 * and schedules nothing.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;

import java.util.Map;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
	public static final String TAG = "[SE-Splash]";
	/**
	 * Time the latest config request was sent; the handler measures the splash's minimum duration
	 * from it.
	 */
	private long timestamp = 0;
	private Runnable runnable = null;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Go to MainActivity after config is updated, once: a reply that comes after the splash
			// has finished is ignored, and a later reply replaces the launch an earlier one posted.
			if (isFinishing()) {
				return;
			}
			mHandler.removeCallbacks(runnable);
			long time = System.currentTimeMillis();
			// A reply 1200 ms after the request waits 1800 ms more and lands at 3000 ms; a reply
			// after 3500 ms waits only 100 ms.
			if (time - timestamp < 3000) {
				// lower than 3s latency
				mHandler.postDelayed(runnable, 3000 - (time - timestamp));
			} else {
				mHandler.postDelayed(runnable, 100);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_activity_splash);

		// Created once and reused, so removeCallbacks in the handler and in onPause cancel the
		// same pending launch.
		runnable = new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so coming back to the splash fetches the config again and restarts
		// the three-second count.
		queryServerConfig();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pending launch is dropped when the splash leaves the screen; the next resume asks for
		// the config again, and its reply posts the launch anew.
		mHandler.removeCallbacks(runnable);
	}
	
	private void queryServerConfig() {
		timestamp = System.currentTimeMillis();
		
		final SharedPreferences prefs = SharearnApplication.getInstance().getSharedPreferences();
		String strOpenId = prefs.getString("user_wechat_open_id", "");

		Map<String, String> reqParams = SharearnRequestUtils.getRecommendParams(strOpenId, 1, "", 0);
		MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://news.example/news.jsp", reqParams, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObj) {
				L.i(TAG, "onResponse" + jsonObj.toString());
				
				// config
				JSONObject configObj = JSONUtil.getJSON(jsonObj, "config");
				MyConfig.getInstance().updateConfig(configObj);
				L.i(TAG, "updateUserInfo called after onresponse() of recommend");
				// dispatchMessage calls handleMessage directly on this thread rather than queuing
				// the message, so the launch is scheduled before onResponse returns.
				mHandler.dispatchMessage(new Message());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				L.e(TAG, "onErrorResponse"+volleyError.toString());
				// A timeout and any other error show the same toast; nothing reaches the handler,
				// so the app stays on the splash until the next resume retries.
				if (volleyError instanceof TimeoutError) {
					Toast.makeText(SplashScreenActivity.this, getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SplashScreenActivity.this, getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
	}
}
