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

import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.service.BadgeIntentService;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** J7: notifications and their taps, and the download-complete broadcast. */
@RunWith(AppRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
    }

    /** Runs BadgeIntentService with the intent and returns the notification it posts. */
    private Notification post(Intent intent) throws Exception {
        Robolectric.buildService(BadgeIntentService.class, intent).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        TestApp.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Taps the notification and returns the screen its receiver starts. */
    private Intent tap(Notification n) throws Exception {
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aChatNotificationOpensThatChat() throws Exception {
        User li = new User();
        li.setUserId("2");
        li.setName("李老师");
        li.setChat_type("user");
        Notification n = post(new Intent(app, BadgeIntentService.class).putExtra("title", "李老师给你发了消息")
                .putExtra("message", "你好").putExtra("user", li));
        assertEquals("李老师给你发了消息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("你好", n.extras.getString(Notification.EXTRA_TEXT));
        Intent chat = tap(n);
        assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", ((User) chat.getSerializableExtra("user")).getUserId());
    }

    @Test
    public void theUnreadCountNotificationOpensHome() throws Exception {
        Notification n = post(new Intent(app, BadgeIntentService.class).putExtra("badgeCount", 3));
        assertEquals("您有3条消息未读！", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void aCompletedDownloadIsOpened() throws Exception {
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
        assertEquals("/external/Download/plan.pdf", view.getData().getPath());
    }
}
