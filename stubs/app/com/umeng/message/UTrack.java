/*
 * Stand-in for Umeng push statistics. The published SDK reports message clicks to the vendor's
 * servers; no run here may leave this machine, so this plain version writes them to the log.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {

    private static UTrack sInstance;

    private UTrack() {
    }

    public static synchronized UTrack getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UTrack();
        }
        return sInstance;
    }

    public void trackMsgClick(UMessage msg) {
        Log.d("UTrack", "message click " + msg.msg_id);
    }
}
