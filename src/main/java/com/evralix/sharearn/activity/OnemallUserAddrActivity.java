/*
 * Collects a recipient name, address and mobile number and posts them with the saved open id, the
 * round id and the business type taken from the intent. A modal progress dialog is shown before
 * the request is queued. The Volley callbacks translate the outcome into a message code for
 * mHandler, which closes the dialog on the main thread. Code 4096 (result 0) closes the screen,
 * 4100 (result 1) and 4097 (non-timeout error) show a retry toast, and 4098 shows the timeout
 * toast.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;

import java.util.Map;

import org.json.JSONObject;

public class OnemallUserAddrActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "[YYSC-Addr]";

	private EditText etName;
	private EditText etAddr;
	private EditText etMobile;
	
	/**
	 * Taken from the "type" extra, default 0, and passed unchanged to the request params.
	 */
	private int businessType = 0;
	private int goodsRoundId;

	/**
	 * A new dialog is built on each submit; hideProgressBar dismisses only the most recent one.
	 */
	private AlertDialog progressDialog;
	private TextView tvProgressInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//get it from intent
		businessType = getIntent().getIntExtra("type", 0);
		goodsRoundId = getIntent().getIntExtra("goods_round_id", 0);

		setContentView(R.layout.layout_onemall_input_delivery_info);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_page_left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.tv_page_title);
		tvTitle.setText(R.string.str_onemall_addr_title);

		ImageButton btnSearch = (ImageButton) findViewById(R.id.btn_page_right);
		btnSearch.setVisibility(View.GONE);

		etName = (EditText) findViewById(R.id.et_yysc_delivery_name);
		etAddr = (EditText) findViewById(R.id.et_yysc_delivery_addr);
		etMobile = (EditText) findViewById(R.id.et_yysc_delivery_mobile);

		Button btnSubmit = (Button) findViewById(R.id.btn_yysc_delivery_submit);
		btnSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_yysc_delivery_submit) {
			// Fields are read at click time and sent as typed.
			String strName = etName.getText().toString();
			String strAddr = etAddr.getText().toString();
			String strMobile = etMobile.getText().toString();
			
			// The dialog is shown before the request is queued, so it is already up when any
			// callback fires.
			showProgressBar();
			submitUserAddress(strName, strMobile, strAddr);
			
			L.i(TAG, "Delivery addr:" + strName + "|" + strMobile + "|"
					+ strAddr);
		}else if(v.getId() == R.id.btn_page_left){
			finish();
		}
	}

	/**
	 * Takes name, mobile, address but hands them to the param builder as address, mobile, name;
	 * the round id goes as its decimal string.
	 */
	private void submitUserAddress(String strName, String strMobile,
			String strAddr) {
		String strOpenId = SharearnApplication.getInstance()
				.getSharedPreferences().getString("user_wechat_open_id", "");
		Map<String, String> reqParams = SharearnRequestUtils
				.getSubmitUserAddrParams(strOpenId, Integer.toString(goodsRoundId),
						strAddr, strMobile, strName, businessType);

		MyJSONObjectRequest userAddrRequest = new MyJSONObjectRequest(
				Request.Method.POST, "https://onemall.example/yiyuan.jsp",
				reqParams, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						L.i(TAG, "onResponse" + jsonObject.toString());
						int result = JSONUtil.getInt(jsonObject, "result");
						// Only result 0 posts the code that closes the screen; result 1 posts the
						// failure code.
						if (result == 0) {
							L.w(TAG, "should not come here");
							// submit succeeded
							Message msg = mHandler
									.obtainMessage(4096);
							msg.sendToTarget();
						} else if (result==1){
							L.w(TAG, "submit failed.");
							Message msg = mHandler
									.obtainMessage(4100);
							msg.sendToTarget();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						L.e(TAG, "onErrorResponse" + volleyError.toString());
						// Timeouts get their own code so the user sees the timeout text; any other
						// Volley error gets the generic failure text.
						if (volleyError instanceof TimeoutError) {
							// network timeout
							Message msg = mHandler
									.obtainMessage(4098);
							msg.sendToTarget();
						} else {
							Message msg = mHandler
									.obtainMessage(4097);
							msg.sendToTarget();
						}
					}
				});
		// Queued with an empty tag.
		SharearnApplication.getInstance().addToRequestQueue(userAddrRequest, "");
	}
	
	/**
	 * Created during construction on the main thread, so it runs on the main looper and may touch
	 * the dialog and show toasts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4096:
				hideProgressBar();
				finish();
				break;
			// A network error and a result of 1 show the same toast asking the user to submit
			// again.
			case 4097:
			case 4100:
				hideProgressBar();
				Toast.makeText(OnemallUserAddrActivity.this,
						"提交失败,请重新提交",
						Toast.LENGTH_SHORT).show();
				break;
			case 4098:
				hideProgressBar();
				Toast.makeText(OnemallUserAddrActivity.this,
						getString(R.string.error_network_timeout),
						Toast.LENGTH_SHORT).show();
				break;
			// Unknown codes are ignored and the dialog stays up.
			default:
				break;
			}
		}
	};

	private void showProgressBar() {
		L.i(TAG, "showProgressBar called in onCreate");
		View view = LayoutInflater.from(this).inflate(
				R.layout.layout_dialog_progressbar, null);
		tvProgressInfo = (TextView) view.findViewById(R.id.tv_progress_info);

		tvProgressInfo.setText(getString(R.string.tips_submit_progressing));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		progressDialog = builder.create();
		// The custom view is set after show(), once the dialog window exists, replacing the
		// default AlertDialog content.
		progressDialog.show();
		progressDialog.getWindow().setContentView(view);
		WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
		DisplayMetrics dm = this.getResources().getDisplayMetrics();

		lp.gravity = Gravity.CENTER;
		// Converts 260 dp to pixels; on a display with density 2.0 the dialog is 520 px wide.
		lp.width = (int) (dm.density * 260);

		progressDialog.getWindow().setAttributes(lp);
	}
	
	private void hideProgressBar() {
		// The null check covers a message that arrives before any dialog was built.
		if(progressDialog!=null)		progressDialog.dismiss();
	}
}
