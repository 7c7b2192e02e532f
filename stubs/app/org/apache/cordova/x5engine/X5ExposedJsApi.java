// Stand-in for the Cordova X5 engine plugin (org.apache.cordova.x5engine), which no package
// registry serves. Adapted from Apache Cordova 6.4.0's SystemExposedJsApi (Apache License 2.0).
package org.apache.cordova.x5engine;

import android.webkit.JavascriptInterface;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONException;

/**
 * The object cordova.js reaches as window._cordovaNative; each call goes to the CordovaBridge.
 */
class X5ExposedJsApi implements ExposedJsApi {
    private final CordovaBridge bridge;

    X5ExposedJsApi(CordovaBridge bridge) {
        this.bridge = bridge;
    }

    @JavascriptInterface
    public String exec(int bridgeSecret, String service, String action, String callbackId, String arguments) throws JSONException, IllegalAccessException {
        return bridge.jsExec(bridgeSecret, service, action, callbackId, arguments);
    }

    @JavascriptInterface
    public void setNativeToJsBridgeMode(int bridgeSecret, int value) throws IllegalAccessException {
        bridge.jsSetNativeToJsBridgeMode(bridgeSecret, value);
    }

    @JavascriptInterface
    public String retrieveJsMessages(int bridgeSecret, boolean fromOnlineEvent) throws IllegalAccessException {
        return bridge.jsRetrieveJsMessages(bridgeSecret, fromOnlineEvent);
    }
}
