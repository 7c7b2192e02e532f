// Stand-in for the Cordova X5 engine plugin (org.apache.cordova.x5engine), which no package
// registry serves. Adapted from Apache Cordova 6.4.0's SystemCookieManager (Apache License 2.0).
package org.apache.cordova.x5engine;

import com.tencent.smtt.sdk.CookieManager;

import org.apache.cordova.ICordovaCookieManager;

/**
 * Cordova's cookie access over the TBS CookieManager.
 */
class X5CookieManager implements ICordovaCookieManager {
    private final CookieManager cookieManager;

    X5CookieManager(X5WebView webView) {
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    public void setCookiesEnabled(boolean accept) {
        cookieManager.setAcceptCookie(accept);
    }

    public void setCookie(String url, String value) {
        cookieManager.setCookie(url, value);
    }

    public String getCookie(String url) {
        return cookieManager.getCookie(url);
    }

    public void clearCookies() {
        cookieManager.removeAllCookie();
    }

    public void flush() {
        cookieManager.flush();
    }
}
