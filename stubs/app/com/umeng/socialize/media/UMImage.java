/*
 * Stand-in for the Umeng share SDK's image (no registry serves the share SDK; see ShareAction):
 * an image address used as a thumbnail.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String imageUrl;

    public UMImage(Context context, String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
