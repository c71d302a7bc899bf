package com.welrenex.android.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Wrapper for a WebView needed to correctly reference the WebView
 * during the fragment lifecycle.
 */
public class WebViewFragment extends Fragment {

    private boolean viewActive;
    private WebView webView;

    WebViewFragment() {
        // typical fragment constructor
    }

    // returns the WebView only if the fragment's view is still attached to it
    final WebView getWebView() {
        return viewActive ? webView : null;
    }

    // creates the fragment's WebView, destroying any previous one
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // A recreated view gets a new WebView, and destroying the old one first releases it.
        if (webView != null) {
            webView.destroy();
        }

        webView =  new WebView(getActivity());
        viewActive = true;

        return webView;
    }

    // called when the fragment is no longer in use
    @Override
    public void onDestroy() {

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    // called when the fragment's view is being removed
    @Override
    public void onDestroyView() {
        // The WebView is kept after the view goes so onDestroy can destroy it. getWebView returns
        // null in the meantime.
        viewActive = false;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onCreateView having set webView; a fragment that never created its view would
        // throw here.
        webView.onPause();

    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }
}
