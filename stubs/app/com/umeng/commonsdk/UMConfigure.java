/*
 * Stand-in for the Umeng common SDK start-up (UMConfigure). The published SDK contacts a fixed
 * public address when it starts, and no run here may leave this machine, so this plain version
 * only keeps the keys it is given. Push registration (PushAgent.register) succeeds only after an
 * init with a non-empty app key and push secret.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.message.PushAgent;

public class UMConfigure {

    private static final String TAG = "UMConfigure";

    private static String sAppKey;
    private static String sPushSecret;
    private static boolean sLogEnabled;

    /**
     * Keeps the keys. An init after a failed push registration runs that registration again,
     * which is how the app's retry-on-failure re-init reaches the push side.
     */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        sAppKey = appkey;
        sPushSecret = pushSecret;
        if (sLogEnabled) {
            Log.i(TAG, "init channel=" + channel + " deviceType=" + deviceType + " ready=" + getInitStatus());
        }
        PushAgent.getInstance(context).retryRegister();
    }

    /** True once init was called with a non-empty app key and push secret. */
    public static boolean getInitStatus() {
        return !TextUtils.isEmpty(sAppKey) && !TextUtils.isEmpty(sPushSecret);
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }
}
