/*
 * A centred popup that shows a bonus amount, a title, a first subtitle and a second subtitle that
 * appears only for tasks. updateContent stores the values and onCreate copies them into the views.
 * Dialog runs onCreate once, on the first show, so updateContent must come before that. The close
 * button and the Back key dismiss the dialog, and every key press is consumed.
 */
package com.evralix.sharearn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evralix.sharearn.R;

import java.text.DecimalFormat;

public class BonusDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "[LM-BindWeixin]";


    private ImageButton btnCloseDialog;
    private TextView tvBonus;
    private TextView tvTitle;
    private TextView tvSubTitle1;
    private TextView tvSubTitle2;

    private Handler parentHandler;

    /**
     * An amount in hundredths of the displayed unit, so 1234 is shown as ¥12.34.
     */
    private int mBonus;
    private String mTitle;
    private String mSubtitle1;
    private boolean mIsTask;

    /**
     * The pattern always gives at least one integer digit and exactly two decimals, so 5/100 is
     * shown as "0.05".
     */
    private DecimalFormat df = new DecimalFormat("##0.00");


    public BonusDialog(Context context) {
        super(context, R.style.dialog_style_base);
    }

    public BonusDialog(Context context, int theme) {
        super(context, theme);
    }


    public BonusDialog(Context context, Handler handler) {
        super(context, R.style.dialog_style_base);
        parentHandler = handler;
    }

    /**
     * This only stores the values. A call made after the dialog was first shown leaves the
     * existing text unchanged.
     */
    public void updateContent(int bonus, String title, String subTitle1, boolean isTask){
        mBonus = bonus;
        mTitle = title;
        mSubtitle1 = subTitle1;
        mIsTask = isTask;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_bonus);

        btnCloseDialog = (ImageButton) findViewById(R.id.btn_dialog_bonus_close);
        btnCloseDialog.setOnClickListener(this);
        tvBonus = (TextView) findViewById(R.id.tv_db_bonus);
        tvTitle = (TextView) findViewById(R.id.tv_db_title);
        tvSubTitle1 = (TextView) findViewById(R.id.tv_db_subtitle1);
        tvSubTitle2 = (TextView) findViewById(R.id.tv_db_subtitle2);

        // Casting to float before the division avoids integer division: 1234/100 would be 12, but
        // the float result 12.34 formats as "12.34".
        tvBonus.setText("¥" + df.format((float)mBonus/100));
        tvTitle.setText(mTitle);
        tvSubTitle1.setText(mSubtitle1);

        if (mIsTask){
            tvSubTitle2.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the line's space, so the layout does not shift when
            // the second subtitle is hidden.
            tvSubTitle2.setVisibility(View.INVISIBLE);
        }


        // 弹出窗口设置
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        DisplayMetrics metric = getContext().getResources().getDisplayMetrics();
        // The window is sized to 75% of the screen width and 60% of its height; a 1080x1920 screen
        // gives 810x1152.
        lp.width = (int) (metric.widthPixels * 0.75); // 布局宽度
        lp.height = (int) (metric.heightPixels * 0.6);

        getWindow().setAttributes(lp);


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_dialog_bonus_close){
            dismiss();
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
        // Returning true for every key stops all key handling here, although only Back does
        // anything.
        return true;
    }
}
