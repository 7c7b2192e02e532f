/*
 * Stand-in for xUtils 2's HTTP helper, which no registry serves: a small real file download over
 * HttpURLConnection on a background thread, with progress, callbacks on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each download runs on a new thread of its own, unlike xUtils 2, which runs requests on a shared
 * thread pool; every callback is posted to the main-thread handler.
 */
public class HttpUtils {

    private static final int TIMEOUT_MS = 15 * 1000;
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Downloads url into target. With autoResume and an existing target, asks only for the missing
     * bytes (Range) and appends them when the server answers 206. An HTTP status of 400 or more
     * (416 when the file is already complete) gives onFailure with that code; a network failure
     * gives code 0. The stand-in keeps the target's name, so autoRename has no effect.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
                                      boolean autoRename, final RequestCallBack<File> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(url, new File(target), autoResume, callBack);
            }
        }, "HttpUtils-download").start();
        // The handler returned here has no link to the download thread, so it cannot stop the
        // transfer, unlike xUtils 2, whose HttpHandler can cancel the running request.
        return new HttpHandler<File>();
    }

    private void transfer(String url, final File target, boolean autoResume, final RequestCallBack<File> callBack) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        HttpURLConnection conn = null;
        try {
            long existing = autoResume && target.isFile() ? target.length() : 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                String reason = conn.getResponseMessage();
                fail(callBack, code, reason == null ? "HTTP " + code : "HTTP " + code + " " + reason);
                return;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long current = append ? existing : 0;
            int length = conn.getContentLength();
            long total = length < 0 ? -1 : current + length;
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target, append);
            try {
                byte[] buffer = new byte[8192];
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.nanoTime() / 1000000;
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        loading(callBack, total, current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            loading(callBack, total, current);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(new ResponseInfo<File>(target));
                }
            });
        } catch (IOException e) {
            fail(callBack, 0, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void loading(final RequestCallBack<File> callBack, final long total, final long current) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, false);
            }
        });
    }

    private void fail(final RequestCallBack<File> callBack, int code, final String msg) {
        final HttpException error = new HttpException(code, msg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }
}
