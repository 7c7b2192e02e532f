/*
 * Stand-in for the maker's video recording screen (a separate plugin library that cannot be
 * fetched). A camera and encoder are devices; this plain version records nothing: it writes a
 * small placeholder video file and a solid-colour JPEG thumbnail to the app's cache directory and
 * answers RESULT_OK with "data" = {"path": video file, "thumb": thumbnail, "duration": seconds}
 * (RESULT_CANCELED if they cannot be written). It needs no layout.
 */
package com.jxxhy.plugins.videorecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraVideoActivity extends Activity {

    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CameraVideoActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long stamp = System.currentTimeMillis();
        File video = new File(getCacheDir(), "VID_" + stamp + ".mp4");
        File thumb = new File(getCacheDir(), "VID_" + stamp + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try {
            OutputStream out = new FileOutputStream(video);
            try {
                out.write(("recorded " + stamp + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
            out = new FileOutputStream(thumb);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            JSONObject data = new JSONObject();
            data.put("path", video.getAbsolutePath());
            data.put("thumb", thumb.getAbsolutePath());
            data.put("duration", 0);
            setResult(RESULT_OK, new Intent().putExtra("data", data.toString()));
        } catch (IOException | JSONException e) {
            setResult(RESULT_CANCELED);
        } finally {
            bitmap.recycle();
        }
        finish();
    }
}
