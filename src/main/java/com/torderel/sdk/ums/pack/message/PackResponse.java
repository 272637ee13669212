/*
 * The parser sets these public fields; getErrorMessage formats the status it is given and ignores
 * the field.
 */
package com.torderel.sdk.ums.pack.message;

/**
 * 响应基类：status 为设备返回的状态码，0 表示成功；type 为子命令
 */
public class PackResponse {

	public int status;
	public int type;

	public String getErrorMessage(int status) {
		return "设备返回错误状态: " + status;
	}

}
