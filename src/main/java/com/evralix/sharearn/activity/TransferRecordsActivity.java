/*
 * Shows the stored user's transfer records in a pull-to-refresh list. Every pull, and every resume
 * through setRefreshing, runs queryTransferRecords, which posts the saved WeChat open id with a
 * Volley request. The success callback replaces the contents of dataTransferRecords and notifies
 * the adapter, and both callbacks end the refresh. The inner adapter reads that same list to fill
 * recycled rows held by ViewHolder, formatting amounts with df and times with sdf.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.model.TransferRecordBean;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferRecordsActivity extends Activity {
    public static final String TAG = "[SE-TransferRecords]";

    @Bind(R.id.btn_page_left)
    ImageButton btnPageLeft;
    @Bind(R.id.tv_page_title)
    TextView tvPageTitle;
    @Bind(R.id.ptr_transfer_records)
    PullToRefreshListView ptrTransferRecords;

    /**
     * Shared between the response callback, which clears and refills it, and the adapter, which
     * reads it by position. Both run on the main thread, because Volley delivers its callbacks
     * there.
     */
    private LinkedList<TransferRecordBean> dataTransferRecords = new LinkedList<TransferRecordBean>();
    private TransferRecordsAdapter adapterTransferRecords;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    /**
     * Always prints two decimals and at least one integer digit. For example, 5 becomes 0.05 and
     * 12345 becomes 123.45 after getView divides by 100.
     */
    private DecimalFormat df = new DecimalFormat("##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_transfer_records);
        // Fills the @Bind fields through the generated binder; the views must exist before the
        // lines below touch them.
        ButterKnife.bind(this);

        btnPageLeft.setVisibility(View.VISIBLE);
        tvPageTitle.setText(R.string.str_transfer_records);
        adapterTransferRecords = new TransferRecordsAdapter(this);
        ptrTransferRecords.getRefreshableView().setAdapter(adapterTransferRecords);
        ptrTransferRecords.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                queryTransferRecords();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setRefreshing opens the refresh header and fires the listener set in onCreate, so each
        // return to this screen reloads the records.
        ptrTransferRecords.setRefreshing();
    }

    @OnClick(R.id.btn_page_left)
    public void onPageTitleBack() {
        finish();
    }

    private void queryTransferRecords() {
        SharedPreferences sp = SharearnApplication.getInstance().getSharedPreferences();
        String strOpenId = sp.getString("user_wechat_open_id", "");

        Map<String, String> reqParams = SharearnRequestUtils.getTransferRecordsParams(strOpenId);
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(
                Request.Method.POST,
                "https://news.host.example/news.jsp",
                reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        L.i(TAG, "onResponse"+jsonObj.toString());
                        int error = JSONUtil.getInt(jsonObj, "result");
                        // The list is cleared before result is checked, so a non-zero result
                        // leaves an empty list rather than stale rows.
                        dataTransferRecords.clear();
                        if(error == 0) {
                            JSONArray dataArray = JSONUtil.getJSONArray(jsonObj, "data");
                            // Each entry supplies amount, time and status; note that the bean
                            // constructor takes them in amount, status, time order.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = JSONUtil.getJSONByIndex(dataArray, i);
                                int amount = JSONUtil.getInt(obj, "amount");
                                long time = JSONUtil.getLong(obj, "time");
                                int status = JSONUtil.getInt(obj, "status");
                                TransferRecordBean bean = new TransferRecordBean(amount, status, time);
                                dataTransferRecords.add(bean);
                            }
                        }
                        adapterTransferRecords.notifyDataSetChanged();
                        // Closes the refresh header on success; the error listener does the same,
                        // so the header closes on either outcome.
                        ptrTransferRecords.onRefreshComplete();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG, "onErrorResponse"+volleyError.toString());
                        // On failure the rows already shown stay as they were; the toast only
                        // distinguishes a timeout from every other Volley error.
                        ptrTransferRecords.onRefreshComplete();
                        if (volleyError instanceof TimeoutError) {
                            Toast.makeText(
                                    TransferRecordsActivity.this,
                                    TransferRecordsActivity.this.getString(R.string.error_network_timeout),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(
                                    TransferRecordsActivity.this,
                                    TransferRecordsActivity.this.getString(R.string.error_network_server_error),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
        );

        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");

    }

    private class TransferRecordsAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public TransferRecordsAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataTransferRecords.size();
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
            ViewHolder holder;
            // Reused rows carry their ViewHolder in the tag set below, so view lookups happen only
            // when a row is first inflated.
            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.layout_item_transfer_record, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            int amount = dataTransferRecords.get(position).getmAmount();
            // amount is in hundredths and is divided as a float before df formats it, so 250
            // appears as 2.50 inside the title text.
            holder.tvTitle.setText("提现到微信"+df.format(amount/(float)100)+"元");

            int status = dataTransferRecords.get(position).getmStatus();
            // Status 0 and status 1 get fixed labels. Any other code sets empty text, so a
            // recycled row does not keep the label of a previous row.
            if (status == 0) {
                holder.tvStatus.setText("审核中");
            } else if (status == 1){
                holder.tvStatus.setText("提现成功");
            } else {
                holder.tvStatus.setText("");
            }

            // SimpleDateFormat.format accepts a Number and treats it as milliseconds since the
            // epoch, so the stored time must be in milliseconds.
            holder.tvTime.setText(sdf.format(dataTransferRecords.get(position).getmTime()) + "");
            return convertView;
        }
    }

    /**
     * Static, so a holder keeps no reference to the activity. ButterKnife.bind(this, view) fills
     * its fields through the generated ViewHolder binder, searching only within the row view.
     */
    static class ViewHolder {
        @Bind(R.id.tv_item_transfer_title)
        TextView tvTitle;
        @Bind(R.id.tv_item_transfer_status)
        TextView tvStatus;
        @Bind(R.id.tv_item_transfer_time)
        TextView tvTime;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
