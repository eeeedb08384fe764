/*
 * Shows a centred dialog with two tappable texts, each sending its own code to the caller's
 * Handler. btn_set_default sends SETVIDEODEFAULT and btn_set_friend sends SETVIDEOFRIEND. Neither
 * listener calls dismiss. onCreate widens the window to the screen width before initView sizes the
 * content from it.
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

public class VideoSettingDialog extends Dialog {

	private Context mContext;

	private LinearLayout llContent;
	private TextView btnSetDefault;
	private TextView btnSetFriend;

	private int windowWidth;

	private Handler mHandler;

	/**
	 * Codes the Handler uses to tell the two choices apart.
	 */
	public static final int SETVIDEOFRIEND = 12387;

	public static final int SETVIDEODEFAULT = 13400;

	public VideoSettingDialog(Context context, Handler handler) {
		super(context, R.style.dialog_style_base);
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_video_setting);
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
		llContent = (LinearLayout) findViewById(R.id.ll_main);
		ViewGroup.LayoutParams lp = llContent.getLayoutParams();
		lp.width = windowWidth * 4 / 5;
		// Same sizing as the praise dialog: four fifths of the window wide with a 9:13 height
		// ratio, so a 1080 px screen gives 864 by 598.
		lp.height = lp.width * 9 / 13;
		llContent.setLayoutParams(lp);

		btnSetDefault = (TextView) findViewById(R.id.btn_set_default);
		btnSetDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(SETVIDEODEFAULT);
			}
		});

		btnSetFriend = (TextView) findViewById(R.id.btn_set_friend);
		btnSetFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(SETVIDEOFRIEND);
			}
		});

	}

}
