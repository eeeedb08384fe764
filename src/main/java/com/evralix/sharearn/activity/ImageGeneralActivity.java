package com.evralix.sharearn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;

/**
 * Shows the network image given in the "url_to_load" extra, with a back button in the title bar.
 */
public class ImageGeneralActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold btn_page_left and img_general, or findViewById returns null and the
        // calls below throw.
        setContentView(R.layout.layout_activity_image_general);

        // Set before the URL check, so back works even if loading is slow.
        findViewById(R.id.btn_page_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("url_to_load");
        // Without a URL there is nothing to show.
        if (url == null || url.equals("")) {
            finish();
            return;
        }

        NetworkImageView imgGeneral = (NetworkImageView) findViewById(R.id.img_general);
        // The placeholder stays while the image loads, and if it fails.
        imgGeneral.setDefaultImageResId(R.drawable.ph_image);
        // The URL is fetched through the app's shared Volley image loader.
        imgGeneral.setImageUrl(url, SharearnApplication.getInstance().getVolleyImageLoader());
    }
}
