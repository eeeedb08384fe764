/*
 * Shows a centred dialog with a reminder text and one button; tapping the button sends a message
 * code to the caller's Handler and then dismisses the dialog. The type given at construction picks
 * both the reminder string and the code. With 1 you get settingRemind2 and TOSETTINGWINDOW. With
 * any other value, including the 0 left by the two-argument constructor, you get settingRemind and
 * TOSETTINGHOME. onCreate stores the window width before initView sizes the content from it.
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
import android.widget.TextView;

import com.evralix.sevideo.R;

public class GoSettingDialog extends Dialog {

	private Context mContext;

	private LinearLayout llContent;
	private Button btnSetting;
	private TextView tvReminder;

	private int windowWidth;

	private Handler mHandler;

	/**
	 * Message code the Handler receives when type is not 1.
	 */
	public static final int TOSETTINGHOME = 144090;

	/**
	 * Message code the Handler receives when type is 1.
	 */
	public static final int TOSETTINGWINDOW = 141190;

	private int type;

	public GoSettingDialog(Context context, Handler handler) {
		super(context, R.style.dialog_style_base);
		this.mContext = context;
		this.mHandler = handler;
	}

	public GoSettingDialog(Context context, Handler handler, int type) {
		super(context, R.style.dialog_style_base);
		this.mContext = context;
		this.mHandler = handler;
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting);
		// The current window attributes are copied first, so only the width and gravity change;
		// windowWidth has to be set before initView reads it.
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
		// The content is four fifths of the window wide, with height at 11/13 of that width: on a
		// 1080 px screen this gives 864 by 731, since 9504 / 13 truncates.
		lp.width = windowWidth * 4 / 5;
		lp.height = lp.width * 11 / 13;
		llContent.setLayoutParams(lp);

		btnSetting = (Button) findViewById(R.id.btn_tosetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == 1) {
					mHandler.sendEmptyMessage(TOSETTINGWINDOW);
				} else {
					mHandler.sendEmptyMessage(TOSETTINGHOME);
				}
				dismiss();
			}
		});

		tvReminder = (TextView) findViewById(R.id.tv_reminder);
		if (type == 1) {
			tvReminder.setText(mContext.getResources().getString(
					R.string.settingRemind2));
		} else {
			tvReminder.setText(mContext.getResources().getString(
					R.string.settingRemind));
		}

	}

}
