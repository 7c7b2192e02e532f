/*
 * Tests the app's WebSocket link, held by the WsManager singleton, against the CampusServer test
 * server. It covers connect and authorisation, beats every 120 s, reconnects after missed beats,
 * an unanswered auth, server-side drops, the foreground and offline cases, incoming messages, and
 * retry waits. Timers run on the Robolectric main looper, so advance() moves virtual time, while
 * socket I/O runs on real threads; hence the waitFor and waitForSocket polls after each step.
 * frames() counts frames the server received from user 3 by atype, and tests compare with counts
 * taken beforehand instead of assuming an empty log. tearDown restores answering and closes the
 * socket, Home and the other user's socket.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.neovisionaries.ws.client.WebSocket;

import campus.CampusServer;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.db.DBXManager;
import melbetix.jxxhy.zhxy.db.dao.MessageDao;
import melbetix.jxxhy.zhxy.entity.Conversation;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.socket.ForegroundCallbacks;
import melbetix.jxxhy.zhxy.socket.WsManager;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J6: the app's WebSocket link to the stand-in. */
@RunWith(AppRunner.class)
public class WsManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same server TestApp uses; settings such as answerOnline and refuseSockets outlast a test
     * unless reset, which tearDown and a finally block do.
     */
    private final CampusServer server = TestApp.server();
    private ActivityController<HomeActivity> home;
    private WebSocket other;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Closes the message database so this test's stored user opens it afresh.
        DBXManager.getInstance().closeDB();
        TestApp.storeUser("zhangjiazhang", 7200, System.currentTimeMillis());
    }

    @After
    public void tearDown() throws Exception {
        // Answering is restored before the socket closes, so a later test's auth is answered.
        server.answerOnline(true);
        TestApp.resetSocket();
        if (home != null) {
            home.pause().stop().destroy();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    /** Socket frames of the logged-in user with that atype the stand-in has received. */
    private long frames(String atype) {
        // Matches substrings of the raw JSON text, so it depends on the exact field form the app
        // sends, such as "adminid":"3".
        return server.frames().stream().filter(f -> f.contains("\"atype\":\"" + atype + "\"") && f.contains("\"adminid\":\"3\"")).count();
    }

    private static void advance(long millis) {
        // idleFor moves Robolectric's virtual clock and runs each main-looper task due in that
        // span, which is where the beat and retry timers are queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void homeConnectsAuthorisesAndBeatsEvery120s() throws Exception {
        long connects = frames("connect");
        long onlines = frames("getonline");
        home = TestApp.connectSocket();
        // Connecting sends exactly one connect and one getonline frame.
        assertEquals(connects + 1, frames("connect"));
        assertEquals(onlines + 1, frames("getonline"));
        assertTrue(server.online().contains("3"));
        // At 119 s no second beat has gone out; one more second makes it due, and each further 120
        // s sends one more.
        advance(119_000);
        assertEquals(onlines + 1, frames("getonline"));
        advance(1_000);
        TestApp.waitFor(() -> frames("getonline") == onlines + 2);
        advance(120_000);
        TestApp.waitFor(() -> frames("getonline") == onlines + 3);
    }

    @Test
    public void sevenUnansweredBeatsReconnect() throws Exception {
        home = TestApp.connectSocket();
        long connects = frames("connect");
        long onlines = frames("getonline");
        // With getonline unanswered, seven beats go out 120 s apart. At the eighth interval the
        // link drops to CONNECTING instead, and the reconnect follows 3 s later.
        server.answerOnline(false);
        for (int beat = 1; beat <= 7; beat++) {
            advance(120_000);
            final int sent = beat;
            TestApp.waitFor(() -> frames("getonline") == onlines + sent);
        }
        server.answerOnline(true);
        advance(120_000);
        TestApp.waitForSocket("CONNECTING");
        advance(3_000);
        TestApp.waitFor(() -> frames("connect") == connects + 1);
        TestApp.waitForSocket("AUTH_SUCCESS");
    }

    @Test
    public void anUnansweredAuthTimesOutAndReconnects() throws Exception {
        long connects = frames("connect");
        server.answerOnline(false);
        // WsManager is started without Home, so only its own timers run. With the auth unanswered,
        // the status stays at CONNECT_SUCCESS until the timeout drops it.
        WsManager.getInstance().init();
        TestApp.waitForSocket("CONNECT_SUCCESS");
        Thread.sleep(10_000); // the auth's timeout, on the clock
        TestApp.waitForSocket("CONNECTING");
        server.answerOnline(true);
        advance(3_000);
        TestApp.waitForSocket("AUTH_SUCCESS");
        // Two connect frames: the unanswered first one and the one after the 3 s reconnect wait.
        assertEquals(connects + 2, frames("connect"));
    }

    @Test
    public void aReconnectedLinkBeatsOnceAndLeavingHomeKeepsItClosed() throws Exception {
        home = TestApp.connectSocket();
        // sayOffline makes the server drop the link; the app goes to CONNECTING and reconnects
        // after 3 s.
        server.sayOffline("3");
        TestApp.waitForSocket("CONNECTING");
        advance(3_000);
        TestApp.waitForSocket("AUTH_SUCCESS");
        long onlines = frames("getonline");
        advance(120_000);
        TestApp.waitFor(() -> frames("getonline") > onlines);
        // After a reconnect, one beat goes out per 120 s. The half-second real sleep gives a
        // duplicate timer time to send before the count is checked.
        Thread.sleep(500);
        assertEquals(onlines + 1, frames("getonline"));
        long connects = frames("connect");
        // Destroying Home leaves the link CONNECT_FAIL, and ten more virtual seconds bring no new
        // connect frame.
        home.pause().stop().destroy();
        home = null;
        TestApp.waitForSocket("CONNECT_FAIL");
        advance(10_000);
        TestApp.waitForSocket("CONNECT_FAIL");
        assertEquals(connects, frames("connect"));
    }

    @Test
    public void offOnlineDropsTheLinkAndTheAppReconnects() throws Exception {
        home = TestApp.connectSocket();
        long connects = frames("connect");
        server.sayOffline("3");
        TestApp.waitForSocket("CONNECTING");
        advance(3_000);
        TestApp.waitFor(() -> frames("connect") == connects + 1);
        TestApp.waitForSocket("AUTH_SUCCESS");
    }

    @Test
    public void returningToTheForegroundReconnectsALinkLostOffline() throws Exception {
        home = TestApp.connectSocket();
        // Registering ForegroundCallbacks lets Home's pause and resume below be seen as the app
        // leaving and returning to the foreground.
        app.registerActivityLifecycleCallbacks(ForegroundCallbacks.init(app));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        home.pause();
        advance(1_000);
        // With no active network, the drop ends in CONNECT_FAIL with no retry. Restoring the
        // network and resuming Home brings one connect after 3 s.
        shadowOf(cm).setActiveNetworkInfo(null);
        long connects = frames("connect");
        server.sayOffline("3");
        TestApp.waitForSocket("CONNECT_FAIL");
        advance(10_000);
        assertEquals(connects, frames("connect"));
        shadowOf(cm).setActiveNetworkInfo(network);
        home.resume();
        advance(3_000);
        TestApp.waitFor(() -> frames("connect") == connects + 1);
    }

    @Test
    public void anIncomingMessageIsStoredOnceCountedUnreadAndNotifiedInTheBackground() throws Exception {
        home = TestApp.connectSocket();
        other = TestApp.otherUser("2", Collections.synchronizedList(new ArrayList<String>()));
        // The app must know user 2's name before the test moves the process to the background.
        TestApp.waitFor(() -> !BaseApplication.getChatUserName("2").isEmpty());
        TestApp.toBackground();
        // Three frames: the second repeats the first's content under a new msgid, and the third
        // has new content. Both the stored rows and the unread count are expected to be 2.
        String frame = "{\"atype\":\"send\",\"type\":\"user\",\"sendid\":\"2\",\"receid\":\"3\",\"msgid\":\"70001\",\"cont\":\"5L2g5aW9\",\"optdt\":\"2030-01-02 08:00:00\"}";
        other.sendText(frame);
        other.sendText(frame.replace("70001", "70002"));
        other.sendText(frame.replace("70001", "70003").replace("5L2g5aW9", "5YaN6KeB"));
        TestApp.waitFor(() -> new MessageDao().getMessageListWithToUser("3", "2", "user", 0, 10).size() == 2);
        Conversation row = DBXManager.getInstance().getAllConversation().get(0);
        assertEquals("李老师", row.getName());
        assertEquals(2, row.getStotal());
        // In the background the app starts BadgeIntentService with a user extra carrying the
        // sender's title, message text and User.
        Intent badge = TestApp.started("user");
        assertEquals("李老师给你发了消息", badge.getStringExtra("title"));
        assertEquals("你好", badge.getStringExtra("message"));
        assertEquals("2", ((User) badge.getSerializableExtra("user")).getUserId());
    }

    /** Waits until the app has scheduled its tries-th reconnect and returns how long it waits, in ms. */
    private static long retry(int tries) throws Exception {
        // Polls until reconnectCount equals tries and the next main-looper task is between 0 and
        // 60 s away, so a due or unrelated task is not read as the wait.
        TestApp.waitFor(() -> ReflectionHelpers.<Integer>getField(WsManager.getInstance(), "reconnectCount") == tries
                && scheduledWait() > 0 && scheduledWait() <= 60_000);
        return scheduledWait();
    }

    private static long scheduledWait() {
        // Time from now to the next task queued on the main looper; it is the reconnect delay only
        // while that task is the next one due.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void retriesOfARefusedLinkWaitLongerFromTheFourthAndStartOverOnceBack() throws Exception {
        WsManager.getInstance().init(); // as Home does, without Home's own timers on the clock
        TestApp.waitForSocket("AUTH_SUCCESS");
        List<Long> waits = new ArrayList<>();
        try {
            // With sockets refused, every reconnect fails. The loop records the i-th wait, lets
            // the sixth attempt through, and advances by exactly that wait.
            server.refuseSockets(true);
            server.sayOffline("3");
            for (int i = 1; i <= 6; i++) {
                waits.add(retry(i));
                server.refuseSockets(i < 6);
                advance(waits.get(i - 1));
            }
        } finally {
            server.refuseSockets(false);
        }
        // The first three retries wait 3 s, then each adds 3 s: 6, 9 and 12 s for the fourth to
        // sixth.
        assertEquals(Arrays.asList(3000L, 3000L, 3000L, 6000L, 9000L, 12000L), waits);
        TestApp.waitForSocket("AUTH_SUCCESS");
        server.sayOffline("3");
        // Once the sixth retry succeeds the count starts over, so the next drop waits 3 s again.
        assertEquals(3000L, retry(1));
    }

    @Test
    public void theForegroundCheckWorksOnAHomeThatWasNeverOpened() {
        // A HomeActivity made with new and never attached still answers from the system's process
        // list: true here, and false once TestApp.toBackground marks the process cached.
        HomeActivity unattached = new HomeActivity();
        assertTrue(unattached.isAppOnForeground());
        TestApp.toBackground();
        assertFalse(unattached.isAppOnForeground());
    }
}
