/*
 * Robolectric tests of the home screen's conversation list, run against the CampusServer that
 * TestApp provides. Each test first seeds the server with chat messages, message-centre items or
 * friend requests. It then builds HomeActivity through open() and waits for rows to appear before
 * checking the rows, the DBXManager store, the server's appinit answer and the broadcasts sent.
 * setUp resets the app, the socket and the store, then logs a user in and keeps that user's token
 * for direct appinit queries. open() must run before any helper that reads home or lv, since it is
 * the only place that sets them.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.tabs.TabLayout;

import campus.CampusServer;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.db.DBXManager;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.entity.Conversation;
import melbetix.jxxhy.zhxy.entity.ReceiInfor;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.fragment.ConversationListFragment;
import melbetix.jxxhy.zhxy.socket.WsManager;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.Constant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Scanner;

/** J4: the conversation list (home screen's messages tab) of 赵校长 (IM 4), filled from the stand-in. */
@RunWith(AppRunner.class)
public class ConversationListTest {

    /**
     * Action of the launcher receiver registered in the first test; that test then keeps the last
     * recorded broadcast carrying this action.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final CampusServer server = TestApp.server();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private ListView lv;
    /**
     * UserToken of the logged-in user, passed by serverUnread in its direct appinit request.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.resetSocket();
        // Closes the store before storeUser so the next DBXManager.getInstance call does not reuse
        // a database left open by an earlier test.
        DBXManager.getInstance().closeDB();
        // storeUser returns the saved user JSON, and its UserToken field is kept for serverUnread.
        token = TestApp.storeUser("zhaoxiaozhang", 7200, System.currentTimeMillis()).getString("UserToken");
    }

    @After
    public void tearDown() throws Exception {
        // controller is only set by open(), so tests that fail before opening skip the teardown of
        // the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs after the activity is destroyed, so the socket is reset once nothing holds it.
        TestApp.resetSocket();
    }

    private void open() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        ((TabLayout) home.findViewById(R.id.mTabLayout)).getTabAt(0).select();
        lv = home.findViewById(R.id.lv);
        // Runs the main-looper work posted during setup so lv has laid out rows before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown row named name, or null. */
    private View row(String name) {
        // Only children currently laid out are searched, so a row scrolled out of view gives null.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView n = lv.getChildAt(i).findViewById(R.id.swipe_name);
            if (n != null && name.equals(n.getText().toString())) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void waitForRow(String name, String content) throws Exception {
        // row(name) is looked up again for the content check because list children can be rebound
        // between polls.
        TestApp.waitFor(() -> row(name) != null && content.equals(text(row(name), R.id.swipe_content)));
    }

    /** 张家长 sends text and the message centre gets an app message titled title; Home then shows both rows. */
    private void openWith(String text, String title) throws Exception {
        // User 3 sends text to IM 4, which gives the chat row its last message.
        server.deliver("3", "user", "4", text, 0);
        server.pushAppMessage("u1004", title, "");
        // Adds a friend request so the list also gets a friend-request row.
        server.addFriendRequest("4", "2");
        open();
        waitForRow("张家长", text);
        waitForRow("实验小学", title);
    }

    private int shown() {
        // Header views are left out of the count: an adapter count of 4 with 1 header gives 3
        // shown rows.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
    }

    /** The stored conversation of the given type whose last message came from party, or null. */
    private static Conversation stored(String type, String party) {
        // The row is matched by type and sendid, that is by who sent the last message.
        for (Conversation c : DBXManager.getInstance().getAllConversation()) {
            if (type.equals(c.getType()) && party.equals(c.getSendid())) {
                return c;
            }
        }
        return null;
    }

    /** The stand-in's unread count of IM 4's history row of that type and party, -1 when it has none. */
    private int serverUnread(String type, String party) throws Exception {
        // The "\\A" delimiter makes Scanner return the whole response body as one token.
        String body = new Scanner(new URL(server.host() + "im/api.php?m=indexreim&a=appinit&adminid=4&token=" + token)
                .openStream(), "UTF-8").useDelimiter("\\A").next();
        JSONArray rows = new JSONObject(body).getJSONObject("data").getJSONArray("historyjson");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // The server's history rows name the other party in receid, while the local store keys
            // the same chat by sendid.
            if (type.equals(r.getString("type")) && party.equals(r.getString("receid"))) {
                return r.getInt("stotal");
            }
        }
        // -1 tells a missing row apart from a row with zero unread, which the delete test relies
        // on.
        return -1;
    }

