/*
 * Drives the page bridge's CDVCommon actions through TestApp.exec on CommonWebView pages and
 * checks which activity each action starts or what value it stores. Navigation results are read as
 * the application's next started intent, through next, which also asserts the target class. The
 * home-tab and chat actions reach a HomeActivity built in the same test and ChatMainActivity. The
 * store tests save values through the bridge and read them back through it, before and after exit.
 * setUp resets TestApp and clears the KEY_UNAMES preference file before each test.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.tabs.TabLayout;

import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J11: the page bridge's navigation and storage actions. */
@RunWith(AppRunner.class)
public class BridgeNavigationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * An app page URL, used as the navigation target in the first three tests.
     */
    private final String friends = Constant.SERVER_URL + Constant.FRIENDS_URL;

    @Before
    public void setUp() {
        TestApp.reset();
        SPUtils.getInstance("KEY_UNAMES").clear();
    }

    /**
     * Each call builds and sets up a new CommonWebView on the my page, so a test can finish one
     * page and still open another.
     */
    private CommonWebView page() {
        Intent i = new Intent(app, CommonWebView.class).putExtra("url", Constant.SERVER_URL + Constant.MY_URL);
        return Robolectric.buildActivity(CommonWebView.class, i).setup().get();
    }

    /**
     * Takes the next started intent from the application shadow, asserts its component class and
     * returns it so callers can read its extras or flags.
     */
    private Intent next(Class<?> expected) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void navigationOpensAppPagesForAUserAndOtherSitesInThirdWebView() throws Exception {
        // A stored user with the current time as login time, so navigation opens app pages rather
        // than the login screen.
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        CommonWebView my = page();
        TestApp.exec(my, "CDVCommon", "navigation", "[\"" + friends + "\"]");
        // Sets up a page from the started intent itself, which checks that its url extra is the
        // URL the WebView loads.
        CommonWebView opened = Robolectric.buildActivity(CommonWebView.class, next(CommonWebView.class)).setup().get();
        assertEquals(friends, TestApp.web(opened).getLastLoadedUrl());

        // A URL on the server host outside the app pages; with the third argument true, navigation
        // hands it to ThirdWebView as its url extra.
        String site = TestApp.server().host() + "api/x";
        TestApp.exec(my, "CDVCommon", "navigation", "[\"" + site + "\",false,true]");
        assertEquals(site, next(ThirdWebView.class).getStringExtra("url"));
    }

    @Test
    public void navigationWithoutAUserGoesToLoginUnlessThePageIsFree() throws Exception {
        // No user is stored here, so LoginActivity only hosts the bridge.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestApp.exec(login, "CDVCommon", "navigation", "[\"" + friends + "\"]");
        next(LoginActivity.class);
        // The second argument true lets the same URL open in CommonWebView without a user.
        TestApp.exec(login, "CDVCommon", "navigation", "[\"" + friends + "\",true]");
        assertEquals(friends, next(CommonWebView.class).getStringExtra("url"));
    }

    @Test
    public void pagesSwitchTheHomeTabOpenChatsAndGoHomeOrBack() throws Exception {
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        CommonWebView my = page();
        // Selects tab index 3 of the HomeActivity that the controller keeps alive.
        TestApp.exec(my, "CDVCommon", "changebottomtab", "[3]");
        assertEquals(3, ((TabLayout) home.get().findViewById(R.id.mTabLayout)).getSelectedTabPosition());
        // With these four arguments, the chat user built by the bridge carries id 12, name 一年级 and
        // chat type group.
        TestApp.exec(my, "CDVCommon", "gotoChat", "[\"12\",\"2\",\"一年级\",\"1\"]");
        User user = (User) next(ChatMainActivity.class).getSerializableExtra("user");
        assertEquals("12 一年级 group", user.getUserId() + " " + user.getName() + " " + user.getChat_type());

        // home brings HomeActivity forward with REORDER_TO_FRONT and finishes the calling page;
        // back only finishes its page.
        TestApp.exec(my, "CDVCommon", "home", "[]");
        assertTrue((next(HomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(my.isFinishing());
        CommonWebView other = page();
        TestApp.exec(other, "CDVCommon", "back", "[]");
        assertTrue(other.isFinishing());
        // This HomeActivity was built by the test itself, so the test destroys it.
        home.destroy();
    }

    @Test
    public void storesAnswerThePageAndOnlyTheGlobalOnesOutliveLogout() throws Exception {
        CommonWebView my = page();
        // The server's login answer is a JSON object, saved as the private store with the second
        // argument "0".
        String user = TestApp.server().login("wanglaoshi");
        TestApp.exec(my, "CDVCommon", "saveStore", "[" + user + ",\"0\"]");
        // getStore answers the saved object with a loginTime field appended, so the check drops
        // the object's closing brace and expects loginTime to follow.
        assertTrue(TestApp.exec(my, "CDVCommon", "getStore", "[]").contains(user.substring(0, user.length() - 1) + ",\"loginTime\":"));
        // The same key goes to the private store first and to the global store when the third
        // argument is true.
        TestApp.exec(my, "CDVCommon", "savePublicStore", "[\"grade\",\"一年级\"]");
        TestApp.exec(my, "CDVCommon", "savePublicStore", "[\"grade\",\"二年级\",true]");
        // The channel id is written straight to its preference file and read back through
        // getChannelId.
        SPUtils.getInstance("KEY_PUSH_CHANNELID").put("KEY_PUSH_CHANNELID", "dev-1");
        assertEquals("一年级|二年级|dev-1", stores(my));
        // After exit, a new page reads an empty private grade, while the global grade and the
        // channel id remain.
        TestApp.exec(my, "CDVCommon", "exit", "[]");
        assertEquals("|二年级|dev-1", stores(page()));
    }

    /** The private and the global "grade", and the channel id, as the page reads them. */
    private static String stores(CommonWebView p) throws Exception {
        // Action and argument pairs, which is why the loop steps by two.
        String[] calls = {"getPublicStore", "[\"grade\"]", "getPublicStore", "[\"grade\",true]", "getChannelId", "[]"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i += 2) {
            String a = TestApp.exec(p, "CDVCommon", calls[i], calls[i + 1]);
            // The value is the answer text after its last " s"; an answer ending
            // "CDVCommongetPublicStore s" gives an empty string, as in the "|二年级|dev-1" seen after
            // logout.
            sb.append(i > 0 ? "|" : "").append(a.substring(a.lastIndexOf(" s") + 2));
        }
        return sb.toString();
    }

    @Test
    public void actionsMissingTheirArgumentsAnswerAJsonErrorAndOpenNothing() throws Exception {
        CommonWebView my = page();
        // Before anything is saved, getStore answers the JSON error, while the actions below fail
        // for missing or null arguments.
        assertTrue(TestApp.exec(my, "CDVCommon", "getStore", "[]").contains("F08 CDVCommongetStore sJSON error"));
        assertTrue(TestApp.exec(my, "CDVCommon", "navigation", "[]").contains("F08 CDVCommonnavigation sJSON error"));
        assertTrue(TestApp.exec(my, "CDVCommon", "gotoChat", "[\"12\",null]").contains("F08 CDVCommongotoChat sJSON error"));
        // getPublicStore with no key answers success with an empty value rather than an error.
        assertTrue(TestApp.exec(my, "CDVCommon", "getPublicStore", "[]").endsWith("CDVCommongetPublicStore s"));
        // None of the failed actions started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
