/*
 * Stand-in for the Hikvision camera-stream player library. The player is a device-side vendor
 * library that no registry serves and that decodes streams in native code, so this plain version
 * decodes nothing: it accepts rtsp and http(s) stream addresses and reports SUCCESS for them, and
 * reports FAILED for any other address.
 */
package com.hikvision.open.hikvideoplayer;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class HikVideoPlayerFactory {

    private static final String TAG = "HikVideoPlayer";

    /** Error code reported with FAILED for an address the player cannot open. */
    private static final int ERROR_UNSUPPORTED_URL = -1;

    private static boolean sPrintLog;

    public static boolean initLib(String appKey, boolean printLog) {
        sPrintLog = printLog;
        return true;
    }

    public static HikVideoPlayer provideHikVideoPlayer() {
        return new StandInPlayer();
    }

    private static class StandInPlayer implements HikVideoPlayer {

        private boolean playing;

        @Override
        public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
            // nothing is decoded, so nothing is drawn on it
        }

        @Override
        public boolean startRealPlay(String url, final HikVideoPlayerCallback callback) {
            String lower = url == null ? "" : url.toLowerCase();
            final boolean playable = lower.startsWith("rtsp://") || lower.startsWith("http://")
                    || lower.startsWith("https://");
            playing = playable;
            if (sPrintLog) {
                Log.i(TAG, "startRealPlay " + url + (playable ? " accepted" : " unsupported"));
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (playable) {
                        callback.onPlayerStatus(HikVideoPlayerCallback.Status.SUCCESS, 0);
                    } else {
                        callback.onPlayerStatus(HikVideoPlayerCallback.Status.FAILED, ERROR_UNSUPPORTED_URL);
                    }
                }
            });
            return playable;
        }

        @Override
        public boolean stopPlay() {
            boolean wasPlaying = playing;
            playing = false;
            return wasPlaying;
        }
    }
}
