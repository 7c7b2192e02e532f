/*
 * Hosts a Cordova-enabled X5 web view that opens the page passed in the "url" intent extra, or a
 * default login address, inside a title bar with an optional back/forward bar and a download
 * handler. onCreate reads query parameters from the extra to decide title visibility, the
 * bottom-bar flag and the final target URL, then calls initWebview, which builds the Cordova
 * engine, configures settings, registers the "androidCall" JavaScript bridge and installs download
 * and page callbacks before loading. Page start and finish callbacks and the bridge share
 * isShowBottom, isCloseBottomBar and ly_back_bar to keep the navigation bar in step with history.
 * Permission results are forwarded to the CordovaInterfaceImpl created in initWebview, so that
 * method must run before any permission callback arrives.
 */
package melbetix.jxxhy.zhxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.util.AppHelper;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.DownloadTask;
import melbetix.jxxhy.zhxy.util.GDLocation;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.Tools;
import melbetix.jxxhy.zhxy.util.WebViewUtils;
import melbetix.jxxhy.zhxy.widget.WebViewProgressBar;

import java.io.File;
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
 * Serves as the CordovaInterface for its own web view, so plugins running in the page call back
 * into this activity to launch activities and handle permissions.
 */
public class ThirdWebView extends Activity implements CordovaInterface {

    protected String TAG = "ThirdWebView";
    /**
     * Set by startActivityForResult and setActivityResultCallback; onActivityResult below
     * dispatches to the plugin held by BaseApplication.
     */
    protected CordovaPlugin activityResultCallback = null;
    /**
     * Holds the keepRunning value saved when a plugin launches an activity for a result.
     */
    protected boolean activityResultKeepRunning;
    protected boolean keepRunning = true;
    private TextView txt_title;

    private X5WebView cwv;
    private X5WebViewEngine engine;
    private WebViewProgressBar mProgressBar;
    private LinearLayout llloading;

    private LinearLayout ly_view_close;
    private LinearLayout ly_view_back;
    private LinearLayout ly_view_pre;
    private LinearLayout ly_back_bar;
    private ImageView img_view_back;
    private ImageView img_view_pre;
    private LinearLayout ly_close;

    /**
     * Retry counter for unsupported-scheme load errors; it allows up to five reloads of the target
     * and resets to zero on any other error.
     */
    private int count=0;
    /**
     * Counts finished page loads: the first finish hides the loading overlay at once, later ones
     * after a 500 ms delay.
     */
    private int pageFinishedCount=0;

