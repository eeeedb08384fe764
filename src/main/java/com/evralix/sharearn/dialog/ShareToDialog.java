/*
 * Shows a full-width dialog at the bottom of the screen that shares one task as a link, either to
 * the WeChat timeline or to a chat. The link is the task's content URL with query parameters for
 * the user's WeChat open id, the task id, the package name and the channel. updateTaskBean and
 * onCreate each queue a Volley request for the thumbnail, and the callbacks store the result in
 * bmThumb. A share sends whatever bmThumb holds at click time, so a tap made before any image
 * arrives sends null. The open id is read from shared preferences once, when the dialog is
 * constructed.
 */
package com.evralix.sharearn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.model.ShareTaskBean;
import com.evralix.sharearn.util.AndroidUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.WeiXinUtils;

/**
 * Bottom sheet offering to share one task to the WeChat timeline or to a chat. updateTaskBean must
 * be called before the dialog is shown, because onCreate reads task without a null check.
 */
public class ShareToDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "[LM-ShareToDialog]";

    private Handler parentHandler;

    private ShareTaskBean task;
    /**
     * Written only by the Volley callbacks: set to the decoded image on success and reset to null
     * on error. Requests run asynchronously, so the last callback to arrive decides the value.
     */
    private Bitmap bmThumb;
    /**
     * Read once in each constructor, with an empty string when the preference is absent, so later
     * changes to the preference are not seen by this instance.
     */
    private String strOpenId;

    private ImageButton btnShareToTimeline;
    private ImageButton btnShareToWechat;
    private TextView btnCancel;

    public ShareToDialog(Context context, int theme) {
        super(context, theme);
        strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
        L.i(TAG, "wx_open_id get:" + strOpenId);
    }

    public ShareToDialog(Context context) {
        super(context, R.style.dialog_style_base);
        strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
        L.i(TAG, "wx_open_id get:" + strOpenId);
    }

    public ShareToDialog(Context context, Handler handler) {
        super(context, R.style.dialog_style_base);
        strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
        L.i(TAG, "wx_open_id get:" + strOpenId);

        parentHandler = handler;
    }

    /**
     * Stores the task and queues a thumbnail download. Passing 0 for maximum width and height
     * keeps Volley from downscaling, and RGB_565 uses two bytes per pixel and drops alpha. A null
     * value fails at task.getmThumb().
     */
    public void updateTaskBean(ShareTaskBean value) {
        task = value;
        ImageRequest imgRequest = new ImageRequest(task.getmThumb(), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                bmThumb = bitmap;
            }
        }, 0, 0, ImageView.ScaleType.MATRIX, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                bmThumb = null;
            }
        });
        SharearnApplication.getInstance().addToRequestQueue(imgRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_share_to);

        btnShareToTimeline = (ImageButton)findViewById(R.id.btn_dialog_share_timeline);
        btnShareToWechat = (ImageButton)findViewById(R.id.btn_dialog_share_wechat);
        btnCancel = (TextView)findViewById(R.id.btn_dialog_share_cancel);

        btnShareToTimeline.setOnClickListener(this);
        btnShareToWechat.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // Copying the current attributes first keeps the theme's other window settings. Only the
        // width, set to the screen width, and the gravity, set to bottom, are changed.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(this.getWindow().getAttributes());
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        lp.width = dm.widthPixels;
        lp.gravity = Gravity.BOTTOM;
        this.getWindow().setAttributes(lp);

        // Queues a second thumbnail request using the constructor form without a scale type. This
        // one reads task, so updateTaskBean must already have run.
        ImageRequest imgRequest = new ImageRequest(task.getmThumb(), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                bmThumb = bitmap;
            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                bmThumb = null;
            }
        });
        SharearnApplication.getInstance().addToRequestQueue(imgRequest);
    }

    @Override
    public void onClick(View v) {
        // Only the two share branches use the builder. For content C, id 5 and open id X, it
        // yields "C?wx_open_id=X&news_id=5&package=<package>&channel=<channel>".
        StringBuilder sb = new StringBuilder();

        switch (v.getId()) {
            case R.id.btn_dialog_share_timeline:
                sb.append(task.getmContent());
                sb.append("?wx_open_id=" + strOpenId);
                sb.append("&news_id=" + task.getmId());
                sb.append("&package=" + getContext().getPackageName());
                sb.append("&channel=" + AndroidUtil.getUmengChannel(getContext()));
                // The final true selects the timeline, and the description argument is an empty
                // string.
                WeiXinUtils.getInstance(getContext()).sendUrlMsg(getContext(),
                        sb.toString(), bmThumb, task.getmTitle(), "", true);
                break;

            case R.id.btn_dialog_share_wechat:
                sb.append(task.getmContent());
                sb.append("?wx_open_id=" + strOpenId);
                sb.append("&news_id=" + task.getmId());
                sb.append("&package=" + getContext().getPackageName());
                sb.append("&channel=" + AndroidUtil.getUmengChannel(getContext()));
                // The same link as the timeline branch. The final false sends it to a chat
                // instead.
                WeiXinUtils.getInstance(getContext()).sendUrlMsg(getContext(),
                        sb.toString(), bmThumb, task.getmTitle(), "", false);
                break;

            case R.id.btn_dialog_share_cancel:
                this.dismiss();
                break;
        }
    }

    /**
     * Back dismisses the dialog. Every key returns true, so no key event reaches the default
     * Dialog handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.dismiss();
        }
        return true;
    }
}
