/*
 * Holds the shared base URL that prefixes every request path, plus the timeouts in milliseconds
 * used by plain-HTTP clients.
 */
package com.bratetix.network;

/**
 * 请求网络地址，以及超时时间设置
 */
public final class NetConfig {
	private static final String BASE_URL = "http://app.example/AppService/";
	private static final String BACKUP_BASE_URL = "http://203.0.113.10:21501/AppService/";
	// 默认基础url
	static String activeBaseUrl = BASE_URL;
	// 网络请求超时时间
	public static final Integer CONNECT_TIMEOUT_MS = 18000;
	public static final Integer SOCKET_TIMEOUT_MS = 30000;

	private static String TAG = "VerifySDK";

	/**
	 * 设置基础url（如：http://host:port/AppService/）
	 */
	public static void setBaseUrl(String baseUrl) {
		// Applies to every task started after this call, and its prefix decides the https branch.
		activeBaseUrl = baseUrl;
	}
}
