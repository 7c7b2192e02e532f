/*
 * Drives the page bridge's CDVCommon device actions on a CommonWebView opened at the server's
 * my-page URL, and checks what each one answers or starts. An answer either comes straight back
 * from TestApp.exec or arrives later as JavaScript the web view evaluates, which later() polls
 * for. The Geo shadow makes reverse geocoding return the coordinates it was given, so location
 * answers can be matched exactly. Each test resets TestApp and clears the static GDLocation fix
 * first, so no position carries over from an earlier test.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.GDLocation;

import org.apache.cordova.x5engine.X5WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** J12: the page bridge's device actions. */
@RunWith(AppRunner.class)
@Config(shadows = BridgeDeviceTest.Geo.class)
public class BridgeDeviceTest {

    /** A geocoder whose address line is the latitude and longitude it was asked for. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Reports a geocoder as available on this device.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // One address whose first line is "lat,lng": 28.68 and 115.86 give "28.68,115.86", the
            // addr value the location test expects.
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, lat + "," + lng);
            return Collections.singletonList(a);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private CommonWebView page;

    @Before
    public void setUp() {
        TestApp.reset();
        // The cached fix is static, so it is cleared here or it would survive into the next test.
        GDLocation.location = null;
        Intent i = new Intent(app, CommonWebView.class).putExtra("url", Constant.SERVER_URL + Constant.MY_URL);
        page = Robolectric.buildActivity(CommonWebView.class, i).setup().get();
    }

    /**
     * Runs an action (telphone's number is the only argument these actions read); returns its
     * answer, sent at once or later, or null for none.
     */
    private String call(String action, boolean answers) throws Exception {
        ((X5WebView) page.findViewById(R.id.cordovaWebView)).evaluateJavascript("", null);
        String now = TestApp.exec(page, "CDVCommon", action, "[\"tel:10086\"]");
        // A non-null immediate answer is returned at once; otherwise, when an answer is expected,
        // it waits for the later script; with answers false a null is returned as is, so callers
        // can assert that nothing came back yet.
        return now != null || !answers ? now : later();
    }

    private String later() throws Exception {
        // call() evaluates an empty script before running the action, so any non-empty last script
        // is the action's answer.
        TestApp.waitFor(() -> !TestApp.web(page).getLastEvaluatedJavascript().isEmpty());
        return TestApp.web(page).getLastEvaluatedJavascript();
    }

