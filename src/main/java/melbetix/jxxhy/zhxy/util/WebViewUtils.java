package melbetix.jxxhy.zhxy.util;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Serves the campus H5 pages from the local copy (files/h5, unpacked from www.zip) when it holds
 * the requested file.
 */
public class WebViewUtils {

    /**
     * The local file for a URL under Constant.SERVER_URL, as a response the WebView uses instead
     * of the network; null when the URL is elsewhere or no local copy exists.
     */
    public static WebResourceResponse isURLDownValid(Context context, String url) {
        if (url == null || !url.startsWith(Constant.SERVER_URL)) {
            return null;
        }
        String path = url.substring(Constant.SERVER_URL.length());
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        if (path.isEmpty()) {
            return null;
        }
        File file = new File(new File(context.getFilesDir(), "h5"), path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new WebResourceResponse(FileUtils.getMimeType(file.getName()), "UTF-8", new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
