/*
 * Stand-in for the Umeng share SDK's share request. A share SDK is an outside service that is not
 * rebuilt here and no registry serves it; this plain version reports to the listener from what it
 * can see on the device: the target app missing, or the share handed to that app with ACTION_SEND
 * and that app's answer (see UMShareAPI).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private BaseMediaObject media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * On the main thread: onStart, then onError when the platform's app is not installed (or
     * takes no shares), otherwise the link goes to that app as text and its answer comes back
     * through the host activity's UMShareAPI.onActivityResult.
     */
    public void share() {
        final SHARE_MEDIA platform = this.platform;
        final BaseMediaObject media = this.media;
        final UMShareListener listener = this.listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                String pkg = platform.getPackageName();
                try {
                    activity.getPackageManager().getPackageInfo(pkg, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    listener.onError(platform, new Throwable(pkg + " is not installed"));
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(pkg);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, media.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT, shareText(media));
                try {
                    activity.startActivityForResult(intent, UMShareAPI.REQUEST_SHARE);
                } catch (ActivityNotFoundException e) {
                    listener.onError(platform, e);
                    return;
                }
                UMShareAPI.await(platform, listener);
            }
        });
    }

    private static String shareText(BaseMediaObject media) {
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(media.getTitle())) {
            text.append(media.getTitle()).append('\n');
        }
        if (!TextUtils.isEmpty(media.getDescription())) {
            text.append(media.getDescription()).append('\n');
        }
        text.append(media.toUrl());
        return text.toString();
    }
}
