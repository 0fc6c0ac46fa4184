/*
 * Notifications from HttpRequestTask for start, result body and cancellation.
 */
package com.bratetix.network;

public interface HttpCallback {
	public void onStart();// 开始请求时调用
	public void onResult(String json);// 请求结束时调用
	public void onStop();// 取消请求时调用
}
