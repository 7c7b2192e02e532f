package melbetix.jxxhy.zhxy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;

import campus.CampusServer;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.util.Constant;

import org.json.JSONObject;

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
        // SPUtils keeps its preferences objects across tests of one sandbox
        SPUtils.getInstance().clear();
        SPUtils.getInstance("KEY_APP_VERSION").clear();
        SPUtils.getInstance("KEY_PUSH_CHANNELID").clear();
    }

    /** Stores the user the login page hands to saveStore, logged in at loginTime, and returns its JSON. */
    public static JSONObject storeUser(String account, int expiresIn, long loginTime) throws Exception {
        JSONObject user = new JSONObject(server().login(account, expiresIn));
        user.put("loginTime", String.valueOf(loginTime));
        SPUtils.getInstance().put("PREF_KEY_USER_JSON", user.toString());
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
}
