/*
 * Hosts a Cordova WebView on the X5 engine. onCreate parses the Cordova config for plugin entries
 * and preferences and builds the engine, the Cordova interface and the CordovaWebViewImpl. It then
 * installs a client that lets WebViewUtils answer each resource request, and loads getUrl(), the
 * only method subclasses change. The activity joins AppManager and EventBus in onCreate and leaves
 * both in onDestroy, where the Cordova view is also torn down. Activity results go to the stored
 * Cordova plugin and to Umeng sharing; permission results go to the Cordova interface.
 */
package melbetix.jxxhy.zhxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.umeng.socialize.UMShareAPI;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.WebViewUtils;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.x5engine.X5WebView;
import org.apache.cordova.x5engine.X5WebViewClient;
import org.apache.cordova.x5engine.X5WebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * The app's own H5 pages (the "url" extra) in a Cordova X5 WebView, so that the pages reach the
 * CDVCommon plugin. Pages of the local H5 package are served from it, as in the home tabs.
 */
public class CommonWebView extends Activity {

    /**
     * Kept so that permission results can be passed back to Cordova.
     */
    private CordovaInterfaceImpl cordovaInterface;
    /**
     * Kept so that onDestroy can call handleDestroy on it.
     */
    private CordovaWebViewImpl cordovaWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview);
        AppManager.getInstance().addActivity(this);

        X5WebView cwv = (X5WebView) findViewById(R.id.cordovaWebView);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        X5WebViewEngine engine = new X5WebViewEngine(cwv);
        cordovaInterface = new CordovaInterfaceImpl(this);
        cordovaWebView = new CordovaWebViewImpl(engine);
        // Passes the plugin entries and preferences from the parsed config to the view, so the
        // plugins declared there are available to the pages.
        cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        // The client is built on the same engine, so Cordova's own page handling stays in place;
        // only the two intercept overloads are replaced.
        cwv.setWebViewClient(new X5WebViewClient(engine) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A non-null response from WebViewUtils is served instead of the network load;
                // null lets the WebView fetch the URL itself.
                return WebViewUtils.isURLDownValid(BaseApplication.getContext(), url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The newer overload turns the request's Uri into a string, so both overloads
                // share one check.
                return WebViewUtils.isURLDownValid(BaseApplication.getContext(), request.getUrl().toString());
            }
        });
        // Calls the overridable getUrl(), so LoginActivity loads its fixed address through this
        // same setup.
        cwv.loadUrl(getUrl());
        // Registered last, so onUrl cannot run before the WebView is ready.
        EventBus.getDefault().register(this);
    }

    /** A page URL posted while this screen lives (a conversation row reorders it to the front). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUrl(String url) {
        ((X5WebView) findViewById(R.id.cordovaWebView)).loadUrl(url);
    }

    /** @return the page to show: the "url" extra */
    protected String getUrl() {
        return getIntent().getStringExtra("url");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin plugin = BaseApplication.getCordovaPlugin();
        // When no plugin is stored, only the share SDK gets the result.
        if (plugin != null) {
            plugin.onActivityResult(requestCode, resultCode, intent);
        }
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // A JSONException here is only logged, and the activity carries on.
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            LogUtils.e(e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances addActivity in onCreate.
        AppManager.getInstance().finishActivity(this);
        EventBus.getDefault().unregister(this);
        // Tears down the Cordova web view after unsubscribing, so no later onUrl reaches it.
        cordovaWebView.handleDestroy();
    }
}
