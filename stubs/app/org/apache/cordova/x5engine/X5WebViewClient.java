// Stand-in for the Cordova X5 engine plugin (org.apache.cordova.x5engine), which no package
// registry serves. Adapted from Apache Cordova 6.4.0's SystemWebViewClient (Apache License 2.0).
package org.apache.cordova.x5engine;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.apache.cordova.LOG;

/**
 * Reports page loads, navigation attempts and load errors of the X5WebView to Cordova
 * (CordovaWebViewImpl and through it the plugins). The app subclasses it and calls super.
 */
public class X5WebViewClient extends WebViewClient {
    private static final String TAG = "X5WebViewClient";
    protected final X5WebViewEngine parentEngine;
    boolean isCurrentlyLoading;

    public X5WebViewClient(X5WebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    /** Lets the plugins and Cordova's navigation policy decide; true means the WebView does not navigate. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return parentEngine.client.onNavigationAttempt(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return parentEngine.client.onNavigationAttempt(request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        isCurrentlyLoading = true;
        // Flush stale messages & reset plugins.
        parentEngine.bridge.reset();
        parentEngine.client.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Ignore excessive calls, if url is not about:blank (CB-8317).
        if (!isCurrentlyLoading && !url.startsWith("about:")) {
            return;
        }
        isCurrentlyLoading = false;
        parentEngine.client.onPageFinishedLoading(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Ignore error due to stopLoading().
        if (!isCurrentlyLoading) {
            return;
        }
        LOG.d(TAG, "onReceivedError: Error code=%s Description=%s URL=%s", errorCode, description, failingUrl);
        // A "Protocol Not Supported" error goes back to the previous page when there is one.
        if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            parentEngine.client.clearLoadTimeoutTimer();
            if (view.canGoBack()) {
                view.goBack();
                return;
            }
        }
        parentEngine.client.onReceivedError(errorCode, description, failingUrl);
    }
}
