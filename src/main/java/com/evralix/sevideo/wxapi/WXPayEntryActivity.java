/*
 * WeChat's callback intent is handed to the SDK in onCreate, and the SDK then calls onReq or
 * onResp on this activity. Both of those finish it, so the screen lives for one callback only.
 * Results reach the app only through the static orderingHandler. If nothing has set the handler by
 * the time the reply arrives, the result is dropped.
 */
package com.evralix.sevideo.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat Pay answers here. A paid order sends 17410 (verify the order) to orderingHandler, anything
 * else 17411.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}
	@Override
	public void onReq(BaseReq baseReq) {
		finish();
	}
	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses are forwarded. errCode 0 gives 17410, and every other code, a cancel
		// included, gives 17411.
		if (resp instanceof PayResp && orderingHandler != null) {
			orderingHandler.sendEmptyMessage(resp.errCode == 0 ? 17410 : 17411);
		}
		finish();
	}
	private IWXAPI api;
	public static Handler orderingHandler;
}
