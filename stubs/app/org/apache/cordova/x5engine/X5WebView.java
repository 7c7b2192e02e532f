// Stand-in for the Cordova X5 engine plugin (org.apache.cordova.x5engine), which no package
// registry serves. Adapted from Apache Cordova 6.4.0's SystemWebView (Apache License 2.0).
package org.apache.cordova.x5engine;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;

/**
 * The TBS WebView that a Cordova engine drives; layouts inflate it as R.id.cordovaWebView.
 */
public class X5WebView extends WebView implements CordovaWebViewEngine.EngineView {
    private X5WebViewEngine parentEngine;

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the view to its engine and installs the Cordova clients unless some are set already. */
    void init(X5WebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
        if (getWebViewClient() == null) {
            setWebViewClient(new X5WebViewClient(parentEngine));
        }
        if (getWebChromeClient() == null) {
            setWebChromeClient(new X5WebChromeClient(parentEngine));
        }
    }

    @Override
    public CordovaWebView getCordovaWebView() {
        return parentEngine != null ? parentEngine.getCordovaWebView() : null;
    }
}
