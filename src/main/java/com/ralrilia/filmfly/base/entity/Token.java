package com.ralrilia.filmfly.base.entity;

/**
 * 会话令牌 (pubInit 返回)；短信验证码接口也用它带回提示 msg 和倒计时秒数 life
 */
public class Token {

	private String token;
	private String token_id;
	private String msg;
	private String life;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken_id() {
		return token_id;
	}

	public void setToken_id(String token_id) {
		this.token_id = token_id;
	}

	public String getMsg() {
		return msg;
	}

	public String getLife() {
		return life;
	}
}
