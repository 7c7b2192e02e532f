package melbetix.jxxhy.zhxy.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import melbetix.jxxhy.zhxy.base.BaseApplication;

import java.io.File;
import java.util.Locale;

/**
 * Storage folders, file sizes, opening a file in another app, clearing the WebView cache.
 */
public class FileUtils {

    /** The external storage root. */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The app's cache folder. */
    public static String getCachePath() {
        return BaseApplication.getContext().getCacheDir().getAbsolutePath();
    }

    /**
     * The app's folder for one kind of file ("image", "vedio", "file", ...), created when missing:
     * under the app's external files dir, or its internal files dir when no external storage.
     */
    public static String getStorePath(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The size as the chat shows it: "512B", "34KB" or "1.5M". */
    public static String getFileSize(File file) {
        long size = file.length();
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return size / 1024 + "KB";
        }
        return String.format(Locale.ROOT, "%.1fM", size / 1024f / 1024f);
    }

    /** The MIME type for a file name's extension, or the wildcard type when unknown. */
    public static String getMimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "*/*" : type;
    }

    /**
     * Opens the file in an app that views its type, through the FileProvider (authority: package
     * name + ".provider"). Throws ActivityNotFoundException when no app can open it.
     */
    public static void openFile(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        setDataAndType(intent, context, file, getMimeType(file.getName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Sets file as the intent's data with the given type: from Android 7 a FileProvider Uri
     * (authority: package name + ".provider") with read permission granted, before it a file Uri.
     */
    static void setDataAndType(Intent intent, Context context, File file, String type) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, type);
    }

    /** Deletes the WebView's databases and the app cache the pages use. */
    public static void clearWebViewCache(Context context) {
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
        AppHelper.deleteFolderFile(context.getCacheDir().getAbsolutePath(), false);
    }
}
