/*
 * Wraps the platform's default X509 trust manager and forwards every client check, server check
 * and issuer query to it unchanged.
 */
package com.bratetix.network;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 使用系统默认的信任管理器校验证书
 */
public final class DelegatingTrustManager implements X509TrustManager {
	private X509TrustManager systemTrustManager = null;
	
	public DelegatingTrustManager(KeyStore keystore)
    throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust anchors; the keystore
		// argument is not read.
		tmf.init((KeyStore)null);
		TrustManager[] tms = tmf.getTrustManagers();
		// With no trust managers the constructor throws NoSuchAlgorithmException; otherwise the
		// first one is cast to X509TrustManager.
		if (tms.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		this.systemTrustManager = (X509TrustManager) tms[0];
	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		systemTrustManager.checkClientTrusted(chain, authType);
	}
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.systemTrustManager.checkServerTrusted(chain, authType);
	}
	public X509Certificate[] getAcceptedIssuers() {
		return this.systemTrustManager.getAcceptedIssuers();
	}
}
