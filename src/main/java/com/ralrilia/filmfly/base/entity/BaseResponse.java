package com.ralrilia.filmfly.base.entity;

/**
 * 接口返回的外层：{"ret_code": "0", "ret_message": "...", "data": {...}}
 */
public class BaseResponse<T> {

	private String ret_code;
	private String ret_message;
	private T data;

	/**
	 * ret_code "0" 为成功
	 */
	public boolean isSuccessed() {
		return "0".equals(ret_code);
	}

	public String getRet_code() {
		return ret_code;
	}

	public void setRet_code(String ret_code) {
		this.ret_code = ret_code;
	}

	public String getRet_message() {
		return ret_message;
	}

	public void setRet_message(String ret_message) {
		this.ret_message = ret_message;
	}

	public T getData() {
		return data;
	}
}
