/*
 * Tests of HomeActivity's tabs: its Cordova web tabs, the unread badge on the messages tab, hiding
 * the tab bar when the window shrinks, exiting on a second back press, the delayed start-up check,
 * and passing activity and permission results to plugins. setUp only creates and starts the
 * activity, so each test calls show() or drives postCreate, visible and resume itself, and
 * tearDown ends the lifecycle. view() finds a tab fragment's X5WebView, and loaded() reads the
 * last URL recorded by the shadow of its Android WebView.
 */
package melbetix.jxxhy.zhxy;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import melbetix.jxxhy.zhxy.db.DBXManager;
import melbetix.jxxhy.zhxy.entity.Conversation;
import melbetix.jxxhy.zhxy.fragment.ApplicationFragment;
import melbetix.jxxhy.zhxy.fragment.ContactFragment;
import melbetix.jxxhy.zhxy.fragment.MeFragment;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.Constant;

import org.apache.cordova.x5engine.X5WebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** J3: the home screen of a logged-in user. */
@RunWith(AppRunner.class)
public class HomeActivityTest {

    /**
     * The javascript URL a web tab receives in place of a full page load when the tab resumes or
     * is chosen again.
     */
    private static final String RELOAD = "javascript:window.onReload&&window.onReload()";
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private TabLayout tabs;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.resetSocket();
        DBXManager.getInstance().closeDB();
        TestApp.storeUser("zhaoxiaozhang", 7200, System.currentTimeMillis());
        // Stops after start so a test can make the window visible before the activity resumes.
        controller = Robolectric.buildActivity(HomeActivity.class).create().start();
        home = controller.get();
        tabs = home.findViewById(R.id.mTabLayout);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestApp.resetSocket();
    }

    private void show() {
        controller.postCreate(null).resume().visible();
    }

    private X5WebView view(Class<?> tab) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView().findViewById(R.id.cordovaWebView);
            }
        }
        // Fails the test when no fragment of that class is attached.
        throw new AssertionError(tab);
    }

    private String loaded(Class<?> tab) {
        // getView returns the WebView underneath the X5WebView, and that WebView's shadow records
        // the loads.
        return shadowOf((WebView) view(tab).getView()).getLastLoadedUrl();
    }

    private void assertTab(int position, boolean selected) {
        View tab = tabs.getTabAt(position).getCustomView();
        assertEquals(home.getResources().getColor(selected ? R.color.colorPrimaryDark : R.color.home_tab_text),
                ((TextView) tab.findViewById(R.id.title)).getCurrentTextColor());
        // Icons are indexed by tab position; a selected tab uses the _1 variant.
        int[] icons = selected ? new int[]{R.drawable.icon_1_1, R.drawable.icon_2_1, R.drawable.icon_3_1, R.drawable.icon_4_1}
                : new int[]{R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3, R.drawable.icon_4};
        assertEquals(icons[position], shadowOf(((ImageView) tab.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensOnTheAppsTabAndLoadsEachWebTabOnceWhenChosen() throws Exception {
        // shown before it resumes, so the tab's load is seen before its resume asks the page to reload
        controller.postCreate(null).visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constant.SERVER_URL + Constant.APP_URL, loaded(ApplicationFragment.class));
        controller.resume();
        assertEquals(RELOAD, loaded(ApplicationFragment.class));
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTab(1, true);
        assertTab(0, false);
        // null shows that the contact tab loads nothing until it is chosen.
        assertNull(loaded(ContactFragment.class));

        // Switches the tab through the CDVCommon plugin with the index 2.
        TestApp.exec(home, "CDVCommon", "changebottomtab", "[2]");
        assertTab(2, true);
        assertTab(1, false);
        assertEquals(Constant.SERVER_URL + Constant.CONTACT_URL, loaded(ContactFragment.class));
        String link = Constant.SERVER_URL + "groupuser.html?gid=2";
        // Loads another page in the contact tab so it can be seen whether choosing the tab again
        // replaces it.
        view(ContactFragment.class).loadUrl(link);
        home.cordovaChangeTab(3);
        assertEquals(Constant.SERVER_URL + Constant.MY_URL, loaded(MeFragment.class));
        tabs.getTabAt(2).select();
        // Returning to the contact tab keeps the link, while choosing the me tab again sends
        // RELOAD.
        assertEquals(link, loaded(ContactFragment.class));
        tabs.getTabAt(3).select();
        assertEquals(RELOAD, loaded(MeFragment.class));
    }

    @Test
    public void theMessagesTabShowsTheUnreadTotalOfTheLocalStore() {
        Conversation c = new Conversation();
        // uid 4 is the IM id of the logged-in user, so this row counts toward the badge.
        c.setUid(4);
        c.setType("user");
        c.setSendid("99");
        c.setStotal(3);
        DBXManager.getInstance().saveOrUpdateConversation(c);
        show();
        TextView badge = home.findViewById(R.id.tv_message);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(String.valueOf(DBXManager.getInstance().getAllConversationUnreadNum()), badge.getText().toString());
        // Rows loaded from the server may add to the total, so only a lower bound of 3 is checked.
        assertTrue(DBXManager.getInstance().getAllConversationUnreadNum() >= 3);
    }

    @Test
    public void theTabBarHidesWhileTheWindowShrinksByMoreThanAThird() {
        show();
        View pager = home.findViewById(R.id.viewpager);
        int bottom = pager.getBottom();
        // A shrink of exactly a third keeps the bar; one more pixel hides it. For a display height
        // of 1200 the limit is 400, so bottom - 400 keeps it and bottom - 401 hides it.
        int third = home.getWindowManager().getDefaultDisplay().getHeight() / 3;
        pager.layout(0, 0, pager.getWidth(), bottom - third);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The full height is restored first so the next shrink is measured from it.
        pager.layout(0, 0, pager.getWidth(), bottom);
        pager.layout(0, 0, pager.getWidth(), bottom - third - 1);
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.view_line).getVisibility());
        pager.layout(0, 0, pager.getWidth(), bottom);
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    private void back() {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesTheStoreAndExits() throws Exception {
        show();
        DBXManager db = DBXManager.getInstance();
        back();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        long first = System.currentTimeMillis();
        // Waits past two seconds so the first press no longer counts and the next one only shows
        // the toast again.
        TestApp.waitFor(() -> System.currentTimeMillis() - first > 2000);
        ShadowToast.reset();
        back();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        back();
        assertTrue(home.isFinishing());
        // Exiting closes the store, so getInstance returns a new manager.
        assertNotSame(db, DBXManager.getInstance());
    }

    @Test
    public void startsTheSocketAndChecksTheVersionFiveSecondsLater() throws Exception {
        show();
        // Waits until the server lists IM 4 as online over the socket.
        TestApp.waitFor(() -> TestApp.server().online().contains("4"));
        // At 4900 ms no permission has been asked; at 5000 ms the version check asks for storage
        // access.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(home).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions).contains(WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void activityAndPermissionResultsReachThePluginThatAsked() throws Exception {
        show();
        TestApp.exec(home, "CDVCommon", "selectFile", "[]");
        TestApp.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker's result is passed to the plugin, which sends the file name to the page as
        // JavaScript.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/report.pdf")));
        assertTrue(TestApp.web(home).getLastEvaluatedJavascript().contains("report.pdf"));

        TestApp.exec(home, "CDVCommon", "location", "[]");
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        shadowOf(home.getApplication()).grantPermissions(asked);
        // An int array of zeros holds PERMISSION_GRANTED for each of the two permissions asked.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, asked, new int[2]);
        TestApp.waitFor(() -> TestApp.web(home).getLastEvaluatedJavascript().contains("\"wifiEnabled\""));
    }

    @Test
    public void aPageAskingForATabWhileNoHomeIsUpChangesNothing() throws Exception {
        // Clears the static home reference, so no home activity can be reached.
        ReflectionHelpers.setStaticField(HomeActivity.class, "homeActivity", null); // as in a process a push tap started
        CommonWebView page = Robolectric.buildActivity(CommonWebView.class,
                new Intent(home, CommonWebView.class).putExtra("url", Constant.SERVER_URL + Constant.MY_URL)).setup().get();
        // exec returns null because the plugin call gives no result and changes no tab.
        assertNull(TestApp.exec(page, "CDVCommon", "changebottomtab", "[3]"));
    }
}
