/*
 * Builds a Cordova container over an X5 WebView and serves as the CordovaInterface for it.
 * initWebview does the wiring: it parses the Cordova config, creates the engine and
 * CordovaWebViewImpl, and enables storage settings. It then installs a download listener and a
 * client that route page loads, errors and resource requests, and finally loads the start URL. The
 * lifecycle callbacks reuse that state: onResume calls a page hook, onDestroy detaches the view
 * and destroys the engine, and activity and permission results are forwarded to plugins. Before
 * initWebview runs, _cwv, engine and cordovaInterface are null, so those callbacks skip their
 * work.
 */
package melbetix.jxxhy.zhxy.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.util.AppHelper;
import melbetix.jxxhy.zhxy.util.DownloadTask;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.Tools;
import melbetix.jxxhy.zhxy.util.WebViewUtils;

import java.io.File;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.x5engine.X5WebView;
import org.apache.cordova.x5engine.X5WebViewClient;
import org.apache.cordova.x5engine.X5WebViewEngine;
import org.json.JSONException;

/**
 * Hosts an X5 WebView running Cordova. Plugins are given a CordovaInterfaceImpl over the host
 * activity, so they start activities through it and get their results from the activity; their
 * permission results come through this fragment.
 */
public abstract class BaseWebviewFragment extends BaseFragment implements CordovaInterface {
    private static final String TAG = "BaseWebviewFragment";
    /**
     * Set by initWebview and null until then; onResume and onDestroy check it before touching the
     * view.
     */
    private X5WebView _cwv;
    /**
     * Cordova engine wrapped around _cwv; onDestroy destroys it and clears the field, so a later
     * destroy is skipped.
     */
    private X5WebViewEngine engine;
    /**
     * Loading indicator taken from FrameView; page start shows it and page finish hides it, and
     * nothing happens if the layout lacks it.
     */
    private LinearLayout llloading;
    /**
     * Created in initWebview over the host activity; permission results are forwarded to it only
     * once it exists.
     */
    private CordovaInterfaceImpl cordovaInterface;
    // 客户端证书和私钥
    private PrivateKey mPrivateKey;
    /**
     * Holds exactly one certificate, filled only when the keystore's first entry yields a private
     * key.
     */
    private X509Certificate[] mCertificates;

    /**
     * Plugin recorded by startActivityForResult or setActivityResultCallback.
     */
    protected CordovaPlugin activityResultCallback = null;
    /**
     * Copy of keepRunning, taken just before a plugin starts an activity.
     */
    protected boolean activityResultKeepRunning;
    /**
     * Cleared when a plugin starts an activity for a result.
     */
    protected boolean keepRunning = true;


