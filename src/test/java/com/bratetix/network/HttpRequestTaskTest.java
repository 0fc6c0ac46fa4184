package com.bratetix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.bratetix.stubs.AppServiceStub;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

	/** Records the callback's calls, and whether each came on the main thread. */
	private static final class Recorder implements HttpCallback {
		final List<String> calls = new ArrayList<String>();
		String body;

		private void record(String call) {
			calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
		}

		public void onStart() {
			record("start");
		}

		public void onResult(String json) {
			body = json;
			record("result");
		}

		public void onStop() {
			record("stop");
		}
	}

	private Recorder get(Bundle bundle, String path) throws InterruptedException {
		Recorder callback = new Recorder();
		new HttpRequestTask(RuntimeEnvironment.getApplication(), bundle, path, callback).executeTask();
		for (int i = 0; i < 500 && !callback.calls.contains("result"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return callback;
	}

	@Test
	public void getHandsTheServersBodyOn() throws Exception {
		AppServiceStub server = new AppServiceStub(0);
		try {
			NetConfig.setBaseUrl("http://127.0.0.1:" + server.port() + "/AppService/");
			Bundle bundle = new Bundle();
			bundle.putString("userId", "42");
			bundle.putString("name", "a&b c");
			Recorder callback = get(bundle, "door/list");

			assertEquals("[start, result]", callback.calls.toString());
			JSONObject json = new JSONObject(callback.body);
			assertEquals("door/list", json.getString("path"));
			assertEquals("42", json.getJSONObject("params").getString("userId"));
			assertEquals("a&b c", json.getJSONObject("params").getString("name"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void getWithNoServerGivesNull() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		NetConfig.setBaseUrl("http://127.0.0.1:" + port + "/AppService/");
		Recorder callback = get(new Bundle(), "door/list");

		assertEquals("[start, result]", callback.calls.toString());
		assertNull(callback.body);
	}

	@Test
	public void queryStringRules() throws Exception {
		assertEquals("", NetUtils.buildQueryString(new Bundle()));
		Bundle bundle = new Bundle();
		bundle.putString("q", "x&y");
		assertEquals("?q=x%26y", NetUtils.buildQueryString(bundle));
	}

	@Test
	public void clientFollowsTheBaseUrlsScheme() {
		NetConfig.setBaseUrl("https://127.0.0.1/AppService/");
		DefaultHttpClient client = BaseHttpTask.createHttpClient();
		assertTrue(client.getConnectionManager().getSchemeRegistry().getScheme("https")
				.getSocketFactory() instanceof SslSocketFactory);

		NetConfig.setBaseUrl("http://127.0.0.1/AppService/");
		client = BaseHttpTask.createHttpClient();
		assertFalse(client.getConnectionManager().getSchemeRegistry().getScheme("https")
				.getSocketFactory() instanceof SslSocketFactory);
		assertEquals(NetConfig.CONNECT_TIMEOUT_MS.intValue(), HttpConnectionParams.getConnectionTimeout(client.getParams()));
		assertEquals(NetConfig.SOCKET_TIMEOUT_MS.intValue(), HttpConnectionParams.getSoTimeout(client.getParams()));
	}

	@Test
	public void tasksShareOneThreadPool() throws Exception {
		final List<String> pools = Collections.synchronizedList(new ArrayList<String>());
		for (int i = 0; i < 2; i++) {
			new BaseHttpTask() {
				@Override
				protected Void request() {
					String thread = Thread.currentThread().getName(); // pool-N-thread-M
					pools.add(thread.substring(0, thread.lastIndexOf('-')));
					return null;
				}
			}.executeTask();
		}
		for (int i = 0; i < 100 && pools.size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, pools.size());
		assertEquals(pools.get(0), pools.get(1));
	}
}
