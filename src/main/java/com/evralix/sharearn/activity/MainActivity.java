/*
 * Hosts the four main tabs, swapping the fragment in main_content as the radio group changes, and
 * sets up the user's identity on start. On launch it either derives a new user id from device
 * details or reuses the stored one. It then registers the device with the account service and
 * loads the reply into the shared MyConfig. The shake, exchange and account tabs need a stored
 * WeChat open id; without one the bind dialog appears and the tab reverts to news. WeChat
 * authentication results arrive through NotificationCenter, subscribed in onCreate and
 * unsubscribed in onDestroy; each closes the progress and bind dialogs.
 */
package com.evralix.sharearn.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.dialog.BindWechatDialog;
import com.evralix.sharearn.dialog.BonusDialog;
import com.evralix.sharearn.fragment.EarningMainFragment;
import com.evralix.sharearn.fragment.ExchangeMainFragment;
import com.evralix.sharearn.fragment.MyAccountMainFragment;
import com.evralix.sharearn.fragment.ShakeMainFragment;
import com.evralix.sharearn.interf.IWXAuthentication;
import com.evralix.sharearn.util.AndroidUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.NotificationCenter;
import com.evralix.sharearn.util.SharearnRequestUtils;
import com.evralix.sharearn.util.StringUtil;

