/*
 * Base for background HTTP tasks: subclasses override request, which doInBackground runs off the
 * main thread, and callers start them with executeTask. createHttpClient builds an Apache HTTP
 * client, and its connection setup depends on whether NetConfig.activeBaseUrl starts with https.
 */
package com.bratetix.network;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpVersion;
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

/**
 * 异步请求的基类
 *		executeTask() 启动异步的方法
 *		request() 由子类重写，在后台线程中执行请求
 */
public class BaseHttpTask extends AsyncTask<Void, Void, Void> {

	// 所有任务共用的线程池
	private static final Executor EXECUTOR = Executors.newFixedThreadPool(10);

	@SuppressLint("NewApi")
	public final void executeTask() {
		// GINGERBREAD_MR1 is API 10. From API 11 tasks share the ten-thread pool, so up to ten run
		// in parallel; older devices fall back to plain execute.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			super.executeOnExecutor(EXECUTOR);
		} else {
			super.execute();
		}
	}

	/**
	 * The default does nothing; whatever it returns becomes the onPostExecute argument.
	 */
	protected Void request() {
		return null;
	}

	public static DefaultHttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params,
				NetConfig.CONNECT_TIMEOUT_MS);
		HttpConnectionParams
				.setSoTimeout(params, NetConfig.SOCKET_TIMEOUT_MS);
		DefaultHttpClient httpClient;
		/* 判断请求的网页是否包含https协议 */
		if (NetConfig.activeBaseUrl.startsWith("https")) {
			// In this branch the NetConfig timeouts in params are not used; httpParams sets 60 s
			// for both the connect and the socket timeout instead.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", new SslSocketFactory(),
					443));

			// 兼容8443端口的https
			schemeRegistry.register(new Scheme("https", new SslSocketFactory(),
					8443));

			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			httpParams.setParameter("http.conn-manager.max-total", 30);
			httpParams.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(30));
			httpParams.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			// SingleClientConnManager keeps a single connection, so a client built here serves one
			// request at a time.
			ClientConnectionManager manager = new SingleClientConnManager(
					httpParams, schemeRegistry);

			httpClient = new DefaultHttpClient(manager, httpParams);
		}
		// 不包含https协议的请求
		else {
			httpClient = new DefaultHttpClient(params);
		}
		httpClient.setRedirectHandler(new HttpRedirectHandler());
		return httpClient;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return request();
	}

}
