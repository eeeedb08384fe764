/*
 * Receives callbacks from the WeChat SDK for two kinds of results: login authorization and message
 * sharing. onCreate hands the launching intent to the SDK, which calls back onReq or onResp on
 * this activity. A successful login code is exchanged on a worker thread for an access token and
 * then the user profile, using two blocking Volley calls. The profile is then posted to the app
 * server to bind the account, and the outcome is announced through NotificationCenter as success
 * or failure. Share results are recorded as analytics events and forwarded to the static
 * parentHandler.
 */
package com.evralix.sevideo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.NotificationCenter;
import com.evralix.sharearn.util.SharearnRequestUtils;
import com.evralix.sharearn.util.UTF8StringRequest;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "[SE-WXEntry]";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The third argument asks the SDK to check the signature of the WeChat app. handleIntent
		// must follow so the SDK can parse the intent that started this activity and dispatch it
		// to onReq or onResp.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		api.handleIntent(getIntent(), this);
	}
	@Override  
	protected void onNewIntent(Intent intent) {  
	    super.onNewIntent(intent);
	}
	@Override
	public void onReq(BaseReq baseReq) {
		L.i(TAG,baseReq.toString());
		// Requests coming from WeChat are only logged, and nothing else handles them, so the
		// activity closes at once.
		finish();
	}
	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) { 
			SendAuth.Resp mResp=(SendAuth.Resp)resp;
			// A user cancel is ignored: no notification fires, and only the finish at the end of
			// onResp runs. Code 0 starts the exchange, and any other code reports failure at once.
			if (BaseResp.ErrCode.ERR_USER_CANCEL!=mResp.errCode) {
				if (resp.errCode==0) {
					String strCode=mResp.code;
					L.i(TAG,"weixin code received");
					final String URL1="https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="+strCode+"&grant_type=authorization_code";
					// The work runs on a new thread because RequestFuture.get blocks until Volley
					// delivers the result, and Volley delivers on the main thread, so waiting
					// there would never return. onResp finishes the activity as soon as this
					// thread starts, and the thread carries on independently.
					new Thread(new Runnable(){
					    @Override
					    public void run() {
					    	try {
								RequestFuture<String> rfToken=RequestFuture.newFuture();
								StringRequest requestToken=new StringRequest(URL1, rfToken, rfToken);
								SharearnApplication.getInstance().addToRequestQueue(requestToken);
								String resultToken="";
								try {
									// Rethrowing sends an interruption or a failed request to the
									// outer catch, which logs it and reports failure.
									resultToken=rfToken.get();
								} catch (InterruptedException|ExecutionException e) {
									throw e;
								}
								L.i(TAG,"access token response received");
								JSONObject tokenJson=JSONUtil.getJSON(resultToken);
					    		// org.json's getString throws if access_token or openid is absent,
					    		// as in an error reply, so such a reply also ends in the outer
					    		// catch and is reported as failure.
					    		String token=tokenJson.getString("access_token");
					    		String openid=tokenJson.getString("openid");
					    		final String URL2="https://api.weixin.qq.com/sns/userinfo?access_token="+token+"&openid="+openid;
					    		RequestFuture<String> rfLogin=RequestFuture.newFuture();
					    		UTF8StringRequest request2=new UTF8StringRequest(URL2, rfLogin, rfLogin);
					    		SharearnApplication.getInstance().addToRequestQueue(request2);
					    		String resultLogin="";
					    		try {
					    			resultLogin=rfLogin.get();
					    		} catch (InterruptedException|ExecutionException e) {
					    			throw e;
					    		}
					    		L.i(TAG,resultLogin);
					    		JSONObject infoJson=JSONUtil.getJSON(resultLogin);
					    		final String strCity=JSONUtil.getString(infoJson,"city");
					    		final String strProvince=JSONUtil.getString(infoJson,"province");
					    		final String strCountry=JSONUtil.getString(infoJson,"country");
					    		final String strLanguage=JSONUtil.getString(infoJson,"language");
					    		final String strNick=JSONUtil.getString(infoJson,"nickname");
					    		final String strUnionId=JSONUtil.getString(infoJson,"unionid");
					    		final String strHeadImg=JSONUtil.getString(infoJson,"headimgurl");
					    		final int gender=JSONUtil.getInt(infoJson,"sex");
					    		//绑定微信
					    		String strOpenId=JSONUtil.getString(infoJson, "openid");
					    		SharedPreferences sePref=SharearnApplication.getInstance().getSharedPreferences();
		    		    		final SharedPreferences.Editor lmEditor=sePref.edit();
		    					// The openid is saved only when non-empty, and before the bind
		    					// request is sent, so an empty value never overwrites a stored one
		    					// here. The error listener clears it again if binding fails.
		    					if(strOpenId!=null&&!strOpenId.equals("")){
		    						lmEditor.putString("user_wechat_open_id", strOpenId).commit();
		    					}
		    		    		// The app user id comes from preferences and is empty if none is
		    		    		// stored. The WeChat access token is sent along with the profile
		    		    		// fields.
		    		    		Map<String,String> reqParams= SharearnRequestUtils.getBindWechatParams(sePref.getString("app_user_id",""), strOpenId, strUnionId, token, strCity, strProvince, strCountry, strLanguage, strNick, gender, strHeadImg);
		    		    		MyJSONObjectRequest objRequest=new MyJSONObjectRequest(
		    		    				Method.POST, 
		    		    				"https://api.example/user_info.jsp", 
		    		    				reqParams, 
		    		    				new Response.Listener<JSONObject>(){
		    								@Override
		    								public void onResponse(JSONObject response) {
		    									L.i(TAG,"onResponse"+response.toString());
		    				    				// The reply's config object refreshes the shared
		    				    				// MyConfig singleton before success is announced, so
		    				    				// listeners reacting to the notification read the
		    				    				// updated values.
		    				    				JSONObject jsonConfig=JSONUtil.getJSON(response,"config");
		    				    				MyConfig.getInstance().updateConfig(jsonConfig);
		    									NotificationCenter.fireMessage(NotificationCenter.TYPE_WX_AUTHENTICATION, "success");
		    								}}, 
		    								new Response.ErrorListener(){
		    						            @Override
		    						            public void onErrorResponse(VolleyError error) {
		    						                L.e(TAG,"onErrorResponse"+error.toString());
		    						                // Clearing the stored openid undoes the save made
		    						                // before the request was queued.
		    						                lmEditor.putString("user_wechat_open_id", "").commit();
		    						                NotificationCenter.fireMessage(NotificationCenter.TYPE_WX_AUTHENTICATION, "failure");
		    						            }
		    								}
		    						);
		    		    		// An empty tag makes the application fall back to its default tag
		    		    		// for this request.
		    		    		SharearnApplication.getInstance().addToRequestQueue(objRequest,"");
		    		    		finish();
					    	} catch(Exception e){
					    		L.e(TAG,e.getMessage());
					    		// Failure is posted on the main thread, like the other
					    		// notifications, which fire from onResp or from Volley listener
					    		// callbacks.
					    		runOnUiThread(new Runnable(){
					    			@Override
					    			public void run() {
					    				NotificationCenter.fireMessage(NotificationCenter.TYPE_WX_AUTHENTICATION, "failure");
					    			}
					    		});
					    		finish();
					    	}
					    }
					}).start();
				} else {
					NotificationCenter.fireMessage(NotificationCenter.TYPE_WX_AUTHENTICATION, "failure");
				}
			}
		} else if(resp instanceof SendMessageToWX.Resp) {  
			SendMessageToWX.Resp sendResp=(SendMessageToWX.Resp)resp;  
			L.i(TAG,"SendMessageToWX errCode:"+sendResp.errCode+"-"+sendResp.errStr);  
			if(sendResp.errCode==0){
				MobclickAgent.onEvent(
		    			getApplicationContext(),
		    			"d_1"
		    	);
				// parentHandler is static and may be null, in which case only the analytics event
				// is recorded. Success, user cancel and any other error each send their own
				// distinct message code.
				if (parentHandler!=null) {
					Message msg=parentHandler.obtainMessage(8448);
					msg.sendToTarget();
				}
			} else if(BaseResp.ErrCode.ERR_USER_CANCEL==sendResp.errCode){
				MobclickAgent.onEvent(
		    			getApplicationContext(),
		    			"d_3"
		    	);
				if (parentHandler!=null) {
					Message msg=parentHandler.obtainMessage(8450);
					msg.sendToTarget();
				}
			} else {
				MobclickAgent.onEvent(
		    			getApplicationContext(),
		    			"d_2"
		    	);
				if (parentHandler!=null) {
					Message msg=parentHandler.obtainMessage(8449);
					msg.sendToTarget();
				}
			}
		}
		// Reached for every response type, including a cancelled login and responses of neither
		// handled type.
		finish();
	}
	private IWXAPI api;
	/**
	 * Static, so it is shared by every instance of this activity and stays set until replaced.
	 */
	public static Handler parentHandler;
}
