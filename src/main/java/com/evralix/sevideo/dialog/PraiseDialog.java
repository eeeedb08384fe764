/*
 * Shows a centred dialog whose button only dismisses it, with no Handler involved. When type is 1,
 * initView overwrites the layout's title and body with fixed text; any other type keeps the
 * layout's own text. onCreate widens the window to the screen width before initView sizes the
 * content from it.
 */
package com.evralix.sevideo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evralix.sevideo.R;

public class PraiseDialog extends Dialog {

	private Context mContext;

	private LinearLayout llContent;
	private Button btnKnow;
	private TextView tvTitle;
	private TextView tvContent;
	private int windowWidth;
	private int type;

	public PraiseDialog(Context context, int type) {
		super(context, R.style.dialog_style_base);
		this.mContext = context;
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_praise);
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
		// Four fifths of the window wide, with height at 9/13 of that width: a 1080 px screen
		// gives 864 by 598 after integer division.
		lp.height = lp.width * 9 / 13;
		llContent.setLayoutParams(lp);

		btnKnow = (Button) findViewById(R.id.btn_know);
		btnKnow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvContent = (TextView) findViewById(R.id.tv_content);
		// Any type other than 1 leaves the texts from dialog_praise unchanged.
		if (type == 1) {
			tvTitle.setText("五星好评");
			tvContent.setText("去应用市场给五星好评,可获取相应奖励");
		}
	}

}
