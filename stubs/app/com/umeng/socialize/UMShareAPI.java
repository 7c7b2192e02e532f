/*
 * Stand-in for the Umeng share SDK's entry point (no registry serves the share SDK; see
 * ShareAction). The stand-in reports each share when it hands it on, so activity results carry
 * nothing for it.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static UMShareAPI sInstance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /** Receives the host activity's results; the stand-in has no pending share waiting on one. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
