/*
 * Shows one category of share tasks in a pull-to-refresh grid and loads them with POST requests.
 * Pulling down calls queryEarningTasks(0), which clears the paging cursor and replaces the list.
 * Pulling up calls it with 1, which sends the cursor from the previous response and appends the
 * results. Parsed tasks go into dataEarningTask, which the adapter reads, and tapping a cell opens
 * TaskDetailActivity. onResume makes mHandler the static WXEntryActivity.parentHandler and starts
 * a refresh after 100 ms. mHandler's messages close the share dialog, show a toast and, on
 * success, add to a per-day share count kept in shared preferences.
 */
package com.evralix.sharearn.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.evralix.sevideo.wxapi.WXEntryActivity;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.activity.TaskDetailActivity;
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

public class EarningContentFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "[SE-EarnContentFrag]";

    private PullToRefreshGridView ptrEarningTask;
    private EarningTaskAdapter adapterEarningTask;
    /**
     * Read from the arguments in onCreateView. It is sent with every query and passed to the
     * detail screen.
     */
    private int mCategory;
    /**
     * The first visible index from the previous onScroll call, compared with the next one to tell
     * which way the grid is moving.
     */
    private int ptrFirstVisible;
    /**
     * The adapter's only data source. Volley callbacks change it on the main thread: it is cleared
     * on a pull-down response that carries data, appended to in each response, and cleared in
     * onDestroy.
     */
    private LinkedList<ShareTaskBean> dataEarningTask = new LinkedList<ShareTaskBean>();
    /**
     * The paging cursor: the "callback" value from the last response, sent with the next query. A
     * pull-down resets it to an empty string before the request is built.
     */
    private String callbackReturn = "";
    private DecimalFormat df = new DecimalFormat("##0.00");
    /**
     * Lower-case yyyy gives the calendar year, so each calendar day in the default time zone gets
     * its own preference key.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SharedPreferences sePref = SharearnApplication.getInstance().getSharedPreferences();
    private ShareToDialog shareToDialog;
    private String strOpenId;

    /**
     * Keeps the category in the arguments Bundle, which Android restores when it recreates the
     * fragment.
     */
    public static EarningContentFragment newInstance(int category) {
        EarningContentFragment newFragment = new EarningContentFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("CATEGORY", category);
        newFragment.setArguments(bundle);

        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView...");

        // Defaults to 0 when no category was supplied.
        mCategory = getArguments().getInt("CATEGORY",0);

        View view = inflater.inflate(R.layout.layout_fragment_earning_content, container, false);

        ptrEarningTask = (PullToRefreshGridView)view.findViewById(R.id.ptr_task_content);
        adapterEarningTask = new EarningTaskAdapter(getContext());
        ptrEarningTask.getRefreshableView().setAdapter(adapterEarningTask);
        // OnRefreshListener2 gives each pull direction its own callback, so the pull direction
        // selects the query direction.
        ptrEarningTask.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                L.i(TAG, "onPullDownToRefresh ...");
                EarningContentFragment.this.queryEarningTasks(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                L.i(TAG, "onPullUpToRefresh ...");
                EarningContentFragment.this.queryEarningTasks(1);
            }
        });
        ptrEarningTask.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                L.i(TAG, "onScroll" + firstVisibleItem + "-" + visibleItemCount + "-" + totalItemCount);

                // Changes only the pull label. For example, if the first visible index moves from
                // 3 to 5, the load-more text is shown; from 5 to 3, the refresh text is shown;
                // when the index is unchanged, the label stays as it is.
                if (firstVisibleItem > ptrFirstVisible) {
                    ptrEarningTask.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_load));
                } else if (firstVisibleItem < ptrFirstVisible) {
                    ptrEarningTask.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_refresh));
                }
                ptrFirstVisible = firstVisibleItem;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        L.i(TAG, "Category:" + mCategory + " onResume...");
        // WXEntryActivity sends share results through this static field, so the fragment resumed
        // most recently receives them.
        WXEntryActivity.parentHandler = mHandler;

        super.onResume();
        // Puts the grid into its refreshing state 100 ms after each resume.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have left its activity within the 100 ms.
                if (!isAdded()) {
                    return;
                }
                EarningContentFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ptrEarningTask.setRefreshing();
                    }
                });
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is emptied here. The static handler field below is cleared only if it still
        // points at this fragment's handler.
        dataEarningTask.clear();
        // The WeChat result target is released unless another screen has taken it over.
        if (WXEntryActivity.parentHandler == mHandler) {
            WXEntryActivity.parentHandler = null;
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Holds the three views of one grid cell. It is stored in the cell's tag, so a recycled cell
     * skips the view lookups.
     */
    static class ViewHolder {
        @Bind(R.id.img_task_thumb) NetworkImageView imgTaskThumb;
        @Bind(R.id.tv_video_task_title) TextView tvTaskTitle;
        @Bind(R.id.tv_video_task_detail) TextView tvTaskDetail;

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

        /**
         * Returns the position index itself, not the ShareTaskBean.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            L.i(TAG, "getView for position:" + position);
            ViewHolder holder;

            // A recycled cell already carries its holder in the tag, and a new cell gets one when
            // it is inflated.
            if (view != null) {
                holder = (ViewHolder)view.getTag();
            } else {
                view = inflater.inflate(R.layout.layout_griditem_video, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

            ShareTaskBean bean = dataEarningTask.get(position);

            // The default resource is shown while the cell has no downloaded bitmap. Loading goes
            // through the application's shared Volley ImageLoader.
            holder.imgTaskThumb.setDefaultImageResId(R.mipmap.img_video_default);
            holder.imgTaskThumb.setImageUrl(bean.getmThumb(), SharearnApplication.getInstance().getVolleyImageLoader());
            holder.tvTaskTitle.setText(bean.getmTitle());
            holder.tvTaskDetail.setText(bean.getmSummary());

            // A new listener is set on every bind, so the captured position matches this binding.
            // The bean itself is read from the list at click time.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentDetail = new Intent(getContext(), TaskDetailActivity.class);
                    // putExtra accepts the bean only as a Serializable or Parcelable value.
                    intentDetail.putExtra("TASK_BEAN", dataEarningTask.get(position));
                    intentDetail.putExtra("CATEGORY", mCategory);
                    startActivity(intentDetail);
                }
            });

            return view;
        }
    }

    /**
     * Created as a field, so it is bound to the Looper of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 8448 closes and drops any open share dialog, adds one to today's share count and
                // shows the success toast.
                case 8448:
                    if (shareToDialog != null) {
                        shareToDialog.cancel();
                        shareToDialog = null;
                    }
                    countTodayShare();
                    showToast("分享成功");
                    break;

                // 8449 closes the dialog and shows the failure toast without counting.
                case 8449:
                    if (shareToDialog != null) {
                        shareToDialog.cancel();
                        shareToDialog = null;
                    }
                    showToast("分享失败");
                    break;
                // 8450 closes the dialog and shows the cancel toast without counting.
                case 8450:
                    if (shareToDialog != null) {
                        shareToDialog.cancel();
                        shareToDialog = null;
                    }
                    showToast("取消分享");
                    break;
            }
        }
    };

    /**
     * Today's count is 0 when today's key is absent. The method returns true while the count is at
     * most 10: a count of 10 gives true and 11 gives false. A new day uses a new key, so the count
     * starts again from 0.
     */
    private boolean isGoodToShare() {
        //注意：yyyy必须小写，YYYY是指基于周，类似于yyyy-ww-dd
        String strKeyToday = sdf.format(new Date(System.currentTimeMillis()));

        int countToday = sePref.getInt(strKeyToday, 0);

        return (countToday <= 10);
    }

    /**
     * Reads today's count, adds one and writes it back. commit writes synchronously on the calling
     * thread, and its boolean result is not checked.
     */
    private void countTodayShare() {
        //注意：yyyy必须小写，YYYY是指基于周，类似于yyyy-ww-dd
        String strKeyToday = sdf.format(new Date(System.currentTimeMillis()));

        int countToday = sePref.getInt(strKeyToday, 0);
        ++countToday;

        sePref.edit().putInt(strKeyToday, countToday).commit();
    }

    private void showToast(String toast) {
        Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * A direction of 0 starts over from the first page. Any other value continues from
     * callbackReturn and appends.
     */
    private void queryEarningTasks(final int direction) {
        if (direction == 0) {
            callbackReturn = "";
        }

        // Read again for every query, so a newly stored open id applies from the next request.
        strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");

        Map<String, String> reqParams = SharearnRequestUtils.getRecommendParams(strOpenId, mCategory, callbackReturn, 1);
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://news.shareapp.example/news.jsp",
                reqParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                // The server's config object is passed to MyConfig before the task list is parsed.
                JSONObject configObj = JSONUtil.getJSON(jsonObj, "config");
                MyConfig.getInstance().updateConfig(configObj);

                // The new cursor is stored even when the response has no data array.
                callbackReturn = JSONUtil.getString(jsonObj, "callback");
                JSONArray dataArray = JSONUtil.getJSONArray(jsonObj, "data");

                L.i(TAG, "onResponse : category-" + mCategory + " count:" + (dataArray != null ? dataArray.length() : 0));
                // A missing data array leaves the list as it was, including on a pull-down, but
                // the refresh indicator is still ended below.
                if (dataArray != null) {
                    // The list is cleared only once a response with data arrives, so a failed
                    // refresh keeps the old items.
                    if (direction == 0) {
                        dataEarningTask.clear();
                    }
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = JSONUtil.getJSONByIndex(dataArray, i);
                        int id = JSONUtil.getInt(obj, "id");
                        String strTitle = JSONUtil.getString(obj, "title");
                        String strSummary = JSONUtil.getString(obj, "summary");
                        String strImgUrl = JSONUtil.getString(obj, "url_img");
                        String strDetail = JSONUtil.getString(obj, "url_detail");
                        String strEncoded = JSONUtil.getString(obj, "url_encoded");
                        String strVideo = JSONUtil.getString(obj, "url_video");
                        int nb = JSONUtil.getInt(obj, "nb");
                        int nbComplete = JSONUtil.getInt(obj, "give_nb");

                        ShareTaskBean bean = new ShareTaskBean(id, strTitle, strSummary,
                                strImgUrl, strDetail, strEncoded, strVideo, nb, nbComplete);
                        dataEarningTask.add(bean);
                    }
                }
                L.i(TAG, "data size:" + dataEarningTask.size());

                // Redraws the grid from the updated list, then ends the pull indicator.
                adapterEarningTask.notifyDataSetChanged();
                ptrEarningTask.onRefreshComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                L.e(TAG, "onErrorResponse" + volleyError.toString());
                // getString and getContext need the fragment to be attached, so after detachment
                // the toast and the indicator reset are skipped.
                if (EarningContentFragment.this.isAdded()) {
                    // A timeout shows the timeout message, and every other Volley error shows the
                    // server-error message.
                    if (volleyError instanceof TimeoutError) {
                        Toast.makeText(getContext(), getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                    }
                    ptrEarningTask.onRefreshComplete();
                }
            }
        });
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }
}