    /**
     * Starts empty, so the first call of onCreate initialises the web view unless the target
     * itself is empty.
     */
    private String lastUrl = "";
    private String curUrl = "";  //当前加载的url
    /**
     * Once true, setNavBarStatus keeps the bottom bar hidden on every page change until
     * showBottomBar(true) clears it.
     */
    private boolean isCloseBottomBar = false;
    /**
     * True only when the opening URL carries nbb=2; otherwise setNavBarStatus does nothing.
     */
    private boolean isShowBottom = false;
    private CordovaInterfaceImpl cordovaInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_third_index);
        // Registered so AppManager can finish it; onDestroy unregisters it.
        AppManager.getInstance().addActivity(this);//添加Activity方便结束应用
        txt_title = (TextView)findViewById(R.id.title_txt);
        ly_back_bar = (LinearLayout)findViewById(R.id.ly_back_bar);
        ly_view_close = (LinearLayout)this.findViewById(R.id.ly_view_close);
        img_view_pre = (ImageView)this.findViewById(R.id.img_view_pre);
        img_view_back = (ImageView)this.findViewById(R.id.img_view_back);
        this.cwv = (X5WebView)findViewById(R.id.cordovaWebView);
        mProgressBar = (WebViewProgressBar) findViewById(R.id.progress);

        llloading = (LinearLayout)this.findViewById(R.id.ll_loading);

        cwv.setVisibility(View.VISIBLE);

        LinearLayout ly_back = (LinearLayout)this.findViewById(R.id.ly_back);
        ly_close = (LinearLayout)this.findViewById(R.id.ly_close);

        // The bar's back arrow only walks history and never closes the activity.
        img_view_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cwv.canGoBack())
                {
                    cwv.goBack();
                }
            }
        });

        img_view_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cwv.canGoForward())
                {
                    cwv.goForward();
                }
            }
        });

        // Hides the bar and records the choice so later navigation does not show it again.
        ly_view_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ly_back_bar.setVisibility(View.GONE);
                isCloseBottomBar = true;
            }
        });

        // Steps back through history first and finishes only when there is none.
        ly_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cwv != null && cwv.canGoBack()) {
                    cwv.goBack();
                } else {
                    finish();
                }
            }
        });

        // Default target, used when there are no extras or the url extra is empty.
        String targetUrl = AppHelper.checkUrl(this, Constant.LOGIN_URL);

        Bundle extra = getIntent().getExtras();
        if(extra!=null){
            String url = extra.getString("url");
            // Any non-empty noTitle value hides the title bar; with the parameter absent the
            // default "" keeps it visible.
            String noTitle = Tools.getParameter(url,"noTitle","");
            String show_bottom = Tools.getParameter(url,"nbb","");
            // Only the exact value "2" enables the bar, so "?nbb=2" gives true while "?nbb=1" or
            // no nbb gives false.
            if("2".equals(show_bottom)){
                isShowBottom = true;
            }else{
                isShowBottom = false;
            }

            RelativeLayout rl_title = (RelativeLayout)findViewById(R.id.rl_title);
            if(TextUtils.isEmpty(noTitle)){
                rl_title.setVisibility(View.VISIBLE);
            }else{
                rl_title.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(url)){
                String a_url = Tools.getParameter(url,"a_url","");
                String a_param = "";
                if(!TextUtils.isEmpty(a_url)){
                    a_param = Tools.getAllParameter(url,"a_url");
                    if(TextUtils.isEmpty(a_param)){
                        a_param = "";
                    }
                    if(a_url.indexOf("?")>0){
                        a_url += "&"+a_param;
                    }else{
                        a_url += "?"+a_param;
                    }
                    targetUrl = a_url;
                }else{
                    targetUrl = url;
                }

                // Keeps the raw extra, not the derived target.
                curUrl = url;
            }
        }

        // Avoids rebuilding the engine when the target equals the last one loaded.
        if(!lastUrl.equals(targetUrl)){
            lastUrl = targetUrl;

            initWebview(targetUrl,llloading);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Order matters: the X5 engine wrapping cwv must exist before the web view client is built,
     * because X5WebViewClient takes it as its constructor argument.
     */
    public void initWebview(String targetUrl,LinearLayout llloading){

        if(cwv == null || targetUrl == null) {
            finish();
        }

        // Reads the app's Cordova configuration to get the plugin entries and preferences passed
        // to init.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(ThirdWebView.this);
        engine = new X5WebViewEngine(cwv);
        CordovaWebViewImpl mCordovaWebView = new CordovaWebViewImpl(engine);
        // Kept in a field because onRequestPermissionsResult forwards results to it.
        cordovaInterface = new CordovaInterfaceImpl(ThirdWebView.this);
        mCordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());

        cwv.getSettings().setJavaScriptEnabled(true); // 开启javascript
        cwv.getSettings().setBlockNetworkImage(false);// 解决图片不显示
        WebSettings webSetting = cwv.getSettings();
        webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);//https 页面不加载 http 资源
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        // 8 * 1024 * 1024 gives an 8 MiB application cache limit.
        webSetting.setAppCacheMaxSize(8*1024*1024);
        // The application cache goes under the app's cache directory and web databases under its
        // files directory.
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        String databasePath = getApplicationContext().getFilesDir().getAbsolutePath();
        webSetting.setAppCachePath(appCachePath);
        webSetting.setDatabasePath(databasePath);
        webSetting.setAllowFileAccess(true);
        webSetting.setAppCacheEnabled(true);

        // Captured once per setup, so every onPageFinished log measures from here; a second page's
        // finish reports total time since setup, not its own load time.
        final long startMillis = System.currentTimeMillis();

        MJavascriptInterface jsInterface = new MJavascriptInterface(this);
        // Exposes MJavascriptInterface to page scripts as window.androidCall, e.g.
        // androidCall.hideTitle(true).
        cwv.addJavascriptInterface(jsInterface, "androidCall");

        cwv.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long t) {

                Log.i("download",url);

                // Request code 999999 asks for external storage access; if it is not granted yet
                // the download is abandoned rather than queued.
                if(!BaseApplication.isGrantExternalRW(ThirdWebView.this,999999)){
                    return;
                }

                // Guesses the file name from the URL, Content-Disposition and MIME type and places
                // it in the public Downloads directory.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

                String down_path = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath() + File.separator + fileName;

                DownloadTask task = new DownloadTask();

                File file = new File(down_path);

                // A file already present under the guessed name is opened rather than downloaded
                // again.
                if(file.exists()){
                    task.openFile(ThirdWebView.this,url,down_path);
                }
                else {
                    task.setActivity(ThirdWebView.this);
                    task.execute(url, down_path);
                }
            }
        });
        // Extends X5WebViewClient so Cordova's own handling still runs through the super calls in
        // onPageStarted and onPageFinished.
        cwv.setWebViewClient(new X5WebViewClient(engine) {
            @Override
            public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
                // When history exists the error is handled by going back, without logging or
                // showing an error page.
                if (view.canGoBack()){
                    view.goBack();
                    return;
                }else{
                    String errMsg = "errorCode:"+errorCode+"|description:"+description+"|failingUrl:"+failingUrl;
                    String url = AppHelper.getErrUrl(errMsg, failingUrl);
                    // An unsupported-scheme error on a URL not starting with "http" reloads
                    // targetUrl; with count 0 to 4 it retries, so after five retries the sixth
                    // such error loads the error page and resets count.
                    if(errorCode == ERROR_UNSUPPORTED_SCHEME && failingUrl.indexOf("http") != 0 && count < 5){//重试
                        url = targetUrl;
                        count++;
                    }else{
                        count = 0;
                    }
                    view.loadUrl(url);

                    LogUtils.writeLog(ThirdWebView.this, errMsg, 2);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.indexOf("tel:") == 0) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (Tools.checkUrl(url)) {
                    view.loadUrl(url);
                }

                String logMsg = Tools.getLocalHash(targetUrl)+" SOUL->"+url;
                LogUtils.writeLog(ThirdWebView.this, logMsg, 3);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d(ThirdWebView.this.TAG, "shouldInterceptRequest1: url = "+ url);

                return WebViewUtils.isURLDownValid(BaseApplication.getContext(), url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.d(ThirdWebView.this.TAG, "shouldInterceptRequest2: url = "+ url);

                return WebViewUtils.isURLDownValid(BaseApplication.getContext(), url);
            }

            @Override
            public void onPageStarted(WebView web, String url, Bitmap bitmap) {
                // Runs before super so the bar reflects history as soon as navigation starts.
                setNavBarStatus(web);

                super.onPageStarted(web, url, bitmap);
                Log.i("","================载入页面开始的事件===============");

                String logMsg = "PS->"+url;
                LogUtils.writeLog(ThirdWebView.this,logMsg,4);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Called again on finish because history may change once the load completes.
                setNavBarStatus(view);

                final String title = view.getTitle();
                txt_title.setText(title);

                super.onPageFinished(view, url);
                Log.i("","================载入页面完成的事件===============");

                if(pageFinishedCount>0) {
                    // Handler() binds to the thread running this callback, which posts the hide
                    // back to it after 500 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            llloading.setVisibility(View.GONE);
                        }
                    }, 500);
                }else{
                    llloading.setVisibility(View.GONE);
                }
                pageFinishedCount++;

                String appendStr = "";
                // Tags the log line when "android" appears after the first character of the URL.
                if(url.indexOf("android")>0) appendStr = "加载cordova";
                LogUtils.e(url+"||"+appendStr+"||****onPageFinished******"+(System.currentTimeMillis()-startMillis));

                String logMsg = "ms:"+(System.currentTimeMillis()-startMillis)+"PF->url:"+url;
                LogUtils.writeLog(ThirdWebView.this,logMsg,4);
            }
        });

        // Shown before the load; onPageFinished hides it.
        llloading.setVisibility(View.VISIBLE);
        cwv.loadUrl(targetUrl);
    }

    /**
     * Does nothing unless nbb=2; hides the bar when there is no history in either direction or the
     * user closed it, otherwise shows it and enables each arrow only if that direction exists.
     */
    private void setNavBarStatus(WebView view){
        if(!isShowBottom) return;
        if(!view.canGoBack() && !view.canGoForward()){
            ly_back_bar.setVisibility(View.GONE);
        }else{
            if(isCloseBottomBar){
                ly_back_bar.setVisibility(View.GONE);
                return;
            }

            ly_back_bar.setVisibility(View.VISIBLE);
            if(view.canGoForward()) {
                img_view_pre.setEnabled(true);
            }else{
                img_view_pre.setEnabled(false);
            }

            if(view.canGoBack()) {
                img_view_back.setEnabled(true);
            }else{
                img_view_back.setEnabled(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        String str = Tools.getLocalHash(curUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String str = Tools.getLocalHash(curUrl);

    }

    /**
     * Every close path, including the close button, back key and the JavaScript onBack, gets the
     * slide-out transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Unregisters from AppManager, then clears child views and destroys the engine; exceptions are
     * logged so teardown cannot crash the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().finishActivity(this);
        try {
            if(cwv != null){
                cwv.removeAllViews();
            }
            if (this.engine != null) {
                this.engine.destroy();
                this.engine = null;
            }
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
    }

    /**
     * Called when a message is sent to plugin.
     *
     * @param id The message id
     * @param data The message data
     * @return Object or null
     */
    public Object onMessage(String id, Object data) {
        // Plugins can implement this method to receive notifications from other
        // plugins
        // null can be used to provide notification within a plugin
        return null;
    }

    /**
     * Launch an activity for which you would like a result when it finished. When this activity exits,
     * your onActivityResult() method will be called.
     * Used for internal cordova calls
     *
     * @param command           The command object
     * @param intent            The intent to start
     * @param requestCode       The request code that is passed to callback to identify the activity
     */
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Remembers the plugin and the current keepRunning value, then clears keepRunning while a
        // plugin awaits a result.
        Log.e("startActivityForResult","*********" +requestCode);
        this.activityResultCallback = command;
        // Keep track of keepRunning
        this.activityResultKeepRunning = this.keepRunning;

        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param command The command object
     */
    public void setActivityResultCallback(CordovaPlugin command) {
        // Replaces the stored plugin without launching anything.
        this.activityResultCallback = command;
    }

    /**
     * The result goes to the plugin returned by BaseApplication.getCordovaPlugin(), and nothing
     * happens when that is null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = BaseApplication.getCordovaPlugin();
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

    }

    /**
     * Get the Android activity.
     * @returns the Activity object for this interface
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Called by a plugin to request permissions (normally first) and then
     * call requestPermissions on successful acquisition of the specified permission
     * @param plugin
     * @param requestCode
     * @param permission
     */
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {}

    /**
     * Permission checks are not handled here; always returns false.
     *
     * @param permission
     */
    public boolean hasPermission(String permission) {return false;}


    /**
     * Forwards first to the Cordova interface, logging JSON errors; then code 987 handles
     * location: if granted, either prompts to open location settings when the service is off or
     * starts GDLocation, and if denied shows a toast. An empty result array is skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            LogUtils.e(e.toString());
        }
        if(requestCode == 987 && grantResults.length > 0){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(!GDLocation.CheckAPSService(ThirdWebView.this)){
                    new AlertDialog.Builder(this).setMessage(R.string.location_err).setPositiveButton("开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    }).show();
                }else {
                    GDLocation.initLocation(this);
                }
            } else if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "获取位置权限被禁用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public ExecutorService getThreadPool() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // The back key closes the activity rather than walking web history, unlike the close
        // button.
        super.onBackPressed();

        finish();
    }

    /**
     * Bridge methods are called from page scripts off the UI thread, so every view change is
     * posted through ly_back_bar to run on the UI thread.
     */
    private class MJavascriptInterface
    {
        private Context context;

        public MJavascriptInterface(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void hideTitle(boolean isT){
            // Looked up on each call; the post below performs the change.
            final RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);

            if(isT){
                ly_back_bar.post(new Runnable() {
                    @Override
                    public void run() {
                        rl_title.setVisibility(View.GONE);
                    }
                });
            }else{
                ly_back_bar.post(new Runnable() {
                    @Override
                    public void run() {
                        rl_title.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @JavascriptInterface
        public void onBack(){
            // Lets the page close the activity.
            finish();
        }

        @JavascriptInterface
        public void showBottomBar(boolean showBar)
        {
            // Sets the flag before posting so the next setNavBarStatus call honours it; the bar is
            // shown or hidden here even when isShowBottom is false, because setNavBarStatus then
            // returns early.
            isCloseBottomBar = !showBar;

            if(showBar){
                ly_back_bar.post(new Runnable() {
                    @Override
                    public void run() {
                        ly_back_bar.setVisibility(View.VISIBLE);
                    }
                });
            }else{
                ly_back_bar.post(new Runnable() {
                    @Override
                    public void run() {
                        ly_back_bar.setVisibility(View.GONE);
                    }
                });
            }
        }

    }
}
