package melbetix.jxxhy.zhxy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image compression for sending and scaled decoding for display.
 */
public class CompressImage {

    /** Long side of the decoded image before JPEG compression. */
    private static final int SEND_MAX_PX = 1280;

    /**
     * Writes a JPEG copy of the image at path to outPath, lowering the quality until it fits in
     * kb kilobytes (or the quality reaches 10). Returns outPath; no file is there when the image
     * could not be read or written.
     */
    public static String compressImage(String path, String outPath, int kb) {
        Bitmap bitmap = compressImage(path, SEND_MAX_PX);
        if (bitmap == null) {
            return outPath;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > kb * 1024 && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        bitmap.recycle();
        File out = new File(outPath);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            bytes.writeTo(fos);
        } catch (IOException e) {
            LogUtils.e(e.toString());
            out.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return outPath;
    }

    /** Decodes the image at path so that its long side is at most maxPx; null when unreadable. */
    public static Bitmap compressImage(String path, int maxPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0) {
            return null;
        }
        int sample = 1;
        while (longSide / (sample * 2) >= maxPx) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxPx) {
            return bitmap;
        }
        float scale = maxPx / (float) side;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
