/*
 * Shows a full-width panel anchored to the bottom of the screen, with a confirm text and a cancel
 * text. Both texts use the dialog itself as their click listener. onClick maps the id of the
 * tapped view to CLICKCONFIRM or CLICKCANCEL and sends that code to the caller's Handler. onCreate
 * sets the window width before initView sizes the panel from it.
 */
package com.evralix.sevideo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evralix.sevideo.R;

public class QuitDialog extends Dialog implements View.OnClickListener {

	private Context mContext;

	private LinearLayout llContent;
	private TextView tvConfirm;
	private TextView tvCancel;

	public static final int CLICKCONFIRM = 177664;

	public static final int CLICKCANCEL = 177851;

	private int windowWidth;

	private Handler mHandler;
	private int type;

	public QuitDialog(Context context, Handler handler) {
		super(context, R.style.dialog_style_base);
		this.mContext = context;
		this.mHandler = handler;
	}

	public QuitDialog(Context context, Handler handler, int type) {
		super(context, R.style.dialog_style_base);
		this.mContext = context;
		this.mHandler = handler;
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_quit);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		lp.width = dm.widthPixels;
		// Bottom gravity pins this panel to the lower edge of the screen, while the other dialogs
		// here are centred.
		lp.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(lp);
		windowWidth = lp.width;
		initView();
	}

	private void initView() {
		llContent = (LinearLayout) findViewById(R.id.ll_main);
		ViewGroup.LayoutParams params = llContent.getLayoutParams();
		params.width = windowWidth;
		// The panel spans the whole window and is half as tall: a 1080 px wide screen gives a
		// panel 540 px high.
		params.height = params.width * 1 / 2;
		llContent.setLayoutParams(params);

		tvConfirm = (TextView) findViewById(R.id.tv_confirm);
		tvConfirm.setOnClickListener(this);

		tvCancel = (TextView) findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// A view with any other id falls through to default and sends nothing.
		switch (view.getId()) {
		case R.id.tv_cancel:
			mHandler.sendEmptyMessage(CLICKCANCEL);
			break;

		case R.id.tv_confirm:
			mHandler.sendEmptyMessage(CLICKCONFIRM);
			break;
		default:
			break;
		}
	}

}
