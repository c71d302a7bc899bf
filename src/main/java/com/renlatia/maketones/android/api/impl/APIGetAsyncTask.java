/*
 * Performs one authenticated GET against the API off the main thread and hands the parsed model to
 * a delegate. The constructors differ only in which query parameters they add after udid and
 * trial. doInBackground builds the URL from them in insertion order, requires HTTP 200, reads the
 * body with read and fills a fresh T through fromJSON. Any failure is kept in error. onPostExecute
 * runs on the main thread and calls onError or onResults depending on whether error is set.
 */
package com.renlatia.maketones.android.api.impl;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.renlatia.maketones.android.api.APICredentialsDelegate;
import com.renlatia.maketones.android.api.APIDelegate;
import com.renlatia.maketones.android.api.JSONResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API call: a GET of the path with the call's values, udid and trial as query parameters
 * and the API user and password as basic authentication. The reply is read into a new T on the
 * background thread; onResults or onError then runs on the main thread.
 */
public class APIGetAsyncTask<T extends JSONResponse> extends AsyncTask<Void, Void, T> {

    /**
     * user and password go only into the Authorization header, never into the URL.
     */
    private String user;
    private String password;
    /**
     * The URL up to the query; the encoded parameters are appended directly after it, so it must
     * not already contain a query.
     */
    private String path;
    private APIDelegate<T> apiDelegate;
    private APICredentialsDelegate apiCredentialsDelegate;
    /**
     * Class the reply object is made from; newInstance needs a public no-argument constructor.
     */
    private Class<T> responseClass;
    /**
     * LinkedHashMap keeps insertion order, so udid and trial always lead the query, followed by
     * the call's own values; putting an existing key again replaces its value but keeps its first
     * position.
     */
    private Map<String, String> params = new LinkedHashMap<String, String>();
    /**
     * Written only in doInBackground on failure and read in onPostExecute, which AsyncTask runs
     * after doInBackground returns, so the main thread sees the write.
     */
    private Throwable error;

    public APIGetAsyncTask(String user, String password, String path,
            APIDelegate<T> apiDelegate, APICredentialsDelegate apiCredentialsDelegate,
            Class<T> responseClass, String udid, String trial) {
        this.user = user;
        this.password = password;
        this.path = path;
        this.apiDelegate = apiDelegate;
        this.apiCredentialsDelegate = apiCredentialsDelegate;
        this.responseClass = responseClass;
        params.put("udid", udid);
        params.put("trial", trial);
    }

    public APIGetAsyncTask(String user, String password, String path,
            APIDelegate<T> apiDelegate, APICredentialsDelegate apiCredentialsDelegate,
            Class<T> responseClass, String search_title, String search_artist,
            String udid, String trial) {
        // Delegating first puts udid and trial ahead of the search values.
        this(user, password, path, apiDelegate, apiCredentialsDelegate, responseClass, udid, trial);
        params.put("search_title", search_title);
        params.put("search_artist", search_artist);
    }

    public APIGetAsyncTask(String user, String password, String path,
            APIDelegate<T> apiDelegate, APICredentialsDelegate apiCredentialsDelegate,
            Class<T> responseClass, String name, int soundcloudId, String udid, String trial) {
        this(user, password, path, apiDelegate, apiCredentialsDelegate, responseClass, udid, trial);
        params.put("name", name);
        // Sent as decimal text: a soundcloudId of 42 becomes '42'.
        params.put("soundcloudId", String.valueOf(soundcloudId));
    }

    public APIGetAsyncTask(String user, String password, String path,
            APIDelegate<T> apiDelegate, APICredentialsDelegate apiCredentialsDelegate,
            Class<T> responseClass, String queryId, String name, double start, double end,
            double range, int soundcloudId, String udid, String trial) {
        this(user, password, path, apiDelegate, apiCredentialsDelegate, responseClass, udid, trial);
        params.put("queryId", queryId);
        params.put("name", name);
        putRange(start, end, range);
        params.put("soundcloudId", String.valueOf(soundcloudId));
    }

    public APIGetAsyncTask(String user, String password, String path,
            APIDelegate<T> apiDelegate, APICredentialsDelegate apiCredentialsDelegate,
            Class<T> responseClass, String title, String artist, double start, double end,
            double range, String udid, String trial) {
        this(user, password, path, apiDelegate, apiCredentialsDelegate, responseClass, udid, trial);
        params.put("title", title);
        params.put("artist", artist);
        putRange(start, end, range);
    }

    public APIGetAsyncTask(String user, String password, String path,
            APIDelegate<T> apiDelegate, APICredentialsDelegate apiCredentialsDelegate,
            Class<T> responseClass, String orderId, String productId, String receipt,
            String signature, String subid, String udid, String trial) {
        this(user, password, path, apiDelegate, apiCredentialsDelegate, responseClass, udid, trial);
        params.put("orderId", orderId);
        params.put("productId", productId);
        params.put("receipt", receipt);
        params.put("signature", signature);
        params.put("subid", subid);
    }

    /**
     * Adds start, end and range in that order as Double.toString text. For example, 12.5 gives
     * '12.5', a whole 30 gives '30.0', and 1e7 or more gives exponent form such as '1.0E7'.
     */
    private void putRange(double start, double end, double range) {
        params.put("start", String.valueOf(start));
        params.put("end", String.valueOf(end));
        params.put("range", String.valueOf(range));
    }

    @Override
    protected T doInBackground(Void... unused) {
        try {
            // Example: path P, udid 'a b' and trial null give P?udid=a+b, because URLEncoder does
            // form encoding and turns a space into '+'.
            StringBuilder query = new StringBuilder();
            // Null values (an unknown udid, say) are left out.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) continue;
                // The first included value opens with '?', every later one with '&', whether or
                // not entries before it were skipped.
                query.append(query.length() == 0 ? "?" : "&")
                        .append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            // openConnection does not connect yet; headers must be set before getResponseCode
            // sends the request.
            HttpURLConnection connection = (HttpURLConnection) new URL(path + query).openConnection();
            String credentials = user + ":" + password;
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            try {
                // Any status other than 200, even another 2xx, is treated as a failure.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("API " + path + " answered HTTP " + status);
                }
                // The body is read only after a 200, so the error stream of a failed call is never
                // read.
                String body = read(connection.getInputStream());
                // A new T for every call, so each model's lists start empty.
                T response = responseClass.newInstance();
                response.fromJSON(new JSONObject(body));
                return response;
            } finally {
                // Runs on both success and failure, after read has already closed the stream.
                connection.disconnect();
            }
        } catch (Throwable e) {
            Log.d("mobile17_debug", "API call " + path + " failed: " + e);
            error = e;
            // The null return is never used to signal failure; onPostExecute decides by error.
            return null;
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then decodes all bytes as UTF-8
     * at once, so a multi-byte character split across chunks still decodes correctly. The stream
     * is closed even if reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(T result) {
        // AsyncTask runs this on the main thread, and not at all if the task was cancelled, in
        // which case neither delegate method is called.
        if (error != null) {
            apiDelegate.onError(error);
        } else {
            apiDelegate.onResults(result);
        }
    }
}
