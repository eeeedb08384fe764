/*
 * Handles JPush broadcast intents by branching on the action: registration, custom message,
 * notification received and notification opened. Each broadcast's extras are logged first through
 * printBundle, which reads the known non-string keys with their proper types. Custom messages
 * carry a content type and a JSON extra string that select the branch. Notifications only have
 * their title and alert text logged.
 */
package com.evralix.sharearn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.evralix.sharearn.util.AndroidUtil;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.StringUtil;

import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

	private static final String TAG="[LM-PushReceiver]";
	
	/**
	 * Replaced on every broadcast, so it refers to the context of the most recent one.
	 */
	private Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext=context;
        Bundle bundle = intent.getExtras();
        L.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
        
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            L.d(TAG, "RegId:" + regId);
            //client ID
            StringBuilder clientId=new StringBuilder();
             // The MAC address stays empty when there is no WifiManager or no connection info.
             String macAddress="";
        	 WifiManager wifiMgr=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
             WifiInfo info=(null==wifiMgr?null:wifiMgr.getConnectionInfo());
             if(null!=info){
            	 macAddress=info.getMacAddress();
             }
            String imei=AndroidUtil.getImei(context);
            AndroidUtil.getImsi(context);
     		// The pieces are joined with '#' as IMEI#MAC#model, so with no MAC the middle part is
     		// empty, giving for example IMEI##model.
     		clientId.append(imei);
     		clientId.append("#");
     		clientId.append(macAddress);
     		clientId.append("#");
     		clientId.append(Build.MODEL);
     		StringUtil.getMd5Value(clientId.toString());
        } else if(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())){
        	bundle.getString(JPushInterface.EXTRA_TITLE);
            bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String msgExtra=bundle.getString(JPushInterface.EXTRA_EXTRA);
            String msgType=bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
            L.d(TAG,"msgType:"+msgType+"|"+"msgExtra:"+msgExtra);
            // The extra string is parsed as JSON before the type checks, since the group_lm and
            // seckill branches read fields from it.
            JSONObject jsonObj=JSONUtil.getJSON(msgExtra);
            if("group_lm".equals(msgType) && JSONUtil.getString(jsonObj,"msg").equals("group_lm_push")){
            	SharearnApplication.getInstance().getSharedPreferences();
            } else if("invite".equals(msgType)){
            	
            } else if("seckill".equals(msgType)){
            	JSONUtil.getString(jsonObj,"title");
            	JSONUtil.getString(jsonObj,"subtitle");
            }
        } else if(JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())){
        	// Received and opened notifications read the same two extras and only log them.
        	String msgTitle=bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            String content=bundle.getString(JPushInterface.EXTRA_ALERT);
            L.d(TAG,"msgTitle:"+msgTitle+"\n msgBody:"+content);
        } else if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())){
        	String msgTitle=bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            String content=bundle.getString(JPushInterface.EXTRA_ALERT);
            L.d(TAG,"msgTitle:"+msgTitle+"\n msgBody:"+content);
        }
		
	}
	
	private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // The notification id is stored as an int and the connection-change flag as a boolean.
            // Bundle.getString returns null for non-string values, so these keys are read with
            // matching getters.
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            }else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            }else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

}
