/*
 * Shows a pull-to-refresh list of the user's orders that have already been drawn, each with the
 * lucky code, the winner, the open time and the user's own codes. onCreateView wires the list, the
 * adapter and the listeners. A pull down reloads through queryOpenOrders(0), and a pull up fetches
 * more through queryOpenOrders(1). Each successful response writes into dataMyOpenOrders, which
 * the inner adapter reads directly. It also replaces callbackReturn, the token sent with the next
 * request. The scroll listener and the response handler share ptrFirstVisible to choose the pull
 * label.
 */
package com.evralix.sharearn.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.activity.GeneralWebviewActivity;
import com.evralix.sharearn.activity.OnemallProductPartiActivity;
import com.evralix.sharearn.dialog.OnemallLuckyNumberDialog;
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

public class OnemallAccountOpenFragment extends Fragment {

    private final String TAG = "[YYSC-OpenFrag]";

    /**
     * Shared by every instance and used only in getView to turn a row's open time into
     * year.month.day hour:minute:second text.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    // view
    private ViewGroup vgNoOrders;
    private PullToRefreshListView ptrMyOpenView;

    // data
    private LinkedList<OnemallUserOrderBean> dataMyOpenOrders;
    /**
     * Paging token copied from the "callback" field of the last successful response and sent with
     * the next request; a reload empties it first.
     */
    private String callbackReturn = "";
    /**
     * First visible row position seen at the last scroll event, compared against the next one to
     * tell which way the list moved.
     */
    private int ptrFirstVisible = 0;

    // adapter
    private MyOpenOrderAdapter adapterMyOpenOrders;

    /**
     * Formats the round number as a plain integer without grouping, so round 12 prints as "12".
     */
    private DecimalFormat df = new DecimalFormat("##0");

    /**
     * Arguments are an empty bundle, so the fragment needs no parameters from its caller.
     */
    public static OnemallAccountOpenFragment newInstance() {
        OnemallAccountOpenFragment newFragment = new OnemallAccountOpenFragment();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_onemall_account_page_open, container, false);

        // init UI
        vgNoOrders = (ViewGroup) view.findViewById(R.id.ll_yysc_no_goods);

        // init data structures
        dataMyOpenOrders = new LinkedList<>();

        // connect PTR & adapter
        ptrMyOpenView = (PullToRefreshListView) view.findViewById(R.id.ptr_yysc_myopens);
        // The adapter reads dataMyOpenOrders on each call, so the list must exist before the
        // adapter is attached, as it does here.
        adapterMyOpenOrders = new MyOpenOrderAdapter(getContext());
        ptrMyOpenView.getRefreshableView().setAdapter(adapterMyOpenOrders);
        adapterMyOpenOrders.notifyDataSetChanged();

