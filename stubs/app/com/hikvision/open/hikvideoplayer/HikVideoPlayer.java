/*
 * Stand-in for the Hikvision camera-stream player. The player is a vendor library that no
 * registry serves and that decodes streams in native code; see HikVideoPlayerFactory.
 */
package com.hikvision.open.hikvideoplayer;

import android.graphics.SurfaceTexture;

public interface HikVideoPlayer {

    /** The surface the preview is drawn on. */
    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    /** Starts a live preview of url; false when the url cannot be played. */
    boolean startRealPlay(String url, HikVideoPlayerCallback callback);

    /** Stops the preview; false when none was running. */
    boolean stopPlay();
}
