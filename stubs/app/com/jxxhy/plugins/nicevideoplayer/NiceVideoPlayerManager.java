/*
 * Stand-in for the maker's video player registry (a separate plugin library that cannot be
 * fetched): holds the one NiceVideoPlayer that is playing, so screens can pause, resume or
 * release it.
 */
package com.jxxhy.plugins.nicevideoplayer;

public class NiceVideoPlayerManager {

    private static NiceVideoPlayerManager sInstance;
    private NiceVideoPlayer mVideoPlayer;

    private NiceVideoPlayerManager() {
    }

    public static synchronized NiceVideoPlayerManager instance() {
        if (sInstance == null) {
            sInstance = new NiceVideoPlayerManager();
        }
        return sInstance;
    }

    public NiceVideoPlayer getCurrentNiceVideoPlayer() {
        return mVideoPlayer;
    }

    /** Makes player the current one; a different current player is released first. */
    public void setCurrentNiceVideoPlayer(NiceVideoPlayer player) {
        if (mVideoPlayer != player) {
            releaseNiceVideoPlayer();
            mVideoPlayer = player;
        }
    }

    /** Pauses the current player if it is playing (the screen goes to the background). */
    public void suspendNiceVideoPlayer() {
        if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            mVideoPlayer.pause();
        }
    }

    /** Continues the current player if it was paused. */
    public void resumeNiceVideoPlayer() {
        if (mVideoPlayer != null && mVideoPlayer.isPaused()) {
            mVideoPlayer.restart();
        }
    }

    public void releaseNiceVideoPlayer() {
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
    }

    /**
     * Back press: the stand-in player has no full-screen or small-window mode to leave, so back is
     * never taken here and the screen handles it.
     */
    public boolean onBackPressd() {
        return false;
    }

    /** Called by a player that released itself. */
    void forget(NiceVideoPlayer player) {
        if (mVideoPlayer == player) {
            mVideoPlayer = null;
        }
    }
}
