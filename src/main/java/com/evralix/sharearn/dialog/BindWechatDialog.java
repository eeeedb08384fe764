/*
 * A bottom sheet that spans the screen width and offers to bind a WeChat account. The bind button
 * sends a WeChat SendAuth login request for user info, posts message 8194 to the parent handler
 * and dismisses. The cancel button and the Back key both post 8193 and dismiss. Only the Handler
 * constructor sets the handler; a dialog built any other way reports nothing to its owner.
 */
package com.evralix.sharearn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.evralix.sharearn.R;

public class BindWechatDialog extends Dialog implements View.OnClickListener{

    private static final String TAG = "[LM-BindWeixin]";

    /**
     * Null unless the Handler constructor was used; every send below checks for null first.
     */
    private Handler parentHandler;
    /**
     * Rebuilt and registered on each bind tap; nothing else reads it.
     */
    private IWXAPI api;

    private Button btnBindWeixin;
    private TextView tvCancel;

    public BindWechatDialog(Context context, int theme) {
        super(context, theme);
    }

    public BindWechatDialog(Context context) {
        super(context, R.style.dialog_style_base);
    }

    public BindWechatDialog(Context context, Handler handler) {
        super(context, R.style.dialog_style_base);
        parentHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_bind_wechat);

        btnBindWeixin = (Button) findViewById(R.id.btn_dialog_bind);
        tvCancel = (TextView) findViewById(R.id.btn_dialog_cancel);

        btnBindWeixin.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // 弹出窗口设置
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current window attributes keeps the flags the theme set, so only the width
        // and gravity are overridden.
        lp.copyFrom(getWindow().getAttributes());
        DisplayMetrics metric = getContext().getResources().getDisplayMetrics();
        lp.width = metric.widthPixels; // 布局宽度
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_dialog_bind){
            // The API object must be registered under the app id before sendReq. sendReq returns
            // without the login result, and this dialog never receives that result.
            api = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID", true);
            api.registerApp("YOUR_WECHAT_APP_ID");
            //从微信获取用户信息
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks for the user's profile, and the state string is echoed back in
            // WeChat's response.
            req.scope = "snsapi_userinfo";
            req.state = "evralix_haha";
            api.sendReq(req);
            if (parentHandler != null) {
                // The message is queued and handled later on the handler's thread, so the parent
                // sees it after this dialog has dismissed.
                Message msg = parentHandler.obtainMessage(8194);
                msg.sendToTarget();
            }
            dismiss();

        } else if (v.getId() == R.id.btn_dialog_cancel) {
            if (parentHandler != null) {
                Message msg = parentHandler.obtainMessage(8193);
                msg.sendToTarget();
            }
            dismiss();
        }
    }

    /**
     * 监听手机上的返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back takes the same path as the cancel button: it reports 8193 and then closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (parentHandler != null) {
                Message msg = parentHandler.obtainMessage(8193);
                msg.sendToTarget();
            }
            dismiss();
        }
        // Back is consumed here; other keys keep the default dialog handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
