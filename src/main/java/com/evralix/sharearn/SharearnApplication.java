/*
 * Sets up app-wide services: a static instance of itself, the shared Volley request queue and
 * image loader, and the app's preferences file. onCreate records the instance and starts the push
 * and update libraries. Other code queues requests through addToRequestQueue and loads images
 * through getVolleyImageLoader, and both create the queue on first use.
 */
package com.evralix.sharearn;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.umeng.update.UmengUpdateAgent;
import com.evralix.sharearn.util.L;

public class SharearnApplication extends Application{

	private static SharearnApplication APP_INSTANCE;
	private static final String TAG="[SE-APP]";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before anything else, so code run during start-up can already call getInstance.
		APP_INSTANCE=this;
		
		/* JPush */
		JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
		JPushInterface.init(this);     		// 初始化 JPush
		String jpushId=JPushInterface.getRegistrationID(this);
		L.i(TAG,"jpush id:"+jpushId);
		/* 友盟更新 */
		UmengUpdateAgent.update(this);
	}
	
	public SharedPreferences getSharedPreferences(){
		// Every caller of this overload and of the editor method gets the same private preferences
		// file.
		return getSharedPreferences("perferences_sharearn", MODE_PRIVATE);
	}
	
	public SharedPreferences.Editor getSharedPreferencesEditor(){
		return getSharedPreferences("perferences_sharearn", MODE_PRIVATE).edit();
	}
	
	public static synchronized SharearnApplication getInstance(){
		return APP_INSTANCE;
	}
	
	
	/* Volley */
	private RequestQueue volleyRequestQueue;
	private ImageLoader volleyImageLoader;
	
	/**
	 * Built lazily on first use and reused afterwards, so all requests share one queue.
	 */
	private RequestQueue getRequestQueue() {
		if (volleyRequestQueue == null) {
			L.i(TAG,"Volley.newRequestQueue called ...");
			volleyRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return volleyRequestQueue;
	}
	
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		L.i(TAG,"addToRequestQueue with tag:"+tag);
		// A null or empty tag falls back to the class tag, which is the same tag the one-argument
		// overload sets.
		req.setTag(TextUtils.isEmpty(tag)?TAG:tag);
		getRequestQueue().add(req);
	}
	
	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue().add(req);
	}
	
	/**
     * 取消请求.
     * 
     * @param tag
     *            标签，取消对应tag的所有请求
     */
    public void cancelPendingRequests(Object tag) {
    	L.i(TAG,"cancelPendingRequests with tag:"+tag);
        // If no request was ever queued, the queue does not exist and there is nothing to cancel.
        if (volleyRequestQueue != null) {
        	volleyRequestQueue.cancelAll(tag);
        }
    }
	
	public ImageLoader getVolleyImageLoader(){
		if(volleyImageLoader==null){
			L.i(TAG,"new Volley.ImageLoader called ...");
			volleyImageLoader=new ImageLoader(getRequestQueue(), new VolleyBitmapCache());
		}
		return volleyImageLoader;
	}
	
	private class VolleyBitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;

		public VolleyBitmapCache() {
			// The limit is in bytes because sizeOf returns byte counts: 20*1024*1024 is
			// 20,971,520. A 1080x1920 bitmap at 4 bytes per pixel counts 4320*1920 = 8,294,400, so
			// two such images fit and a third evicts the least recently used one.
			int maxSize=20*1024*1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes()*bitmap.getHeight();

				}
			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
	}

}
