/*
 * A centred popup listing comma-separated lucky numbers three to a line, with a close button. The
 * numbers are taken from the String constructor and formatted once in onCreate. The window takes
 * 90% of the screen width and half its height.
 */
package com.evralix.sharearn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evralix.sharearn.R;

public class OnemallLuckyNumberDialog extends Dialog{

    private static final String TAG = "[LM-YyscLN]";

    /**
     * A comma-separated list, set only by the String constructor.
     */
    private String luckyNumber;

    private Button btnCloseDialog;


    public OnemallLuckyNumberDialog(Context context, int theme) {
        super(context, theme);
    }

    public OnemallLuckyNumberDialog(Context context, String numbers) {
        super(context, R.style.dialog_style_base);
        luckyNumber = numbers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_onemall_dialog_lucky_number);

        btnCloseDialog = (Button) findViewById(R.id.btn_yysc_dialog_close);
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tvLuckyNumbers = (TextView) findViewById(R.id.tv_yysc_lucky_number_content);
        // Each number is followed by two spaces, and a newline comes after every third number. For
        // example, "1,2,3,4" becomes "1  2  3  \n4  ". An empty string splits into one empty
        // element and shows only the two spaces.
        String[] numbers = luckyNumber.split(",");
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<numbers.length;i++) {
            sb.append(numbers[i]).append("  ");
            if ((i+1)%3 == 0){
                sb.append('\n');
            }
        }
        tvLuckyNumbers.setText(sb.toString());

        // 弹出窗口设置
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        DisplayMetrics metric = getContext().getResources().getDisplayMetrics();
        // The window is 90% of the screen width and 50% of its height, centred on the screen.
        lp.width = (int) (metric.widthPixels * 0.9); // 布局宽度
        lp.height = (int) (metric.heightPixels * 0.5);
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);

    }

}
