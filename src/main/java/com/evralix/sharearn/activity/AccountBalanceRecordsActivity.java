/*
 * Shows a paged list of the user's balance records for one of three balance types (total, today's,
 * yesterday's), above the current total balance. The type comes from the "balance_type" intent
 * extra. Pull-down and pull-up gestures both call queryAccountBalanceRecords, which POSTs the
 * user's WeChat open id, the paging cursor and the type. Its response handler parses records into
 * dataRecords, which the inner adapter renders. The cursor callbackReturn is shared state: a
 * pull-down resets it to empty, and every parsed response overwrites it with the server's "cp"
 * value, so the next pull-up continues after the last page.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.model.AccountRecordBean;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountBalanceRecordsActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "[SE-Records]";


	private AccountRecordsAdapter adapterRecords;
	private PullToRefreshListView ptrRecords;

	/**
	 * Backing list for the adapter; pull-down responses clear it, pull-up responses append to it.
	 */
	private List<AccountRecordBean> dataRecords = new ArrayList<AccountRecordBean>();

	/**
	 * Paging cursor sent with each query; empty means start from the first page.
	 */
	private String callbackReturn = "";

	/**
	 * Also indexes titles, so it must be 0, 1 or 2, and it is sent to the server as the record
	 * type.
	 */
	private int balanceType = 0;//0: total; 1: today's; 2: yesterday's

	private int[] titles = new int[]{R.string.str_account_records_title, R.string.str_account_records_today, R.string.str_account_records_yesterday};

	//format for money
	private DecimalFormat df = new DecimalFormat("##0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//first, get the balance type.
		balanceType = getIntent().getIntExtra("balance_type", 0);

		setContentView(R.layout.layout_activity_account_records);

		//page title
		TextView tvPageTitle = (TextView) findViewById(R.id.tv_page_title);
		// balanceType picks the title; a missing extra defaults to 0, the total-records title.
		tvPageTitle.setText(titles[balanceType]);
		//left back button
		ImageButton btnPageLeft = (ImageButton) findViewById(R.id.btn_page_left);
		btnPageLeft.setVisibility(View.VISIBLE);
		btnPageLeft.setOnClickListener(this);

		//current balance: total
		TextView tvUserBalance = (TextView) findViewById(R.id.tv_balance_total);
		// user_balance_nb is held in hundredths: dividing by 100.0F and formatting with two
		// decimals turns 1250 into 12.50 and 5 into 0.05. The value is read once here and is not
		// refreshed by the record queries.
		tvUserBalance.setText(df.format(MyConfig.getInstance().user_balance_nb / 100.0F));

		//get pull-to-refresh list view
		ptrRecords = (PullToRefreshListView) findViewById(R.id.ptr_account_balance_records);
		//set pull down action
		ptrRecords.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i(TAG, "onPullDownToRefresh ...");

				//once down, data from beginning
				queryAccountBalanceRecords(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i(TAG, "onPullUpToRefresh ...");

				//once up, data from callback
				queryAccountBalanceRecords(1);
			}
		});


		//set adapter for list view
		adapterRecords = new AccountRecordsAdapter(this);
		// The adapter goes on the list view that the pull-to-refresh widget wraps, not on the
		// widget itself.
		ptrRecords.getRefreshableView().setAdapter(adapterRecords);

	}

	@Override
	protected void onResume() {
		// The setRefreshing() call below triggers the refresh listener, so records reload each
		// time the screen returns to the foreground, not only on first launch.
		super.onResume();

		//refresh list
		ptrRecords.setRefreshing();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_page_left: {
				this.finish();
			}
			break;
		}
	}

	//query the account balance records
	private void queryAccountBalanceRecords(int direction) {
		//if:pull down, refresh from the beginning
		if (direction == 0) {
			// Dropping the cursor makes the server return the first page; the old rows stay on
			// screen until the response arrives.
			callbackReturn = "";
		}

		String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
		// A user without a bound WeChat account sends an empty open id; the request is still made.
		Map<String, String> reqParams = SharearnRequestUtils.getQueryAccountRecordsParams(strOpenId, callbackReturn, balanceType);

		// Volley delivers both listeners on the main thread, so they may touch the adapter and
		// views directly.
		MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://news.service.example/news.jsp", reqParams, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				L.i(TAG, "onResponse" + jsonObject.toString());

				// Clearing here rather than before sending keeps the previous rows visible during
				// the request, and a failed refresh leaves them untouched.
				if (direction == 0) {
					dataRecords.clear();
				}
				// fill list with data
				fillAccountRecordsList(jsonObject.toString());

				adapterRecords.notifyDataSetChanged();

				// Called on success and on error, so the refresh indicator stops either way.
				ptrRecords.onRefreshComplete();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				L.e(TAG, "onErrorResponse" + volleyError.toString());

				// Timeouts get their own message; any other Volley error shows a generic server
				// error.
				if (volleyError instanceof TimeoutError) {
					Toast.makeText(AccountBalanceRecordsActivity.this, getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AccountBalanceRecordsActivity.this, getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
				}

				ptrRecords.onRefreshComplete();
			}
		});

		// The request is queued with an empty string as its tag.
		SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
	}

	// fill list with data
	private void fillAccountRecordsList(String result) {
		if (result != null) {
			L.i(TAG, result);

			// The cursor is replaced by whatever "cp" holds in every response, before the records
			// are read, so a response without records still moves the paging position.
			JSONObject jsonData = JSONUtil.getJSON(result);
			//get callback return
			callbackReturn = JSONUtil.getString(jsonData, "cp");

			try {
				JSONArray jsonRecords = JSONUtil.getJSONArray(jsonData, "data");
				if (jsonRecords != null) {
					//fill the records list
					synchronized (dataRecords) {
						// Each element becomes one bean: desc is the title, money an amount in
						// hundredths, date a display string; beans are appended in server order.
						for (int i = 0; i < jsonRecords.length(); i++) {
							JSONObject jsonObj = JSONUtil.getJSONByIndex(jsonRecords, i);
							String strTitle = JSONUtil.getString(jsonObj, "desc");
							int bonus = JSONUtil.getInt(jsonObj, "money");
							String timestamp = JSONUtil.getString(jsonObj, "date");

							AccountRecordBean record = new AccountRecordBean(strTitle, bonus, timestamp);
							dataRecords.add(record);
						}
					}
				}
			} catch (Exception e) {
				// Any parsing failure is only logged; rows added before the failure stay in the
				// list.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Renders dataRecords by position, reusing recycled row views; item and id are simply the
	 * position.
	 */
	private class AccountRecordsAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater;

		public AccountRecordsAdapter(Context context) {
			this.mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return dataRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is offered.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_item_account_record, null);
			}

			TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_record_title);
			TextView tvEarning = (TextView) convertView.findViewById(R.id.tv_record_earning);
			TextView tvTimeStamp = (TextView) convertView.findViewById(R.id.tv_record_ts);

			AccountRecordBean record = dataRecords.get(position);

			tvTitle.setText(record.getmTitle());

			tvTimeStamp.setText(record.getmTimestamp());

			// A bonus of 1250 becomes "12.50元".
			String strMoney = df.format((float) record.getmBonus() / 100) + "元";

			SpannableString spanText = new SpannableString(strMoney);
			// Both spans end one character before the end, so the digits ("12.50" in that example)
			// are drawn at 20dp and in orange, while the trailing 元 keeps the layout's style.
			spanText.setSpan(new AbsoluteSizeSpan(20, true), 0, strMoney.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_normal)), 0, strMoney.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			tvEarning.setText(spanText);
			return convertView;
		}
	}

}
