/*
 * A bottom sheet with two WeChat share buttons and a cancel text. Both share buttons decode the
 * launcher icon as a thumbnail and call WeiXinUtils.sendUrlMsg with the same link, the invite
 * title and an empty description. They differ only in the final boolean: false for the chat button
 * and true for the timeline button. A share tap leaves the sheet open; only cancel dismisses it.
 */
package com.evralix.sharearn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evralix.sharearn.R;
import com.evralix.sharearn.util.WeiXinUtils;

public class InviteFriendDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "[SE-Invite]";


    private Handler parentHandler;

    private ImageButton btnInviteWechat;
    private ImageButton btnInviteMoments;
    private TextView btnInviteCancel;


    public InviteFriendDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * This constructor uses the bottom style, while the Handler constructor uses the base style.
     * onCreate applies bottom gravity and full width in both cases.
     */
    public InviteFriendDialog(Context context) {
        super(context, R.style.dialog_style_bottom);
    }


    public InviteFriendDialog(Context context, Handler handler) {
        super(context, R.style.dialog_style_base);
        parentHandler = handler;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_invite_friend);

        btnInviteWechat = (ImageButton) findViewById(R.id.btn_dialog_invite_wechat);
        btnInviteMoments = (ImageButton) findViewById(R.id.btn_dialog_invite_timeline);
        btnInviteCancel = (TextView) findViewById(R.id.btn_dialog_invite_cancel);

        btnInviteWechat.setOnClickListener(this);
        btnInviteMoments.setOnClickListener(this);
        btnInviteCancel.setOnClickListener(this);

        // 弹出窗口设置
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps the theme's flags; only the width and gravity
        // change.
        lp.copyFrom(getWindow().getAttributes());
        DisplayMetrics metric = getContext().getResources().getDisplayMetrics();
        lp.width = metric.widthPixels; // 布局宽度
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_dialog_invite_cancel){
            // Cancel is the only branch that closes the sheet.
            dismiss();
        } else if (v.getId() == R.id.btn_dialog_invite_wechat){
            final String url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.evralix.sharearn";
            // A new Bitmap is decoded on every tap.
            Bitmap bmThumb = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
            // The final false sends the link to a chat.
            WeiXinUtils.getInstance(getContext()).sendUrlMsg(
                    getContext(),
                    url,
                    bmThumb,
                    getContext().getResources().getString(R.string.str_invite_title),
                    "",
                    false);
        } else if (v.getId() == R.id.btn_dialog_invite_timeline){
            final String url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.evralix.sharearn";
            Bitmap bmThumb = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
            // The same call with true as the final argument sends the link to the timeline
            // instead.
            WeiXinUtils.getInstance(getContext()).sendUrlMsg(
                    getContext(),
                    url,
                    bmThumb,
                    getContext().getResources().getString(R.string.str_invite_title),
                    "",
                    true);
        }
    }


}
