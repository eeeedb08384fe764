/*
 * Builds the exchange screen: buttons for withdrawing to WeChat, transfer records and the one-yuan
 * mall pages, above a pull-to-refresh list of mall goods. Each onResume starts a refresh whose
 * listener calls queryOnemallGoods, and a successful reply rebuilds dataOnemallGoods and notifies
 * OnemallGoodsAdapter, which reads that same list by position. Withdrawal is started for a result
 * with request code 10, and a result code of 10 then opens the records screen. Tapping a goods row
 * or its join button opens the product detail screen with that row's bean as a parcelable extra.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.evralix.sharearn.activity.OnemallAccountMainActivity;
import com.evralix.sharearn.activity.OnemallProductDetailActivity;
import com.evralix.sharearn.activity.OnemallUserPostActivity;
import com.evralix.sharearn.activity.TransferRecordsActivity;
import com.evralix.sharearn.activity.TransferToWalletActivity;
import com.evralix.sharearn.model.OnemallProductBean;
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

/**
 * 微信提现与一元商城商品列表
 */
public class ExchangeMainFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "[SE-ExchangeFrag]";
    private PullToRefreshListView ptrOnemall;
    private OnemallGoodsAdapter adapterOnemallGoods;
    // 商品数据来源
    private List<OnemallProductBean> dataOnemallGoods = new ArrayList<>();
    /**
     * The pattern has no decimal or grouping part, so rounds print as plain integers, e.g. 12
     * prints as "12" and 0 as "0".
     */
    private DecimalFormat df = new DecimalFormat("##0");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_exchange, container, false);

        ImageButton btnExchangeWechat = (ImageButton) view.findViewById(R.id.btn_exchange_wechat);
        btnExchangeWechat.setOnClickListener(this);
        ImageButton btnExchangeRecords = (ImageButton) view.findViewById(R.id.btn_exchange_records);
        btnExchangeRecords.setOnClickListener(this);

        Button btnPending = (Button) view.findViewById(R.id.btn_onemall_pending);
        Button btnPost = (Button) view.findViewById(R.id.btn_onemall_post);
        Button btnMine = (Button) view.findViewById(R.id.btn_onemall_mine);
        btnPending.setOnClickListener(this);
        btnPost.setOnClickListener(this);
        btnMine.setOnClickListener(this);

        ptrOnemall = (PullToRefreshListView) view.findViewById(R.id.ptr_onemall_exchange);
        adapterOnemallGoods = new OnemallGoodsAdapter(getContext());
        // The adapter goes on the inner ListView, which the pull-to-refresh wrapper exposes
        // through getRefreshableView.
        ptrOnemall.getRefreshableView().setAdapter(adapterOnemallGoods);
        adapterOnemallGoods.notifyDataSetChanged();
        // Every pull, including the one onResume triggers, issues a fresh query; the spinner stops
        // only in the response or error listener.
        ptrOnemall.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                queryOnemallGoods();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 进入页面时触发下拉刷新，重新加载商品列表
        ptrOnemall.setRefreshing();
    }

    /**
     * 查询一元商城商品列表
     */
    private void queryOnemallGoods(){
        // Falls back to an empty open id when none is saved.
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
        Map<String, String> reqParams = SharearnRequestUtils.getOnemallProductParams(strOpenId);
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST,
                "https://onemall.api.example/yiyuan.jsp",
                reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        L.i(TAG, "onResponse" + jsonObject.toString());
                        // The old list is cleared before parsing, so each reply replaces the goods
                        // rather than adding to them; a reply with no data array leaves the list
                        // empty.
                        dataOnemallGoods.clear();
                        JSONArray dataArray = JSONUtil.getJSONArray(jsonObject, "data");
                        if (dataArray != null) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                // Each array element maps to one bean; the fields are read through
                                // JSONUtil.
                                JSONObject data = JSONUtil.getJSONByIndex(dataArray, i);
                                String strGoodsName = JSONUtil.getString(data, "goods_name");
                                String urlGoodsDetail = JSONUtil.getString(data, "goods_detail");
                                String urlGoodsImg = JSONUtil.getString(data, "goods_img");
                                int goodsId = JSONUtil.getInt(data, "goods_id");
                                int goodsRoundId = JSONUtil.getInt(data, "goods_round_id");
                                int goodsTotal = JSONUtil.getInt(data, "total");
                                int goodsSold = JSONUtil.getInt(data, "count_sold");
                                int goodsRound = JSONUtil.getInt(data, "goods_round");
                                int goodsStatus = JSONUtil.getInt(data, "status");
                                int goodsMinimum = JSONUtil.getInt(data, "pay_min");
                                int goodsDefault = JSONUtil.getInt(data, "pay_default");
                                int goodsSteps = JSONUtil.getInt(data, "pay_step");

                                // Identity, image, detail link, round and status go to the
                                // constructor; the selling counts and payment limits are set
                                // separately on the next line.
                                OnemallProductBean productBean = new OnemallProductBean(goodsId,
                                        strGoodsName, urlGoodsImg, urlGoodsDetail, goodsRoundId, goodsRound, goodsStatus);
                                productBean.setSellingInfor(goodsTotal, goodsMinimum, goodsDefault, goodsSteps, goodsSold);
                                dataOnemallGoods.add(productBean);
                            }
                        }
                        // The adapter is notified before the refresh ends, so the list shows the
                        // new goods when the spinner stops.
                        adapterOnemallGoods.notifyDataSetChanged();
                        ptrOnemall.onRefreshComplete();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG, "onErrorResponse" + volleyError.toString());
                        // If the fragment is no longer attached, nothing more is done, since the
                        // toast below needs a context.
                        if (!ExchangeMainFragment.this.isAdded()){
                            return;
                        }
                        // The spinner is stopped on failure too, so the list can be pulled again.
                        ptrOnemall.onRefreshComplete();
                        // Timeouts get their own message; every other Volley error shows the
                        // generic server error text.
                        if (volleyError instanceof TimeoutError){
                            Toast.makeText(ExchangeMainFragment.this.getContext(), getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(ExchangeMainFragment.this.getContext(), getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must be 10: the request code set when starting the withdrawal and the result
        // code that screen returns.
        if (requestCode == 10 && resultCode == 10){
            L.i(TAG, "request 10 finished.");
            Intent intentRecords = new Intent(getContext(), TransferRecordsActivity.class);
            ExchangeMainFragment.this.startActivity(intentRecords);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_exchange_wechat:
                // The withdrawal screen opens only when user_balance_nb is at least 10000; below
                // that a toast asks the user to keep going.
                if (MyConfig.getInstance().user_balance_nb >= 10000){
                    Intent intentTransfer = new Intent(getContext(), TransferToWalletActivity.class);
                    ExchangeMainFragment.this.startActivityForResult(intentTransfer, 10);
                }else{
                    Toast.makeText(getContext(), "余额满100元才可以提现，继续努力哟", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_exchange_records:
                Intent intentTransferRecords = new Intent(getContext(), TransferRecordsActivity.class);
                ExchangeMainFragment.this.startActivity(intentTransferRecords);
                break;
            case R.id.btn_onemall_pending:
                Intent intentPending = new Intent(getContext(), OnemallAccountMainActivity.class);
                // The tab_index extra tells OnemallAccountMainActivity which tab to open; the mine
                // button below passes the other constant.
                intentPending.putExtra("tab_index", OnemallAccountMainActivity.TAB_PENDING_FRAGMENT);
                ExchangeMainFragment.this.startActivity(intentPending);
                break;
            case R.id.btn_onemall_post:
                Intent intentPost = new Intent(getContext(), OnemallUserPostActivity.class);
                ExchangeMainFragment.this.startActivity(intentPost);
                break;
            case R.id.btn_onemall_mine:
                Intent intentMine = new Intent(getContext(), OnemallAccountMainActivity.class);
                intentMine.putExtra("tab_index", OnemallAccountMainActivity.TAB_MINE_FRAGMENT);
                ExchangeMainFragment.this.startActivity(intentMine);
                break;
        }
    }

    /**
     * 一元商城商品列表的适配器
     */
    private class OnemallGoodsAdapter extends BaseAdapter{
        /**
         * Kept to inflate rows and to start the detail activity from the click listeners.
         */
        private LayoutInflater inflater;
        private Context context;

        public OnemallGoodsAdapter(Context context){
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataOnemallGoods.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the bean; callers needing the bean read
            // dataOnemallGoods.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row is reused as is; a new one is inflated only when none is given.
            if (view == null){
                view = inflater.inflate(R.layout.layout_onemall_item_goods, null);
            }
            // The listener is set again on every bind, so a recycled row opens the product at its
            // current position, not the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentDetail = new Intent(context, OnemallProductDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("yysc_product", dataOnemallGoods.get(position));
                    intentDetail.putExtras(bundle);
                    context.startActivity(intentDetail);
                }
            });
            NetworkImageView imgGoodsBig = (NetworkImageView) view.findViewById(R.id.img_yysc_goods_big);
            // The placeholder shows until the image loads.
            imgGoodsBig.setDefaultImageResId(R.mipmap.onemall_product_default);
            TextView tvGoodsStatus = (TextView) view.findViewById(R.id.tv_yysc_goods_status);
            TextView tvGoodsName = (TextView) view.findViewById(R.id.tv_yysc_goods_name);
            TextView tvGoodsProgress = (TextView) view.findViewById(R.id.tv_yysc_goods_progress);
            TextView tvGoodsSold = (TextView) view.findViewById(R.id.tv_yysc_goods_sold);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_yysc_goods);
            Button btnJoinEvent = (Button) view.findViewById(R.id.btn_yysc_join_event);

            OnemallProductBean bean = dataOnemallGoods.get(position);
            imgGoodsBig.setImageUrl(bean.getmUrlImg(), SharearnApplication.getInstance().getVolleyImageLoader());
            // Status 0 shows the in-progress label; any other value shows the drawing label.
            tvGoodsStatus.setText(bean.getmStatus() == 0 ? "进行中" : "开奖中");
            tvGoodsName.setText("[" + df.format(bean.getmRound()) + "期]" + bean.getmGoodsName());
            tvGoodsSold.setText(Integer.toString(bean.getmPortionSold()));
            // Sold over total in float, times 100, truncated by the cast, e.g. 37 of 120 gives
            // 30.83, shown as 30%.
            int percent = (int) (((float)bean.getmPortionSold() / bean.getmPortionTotal()) * 100);
            progressBar.setProgress(percent);
            tvGoodsProgress.setText(percent + "%");
            // The join button opens the same detail screen as tapping the row.
            btnJoinEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentDetail = new Intent(context, OnemallProductDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("yysc_product", dataOnemallGoods.get(position));
                    intentDetail.putExtras(bundle);
                    context.startActivity(intentDetail);
                }
            });
            return view;
        }
    }
}
