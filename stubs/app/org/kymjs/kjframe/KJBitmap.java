/*
 * Stand-in for KJFrame's bitmap loader, which no registry serves. Glide (on the class path) does
 * the loading; this class keeps the bitmaps it has shown in a small memory cache keyed by address.
 */
package org.kymjs.kjframe;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.Map;
import java.util.WeakHashMap;

public class KJBitmap {

    /** Bitmaps shown so far, by address; sized in KB to an eighth of the heap. */
    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

    /** Each view's image from before its first load (its layout's default), kept while loading and when a load fails. */
    private static final Map<ImageView, Drawable> DEFAULTS = new WeakHashMap<>();

    /** Loads url into view at the view's size. */
    public void display(ImageView view, String url) {
        load(view, url, Glide.with(view.getContext()).asBitmap().load(url));
    }

    /** Loads url into view, decoded at most width x height. */
    public void display(ImageView view, String url, int width, int height) {
        load(view, url, Glide.with(view.getContext()).asBitmap().load(url).override(width, height));
    }

    /** The bitmap shown for key, or null when none is held. */
    public Bitmap getMemoryCache(String key) {
        return key == null ? null : MEMORY_CACHE.get(key);
    }

    private static void load(ImageView view, final String url, RequestBuilder<Bitmap> request) {
        if (!DEFAULTS.containsKey(view)) {
            DEFAULTS.put(view, view.getDrawable());
        }
        request.placeholder(DEFAULTS.get(view)).error(DEFAULTS.get(view)).into(new BitmapImageViewTarget(view) {
            @Override
            protected void setResource(Bitmap resource) {
                super.setResource(resource);
                if (resource != null && url != null) {
                    MEMORY_CACHE.put(url, resource);
                }
            }
        });
    }
}