    /**
     * A GPS fix at latitude 28.68 and the given longitude, stamped with the current wall-clock and
     * elapsed-realtime times.
     */
    private static Location fix(double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(28.68);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Permissions named in the page's latest permission request.
     */
    private String[] asked() {
        return shadowOf(page).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void locationAnswersPositionAddressRadiosAndFollowsNewFixes() throws Exception {
        // Both location permissions are granted up front, so the action answers instead of asking
        // for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // First fix at longitude 115.86; the Geo shadow turns it into addr "28.68,115.86".
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(115.86));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // The expected JSON fixes the key order: longitude, latitude, addr, wifiEnabled,
        // gpsEnabled.
        assertTrue(call("location", true).contains("{\"longitude\":115.86,\"latitude\":28.68,"
                + "\"addr\":\"28.68,115.86\",\"wifiEnabled\":false,\"gpsEnabled\":true}"));
        for (double lng : new double[] {115.9, 115.95}) {
            // Moves the main looper two seconds of simulated time forward before each new fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            shadowOf(lm).simulateLocation(fix(lng));
            // Reruns the whole action until addr follows the new longitude, first "28.68,115.9"
            // and then "28.68,115.95".
            TestApp.waitFor(() -> call("location", true).contains("\"addr\":\"28.68," + lng + "\""));
        }
    }

    @Test
    public void locationAndVersionCheckAskFirstAndTelphoneOpensTheDialer() throws Exception {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With no permission the action answers nothing and requests both location permissions
        // instead.
        assertNull(call("location", false));
        assertArrayEquals(location, asked());
        shadowOf(app).grantPermissions(location);
        // Passes back the page's own request code; the all-zero results array means both
        // permissions were granted.
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, location, new int[2]);
        // Once permission is granted, the pending location action answers later.
        assertTrue(later().contains("\"wifiEnabled\""));
        assertNull(call("checkVersion", false));
        // checkVersion asks for storage; only the second permission in its request is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked()[1]);
        // Clears earlier started activities so the next one read is the dialer.
        shadowOf(app).clearNextStartedActivities();
        assertNull(call("telphone", false));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the tel: argument unchanged as its data.
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void settingsAndSystemInfo() throws Exception {
        call("openWifiSetting", false);
        // The settings screen can start after exec returns, hence the wait.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        call("openGpsSetting", false);
        // The GPS settings screen is started for a result; each poll takes one queued entry until
        // the location-settings one appears.
        TestApp.waitFor(() -> {
            ShadowActivity.IntentForResult r = shadowOf(page).getNextStartedActivityForResult();
            return r != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(r.intent.getAction());
        });
        String info = call("getSystemInfo", true);
        // Expects, in order, app version 1.0.0, the OS release, the device model, then the start
        // of the network-type entry; the answer is printed if the check fails.
        assertTrue(info, info.contains("[{\"name\":\"应用版本号\",\"value\":\"1.0.0\"},{\"name\":\"系统版本号\",\"value\":\""
                + Build.VERSION.RELEASE + "\"},{\"name\":\"设备型号\",\"value\":\"" + Build.MODEL + "\"},{\"name\":\"网络类型\""));
    }

    @Test
    public void bindPhoneDialogAnswersConfirmAndCancel() throws Exception {
        // The positive button answers status "1" and the negative status "0"; each round opens a
        // new dialog.
        String[] answers = {"{\"status\":\"1\",\"message\":\"确定\"}", "{\"status\":\"0\",\"message\":\"取消\"}"};
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            assertNull(call("dialog", false));
            ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
            assertTrue(later().contains(answers[i]));
        }
    }

    @Test
    public void checkVersionAnswersAndOffersANewerVersion() throws Exception {
        // With storage granted, checkVersion answers at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(call("checkVersion", true).contains("{\"status\":1,\"message\":\"当前已是最新版本！\"}"));
        // Publishes version 1.1.0 with a one-byte package on the shared test server, newer than
        // the app's 1.0.0.
        TestApp.server().publishVersion("1.1.0", "1.1.0", "修复", new byte[] {1});
        try {
            assertTrue(call("checkVersion", true).contains("{\"status\":1,\"message\":\"您有新的版本需要更新！\"}"));
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            // Off Wi-Fi, a data-use warning comes first; its positive button leads on to the
            // new-version dialog.
            assertEquals("当前非wifi网络,下载会消耗手机流量!", shadowOf(warning).getMessage());
            warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs queued main-thread work before the newest dialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("发现新版本 1.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            // Restores 1.0.0 in finally, because the server is shared and other tests expect no
            // update.
            TestApp.server().publishVersion("1.0.0", "1.0.0", "首个版本", null);
        }
    }

    @Test
    public void pageAnalyticsSendsTheEvent() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup(); // page events go through Home's analytics
        // Type 1 logs the params as a map and type 2 logs a label taken from the params, as the
        // last two MobclickAgent lines show.
        TestApp.exec(page, "CDVCommon", "pageAnalytics", "[{\"action\":\"open\",\"type\":1,\"params\":{\"a\":\"1\"}}]");
        TestApp.exec(page, "CDVCommon", "pageAnalytics", "[{\"action\":\"read\",\"type\":2,\"params\":{\"a\":\"1\"}}]");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
        // Reads from the end, so earlier lines under the same tag do not matter.
        assertEquals("event open {a=1}", logs.get(logs.size() - 2).msg);
        assertEquals("event read label=1", logs.get(logs.size() - 1).msg);
    }
}