import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements IWXAuthentication {
    private static final String TAG = "[SE-Main]";

    // user login info
    private SharedPreferences thePref = SharearnApplication.getInstance().getSharedPreferences();
    //user ID for identification
    private String strUserId;


    /**
     * strImei and strImsi are read on every launch; strMacAddress is set only when a new user id
     * is generated.
     */
    private String strImei;
    private String strImsi;
    private String strMacAddress;

    //progressbar dialog when waiting for authentication
    private AlertDialog progressDialog;

    // tab click listener
    private RadioButton tabExchange, tabAccount, tabNews, tabShake;

    //階層們一共4個fragment
    private Fragment fragExchange, fragAccount, fragNews, fragShake;

    // fresher bonus dialog
    private BonusDialog bonusDialog;

    //bind wechat dialog
    private BindWechatDialog bindWechatDialog;

    /**
     * This handler is passed to BindWechatDialog: code 8193 closes the progress and bind dialogs,
     * 8194 shows the progress dialog, and other codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // cancel wechat binding
                case 8193: {
                    cancelWechatBinding();
                }
                break;

                // show progress bar
                case 8194:
                {showProgressbar();}
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_activity_main);

        RadioGroup rgTabs = (RadioGroup) findViewById(R.id.rg_tab_menu);
// tab
        tabNews = (RadioButton) findViewById(R.id.rb_main_news);
        tabShake = (RadioButton) findViewById(R.id.rb_main_shake);
        tabExchange = (RadioButton) findViewById(R.id.rb_main_exchange);
        tabAccount = (RadioButton) findViewById(R.id.rb_main_account);

        //階層
        fragNews = new EarningMainFragment();
        // The fragments are created once per activity and reused on every tab switch, so each
        // instance keeps its fields between switches.
        fragShake = new ShakeMainFragment();
        fragExchange = new ExchangeMainFragment();
        fragAccount = new MyAccountMainFragment();

        //for registration, first check if current version is the first time run
        boolean isCurrentVersionFirstTime = thePref.getString("app_current_version", "").equals(AndroidUtil.getVersionName(this));

        //if this version runs for the first time, generate and store the user id; else read the stored one
        if (!isCurrentVersionFirstTime) {
            // isCurrentVersionFirstTime is true when the stored version name equals the running
            // one. This branch therefore runs when no version is stored yet or it differs, that is
            // on a fresh install or after an upgrade.
            StringBuilder sb = new StringBuilder();

            strImei = AndroidUtil.getImei(this);
            strImsi = AndroidUtil.getImsi(this);

            strMacAddress = "";
            WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
            // The MAC stays empty when the Wi-Fi service or its connection info is unavailable.
            WifiInfo info = (wifiMgr == null) ? null : wifiMgr.getConnectionInfo();
            if (info != null) {
                strMacAddress = info.getMacAddress();
            }
            String strModel = android.os.Build.MODEL;
            // The id is the MD5 of IMEI, MAC and model joined by "#", with the package name
            // appended directly after the model, so the same inputs always give the same id.
            strUserId = StringUtil.getMd5Value(sb.append(strImei).append("#").append(strMacAddress).append("#").append(strModel).append(AndroidUtil.getPackageName(this)).toString());

            L.i(TAG, "User id:" + strUserId);

            // The id is committed before the version name; if the version write never happens, the
            // next launch simply regenerates the id.
            thePref.edit().putString("app_user_id", strUserId).commit();

            thePref.edit().putString("app_current_version", AndroidUtil.getVersionName(this)).commit();

            L.i(TAG, "JPUSH jason id:" + JPushInterface.getRegistrationID(MainActivity.this));
        } else {
            // On later launches of the same version the stored id is reused and only IMEI and IMSI
            // are re-read; the MAC field is left unset.
            this.strUserId = thePref.getString("app_user_id", "");
            strImei = AndroidUtil.getImei(this);
            strImsi = AndroidUtil.getImsi(this);
        }
        // Registration runs on every launch, whichever branch produced the id.
        registerUserDevice();

        L.i(TAG, "JPUSH jason id:" + JPushInterface.getRegistrationID(MainActivity.this));

        //tab switch listener
        rgTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When a gated tab is refused, checking the news tab fires this listener again
                // with rb_main_news, which shows the news fragment. For example, tapping exchange
                // while unbound opens the bind dialog and lands back on news.
                switch (checkedId) {
                    // news part doesn't need wechat binded
                    case R.id.rb_main_news: {
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragNews).commit();
                    }
                    break;
                    case R.id.rb_main_shake: {
                        //if wechat binded
                        if (isWechatBinded()) getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragShake).commit();
                        else tabNews.setChecked(true);
                    }
                    break;
                    case R.id.rb_main_exchange: {
                        //if wechat binded
                        if (isWechatBinded()) getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragExchange).commit();
                        else tabNews.setChecked(true);
                    }
                    break;
                    case R.id.rb_main_account: {
                        //if wechat binded
                        if (isWechatBinded()) getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragAccount).commit();
                        else tabNews.setChecked(true);
                    }
                    break;
                }
            }
        });

        //default: main news will show
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragNews).commit();
        //set wechat authentication listener
        NotificationCenter.subscribeWXAuthentication(this);

        // prepare fresher bonus dialog
        if(bonusDialog == null)
        {
            // bonusDialog is always null at this point in onCreate, so the dialog is built and
            // filled once per activity instance; showing it is a separate step.
            bonusDialog = new BonusDialog(this);
            bonusDialog.updateContent(2000, "首次登录奖励", "", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the MobclickAgent.onPause call so the analytics library can time each visit
        // to this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent delivered to this existing activity returns the user to news, re-checking
        // its radio button so the tab bar matches the fragment shown.
        super.onNewIntent(intent);
        //所有除賺錢外的階層都要降回杯具賺錢階層
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragNews).commit();
        tabNews.setChecked(true);
    }

    //user authentication
    public boolean isWechatBinded()
    {
        //if wechat binded not
        if(thePref.getString("user_wechat_open_id", "").equals(""))
        {
            // The check has a side effect: an empty stored open id shows the bind dialog, which is
            // created once with mHandler and reused on later refusals.
            if(bindWechatDialog == null) bindWechatDialog = new BindWechatDialog(this, mHandler);

            bindWechatDialog.show();

            return false;
        }else{
            //wechat binded already, do nothing
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing pairs with the subscription in onCreate, so NotificationCenter no longer
        // calls back into this destroyed activity.
        super.onDestroy();

        //remove wechat authentication listener
        NotificationCenter.unSubscribeWXAuthentication(this);
    }

    private void gotoShakeFragment(){
        // Checking the radio button keeps the tab bar in step with the fragment shown next.
        tabShake.setChecked(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragShake).commit();
    }

    //register user device for user account info and transaction
    private void registerUserDevice()
    {
        // Sends the user id, push registration id, IMEI, IMSI, a MAC read through AndroidUtil
        // rather than the strMacAddress field, the device model, and the stored open id, which is
        // empty until WeChat is bound.
        Map<String, String> reqParams = SharearnRequestUtils.getRegisterUserParams(strUserId, JPushInterface.getRegistrationID(this), strImei, strImsi, AndroidUtil.getMac(this), android.os.Build.MODEL, thePref.getString("user_wechat_open_id", ""));

        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST, "https://account.service.example/user_info.jsp", reqParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                L.i(TAG, "onResponse" + jsonObject.toString());

                // The reply goes into the shared MyConfig singleton; the balance-records screen
                // reads user_balance_nb from that same instance.
                MyConfig.getInstance().updateConfig(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                L.e(TAG, "onErrorResponse" + volleyError.toString());

                // A failed registration only shows a toast; it is not retried.
                if (volleyError instanceof TimeoutError) {
                    Toast.makeText(MainActivity.this, getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

    //cancel wechat binding
    private void cancelWechatBinding()
    {
        // Closes the progress dialog before the bind dialog, and expects bindWechatDialog to have
        // been created already by isWechatBinded.
        hideProgressbar();
        bindWechatDialog.dismiss();
    }

    //show fresher bonus dialog
    private void showFresherBonus()
    {
        //open bonus dialog
        if (bonusDialog != null) bonusDialog.show();
    }

    //show progress bar
    private void showProgressbar() {
        L.i(TAG, "showProgressbar");
        // Each call builds a new dialog and keeps only the latest one in progressDialog.
        View progressView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_progressbar, null);
        TextView tvProgressInfo = (TextView) progressView.findViewById(R.id.tv_progress_info);
        tvProgressInfo.setText(R.string.tips_waiting);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        progressDialog = builder.create();
        progressDialog.show();
        // The custom view is set on the window after show(), once the dialog's window content
        // exists, replacing the builder's default layout.
        progressDialog.getWindow().setContentView(progressView);

        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        lp.gravity = Gravity.CENTER;
        // The width is 260dp converted to pixels: at density 2.0 that is 520 pixels; the height is
        // left to the dialog.
        lp.width = (int) (260 * dm.density);
        progressDialog.getWindow().setAttributes(lp);
    }

    //hide progress bar
    private void hideProgressbar() {
        L.i(TAG, "hideProgressbar");
        // Does nothing if no progress dialog has been shown yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    //handle with authentication callback
    //authentication  succeed!
    @Override
    public void onSuccess() {
        //user登入後刪掉wechat login dialog
        cancelWechatBinding();
    }

    //authentication failed!
    @Override
    public void onFailure() {
        // Failure, like success and cancellation, only closes the progress and bind dialogs; this
        // activity stores no binding result itself.
        cancelWechatBinding();
    }

    //wechat authentication cancelled
    @Override
    public void onCancel() {
        cancelWechatBinding();
    }
}
