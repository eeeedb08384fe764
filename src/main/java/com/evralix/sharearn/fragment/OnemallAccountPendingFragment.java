/*
 * Shows the signed-in user's pending orders in a pull-to-refresh list, loading them page by page
 * from a server over a POST request. Each pull-down, and each resume, resets the paging cursor and
 * replaces the list, and each pull-up sends the saved cursor and appends the next page. The
 * response handler fills a shared linked list and an inner adapter renders it on each notify. A
 * scroll listener tracks the first visible row to switch the pull label, and row buttons open a
 * web page or a dialog of the user's own codes.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.activity.GeneralWebviewActivity;
import com.evralix.sharearn.dialog.OnemallLuckyNumberDialog;
import com.evralix.sharearn.model.OnemallUserOrderBean;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnemallAccountPendingFragment extends Fragment {
    private final String TAG = "[YYSC-PendingFrag]";

    /**
     * Set up in onCreateView; the response listener also reads it to stop the spinner and resync
     * the scroll position.
     */
    private PullToRefreshListView ptrMyPendingView;
    private ViewGroup vgNoOrders;
    /**
     * Shared between the response listener, which writes it, and the adapter, which reads it by
     * position; each view creation replaces it with a new empty list.
     */
    private LinkedList<OnemallUserOrderBean> dataMyPendingOrders;
    private MyPendingOrderAdapter adapterMyPendingOrders;
    /**
     * Paging cursor returned by the server; empty means start from the first page.
     */
    private String callbackReturn = "";
    /**
     * Last first-visible row seen by onScroll, kept to tell scroll direction.
     */
    private int ptrFirstVisible = 0;
    /**
     * Formats the round number as a plain integer without grouping, so 1234 prints as "1234".
     */
    private DecimalFormat df = new DecimalFormat("##0");

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static OnemallAccountPendingFragment newInstance() {
        OnemallAccountPendingFragment newFragment = new OnemallAccountPendingFragment();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_onemall_account_page_pending, container, false);

        dataMyPendingOrders = new LinkedList<>();

        vgNoOrders = (ViewGroup) view.findViewById(R.id.ll_yysc_no_goods);
        ptrMyPendingView = (PullToRefreshListView) view.findViewById(R.id.ptr_yysc_mypendings);

        // The adapter holds no copy of the data; it reads dataMyPendingOrders directly, so the
        // list must exist before any notify.
        adapterMyPendingOrders = new MyPendingOrderAdapter(this.getContext());
        ptrMyPendingView.getRefreshableView().setAdapter(adapterMyPendingOrders);

        ptrMyPendingView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Direction 0 resets the cursor and replaces the list.
                queryPendingOrders(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Direction 1 keeps the cursor and appends the next page.
                queryPendingOrders(1);
            }
        });

        ptrMyPendingView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                L.i(TAG, "onScroll" + firstVisibleItem + "-" + visibleItemCount + "-" + totalItemCount);
                // Switch the pull label depending on the scroll direction
                if (firstVisibleItem > ptrFirstVisible) {
                    ptrMyPendingView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_load));
                } else if (firstVisibleItem < ptrFirstVisible) {
                    ptrMyPendingView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_refresh));
                }
                ptrFirstVisible = firstVisibleItem;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the list into its refreshing state each time the fragment becomes visible, so the
        // orders are reloaded through the refresh listener.
        ptrMyPendingView.setRefreshing();
    }


    private void queryPendingOrders(final int direction) {
        // An unsaved open id is sent as an empty string; the request is still made.
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");

        // Clearing the cursor here, before the params are built, makes a pull-down always fetch
        // from the start.
        if (direction == 0) {
            callbackReturn = "";
        }

        Map<String, String> reqParams = SharearnRequestUtils.getOnemallMyPendingParams(strOpenId, callbackReturn);
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST,
                "https://shop.example/yiyuan.jsp",
                reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        L.i(TAG, "onResponse" + response.toString());

                        // On a pull-down the old rows are dropped before the result is checked, so
                        // a non-zero result leaves the list empty.
                        if (direction == 0) {
                            dataMyPendingOrders.clear();
                        }

                        // A result of 0 is treated as success; any other value skips parsing.
                        int result = JSONUtil.getInt(response, "result");
                        if (result == 0) {

                            if (direction == 0) {
                                dataMyPendingOrders.clear();
                            } else if (direction == 1) {
                                // do nothing
                            }

                            // The cursor from this response is sent with the next pull-up request.
                            callbackReturn = JSONUtil.getString(response, "callback");

                            JSONArray arrGoods = JSONUtil.getJSONArray(response, "data");
                            // A missing data array adds nothing but still runs the empty-state and
                            // notify steps below.
                            if (arrGoods != null) {
                                for (int i = 0; i < arrGoods.length(); i++) {
                                    JSONObject nodeGood = JSONUtil.getJSONByIndex(arrGoods, i);

                                    String strGoodsName = JSONUtil.getString(nodeGood, "goods_name");
                                    String urlGoodsDetail = JSONUtil.getString(nodeGood, "goods_detail");
                                    String urlGoodsImg = JSONUtil.getString(nodeGood, "goods_img");
                                    int goodsId = JSONUtil.getInt(nodeGood, "goods_id");
                                    int goodsRoundId = JSONUtil.getInt(nodeGood, "goods_round_id");
                                    int goodsTotal = JSONUtil.getInt(nodeGood, "total");
                                    int goodsSold = JSONUtil.getInt(nodeGood, "count_sold");
                                    int goodsRound = JSONUtil.getInt(nodeGood, "goods_round");
                                    int goodsStatus = JSONUtil.getInt(nodeGood, "status");
                                    int goodsMinimum = JSONUtil.getInt(nodeGood, "pay_min");
                                    int goodsDefault = JSONUtil.getInt(nodeGood, "pay_default");
                                    int goodsStep = JSONUtil.getInt(nodeGood, "pay_step");

                                    // Rows are built from the server fields in order; addLast
                                    // keeps server order and puts each pull-up page after the
                                    // earlier ones.
                                    OnemallUserOrderBean order = new OnemallUserOrderBean(goodsId, strGoodsName, urlGoodsImg, urlGoodsDetail, goodsRoundId, goodsRound, goodsStatus);
                                    order.setSellingInfor(goodsTotal, goodsMinimum, goodsDefault, goodsStep, goodsSold);
                                    // Owner name and id come from the app config, not from the
                                    // response; only the lucky code is per order.
                                    order.setOwnerInfor(MyConfig.getInstance().user_wx_openid, MyConfig.getInstance().user_name, "", JSONUtil.getString(nodeGood, "mine_lucky_code"), 0);
                                    dataMyPendingOrders.addLast(order);

                                }
                            }
                        }

                        // The empty-state view shows exactly when there are no orders.
                        if (dataMyPendingOrders.size() > 0) {
                            vgNoOrders.setVisibility(View.GONE);
                        } else {
                            vgNoOrders.setVisibility(View.VISIBLE);
                        }

                        adapterMyPendingOrders.notifyDataSetChanged();
                        // Resyncs the saved position after the data change so the next onScroll
                        // compares against the new layout rather than flipping the label.
                        ptrFirstVisible = ptrMyPendingView.getRefreshableView().getFirstVisiblePosition();

                        // Both the success and error listeners call this, so the spinner stops
                        // whatever the outcome. A non-zero result still reaches here, with the
                        // list left as cleared above on a pull-down.
                        ptrMyPendingView.onRefreshComplete();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        L.e(TAG, "onErrorResponse" + error.toString());
                        // getString and getContext need an attached fragment; a response arriving
                        // after detach returns without a toast.
                        if (!isAdded()) {
                            return;
                        }

                        // Timeouts get their own message; every other Volley error shares the
                        // server-error message.
                        if (error instanceof TimeoutError) {
                            Toast.makeText(getContext(), getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                        }

                        ptrMyPendingView.onRefreshComplete();
                    }
                });

        // Queued under an empty tag.
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }


    /**
     * Renders one row per entry of dataMyPendingOrders; getItem and getItemId both return the
     * position itself, not the order.
     */
    private class MyPendingOrderAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public MyPendingOrderAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataMyPendingOrders.size();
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

            // Recycled rows are reused as is, so every view below is rebound on each call,
            // including both click listeners, which capture the current bean.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_onemall_item_pending, null);
            }
            
            final OnemallUserOrderBean bean = dataMyPendingOrders.get(position);

            NetworkImageView imgGoodsBig = (NetworkImageView) convertView.findViewById(R.id.img_yysc_goods_big);
            // Shown until the network image loads, or when it fails.
            imgGoodsBig.setDefaultImageResId(R.mipmap.onemall_product_default);
            imgGoodsBig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent wvIntent = new Intent(context, GeneralWebviewActivity.class);
                    wvIntent.putExtra("url_to_load", bean.getmUrlDetail());
                    startActivity(wvIntent);
                }
            });
            TextView tvGoodsNameRight = (TextView) convertView.findViewById(R.id.tv_yysc_goods_name_right);
            TextView tvGoodsStatus = (TextView) convertView.findViewById(R.id.tv_yysc_goods_status);
            TextView tvGoodsName = (TextView) convertView.findViewById(R.id.tv_yysc_goods_name);
            TextView tvGoodsSold = (TextView) convertView.findViewById(R.id.tv_yysc_goods_sold);
            TextView tvGoodsTotal = (TextView) convertView.findViewById(R.id.tv_yysc_goods_total);
            TextView tvGoodsLeft = (TextView) convertView.findViewById(R.id.tv_yysc_goods_left);
            ProgressBar progressGoods = (ProgressBar) convertView.findViewById(R.id.progress_yysc_goods);
            Button btnGoodsAction = (Button) convertView.findViewById(R.id.btn_yysc_goods_action);

            // Only status 1 gets a label; the else branch clears it so a recycled row does not
            // keep an earlier row's text.
            if (bean.getmStatus() == 1) {
                tvGoodsStatus.setText("进行中");
            } else {
                tvGoodsStatus.setText("");
            }
            
            tvGoodsNameRight.setText("[" + df.format(bean.getmRound()) + "]期:" + bean.getmGoodsName());

            imgGoodsBig.setImageUrl(bean.getmUrlImg(), SharearnApplication.getInstance().getVolleyImageLoader());
            tvGoodsName.setText("[" + df.format(bean.getmRound()) + "]期:" + bean.getmGoodsName());
            // The name is shown in the right-hand view, and this one stays hidden.
            tvGoodsName.setVisibility(View.GONE);
            tvGoodsSold.setText(Integer.toString(bean.getmPortionSold()));
            tvGoodsTotal.setText(Integer.toString(bean.getmPortionTotal()));
            // Remaining portions are total minus sold, for example 100 total and 37 sold shows 63.
            tvGoodsLeft.setText(Integer.toString(bean.getmPortionTotal() - bean.getmPortionSold()));

            // Casting to double avoids integer division, and the int cast truncates: 2 sold of 3
            // gives 66.67, shown as 66. A total of 0 throws nothing, since double division by zero
            // gives NaN or infinity instead.
            int percent = (int)((double)bean.getmPortionSold() / bean.getmPortionTotal() * 100);
            progressGoods.setProgress(percent);

            btnGoodsAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a dialog with the lucky codes stored on this order by setOwnerInfor.
                    OnemallLuckyNumberDialog numberDialog = new OnemallLuckyNumberDialog(getContext(), bean.getmOwnerCodes());
                    numberDialog.show();
                }
            });
            
            return convertView;
        }
    }
}
