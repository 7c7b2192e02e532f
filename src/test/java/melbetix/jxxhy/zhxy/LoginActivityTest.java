/*
 * Tests of login and logout through the CDVCommon plugin, with TestApp as the server. saveStore,
 * called with a server login answer, stores the user JSON, the token and the login fields and then
 * starts HomeActivity, while exit from a web page clears the stored user and returns to
 * LoginActivity.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;

import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.Constant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J2: login through the page's saveStore, and logout through exit. */
@RunWith(AppRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void theLoginPageSavesTheUserAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Constant.LOGIN_URL, TestApp.web(login).getLastLoadedUrl());
        String user = TestApp.server().login("wanglaoshi");
        // The arguments are the login answer JSON followed by "1".
        TestApp.exec(login, "CDVCommon", "saveStore", "[" + user + ",\"1\"]");

        JSONObject stored = new JSONObject(SPUtils.getInstance().getString("PREF_KEY_USER_JSON"));
        // loginTime must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - stored.getLong("loginTime")) < 60000);
        assertEquals(new JSONObject(user).getString("UserToken"), SPUtils.getInstance().getString("token"));
        // UserIM is an int in the JSON and is stored as its string form.
        assertEquals(String.valueOf(new JSONObject(user).getInt("UserIM")), Constant.Login_Uid);
        assertEquals(new JSONObject(user).getString("RealName"), Constant.Login_Name);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void exitClearsTheStoreAndReturnsToLogin() throws Exception {
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        Intent page = new Intent(app, CommonWebView.class).putExtra("url", Constant.SERVER_URL + Constant.MY_URL);
        CommonWebView my = Robolectric.buildActivity(CommonWebView.class, page).setup().get();
        TestApp.exec(my, "CDVCommon", "exit", "[]");
        // exit leaves the stored user JSON as an empty string.
        assertEquals("", SPUtils.getInstance().getString("PREF_KEY_USER_JSON"));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(my.isFinishing());
    }
}
