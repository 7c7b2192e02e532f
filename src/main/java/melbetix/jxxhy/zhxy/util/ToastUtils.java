/*
 * Both show methods pass the message and duration to toast, which posts the Toast.makeText call
 * through UiUtils.runOnUiThread so worker threads can call them.
 */
package melbetix.jxxhy.zhxy.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts that may be shown from any thread.
 */
public class ToastUtils {

    public static void show(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * The context is kept until the posted runnable runs, so it must still be usable then.
     */
    private static void toast(final Context context, final String msg, final int duration) {
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        });
    }
}
