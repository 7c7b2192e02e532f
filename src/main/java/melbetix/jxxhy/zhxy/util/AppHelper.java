package melbetix.jxxhy.zhxy.util;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Page addresses for the web screens and folder clean-up.
 */
public class AppHelper {

    /** The address to open: the url itself, or the error page when the device is offline. */
    public static String checkUrl(Context context, String url) {
        if (!Tools.isConnected(context)) {
            return getErrUrl("网络未连接", url);
        }
        return url;
    }

    /**
     * An inline error page (a data: URL) that shows the error and links back to the failed
     * address, so a tap retries it.
     */
    public static String getErrUrl(String errMsg, String failingUrl) {
        String html = "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>加载失败</title></head>"
                + "<body style=\"text-align:center;padding-top:30%;font-family:sans-serif;color:#666\">"
                + "<p>页面加载失败，请检查网络后重试</p>"
                + "<p style=\"font-size:12px;color:#999\">" + html(errMsg) + "</p>"
                + "<p><a href=\"" + html(failingUrl) + "\">重新加载</a></p>"
                + "</body></html>";
        return "data:text/html;charset=utf-8;base64,"
                + Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    private static String html(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Deletes everything below path; the file or folder at path itself too when deleteThisPath.
     */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFolderFile(child.getAbsolutePath(), true);
                }
            }
        }
        if (deleteThisPath) {
            file.delete();
        }
    }
}
