/*
 * Stand-in for the Umeng push agent. The published push SDK connects to a fixed public address at
 * start-up and no run here may leave this machine, so this plain version makes no connection: it
 * keeps the app's handlers, and registration answers from local state. A push is delivered the way
 * the push service hands it to the app: getMessageHandler().handleMessage(context, message), and a
 * tap on it through getNotificationClickHandler().handleMessage(context, message).
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.commonsdk.UMConfigure;

import java.util.UUID;

public class PushAgent {

    private static final String PREFS = "umeng_push";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    private static PushAgent sInstance;

    private Context mContext;
    private UmengMessageHandler mMessageHandler;
    private UmengNotificationClickHandler mNotificationClickHandler;
    /** A registration that failed for want of an init; the next UMConfigure.init runs it again. */
    private IUmengRegisterCallback mPendingCallback;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    /** 0 follows the server's choice, 1 plays the sound, 2 stays silent; the stand-in plays none. */
    public void setNotificationPlaySound(int mode) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mNotificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return mNotificationClickHandler;
    }

    /**
     * Answers on the main thread: onSuccess with this install's device token once UMConfigure.init
     * was called with a non-empty app key and push secret and the device has a network, otherwise
     * onFailure.
     */
    public void register(final IUmengRegisterCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!UMConfigure.getInitStatus()) {
                    mPendingCallback = callback;
                    callback.onFailure("-1", "UMConfigure.init was not called with an app key and push secret");
                    return;
                }
                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm.getActiveNetworkInfo() == null) {
                    mPendingCallback = callback;
                    callback.onFailure("-2", "no network");
                    return;
                }
                mPendingCallback = null;
                callback.onSuccess(getDeviceToken());
            }
        });
    }

    /** Called by UMConfigure.init: runs again a registration that failed before it. */
    public void retryRegister() {
        if (mPendingCallback != null) {
            IUmengRegisterCallback callback = mPendingCallback;
            mPendingCallback = null;
            register(callback);
        }
    }

    /** A hex token made once per install and kept in the app's SharedPreferences. */
    private String getDeviceToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_DEVICE_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply();
        }
        return token;
    }
}
