package melbetix.jxxhy.zhxy.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.service.BadgeIntentService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common helpers: network state, toasts, dates, URL parameters, message types, launcher badge.
 */
public class Tools {

    /** The context the update download installs from; set when the update is started. */
    public static Context installContext;

    /** Two messages within this span share one date row. */
    private static final long CLOSE_ENOUGH_MS = 5 * 60 * 1000;

    /** The launcher icon, used for notifications and share thumbnails. */
    public static int getLuanchImg() {
        return R.drawable.ic_launcher;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the active network is Wi-Fi. */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** "WIFI", "2G", "3G", "4G", "5G", "UNKNOWN", or "" when offline. */
    public static String GetNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "UNKNOWN";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }

    /** Shows a short toast; may be called from any thread. */
    public static void showToast(String msg, Context context) {
        ToastUtils.show(context, msg);
    }

    /** Copies the string values of a JSON object into a map. */
    public static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    /** The current time as "yyyy-MM-dd HH:mm:ss". */
    public static String getDateStr() {
        return getCurDate("yyyy-MM-dd HH:mm:ss");
    }

    public static String getCurDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * Milliseconds of a "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm" time ('T' between date and
     * time is accepted); 0 when it cannot be read.
     */
    public static long getTimeStamp(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        time = time.replace("T", " ");
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.getDefault()).parse(time).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return 0;
    }

    /** Date row text: "HH:mm" today, "昨天 HH:mm", "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm". */
    public static String transTime(long timeStamp) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeStamp);
        String pattern;
        if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR) == 1) {
            pattern = "昨天 HH:mm";
        } else {
            pattern = "MM-dd HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeStamp));
    }

    /**
     * True when two message times lie within five minutes of each other. False when either
     * cannot be read.
     */
    public static boolean isCloseEnough(String time1, String time2) {
        long t1 = getTimeStamp(time1);
        long t2 = getTimeStamp(time2);
        if (t1 == 0 || t2 == 0) {
            return false;
        }
        return Math.abs(t1 - t2) < CLOSE_ENOUGH_MS;
    }

    /**
     * The message sendType for an attachment extension: 1 text (no attachment), 2 image,
     * 3 voice, 4 video, 5 any other file.
     */
    public static int getType(String fileext) {
        if (TextUtils.isEmpty(fileext)) {
            return 1;
        }
        String ext = fileext.toLowerCase(Locale.ROOT);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return 2;
            case "amr":
            case "aac":
            case "m4a":
            case "wav":
                return 3;
            case "mp4":
            case "3gp":
            case "mov":
            case "avi":
            case "mkv":
            case "flv":
            case "wmv":
            case "rmvb":
                return 4;
            default:
                return 5;
        }
    }

    /**
     * Shows the unread count on the launcher icon; 0 removes it. The first count after a launch
     * comes with the unread-count notification (BadgeIntentService).
     */
    public static void applyBadgeCount(Context context, int count) {
        if (count > 0 && !Constant.ISONESETBAGDE) {
            Constant.ISONESETBAGDE = true;
            context.startService(new Intent(context, BadgeIntentService.class).putExtra("badgeCount", count));
        } else if (count > 0) {
            ShortcutBadger.applyCount(context, count);
        } else {
            ShortcutBadger.removeCount(context);
        }
    }

    /** The URL-decoded value of a query parameter, or def when the URL has none. */
    public static String getParameter(String url, String name, String def) {
        if (TextUtils.isEmpty(url) || url.indexOf('?') < 0) {
            return def;
        }
        for (String pair : query(url).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    return URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return value;
                }
            }
        }
        return def;
    }

    /** All query parameters of the URL except the named one, joined as "k=v&k2=v2". */
    public static String getAllParameter(String url, String except) {
        if (TextUtils.isEmpty(url) || url.indexOf('?') < 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String pair : query(url).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (pair.isEmpty() || key.equals(except)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair);
        }
        return sb.toString();
    }

    /** The text after the first '?', up to a following '#'. */
    private static String query(String url) {
        String query = url.substring(url.indexOf('?') + 1);
        int hash = query.indexOf('#');
        return hash < 0 ? query : query.substring(0, hash);
    }

    /** True for addresses the WebView loads itself (http, https, file); false for app schemes. */
    public static boolean checkUrl(String url) {
        if (url == null) {
            return false;
        }
        String u = url.toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://") || u.startsWith("file://");
    }

    /** The location hash ("#...") of a URL, or "" when it has none. */
    public static String getLocalHash(String url) {
        if (url == null || url.indexOf('#') < 0) {
            return "";
        }
        return url.substring(url.indexOf('#'));
    }

    /** Opens the system installer for a downloaded APK. */
    public static Intent getInstallIntent(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FileUtils.setDataAndType(intent, context, apk, "application/vnd.android.package-archive");
        context.startActivity(intent);
        return intent;
    }
}
