package melbetix.jxxhy.zhxy.common;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own at hand (content
 * resolver look-ups of picked files). Set once by BaseApplication.
 */
public class NotifyUtil {

    public static Context context;

    public static void init(Context context) {
        NotifyUtil.context = context;
    }
}
