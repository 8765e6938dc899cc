/*
 * Declares two private string fields and no methods.
 */
package com.ralrilia.filmfly.my.entity;

public class Common {
	private String app_service_number;
	private String how_to;
}
