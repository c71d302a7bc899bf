/*
 * Provides a WebView whose state and archive overrides only call the base class and are final. It
 * also has a static helper that copies the cookies held by an HttpHelper client into WebKit's
 * cookie manager for one URL's host.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * WebView that can share the HTTP client's cookies with WebKit.
 */
public final class LoggingWebView extends WebView {
    /**
     * Creates the web view.
     *
     * @param context The context to use
     */
    public LoggingWebView(Context context) {
        super(context);
    }

    /**
     * Copies all cookies from an HttpHelper cookie store into Webkit.
     *
     * @param webviewContext The context for the WebView.
     * @param url            The URL whose host receives the cookies.
     */
    static void syncCookies(Context webviewContext, final String url) {
        // The cast needs createHttpClient to return a DefaultHttpClient; otherwise it throws
        // ClassCastException.
        DefaultHttpClient httpClient =
                (DefaultHttpClient)HttpHelper.createHttpClient(webviewContext);
        final List validCookies = httpClient.getCookieStore().getCookies();

        // With an empty cookie store nothing happens, not even the CookieSyncManager setup.
        if (!validCookies.isEmpty()) {

            // createInstance must run before the CookieSyncManager.getInstance call below, which
            // otherwise throws IllegalStateException.
            CookieSyncManager.createInstance(webviewContext);
            CookieManager webkitCookieManager = CookieManager.getInstance();

            for (Iterator i = validCookies.iterator(); i.hasNext();) {
                Cookie cookie = (Cookie)i.next();
                // A cookie named sid with value abc and domain .example.com becomes "sid=abc;
                // domain=.example.com". Path, expiry and the secure flag are not carried over.
                CharSequence sc = new StringBuilder()
                        .append(cookie.getName())
                        .append("=")
                        .append(cookie.getValue())
                        .append("; domain=")
                        .append(cookie.getDomain());

                try {
                    webkitCookieManager.setCookie(new URL(url).getHost(), sc.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                CookieSyncManager.getInstance().sync();
            }
        }
    }

    @Override
    public final WebBackForwardList restoreState(Bundle inState) {
        return super.restoreState(inState);
    }

    @Override
    public final WebBackForwardList saveState(Bundle outState) {
        return super.saveState(outState);
    }

    @Override
    public final void saveWebArchive(String filename) {
        super.saveWebArchive(filename);
    }

    @Override
    public final void saveWebArchive(String basename, boolean autoname, ValueCallback callback) {
        super.saveWebArchive(basename, autoname, callback);
    }
}
