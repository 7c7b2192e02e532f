/*
 * Stand-in for the Umeng push message handler (see PushAgent: the published push SDK may not run
 * here). handleMessage is where a delivered push enters the app.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    private static int sNotificationId = 1000;

    /** Dispatches a delivered push by its display_type. */
    public void handleMessage(Context context, UMessage msg) {
        if ("custom".equals(msg.display_type)) {
            dealWithCustomMessage(context, msg);
        } else if ("notification".equals(msg.display_type)) {
            dealWithNotificationMessage(context, msg);
        }
    }

    /** A custom (silent) message; nothing is shown unless overridden. */
    public void dealWithCustomMessage(Context context, UMessage msg) {
    }

    /** Shows the notification that getNotification builds, if it builds one. */
    public void dealWithNotificationMessage(Context context, UMessage msg) {
        Notification notification = getNotification(context, msg);
        if (notification == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(sNotificationId++, notification);
    }

    /** Builds the notification for a push; the app supplies its own layout by overriding this. */
    public Notification getNotification(Context context, UMessage msg) {
        return null;
    }
}
