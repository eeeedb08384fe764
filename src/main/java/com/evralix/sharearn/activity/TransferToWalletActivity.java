/*
 * Lets the user submit a transfer request, optionally with an image picked from the device.
 * Tapping the image launches a content picker; onActivityResult decodes the chosen image at
 * reduced size into bmpWechatBarcode and shows it. Confirm builds a multipart POST from saved
 * preferences, app and device details, plus that bitmap as JPEG. It then shows a progress dialog
 * and queues the request. The callbacks dismiss the dialog and, on result 0, set result code 10
 * and close the activity.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.util.AndroidUtil;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MultipartEntity;
import com.evralix.sharearn.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class TransferToWalletActivity extends Activity {

    public static final String TAG = "[SE-Transfer]";
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int PICK_FROM_GALLERY = 1;

    private static final int MSG_POST_SUBMIT_OK = 1;

    @Bind(R.id.btn_page_left)
    ImageButton btnPageLeft;
    @Bind(R.id.tv_page_title)
    TextView tvPageTitle;
    @Bind(R.id.img_wechat_barcode)
    ImageView imgWechatBarcode;
    @Bind(R.id.btn_transfer_confirm)
    Button btnConfirm;

    /**
     * Stays null until a picture is decoded; submitTransferRequest leaves out the image part while
     * it is null.
     */
    private Bitmap bmpWechatBarcode = null;

    /**
     * A new dialog is created on every showProgressing call; hideProgressing dismisses only the
     * one created last.
     */
    private AlertDialog progressDialog;

    /**
     * Only MSG_POST_SUBMIT_OK produces a toast; messages with any other code are ignored.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_POST_SUBMIT_OK) {
                // 提交成功
                Toast.makeText(
                        TransferToWalletActivity.this,
                        "提交成功",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_transfer);
        ButterKnife.bind(this);

        btnPageLeft.setVisibility(View.VISIBLE);
        tvPageTitle.setText(R.string.str_transfer_wallet);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri pickUri;
        // A cancelled pick leaves the earlier bitmap and preview unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_GALLERY:
                    // 获取选中图片的路径
                    pickUri = data.getData();
                    try {
                        // If decoding fails this yields null, which clears the preview and means
                        // no image part is sent.
                        bmpWechatBarcode = decodeBitmapStream(pickUri);
                        imgWechatBarcode.setImageBitmap(bmpWechatBarcode);
                    } catch (Exception e) {
                        L.e(TAG, "getBitmap() return:" + e.getMessage());
                    }
                    break;
            }
        }
    }

    @OnClick(R.id.img_wechat_barcode)
    public void onBarcodeClicked() {
        pickBarcodeFromGallery();
    }

    private void pickBarcodeFromGallery() {
        try {
            Intent intent = new Intent(
                    Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PICK_FROM_GALLERY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    "系统中没有安装有相册应用",
                    Toast.LENGTH_LONG).show();
        }
    }

    private Bitmap decodeBitmapStream(Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass only reads the dimensions into opts without allocating pixels. It
            // consumes the stream, so the stream is reopened for the real decode.
            opts.inJustDecodeBounds = true;

            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();

            Display display = getWindowManager().getDefaultDisplay();
            int windowWidth = display.getWidth();
            int scale = 1;
            // Uses integer division. A 2160-pixel-wide image on a 1080-pixel display gives scale
            // 2, while a 1500-pixel image gives 1, so anything under twice the screen width
            // decodes at full size.
            if (opts.outWidth > windowWidth) {
                scale = opts.outWidth / windowWidth;
            }

            opts.inJustDecodeBounds = false;
            // BitmapFactory rounds inSampleSize down to a power of two, so a scale of 3 still
            // decodes at half width and height.
            opts.inSampleSize = scale;

            in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
        } catch (IOException e) {
            L.e(TAG, "IOException :" + e.getMessage());
        }
        return bitmap;
    }

    public byte[] bitmapToBytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Quality 100 keeps the most detail, but it also gives the largest JPEG to upload.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    @OnClick(R.id.btn_page_left)
    public void onPageTitleLeft() {
        finish();
    }

    @OnClick(R.id.btn_transfer_confirm)
    public void onBtnConfirm() {

        submitTransferRequest();
    }

    private void showProgressing() {
        L.i(TAG, "showProgressBar called in onCreate");

        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.layout_dialog_progressbar, null);
        TextView tvProgressInfo = (TextView) dialogView
                .findViewById(R.id.tv_progress_info);
        tvProgressInfo.setText("正在提交请求，请稍侯");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog is shown before its content is replaced, because AlertDialog installs its own
        // layout when first shown and would overwrite content set earlier.
        progressDialog = builder.create();
        progressDialog.show();
        progressDialog.getWindow().setContentView(dialogView);

        WindowManager.LayoutParams lp = progressDialog.getWindow()
                .getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();

        lp.gravity = Gravity.CENTER;
        // Converts 260 density-independent pixels to pixels; for example, a density of 3.0 gives a
        // width of 780.
        lp.width = (int) (dm.density * 260);

        progressDialog.getWindow().setAttributes(lp);
    }

    private void hideProgressing() {
        // The null check is needed because the dialog exists only after showProgressing has run at
        // least once.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void submitTransferRequest() {
        MultipartRequest postRequest = new MultipartRequest(
                "https://news.host.example/news_order.jsp",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        L.i(TAG, "onResponse : "+response);
                        JSONObject jsonObj = JSONUtil.getJSON(response);
                        hideProgressing();
                        int error = JSONUtil.getInt(jsonObj, "result");
                        if (error == 0) {
                            Toast.makeText(
                                    TransferToWalletActivity.this,
                                    "提交成功",
                                    Toast.LENGTH_SHORT)
                                    .show();

                            // Hands result code 10 back to an activity that started this one for a
                            // result, then closes.
                            TransferToWalletActivity.this.setResult(10);
                            TransferToWalletActivity.this.finish();

                        } else if (error == 2) {
                            // 余额满100元才可提现，继续努力哟~
                            Toast.makeText(
                                    TransferToWalletActivity.this,
                                    "余额满100元才可提现，继续努力哟"
                                    , Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // Any result other than 0 or 2 shows the generic server-error message.
                            Toast.makeText(
                                    TransferToWalletActivity.this,
                                    TransferToWalletActivity.this.getString(R.string.error_network_server_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG, "onErrorResponse : " + volleyError.toString());
                        // The dialog is dismissed on failure as well as on success, before either
                        // toast.
                        hideProgressing();
                        if (volleyError instanceof TimeoutError) {
                            Toast.makeText(
                                    TransferToWalletActivity.this,
                                    TransferToWalletActivity.this.getString(R.string.error_network_timeout),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(
                                    TransferToWalletActivity.this,
                                    TransferToWalletActivity.this.getString(R.string.error_network_server_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        MultipartEntity entity = postRequest.getMultiPartEntity();
        SharedPreferences sp = SharearnApplication.getInstance()
                .getSharedPreferences();
        String strOpenId = sp.getString("user_wechat_open_id", "");
        // Text fields sent with every submission; random carries the current time in milliseconds.
        entity.addStringPart("cmd", "49");
        entity.addStringPart("wx_open_id", strOpenId);
        entity.addStringPart("package_name", AndroidUtil
                .getPackageName(SharearnApplication.getInstance()));
        entity.addStringPart("random", Long.toString(System.currentTimeMillis()));
        entity.addStringPart("channel", AndroidUtil
                .getUmengChannel(SharearnApplication.getInstance()));
        entity.addStringPart("app_version", Integer.toString(AndroidUtil
                .getVersion(SharearnApplication.getInstance())));
        entity.addStringPart("android_version",
                Integer.toString(Build.VERSION.SDK_INT));

        // The image part is added only when a picture was picked and decoded successfully.
        if(bmpWechatBarcode != null) {
            byte[] data = bitmapToBytes(bmpWechatBarcode);
            entity.addBinaryPart("code_img", data);
        }

        // Shown before the request is queued, so either callback has a dialog to dismiss.
        showProgressing();
        // Timeout of 60*1000 = 60000 ms, zero retries and a backoff multiplier of 1.0. The request
        // gets a single attempt, which ends in a TimeoutError after a minute with no response.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60*1000, 0, 1.0f));
        SharearnApplication.getInstance().addToRequestQueue(postRequest, "");
    }
}
