package melbetix.jxxhy.zhxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.blankj.utilcode.util.SPUtils;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketState;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;

import campus.CampusServer;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.service.BadgeIntentService;
import melbetix.jxxhy.zhxy.socket.WsManager;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.Constant;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.x5engine.X5WebView;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: the backend stand-in, a stored login, and waiting on the main looper for the network. */
public final class TestApp {

    private TestApp() {
    }

    public static CampusServer server() {
        return CampusServer.start();
    }

    /** Clears what the app keeps in statics between tests of one sandbox. */
    public static void reset() {
        BaseApplication.setUser(null);
        Constant.Login_Uid = "0";
        Constant.Login_Name = "";
        Constant.chatToUser = "";
        Constant.ISONESETBAGDE = false; // as each launch's SplashActivity sets it
        // SPUtils keeps its preferences objects across tests of one sandbox
        SPUtils.getInstance().clear();
        SPUtils.getInstance("KEY_APP_VERSION").clear();
        SPUtils.getInstance("KEY_PUSH_CHANNELID").clear();
        // FileProvider keeps the roots it first read (an earlier test's storage folders) in a static cache
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // the TBS SDK fetches its settings from its maker's server once the network looks like Wi-Fi
        java.util.Map<String, Object> tbs = new java.util.HashMap<>();
        tbs.put(com.tencent.smtt.sdk.QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false");
        com.tencent.smtt.sdk.QbSdk.initTbsSettings(tbs);
        try {
            resetSocket(); // a socket an earlier test's Home left open would go on taking frames
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the user (and IM token) as the login page's saveStore does, logged in at loginTime; returns its JSON. */
    public static JSONObject storeUser(String account, int expiresIn, long loginTime) throws Exception {
        JSONObject user = new JSONObject(server().login(account, expiresIn));
        user.put("loginTime", String.valueOf(loginTime));
        SPUtils.getInstance().put("PREF_KEY_USER_JSON", user.toString());
        SPUtils.getInstance().put("token", user.getString("UserToken"));
        BaseApplication.initUserData();
        return user;
    }

    /** Runs the main looper until the condition holds (network answers arrive through it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The system WebView under a screen's Cordova X5 WebView (R.id.cordovaWebView). */
    public static ShadowWebView web(Activity activity) {
        X5WebView view = activity.findViewById(R.id.cordovaWebView);
        return shadowOf((WebView) view.getView());
    }

    /**
     * Calls a plugin action the way a page's cordova.js does: gap_init through the prompt bridge
     * (answers by evaluateJavascript), then exec on the exposed _cordovaNative object. Returns
     * exec's encoded answer; later answers appear in web(activity).getLastEvaluatedJavascript().
     */
    public static String exec(Activity activity, String service, String action, String args) throws Exception {
        X5WebView view = activity.findViewById(R.id.cordovaWebView);
        final String[] secret = new String[1];
        // Robolectric's WebView reports a javascript: URL it ran as its URL; a real page keeps its own
        String page = view.getUrl().startsWith("javascript:") ? Constant.SERVER_URL : view.getUrl();
        view.getWebChromeClient().onJsPrompt(view, page, "", "gap_init:3", new JsPromptResult() {
            public void confirm(String value) {
                secret[0] = value;
            }

            public void confirm() {
            }

            public void cancel() {
            }
        });
        ExposedJsApi api = (ExposedJsApi) web(activity).getJavascriptInterface("_cordovaNative");
        return api.exec(Integer.parseInt(secret[0]), service, action, service + action, args);
    }

    /** The next BadgeIntentService intent that the app started with that extra. */
    public static Intent started(String extra) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                found[0] = BadgeIntentService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra(extra) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The system now ranks the app's process as cached (in the background). */
    public static void toBackground() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Closes the app's socket with no reconnect or pending timeout and drops WsManager (a static singleton) and its beat count. */
    public static void resetSocket() throws Exception {
        WsManager manager = ReflectionHelpers.getStaticField(WsManager.class, "mInstance");
        ReflectionHelpers.setStaticField(WsManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WsManager.class, "SEND_COUNT", 0);
        final WebSocket ws = manager == null ? null : ReflectionHelpers.<WebSocket>getField(manager, "ws");
        if (manager != null) ReflectionHelpers.<java.util.Map<?, ?>>getField(manager, "callbacks").clear(); // no late auth timeout
        if (ws != null) {
            ws.clearListeners();
            ws.disconnect();
            waitFor(() -> ws.getState() == WebSocketState.CLOSED);
        }
    }

    /** Opens Home, which starts the app's socket, and waits until the stand-in has authorised it. */
    public static ActivityController<HomeActivity> connectSocket() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitForSocket("AUTH_SUCCESS");
        return home;
    }

    /**
     * Waits until the app's socket (WsManager) is in the status named and the thread of
     * WsManager.init() has ended: a status seen while its connect still runs may yet change.
     */
    public static void waitForSocket(String status) throws Exception {
        waitFor(() -> status.equals(String.valueOf(ReflectionHelpers.<Object>getField(WsManager.getInstance(), "mStatus")))
                && Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                        && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(WsManager.class.getName() + "$")
                                && f.getMethodName().equals("run"))));
    }

    /** Another user's socket on the stand-in, authorised as im; the frames it receives go to frames. */
    public static WebSocket otherUser(String im, final List<String> frames) throws Exception {
        WebSocket ws = new WebSocketFactory().createSocket(server().wsUrl()).addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                frames.add(text);
            }
        }).connect();
        ws.sendText("{\"atype\":\"connect\",\"adminid\":\"" + im + "\"}");
        waitFor(() -> server().online().contains(im));
        return ws;
    }
}
