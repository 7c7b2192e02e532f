/*
 * Shows a live camera stream in a TextureView. onCreate fills in the title and sets a surface
 * listener. When the surface arrives, the listener hands it to the player and starts real-time
 * play on a worker thread, with this activity as the callback. Status reports, from the player or
 * from the local failure path, are moved onto the UI thread and drive the status text. Play is
 * stopped when the surface is destroyed and again in onDestroy.
 */
package melbetix.jxxhy.haikang;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.hikvision.open.hikvideoplayer.HikVideoPlayer;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerCallback;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerFactory;

import melbetix.jxxhy.zhxy.R;

/**
 * Live preview of a camera stream (the "url" extra) under its "title". The stream starts once
 * the TextureView's surface is there; a status text shows loading and the player's failures.
 */
public class PreviewActivity extends Activity implements HikVideoPlayerCallback {

    /**
     * Created when the activity is constructed and shared by the surface listener, the worker
     * thread and onDestroy.
     */
    private final HikVideoPlayer player = HikVideoPlayerFactory.provideHikVideoPlayer();
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_title)).setText(getIntent().getStringExtra("title"));
        status = (TextView) findViewById(R.id.preview_status);
        // Declared final so the anonymous listener and thread can read it; a missing extra gives
        // null, which is passed unchanged to startRealPlay.
        final String url = getIntent().getStringExtra("url");
        ((TextureView) findViewById(R.id.preview_texture)).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                player.setSurfaceTexture(surface);
                // The player connects to the camera before it returns, so not on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A false return is reported as FAILED with error code -1 through the same
                        // callback, so the status text shows the failure message with -1.
                        if (!player.startRealPlay(url, PreviewActivity.this)) {
                            onPlayerStatus(Status.FAILED, -1);
                        }
                    }
                }).start();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                player.stopPlay();
                // Returning true lets the TextureView release the SurfaceTexture itself, since
                // nothing here uses it afterwards.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    public void onPlayerStatus(final Status state, final int errorCode) {
        // The callback can arrive from the worker thread above or from the player, but views may
        // only be touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == Status.SUCCESS) {
                    status.setVisibility(View.GONE);
                    return;
                }
                status.setVisibility(View.VISIBLE);
                // Every status other than SUCCESS and FINISH, such as FAILED, falls to the else
                // branch and shows the formatted failure string with errorCode.
                if (state == Status.FINISH) {
                    status.setText(R.string.preview_finished);
                } else {
                    status.setText(getString(R.string.preview_failed, errorCode));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.stopPlay();
    }
}
