// Stand-in for the Cordova X5 engine plugin (org.apache.cordova.x5engine), which no package
// registry serves. Adapted from Apache Cordova 6.4.0's SystemWebChromeClient (Apache License 2.0).
package org.apache.cordova.x5engine;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * Answers the prompt() calls of cordova.js ("gap:", "gap_init:", "gap_poll:", "gap_bridge_mode:")
 * through the CordovaBridge; any other prompt gets the WebView's own dialog.
 */
public class X5WebChromeClient extends WebChromeClient {
    protected final X5WebViewEngine parentEngine;

    public X5WebChromeClient(X5WebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    @Override
    public boolean onJsPrompt(WebView view, String origin, String message, String defaultValue, JsPromptResult result) {
        String handledRet = parentEngine.bridge.promptOnJsPrompt(origin, message, defaultValue);
        if (handledRet != null) {
            result.confirm(handledRet);
            return true;
        }
        return super.onJsPrompt(view, origin, message, defaultValue, result);
    }
}
