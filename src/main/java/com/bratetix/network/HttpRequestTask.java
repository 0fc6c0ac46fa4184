/*
 * Performs one GET request per task, to NetConfig.activeBaseUrl plus the path plus a query string
 * built from the Bundle. onPreExecute calls onStart on the main thread, and request runs the call
 * in the background and keeps the body as UTF-8 text. onPostExecute passes that body, or null
 * after any failure, to onResult. A cancelled task calls onStop instead, because AsyncTask skips
 * onPostExecute for it.
 */
package com.bratetix.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 异步get方式请求指定地址，并将请求结果通过回调函数指向正确位置
 */
public final class HttpRequestTask extends BaseHttpTask {
	private String requestUrl;
	private HttpCallback callback;
	private Context context;
	/**
	 * Written by request on the worker thread and read afterwards by onPostExecute; null marks any
	 * failure.
	 */
	private String responseBody;
	private Bundle bundleParams;
	private String urlPath;
	private String errorMessage = null;

	public HttpRequestTask(Context context, Bundle getParameter, String url,
			HttpCallback callback) {
		this.context = context;
		this.bundleParams = getParameter;
		this.urlPath = url;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onStart();
		}
	}

	@Override
	protected Void request() {
		DefaultHttpClient httpClient = null;
		try {
			// 拼接请求地址
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(NetConfig.activeBaseUrl);
			urlBuilder.append(urlPath);

			// A null or empty Bundle adds nothing; otherwise a query such as ?a=1&b=2 is appended.
			if (bundleParams != null) {
				String queryString = NetUtils.buildQueryString(bundleParams);
				urlBuilder.append(queryString);
			}
			requestUrl = urlBuilder.toString();
			HttpResponse response;
			HttpGet request = new HttpGet(requestUrl);
			request.addHeader("Content-Type", "application/json; charset=UTF-8");
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params,
					NetConfig.CONNECT_TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(params,
					NetConfig.SOCKET_TIMEOUT_MS);
			// The scheme setup follows the base URL, not the full request URL; in the https branch
			// 60 s limits apply instead of the NetConfig timeouts.
			if (NetConfig.activeBaseUrl.startsWith("https")) {
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https",
						new SslSocketFactory(), 443));

				// 兼容8443端口的https
				schemeRegistry.register(new Scheme("https",
						new SslSocketFactory(), 8443));

				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
				HttpConnectionParams.setSoTimeout(httpParams, 60000);
				httpParams.setParameter("http.conn-manager.max-total", 30);
				httpParams.setParameter("http.conn-manager.max-per-route",
						new ConnPerRouteBean(30));
				httpParams.setParameter("http.protocol.expect-continue", false);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				ClientConnectionManager manager = new SingleClientConnManager(
						httpParams, schemeRegistry);

				httpClient = new DefaultHttpClient(manager, httpParams);
			} else {
				httpClient = new DefaultHttpClient(params);
			}
			httpClient.setRedirectHandler(new HttpRedirectHandler());
			response = httpClient.execute(request);
			responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {
			// Every failure, from building the URL to reading the body, ends the same way, and no
			// detail is kept.
			responseBody = null;
		} finally {
			if (httpClient != null) {
				// Each task creates its own client, so shutting down its manager here releases the
				// connection whether or not the request succeeded.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		// Requires a non-null callback, unlike the other hooks, which check for null.
		callback.onStop();
		super.onCancelled();
	}

	/**
	 * Same steps as onPostExecute: it checks network state when the body is null, then hands the
	 * body to onResult.
	 */
	private void deliverResult() {
		if (responseBody == null) {
			boolean netState = true;
			if (context != null) {
				// 测试网络是否有用
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					if (info != null && info.isAvailable()) {
						netState = true;
					} else {
						netState = false;
					}
				} else {
					netState = false;
				}
			}

			if (!netState) {
				errorMessage = "请检查您的网络或稍候重试";
			} else {
				errorMessage = "请检查您的网络或稍候重试";
			}
		}
		if (callback != null) {
			callback.onResult(responseBody);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (responseBody == null) {
			// With a null context the network counts as up; with no ConnectivityManager, or no
			// available active network, it counts as down. Only errorMessage changes, and the
			// callback still receives null.
			boolean netState = true;
			if (context != null) {
				// 测试网络是否有用
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					if (info != null && info.isAvailable()) {
						netState = true;
					} else {
						netState = false;
					}
				} else {
					netState = false;
				}
			}
			if (!netState) {
				errorMessage = "请检查您的网络或稍候重试";
			} else {
				errorMessage = "请检查您的网络或稍候重试";
			}
		}
		if (callback != null) {
			callback.onResult(responseBody);
		}
	}
}
