/*
 * Shows an integer in a text view between a decrease and an increase button, and the displayed
 * text is the only place the current value is kept. Each click parses that text, adds or subtracts
 * the step, and writes the result back only if it stays within the minimum and maximum.
 * setSNPRules replaces the bounds and step and resets the shown value, and getNumber reads the
 * text back as an int.
 */
package com.evralix.sharearn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evralix.sharearn.R;
import com.evralix.sharearn.util.L;

/**
 * 数值Picker
 */
public class SimpleNumberPicker extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "[YYSC-SNP]";
    private TextView btnDecrease;
    private TextView btnIncrease;
    private TextView tvValue;

    /**
     * Until setSNPRules is called, the picker starts at 1, moves by 1 and cannot go below 1.
     */
    private int mMinimum = 1;
    private int mStep = 1;
    private int mDefault = 1;

    // Max integer number
    private int mMaximum = Integer.MAX_VALUE;

    public SimpleNumberPicker(Context context) {
        this(context, null);
    }

    public SimpleNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout's views children of this picker, so
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_widget_snp, this, true);
        btnDecrease = (TextView) findViewById(R.id.snp_btn_decrease);
        btnIncrease = (TextView) findViewById(R.id.snp_btn_increase);
        tvValue = (TextView) findViewById(R.id.snp_number_value);

        btnDecrease.setOnClickListener(this);
        btnIncrease.setOnClickListener(this);
        tvValue.setText(Integer.toString(mDefault));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.snp_btn_decrease) {
            // For example, with 3 shown, a step of 2 and a minimum of 1, 3 - 2 = 1 is accepted,
            // and the next click gives -1, so the value stays 1.
            int oldValue = Integer.parseInt(tvValue.getText().toString());
            int tmpNumber = oldValue - mStep;
            if (tmpNumber >= mMinimum)
                tvValue.setText(Integer.toString(tmpNumber));
        } else if (v.getId() == R.id.snp_btn_increase) {
            int oldValue = Integer.parseInt(tvValue.getText().toString());
            int tmpNumber = oldValue + mStep;
            if (tmpNumber <= mMaximum && tmpNumber <= Integer.MAX_VALUE)
                tvValue.setText(Integer.toString(tmpNumber));
        }
    }

    /**
     * The shown value is set to defaultNumber as given, without comparing it to min or max.
     */
    public void setSNPRules(int defaultNumber, int min, int max, int step) {
        mDefault = defaultNumber;
        mMinimum = min;
        mMaximum = max;
        mStep = step;
        tvValue.setText(Integer.toString(defaultNumber));
    }

    public int getNumber() {
        int number = 0;
        try {
            // When the text is not a valid integer, the error is logged and 0 is returned.
            number = Integer.valueOf(tvValue.getText().toString());
        } catch (NumberFormatException e) {
            L.e(TAG, "Invalid number exception:" + e.getMessage());
        }
        return number;
    }

}
