/*
 * Stand-in for the Umeng share SDK's entry point (no registry serves the share SDK; see
 * ShareAction). The host activity hands its results here; the platform app's answer to a share
 * ends that share.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {

    /** Request code of the hand-off to the platform's app. */
    static final int REQUEST_SHARE = 10103;

    private static UMShareAPI sInstance;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /** Keeps the share handed to the platform's app until that app answers. */
    static void await(SHARE_MEDIA platform, UMShareListener listener) {
        UMShareAPI api = get(null);
        api.platform = platform;
        api.listener = listener;
    }

    /** Ends the waiting share: RESULT_OK means shared, any other answer that the user cancelled. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SHARE || listener == null) {
            return;
        }
        UMShareListener l = listener;
        listener = null;
        if (resultCode == Activity.RESULT_OK) {
            l.onResult(platform);
        } else {
            l.onCancel(platform);
        }
    }
}
