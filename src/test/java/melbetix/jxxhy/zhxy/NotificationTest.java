/*
 * Drives the app's notification paths under Robolectric. A chat or unread-count message is fed
 * through the test server, then BadgeIntentService is started with an intent from TestApp.started,
 * and the notification it posts is read back from the shadow NotificationManager. tap fires a
 * notification's content intent, drains the main looper so the receiving code runs, and returns
 * the activity intent that code launched. A third test enqueues a download and sends the
 * completion broadcast, expecting a view intent for the file. setUp stores a logged-in user, and
 * tearDown winds down any HomeActivity and resets the socket, so no test inherits another's state.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import campus.CampusServer;
import melbetix.jxxhy.zhxy.db.DBXManager;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.service.BadgeIntentService;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** J7: notifications and their taps, and the download-complete broadcast. */
@RunWith(AppRunner.class)
public class NotificationTest {

    /**
     * Robolectric's application; its shadow records the activities started by taps and broadcasts,
     * which the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final CampusServer server = TestApp.server();
    /**
     * Set by the tests that bring up HomeActivity; tearDown checks for null to know whether there
     * is a controller to pause, stop and destroy.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Each test starts with a stored user whose login time is now and whose lifetime argument
        // is 7200.
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
    }

    @After
    public void tearDown() throws Exception {
        if (home != null) {
            home.pause().stop().destroy();
        }
        TestApp.resetSocket();
    }

    /** Runs BadgeIntentService with the intent and returns the notification it posts. */
    private Notification post(Intent intent) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Cancelling first means get(0) below is the notification from this run, not one left by
        // an earlier post call; the chat test calls post twice.
        nm.cancelAll();
        Robolectric.buildService(BadgeIntentService.class, intent).create().startCommand(0, 1);
        // Polls until the shadow manager holds a notification instead of reading at once, so a
        // post made after startCommand returns is still seen.
        TestApp.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Taps the notification and returns the screen its receiver starts. */
    private Intent tap(Notification n) throws Exception {
        n.contentIntent.send();
        // Idling the main looper lets the pending intent's target run and start its activity
        // before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachChatNotificationOpensItsOwnChat() throws Exception {
        home = TestApp.connectSocket();
        // The app is sent to the background before any message arrives, the state in which this
        // test expects chat messages to be posted as notifications.
        TestApp.toBackground();
        server.deliver("3", "user", "1", "王老师好", 0);
        Notification first = post(TestApp.started("user"));
        assertEquals("王老师好", first.extras.getString(Notification.EXTRA_TEXT));
        server.deliver("3", "group", "1", "家长会几点？", 0);
        Intent chat = tap(post(TestApp.started("user")));
        assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
        User u = (User) chat.getSerializableExtra("user");
        // Chat type and id are joined, so a group chat with id 1 must read as group1.
        assertEquals("group1", u.getChat_type() + u.getUserId());
        // The first notification was cancelled by the second post, but the Notification object
        // keeps its own content intent, which must still open the chat with user 3 rather than the
        // later group chat.
        assertEquals("3", ((User) tap(first).getSerializableExtra("user")).getUserId());
    }

    @Test
    public void theFirstUnreadCountAfterALaunchIsANotificationThatOpensHome() throws Exception {
        server.deliver("3", "user", "1", "未读", 0);
        // Home is built after the message is delivered, so unread data exists when it starts and
        // the first tab is selected.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((TabLayout) home.get().findViewById(R.id.mTabLayout)).getTabAt(0).select();
        Notification n = post(TestApp.started("badgeCount"));
        // The expected text is built from the database's unread total rather than a fixed number.
        int total = DBXManager.getInstance().getAllConversationUnreadNum();
        assertEquals("您有" + total + "条消息未读！", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void aCompletedDownloadIsOpened() throws Exception {
        // An empty file is written at the destination before enqueuing, so the completion handling
        // has an existing file to open.
        File pdf = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/plan.pdf");
        pdf.getParentFile().mkdirs();
        new FileOutputStream(pdf).close();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(TestApp.server().host() + "im/?a=down&id=1"))
                .setDestinationUri(Uri.fromFile(pdf));
        long id = app.getSystemService(DownloadManager.class).enqueue(request);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The expected data path is the mapped form beginning /external/Download, not the file's
        // absolute path.
        assertEquals("/external/Download/plan.pdf", view.getData().getPath());
    }
}
