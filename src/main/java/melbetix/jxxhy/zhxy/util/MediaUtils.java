package melbetix.jxxhy.zhxy.util;

import android.graphics.Bitmap;

import melbetix.jxxhy.zhxy.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Video preview images.
 */
public class MediaUtils {

    /** Told on the main thread with the preview image file, or null when none could be made. */
    public interface OnLoadVideoImageListener {
        void onLoadImage(File file);
    }

    /**
     * Takes the first frame of a local or remote video on a worker thread, stores it as a JPEG in
     * the cache folder (reused on later calls) and hands the file to the listener.
     */
    public static void getImageForVideo(final String videoPath, final OnLoadVideoImageListener listener) {
        final File file = new File(BaseApplication.getContext().getCacheDir(),
                "vthumb_" + Integer.toHexString(videoPath.hashCode()) + ".jpg");
        if (file.exists()) {
            listener.onLoadImage(file);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File result = null;
                Bitmap bitmap = MediaManager.getVideoThumbnail(videoPath);
                if (bitmap != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        } finally {
                            out.close();
                        }
                        result = file;
                    } catch (IOException e) {
                        LogUtils.e(e.toString());
                    }
                }
                final File image = result;
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadImage(image);
                    }
                });
            }
        }).start();
    }
}
