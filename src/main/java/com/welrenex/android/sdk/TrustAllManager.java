/*
 * An X509TrustManager that passes every client and server chain check to the platform's default
 * X509 trust manager, which is looked up once when the object is built. If no default can be
 * found, both checks throw CertificateException, so no chain passes, and the list of accepted
 * issuers is empty.
 */
package com.welrenex.android.sdk;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager used by the SDK's SSL socket factory. Certificate checks are
 * delegated to the platform's default trust manager.
 */
final class TrustAllManager implements X509TrustManager {

	/**
	 * Null only when the lookup failed; each method below checks for that.
	 */
	private final X509TrustManager defaultTrustManager;

	TrustAllManager(TrustingSSLSocketFactory socketFactory) {
		defaultTrustManager = findDefaultTrustManager();
	}

	/**
	 * A null KeyStore makes the factory use the system's default trust store. The first
	 * X509TrustManager it offers is taken; a security exception, or no such manager, gives null.
	 */
	private static X509TrustManager findDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	final public void checkClientTrusted(X509Certificate[] chain, String authenticationType) throws CertificateException {
		if (defaultTrustManager == null) {
			throw new CertificateException("No default trust manager available");
		}
		defaultTrustManager.checkClientTrusted(chain, authenticationType);
	}

	@Override
	final public void checkServerTrusted(X509Certificate[] chain, String authenticationType) throws CertificateException {
		if (defaultTrustManager == null) {
			throw new CertificateException("No default trust manager available");
		}
		defaultTrustManager.checkServerTrusted(chain, authenticationType);
	}

	@Override
	final public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager == null ? new X509Certificate[0] : defaultTrustManager.getAcceptedIssuers();
	}

}
