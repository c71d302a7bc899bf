/*
 * Process-wide holder for one application context. It keeps a session id generated once per
 * instance, a log Reporter, and an EventLogger built on first use, plus a static factory for HTTP
 * clients. Asking with a different application context replaces the instance, which also brings a
 * new session id and drops the logger.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.util.Log;

import java.security.KeyStore;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The SDK's shared parts, one per process (per application): the event logger, the reporter and
 * the HTTP client factory. get and getInstance are the same.
 */
final class SdkRegistry {
	private static SdkRegistry instance;

	private final Context context;
	private final String mobileSessionId = UUID.randomUUID().toString();
	private final Reporter reporter = new Reporter();
	private EventLogger eventLogger;

	private SdkRegistry(Context context) {
		this.context = context;
		// Constructing a UrlBuilder stores the context in a static field, so getEventLogger can
		// build the event log URL.
		new UrlBuilder(context);
	}

	static synchronized SdkRegistry getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Contexts are compared by reference, so the same application always gets the same
		// instance.
		if (instance == null || instance.context != appContext) {
			instance = new SdkRegistry(appContext);
		}
		return instance;
	}

	static SdkRegistry get(Context context) {
		return getInstance(context);
	}

	/**
	 * Made on first use, so it picks up the app metadata the service has fetched by then.
	 */
	synchronized EventLogger getEventLogger() {
		if (eventLogger == null) {
			eventLogger = new EventLogger(context, UrlBuilder.getEventLogUrl(),
					AppConfig.getAppId(context), mobileSessionId);
		}
		return eventLogger;
	}

	Reporter getReporter() {
		return reporter;
	}

	/**
	 * A DefaultHttpClient with the given timeouts in milliseconds; https goes through
	 * TrustingSSLSocketFactory.
	 */
	static HttpClient createClient(int connectTimeout, int socketTimeout) {
		HttpParams params = new BasicHttpParams();
		// The connection timeout limits connecting, and SoTimeout limits each wait for data; both
		// are in milliseconds.
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);

		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty key store before it is handed to the socket
			// factory.
			trustStore.load(null, null);
			schemes.register(new Scheme("https", new TrustingSSLSocketFactory(trustStore), 443));
		} catch (Exception e) {
			// Any key store or factory failure becomes an unchecked IllegalStateException, so
			// callers need no checked handling.
			throw new IllegalStateException(e);
		}
		// SingleClientConnManager allows one connection at a time, so requests through one client
		// run one after another.
		return new DefaultHttpClient(new SingleClientConnManager(params, schemes), params);
	}

	/**
	 * Reports the SDK's test and track ids (a JSON text) to the log.
	 */
	static final class Reporter {
		void report(String message) {
			Log.i("WelrenexSDK", message);
		}
	}
}
