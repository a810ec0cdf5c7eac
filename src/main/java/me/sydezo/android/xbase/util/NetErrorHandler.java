/*
 * Turns a network exception into a small JSON string with type "error" and a user-facing message
 * chosen by connectivity and exception class.
 */
package me.sydezo.android.xbase.util;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import me.sydezo.http.HttpUtil;

public class NetErrorHandler extends HttpUtil {

	public static final String MSG_REQUEST_FAILED = "网络请求错误,请稍后再试";
	public static final String MSG_REQUEST_EXCEPTION = "网络请求异常,请稍后再试";
	public static final String MSG_NO_NETWORK = "无网络";

	private static JSONObject errorJson;

	public static String buildErrorJson(Context context, Exception e) {
		// One JSONObject is reused and its two keys are overwritten on each call, so the returned
		// string reflects only the latest call.
		if (errorJson == null) {
			errorJson = new JSONObject();
		}
		errorJson.put("type", "error");
		// Connectivity is checked first, so a timeout while offline reports MSG_NO_NETWORK; any
		// exception class not listed gets MSG_REQUEST_EXCEPTION.
		if (!DeviceInfo.isNetworkConnected(context)
				|| (e instanceof ConnectException)
				|| (e instanceof UnknownHostException)) {
			errorJson.put("message", MSG_NO_NETWORK);
		} else if ((e instanceof SocketTimeoutException)
				|| (e instanceof SSLException)
				|| (e instanceof SSLHandshakeException)) {
			errorJson.put("message", MSG_REQUEST_FAILED);
		} else {
			errorJson.put("message", MSG_REQUEST_EXCEPTION);
		}
		return errorJson.toJSONString();
	}

}
