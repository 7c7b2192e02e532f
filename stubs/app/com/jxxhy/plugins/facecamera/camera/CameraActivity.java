/*
 * Stand-in for the maker's face-capture camera screen (a separate plugin library that cannot be
 * fetched). A camera is a device; this plain version takes no picture: it writes a solid-colour
 * JPEG of the asked size to the app's cache directory and answers RESULT_OK with its path in
 * "image_path" (RESULT_CANCELED if it cannot be written). It needs no layout.
 */
package com.jxxhy.plugins.facecamera.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraActivity extends Activity {

    public static final int REQUEST_CODE = 17;
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_HEIGHT = "height";
    private static final String EXTRA_WIDTH = "width";

    /** Opens the camera for a picture of w x h pixels; the answer comes back for request code 17. */
    public static void toCameraActivity(Activity activity, int type, float h, float w) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_HEIGHT, h);
        intent.putExtra(EXTRA_WIDTH, w);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width = (int) getIntent().getFloatExtra(EXTRA_WIDTH, 800);
        int height = (int) getIntent().getFloatExtra(EXTRA_HEIGHT, 800);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        File file = new File(getCacheDir(), "face_" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra("image_path", file.getAbsolutePath()));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        } finally {
            bitmap.recycle();
        }
        finish();
    }
}
