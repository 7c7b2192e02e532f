package melbetix.jxxhy.zhxy.util;

import android.content.Context;
import android.util.Log;

import melbetix.jxxhy.zhxy.net.ApiHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Logcat output under one tag, and the run log: a file in the app's files dir whose lines are
 * also sent to the log server.
 */
public class LogUtils {

    private static final String TAG = "zhxy";
    /** The run log file name, in Context.getFilesDir(). */
    public static final String RUN_LOG_FILE = "runlog.txt";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Appends "time [level] msg" to the run log and posts msg to the log server
     * (ApiHelper.postLog, as "description" with "level"). Levels the pages use: 2 load error,
     * 3 link followed, 4 page started or finished.
     */
    public static void writeLog(Context context, String msg, int level) {
        if (context == null) {
            return;
        }
        String line = Tools.getDateStr() + " [" + level + "] " + msg + "\n";
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(context.getFilesDir(), RUN_LOG_FILE), true);
            writer.write(line);
        } catch (IOException e) {
            e(e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("description", msg);
        params.put("level", String.valueOf(level));
        ApiHelper.postLog(context, params);
    }
}
