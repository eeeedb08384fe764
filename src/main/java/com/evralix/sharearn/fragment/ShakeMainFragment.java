/*
 * Runs a shake-to-win screen: a strong accelerometer reading plays a vibration, a sound and a
 * split animation, asks the server for a shake result, shows any winnings in a dialog and
 * refreshes the remaining-shake count and the latest lucky winner. Every server call goes through
 * the application's Volley queue under the same empty tag. The sensor listener is dropped after
 * each detected shake and comes back only when a shake request ends or the fragment resumes with
 * no gift dialog showing. mHandler also drives the VIP purchase in order: progress dialog, order
 * placement, pay request signing and sending, then result toasts.
 */
package com.evralix.sharearn.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.evralix.sevideo.wxapi.WXPayEntryActivity;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.dialog.ShakeGiftDialog;
import com.evralix.sharearn.model.OrderPaymentStatusBean;
import com.evralix.sharearn.model.ShakeLuckyBean;
import com.evralix.sharearn.util.AndroidUtil;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MD5;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Registers itself as the accelerometer listener, so onSensorChanged is where each shake starts.
 */
public class ShakeMainFragment extends Fragment implements SensorEventListener {

    private static final String TAG = "[SE-ShakeFrag]";
    /**
     * These message codes are public so code outside this class can build messages for mHandler.
     * They do not collide with the numeric payment codes it also handles.
     */
    public static final int MSG_SHAKE_CONFIG_QUERY = 0;
    public static final int MSG_SHAKE_BY_USER = 1 ;
    public static final int MSG_SHAKE_EXCHANGE_REQUEST = 16 ;
    public static final int MSG_SHAKE_UPGRADE = 32 ;

    @Bind(R.id.tv_page_title) TextView tvPageTitle ;
    @Bind(R.id.rl_shake_hand_up) ViewGroup vgHandUp ;
    @Bind(R.id.rl_shake_hand_down) ViewGroup vgHandDown ;
    @Bind(R.id.img_shake_seperator_up) ImageView imgSeperatorUp ;
    @Bind(R.id.img_shake_seperator_down) ImageView imgSeperatorDown ;
    @Bind(R.id.tv_shake_left) TextView tvShakeLeft ;
    @Bind(R.id.tv_shake_lucky_title) TextView tvLuckyTitle ;
    @Bind(R.id.img_shake_lucky_head) NetworkImageView imgLuckyHead ;
    @Bind(R.id.tv_shake_lucky_name) TextView tvLuckyUser ;
    @Bind(R.id.tv_shake_lucky_info) TextView tvLuckyInfo ;
    @Bind(R.id.img_shake_lucky_prize) NetworkImageView imgLuckyPrize ;

    /**
     * Set in onCreateView; onResume, onPause and the shake callbacks use it, so they assume the
     * view was created first.
     */
    private SensorManager sensorManager = null ;
    private Vibrator vibrator = null ;
    /**
     * Replaced by each shake config response; while it is null, updateShakeLeft hides the
     * lucky-winner panel.
     */
    private ShakeLuckyBean luckyPrize = null ;
    /**
     * Holds the last gift dialog shown. onResume checks whether it is still showing before
     * listening for shakes again.
     */
    private ShakeGiftDialog shakeGiftDialog ;
    private SoundPool soundPool ;
    /**
     * Sample ids returned by soundPool.load. They belong to the pool made in the latest onResume,
     * because each resume builds a new pool.
     */
    private int shakeId ;
    private int shakeWinId ;
    /**
     * Both this and tvProgressInfo are assigned only by showProgressBar. The payment steps that
     * write to tvProgressInfo need that call to have run first.
     */
    private AlertDialog progressDialog ;
    private TextView tvProgressInfo ;

    /**
     * Built at field initialisation from the application context, so it does not depend on the
     * fragment being attached.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(SharearnApplication.getInstance().getApplicationContext(), null);

    Map<String,String> resultunifiedorder;
    /**
     * Accumulates the signing text and signature of every pay request made by this fragment
     * instance; it is appended to and never reset here.
     */
    StringBuffer sb=new StringBuffer();

