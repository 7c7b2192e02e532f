/*
 * Stand-in for the Umeng share SDK's image (no registry serves the share SDK; see ShareAction):
 * an image address used as a thumbnail, which the stand-in shares do not carry.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String imageUrl) {
    }
}