    private void pull() {
        // Every event shares the down time t, with event times rising so the list sees one
        // continuous drag.
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // MOVE events go from y=20 to y=300 in 10-pixel steps, 29 in all, after the down at y=10.
        for (int y = 20; y <= 300; y += 10) {
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, 10, 300, 0));
    }

    @Test
    public void listsTheConversationsOfAppinitAndTheMessageCentre() throws Exception {
        String text = "明天家长会几点？" + System.nanoTime();
        // The optdt in the server's answer is kept so the row's time can be compared with it
        // exactly.
        String optdt = server.deliver("3", "user", "4", text, 0).get("optdt").getAsString();
        server.pushAppMessage("u1004", "期中考试安排", "http://127.0.0.1/notice");
        ComponentName launcher = new ComponentName("launcher", "launcher.Badge");
        // Registers a receiver for BADGE so a lookup of BADGE receivers in the package manager
        // finds one.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
        Constant.ISONESETBAGDE = true; // the unread-count notification was shown once since the launch
        open();
        waitForRow("张家长", text);
        waitForRow("实验小学", "期中考试安排");
        View r = row("张家长");
        assertEquals(optdt, text(r, R.id.swipe_time));
        Conversation c = stored("user", "3");
        // The count must be above zero here; otherwise the check on the unread label below would
        // pass against an empty value.
        assertTrue(c.getStotal() > 0);
        assertEquals(String.valueOf(c.getStotal()), text(r, R.id.swipe_unread));
        assertEquals(View.GONE, home.findViewById(R.id.ly_nodata).getVisibility());
        int total = DBXManager.getInstance().getAllConversationUnreadNum();
        Intent badge = null;
        // The loop keeps the last badge broadcast; if there is none, badge stays null and the next
        // line fails the test.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            badge = BADGE.equals(i.getAction()) ? i : badge;
        }
        assertEquals(total, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void searchNarrowsTheListByNameAndClearingRestoresIt() throws Exception {
        String text = "在吗" + System.nanoTime();
        openWith(text, "放假通知");
        int all = shown();
        EditText query = home.findViewById(R.id.query);
        // shown() is checked straight after setText, so the filter has to apply during the text
        // change.
        query.setText("张");
        assertEquals(1, shown());
        // The first item after the headers is the only match for the query.
        assertEquals("张家长", ((Conversation) lv.getItemAtPosition(lv.getHeaderViewsCount())).getName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_clear).getVisibility());
        query.setText("无此人");
        assertEquals(0, shown());
        // Clearing restores the full count taken before the search, and the clear button becomes
        // INVISIBLE rather than GONE.
        home.findViewById(R.id.search_clear).performClick();
        assertEquals("", query.getText().toString());
        assertEquals(all, shown());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.search_clear).getVisibility());
    }

    @Test
    public void aRowOpensItsChatOrPageAndMarkingItReadClearsItHereAndOnTheStandIn() throws Exception {
        String text = "收到请回复" + System.nanoTime();
        openWith(text, "教研活动");
        row("张家长").performClick();
        // getNextStartedActivity returns started intents in order, one per call.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
        User user = (User) chat.getSerializableExtra("user");
        assertEquals("3", user.getUserId());
        assertEquals("user", user.getChat_type());
        row("实验小学").performClick();
        Intent messages = shadowOf(app).getNextStartedActivity();
        assertEquals(Constant.SERVER_URL + Constant.MESSAGE_URL, messages.getStringExtra("url"));
        // The message-centre page is built from the started intent, so the friend-request click
        // below has an open page to load into.
        CommonWebView page = Robolectric.buildActivity(CommonWebView.class, messages).setup().get();
        TestApp.waitFor(() -> row("好友申请") != null);
        row("好友申请").performClick(); // its page follows in the open screen
        assertEquals(Constant.SERVER_URL + Constant.FRIENDS_URL, TestApp.web(page).getLastLoadedUrl());
        page.finish();

        // The server must report unread messages first, so the later wait can show that marking
        // the row read cleared them.
        assertTrue(serverUnread("user", "3") > 0);
        // A long click shows the row's swipe actions; idling lets that finish before the read
        // button is found.
        row("张家长").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        row("张家长").findViewById(R.id.swipe_read).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored("user", "3").getStotal());
        assertEquals(View.GONE, row("张家长").findViewById(R.id.swipe_unread).getVisibility());
        // The server's count is updated asynchronously, so the test polls until appinit reports 0.
        TestApp.waitFor(() -> serverUnread("user", "3") == 0);
    }

    @Test
    public void aRowReadInItsChatStaysReadWhenTheListReloads() throws Exception {
        openWith("读过了" + System.nanoTime(), "读书月");
        row("张家长").performClick();
        // Home is paused and stopped as it would be while the chat screen covers it.
        controller.pause().stop();
        ActivityController<ChatMainActivity> chat = Robolectric.buildActivity(ChatMainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Reads the chat's private receiInfor by reflection and waits until its name is loaded.
        TestApp.waitFor(() -> ReflectionHelpers.<ReceiInfor>getField(chat.get(), "receiInfor").getName() != null);
        chat.pause().stop().destroy();
        server.addFriendRequest("4", "1"); // a sign that the list has reloaded
        // Restarting home reloads the list; the new friend request shows that the reload happened.
        controller.restart().resume();
        waitForRow("好友申请", "王老师请求添加你为好友");
        assertEquals(View.GONE, row("张家长").findViewById(R.id.swipe_unread).getVisibility());
    }

    @Test
    public void deletingRowsRemovesThemAndTheirMessagesHereAndOnTheStandInUntilNoneAreLeft() throws Exception {
        String text = "请假条" + System.nanoTime();
        openWith(text, "值班安排");
        ChatMessage m = new ChatMessage();
        m.setType("user");
        m.setSendid("3");
        m.setReceid("4");
        m.setMsgid("kept-" + text);
        DBXManager.getInstance().saveMessage(m);
        // Each pass deletes the top shown row; the limit of 20 ends the loop if a delete stops
        // removing rows.
        for (int i = 0; i < 20 && shown() > 0; i++) {
            View first = lv.getChildAt(lv.getHeaderViewsCount());
            first.performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The first row is looked up again after idling because the long click may have
            // rebound the list's children.
            lv.getChildAt(lv.getHeaderViewsCount()).findViewById(R.id.swipe_delete).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(DBXManager.getInstance().getAllConversation().isEmpty());
        assertTrue(DBXManager.getInstance().getMessageListWithToUser("4", "3", "user", 0, 10).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ly_nodata).getVisibility());
        assertEquals(View.GONE, lv.getVisibility());
        // -1 means the server's history no longer has a row for that chat.
        TestApp.waitFor(() -> serverUnread("user", "3") == -1);
    }

    @Test
    public void pullingDownReloadsBothSources() throws Exception {
        server.pushAppMessage("u1004", "运动会报名", "");
        open();
        waitForRow("实验小学", "运动会报名");
        // Waits until the first load has finished so the pull starts a new refresh.
        TestApp.waitFor(() -> home.findViewById(R.id.progress).getVisibility() == View.GONE);
        server.pushAppMessage("u1004", "运动会改期", "");
        server.addFriendRequest("4", "2");
        pull();
        waitForRow("实验小学", "运动会改期");
        waitForRow("好友申请", "李老师请求添加你为好友");
        TestApp.waitFor(() -> home.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Once the refresh ends, the first child of the list's first shown view is hidden.
        assertEquals(View.GONE, ((android.view.ViewGroup) lv.getChildAt(0)).getChildAt(0).getVisibility());
    }

    @Test
    public void aMessageOnTheSocketRefreshesTheListAndAddsToItsUnreadCount() throws Exception {
        server.deliver("3", "user", "4", "第一条", 0);
        open();
        waitForRow("张家长", "第一条");
        // Reads WsManager's private mStatus until it reads AUTH_SUCCESS, so the second message
        // arrives over the socket rather than through appinit.
        TestApp.waitFor(() -> "AUTH_SUCCESS".equals(String.valueOf(ReflectionHelpers.<Object>getField(WsManager.getInstance(), "mStatus"))));
        int before = stored("user", "3").getStotal();
        String text = "第二条" + System.nanoTime();
        server.deliver("3", "user", "4", text, 0);
        waitForRow("张家长", text);
        // A socket message with no count adds one to the stored count, the rule DBXManagerTest
        // traces.
        assertEquals(before + 1, stored("user", "3").getStotal());
        assertEquals(String.valueOf(before + 1), text(row("张家长"), R.id.swipe_unread));
    }

    @Test
    public void theCachedMessageCentreAnswerIsShownAndKeptWhenTheNetworkRefuses() throws Exception {
        JSONObject user = new JSONObject(SPUtils.getInstance().getString("PREF_KEY_USER_JSON"));
        // The Uid is replaced so the server rejects the message-centre request and the row can
        // only come from the cached answer under KEY_APPINFO4.
        SPUtils.getInstance().put("PREF_KEY_USER_JSON", user.put("Uid", "u-unknown").toString());
        String cached = "{\"status\":1,\"unreadtotal\":2,\"results\":[{\"title\":\"缓存的通知\",\"sendTime\":\"2026-01-01 08:00:00\"}]}";
        SPUtils.getInstance().put("KEY_APPINFO4", cached);
        open();
        // Checked right after open, before the network answer, so the row shows the cached title
        // and its unreadtotal of 2.
        assertEquals("缓存的通知", text(row("实验小学"), R.id.swipe_content));
        assertEquals("2", text(row("实验小学"), R.id.swipe_unread));
        TestApp.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The failed request leaves the cached answer unchanged.
        assertEquals(cached, SPUtils.getInstance().getString("KEY_APPINFO4"));
        assertEquals("缓存的通知", text(row("实验小学"), R.id.swipe_content));
    }

    @Test
    public void anEmptyHistoryKeepsTheListAndUpdatesTheNameIndexes() throws Exception {
        open();
        View progress = home.findViewById(R.id.progress);
        TestApp.waitFor(() -> progress.getVisibility() == View.GONE);
        int rows = DBXManager.getInstance().getAllConversation().size();
        pull();
        ConversationListFragment list = (ConversationListFragment) home.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof ConversationListFragment).findFirst().get();
        // historyjson is an empty string rather than an array, while userjson still carries a name
        // for user 3.
        list.handleHistory("{\"data\":{\"historyjson\":\"\",\"userjson\":[{\"id\":\"3\",\"name\":\"张爸爸\",\"face\":\"\"}],\"groupjson\":[]}}");
        assertEquals("张爸爸", BaseApplication.getChatUserName("3"));
        // The empty history leaves the stored conversations as they were.
        assertEquals(rows, DBXManager.getInstance().getAllConversation().size());
        assertEquals(View.GONE, progress.getVisibility());
    }
}
