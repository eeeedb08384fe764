package com.evralix.sharearn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of category tabs in the earning page's header; a plain LinearLayout.
 */
public class SmoothScrollLinearLayout extends LinearLayout {

    /**
     * Only the inflation constructor exists, so this view is built from layout XML with
     * attributes.
     */
    public SmoothScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
