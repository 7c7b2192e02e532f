/*
 * Exercises the version check HomeActivity sends after launch against the server's published
 * version, and the UpdateVersionService download that ends in an installer intent. Each test
 * publishes a version and sets the network type and storage permission. It then builds Home and
 * idles the main looper five seconds so the check goes out. A listener on the app's request queue
 * sets answered when the appversion request completes, and answer() waits on it before reading the
 * latest dialog. tearDown republishes 1.0.0 with no file, so later tests start without a newer
 * version.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import melbetix.jxxhy.zhxy.service.UpdateVersionService;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

/** J10: the version check from Home, its answers, and the APK download to the installer. */
@RunWith(AppRunner.class)
public class UpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from a Random seeded with 1 in setUp, so every test publishes the same bytes and can
     * compare the saved file exactly.
     */
    private final byte[] apk = new byte[300_000];
    /**
     * Set by the listener home() adds and cleared by answer(), so each wait sees only the next
     * appversion response.
     */
    private boolean answered;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Finishes screens an earlier test left in the app's activity stack, so only the Home
        // built here is live.
        AppManager.getInstance().finishAllActivity();
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        new Random(1).nextBytes(apk);
    }

    @After
    public void tearDown() {
        TestApp.server().publishVersion("1.0.0", "1.0.0", "首个版本", null);
    }

    /** Wi-Fi or mobile data; the browser kernel SDK is told to send nothing (it would ask its servers on Wi-Fi). */
    private void network(int type) {
        // The network is reported as connected and available; only its type varies between tests.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Home as the user reaches it, 5 s on: its version check has been sent. */
    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Added before the five-second idle, so it sees the appversion request that the idle lets
        // go out.
        melbetix.jxxhy.zhxy.net.HttpHelper.getRequestQueue().addRequestFinishedListener(r -> {
            if (r.getUrl().contains("appversion")) {
                answered = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return home;
    }

    private AlertDialog answer() throws Exception {
        // getLatestAlertDialog gives null when no dialog has been shown in this test.
        TestApp.waitFor(() -> answered);
        answered = false;
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the button posted, such as starting the service or showing the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onWifiTheUpdateDownloadsAndOpensTheInstaller() throws Exception {
        // With storage granted and on Wi-Fi, the answer goes straight to the release-notes dialog,
        // with no warning or permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
        TestApp.server().publishVersion("1.0.1", "1.0.1", "修复若干问题", apk);
        home();
        AlertDialog dialog = answer();
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        click(dialog);

        // Robolectric only records the start, so the test builds the service with that intent and
        // runs onStartCommand itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateVersionService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(UpdateVersionService.class, start).create().startCommand(0, 1);
        // The download runs off the main thread, and waitFor idles the looper until the installer
        // activity is started.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's FileProvider authority and saved as
        // zhxy-<version>.apk in a folder named after the package on external storage.
        assertEquals("melbetix.jxxhy.zhxyorg.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/zhxy-1.0.1.apk"));
        File file = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/zhxy-1.0.1.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // The progress notification, under its fixed id, ends at 100 with the completion text.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99898);
        assertEquals("下载完成!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void storageIsAskedFirstAndResult9980ChecksAgainWithTheDataWarning() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        TestApp.server().publishVersion("1.0.1", "1.0.1", "修复若干问题", apk);
        HomeActivity home = home();
        // On mobile data without storage, Home first requests the permission with code 109 and
        // shows no dialog.
        assertEquals(109, shadowOf(home).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Result 9980 makes Home check again. With the permission held and still on mobile data,
        // the first dialog is the data-use warning, and its positive button leads to the release
        // notes.
        home.onActivityResult(9980, 0, null);
        AlertDialog warning = answer();
        assertEquals("当前非wifi网络,下载会消耗手机流量!", shadowOf(warning).getMessage().toString());
        click(warning);
        assertEquals("修复若干问题", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void upToDateShowsNothingAndAFailedCheckToasts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
        HomeActivity home = home();
        // With no newer version published, the check is answered but shows neither a dialog nor a
        // toast.
        assertNull(answer());
        assertNull(ShadowToast.getLatestToast());

        // a version record without its code: the server fails the check (HTTP 500)
        TestApp.server().publishVersion("1.0.1", null, null, null);
        // The check is sent again through 9980; the failed response gives a toast and no dialog.
        home.onActivityResult(9980, 0, null);
        assertNull(answer());
        assertEquals("检测失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRestartWithoutItsIntentEndsQuietly() {
        // what the system hands a sticky service it had killed
        UpdateVersionService service = Robolectric.buildService(UpdateVersionService.class).create().get();
        // A null intent, as on a restart, returns START_NOT_STICKY, so the system does not bring
        // the service back again.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
    }
}
