/*
 * Stand-in for the maker's video player controller (a separate plugin library that cannot be
 * fetched): a FrameLayout over the NiceVideoPlayer with the cover image, a play mark and the
 * length. A tap starts, pauses or continues the player.
 */
package com.jxxhy.plugins.nicevideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class TxVideoPlayerController extends FrameLayout implements View.OnClickListener {

    private final ImageView mImage;
    private final ImageView mCenterStart;
    private final TextView mLength;
    private NiceVideoPlayer mNiceVideoPlayer;

    public TxVideoPlayerController(Context context) {
        super(context);
        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCenterStart = new ImageView(context);
        mCenterStart.setImageResource(android.R.drawable.ic_media_play);
        addView(mCenterStart, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mLength = new TextView(context);
        mLength.setTextColor(Color.WHITE);
        mLength.setVisibility(GONE);
        addView(mLength, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        setOnClickListener(this);
    }

    /** The cover image view, for the caller to load a thumbnail into. */
    public ImageView imageView() {
        return mImage;
    }

    /** The video length in milliseconds; 0 or less hides it. */
    public void setLenght(long length) {
        if (length <= 0) {
            mLength.setVisibility(GONE);
            return;
        }
        long seconds = length / 1000;
        mLength.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        mLength.setVisibility(VISIBLE);
    }

    void setNiceVideoPlayer(NiceVideoPlayer player) {
        mNiceVideoPlayer = player;
    }

    /** Shows the cover and play mark while nothing plays, and hides them during playback. */
    void onPlayStateChanged(int state) {
        boolean idle = state == NiceVideoPlayer.STATE_IDLE || state == NiceVideoPlayer.STATE_ERROR;
        mImage.setVisibility(idle ? VISIBLE : GONE);
        mLength.setVisibility(idle && mLength.length() > 0 ? VISIBLE : GONE);
        mCenterStart.setVisibility(state == NiceVideoPlayer.STATE_PLAYING
                || state == NiceVideoPlayer.STATE_PREPARING ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (mNiceVideoPlayer.getState()) {
            case NiceVideoPlayer.STATE_IDLE:
                mNiceVideoPlayer.start();
                break;
            case NiceVideoPlayer.STATE_PLAYING:
                mNiceVideoPlayer.pause();
                break;
            case NiceVideoPlayer.STATE_PAUSED:
            case NiceVideoPlayer.STATE_COMPLETED:
                mNiceVideoPlayer.restart();
                break;
            case NiceVideoPlayer.STATE_ERROR:
                mNiceVideoPlayer.release();
                mNiceVideoPlayer.start();
                break;
        }
    }
}
