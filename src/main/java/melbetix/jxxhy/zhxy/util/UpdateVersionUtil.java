package melbetix.jxxhy.zhxy.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import melbetix.jxxhy.zhxy.entity.VersionInfo;
import melbetix.jxxhy.zhxy.net.ApiHelper;
import melbetix.jxxhy.zhxy.service.UpdateVersionService;

/**
 * Self-update: asks the server for the newest Android version, compares it with the installed
 * one and starts the APK download.
 */
public class UpdateVersionUtil {

    /** A newer version exists and the device is on Wi-Fi. */
    public static final int YES = 1;
    /** The installed version is the newest. */
    public static final int NO = 2;
    /** A newer version exists and the device is not on Wi-Fi. */
    public static final int NOWIFI = 3;
    /** The check failed or its answer could not be read. */
    public static final int ERROR = 4;
    /** The check timed out. */
    public static final int TIMEOUT = 5;

    public interface UpdateListener {
        /** updateStatus is one of YES, NO, NOWIFI, ERROR, TIMEOUT; versionInfo is null on errors. */
        void onUpdateReturned(int updateStatus, VersionInfo versionInfo);
    }

    /**
     * Checks Constant.BaseUrl + "appversion/api/version/android" (a VersionInfo JSON object)
     * against the installed versionName. Callers have storage write permission already
     * (BaseApplication.isGrantExternalRW).
     */
    public static void checkVersion(final Context context, final UpdateListener listener) {
        String url = Constant.BaseUrl + "appversion/api/version/android";
        ApiHelper.requestGet(context, url, null, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                VersionInfo info;
                try {
                    info = new Gson().fromJson(response, VersionInfo.class);
                } catch (RuntimeException e) {
                    LogUtils.e(e.toString());
                    listener.onUpdateReturned(ERROR, null);
                    return;
                }
                if (info == null) {
                    listener.onUpdateReturned(ERROR, null);
                } else if (compareVersion(info.getVersionCode(), SystemUtils.getAppVersionName(context)) <= 0) {
                    listener.onUpdateReturned(NO, info);
                } else {
                    listener.onUpdateReturned(Tools.isWifi(context) ? YES : NOWIFI, info);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onUpdateReturned(error instanceof TimeoutError ? TIMEOUT : ERROR, null);
            }
        });
    }

    /** Compares dotted versions part by part as numbers: "1.10.0" is newer than "1.9". */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Shows the new version and its description; "立即更新" starts UpdateVersionService, which
     * downloads the APK and opens the installer.
     */
    public static void showDialog(final Context context, final VersionInfo versionInfo) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + versionInfo.getVersionCode())
                .setMessage(versionInfo.getVersionDesc())
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tools.installContext = context.getApplicationContext();
                        Intent intent = new Intent(context, UpdateVersionService.class);
                        intent.putExtra("downloadUrl", versionInfo.getDownLoadUrl());
                        intent.putExtra("versionName", versionInfo.getVersionCode());
                        context.startService(intent);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Closes the notification shade (best effort: the call is hidden platform API). */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBar = context.getSystemService("statusbar");
            statusBar.getClass().getMethod("collapsePanels").invoke(statusBar);
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
    }
}
