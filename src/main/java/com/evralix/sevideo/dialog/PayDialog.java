/*
 * Shows a centred dialog whose single button sends TOPAY to the caller's Handler and then
 * dismisses the dialog. onCreate widens the window to the screen width and stores that width, and
 * initView then sizes the content from the stored value.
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
import android.widget.Button;
import android.widget.LinearLayout;

import com.evralix.sevideo.R;

public class PayDialog extends Dialog {

	private Context mContext;

	private LinearLayout llContent;
	private Button btnKnow;

	private int windowWidth;

	private Handler mHandler;

	/**
	 * Message code the Handler receives when the button is tapped.
	 */
	public static final int TOPAY = 18908;

	public PayDialog(Context context, Handler handler) {
		super(context, R.style.dialog_style_base);
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pay);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		lp.width = dm.widthPixels;
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		windowWidth = lp.width;
		initView();
	}

	private void initView() {
		llContent = (LinearLayout) findViewById(R.id.ll_praise);
		ViewGroup.LayoutParams lp = llContent.getLayoutParams();
		lp.width = windowWidth * 4 / 5;
		// Height is seven tenths of a width that is four fifths of the window: a 1080 px screen
		// gives 864 by 604, because 6048 / 10 truncates.
		lp.height = lp.width * 7 / 10;
		llContent.setLayoutParams(lp);

		btnKnow = (Button) findViewById(R.id.btn_know);
		btnKnow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(TOPAY);
				dismiss();
			}
		});
	}

}
