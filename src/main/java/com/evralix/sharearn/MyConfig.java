/*
 * Keeps the signed-in user's account figures, daily income, task categories and broadcast entries
 * in one process-wide object. Server replies feed a JSON config object to updateConfig, which
 * overwrites the fields from it. Screens then read the public fields or the two lists directly.
 */
package com.evralix.sharearn;

import com.evralix.sharearn.model.BroadcastBean;
import com.evralix.sharearn.model.TaskCategory;
import com.evralix.sharearn.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyConfig {
	private static final String TAG="[SE-MyConfig]";
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null, and the private
	 * constructor keeps it the only instance.
	 */
	private static MyConfig mInstance=new MyConfig();
	
	//account
	public String user_name="";
	public String user_wx_openid="";
	public String user_headimg="";
	public String user_invite_code="";
	public long user_vip_end_date;
	public int user_vip_type;
	public int user_status_invite_get;
	public int user_status_flux_get;
	public int user_invite_count;
	public int user_balance;
	public int user_balance_nb;		// N币
	public int user_shake_left=0;
	public int user_status_news_hb=0;
	public int user_state;
	public int sharearn_total_today=0;
	public int user_income_yesterday=0;
	public int user_income_today=0;
	//task config
	private List<TaskCategory> config_categories=new ArrayList<TaskCategory>();
	//broadcasting box
	private List<BroadcastBean> config_broadcasts=new ArrayList<BroadcastBean>();
	
	private MyConfig(){
	}
	
	public synchronized static MyConfig getInstance(){
		return mInstance;
	}
	
	/**
	 * A null argument leaves everything unchanged. User fields change only when a user object is
	 * present, and the income pair only when user_points is present. The other top-level numbers
	 * are reassigned on every call from whatever JSONUtil returns for their keys.
	 */
	public void updateConfig(JSONObject jsonConfig){
		if(jsonConfig!=null){
			JSONObject jsonUser=JSONUtil.getJSON(jsonConfig, "user");
			if(jsonUser!=null){
				user_name=JSONUtil.getString(jsonUser,"wx_nickname");
				user_status_invite_get=JSONUtil.getInt(jsonUser,"status_invite_get");
				user_vip_type=JSONUtil.getInt(jsonUser,"vip");
				user_wx_openid=JSONUtil.getString(jsonUser,"wx_open_id");
				user_balance=JSONUtil.getInt(jsonUser,"balance");
				user_vip_end_date=JSONUtil.getLong(jsonUser,"vip_end_time");
				user_headimg=JSONUtil.getString(jsonUser,"wx_headimg_url");
				user_invite_count=JSONUtil.getInt(jsonUser,"invite_count");
				user_status_flux_get=JSONUtil.getInt(jsonUser,"status_flux_get");
				user_state=JSONUtil.getInt(jsonUser,"status");
				user_balance_nb=JSONUtil.getInt(jsonUser,"balance_nb");
				user_invite_code=JSONUtil.getString(jsonUser,"invite_code");
			}
			sharearn_total_today=JSONUtil.getInt(jsonConfig,"share_all_nb");
			JSONObject jsonPoints=JSONUtil.getJSON(jsonConfig,"user_points");
			if(null!=jsonPoints){
				user_income_today=JSONUtil.getInt(jsonPoints,"t_nb");
				user_income_yesterday=JSONUtil.getInt(jsonPoints,"y_nb");
			}
			user_shake_left=JSONUtil.getInt(jsonConfig,"user_number");
			user_status_news_hb=JSONUtil.getInt(jsonConfig,"status_get_news_hb");
			//解析task_category
			JSONArray jsonCategories=JSONUtil.getJSONArray(jsonConfig,"category_list");
			// Each list is cleared only when its array is present: a missing array keeps the
			// previous entries, while an empty array empties the list.
			if(jsonCategories!=null){
				config_categories.clear();
				for(int i=0;i<jsonCategories.length();i++){
					JSONObject jsonCategory=JSONUtil.getJSONByIndex(jsonCategories,i);
					int id=JSONUtil.getInt(jsonCategory, "category_id");
					String name=JSONUtil.getString(jsonCategory, "category_name");
					// Categories keep the order of the server's array, and the same holds for
					// broadcasts below.
					config_categories.add(new TaskCategory(id, name));
				}
			}
			//解析shareList
			JSONArray jsonShares=JSONUtil.getJSONArray(jsonConfig,"share_list");
			if(jsonShares!=null){
				config_broadcasts.clear();
				for(int i=0;i<jsonShares.length();i++){
					JSONObject jsonShare=JSONUtil.getJSONByIndex(jsonShares,i);
					String nickname=JSONUtil.getString(jsonShare,"wx_nickname");
					int share_nb=JSONUtil.getInt(jsonShare,"share_nb");
					long share_time=JSONUtil.getLong(jsonShare, "time");
					BroadcastBean shareBean=new BroadcastBean(nickname,share_nb,share_time);
					config_broadcasts.add(shareBean);
				}
			}
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see the next updateConfig clear and
	 * refill it.
	 */
	public List<TaskCategory> getTaskCategories(){
		return config_categories;
	}
	
	public List<BroadcastBean> getBroadcasts(){
		return config_broadcasts;
	}
	
}
