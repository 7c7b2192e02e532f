/*
 * Posts a message notification on an IntentService worker thread for each start intent. If the
 * intent carries a serialized "user" extra, it posts a chat notification with the given title and
 * message. Clicking that notification broadcasts type 2 and the user to
 * NotificationBroadcastReceiver. Otherwise it posts an unread-count notification whose click
 * broadcasts type 1, and sets the launcher badge to "badgeCount" through ShortcutBadger. Each post
 * first cancels the id posted last and then advances notificationId, so the previous notification
 * is replaced by one under a new id.
 */
package melbetix.jxxhy.zhxy.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.receiver.NotificationBroadcastReceiver;
import melbetix.jxxhy.zhxy.util.LogUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 角标及消息通知服务
 */
public class BadgeIntentService extends IntentService {
    private NotificationManager mNotificationManager;
    /**
     * Id of the latest notification from this instance; starts at 0 again whenever the system
     * creates a new instance, as IntentService stops itself once its queue is empty.
     */
    private int notificationId = 0;

    public BadgeIntentService() {
        // Name given to the worker thread.
        super("BadgeIntentService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Set before super.onStart hands the intent to the worker thread that reads it.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // 0 when no badge count is sent.
            int badgeCount = intent.getIntExtra("badgeCount", 0);
            Bundle extras = intent.getExtras();
            User user = null;
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            if (extras != null) {
                if (extras.containsKey("user")) {
                    user = (User) extras.getSerializable("user");
                }
            }
            if (user != null) {
                try {
                    // Cancels the last posted notification and moves to the next id: with
                    // notificationId 3, id 3 is cancelled and the new one is posted as 4.
                    mNotificationManager.cancel(notificationId);
                    ++notificationId;
                    Intent intentContent = new Intent(
                            BadgeIntentService.this,
                            NotificationBroadcastReceiver.class);
                    intentContent.setAction("notification_clicked");
                    intentContent.putExtra(NotificationBroadcastReceiver.TYPE, 2);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", user);
                    intentContent.putExtras(bundle);
                    // The request code comes from the chat type and user id, so each conversation
                    // gets its own PendingIntent rather than replacing another's extras;
                    // FLAG_ONE_SHOT lets it fire once.
                    PendingIntent pendingIntentContent = PendingIntent.getBroadcast(
                            BadgeIntentService.this, (user.getChat_type() + user.getUserId()).hashCode(),
                            intentContent, PendingIntent.FLAG_ONE_SHOT);
                    Notification notification = new Notification.Builder(getApplicationContext())
                            .setContentTitle(title)
                            .setContentText(message)
                            .setOngoing(false)
                            .setContentIntent(pendingIntentContent).setSmallIcon(R.drawable.ic_launcher)
                            .build();
                    // Turns on the default sound, vibration and lights.
                    notification.defaults = Notification.DEFAULT_ALL;
                    // Assignment replaces any flags the builder set; AUTO_CANCEL removes the
                    // notification when it is tapped.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    mNotificationManager.notify(notificationId, notification);
                } catch (Exception e) {
                    LogUtils.e(e.toString());
                }
            } else {
                try {
                    mNotificationManager.cancel(notificationId);
                    ++notificationId;
                    Intent intentContent = new Intent(
                            BadgeIntentService.this,
                            NotificationBroadcastReceiver.class);
                    intentContent.setAction("notification_clicked");
                    intentContent.putExtra(NotificationBroadcastReceiver.TYPE, 1);
                    PendingIntent pendingIntentContent = PendingIntent.getBroadcast(
                            BadgeIntentService.this, 0, intentContent, PendingIntent.FLAG_ONE_SHOT);
                    Notification notification = new Notification.Builder(getApplicationContext())
                            .setContentTitle("未读消息")
                            .setContentText("您有" + badgeCount + "条消息未读！")
                            .setContentIntent(pendingIntentContent)
                            .setSmallIcon(R.drawable.ic_launcher).build();
                    // No defaults are set here, so this notification gets no default sound or
                    // vibration.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    // Must come before notify, since it edits the notification object that gets
                    // posted.
                    ShortcutBadger.applyNotification(getApplicationContext(), notification, badgeCount);
                    mNotificationManager.notify(notificationId, notification);
                } catch (Exception e) {
                    LogUtils.e(e.toString());
                }
            }
        }
    }
}
