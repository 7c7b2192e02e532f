/*
 * Handles broadcasts for notification clicks and finished downloads. When the integer "type" extra
 * is present, the notification whose id equals that value is cancelled first. A
 * "notification_clicked" action then opens HomeActivity for type 1, or ChatMainActivity with the
 * serialized "user" extra for type 2. A DownloadManager completion broadcast looks the download up
 * by id, works out its local file path and hands it to FileUtils.openFile, showing a toast if that
 * throws. BadgeIntentService builds the click intents that this receiver reads.
 */
package melbetix.jxxhy.zhxy.receiver;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.FileUtils;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.ToastUtils;

import java.io.File;

/**
 * 通知栏点击事件及下载完成处理
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Key of the int extra that picks the click behaviour and also serves as the notification id
     * to cancel.
     */
    public static final String TYPE = "type";
    public static final String ChatType = "chattype";
    public static final String ChatId = "chatid";
    public static final String ChatUserName = "chatusername";
    public static final String ChatHead = "chathead";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int type = intent.getIntExtra(TYPE, -1);
        LogUtils.e("****************NotificationBroadcastReceiver********************");
        // -1 is getIntExtra's fallback, so a download-complete broadcast, which carries no type,
        // cancels nothing.
        if (type != -1) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(type);
        }
        if (action.equals("notification_clicked")) {
            switch (type) {
                case 1:
                    try {
                        Intent intentContent = new Intent();
                        intentContent.setClass(context.getApplicationContext(), HomeActivity.class);
                        // NEW_TASK is needed because the start comes from a non-activity context;
                        // REORDER_TO_FRONT brings an existing HomeActivity forward instead of
                        // stacking another.
                        intentContent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.getApplicationContext().startActivity(intentContent);
                    } catch (Exception e) {
                        LogUtils.e(e.toString());
                    }
                    break;
                case 2:
                    Bundle extras = intent.getExtras();
                    // Without a "user" extra a type-2 click opens nothing.
                    if (extras != null && extras.containsKey("user")) {
                        User user = (User) extras.getSerializable("user");
                        // A fresh bundle passes only the user on, not the type or other extras.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", user);
                        Intent intentContent = new Intent(context.getApplicationContext(), ChatMainActivity.class);
                        intentContent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentContent.putExtras(bundle);
                        context.getApplicationContext().startActivity(intentContent);
                    }
                    break;
            }
        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            // Filters on the finished download's id, so the cursor holds at most one row.
            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
            Cursor c = downloadManager.query(query);
            // An empty cursor, e.g. for an id the DownloadManager no longer knows, opens nothing.
            if (c.moveToFirst()) {
                String fileName = null;
                String fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                try {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if (fileUri != null) {
                            fileName = Uri.parse(fileUri).getPath();
                        }
                    } else {
                        fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                } catch (Exception ex) {
                    LogUtils.e(ex.toString());
                }
                if (fileName != null) {
                    LogUtils.d("=====", "下载完成的文件名为：" + fileName);
                    try {
                        FileUtils.openFile(new File(fileName), context);
                    } catch (Exception ex) {
                        LogUtils.e(ex.toString());
                        // The path is appended so the user can find the file by hand.
                        ToastUtils.show(context, "请在任务栏中打开或进入手机存储位置进行预览！" + fileName);
                    }
                }
            }
            // Runs whether or not a row was found.
            c.close();
        } else if (action.equals("notification_cancelled")) {
            // 滑动清除或点击删除时不做处理
        }
    }
}
