/*
 * Shows one round of a product passed in through the launching Intent, then asks the server for
 * the previous round's winner. onCreate fills the header, stock counts, progress bar and portion
 * picker from the product. When the history reply arrives, displayHistory builds the winner card
 * from it. onClick opens the help page, the product page, the participant list or the winner
 * history screen, or starts a purchase. A purchase posts the picked portion count, and its
 * callbacks post messages to payHandler, which closes the progress dialog and shows a toast or
 * opens another screen.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.dialog.OnemallNotifyDialog;
import com.evralix.sharearn.model.OnemallProductBean;
import com.evralix.sharearn.model.OnemallUserOrderBean;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;
import com.evralix.sharearn.widget.SimpleNumberPicker;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the single click listener for every view wired in onCreate, and onClick tells them
 * apart by view id.
 */
public class OnemallProductDetailActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "[YYSC-Detail]";
    /**
     * Sent as the history type in queryGoodsDetail; the reply handler accepts only a data array
     * with exactly one entry.
     */
    private static final int HISTORY_TYPE_LAST = 0;

    /**
     * Passed unchanged into the history request parameters, and nothing in this class assigns it
     * another value.
     */
    private String callbackReturn = "";
    /**
     * Together with objRequest, these hold the latest history request, and each queryGoodsDetail
     * call overwrites both.
     */
    private Map<String, String> reqParams;
    private MyJSONObjectRequest objRequest;
    /**
     * Created on the first balance shortfall and reused afterwards; it is given payHandler so it
     * can post messages back to this activity.
     */
    private OnemallNotifyDialog notifyDialog;

    private OnemallProductBean productBean;
    /**
     * Stays null until a history reply with exactly one entry is parsed, and displayHistory leaves
     * the winner card untouched while it is null.
     */
    private OnemallUserOrderBean productLastOwnerBean;
    private ViewGroup vgHistory;
    private SimpleNumberPicker snp;

    /**
     * Prints round numbers with no fraction digits, so round 12 shows as "12".
     */
    private DecimalFormat df = new DecimalFormat("##0");
    /**
     * Formats the winner's open time, which is wrapped in java.sql.Date; its long constructor
     * takes milliseconds since the epoch, and this pattern still prints hours, minutes and
     * seconds.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
    private PayReq req = new PayReq();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_onemall_product_detail);

        // Every view below reads this bean, so a launch without the "yysc_product" extra throws on
        // the first getter call at the image URL.
        productBean = (OnemallProductBean) getIntent().getParcelableExtra("yysc_product");
        // page title
        TextView tvPageTitle = (TextView)findViewById(R.id.tv_page_title);
        tvPageTitle.setText(R.string.str_onemall_product_detail);
        ImageButton btnPageLeft = (ImageButton)findViewById(R.id.btn_page_left);
        btnPageLeft.setVisibility(View.VISIBLE);
        btnPageLeft.setOnClickListener(this);
        ImageButton btnPageRight = (ImageButton)findViewById(R.id.btn_page_right);
        btnPageRight.setOnClickListener(this);
        btnPageRight.setVisibility(View.VISIBLE);

        // product infor
        NetworkImageView imgGoodBig = (NetworkImageView)findViewById(R.id.img_yysc_goods_big);
        imgGoodBig.setDefaultImageResId(R.mipmap.onemall_product_default);
        imgGoodBig.setImageUrl(productBean.getmUrlImg(), SharearnApplication.getInstance().getVolleyImageLoader());
        imgGoodBig.setOnClickListener(this);
        TextView tvGoodsName = (TextView)findViewById(R.id.tv_yysc_goods_name);
        TextView tvGoodsSold = (TextView)findViewById(R.id.tv_yysc_goods_sold);
        TextView tvGoodsTotal = (TextView)findViewById(R.id.tv_yysc_goods_total);
        TextView tvGoodsLeft = (TextView)findViewById(R.id.tv_yysc_goods_left);
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_yysc_goods);

        // A product in round 12 named X shows as "[12期]X".
        tvGoodsName.setText("[" + df.format(productBean.getmRound()) + "期]" + productBean.getmGoodsName());
        tvGoodsSold.setText(Integer.toString(productBean.getmPortionSold()));
        tvGoodsTotal.setText(Integer.toString(productBean.getmPortionTotal()));
        // Remaining portions are total minus sold, so 30 sold of 120 shows 90.
        tvGoodsLeft.setText(Integer.toString(productBean.getmPortionTotal() - productBean.getmPortionSold()));
        // The float cast keeps the fraction: 30 / 120 = 0.25, times 100 gives 25. Integer division
        // would give 0 for any partly sold round.
        int percent = (int)(((float)productBean.getmPortionSold() / (float)productBean.getmPortionTotal())*100);
        progressBar.setProgress(percent);

        vgHistory = (ViewGroup)findViewById(R.id.ll_yysc_history);

        ViewGroup vgCurrentRound = (ViewGroup)findViewById(R.id.rl_yysc_current_round);
        ViewGroup vgHistoryRounds = (ViewGroup)findViewById(R.id.rl_yysc_history_rounds);
        vgCurrentRound.setOnClickListener(this);
        vgHistoryRounds.setOnClickListener(this);

        snp = (SimpleNumberPicker)findViewById(R.id.snp_yysc_portion);
        // The remaining count (total minus sold) goes in as the third argument, between the
        // product's minimal and step values.
        snp.setSNPRules(productBean.getmPortionDefault(), productBean.getmPortionMinimal(),
                productBean.getmPortionTotal() - productBean.getmPortionSold(), productBean.getmPortionStep());

        Button btnBuy = (Button)findViewById(R.id.btn_yysc_buy);
        btnBuy.setOnClickListener(this);

        // Runs last, after vgHistory is found, because the reply handler calls displayHistory,
        // which reads vgHistory.
        queryGoodsDetail();
    }

    /**
     * Fills the winner card from productLastOwnerBean and makes vgHistory visible only when a
     * winner was parsed; with no winner, every view keeps its layout state.
     */
    private void displayHistory() {
        TextView tvLastWinnerGoods = (TextView)findViewById(R.id.tv_yysc_winner_goods);
        NetworkImageView imgWinnerHead = (NetworkImageView)findViewById(R.id.img_yysc_winner_head);
        TextView tvLastWinnerPortion = (TextView)findViewById(R.id.tv_yysc_winner_portion);
        TextView tvLastLuckyNumber = (TextView)findViewById(R.id.tv_yysc_lucky_number);
        TextView tvLastOpenTime = (TextView)findViewById(R.id.tv_yysc_goods_time);
        ImageButton btnOwnerArrow = (ImageButton)findViewById(R.id.yysc_item_owner_arrow);

        if (productLastOwnerBean != null) {
            imgWinnerHead.setImageUrl(productLastOwnerBean.getmOwnerHead(), SharearnApplication.getInstance().getVolleyImageLoader());
            tvLastWinnerGoods.setText("[" + df.format(productLastOwnerBean.getmRound()) + "期]得主:" + productLastOwnerBean.getmOwnerName());
            tvLastWinnerPortion.setText(Integer.toString(productLastOwnerBean.getmOwnerPortion()));
            tvLastLuckyNumber.setText(productLastOwnerBean.getmLuckyCode());
            // openTime comes straight from the reply's "open_time" and is treated as milliseconds.
            tvLastOpenTime.setText(sdf.format(new Date(productLastOwnerBean.getmOpenTime())));
            btnOwnerArrow.setVisibility(View.GONE);
            vgHistory.setVisibility(View.VISIBLE);
        }
    }

    private void queryGoodsDetail() {
        // Clears any earlier winner first, so an empty or failed reply cannot show a stale card.
        productLastOwnerBean = null;

        // The open id is read from shared preferences, and it falls back to an empty string if it
        // was never stored.
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
        reqParams = SharearnRequestUtils.getOnemallProductHistoryParams(strOpenId, productBean.getmGoodsId(),
                HISTORY_TYPE_LAST, callbackReturn);
        objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://shop-api.example/yiyuan.jsp", reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        L.i(TAG, "onResponse" + jsonObject.toString());
                        int result = JSONUtil.getInt(jsonObject, "result");
                        // A non-zero result skips parsing but still reaches displayHistory, which
                        // then does nothing because the bean is null.
                        if (result == 0) {
                            JSONArray dataArray = JSONUtil.getJSONArray(jsonObject, "data");
                            // only the last round is expected
                            if (dataArray.length() != 1) {
                                // Returning here skips displayHistory, so the winner card stays
                                // hidden.
                                return;
                            }
                            JSONObject data = JSONUtil.getJSONByIndex(dataArray, 0);
                            int goodsId = JSONUtil.getInt(data, "goods_id");
                            String goodsName = JSONUtil.getString(data, "goods_name");
                            int goodsRoundId = JSONUtil.getInt(data, "goods_round_id");
                            int goodsRound = JSONUtil.getInt(data, "goods_round");
                            String luckyNumber = JSONUtil.getString(data, "lucky_code");
                            long openTime = JSONUtil.getLong(data, "open_time");
                            String winnerHead = JSONUtil.getString(data, "lucky_wx_headimg");
                            String winnerName = JSONUtil.getString(data, "lucky_wx_nickname");
                            int winnerPortion = JSONUtil.getInt(data, "lucky_total_bought");

                            // The image and detail URLs are taken from the current productBean
                            // because this reply does not carry them.
                            productLastOwnerBean = new OnemallUserOrderBean(goodsId, goodsName,
                                    productBean.getmUrlImg(), productBean.getmUrlDetail(), goodsRoundId, goodsRound, 1);
                            productLastOwnerBean.setOpenInfor(luckyNumber, openTime);
                            // Fields the reply does not supply are filled with empty strings.
                            productLastOwnerBean.setOwnerInfor("", winnerName, winnerHead, "", winnerPortion);
                        }

                        displayHistory();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure is only logged, so the winner card stays hidden.
                L.w(TAG, "onErrorResponse" + volleyError.toString());
            }
        });
        // The request is queued under an empty tag.
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

    @Override
    public void onClick(View v) {
        // Ids are checked in order and only the first match acts.
        if (v.getId() == R.id.btn_page_left) {
            // back
            finish();
        }
        else if (v.getId() == R.id.btn_page_right) {
            // onemall help, to website
            Intent wvIntent = new Intent(this, GeneralWebviewActivity.class);
            wvIntent.putExtra("url_to_load", "http://data.example/file/help/help-shop.html");
            startActivity(wvIntent);
        }
        else if (v.getId() == R.id.img_yysc_goods_big) {
            // view product website, start webview activity
            Intent wvIntent = new Intent(this, GeneralWebviewActivity.class);
            wvIntent.putExtra("url_to_load", productBean.getmUrlDetail());
            startActivity(wvIntent);
        }
        else if (v.getId() == R.id.rl_yysc_current_round) {
            // view current round, start participants activity
            Intent intentParti = new Intent(this, OnemallProductPartiActivity.class);
            intentParti.putExtra("goods_round_id", productBean.getmGoodsRoundId());
            intentParti.putExtra("goods_round", productBean.getmRound());
            startActivity(intentParti);
        }
        else if (v.getId() == R.id.rl_yysc_history_rounds) {
            // view history rounds, start history activity
            Intent intentHistory = new Intent(this, OnemallWinnerHistoryActivity.class);
            intentHistory.putExtra("goods_id", productBean.getmGoodsId());
            startActivity(intentHistory);
        }
        else if (v.getId() == R.id.btn_yysc_buy) {
            // buy the lucky code
            // -1- select the portions
            int count = snp.getNumber();
            // -2- 1Balance == 100Nb, so, if my nb is enough
            if (MyConfig.getInstance().user_balance_nb >= count * 100) {
                // -3- show progress and buy
                showProgressBar();
                buyLuckyNumbers(count);
            }
            else {
                // Built lazily on the first shortfall so later taps reuse one dialog.
                if (notifyDialog == null) {
                    notifyDialog = new OnemallNotifyDialog(this, payHandler);
                }
                notifyDialog.show();
            }
        }
    }

    /**
     * Posts the open id, the current round id and the portion count. Result 0 posts 17153, results
     * 1 and 2 post 17154, and a network error posts 17155. Any other result posts nothing, so the
     * progress dialog stays up.
     */
    private void buyLuckyNumbers(int count) {
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
        Map<String, String> reqParams = SharearnRequestUtils.getBuyLuckyNoParams(strOpenId, productBean.getmGoodsRoundId(), count);
        MyJSONObjectRequest luckyNoRequest = new MyJSONObjectRequest(Request.Method.POST, "https://shop-api.example/buy_lucky_code.jsp",
                reqParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                L.i(TAG, "onResponse" + jsonObject.toString());
                int result = JSONUtil.getInt(jsonObject, "result");
                if (result == 0) {
                    L.w(TAG, "rarely come here");
                    // obtainMessage binds the message to payHandler, so sendToTarget delivers it
                    // to handleMessage below.
                    Message msg = payHandler.obtainMessage(17153);
                    msg.sendToTarget();
                } else if (result == 1 || result == 2) {
                    L.w(TAG, "payment failed.");
                    Message msg = payHandler.obtainMessage(17154);
                    msg.sendToTarget();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                L.w(TAG, "onErrorResponse" + volleyError.toString());
                Message msg = payHandler.obtainMessage(17155);
                msg.sendToTarget();
            }
        });
        SharearnApplication.getInstance().addToRequestQueue(luckyNoRequest, "");
    }

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so handleMessage runs on that thread and may touch dialogs and start activities.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 17153:
                    // purchase succeeded, go to account
                    hideProgressBar();
                    // On success the dialog is closed and the account screen is opened on top of
                    // this one, which is not finished.
                    Toast.makeText(OnemallProductDetailActivity.this, "恭喜,购买成功", Toast.LENGTH_SHORT).show();
                    Intent intentAccount = new Intent(OnemallProductDetailActivity.this, OnemallAccountMainActivity.class);
                    startActivity(intentAccount);
                    break;
                // Results 1 and 2 of the purchase reply both land here with the same retry toast.
                case 17154:
                    hideProgressBar();
                    Toast.makeText(OnemallProductDetailActivity.this, "请重新购买", Toast.LENGTH_SHORT).show();
                    break;
                case 17155:
                    hideProgressBar();
                    Toast.makeText(OnemallProductDetailActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
                    break;
                // Nothing in this class posts this code; notifyDialog holds payHandler and can
                // post to it.
                case 16641:
                    // go to main activity
                    Intent intent = new Intent(OnemallProductDetailActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the most recently shown progress dialog so hideProgressBar can dismiss it.
     */
    private AlertDialog progressDialog;
    private TextView tvProgressInfo;
    /**
     * Builds and shows a new dialog on each call. The content view is set after show() because
     * AlertDialog installs its own layout when first shown, which would replace an earlier one.
     * The width is 260 density units, so a screen with density 2.0 gets 520 pixels.
     */
    private void showProgressBar() {
        L.i(TAG, "showProgressBar called in onCreate");
        View progressView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_progressbar, null);
        tvProgressInfo = (TextView)progressView.findViewById(R.id.tv_progress_info);
        tvProgressInfo.setText("抽奖中");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        progressDialog = builder.create();
        progressDialog.show();
        progressDialog.getWindow().setContentView(progressView);
        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        lp.gravity = Gravity.CENTER;
        lp.width = (int) (dm.density * 260);
        progressDialog.getWindow().setAttributes(lp);
    }
    /**
     * Dismisses only the dialog from the latest showProgressBar call, and does nothing if none was
     * ever shown.
     */
    private void hideProgressBar() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
