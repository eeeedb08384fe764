/*
 * Shows the past winning rounds of one goods item in a pull-to-refresh list that is fetched page
 * by page from a server. onCreate reads the goods id from the launching intent, wires the list's
 * pull and scroll listeners and starts a refresh. A pull from the top calls queryProductHistory
 * with 0, and a pull from the bottom calls it with HISTORY_TYPE_EARLY. Each reply's data entries
 * become OnemallUserOrderBean rows appended to dataWinnerHistory. The server's callback value is
 * kept in callbackReturn and sent with the next request so paging continues from there. The inner
 * adapter draws those rows and opens the participants page for a tapped round.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.model.OnemallUserOrderBean;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnemallWinnerHistoryActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "[YYSC-History]";

	private static final int HISTORY_TYPE_EARLY = 1;	//为什么没有HISTORY_TYPE_REFRESH呢?见queryProductHistory
	
	private PullToRefreshListView ptrWinnerHistory;
	private WinnerHistoryAdapter adapterWinnerHistory;
	/**
	 * Rows shown by the adapter, in server order; a successful pull-from-top reply clears them,
	 * and every successful reply appends to the end.
	 */
	private LinkedList<OnemallUserOrderBean> dataWinnerHistory;
	
	private MyJSONObjectRequest objRequest;
	private Map<String, String> reqParams;
	
	private int goodsId;
	/**
	 * Paging cursor returned by the server as "callback"; empty means start from the newest page,
	 * so a refresh clears it before asking.
	 */
	private String callbackReturn = "";
	/**
	 * First visible row at the last scroll callback, compared with the new value to tell scroll
	 * direction.
	 */
	private int ptrFirstVisible = 0;
	/**
	 * Formats the round number with no fraction and no grouping, so 12 prints as "12".
	 */
	private DecimalFormat df = new DecimalFormat("##0");
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intentIn = getIntent();
		// Defaults to 0 when the extra is missing; the value is sent unchanged in every history
		// request.
		goodsId = intentIn.getIntExtra("goods_id", 0);

		// set view
		setContentView(R.layout.layout_onemall_winner_history);

		TextView tvTitle = (TextView)findViewById(R.id.tv_page_title);
		tvTitle.setText(R.string.str_onemall_winner_history);

		ImageButton btnLeft = (ImageButton)findViewById(R.id.btn_page_left);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		
		ImageButton btnRight = (ImageButton)findViewById(R.id.btn_page_right);
		btnRight.setVisibility(View.GONE);
		
		ptrWinnerHistory = (PullToRefreshListView)findViewById(R.id.ptr_yysc_winner_history);
		dataWinnerHistory = new LinkedList<OnemallUserOrderBean>();
		adapterWinnerHistory = new WinnerHistoryAdapter(OnemallWinnerHistoryActivity.this);

		ptrWinnerHistory.getRefreshableView().setAdapter(adapterWinnerHistory);
		// Set a listener to be invoked when the list should be refreshed.
		ptrWinnerHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				queryProductHistory(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				queryProductHistory(HISTORY_TYPE_EARLY);
			}
		});
		ptrWinnerHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				L.i(TAG, "onScroll"+firstVisibleItem+"-"+visibleItemCount+"-"+totalItemCount);
				// Scrolling toward later rows (first visible 3 to 5) labels the pull as loading
				// more, scrolling back (5 to 3) labels it as refresh, and an equal value keeps the
				// current label.
				if (firstVisibleItem > ptrFirstVisible) {
					ptrWinnerHistory.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_load));
				} else if (firstVisibleItem < ptrFirstVisible) {
					ptrWinnerHistory.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_refresh));
				}
				ptrFirstVisible = firstVisibleItem;
			}
		});

		// Enters the refreshing state without a user gesture so the first page is fetched when the
		// screen opens.
		ptrWinnerHistory.setRefreshing();
	}

	/**
	 * Both kinds of query send the same type constant to the server and differ only in the cursor:
	 * type 0 empties it to restart from the newest page, while HISTORY_TYPE_EARLY keeps the cursor
	 * from the last reply to fetch the next page.
	 */
	private void queryProductHistory(final int type) {
		final SharedPreferences prefs = SharearnApplication.getInstance().getSharedPreferences();
		// An empty string is sent when no open id has been saved.
		final String strOpenId = prefs.getString("user_wechat_open_id", "");
		if (type == 0) {
			callbackReturn = "";
		}
		reqParams = SharearnRequestUtils.getOnemallProductHistoryParams(strOpenId, goodsId, HISTORY_TYPE_EARLY, callbackReturn);
		objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://onemall.example/yiyuan.jsp", reqParams, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				L.i(TAG, "onResponse"+jsonObject.toString());
				// result
				int result = JSONUtil.getInt(jsonObject, "result");
				// A nonzero result leaves the rows and the cursor untouched, but the adapter is
				// still notified and the refresh indicator still stops below.
				if (result == 0) {
					if (type == 0) {
						// Old rows are dropped only once a reply succeeds, so a failed refresh
						// keeps the previous list on screen.
						dataWinnerHistory.clear();
					} else if (type == HISTORY_TYPE_EARLY) {
					}
					// Saved before the rows are parsed so the next pull-up continues after this
					// page.
					callbackReturn = JSONUtil.getString(jsonObject, "callback");
					JSONArray dataArray = JSONUtil.getJSONArray(jsonObject, "data");
					for (int i=0; i<dataArray.length(); i++) {
						JSONObject data = JSONUtil.getJSONByIndex(dataArray, i);
						
						// This local goodsId shadows the activity field; each row takes the id
						// from its own entry.
						int goodsId = JSONUtil.getInt(data, "goods_id");
						String goodsName = JSONUtil.getString(data, "goods_name");
						int goodsRoundId = JSONUtil.getInt(data, "goods_round_id");
						int goodsRound = JSONUtil.getInt(data, "goods_round");
						
						String luckyNumber = JSONUtil.getString(data, "lucky_code");
						long openTime = JSONUtil.getLong(data, "open_time");

						String winnerHead = JSONUtil.getString(data, "lucky_wx_headimg");
						String winnerName = JSONUtil.getString(data, "lucky_wx_nickname");
						int winnerPortion = JSONUtil.getInt(data, "lucky_total_bought");
						// Empty strings and 1 fill the bean fields this list does not show; the
						// lucky code goes into both the open info and the owner info.
						OnemallUserOrderBean winnerBean = new OnemallUserOrderBean(goodsId, goodsName, "", "", goodsRoundId, goodsRound, 1);
						winnerBean.setOpenInfor(luckyNumber, openTime);
						winnerBean.setOwnerInfor("", winnerName, winnerHead, luckyNumber, winnerPortion);
						dataWinnerHistory.addLast(winnerBean);
					}
				}
				adapterWinnerHistory.notifyDataSetChanged();
				// Resets the scroll baseline after the contents change so the next onScroll
				// compares against the list's real position.
				ptrFirstVisible = ptrWinnerHistory.getRefreshableView().getFirstVisiblePosition();
				ptrWinnerHistory.onRefreshComplete();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				L.w(TAG, "onErrorResponse"+volleyError.toString());
				// On failure only the indicator stops; rows and cursor stay as they were, so the
				// same pull can be retried.
				ptrWinnerHistory.onRefreshComplete();
			}
		});
		SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_page_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * getCount reads the live list, so notifyDataSetChanged after each reply is enough to show new
	 * rows.
	 */
	private class WinnerHistoryAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		
		public WinnerHistoryAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataWinnerHistory.size();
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
			// Recycled views are reused as they are; every field below is rewritten, the click
			// listener included, so nothing from an earlier position remains.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_onemall_item_prize_owner, null);
			}

			final NetworkImageView imgHead = (NetworkImageView)convertView.findViewById(R.id.img_yysc_winner_head);
			final TextView tvWinnerTitle = (TextView)convertView.findViewById(R.id.tv_yysc_winner_goods);
			final TextView tvPortion = (TextView)convertView.findViewById(R.id.tv_yysc_winner_portion);
			final TextView tvTime = (TextView)convertView.findViewById(R.id.tv_yysc_goods_time);
			final TextView tvNumber = (TextView)convertView.findViewById(R.id.tv_yysc_lucky_number);
			
			final OnemallUserOrderBean bean = dataWinnerHistory.get(position);
			imgHead.setImageUrl(bean.getmOwnerHead(), SharearnApplication.getInstance().getVolleyImageLoader());
			// For round 12 the title reads "[12期]得主:" followed by the owner name.
			tvWinnerTitle.setText("["+df.format(bean.getmRound())+"期]得主:"+bean.getmOwnerName());
			tvPortion.setText(Integer.toString(bean.getmOwnerPortion()));
			// The open time is taken as milliseconds since the epoch and shown in the device's
			// default time zone.
			tvTime.setText(sdf.format(new Date(bean.getmOpenTime())));
			tvNumber.setText(bean.getmLuckyCode());
			
			// The bean is captured at each bind, so a tap opens the participants page for the
			// round this view currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentParti = new Intent(context, OnemallProductPartiActivity.class);
					intentParti.putExtra("goods_round_id", bean.getmGoodsRoundId());
					intentParti.putExtra("goods_round", bean.getmRound());
					context.startActivity(intentParti);
				}
			});

			return convertView;
		}

	}
}
