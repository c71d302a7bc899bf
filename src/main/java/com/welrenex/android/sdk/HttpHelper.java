/*
 * Wraps the Apache HTTP client for a JSON GET, a PUT and a ping GET whose reply is ignored,
 * building a new client for every request with its cookie store taken from CookieSource for the
 * held context. GET replies become a ServerResponse with the status code, every header and a JSON
 * body; PUT replies keep the raw body string instead. The context field stays null when the
 * no-argument constructor is used, and each request still passes it to createHttpClient.
 */
package com.welrenex.android.sdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for HTTP operations.
 */
public class HttpHelper {
	private Context context;
	
	public HttpHelper(){
		
	}
	
	public HttpHelper(final Context context){
		this.context = context;
	}
	
	private static String readStream(InputStream inputStream) {
	    // The \A delimiter matches only the start of input, so the single token is the whole
	    // stream; an empty stream yields "".
	    Scanner s = new Scanner(inputStream).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}

	public static HttpClient createHttpClient(int connectionTimeout,
			int socketTimeout, Context context) {
		// The cast assumes SdkRegistry returns a DefaultHttpClient, which setCookieStore needs;
		// any other client type would throw ClassCastException here.
		DefaultHttpClient httpClient = (DefaultHttpClient) SdkRegistry.createClient(connectionTimeout, socketTimeout);
		CookieStore cookieStore = CookieSource.getCookieStore(context);
		httpClient.setCookieStore(cookieStore);
		
		// Cookies are parsed and sent under the RFC 2109 rules.
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
		return httpClient;
	}
	
	public static HttpClient createHttpClient(Context context){
		return createHttpClient(3000, 5000, context);
	}
	
	ServerResponse get(String url) {
		// 5000 is passed as timeout and 3000 as readTimeout, which createHttpClient receives as
		// its connection and socket timeouts.
		return getWithTimeouts(url, 5000, 3000);
	}

	ServerResponse getWithTimeouts(final String url, int timeout, int readTimeout) {
		try {
			final ServerResponse response = new ServerResponse();
			
			final HttpClient httpclient = createHttpClient(timeout, readTimeout, context);
			
			HttpGet httpget = new HttpGet(url);
			httpget.addHeader("accept", "application/json");

			HttpResponse httpResponse = httpclient.execute(httpget);

			response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
			
			Iterator<Header> headers = (Iterator) httpResponse.headerIterator();
			
			while (headers.hasNext()) {
				Header current = headers.next();
				response.addHeader(current);
			}
			
			HttpEntity responseEntity = httpResponse.getEntity();

			if (responseEntity != null) {
				final InputStream is = responseEntity.getContent();
				final String responseString = readStream(is);
				
				JSONObject bodyObject;
				// Empty or non-JSON text becomes an empty JSONObject, so the body is non-null
				// whenever the reply has an entity; with no entity the body is never set.
				if ((responseString != null) && responseString.length() > 0){
					try {
						bodyObject = new JSONObject(responseString);
					} catch (JSONException e) {
						bodyObject = new JSONObject();
					}
				} else {
					bodyObject = new JSONObject();
				}

				response.setBody(bodyObject);
				is.close();
			}
			
			return response;
		} catch (Throwable thrown) {
			// checked I/O errors are rethrown without being declared
			throw HttpHelper.<RuntimeException>sneakyThrow(thrown);
		}
	}
	
	void ping(String url) throws IOException {
		HttpClient client = createHttpClient(5000, 3000, context);
		HttpGet ping = new HttpGet(url);
		client.execute(ping);
	}

	ServerResponse put(final String url) throws IOException {
		HttpClient httpclient = createHttpClient(context);
		HttpPut httpPut = new HttpPut(url);
		httpPut.addHeader("accept", "application/json");

		HttpResponse httpResponse = httpclient.execute(httpPut);
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		
		// Reads the raw body string, "" when the reply has none (such as a 204).
		HttpEntity responseEntity = httpResponse.getEntity();
		String responseString = responseEntity == null ? "" : readStream(responseEntity.getContent());
		return new ServerResponse(responseCode, responseString);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes this cast unchecked, so the throwable leaves as it is; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
