/*
 * Shows one share task: its title, bonus amount and completion progress above a web view that
 * plays the task's video, with a pull-to-refresh list of recommended tasks below. The task arrives
 * as a parcelable extra in the launching intent, and again in onNewIntent. Each recommended row
 * opens another instance of this screen with that row's task and the same category.
 * Recommendations come from the server through the application's request queue and are paged by a
 * callback cursor that the server returns. Sharing goes through ShareToDialog, results come back
 * as messages to mHandler (which WXEntryActivity reaches through its static parentHandler), and
 * successful shares are counted per day in shared preferences to cap them.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evralix.sevideo.wxapi.WXEntryActivity;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.dialog.ShareToDialog;
import com.evralix.sharearn.model.ShareTaskBean;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDetailActivity extends Activity {

	private static final String TAG = "[SE-Detail]";

	@Bind(R.id.video_player)
	WebView wvContent;
	@Bind(R.id.tv_video_title)
	TextView tvVideoTitle;
	@Bind(R.id.tv_video_bonus)
	TextView tvVideoBonus;
	@Bind(R.id.progress_video_share)
	ProgressBar progressVideoShare;
	@Bind(R.id.tv_video_progress)
	TextView tvVideoProgress;
	@Bind(R.id.ptr_video_recommand)
	PullToRefreshListView ptrRecommands;
	
	/**
	 * First visible row index seen by the previous onScroll call, used to tell the scroll
	 * direction.
	 */
	private int ptrFirstVisible;
	private EarningTaskAdapter adapterEarningTask;
	/**
	 * Rows shown by the adapter; a pull-down replaces them and a pull-up appends to them in
	 * queryEarningTasks.
	 */
	private LinkedList<ShareTaskBean> dataEarningTask = new LinkedList<ShareTaskBean>();
	
	private ShareTaskBean taskBean;
	/**
	 * Sent with recommendation queries and passed on to screens opened from the list; 0 when the
	 * extra is missing.
	 */
	private int theCategory;
	/**
	 * Paging cursor: empty for a first page, then whatever the server last returned under
	 * callback, sent back on the next pull-up.
	 */
	private String callbackReturn = "";
	/**
	 * Bonus values are in hundredths, so dividing by 100 and formatting with two decimals turns
	 * 1234 into 12.34.
	 */
	private DecimalFormat df = new DecimalFormat("##0.00");
	/**
	 * Formats today's date as year-month-day, which serves as the preference key for the daily
	 * share counter.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private ShareToDialog shareToDialog;
	/**
	 * Read when the activity object is constructed, so the application instance must already exist
	 * by then.
	 */
	private SharedPreferences sePref = SharearnApplication.getInstance().getSharedPreferences();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		taskBean = getIntent().getParcelableExtra("TASK_BEAN");
		theCategory = getIntent().getIntExtra("CATEGORY", 0);
		// Set before the null check, so the most recently created screen receives share results;
		// onDestroy clears it only if no later screen replaced it.
		WXEntryActivity.parentHandler = mHandler;

		// Without a task the screen finishes before any layout is inflated or views are bound.
		if (taskBean == null) {
			finish();
			return;
		}

		setContentView(R.layout.layout_activity_task_detail);
		// Fills the bound view fields and button handlers; everything below depends on them.
		ButterKnife.bind(this);

		adapterEarningTask = new EarningTaskAdapter(this);
		ptrRecommands.getRefreshableView().setAdapter(adapterEarningTask);

		ptrRecommands
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					// Pull-down passes 0, which restarts paging and replaces the list; pull-up
					// passes 1, which appends the next page.
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						L.i(TAG, "onPullDownToRefresh ...");
						queryEarningTasks(0);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						L.i(TAG, "onPullUpToRefresh ...");
						queryEarningTasks(1);
					}
				});
		ptrRecommands.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				L.i(TAG, "onScroll" + firstVisibleItem + "-" + visibleItemCount
						+ "-" + totalItemCount);

				// Moving further down the list shows the load label, and moving back up shows the
				// refresh label; an unchanged index keeps the current label.
				if (firstVisibleItem > ptrFirstVisible) {
					ptrRecommands.getLoadingLayoutProxy().setPullLabel(
							getResources().getString(
									R.string.str_pullup_load));
				} else if (firstVisibleItem < ptrFirstVisible) {
					ptrRecommands.getLoadingLayoutProxy().setPullLabel(
							getResources().getString(
									R.string.str_pullup_refresh));
				}
				ptrFirstVisible = firstVisibleItem;
			}
		});

		tvVideoTitle.setText(taskBean.getmTitle());
		// Bonus 500 displays as ¥5.00.
		tvVideoBonus.setText("¥" + df.format(taskBean.getmBonus() / 100.0f));
		// Completed share of the bonus as a whole percent truncated by the cast: 125 of 500 gives
		// 25, used by both the bar and the text.
		int percent = (int) (taskBean.getmBonusComplete()*1.0 / taskBean.getmBonus()*100.0);
		progressVideoShare.setProgress(percent);
		StringBuffer sb = new StringBuffer(getResources().getString(
				R.string.str_progress_prefix));
		sb.append(percent).append(
				getResources().getString(R.string.str_progress_percent));
		tvVideoProgress.setText(sb.toString());

		wvContent.getSettings().setJavaScriptEnabled(true);     
        wvContent.setWebChromeClient(new WebChromeClient());
		wvContent.getSettings().setAllowFileAccess(false);
		// Only http or https video URLs are loaded; any other value leaves the web view empty.
		if (isWebUrl(taskBean.getmUrlVideo())) {
			wvContent.loadUrl(taskBean.getmUrlVideo());
		}
	}

	/**
	 * Parses the URL and accepts only an http or https scheme, ignoring case; null, relative URLs
	 * and other schemes return false.
	 */
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Reuses this instance for a new task. It redraws the header and reloads the web view, and
	 * unlike onCreate it also installs MyWebViewClient. A missing task finishes the screen. The
	 * old recommendation rows remain until the next refresh.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		taskBean = intent.getParcelableExtra("TASK_BEAN");
		theCategory = intent.getIntExtra("CATEGORY", 0);
		if (taskBean == null) {
			finish();
			return;
		}
		tvVideoTitle.setText(taskBean.getmTitle());
		tvVideoBonus.setText("¥" + df.format(taskBean.getmBonus() / 100.0f));
		int percent = (int) (taskBean.getmBonusComplete()*1.0 / taskBean.getmBonus()*100.0);
		progressVideoShare.setProgress(percent);
		StringBuffer sb = new StringBuffer(getResources().getString(
				R.string.str_progress_prefix));
		sb.append(percent).append(
				getResources().getString(R.string.str_progress_percent));
		tvVideoProgress.setText(sb.toString());

		WebSettings webSettings = wvContent.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(false);
		wvContent.setWebViewClient(new MyWebViewClient());
		if (isWebUrl(taskBean.getmUrlVideo())) {
			wvContent.loadUrl(taskBean.getmUrlVideo());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Puts the list into its refreshing state every time the screen comes to the foreground.
		ptrRecommands.setRefreshing();
		// Keeps the web view's processing in step with the activity lifecycle.
		wvContent.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wvContent.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WeChat result target is released unless a later screen has taken it over.
		if (WXEntryActivity.parentHandler == mHandler) {
			WXEntryActivity.parentHandler = null;
		}
		// Needed because onCreate can finish early without binding views, leaving this null.
		if (wvContent != null) {
			wvContent.destroy();
		}
	}

	/**
	 * Posts a recommendation query for the current category with the user's stored open id, which
	 * is empty if none is stored. Direction 0 empties the cursor first so the server starts from a
	 * first page, and 1 sends the cursor from the last response. Both the success and error
	 * listeners end the pull-to-refresh state.
	 */
	private void queryEarningTasks(final int direction) {
		if (direction == 0) {
			callbackReturn = "";
		}

		String strOpenId = SharearnApplication.getInstance()
				.getSharedPreferences()
				.getString("user_wechat_open_id", "");
		Map<String, String> reqParams = SharearnRequestUtils.getRecommendParams(
				strOpenId, theCategory, callbackReturn, 1);
		MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Method.POST,
				"https://server.example/news.jsp", reqParams,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObj) {

						// parse datas;
						JSONObject configObj = JSONUtil.getJSON(jsonObj,
								"config");
						// Each response also carries app configuration, which is applied before
						// the list data.
						MyConfig.getInstance().updateConfig(configObj);

						// Stored for the next pull-up even when the response has no data array.
						callbackReturn = JSONUtil.getString(jsonObj, "callback");
						JSONArray dataArray = JSONUtil.getJSONArray(jsonObj,
								"data");

						L.i(TAG, "onResponse : category-" + theCategory
								+ " count:" + (dataArray == null ? 0 : dataArray.length()));
						if (dataArray != null) {
							// Rows are cleared only after a data array arrives, so a refresh that
							// fails or lacks data keeps the old rows on screen.
							if (direction == 0) {
								dataEarningTask.clear();
							}
							for (int i = 0; i < dataArray.length(); i++) {
								JSONObject obj = JSONUtil.getJSONByIndex(
										dataArray, i);
								int id = JSONUtil.getInt(obj, "id");
								String strTitle = JSONUtil.getString(obj,
										"title");
								String strSummary = JSONUtil.getString(obj,
										"summary");
								String strImgUrl = JSONUtil.getString(obj,
										"url_img");
								String strDetail = JSONUtil.getString(obj,
										"url_detail");
								String strEncoded = JSONUtil.getString(obj,
										"url_encoded");
								String strVideo = JSONUtil.getString(obj,
										"url_video");
								int nb = JSONUtil.getInt(obj, "nb");
								int nbComplete = JSONUtil.getInt(obj,
										"give_nb");

								ShareTaskBean bean = new ShareTaskBean(id,
										strTitle, strSummary, strImgUrl,
										strDetail, strEncoded, strVideo, nb,
										nbComplete);
								dataEarningTask.add(bean);
							}
						}

						L.i(TAG, "data size:" + dataEarningTask.size());
						// Runs even without data so the list redraws and the refresh state ends.
						adapterEarningTask.notifyDataSetChanged();
						ptrRecommands.onRefreshComplete();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						L.e(TAG, "onErrorResponse" + volleyError.toString());
						// Timeouts get their own message, and every other failure shows the
						// generic server error.
						if (volleyError instanceof TimeoutError) {
							Toast.makeText(
									TaskDetailActivity.this,
									TaskDetailActivity.this
											.getString(R.string.error_network_timeout),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									TaskDetailActivity.this,
									TaskDetailActivity.this
											.getString(R.string.error_network_server_error),
									Toast.LENGTH_SHORT).show();
						}
						ptrRecommands.onRefreshComplete();
					}
				});
		// Queued on the application's shared request queue with an empty tag.
		SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
	}

	/**
	 * Allows sharing while today's stored count is at most 10, so a count of 10 still passes and
	 * 11 blocks.
	 */
	private boolean isGoodToShare() {
		String strKeyToday = sdf.format(new Date(System.currentTimeMillis()));
		return sePref.getInt(strKeyToday, 0) <= 10;
	}

	/**
	 * Increments today's counter, and commit writes it before returning. Only the success case in
	 * mHandler calls this.
	 */
	private void countTodayShare() {
		String strKeyToday = sdf.format(new Date(System.currentTimeMillis()));
		int countToday = sePref.getInt(strKeyToday, 0);
		countToday++;
		sePref.edit().putInt(strKeyToday, countToday).commit();
	}

	@OnClick(R.id.btn_page_back)
	public void onPageBack() {
		finish();
	}

	@OnClick(R.id.btn_video_share)
	public void onBtnVideoShare() {
		// The dialog is created once and reused until a successful share discards it. The current
		// task is pushed in before each show, so a task swapped in by onNewIntent is the one
		// shared.
		if (isGoodToShare()) {
			if (shareToDialog == null) {
				shareToDialog = new ShareToDialog(this, mHandler);
			}
			shareToDialog.updateTaskBean(taskBean);
			shareToDialog.show();
		} else {
			Toast.makeText(this, getString(R.string.tips_today_limited),
					Toast.LENGTH_SHORT).show();
		}
	}

	private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isWebUrl(url)) {
                view.loadUrl(url);
            }
            return true;
        }
	}

	/**
	 * Holds one row's views, bound once when the row is inflated and stored in the row's tag for
	 * reuse.
	 */
	static class ViewHolder {
		@Bind(R.id.img_video_rec_thumb)
		NetworkImageView imgTaskThumb;
		@Bind(R.id.tv_video_rec_title)
		TextView tvTaskTitle;
		@Bind(R.id.tv_video_rec_bonus)
		TextView tvTaskBonus;
		@Bind(R.id.tv_video_rec_progress)
		TextView tvTaskProgress;
		@Bind(R.id.progress_video_rec)
		ProgressBar progressBar;

		public ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}

	private class EarningTaskAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		public EarningTaskAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataEarningTask.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index, not the bean; code needing the task reads dataEarningTask.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row already carries its holder as tag, while a new row is inflated and
			// tagged once.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(
						R.layout.layout_item_video_recommand, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}

			// Replaced on every bind so that a recycled row opens the task now at its position,
			// starting another detail screen with the same category.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intentDetail = new Intent(TaskDetailActivity.this,
							TaskDetailActivity.class);
					intentDetail.putExtra("TASK_BEAN",
							dataEarningTask.get(position));
					intentDetail.putExtra("CATEGORY", theCategory);
					TaskDetailActivity.this.startActivity(intentDetail);
				}
			});
			ShareTaskBean bean = dataEarningTask.get(position);
			viewHolder.tvTaskBonus
					.setText("¥" + df.format(bean.getmBonus() / 100.0));
			viewHolder.imgTaskThumb.setImageUrl(bean.getmThumb(),
					SharearnApplication.getInstance().getVolleyImageLoader());
			viewHolder.tvTaskTitle.setText(bean.getmTitle());
			int percent = (int) (bean.getmBonusComplete()*1.0 / bean.getmBonus()*100.0);
			viewHolder.progressBar
					.setProgress(percent);
			StringBuffer sb = new StringBuffer(getResources().getString(
					R.string.str_progress_prefix));
			sb.append(percent).append(
					getResources()
							.getString(R.string.str_progress_percent));
			viewHolder.tvTaskProgress.setText(sb.toString());

			return convertView;
		}
	}
	
	/**
	 * Receives share results: 8448 on success, 8449 on failure.
	 */
	private Handler mHandler = new Handler() {
		// A success closes and drops the dialog, so the next share builds a new one, and adds one
		// to today's count. A failure only shows a toast and leaves the dialog open. Other codes
		// are ignored.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 8448:
				if (shareToDialog != null) {
					shareToDialog.cancel();
					shareToDialog = null;
				}
				countTodayShare();
				Toast.makeText(TaskDetailActivity.this, "分享成功",
						Toast.LENGTH_SHORT).show();
				break;

			case 8449:
				Toast.makeText(TaskDetailActivity.this, "分享失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
}
