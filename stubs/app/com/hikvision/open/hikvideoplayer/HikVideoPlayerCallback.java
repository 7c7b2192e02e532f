/*
 * Stand-in for the Hikvision camera-stream player's status callback. The player is a vendor
 * library that no registry serves and that decodes streams in native code; see HikVideoPlayer.
 */
package com.hikvision.open.hikvideoplayer;

public interface HikVideoPlayerCallback {

    enum Status {
        SUCCESS, FAILED, EXCEPTION, FINISH
    }

    /** Called on the main thread; errorCode is 0 on success. */
    void onPlayerStatus(Status status, int errorCode);
}
