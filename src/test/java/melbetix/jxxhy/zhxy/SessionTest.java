/*
 * Checks how the app handles its login session under Robolectric. Pages are built with a url extra
 * and asked, through the CDVCommon request action, to call a gateway API with a Basic
 * Authorization header; request waits for the JavaScript callback carrying the answer and returns
 * it. TestApp.storeUser sets the stored user's token lifetime and login time, and the test
 * server's issued-token list shows whether a refresh took place. Other tests cover a lapsed IM
 * token on HomeActivity, a refused bearer, the chat name indexes filled by getAllORGANDUSER, and
 * Java serialization of the stored user.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.entity.UserEntity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/** J9: token refresh, bearer headers, refused sessions and the name indexes. */
@RunWith(AppRunner.class)
public class SessionTest {

    /**
     * Preferences key for the logged-in user's JSON; tests read it to see what a refresh or
     * refusal left behind.
     */
    private static final String USER = "PREF_KEY_USER_JSON";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.reset();
        // Finishing every tracked activity keeps pages from earlier tests from handling this
        // test's answers.
        AppManager.getInstance().finishAllActivity();
    }

    private static <T extends Activity> T page(Class<T> cls) {
        // Each page gets the server URL joined with MY_URL as its url extra.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("url", Constant.SERVER_URL + Constant.MY_URL);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** A page's request to a gateway API with an Authorization header; returns the answer it gets. */
    private static String request(Activity page) throws Exception {
        // The arguments are a JSON array of URL, method, query parameters and headers.
        TestApp.exec(page, "CDVCommon", "request",
                "[\"" + Constant.BaseUrl + "api/notices\",\"get\",{\"page\":\"1\"},{\"Authorization\":\"Basic x\"}]");
        // Waits until the last evaluated JavaScript mentions CDVCommonrequest, the callback that
        // hands the answer back to the page.
        TestApp.waitFor(() -> String.valueOf(TestApp.web(page).getLastEvaluatedJavascript()).contains("CDVCommonrequest"));
        return TestApp.web(page).getLastEvaluatedJavascript();
    }

    private List<JsonObject> tokens() {
        return TestApp.server().issuedTokens();
    }

    @Test
    public void anExpiringTokenIsRefreshedAndTheRequestResentWithTheNewBearer() throws Exception {
        // lapsed for the app and the gateway alike: only the refreshed bearer is let through
        JSONObject old = TestApp.storeUser("wanglaoshi", 0, System.currentTimeMillis());
        // A lifetime of 0 means the token is already spent, so a 200 answer can come only after a
        // refresh.
        String answer = request(page(CommonWebView.class));
        assertTrue(answer, answer.contains("\"code\":200"));

        // The newest token the server issued is the one the refresh received.
        JsonObject fresh = tokens().get(tokens().size() - 1);
        JSONObject stored = new JSONObject(SPUtils.getInstance().getString(USER));
        assertEquals(fresh.get("access_token").getAsString(), stored.getString("access_token"));
        assertEquals(fresh.get("refresh_token").getAsString(), stored.getJSONObject("tokeninfo").getString("refresh_token"));
        // The login time is reset at the refresh, so it lies within the last minute.
        assertTrue(System.currentTimeMillis() - stored.getLong("loginTime") < 60000);
        // UserToken is carried over unchanged through the refresh.
        assertEquals(old.getString("UserToken"), stored.getString("UserToken"));
    }

    @Test
    public void aTokenWithMoreThanFiveSecondsLeftIsSentAsItIs() throws Exception {
        CommonWebView page = page(CommonWebView.class);
        // A 7200 s lifetime with login 7193 s ago leaves 7 s, above the five-second margin, so the
        // request goes out without a refresh.
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis() - 7193_000L);
        int issued = tokens().size();
        assertTrue(request(page).contains("\"code\":200"));
        // An unchanged count shows that no refresh reached the server.
        assertEquals(issued, tokens().size());
    }

    @Test
    public void aRefusedRefreshAnswersThePageAndReturnsToLogin() throws Exception {
        JSONObject user = TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis() - 7200_000L);
        // All 7200 s have passed, and a refresh token the server never issued is written back to
        // the store so the refresh is refused.
        user.getJSONObject("tokeninfo").put("refresh_token", "never-issued");
        SPUtils.getInstance().put(USER, user.toString());
        CommonWebView page = page(CommonWebView.class);
        String answer = request(page);
        // The page receives the refusal message together with code 400.
        assertTrue(answer, answer.contains("授权失效，请重新登录！") && answer.contains("400"));
        // A refused refresh clears the stored user, starts login and finishes the page.
        assertEquals("", SPUtils.getInstance().getString(USER));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLapsedImTokenSendsHomeBackToLogin() throws Exception {
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        // The IM token is kept under its own key, apart from the gateway user JSON.
        SPUtils.getInstance().put("token", "lapsed");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The redirect follows an asynchronous check, so the test waits for a started activity.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.author_not_express)));
        assertEquals("", SPUtils.getInstance().getString(USER));
        assertTrue(home.isFinishing());
    }

    @Test
    public void aRefusedBearerOnAnAuthorScreenClearsTheStoreButStays() throws Exception {
        JSONObject user = TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        // Just the access token is replaced; lifetime and login time stay fresh, so the stale
        // bearer is sent as it is.
        SPUtils.getInstance().put(USER, user.put("access_token", "stale").toString());
        ThirdWebView page = page(ThirdWebView.class);
        assertTrue(request(page).contains("已拒绝为此请求授权。"));
        assertEquals("", SPUtils.getInstance().getString(USER));
        assertNull(BaseApplication.getLoginUser());
        // On ThirdWebView the store is cleared, but login is not started and the page stays open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(page.isFinishing());
    }

    @Test
    public void appinitIndexesNameUsersAndGroups() throws Exception {
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        boolean[] done = new boolean[1];
        BaseApplication.getAllORGANDUSER(new melbetix.jxxhy.zhxy.socket.ICallback() {
            public void onSuccess(Object o) {
                done[0] = true;
            }

            public void onFail(String e) {
            }

            public void error(int s, String e) {
            }

            public void inProgress(float p, long t, int id) {
            }
        });
        TestApp.waitFor(() -> done[0]);
        assertEquals("李老师", BaseApplication.getChatUserName("2"));
        assertEquals("", BaseApplication.getChatUserAvart("2"));
        assertEquals("教师群", BaseApplication.getChatGroupName("2"));
        // Unknown ids give empty strings, not null.
        assertEquals("", BaseApplication.getChatUserName("99"));
        assertEquals("", BaseApplication.getChatGroupName("99"));
    }

    @Test
    public void theStoredUserIsSerializableWithItsToken() throws Exception {
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Round-trips the stored user through Java serialization; the token info must come back
        // with it.
        new ObjectOutputStream(out).writeObject(BaseApplication.getLoginUser());
        UserEntity copy = (UserEntity) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
        assertEquals(BaseApplication.getLoginUser().getTokeninfo().getAccess_token(), copy.getTokeninfo().getAccess_token());
    }
}
