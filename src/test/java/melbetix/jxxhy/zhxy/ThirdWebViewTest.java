/*
 * Drives the ThirdWebView and CommonWebView screens under Robolectric. Each test builds a screen
 * with a url extra, then calls its WebViewClient, download listener and androidCall JavaScript
 * interface directly, and checks loaded URLs, view visibility and started intents. open() must run
 * first in a test, because it sets the shared page, web, sys and client fields that every helper
 * reads; calling it again replaces them. setUp clears the app's statics and stored preferences so
 * nothing leaks between tests. Steps that finish on other threads, such as location and downloads,
 * are polled with TestApp.waitFor, which idles the main looper.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import melbetix.jxxhy.zhxy.util.Constant;

import org.apache.cordova.x5engine.X5WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** J15: the web screens, ThirdWebView for any page and CommonWebView for the app's own. */
@RunWith(AppRunner.class)
public class ThirdWebViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen built by the latest open(). web is the shadow of its inner system WebView, sys is
     * that WebView, and client is the WebViewClient the screen installed, so tests can fire page
     * events by hand.
     */
    private Activity page;
    private ShadowWebView web;
    private WebView sys;
    private WebViewClient client;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    private void open(Class<? extends Activity> screen, String url) {
        // setup() runs create, start and resume, so the screen has already issued its first load
        // when this returns.
        page = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("url", url)).setup().get();
        web = TestApp.web(page);
        // The Cordova X5WebView wraps a system WebView here, and the client's callbacks take that
        // inner view, not the wrapper.
        sys = (WebView) ((X5WebView) page.findViewById(R.id.cordovaWebView)).getView();
        client = web.getWebViewClient();
    }

    private int shown(int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE; an id missing from the layout gives a
        // NullPointerException.
        return page.findViewById(id).getVisibility();
    }

    /** Calls a method of the page's window.androidCall object as the page's script does. */
    private void androidCall(String name, Object... args) throws Exception {
        Object js = web.getJavascriptInterface("androidCall");
        // The bridge is only reachable as Object, so each declared method with this name and
        // @JavascriptInterface is found and invoked by reflection; args must fit its parameter
        // types or invoke throws.
        for (Method m : js.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                m.invoke(js, args);
            }
        }
        // Idling runs any work the method posted to the main thread before the caller asserts on
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen asked for the permission and started nothing else. */
    private void askedOnly(String permission) {
        assertTrue(Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions).contains(permission));
        // Robolectric records a permission request as a started REQUEST_PERMISSIONS activity; the
        // null check after it shows nothing else, such as a viewer, was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(page).getNextStartedActivity().getAction());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aUrlOpensWithTheOtherParametersUnderThePageTitle() throws Exception {
        // a_url carries the real target URL-encoded. The expected load is that target with the
        // remaining parameters (id, noTitle) appended after its own x=1 with an ampersand.
        open(ThirdWebView.class, Constant.SERVER_URL + "app.html?a_url="
                + URLEncoder.encode(Constant.SERVER_URL + "my.html?x=1", "UTF-8") + "&id=5&noTitle=1");
        assertEquals(Constant.SERVER_URL + "my.html?x=1&id=5&noTitle=1", web.getLastLoadedUrl());
        // noTitle=1 hides the title bar from the start, while the loading layer stays until the
        // page finishes.
        assertEquals(View.GONE, shown(R.id.rl_title));
        assertEquals(View.VISIBLE, shown(R.id.ll_loading));
        // Two history entries and the page callbacks let the screen copy the WebView's title;
        // without nbb the back/forward bar stays hidden.
        web.pushEntryToHistory("a");
        web.pushEntryToHistory("b");
        client.onPageStarted(sys, "b", null);
        client.onPageFinished(sys, "b");
        assertEquals(sys.getTitle(), ((TextView) page.findViewById(R.id.title_txt)).getText().toString());
        assertEquals(View.GONE, shown(R.id.ll_loading));
        assertEquals(View.GONE, shown(R.id.ly_back_bar));
        // hideTitle takes a boolean: false shows the title bar again, true hides it.
        androidCall("hideTitle", false);
        assertEquals(View.VISIBLE, shown(R.id.rl_title));
        androidCall("hideTitle", true);
        assertEquals(View.GONE, shown(R.id.rl_title));

        open(ThirdWebView.class, "http://127.0.0.1/a?a_url=http://127.0.0.1/b.html&c=3");
        // Unencoded a_url: the extra parameter starts a new query with a question mark because
        // b.html has none. Without noTitle, the title bar stays visible.
        assertEquals("http://127.0.0.1/b.html?c=3", web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown(R.id.rl_title));
    }

    @Test
    public void backForwardBarFollowsTheHistoryUntilClosed() throws Exception {
        // nbb=2 enables the back/forward bar, which stays hidden with no history and appears after
        // two entries.
        open(ThirdWebView.class, Constant.SERVER_URL + "app.html?nbb=2");
        client.onPageStarted(sys, "a", null);
        assertEquals(View.GONE, shown(R.id.ly_back_bar));
        web.pushEntryToHistory("a");
        web.pushEntryToHistory("b");
        client.onPageStarted(sys, "b", null);
        assertEquals(View.VISIBLE, shown(R.id.ly_back_bar));
        // At the last entry, back is enabled and forward is not; after the back click and a new
        // page start, forward becomes enabled.
        assertTrue(page.findViewById(R.id.img_view_back).isEnabled());
        assertTrue(!page.findViewById(R.id.img_view_pre).isEnabled());
        page.findViewById(R.id.img_view_back).performClick();
        client.onPageStarted(sys, "a", null);
        assertTrue(page.findViewById(R.id.img_view_pre).isEnabled());
        page.findViewById(R.id.img_view_pre).performClick();
        assertEquals(1, web.getGoForwardInvocations());

        // After ly_view_close, the bar stays hidden on later page starts until the page asks for
        // it through showBottomBar(true); showBottomBar(false) hides it again.
        page.findViewById(R.id.ly_view_close).performClick();
        client.onPageStarted(sys, "b", null);
        assertEquals(View.GONE, shown(R.id.ly_back_bar));
        androidCall("showBottomBar", true);
        assertEquals(View.VISIBLE, shown(R.id.ly_back_bar));
        androidCall("showBottomBar", false);
        client.onPageStarted(sys, "b", null);
        assertEquals(View.GONE, shown(R.id.ly_back_bar));

        page.findViewById(R.id.ly_close).performClick();
        // ly_close also goes back in the WebView, so the count of 2 includes the earlier
        // back-arrow click. onBack then finishes the screen.
        assertEquals(2, web.getGoBackInvocations());
        androidCall("onBack");
        assertTrue(page.isFinishing());
    }

    @Test
    public void telLinksOpenTheDialerAndOtherSchemesStayPut() {
        open(ThirdWebView.class, Constant.SERVER_URL + "app.html");
        // Mixed content is set to never allowed on the system WebView.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, sys.getSettings().getMixedContentMode());
        // True means the screen handled the URL itself: tel: starts ACTION_DIAL with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(sys, "tel:10086"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // Other non-web schemes are claimed too but load nothing, so the last load is still the
        // first page. An https link is loaded into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(sys, "weixin://dl/x"));
        assertEquals(Constant.SERVER_URL + "app.html", web.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(sys, "https://127.0.0.1/next.html");
        assertEquals("https://127.0.0.1/next.html", web.getLastLoadedUrl());
    }

    @Test
    public void aPageAskingForLocationIsAnsweredOnceAllowed() throws Exception {
        open(ThirdWebView.class, Constant.SERVER_URL + "app.html");
        // The location action gives no immediate answer (null) and requests permissions. The test
        // grants whatever was asked and reports an int[2] of zeros, each PERMISSION_GRANTED.
        assertNull(TestApp.exec(page, "CDVCommon", "location", "[]"));
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, asked, new int[2]);
        // The answer arrives later through evaluateJavascript, so the test waits for its payload
        // to hold a wifiEnabled key.
        TestApp.waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("\"wifiEnabled\""));
    }

    /** The stand-in's Content-Disposition for url, its bytes read as UTF-8 as the WebView reads them. */
    private static String disposition(String url) throws Exception {
        String cd = new URL(url).openConnection().getHeaderField("Content-Disposition");
        // HTTP headers are read as ISO-8859-1. Re-encoding those bytes and reading them as UTF-8
        // restores a non-ASCII file name the way the WebView hands it on.
        return cd == null ? null : new String(cd.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsFetchTheFileOnceAndOpenIt() throws Exception {
        // as on a device, Downloads lies under external storage (a FileProvider root)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        open(ThirdWebView.class, Constant.SERVER_URL + "app.html");
        DownloadListener download = web.getDownloadListener();
        byte[] pdf = "%PDF-1.4 notice".getBytes("UTF-8");
        String url = Constant.IMG_SERVER_URL + "?a=down&id=" + TestApp.server().addFile("家长会通知.pdf", pdf, 0);
        String cd = disposition(url);
        // Without the storage permission, the first download only requests it.
        download.onDownloadStart(url, "", cd, "application/pdf", pdf.length);
        askedOnly(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the same call fetches on another thread and writes under the public
        // Downloads folder with the name from Content-Disposition. It then opens the file through
        // the app's FileProvider.
        download.onDownloadStart(url, "", cd, "application/pdf", pdf.length);
        TestApp.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "家长会通知.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString(), view.getDataString().startsWith("content://melbetix.jxxhy.zhxyorg.provider/"));

        // With the file already present, the viewer starts at once with no wait, so nothing is
        // fetched again.
        download.onDownloadStart(url, "", cd, "application/pdf", pdf.length);
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
        // id=0 names no stored file, so the download fails and ends in the failure toast.
        String gone = Constant.IMG_SERVER_URL + "?a=down&id=0";
        download.onDownloadStart(gone, "", disposition(gone), "application/pdf", 0);
        TestApp.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadErrorsGoBackOrShowTheErrorPageThatRetries() {
        String target = Constant.SERVER_URL + "app.html";
        open(ThirdWebView.class, target);
        // When the WebView can go back, a load error goes back instead of showing an error page.
        web.setCanGoBack(true);
        client.onReceivedError(sys, -2, "net::ERR_FAILED", target);
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        // With no history, the screen loads an error page as a base64 data URL whose HTML links
        // back to the failed URL.
        client.onReceivedError(sys, -2, "net::ERR_FAILED", target);
        String errorPage = web.getLastLoadedUrl();
        // Flag 0 is Base64.DEFAULT; the payload starts after the first comma of the data URL.
        String html = new String(Base64.decode(errorPage.substring(errorPage.indexOf(",") + 1), 0));
        assertTrue(html, html.contains("<a href=\"" + target + "\">"));
        client.shouldOverrideUrlLoading(sys, target);
        assertEquals(target, web.getLastLoadedUrl());

        // Repeated unknown-scheme errors reload the target for i = 0 to 4 but not on the sixth, so
        // these retries are capped at five.
        for (int i = 0; i < 6; i++) {
            client.onReceivedError(sys, -10, "net::ERR_UNKNOWN_URL_SCHEME", "zhxy://x");
            assertEquals(i < 5, target.equals(web.getLastLoadedUrl()));
        }
    }

    @Test
    public void commonWebViewServesTheAppsOwnPagesFromTheLocalPackage() throws Exception {
        // CommonWebView answers requests for the server's own pages from files/h5, matched by path
        // with the query dropped. A page missing there, or another host, gets null, so the WebView
        // fetches it normally.
        File local = new File(app.getFilesDir(), "h5/my.html");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "<title>local</title>".getBytes("UTF-8"));
        open(CommonWebView.class, Constant.SERVER_URL + "my.html?t=1");
        assertEquals(Constant.SERVER_URL + "my.html?t=1", web.getLastLoadedUrl());
        // The buffer's 20 bytes match the length of the stored markup, so the string compares
        // whole.
        byte[] served = new byte[20];
        client.shouldInterceptRequest(sys, Constant.SERVER_URL + "my.html?t=1").getData().read(served);
        assertEquals("<title>local</title>", new String(served, "UTF-8"));
        assertNull(client.shouldInterceptRequest(sys, Constant.SERVER_URL + "app.html"));
        assertNull(client.shouldInterceptRequest(sys, "http://127.0.0.1/my.html"));
    }
}