        // set PTR listener
        ptrMyOpenView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull up keeps the current callbackReturn, so the server is asked for the page
                // after the last one received and rows are appended.
                queryOpenOrders(1);
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull down clears the token and, once the response succeeds, replaces every row.
                queryOpenOrders(0);
            }
        });

        ptrMyOpenView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                L.i(TAG, "onScroll" + firstVisibleItem + "-" + visibleItemCount + "-" + totalItemCount);
                // If the first visible row grew, for example from 3 to 5, the user scrolled down
                // and the label says pulling loads more. If it shrank, the label says pulling
                // refreshes. An unchanged position leaves the label as it is.
                if (firstVisibleItem > ptrFirstVisible) {
                    ptrMyOpenView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_load));
                } else if (firstVisibleItem < ptrFirstVisible) {
                    ptrMyOpenView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_refresh));
                }
                ptrFirstVisible = firstVisibleItem;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume puts the list into its refreshing state; through the refresh listener set in
        // onCreateView this runs a query, so the list is fetched again whenever the fragment
        // returns.
        ptrMyOpenView.setRefreshing();
    }

    /**
     * Direction 0 sends an empty token and, on success, clears the list before adding rows; any
     * other value keeps the token and appends to the list.
     */
    private void queryOpenOrders(final int direction) {
        // request the user's opened orders; direction 0 reloads, 1 loads the next page
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
        if (direction == 0) {
            callbackReturn = "";
        }
        // The stored open id is sent together with the current token, which is empty on a reload.
        Map<String, String> reqParams = SharearnRequestUtils.getOnemallMyOpenParams(strOpenId, callbackReturn);
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://mall-api.example/yiyuan.jsp", reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        L.i(TAG, "onResponse" + jsonObject.toString());

                        int result = JSONUtil.getInt(jsonObject, "result");
                        // Only result 0 is parsed. Any other code leaves the rows and the token
                        // unchanged, but the code below still updates the empty view and ends the
                        // refresh.
                        if (result == 0) {
                            // 0: handle succeed
                            if (direction == 0) {
                                // Clearing waits for a successful response, so a failed reload
                                // keeps the old rows on screen.
                                dataMyOpenOrders.clear();
                            } else if (direction == 1) {
                                // nothing to do
                            }

                            // Replaced on every success, so the next pull up continues from where
                            // this page ended.
                            callbackReturn = JSONUtil.getString(jsonObject, "callback");
                            JSONArray dataArray = JSONUtil.getJSONArray(jsonObject, "data");

                            for (int i = 0; i < dataArray.length(); i ++) {
                                JSONObject data = JSONUtil.getJSONByIndex(dataArray, i);
                                String strGoodsName = JSONUtil.getString(data, "goods_name");
                                String urlGoodsDetail = JSONUtil.getString(data, "goods_detail");
                                String urlGoodsImg = JSONUtil.getString(data, "goods_img");
                                int goodsId = JSONUtil.getInt(data, "goods_id");
                                int goodsRoundId = JSONUtil.getInt(data, "goods_round_id");
                                int goodsRound = JSONUtil.getInt(data, "goods_round");
                                long goodsOpenTime = JSONUtil.getLong(data, "open_time");
                                String strLuckyNo = JSONUtil.getString(data, "lucky_code");
                                String strMyLuckyCodes = JSONUtil.getString(data, "my_lucky_code");
                                String strWinnerName = JSONUtil.getString(data, "lucky_wx_nickname");
                                String strWinnerHead = JSONUtil.getString(data, "lucky_wx_headimg");
                                int winnerPortion = JSONUtil.getInt(data, "lucky_total_bought");

                                OnemallUserOrderBean orderBean = new OnemallUserOrderBean(goodsId, strGoodsName, urlGoodsImg,
                                        urlGoodsDetail, goodsRoundId, goodsRound, 1);
                                orderBean.setOpenInfor(strLuckyNo, goodsOpenTime);
                                orderBean.setMyLuckyCodes(strMyLuckyCodes);
                                // The lucky code is stored twice, as the draw result and with the
                                // winner details, and the first owner argument is always an empty
                                // string.
                                orderBean.setOwnerInfor("", strWinnerName, strWinnerHead, strLuckyNo, winnerPortion);
                                // Rows keep the order of the server's data array, added after any
                                // rows already loaded.
                                dataMyOpenOrders.addLast(orderBean);
                            }
                        }

                        // The empty-state view shows exactly when there are no orders.
                        if (dataMyOpenOrders.size() > 0) {
                            vgNoOrders.setVisibility(View.GONE);
                        } else {
                            vgNoOrders.setVisibility(View.VISIBLE);
                        }
                        adapterMyOpenOrders.notifyDataSetChanged();
                        // Resyncs the position after the data changed, so the next onScroll
                        // compares against where the list is now and not where it was before the
                        // load.
                        ptrFirstVisible = ptrMyOpenView.getRefreshableView().getFirstVisiblePosition();
                        ptrMyOpenView.onRefreshComplete();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                L.e(TAG, "onErrorResponse" + volleyError.toString());
                // If the fragment is no longer attached, the handler returns before getString and
                // the Toast need a context, and the refresh is left unended.
                if (!isAdded()) {
                    return;
                }
                // A timeout gets its own message; every other Volley error shows the generic
                // server error.
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(getContext(), getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                }
                // An error leaves both the rows and the token unchanged, so a retried pull up asks
                // for the same page again.
                ptrMyOpenView.onRefreshComplete();
            }
        });
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

    /**
     * Row data comes straight from the fragment's dataMyOpenOrders, so notifyDataSetChanged must
     * follow each change to that list.
     */
    private class MyOpenOrderAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public MyOpenOrderAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataMyOpenOrders.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the boxed position, not the order bean, so callers of getItem receive an
            // Integer.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled rows are reused as they are, so every field and listener below is set again
            // on each bind to avoid showing another row's data.
            if (view == null) {
                view = inflater.inflate(R.layout.layout_onemall_item_open, null);
            }
            final OnemallUserOrderBean bean = dataMyOpenOrders.get(position);

            // Tapping the row opens the participation screen for this round, keyed by its
            // goods_round_id.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent partiIntent = new Intent(context, OnemallProductPartiActivity.class);
                    partiIntent.putExtra("goods_round_id", bean.getmGoodsRoundId());
                    startActivity(partiIntent);
                }
            });

            final NetworkImageView imgGoodsBig = (NetworkImageView) view.findViewById(R.id.img_yysc_goods_big);
            // The default image is shown until the goods image loaded from the URL below arrives.
            imgGoodsBig.setDefaultImageResId(R.mipmap.onemall_product_default);
            imgGoodsBig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent wvIntent = new Intent(context, GeneralWebviewActivity.class);
                    // Tapping the goods image opens the goods detail URL in the general web view.
                    wvIntent.putExtra("url_to_load", bean.getmUrlDetail());
                    startActivity(wvIntent);
                }
            });

            NetworkImageView imgWinnerHead = (NetworkImageView) view.findViewById(R.id.img_yysc_winner_head);
            TextView tvGoodsName = (TextView) view.findViewById(R.id.tv_yysc_goods_name);
            // For round 12 and a goods name X this prints "[12]期:X".
            tvGoodsName.setText("[" + df.format(bean.getmRound()) + "]期:" + bean.getmGoodsName());
            TextView tvWinnerTitle = (TextView) view.findViewById(R.id.tv_yysc_winner_goods);
            TextView tvWinnerPortion = (TextView) view.findViewById(R.id.tv_yysc_winner_portion);
            TextView tvLuckyNumber = (TextView) view.findViewById(R.id.tv_yysc_lucky_number);
            TextView tvGoodsTime = (TextView) view.findViewById(R.id.tv_yysc_goods_time);

            Button btnMyNumbers = (Button) view.findViewById(R.id.btn_yysc_goods_action);
            btnMyNumbers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a dialog built from the user's own codes for this round.
                    OnemallLuckyNumberDialog numberDialog = new OnemallLuckyNumberDialog(getContext(), bean.getmMyLuckyCodes());
                    numberDialog.show();
                }
            });

            imgWinnerHead.setImageUrl(bean.getmOwnerHead(), SharearnApplication.getInstance().getVolleyImageLoader());
            imgGoodsBig.setImageUrl(bean.getmUrlImg(), SharearnApplication.getInstance().getVolleyImageLoader());
            // The winner line repeats the round number, as in "[12期]得主:" followed by the winner's
            // nickname.
            tvWinnerTitle.setText("[" + df.format(bean.getmRound()) + "期]得主:" + bean.getmOwnerName());
            tvWinnerPortion.setText(Integer.toString(bean.getmOwnerPortion()));
            tvLuckyNumber.setText(bean.getmLuckyCode());
            // The open time is read as milliseconds since the epoch by java.sql.Date and formatted
            // with the shared pattern.
            tvGoodsTime.setText(sdf.format(new Date(bean.getmOpenTime())));

            return view;
        }
    }
}