    /**
     * Reads a PKCS12 keystore from the classpath resource /assets/client.pfx and uses only its
     * first alias. Any failure is caught and logged, for example an empty store making nextElement
     * throw, or a wrong password. In that case mPrivateKey and mCertificates keep their previous
     * values.
     */
    private void loadCertificateAndPrivateKey() {
        try {
            //读取客户端证书和私钥
            InputStream certStream = this.getClass().getResourceAsStream("/assets/client.pfx");
            KeyStore clientStore = KeyStore.getInstance("PKCS12");
            clientStore.load(certStream, "<keystore-password>".toCharArray());
            String alias = clientStore.aliases().nextElement();
            Key key = clientStore.getKey(alias, "<keystore-password>".toCharArray());
            // Only a private-key entry fills both fields; any other entry type leaves them unset.
            if (key instanceof PrivateKey) {
                mPrivateKey = (PrivateKey) key;
                Certificate cert = clientStore.getCertificate(alias);
                mCertificates = new X509Certificate[1];
                mCertificates[0] = (X509Certificate) cert;
            }
            certStream.close();
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * 主activity中会有webview视图，将其再次传递过去
     *
     * @param cwv cordovwebview
     * @param murl 需要加载的页面地址
     */
    public void initWebview(X5WebView cwv, String murl) {
        // Without a view or a URL there is nothing to show, so the host activity is closed
        // instead.
        if (cwv == null || murl == null) {
            context.finish();
            return;
        }
        // Looked up before the client is installed, so the page callbacks can toggle it.
        llloading = FrameView.findViewById(R.id.ll_loading);
        _cwv = cwv;
        ConfigXmlParser parser = new ConfigXmlParser();
        // Parsing must come before init, which consumes the plugin entries and preferences it
        // produces.
        parser.parse(context); // 初始化XML解析

        engine = new X5WebViewEngine(cwv);
        CordovaWebViewImpl cordovaWebView = new CordovaWebViewImpl(engine);
        cordovaInterface = new CordovaInterfaceImpl(context);
        cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());//初始化cordovaWebView

        cwv.getSettings().setJavaScriptEnabled(true);

        WebSettings settings = cwv.getSettings();
        settings.setDomStorageEnabled(true);
        // Application cache limit of 8 MB (1024 * 1024 * 8 = 8,388,608 bytes).
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // 下载监听器
        cwv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Log.i("download", url);
                // Stops without downloading when external storage read/write access has not been
                // granted.
                if (!BaseApplication.isGrantExternalRW(getActivity(), 999999)) {
                    return;
                }
                // The name is guessed from the URL, Content-Disposition and MIME type; for
                // example, a URL ending in /doc.pdf with no disposition gives doc.pdf.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + fileName;
                DownloadTask downloadTask = new DownloadTask();
                File file = new File(filePath);
                // A file already in Downloads under the guessed name is opened rather than fetched
                // again.
                if (file.exists()) {
                    downloadTask.openFile(getActivity(), url, filePath);
                } else {
                    downloadTask.setActivity(getActivity());
                    downloadTask.execute(url, filePath);
                }
            }

        });

        // 设置只能在自己的APP内开启网页，其他链接进行拦截跳转
        cwv.setWebViewClient(new X5WebViewClient(engine) {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Joins code, description and URL into one string, used both to build the error
                // page URL and for the log.
                String errMsg = "errorCode:" +
                        errorCode +
                        "|description:" +
                        description +
                        "|failingUrl:" +
                        failingUrl;
                Log.i("onReceivedError", "================载入页面异常===============");
                String errUrl = AppHelper.getErrUrl(errMsg, failingUrl);

                // 最多重试 5 次
                if (errorCode == ERROR_UNSUPPORTED_SCHEME && failingUrl.indexOf("http") != 0 && count < 5) {
                    errUrl = murl;
                    count++;
                } else {
                    count = 0;
                }
                view.loadUrl(errUrl);
                LogUtils.writeLog(getContext(), errMsg, 2);
            }

            /**
             * 处理页面跳转的请求
             * @param view 调用此方法的X5WebView视图
             * @param url  新页面的URL
             * @return 想返回true，想自己根据url处理本次跳转，webkit不再处理；返回false，本url的资源由webkit来处理
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The view loads the URL itself only when it does not start with tel: and
                // Tools.checkUrl accepts it. Because true is returned in every case, the WebView
                // never follows a link on its own, and a rejected link goes nowhere.
                if (url.indexOf("tel:") != 0 && Tools.checkUrl(url))
                    view.loadUrl(url);
                // 额外日志
                String logMsg = Tools.getLocalHash(murl) + " SOUL->" +
                        url;
                LogUtils.writeLog(getContext(), logMsg, 3);
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                Log.i("onPageStarted", "================载入页面开始的事件===============");
                // Null when the layout has no ll_loading view; the check keeps page events from
                // failing then.
                if (llloading != null)
                    llloading.setVisibility(View.VISIBLE);
                String logMsg = "PS->" + s;
                LogUtils.writeLog(getContext(), logMsg, 4);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                Log.i("onPageFinished", "================载入页面完成的事件===============");
                if (llloading != null)
                    llloading.setVisibility(View.GONE);

                String logMsg = "PF->" + url;
                LogUtils.writeLog(getContext(), logMsg, 4);

            }

            // The request-based overload defers to X5WebViewClient and skips the tel:/checkUrl
            // filtering of the string overload.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                Log.d(TAG, "shouldOverrideUrlLoading1: url = " + webResourceRequest.getUrl());
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String s) {
                Log.d(TAG, "shouldInterceptRequest1: url = " + s);
                // Both overloads return what WebViewUtils.isURLDownValid gives for the URL; a null
                // response lets the WebView load the resource normally.
                return WebViewUtils.isURLDownValid(BaseApplication.getContext(), s);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                Log.d(TAG, "shouldInterceptRequest2: url = " + url);
                return WebViewUtils.isURLDownValid(BaseApplication.getContext(), url);
            }
        });

        // Loading starts only after the listener and client are set, so the first page already
        // passes through them.
        cwv.loadUrl(murl);

    }


    @Override
    public void onResume() {
        super.onResume();
        if (_cwv != null) {
            // Calls window.onReload on each resume, and only when the page defines it.
            _cwv.loadUrl("javascript:window.onReload&&window.onReload()");
        }
    }

    /**
     * Consecutive unsupported-scheme retries, read and updated by onReceivedError and shared
     * across errors.
     */
    private int count = 0;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_cwv != null) {
            ((RelativeLayout) _cwv.getParent()).removeView(_cwv);
            _cwv.removeAllViews();

        }

        if (engine != null) {
            engine.destroy();
            engine = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results go to the plugin held by BaseApplication, not to activityResultCallback recorded
        // in this class.
        CordovaPlugin plugin = BaseApplication.getCordovaPlugin();
        if (plugin != null) {
            plugin.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /** Hands the host activity's permission results to the plugins that asked through cordovaInterface. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Null until initWebview has run, in which case results are dropped.
            if (cordovaInterface != null)
                cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            LogUtils.e(e.toString());
        }
    }

    public void initMyData() {
    }

    @Override
    public Object onMessage(String s, Object o) {
        // Cordova messages are ignored.
        return null;
    }

    /**
     * Starts an activity and records the plugin that waits for its result.
     *
     * @param plugin      The plugin that receives the result
     * @param intent      The intent to start
     * @param requestCode The request code
     */
    @Override
    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
        Log.e("startActivityForResult", "*********" + requestCode);
        this.activityResultCallback = plugin;
        // Saves the current keepRunning before it may be cleared below.
        this.activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (plugin != null) {
            // Only a real plugin turns keepRunning off; a null plugin leaves it unchanged.
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }


    @Override
    public void setActivityResultCallback(CordovaPlugin cordovaPlugin) {
        this.activityResultCallback = cordovaPlugin;
    }

    @Override
    public ExecutorService getThreadPool() {
        // No thread pool is provided; callers get null.
        return null;
    }

    /**
     * Requests made through this interface do nothing; plugins initialised by initWebview use
     * cordovaInterface instead.
     */
    @Override
    public void requestPermission(CordovaPlugin cordovaPlugin, int i, String s) {

    }

    @Override
    public void requestPermissions(CordovaPlugin cordovaPlugin, int i, String[] strings) {

    }

    @Override
    public boolean hasPermission(String s) {
        // Reports every permission as not granted.
        return false;
    }


}
