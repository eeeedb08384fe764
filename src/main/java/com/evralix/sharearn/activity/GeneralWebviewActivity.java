/*
 * Opens the page whose address arrives in the "url_to_load" extra, showing it in a WebView under
 * the help title with a back button and no right-hand button.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evralix.sharearn.R;

public class GeneralWebviewActivity extends Activity {
    private static final String TAG = "[SE-GeneralWV]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_general_webview);

        //left back button
        ImageButton btnPageLeft = (ImageButton) findViewById(R.id.btn_page_left);
        btnPageLeft.setVisibility(View.VISIBLE);
        // Back only finishes this screen; it does not step back through the WebView's page
        // history.
        btnPageLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tv_page_title)).setText(R.string.str_help_title);
        //right close button
        ImageButton btnPageRight = (ImageButton) findViewById(R.id.btn_page_right);
        btnPageRight.setVisibility(View.GONE);


        String url = getIntent().getStringExtra("url_to_load");
        // A missing or empty address closes the screen at once, and the return keeps loadUrl from
        // being reached with nothing to load.
        if(url == null || (url != null && url.equals(""))) {
            finish();
            return;
        }

        //webview part
        WebView wvGeneral = (WebView) findViewById(R.id.webview_general);
        wvGeneral.loadUrl(url);

    }
}
