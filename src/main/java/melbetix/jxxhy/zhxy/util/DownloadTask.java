package melbetix.jxxhy.zhxy.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file the page links to (execute(url, path)) and opens it when done.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Activity activity;

    /** Sets the screen that shows the result; call before execute. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        if (activity != null) {
            Toast.makeText(activity, "开始下载", Toast.LENGTH_SHORT).show();
        }
    }

    /** params: url, target path. Returns the path, or null when the download failed. */
    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        File file = new File(params[1]);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtils.e(e.toString());
            file.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (activity == null) {
            return;
        }
        if (path == null) {
            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
        } else {
            openFile(activity, null, path);
        }
    }

    /**
     * Opens the file at path in an app for its type (by extension) through the FileProvider;
     * a toast says so when no app can open it.
     */
    public static void openFile(Activity activity, String url, String path) {
        try {
            FileUtils.openFile(new File(path), activity);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