    /**
     * Filled by placeVIPOrder when the server returns result 3. The pay request steps and
     * verifyPaymentStatus all read it from here.
     */
    OrderPaymentStatusBean paymentBean ;
    /**
     * One request object is reused for every payment; genPayReq overwrites each field it fills
     * before it is sent.
     */
    PayReq req = new PayReq();

    /**
     * Formats the lucky winner's timestamp as year.month.day separated by dots.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView ...") ;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_fragment_shake, container, false) ;
        // Must run before any bound field is touched; until then tvPageTitle and the other view
        // fields are null.
        ButterKnife.bind(this, view) ;
        tvPageTitle.setText(R.string.str_shake_title);
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE) ;
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE) ;
        // 初始化微信支付
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        return view ;
    }

    @Override
    public void onResume() {
        L.i(TAG, "onResume ...") ;
        super.onResume();
        // 未显示提示窗口前才进行重新注册监听 避免提示时摇晃,重复触发.
        if (shakeGiftDialog == null || (shakeGiftDialog != null && !shakeGiftDialog.isShowing())) {
            // Registers at normal delay; onSensorChanged unregisters after each detected shake.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        // 声音相关初始化
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        // Loading is asynchronous; the returned id is what onSensorChanged passes to play.
        shakeId = soundPool.load(getContext(), R.raw.shake_sound_male, 0);
        shakeWinId = soundPool.load(getContext(), R.raw.shake_match, 0) ;
        // 初始化摇一摇配置
        queryShakeConfig();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops shake detection while the screen is not in front.
        sensorManager.unregisterListener(this);
        // onResume creates a new sound pool, so this one is released.
        soundPool.release();
        // Cancels requests queued under the empty tag, which is the tag every request in this
        // class is added with.
        SharearnApplication.getInstance().cancelPendingRequests("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L.i(TAG, "onDestroyView...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.i(TAG, "onDestroy...");
    }

    /**
     * Opens the VIP gift dialog with an amount of 0 and hands it mHandler, so the dialog can post
     * messages back to this fragment.
     */
    @OnClick(R.id.rl_shake_lucky) public void joinShakeVip() {
        shakeGiftDialog = new ShakeGiftDialog(getContext(), ShakeGiftDialog.GIFT_TYPE_VIP, 0, mHandler) ;
        shakeGiftDialog.show() ;
    }

