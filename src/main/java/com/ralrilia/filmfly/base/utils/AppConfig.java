/*
 * Keeps the user's login details (passport, token, token id, mobile and id) in one shared object
 * backed by the private preferences file "config". Each getter returns its in-memory copy and
 * loads it from preferences only while that copy is null or empty. Each setter updates the copy
 * and commits the value at once. clear removes all five keys and resets the copies to empty.
 */
package com.ralrilia.filmfly.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
	/*** 用户的登录信息说明 */
	public static final String  PASSPORT = "passport";
	public static final String  TOKEN = "token";
	public static final String  TOKEN_ID= "token_id";
	public static final String  MOBILE= "mobile";
	public static final String  FILMFLYID= "filmflyId";
	
	private Context mContext;
	private static AppConfig appConfig;
	private SharedPreferences sp_bug;
	private SharedPreferences sp;
	private static final String APP_CONFIG = "config";
	
	
	private String passort = "";
	private String token = "";
	private String token_id = "";
	private String mobile = "";
	private String filmfly_id = "";
	/**
	 * Only the first call's context opens the preferences; later calls return the same object
	 * whatever context they pass.
	 */
	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			System.out.println("空");
			appConfig = new  AppConfig();
			appConfig.mContext = context;
			appConfig.sp = appConfig.mContext.getSharedPreferences(
					APP_CONFIG, Context.MODE_PRIVATE);
		}
		return appConfig;
	}
	
	
	public String getFilmfly_id() {
		// The cached value is used once non-empty; until then every call reads the preference,
		// whose default is an empty string.
		if(this.filmfly_id == null || this.filmfly_id.equals("")){
			this.filmfly_id =  sp.getString(FILMFLYID,"");
		}
		
		return this.filmfly_id;
	}

	public void setFilmfly_id(String filmfly_id) {
		this.filmfly_id = filmfly_id;
		// commit writes synchronously before returning, so the value is on disk once the setter
		// ends.
		this.sp.edit().putString(FILMFLYID, filmfly_id).commit();
	}




	public String getPassort() {
		if(this.passort == null || this.passort.equals("")){
			this.passort =  sp.getString(PASSPORT,"");
		}
		
		return this.passort;
	}

	public void setPassort(String passort) {
		this.passort = passort;
		this.sp.edit().putString(PASSPORT, passort).commit();
	}


	public String getToken() {
		
		if(this.token == null || this.token.equals("")){
			this.token =  sp.getString(TOKEN,"");
		}
		
		return this.token;
	}
	public void setToken(String token) {
		this.token = token;
		this.sp.edit().putString(TOKEN, token).commit();
	}

	public String getToken_id() {
		if(this.token_id == null || this.token_id.equals("")){
			this.token_id =  sp.getString(TOKEN_ID,"");
		}
		
		return this.token_id;
	}

	public void setToken_id(String token_id) {
		this.token_id = token_id;
		this.sp.edit().putString(TOKEN_ID, token_id).commit();
	}

	public String getMobile() {
		
		if(this.mobile == null || this.mobile.equals("")){
			this.mobile =  sp.getString(MOBILE,"");
		}
		
		return this.mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
		this.sp.edit().putString(MOBILE, mobile).commit();
	}
	

	
	
	/**
	 * Each key is removed in its own commit, making five separate writes; the in-memory copies are
	 * reset even when sp is null.
	 */
	public void clear() {
		if (sp != null) {
			this.sp.edit().remove(MOBILE).commit();
			this.sp.edit().remove(PASSPORT).commit();
			this.sp.edit().remove(TOKEN).commit();
			this.sp.edit().remove(TOKEN_ID).commit();
			this.sp.edit().remove(FILMFLYID).commit();
		}
		this.passort = "";
		this.token = "";
		this.token_id = "";
		this.mobile = "";
		this.filmfly_id = "";
	}
}
