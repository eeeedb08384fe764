/*
 * Shows a paged list of buyers for one goods round, loaded from a JSON POST endpoint into a
 * pull-to-refresh list. Pulling down clears the server cursor and replaces the rows. Pulling up
 * sends the stored cursor so the next page is appended. Each response parses entries into beans in
 * the shared dataParticipates list, which the inner adapter reads directly. Tapping a row opens a
 * dialog with that buyer's lucky codes, and a scroll listener switches the pull label by scroll
 * direction.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.content.Context;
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
import com.evralix.sharearn.dialog.OnemallLuckyNumberDialog;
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

public class OnemallProductPartiActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "[SE-Participates]";

	/**
	 * Paging cursor from the server's "callback" field, sent with every query; an empty string
	 * asks for the first page.
	 */
	private String callbackReturn = "";
	/**
	 * First visible row from the previous scroll event, compared against the next one to tell
	 * scroll direction.
	 */
	private int ptrFirstVisible = 0;

	private MyJSONObjectRequest objRequest;
	private Map<String, String> reqParams;

	private PullToRefreshListView ptrParticipates;
	private ParticipatesAdapter adapterParticipates;
	private LinkedList<ParticipateBean> dataParticipates;
	
	private DecimalFormat df = new DecimalFormat("##0");
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");

	/**
	 * Round id sent as the query key; 0 when the intent carries no "goods_round_id" extra.
	 */
	private int goodsRoundId;
	private int goodsRound;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_onemall_participates);
	
		goodsRoundId = getIntent().getIntExtra("goods_round_id", 0);
		goodsRound = getIntent().getIntExtra("goods_round", 0);
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_page_title);
		tvTitle.setText(R.string.str_onemall_winner_current);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_page_left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		
		ImageButton btnSearch = (ImageButton) findViewById(R.id.btn_page_right);
		btnSearch.setVisibility(View.GONE);
		
		ptrParticipates = (PullToRefreshListView) findViewById(R.id.ptr_yysc_participates);
		// The list must exist before the adapter is attached, because getCount and getView read it
		// directly.
		dataParticipates = new LinkedList<ParticipateBean>();
		adapterParticipates = new ParticipatesAdapter(this);
		ptrParticipates.getRefreshableView().setAdapter(adapterParticipates);
		// Each callback passes a direction code to the query: 0 restarts from the first page, 1
		// fetches the page after the stored cursor.
		ptrParticipates.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				L.i(TAG, "onPullDownToRefresh callback="+callbackReturn);
				queryGoodsParticipates(0);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				L.i(TAG, "onPullUpToRefresh callback="+callbackReturn);
				queryGoodsParticipates(1);
			}
		});
		ptrParticipates.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				L.i(TAG, "onScroll"+firstVisibleItem+"-"+visibleItemCount+"-"+totalItemCount);
				// Label rule: if the first visible row goes from 3 to 5 the user scrolled down and
				// sees the load label; going from 5 to 3 shows the refresh label; an equal value
				// leaves the label unchanged.
				if(firstVisibleItem>ptrFirstVisible){
					ptrParticipates.getLoadingLayoutProxy().setPullLabel(
							getResources().getString(R.string.str_pullup_load));
				}
				else if(firstVisibleItem<ptrFirstVisible){
					ptrParticipates.getLoadingLayoutProxy().setPullLabel(
							getResources().getString(R.string.str_pullup_refresh));
				}
				ptrFirstVisible = firstVisibleItem;
			}
			
		});
		
		// Starts a refresh as the screen opens, so the first page loads through the pull-down
		// callback.
		ptrParticipates.setRefreshing();
	}


	/**
	 * Builds the request from the saved open id (empty if none), the round id and the cursor, then
	 * queues it; the listener updates the list on the main thread.
	 */
	private void queryGoodsParticipates(final int direction) {
		String strOpenId = SharearnApplication.getInstance()
				.getSharedPreferences().getString("user_wechat_open_id", "");
		
		// The cursor is cleared before the params are built, so a pull-down always asks for the
		// first page.
		if(direction==0)	callbackReturn = "";
		reqParams = SharearnRequestUtils.getOnemallProductParticipatesParams(
				strOpenId, goodsRoundId, callbackReturn);

		objRequest = new MyJSONObjectRequest(Request.Method.POST,
				"https://onemall.example/yiyuan.jsp", reqParams,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						L.i(TAG, "onResponse" + jsonObject.toString());
						int result = JSONUtil.getInt(jsonObject, "result");
						// Only result 0 changes the data; any other result leaves the rows and
						// cursor as they were but still ends the refresh below.
						if (result == 0) {
							// Rows are cleared only when the reply arrives, so the old list stays
							// visible while the request is pending.
							if (direction == 0)		dataParticipates.clear();
							else if(direction==1) {
								
							}
							
							// Stored for the next pull-up, which sends it back to get the
							// following page.
							callbackReturn = JSONUtil.getString(jsonObject, "callback");
							
							JSONArray dataArray = JSONUtil.getJSONArray(
									jsonObject, "data");
							for (int i = 0; i < dataArray.length(); i++) {
								JSONObject data = JSONUtil.getJSONByIndex(
										dataArray, i);
								
								JSONUtil.getInt(data, "goods_round_id");
								
								String name = JSONUtil.getString(data, "lucky_wx_nickname");
								int portion = JSONUtil
										.getInt(data, "total_bought");
								long timestamp = JSONUtil.getLong(data,
										"pay_time");
								String head = JSONUtil.getString(data,
										"lucky_wx_headimg");
								String area = JSONUtil.getString(data, "area");
								String ip = JSONUtil.getString(data, "ip");
								String numbers = JSONUtil.getString(data, "lucky_code");
								// With an empty area the row shows only the ip; with area "A" and
								// ip "B" it shows "A:B".
								if(area.equals(""))		area = ip;
								else					area = area + ":" + ip;
								ParticipateBean participateBean = new ParticipateBean(
										name, portion, timestamp, head, area,
										numbers);
								dataParticipates.addLast(participateBean);
							}
						}
						adapterParticipates.notifyDataSetChanged();
						
						// Re-syncs the direction tracker to the position after the reload, so the
						// next scroll compares against the new list.
						ptrFirstVisible = ptrParticipates.getRefreshableView().getFirstVisiblePosition();
						ptrParticipates.onRefreshComplete();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						L.w(TAG, "onErrorResponse" + volleyError.toString());
						// On failure the rows and cursor stay unchanged, so a later pull-up
						// requests the same page again.
						ptrParticipates.onRefreshComplete();
					}
				});
		SharearnApplication.getInstance().addToRequestQueue(objRequest);
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_page_left) {
			finish();
		}
	}
	
	private class ParticipatesAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		
		public ParticipatesAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataParticipates.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are reused and only a null view is inflated, so every field below is
			// reset on each bind.
			if (view == null) {
				view = inflater.inflate(
						R.layout.layout_onemall_item_participate, null);
			}
			final ParticipateBean bean = dataParticipates.get(position);
			
			// A new listener is set on every bind so a recycled row opens the codes of the bean it
			// now shows, not those of an earlier one.
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OnemallLuckyNumberDialog numberDialog = new OnemallLuckyNumberDialog(context, bean.mNumbers);
					numberDialog.show();
				}
				
			});
			
			NetworkImageView imgHead = (NetworkImageView) view
					.findViewById(R.id.img_yysc_participate_head);
			TextView tvName = (TextView) view
					.findViewById(R.id.tv_yysc_participate_name);
			TextView tvPortion = (TextView) view
					.findViewById(R.id.tv_yysc_participate_portion);
			TextView tvTime = (TextView) view
					.findViewById(R.id.tv_yysc_participate_time);
			TextView tvIp = (TextView) view
					.findViewById(R.id.tv_yysc_participate_ip);
			imgHead.setImageUrl(bean.mUrlHead, SharearnApplication
					.getInstance().getVolleyImageLoader());
			tvName.setText(bean.mName);
			tvPortion.setText(Integer.toString(bean.mPortion));
			// pay_time is read as epoch milliseconds and shown in the device time zone as
			// yyyy.MM.dd HH:mm.
			tvTime.setText(sdf.format(new Date(bean.mTimestamp)));
			tvIp.setText(bean.mAddr);
			return view;
		}
	}
	
	/**
	 * One buyer row, filled from a single entry of the response's "data" array.
	 */
	private class ParticipateBean {
		public String mName;
		public int mPortion;
		public long mTimestamp;
		public String mUrlHead;
		/**
		 * Either the bare ip or "area:ip", as built in the response listener.
		 */
		public String mAddr;
		/**
		 * The raw lucky_code string, passed unchanged to the number dialog.
		 */
		public String mNumbers;
		public int goodsRoundId;
		
		public ParticipateBean(String name, int portion, long timestamp,
				String head, String addr, String numbers) {
			mName = name;
			mPortion = portion;
			mTimestamp = timestamp;
			mUrlHead = head;
			mAddr = addr;
			mNumbers = numbers;
		}
	}

}