    /**
     * Message loop that serialises the shake and payment steps; network callbacks post here
     * instead of chaining the next step directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHAKE_CONFIG_QUERY:
                    queryShakeConfig();
                    break;
                case MSG_SHAKE_BY_USER:
                    shakeByUser();
                    break;
                case MSG_SHAKE_EXCHANGE_REQUEST:
                    exchangeShakeChance() ;
                    break ;
                case MSG_SHAKE_UPGRADE:
                    // 请求微信支付流程,支付成功需要进行验证
                    showProgressBar() ;
                    // Publishes this handler through a static field of WXPayEntryActivity before
                    // the order is placed.
                    WXPayEntryActivity.orderingHandler = this ;
                    placeVIPOrder() ;
                    break ;
                // Success path, reached from either a paid order result or a successful
                // verification; it closes the progress dialog and shows a toast.
                case 17153:
                    hideProgressBar() ;
                    Toast.makeText(getContext(), "恭喜您成为摇一摇VIP", Toast.LENGTH_SHORT).show();
                    break ;
                case 17154:
                    hideProgressBar() ;
                    // Failure toast after a rejected order or verification.
                    Toast.makeText(getContext(), "请重新购买", Toast.LENGTH_SHORT).show();
                    break ;
                case 17155:
                    hideProgressBar() ;
                    // Network or server error from either payment request.
                    Toast.makeText(getContext(), "服务器错误", Toast.LENGTH_SHORT).show();
                    break ;
                case 17411: {
                    // Forwards to the same handling as 17154 by posting that code back to this
                    // handler.
                    sendMessage(obtainMessage(17154));
                }
                    break ;
                case 17409:
                    // 开始需要微信支付
                    tvProgressInfo.setText(getString(R.string.payment_call_wxpay));
                    // Reads the field paymentBean rather than msg.obj. genPayReq must fill req
                    // before sendPayReq sends it.
                    genPayReq(paymentBean) ;
                    sendPayReq() ;
                    break ;
                case 17410:
                    // 服务器要求进行查单操作
                    tvProgressInfo.setText(getString(R.string.payment_verify_order));
                    // Asks the server for the order's payment status; this needs paymentBean from
                    // an earlier placeVIPOrder.
                    verifyPaymentStatus() ;
                    break ;
            }
        }
    };

    /*
     初始化摇一摇配置信息, 获取摇一摇机会剩余次数和幸运用户信息.
     */
    private void queryShakeConfig() {
        // An absent open id reads as an empty string and is still sent to the server.
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "") ;
        Map<String, String> reqParams = SharearnRequestUtils.getShakeConfigParams(strOpenId) ;
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://app.example/news.jsp", reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        L.i(TAG, "onResponse" + jsonObj.toString()) ;
                        // 解析配置信息
                        JSONObject objConfig = JSONUtil.getJSON(jsonObj, "config") ;
                        // updateConfig refreshes shared settings, including user_shake_left, which
                        // updateShakeLeft shows and onSensorChanged checks.
                        MyConfig.getInstance().updateConfig(objConfig) ;
                        // 解析幸运用户信息
                        JSONObject prizeObj = JSONUtil.getJSON(jsonObj,"prize") ;
                        final String strLuckyName = JSONUtil.getString(prizeObj, "wx_nickname") ;
                        final String strLuckyPrize = JSONUtil.getString(prizeObj, "prize_name") ;
                        final String strHeadUrl = JSONUtil.getString(prizeObj,"url_head") ;
                        final String strPrizeUrl = JSONUtil.getString(prizeObj,"prize_url") ;
                        final long time = JSONUtil.getLong(prizeObj,"time") ;
                        final int shakeNumber = JSONUtil.getInt(prizeObj, "yiy_number") ;
                        // A new bean replaces the previous winner on every successful config
                        // reply.
                        luckyPrize = new ShakeLuckyBean(strLuckyName, strLuckyPrize, strHeadUrl, strPrizeUrl, shakeNumber, time) ;
                        // 更新至页面
                        updateShakeLeft();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG, "onErrorResponse" + volleyError.toString()) ;
                        // The response can arrive after the fragment detaches; the check keeps
                        // getContext and getString from being used without a host.
                        if (isAdded()) {
                            if (volleyError instanceof TimeoutError) {
                                Toast.makeText(getContext(), getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

    /*
    开始摇一摇动画效果
     */
    private void startShakeAnimation() {
        // Each separator is shown only while its half of the split animation runs and is hidden
        // again in onAnimationEnd.
        imgSeperatorUp.setVisibility(View.VISIBLE);
        Animation animUp = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_move_up);
        animUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgSeperatorUp.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The upper block moves with anim_view_move_up while the lower block below moves down,
        // started one after the other in the same call.
        vgHandUp.startAnimation(animUp);

        imgSeperatorDown.setVisibility(View.VISIBLE);
        Animation animDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_move_down);
        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgSeperatorDown.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        vgHandDown.startAnimation(animDown);
    }

    /**
     * 更新显示的摇一摇剩余次数和幸运用户信息
     */
    private void updateShakeLeft() {
        // Guards against responses that arrive after the fragment is detached, when resources and
        // getView are not available.
        if (isAdded()) {
            // Reads the shared count from MyConfig, so the shake reply and the config reply both
            // change what is shown here.
            tvShakeLeft.setText("今日还能摇" + MyConfig.getInstance().user_shake_left + "次");
            if (luckyPrize != null) {
                String strLuckyTitle = "恭喜获得" + luckyPrize.getmPrizeName() ;
                SpannableString spanTitle = new SpannableString(strLuckyTitle) ;
                // The span starts at index 4, right after the four-character prefix. For a prize
                // name of "AB" the title has length 6, so only the name, at indices 4 to 5, is
                // drawn white.
                spanTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 4, strLuckyTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvLuckyTitle.setText(spanTitle);
                tvLuckyUser.setText(luckyPrize.getmLuckyName());
                // The timestamp is formatted as milliseconds since the epoch.
                String strLuckyInfo = "第" + luckyPrize.getmShakeNum() + "次摇一摇 " + sdf.format(luckyPrize.getmTimestamp()) ;
                SpannableString spanInfo = new SpannableString(strLuckyInfo) ;
                // The orange span covers the shake number. For a number of 12 the text starts with
                // the prefix, then "12", then the shake word; indexOf finds that word at 3, so
                // indices 1 to 2 are coloured.
                spanInfo.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 1, strLuckyInfo.indexOf("次"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvLuckyInfo.setText(spanInfo);
                // Both images load through the application's shared Volley image loader.
                imgLuckyHead.setImageUrl(luckyPrize.getmLuckyHead(), SharearnApplication.getInstance().getVolleyImageLoader());
                imgLuckyPrize.setImageUrl(luckyPrize.getmImagePrize(), SharearnApplication.getInstance().getVolleyImageLoader());
                getView().findViewById(R.id.rl_shake_lucky).setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the panel's layout space, so the page does not shift when a
                // winner later appears.
                getView().findViewById(R.id.rl_shake_lucky).setVisibility(View.INVISIBLE);
            }
        }
    }

    private void shakeByUser() {
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "") ;
        Map<String, String> reqParams = SharearnRequestUtils.getShakeParams(strOpenId) ;
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://app.example/news.jsp", reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        L.i(TAG, "onResponse" + jsonObj.toString());
                        // Result 0 is a win, 6 asks for a delayed retry, and any other value
                        // re-enables shaking without a dialog.
                        int error = JSONUtil.getInt(jsonObj, "result");
                        if (error == 0) {
                            final int money = JSONUtil.getInt(jsonObj, "money");
                            final int leftAmount = JSONUtil.getInt(jsonObj,"user_number") ;
                            // 更新剩余次数
                            MyConfig.getInstance().user_shake_left = leftAmount ;
                            // 弹出提示窗口
                            shakeGiftDialog = new ShakeGiftDialog(getContext(),
                                    ShakeGiftDialog.GIFT_TYPE_CASH, money, mHandler);
                            shakeGiftDialog.show();
                            // 继续进行摇一摇,更新幸运用户信息
                            mHandler.sendEmptyMessage(MSG_SHAKE_CONFIG_QUERY);
                            // Registered again here even while the gift dialog is showing; only
                            // onResume checks the dialog first.
                            sensorManager.registerListener(ShakeMainFragment.this,
                                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                    SensorManager.SENSOR_DELAY_NORMAL);
                            // Shows the new count from this reply at once, before the config reply
                            // arrives.
                            updateShakeLeft() ;
                        } else if (error == 6) {
                            // 服务器要求等待后重试
                            final int wait = JSONUtil.getInt(jsonObj, "wait");
                            // The wait value is used directly as a delay in milliseconds. The
                            // listener stays unregistered until the retried request answers.
                            mHandler.sendEmptyMessageDelayed(MSG_SHAKE_BY_USER, wait);
                        } else {
                            // 摇一摇失败,恢复监听以便再次摇动
                            sensorManager.registerListener(ShakeMainFragment.this,
                                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                    SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG, "onErrorResponse" + volleyError.toString()) ;
                        if (isAdded()) {
                            if (volleyError instanceof TimeoutError) {
                                Toast.makeText(getContext(), getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                            }
                            // Shaking comes back only if the fragment is still attached; otherwise
                            // the next onResume registers it.
                            sensorManager.registerListener(ShakeMainFragment.this,
                                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                    SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    }
                });
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

    /**
     * 向服务器兑换摇一摇机会,并更新剩余次数
     */
    private void exchangeShakeChance() {
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "") ;
        // Uses the same endpoint as the other shake calls and is told apart only by the parameters
        // built here.
        Map<String, String> reqParams = SharearnRequestUtils.getExchangeShakeChanceParams(strOpenId) ;
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://app.example/news.jsp", reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        L.i(TAG, "onResponse" + jsonObj.toString());
                        // 解析配置信息
                        JSONObject objConfig = JSONUtil.getJSON(jsonObj, "config");
                        // The reply carries only config; the lucky winner shown stays as it was.
                        MyConfig.getInstance().updateConfig(objConfig) ;
                        // 更新显示摇一摇剩余次数和幸运用户
                        updateShakeLeft() ;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG, "onErrorResponse" + volleyError.toString()) ;
                        if (volleyError instanceof TimeoutError) {
                            Toast.makeText(getContext(), getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

    /**
     * 生成下单
     */
    private void placeVIPOrder() {
        SharedPreferences lmPref = SharearnApplication.getInstance().getSharedPreferences() ;
        String strUserId = lmPref.getString("app_user_id", "");
        String strOpenId = lmPref.getString("user_wechat_open_id","") ;

        // Builds the purchase parameters from the stored app user id, open id and the fixed value
        // 8.
        Map<String,String> reqParams = SharearnRequestUtils.getVipBuyParams(strUserId, strOpenId,
                8) ;

        MyJSONObjectRequest placeOrderRequest = new MyJSONObjectRequest(Request.Method.POST, "https://shop.example/buy_vip.jsp",
                reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        L.i(TAG, "onResponse" + jsonObject.toString());
                        final int result = JSONUtil.getInt(jsonObject, "result") ;
                        // Result 0 counts as already paid, 1 or 2 as failed, and 3 as an order
                        // that still needs payment; any other result posts no message.
                        if (result == 0) {
                            L.w(TAG, "should not come here") ;
                            Message msg = mHandler.obtainMessage(17153);
                            msg.sendToTarget();
                        } else if ((result == 1) ||
                                (result == 2)) {
                            L.w(TAG, "payment failed.");
                            Message msg = mHandler.obtainMessage(17154);
                            msg.sendToTarget();
                        } else if (result == 3) {
                            // 正常下单走微信支付
                            L.i(TAG, "Call wx pay ....");
                            String strProductOrderId = JSONUtil.getString(jsonObject, "product_order_id");
                            String strTradeOrderId = JSONUtil.getString(jsonObject, "trade_order_id");
                            String strPrepareOrderId = JSONUtil.getString(jsonObject, "prepare_order_id");
                            String strOutTradeNo = JSONUtil.getString(jsonObject, "out_trade_no");
                            String strAppId = JSONUtil.getString(jsonObject, "app_id");
                            String strMchId = JSONUtil.getString(jsonObject, "mch_id");
                            // 整理支付信息提交微信支付
                            paymentBean = new OrderPaymentStatusBean(strProductOrderId, strTradeOrderId,
                                    strOutTradeNo, strPrepareOrderId, strAppId, strMchId) ;
                            Message msg = mHandler.obtainMessage(17409) ;
                            msg.obj = paymentBean ;
                            msg.sendToTarget();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG, "onErrorResponse" + volleyError.toString()) ;
                        // Reports the error only while attached, so no toast is attempted on a
                        // detached fragment.
                        if (isAdded()) {
                            Message msg = mHandler.obtainMessage(17155);
                            msg.sendToTarget();
                        }
                    }
                });
        SharearnApplication.getInstance().addToRequestQueue(placeOrderRequest, "");
    }

    /**
     * 向服务器查询订单的支付状态,支付成功时更新配置信息
     */
    private void verifyPaymentStatus() {
        // Throws if paymentBean is still null, so this must follow a placeVIPOrder reply with
        // result 3.
        Map<String, String> reqParams = SharearnRequestUtils.getPaymentVerifyParams(paymentBean.getmOutTradeNo()) ;
        MyJSONObjectRequest placeOrderRequest = new MyJSONObjectRequest(Request.Method.POST,
                "https://shop.example/pay_order_verify.jsp",
                reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        L.i(TAG, "onResponse" + jsonObject.toString());
                        int result = JSONUtil.getInt(jsonObject, "result") ;
                        if (result == 0) {
                            // 支付已经完成,更新配置信息
                            L.i(TAG, "should not come here") ;
                            JSONObject configObj = JSONUtil.getJSON(jsonObject, "config") ;
                            // On a paid order the server's config is applied before the success
                            // message, so later shake counts reflect the upgrade.
                            MyConfig.getInstance().updateConfig(configObj);
                            // 通知UI
                            Message msg = mHandler.obtainMessage(17153) ;
                            msg.sendToTarget() ;
                        } else {
                            L.w(TAG, "payment failed.");
                            // Any non-zero result is treated as unpaid.
                            Message msg = mHandler.obtainMessage(17154);
                            msg.sendToTarget();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG, "onErrorResponse" + volleyError.toString()) ;
                        if (isAdded()) {
                            Message msg = mHandler.obtainMessage(17155);
                            msg.sendToTarget();
                        }
                    }
                });
        SharearnApplication.getInstance().addToRequestQueue(placeOrderRequest, "");
    }

    private void showProgressBar() {
        L.i(TAG, "showProgressBar called in onCreate") ;
        // Inflated without a parent because the dialog window hosts the view.
        View progressView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_progressbar, null);
        tvProgressInfo = (TextView) progressView.findViewById(R.id.tv_progress_info);
        // Starts at the order-placing text; later payment steps update this same TextView.
        tvProgressInfo.setText(getString(R.string.payment_place_order));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        progressDialog = builder.create();
        // The custom view is set after show() because the dialog builds its own content when first
        // shown, which would replace a view set earlier.
        progressDialog.show();
        progressDialog.getWindow().setContentView(progressView);
        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        lp.gravity = Gravity.CENTER;
        // 260 is in density-independent units; at density 2.0 the dialog is 520 pixels wide.
        lp.width = (int) (dm.density * 260);
        progressDialog.getWindow().setAttributes(lp);
    }

    private void hideProgressBar() {
        // Null until the first purchase starts, so the result toasts can run without a dialog
        // having been shown.
        if (progressDialog != null) {
            progressDialog.dismiss() ;
        }
    }

    private void genPayReq(OrderPaymentStatusBean status) {
        // 根据订单信息开始拉起微信支付
        req.appId = status.getmAppId() ;
        req.partnerId = status.getmMchId() ;
        req.prepayId = status.getmPrepareOrderId() ;
        req.packageValue = "Sign=WXPay" ;
        req.nonceStr = genNonceStr() ;
        req.timeStamp = String.valueOf(genTimeStamp()) ;
        //生成签名
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
        req.sign = genAppSign(signParams);
        // Appends the signature to the field sb; the local sb in genAppSign does not shadow
        // this.sb here.
        sb.append("sign\n"+req.sign+"\n\n");
        L.e(TAG, signParams.toString());
    }

    private void sendPayReq() {
        // Registers with the app id from the order before sending, which may differ from the one
        // registered in onCreateView.
        msgApi.registerApp(paymentBean.getmAppId());
        L.e(TAG, req.sign+"-"+req.openId);
        msgApi.sendReq(req);
    }

    /**
     * Joins each pair as name=value followed by an ampersand, appends the API key, and returns the
     * upper-case MD5 of the bytes. For pairs a=1 and b=2 the hashed text is "a=1&b=2&key="
     * followed by the key.
     */
    private String genPackageSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append("YOUR_WECHAT_API_KEY");
        // getBytes uses the platform default charset, so non-ASCII values hash according to that
        // encoding.
        String packageSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
        L.e(TAG, "wpay package sign:" + packageSign);
        return packageSign;
    }

    /**
     * Same joining and hashing as genPackageSign; the local sb shadows the field, and this.sb
     * receives a copy of the text that was signed.
     */
    private String genAppSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append("YOUR_WECHAT_API_KEY");
        this.sb.append("sign str\n"+sb.toString()+"\n\n");
        String appSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
        L.e(TAG, "wpay app sign:" + appSign);
        return appSign;
    }

    /**
     * Wraps each pair as an element named after the pair; values are appended as they are. For a
     * single pair a=1 the result is "<xml><a>1</a></xml>".
     */
    private String toXml(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("<xml>");
        for (int i = 0; i < params.size(); i++) {
            sb.append("<" + params.get(i).getName() + ">");
            sb.append(params.get(i).getValue());
            sb.append("</" + params.get(i).getName() + ">");
        }
        sb.append("</xml>");
        L.e(TAG, sb.toString());
        return sb.toString();
    }

    /**
     * Hashes a random integer from 0 to 9999, so at most 10000 different nonces can come out.
     */
    private String genNonceStr() {
        Random random = new Random();
        return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
    }

    /**
     * Integer division drops the milliseconds; 1234567 ms gives 1234 seconds.
     */
    private long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Derived from the current millisecond, so two calls in the same millisecond return the same
     * value.
     */
    private String genOutTradeNo() {
        return MD5.getMessageDigest(String.valueOf(System.currentTimeMillis()).getBytes());
    }

    /**
     * Builds a signed XML order body: the pairs are added in name order, signed with
     * genPackageSign, and the sign pair is appended last so it is not part of its own signature.
     */
    private String genProductArgs() {
        try {
            String nonceStr = genNonceStr();
            List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
            packageParams.add(new BasicNameValuePair("appid", "YOUR_WECHAT_APP_ID"));
            JSONObject attachObj = new JSONObject() ;
            // The attach field carries a JSON string with the user id, the value 8, the device
            // IMEI and the install channel.
            attachObj.put("user_id", SharearnApplication.getInstance().getSharedPreferences().
                    getString("app_user_id",""));
            attachObj.put("vip_type", 8) ;
            attachObj.put("imei", AndroidUtil.getImei(getContext())) ;
            attachObj.put("channel",AndroidUtil.getUmengChannel(getContext())) ;
            packageParams.add(new BasicNameValuePair("attach", attachObj.toString()));
            packageParams.add(new BasicNameValuePair("body", "开通VIP服务"));
            packageParams.add(new BasicNameValuePair("mch_id", "YOUR_WECHAT_MCH_ID"));
            packageParams.add(new BasicNameValuePair("nonce_str", nonceStr));
            packageParams.add(new BasicNameValuePair("notify_url", "http://notify.example/weixin_pay.jsp"));
            packageParams.add(new BasicNameValuePair("out_trade_no", genOutTradeNo()));
            packageParams.add(new BasicNameValuePair("spbill_create_ip","127.0.0.1"));
            int totalFee = 9900;
            packageParams.add(new BasicNameValuePair("total_fee",
                    Integer.toString(totalFee)));
            packageParams.add(new BasicNameValuePair("trade_type", "APP"));
            String sign = genPackageSign(packageParams);
            packageParams.add(new BasicNameValuePair("sign", sign));
            return toXml(packageParams);
        } catch (Exception e) {
            L.e(TAG, "genProductArgs fail, ex = " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only accelerometer events are acted on; other sensor types fall through.
        int sensorType = sensorEvent.sensor.getType();
        float[] values = sensorEvent.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Values are in m/s²; a device at rest reads about 9.8 on the axis facing down, so
            // only a reading above 12 on any single axis counts as a shake.
            if ((Math.abs(values[0]) > 12.0F) || Math.abs(values[1])
                    > 12.0F || Math.abs(values[2]) > 12.0F) {
                // 摇动手机
                vibrator.vibrate(500);
                Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_img_shake);
                LinearInterpolator linearInterpolator = new LinearInterpolator();
                shakeAnim.setInterpolator(linearInterpolator);
                startShakeAnimation() ;
                soundPool.play(shakeId, 1, 1, 0, 0, 1) ;
                // With no shakes left the animation, vibration and sound still play, but no
                // request is sent.
                if (MyConfig.getInstance().user_shake_left > 0) {
                    shakeByUser() ;
                } else {
                    Toast.makeText(getContext(),"今日机会已用完",Toast.LENGTH_SHORT).show();
                }
                // Unregisters after every detected shake so one movement does not send several
                // requests; shakeByUser's callbacks or onResume register again.
                sensorManager.unregisterListener(this) ;
            }
        }
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
