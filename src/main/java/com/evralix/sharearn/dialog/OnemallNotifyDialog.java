/*
 * A centred notice with a share button. Tapping share posts message 16641 to the parent handler
 * and dismisses. The Back key dismisses without posting anything, and all key presses are
 * consumed. Only the Handler constructor sets parentHandler, and the share click uses it without a
 * null check.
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

import com.evralix.sharearn.R;

public class OnemallNotifyDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "[LM-ShareToDialog]";


    private Handler parentHandler;
    private TextView btnShare;


    public OnemallNotifyDialog(Context context, int theme) {
        super(context, theme);
    }

    public OnemallNotifyDialog(Context context) {
        super(context, R.style.dialog_style_base);
    }

    public OnemallNotifyDialog(Context context, Handler handler) {
        super(context, R.style.dialog_style_base);
        parentHandler = handler;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_onemall_notify);

        // The view is looked up by id and must exist in layout_dialog_onemall_notify, or the
        // setOnClickListener call on the next line throws.
        btnShare = (Button) findViewById(R.id.btn_dialog_notify_share);
        btnShare.setOnClickListener(this);
        // 弹出窗口设置
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Only the width is set, to 90% of the screen; the height comes from the layout.
        lp.width = (int) (dm.widthPixels * 0.9); // 布局宽度
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_dialog_notify_share:
                // Obtaining the message and sending it to its target queues it on the parent's
                // thread. The dismiss after it does not wait for the message to be handled.
                Message msg = parentHandler.obtainMessage(16641);
                msg.sendToTarget();

                dismiss();
                break;
        }
    }


    /**
     * 监听手机上的返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        // Returning true for every key consumes all key presses; only Back closes the dialog.
        return true;
    }
}
