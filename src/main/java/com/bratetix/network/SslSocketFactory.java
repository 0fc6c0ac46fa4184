package com.bratetix.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * https协议的socket工厂，使用系统默认的信任管理器（DelegatingTrustManager）校验证书
 */
public final class SslSocketFactory implements LayeredSocketFactory {
	private final SSLContext sslContext;

	public SslSocketFactory() {
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new DelegatingTrustManager(null) }, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public Socket createSocket() {
		return new Socket();
	}

	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		Socket socket = sock != null ? sock : createSocket();
		if (localAddress != null || localPort > 0) {
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		socket.connect(new InetSocketAddress(host, port),
				HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		// 在已连接的socket上建立TLS
		return createSocket(socket, host, port, true);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	public boolean isSecure(Socket sock) {
		return sock instanceof SSLSocket;
	}
}
