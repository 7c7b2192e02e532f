/*
 * Resolves a picked file's Uri to a path in up to three steps. A file Uri gives its own path, and
 * a content Uri first asks its provider for the MediaStore data column. When that yields no
 * existing file, the content is streamed into the app cache under the provider's display name. One
 * process-wide instance, created by the first getInstance call, holds the application context used
 * for both the provider query and the copy.
 */
package melbetix.jxxhy.zhxy.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri a file picker returns into a local file path.
 */
public class FileChooseUtil {

    private static FileChooseUtil instance;
    private final Context context;

    private FileChooseUtil(Context context) {
        // The application context lets the shared instance outlive any screen that created it.
        this.context = context.getApplicationContext();
    }

    public static synchronized FileChooseUtil getInstance(Context context) {
        // Later calls reuse the first instance and ignore the context they pass.
        if (instance == null) {
            instance = new FileChooseUtil(context);
        }
        return instance;
    }

    /**
     * The path of a file:// Uri; for a content:// Uri the provider's path column, or else a copy
     * of its content in the cache folder. Null for other schemes or when it cannot be read.
     */
    public String getChooseFileResultPath(Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String path = queryColumn(uri, MediaStore.MediaColumns.DATA);
        // A null path, or one naming a file that is not on disk, falls through to the copy.
        if (path != null && new File(path).exists()) {
            return path;
        }
        return copyToCache(uri);
    }

    private String queryColumn(Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // A provider that lacks the column gives -1 here, which ends in a null result
                // rather than an exception.
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private String copyToCache(Uri uri) {
        String name = queryColumn(uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            name = "file" + System.currentTimeMillis();
        }
        // getName strips directory parts, so a name like "a/b.pdf" is stored as b.pdf directly in
        // the cache folder; a later copy with the same name replaces the earlier one.
        File out = new File(context.getCacheDir(), new File(name).getName());
        InputStream in = null;
        OutputStream os = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            os = new FileOutputStream(out);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            LogUtils.e(e.toString());
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
