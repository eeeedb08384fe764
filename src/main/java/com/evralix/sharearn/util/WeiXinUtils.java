package com.evralix.sharearn.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares web links to WeChat. The result comes back through WXEntryActivity.
 */
public class WeiXinUtils {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    // WeChat rejects thumbnails over 32 KB; a JPEG of at most 120x120 stays well below that.
    private static final int THUMB_SIZE = 120;

    private final IWXAPI api;

    private WeiXinUtils(Context context) {
        // true asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        // registerApp must run before sendReq.
        api.registerApp(APP_ID);
    }

    /** A sender on the current application's context (kept in no static, so it never outlives its application). */
    public static WeiXinUtils getInstance(Context context) {
        return new WeiXinUtils(context.getApplicationContext());
    }

    /**
     * Shares url as a web page with its title, description and thumbnail (which may be null), to
     * Moments when toTimeline is true, else to a chat.
     */
    public void sendUrlMsg(Context context, String url, Bitmap thumb, String title, String description,
                           boolean toTimeline) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = description;
        // With a null thumb no thumbnail is sent.
        if (thumb != null) {
            msg.thumbData = toThumbData(thumb);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Unique per send so replies can be told apart. Two sends in the same millisecond would
        // share it.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private static byte[] toThumbData(Bitmap bitmap) {
        // Fits the longer side to 120 px and never enlarges: 480x240 gives scale 0.25 and 120x60,
        // while 100x50 stays as is.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // max(1, ...) keeps a very thin image from rounding to 0 px, which createScaledBitmap
        // rejects.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG drops transparency; transparent areas come out opaque.
        small.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
