package com.evralix.sharearn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evralix.sharearn.R;

/**
 * The account page's "secret gift" popup: a gift picture and a short text; close or back dismisses it.
 */
public class SecretGiftDialog extends Dialog {

    public SecretGiftDialog(Context context) {
        // The style sets the window look. The dialog stays cancelable, so back dismisses it.
        super(context, R.style.dialog_style_base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before findViewById, or the close button is not found.
        setContentView(R.layout.layout_dialog_secret_gift);

        findViewById(R.id.btn_dialog_secret_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
