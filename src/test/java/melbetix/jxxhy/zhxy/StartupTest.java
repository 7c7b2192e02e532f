/*
 * Checks what the application does at start-up and around it, under Robolectric with a 360 by 640
 * dp xhdpi screen. The first test inspects state the manifest's BaseApplication set up: context
 * references, screen metrics, the request queue, push initialisation and the share platform id.
 * The second starts a ThirdWebView page and fires onPageStarted on its web view client. It waits
 * for the matching run log at the test server, then checks that log's fields and the line appended
 * to the local run-log file. The third checks that location is requested even when storage is
 * already granted.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.socialize.PlatformConfig;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.common.NotifyUtil;
import melbetix.jxxhy.zhxy.net.HttpHelper;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.LogUtils;

import org.apache.cordova.x5engine.X5WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** J16: the application's start-up, and the run log. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.reset();
        AppManager.getInstance().finishAllActivity();
    }

    @Test
    public void theManifestApplicationStartsItsServices() {
        assertTrue(app instanceof BaseApplication);
        assertSame(app, BaseApplication.getContext());
        assertSame(app, NotifyUtil.context);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // xhdpi scales by 2, so 360 dp gives 720 pixels, and the density must be exactly 2.0.
        assertEquals(720, BaseApplication.screenWidth);
        // Height is compared with the display metrics rather than a fixed value.
        assertEquals(dm.heightPixels, BaseApplication.screenHeight);
        assertEquals(2.0f, BaseApplication.screenDensity, 0);
        assertNotNull(HttpHelper.getRequestQueue());
        assertTrue(UMConfigure.getInitStatus());
        assertNotNull(PushAgent.getInstance(app).getMessageHandler());
        assertNotNull(PushAgent.getInstance(app).getNotificationClickHandler());
        assertEquals(Constant.getWxAppid(), PlatformConfig.weixinAppId);
    }

    @Test
    public void aPageEventIsWrittenToTheRunLogAndPosted() throws Exception {
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        String url = Constant.SERVER_URL + Constant.APP_URL;
        ThirdWebView page = Robolectric.buildActivity(ThirdWebView.class, new Intent(app, ThirdWebView.class)
                .putExtra("url", url)).setup().get();
        WebView web = (WebView) ((X5WebView) page.findViewById(R.id.cordovaWebView)).getView();
        // Calls onPageStarted directly, which must produce a run-log event described as PS->
        // followed by the URL.
        TestApp.web(page).getWebViewClient().onPageStarted(web, url, null);

        // The log is posted asynchronously, so the test polls for the entry whose description
        // matches.
        TestApp.waitFor(() -> TestApp.server().runLogs().stream().anyMatch(l -> ("PS->" + url).equals(l.get("description"))));
        Map<String, String> log = TestApp.server().runLogs().stream()
                .filter(l -> ("PS->" + url).equals(l.get("description"))).findFirst().get();
        assertEquals("4", log.get("level"));
        assertEquals("mobile", log.get("module"));
        assertEquals("schoolmobile", log.get("clientid"));
        // The title puts the device model in front of the description, separated by two spaces.
        assertEquals("手机型号：" + Build.MODEL + "  PS->" + url, log.get("title"));
        assertEquals("u1001", log.get("userid"));
        String file = new String(Files.readAllBytes(new File(app.getFilesDir(), LogUtils.RUN_LOG_FILE).toPath()),
                StandardCharsets.UTF_8);
        // The local file line must end with the level in brackets, the description and a newline.
        assertTrue(file, file.endsWith(" [4] PS->" + url + "\n"));
    }

    @Test
    public void locationIsAskedForThoughStorageIsGranted() {
        // Storage is granted first, so the request checked below must come from the location step
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BaseApplication.setLocationPermisstion(screen);
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
