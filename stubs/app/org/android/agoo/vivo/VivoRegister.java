/*
 * Stand-in for the vivo push channel of the Umeng push SDK. Vendor channels need the vendor's
 * phone services and no registry serves them, so this plain version only logs that the channel
 * was chosen and remembers it in {@link #registered}.
 */
package org.android.agoo.vivo;

import android.content.Context;
import android.util.Log;

public class VivoRegister {

    /** True once the app chose this channel. */
    public static boolean registered;

    public static void register(Context context) {
        registered = true;
        Log.i("VivoRegister", "push channel: vivo");
    }
}
