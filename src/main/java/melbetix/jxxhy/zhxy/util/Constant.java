package melbetix.jxxhy.zhxy.util;

/**
 * Every address and key the app reads. All hosts come from the system property "zhxy.host" (for
 * example http://127.0.0.1:8080/), which tests and the start command point at the backend
 * stand-in on this machine; the default names no real host. App keys are placeholders.
 */
public class Constant {

    /** The one host setting; every URL below is built from it. */
    public static final String HOST = host();

    private static String host() {
        String h = System.getProperty("zhxy.host", "http://campus.invalid/");
        return h.endsWith("/") ? h : h + "/";
    }

    /** H5 pages of the campus server. */
    public static final String SERVER_URL = HOST + "h5/";
    public static final String APP_URL = "app.html";
    public static final String CONTACT_URL = "contact.html";
    public static final String MY_URL = "my.html";
    public static final String MESSAGE_URL = "message.html";
    public static final String FRIENDS_URL = "friends.html";
    public static final String LOGIN_URL = SERVER_URL + "login.html";
    /** IM API and file store. */
    public static final String IMG_SERVER_URL = HOST + "im/";
    /** API gateway (token, message centre). */
    public static final String BaseUrl = HOST + "gateway/";
    /** WebSocket of the IM server: on the host unless "zhxy.ws" names its own port. */
    public static final String SERVER_IP = System.getProperty("zhxy.ws", HOST.replaceFirst("^http", "ws") + "ws");
    public static final String SERVER_LOG_URL = HOST + "log/";

    public static final String WX_APPID = "wx0000000000000000";
    public static final String KEY_WEIXIN_MINI_ID = "gh_000000000000";
    public static final String KEY_MEIZU_APPID = "000000";
    public static final String KEY_MEIZU_APPKEY = "meizu-app-key";
    public static final String KEY_XIAOMI_APPID = "0000000000000000000";
    public static final String KEY_XIAOMI_APPKEY = "0000000000000";
    public static final String OPPO_APPKEY = "oppo-app-key";
    public static final String OPPO_APPSECRET = "oppo-app-secret";

    /** Screens that stay open when the login has expired. */
    public static final String AUTHOR_CLASS = "SplashActivity,LoginActivity,ThirdWebView";

    /** The logged-in user's IM id, "0" until login. */
    public static String Login_Uid = "0";
    public static String Login_Name = "";
    /** The party of the open chat, "" when none is open. */
    public static String chatToUser = "";
    public static String chatToUserName = "";
    public static boolean ISCHACKVERSION = false;
    public static boolean ISONESETBAGDE = false;

    public static String getWxAppid() {
        return WX_APPID;
    }

    public static String getWxAppScret() {
        return "wx-app-secret";
    }

    public static String getQqAppid() {
        return "100000000";
    }

    public static String getQqAppScret() {
        return "qq-app-secret";
    }

    public static String getKeyUmengAppkey() {
        return "umeng-app-key";
    }

    public static String getKeyUmengPushsecret() {
        return "umeng-push-secret";
    }

    public static String getGetRecord() {
        return IMG_SERVER_URL + "api.php?m=reim&a=getrecord";
    }

    public static String getPostSendinfo() {
        return IMG_SERVER_URL + "api.php?m=reim&a=sendinfo";
    }

    public static String getPostUploadfile() {
        return IMG_SERVER_URL + "api.php?m=upload&a=upfile";
    }

    public static String getPostDeleteHistory() {
        return IMG_SERVER_URL + "api.php?m=reim&a=delhistory";
    }

    public static String getPostDeleteFriend() {
        return IMG_SERVER_URL + "api.php?m=reim&a=delfriend";
    }

    public static String getPostRefreshtoken() {
        return BaseUrl + "core/connect/token";
    }

    public static String getGroupuserUrl() {
        return SERVER_URL + "groupuser.html?gid={gid}";
    }
}
