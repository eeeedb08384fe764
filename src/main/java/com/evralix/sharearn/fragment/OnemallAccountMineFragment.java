/*
 * Lists the user's mall orders in a pull-to-refresh list. Each resume clears the paging cursor and
 * puts the list into its refreshing state. Pulling down calls queryMyLuckyOrder(0), which replaces
 * the list from the start, and pulling up calls queryMyLuckyOrder(1), which sends the last
 * callback cursor and appends. The Volley response listener turns each JSON entry into an
 * OnemallUserOrderBean in dataMyOrders, which the inner MyOrderAdapter reads directly; it then
 * switches the empty-state view and ends the refresh. For each row, the adapter picks the action
 * button and the delivery panel from the order's delivery status.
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
import com.evralix.sharearn.activity.OnemallUserAddrActivity;
import com.evralix.sharearn.activity.OnemallUserPostActivity;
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

public class OnemallAccountMineFragment extends Fragment {
    private final String TAG = "[YYSC-MineFrag]";
    private ViewGroup vgNoOrders;

    private MyOrderAdapter adapterMyOrders;
    private PullToRefreshListView ptrMyOrdersView;
    /**
     * Filled by the response listener and read by position in the adapter. Every access shown runs
     * on the main thread, where Volley delivers its responses.
     */
    private LinkedList<OnemallUserOrderBean> dataMyOrders;
    /**
     * Paging cursor taken from the callback field of the last successful response. It is reset to
     * empty on resume and on every pull-down, so those requests start over.
     */
    private String callbackReturn = "";
    /**
     * First visible row at the last scroll event, used to tell the scroll direction when setting
     * the pull label.
     */
    private int ptrFirstVisible = 0;

    /**
     * Labels indexed by delivery status. Index 0 is blank, and index 3 is never read, because
     * getView handles statuses 0 and 3 before it uses this array.
     */
    private String[] textStatus = {"","收货地址确认中","已发货","收货地址有误","收货地址已确认"};

    /**
     * No decimals; used for the round number in each row title.
     */
    private DecimalFormat df = new DecimalFormat("##0");

    public OnemallAccountMineFragment() {
    }

    public static OnemallAccountMineFragment newInstance() {
        // The bundle is empty; it only gives the fragment an arguments object.
        OnemallAccountMineFragment newFragment = new OnemallAccountMineFragment();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_onemall_account_page_mine, container, false);
        // 我的订单列表，在 MineFragment 中
        vgNoOrders = (ViewGroup)view.findViewById(R.id.ll_yysc_no_goods);
        // The list is created before the adapter because getCount reads it as soon as the adapter
        // is attached.
        dataMyOrders = new LinkedList<OnemallUserOrderBean>();
        ptrMyOrdersView = (PullToRefreshListView)view.findViewById(R.id.ptr_yysc_myorders);
        adapterMyOrders = new OnemallAccountMineFragment.MyOrderAdapter(getContext());
        ptrMyOrdersView.getRefreshableView().setAdapter(adapterMyOrders);
        adapterMyOrders.notifyDataSetChanged();
        ptrMyOrdersView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryMyLuckyOrder(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryMyLuckyOrder(1);
            }
        });
        ptrMyOrdersView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                L.i(TAG, "onScroll" + firstVisibleItem +"-"+visibleItemCount +"-"+totalItemCount);
                // Scrolling further down switches the pull label to the load-more text, and
                // scrolling back up switches it to the refresh text. An unchanged position leaves
                // the label as it is.
                if (firstVisibleItem > ptrFirstVisible) {
                    ptrMyOrdersView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_load));
                } else if (firstVisibleItem < ptrFirstVisible) {
                    ptrMyOrdersView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_refresh));
                }
                ptrFirstVisible = firstVisibleItem;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the cursor before the list enters its refreshing state keeps a resume from
        // carrying over the previous paging position.
        callbackReturn = "";
        ptrMyOrdersView.setRefreshing();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Direction 0 restarts paging and replaces the list, and direction 1 continues from
     * callbackReturn and appends. For a result other than 0 the list is kept, but the empty view,
     * the adapter and the refresh state are still updated.
     */
    private void queryMyLuckyOrder(final int direction) {
        // If no open id has been stored, an empty string is sent.
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
        if(direction == 0){
            callbackReturn = "";
        }
        Map<String, String> reqParams = SharearnRequestUtils.getOnemallMyMineParams(strOpenId, callbackReturn);
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest( Request.Method.POST, "https://mall.vendor-two.example/yiyuan.jsp", reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        L.i(TAG, "onResponse" + jsonObject.toString());
                        int result = JSONUtil.getInt(jsonObject, "result");
                        // Only result 0 changes the list or the cursor.
                        if (result == 0) {
                            if(direction==0){
                                // The list is cleared when the response arrives, not when the
                                // request is sent, so the old rows stay visible during a
                                // pull-down.
                                dataMyOrders.clear();
                            }else if(direction==1){
                                // do nothing
                            }
                            // The cursor for the next pull-up comes from this response. For
                            // example, after the first page a pull-up sends this value, and the
                            // rows it returns go after the existing ones.
                            callbackReturn = JSONUtil.getString(jsonObject, "callback");
                            JSONArray dataArray = JSONUtil.getJSONArray(jsonObject, "data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject data = JSONUtil.getJSONByIndex(dataArray, i);
                                String strGoodsName = JSONUtil.getString(data, "goods_name");
                                String urlGoodsDetail = JSONUtil.getString(data, "goods_detail");
                                String urlGoodsImg = JSONUtil.getString(data, "goods_img");
                                int goodsId = JSONUtil.getInt(data, "goods_id");
                                int goodsRoundId = JSONUtil.getInt(data, "goods_round_id");
                                int goodsRound = JSONUtil.getInt(data, "goods_round");
                                JSONUtil.getLong(data, "open_time");
                                int delStatus = JSONUtil.getInt(data, "express_status");
                                String delName = JSONUtil.getString(data, "express_receiver");
                                String delAddr = JSONUtil.getString(data, "express_address");
                                String delMobile = JSONUtil.getString(data, "express_phone");
                                String delComment = JSONUtil.getString(data, "express_comment");
                                OnemallUserOrderBean orderBean = new OnemallUserOrderBean(goodsId, strGoodsName, urlGoodsImg,
                                        urlGoodsDetail, goodsRoundId, goodsRound, 1);
                                orderBean.setOwnerDeliveryInfor(delStatus,delName,delAddr,delMobile,delComment);
                                // Rows keep the server's order and are appended after any earlier
                                // pages.
                                dataMyOrders.addLast(orderBean);
                            }
                        }
                        // The empty-state view shows exactly when there are no orders.
                        if(dataMyOrders.size()>0){
                            vgNoOrders.setVisibility(View.GONE);
                        } else {
                            vgNoOrders.setVisibility(View.VISIBLE);
                        }
                        adapterMyOrders.notifyDataSetChanged();
                        // Storing the position again after the data change stops the next scroll
                        // event from treating the jump caused by the reload as a change of
                        // direction.
                        ptrFirstVisible = ptrMyOrdersView.getRefreshableView().getFirstVisiblePosition();
                        ptrMyOrdersView.onRefreshComplete();
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                L.e(TAG, "onErrorResponse" + volleyError.toString());
                // The toasts need an attached fragment for getContext and getString, so an error
                // that arrives after detach is only logged.
                if (!isAdded()) {
                    return;
                }
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(getContext(), getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                }
                ptrMyOrdersView.onRefreshComplete();
            }
        });
        // The request is added to the application's shared queue with an empty tag.
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

    /**
     * Reads dataMyOrders from the enclosing fragment directly, so every change to that list must
     * be followed by notifyDataSetChanged.
     */
    private class MyOrderAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public MyOrderAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataMyOrders.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the bean; getView reads the bean from
            // dataMyOrders.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each view state below is set again for every position instead
            // of being left over from the previous bean.
            if(convertView==null){
                convertView = inflater.inflate(R.layout.layout_onemall_item_mine,null);
            }

            final OnemallUserOrderBean bean = dataMyOrders.get(position);
            NetworkImageView imgGoodsBig = (NetworkImageView)convertView.findViewById(R.id.img_yysc_goods_big);
            imgGoodsBig.setDefaultImageResId(R.mipmap.onemall_product_default);
            // Tapping the image opens the order's goods detail URL in the web view activity.
            imgGoodsBig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent wvIntent = new Intent(context, GeneralWebviewActivity.class);
                    wvIntent.putExtra("url_to_load",bean.getmUrlDetail());
                    startActivity(wvIntent);
                }
            });

            TextView tvGoodsName = (TextView)convertView.findViewById(R.id.tv_yysc_goods_name);
            Button btnAction = (Button)convertView.findViewById(R.id.btn_yysc_goods_action);
            ViewGroup vgDelivery = (ViewGroup) convertView.findViewById(R.id.ll_yysc_delivery_info);
            TextView tvDeliveryStatus = (TextView)convertView.findViewById(R.id.tv_yysc_delivery_status);
            TextView tvDeliveryComment = (TextView)convertView.findViewById(R.id.tv_yysc_delivery_comment);

            // 赋值
            imgGoodsBig.setImageUrl(bean.getmUrlImg(),SharearnApplication.getInstance().getVolleyImageLoader());
            // The title is the round number followed by the name. For example, round 12 gives
            // "[12期]" before the goods name.
            tvGoodsName.setText("["+ df.format(bean.getmRound()) + "期]"+ bean.getmGoodsName());

            // The defaults are reset before the branches, so a recycled row never keeps the button
            // text or panel visibility of another status.
            btnAction.setText("请填写收货地址");
            vgDelivery.setVisibility(View.GONE);

            // Statuses 0 and 3 both open the address form with the order's goods_round_id and keep
            // the delivery panel hidden; only the button text differs.
            if(bean.getmOwnerDeliveryStatus()==0){
                // 未开始填写
                btnAction.setText("请填写收货地址");
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentFillAddr = new Intent(getContext(),OnemallUserAddrActivity.class);
                        intentFillAddr.putExtra("goods_round_id",bean.getmGoodsRoundId());
                        startActivity(intentFillAddr);
                    }
                });
                vgDelivery.setVisibility(View.GONE);
            }else if(bean.getmOwnerDeliveryStatus()==3){
                // 地址有误，重新填写
                btnAction.setText("请重新填写收货地址");
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentFillAddr = new Intent(getContext(),OnemallUserAddrActivity.class);
                        intentFillAddr.putExtra("goods_round_id",bean.getmGoodsRoundId());
                        startActivity(intentFillAddr);
                    }
                });
                vgDelivery.setVisibility(View.GONE);
            }else{
                // Any other status shows its label and the server's comment, for example "状态:已发货"
                // for status 2. The button then opens the post screen instead of the address form.
                tvDeliveryStatus.setText("状态:"+textStatus[bean.getmOwnerDeliveryStatus()]);
                tvDeliveryComment.setText(bean.getmOwnerDeliveryComment());
                tvDeliveryStatus.setVisibility(View.VISIBLE);
                tvDeliveryComment.setVisibility(View.VISIBLE);

                btnAction.setText("去晒单 赢红包");
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentPost = new Intent(getContext(),OnemallUserPostActivity.class);
                        startActivity(intentPost);
                    }
                });
                vgDelivery.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
