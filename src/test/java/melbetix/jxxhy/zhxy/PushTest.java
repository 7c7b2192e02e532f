/*
 * Exercises push handling under Robolectric. start resets TestApp, finishes every activity through
 * AppManager and takes the application, leaving the registration answer queued until the main
 * looper is idled. Delivered messages are built as UMessage objects from JSON and passed to the
 * PushAgent message handler, while taps go through its notification click handler with after_open
 * set to go_custom. The started activity intent is then read from the application's shadow.
 * Broadcasts of BaseApplication.UPDATE_STATUS_ACTION are counted to tell how many status updates
 * registration sent, in success and in failure with retries.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;

import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** J8: push registration, delivered messages and taps, reached through the push stand-in. */
@RunWith(AppRunner.class)
public class PushTest {

    /**
     * Set by start; updates and tap read it, so each test calls start before them.
     */
    private Application app;

    /** The app as the push service finds it; the registration answer is still pending. */
    private Application start() {
        TestApp.reset();
        AppManager.getInstance().finishAllActivity();
        app = RuntimeEnvironment.getApplication();
        return app;
    }

    private void idle() {
        // Runs everything queued on the main looper, including the registration result that start
        // leaves pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long updates() {
        // Counts every UPDATE_STATUS_ACTION broadcast sent so far in this test, whatever extras it
        // carries.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BaseApplication.UPDATE_STATUS_ACTION.equals(i.getAction())).count();
    }

    private static UMessage push(String json) throws Exception {
        return new UMessage(new JSONObject(json));
    }

    /** Taps a go_custom notification carrying custom, and returns the screen it started. */
    private Intent tap(Context ctx, String custom) throws Exception {
        // The custom value is spliced into the JSON unquoted, so callers pass a JSON object
        // literal.
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(ctx,
                push("{\"body\":{\"after_open\":\"go_custom\",\"custom\":" + custom + "}}"));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void registrationStoresTheDeviceTokenForThePages() throws Exception {
        start();
        idle();
        String token = BaseApplication.getChannelId();
        // The token must be exactly 32 lowercase hex characters.
        assertTrue(token.matches("[0-9a-f]{32}"));
        // A successful registration sends exactly one status broadcast.
        assertEquals(1, updates());
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The page asks for the token through the CDVCommon getChannelId action with an empty
        // argument array, and the answer must contain it.
        assertTrue(TestApp.exec(page, "CDVCommon", "getChannelId", "[]").contains(token));
    }

    @Test
    public void failedRegistrationRetriesTheInitFiveTimes() {
        start();
        // Resets the static retry counter so attempts used by earlier tests do not cut this run
        // short.
        ReflectionHelpers.setStaticField(BaseApplication.class, "pushInitRetries", 0);
        ShadowLog.clear();
        // With no active network, registration fails and the retries begin.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Advances 30 s of main-looper time so every delayed retry can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Six status broadcasts against five init log lines fit one failed first attempt followed
        // by five retries; afterwards the channel id stays empty.
        assertEquals(6, updates());
        assertEquals(5, ShadowLog.getLogsForTag("UMConfigure").stream().filter(l -> l.msg.contains("channel=org ")).count());
        assertEquals("", BaseApplication.getChannelId());
    }

    @Test
    public void aCustomMessageToastsAndANotificationUsesTheAppLayout() throws Exception {
        start();
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app,
                push("{\"display_type\":\"custom\",\"body\":{\"custom\":\"明天停课\"}}"));
        idle();
        assertEquals("明天停课", ShadowToast.getTextOfLatestToast());

        PushAgent.getInstance(app).getMessageHandler().handleMessage(app,
                push("{\"display_type\":\"notification\",\"body\":{\"title\":\"通知\",\"text\":\"家长会\",\"ticker\":\"t\"}}"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification must be on channel 123 and built from the app's notification_view
        // layout.
        assertEquals("123", n.getChannelId());
        assertEquals(R.layout.notification_view, n.contentView.getLayoutId());
        FrameLayout parent = new FrameLayout(app);
        // Applying the RemoteViews into a throwaway parent lets the test read the text the layout
        // actually shows.
        android.view.View v = n.contentView.apply(app, parent);
        assertEquals("家长会", ((TextView) v.findViewById(R.id.notification_text)).getText().toString());
    }

    @Test
    public void customActionsOpenPagesChatsHomeOrLogin() throws Exception {
        start();
        // With no stored user, a page message opens login instead of the page.
        assertEquals(LoginActivity.class.getName(), tap(app, "{\"messagetype\":\"1\",\"waplinkurl\":\"&id=5\"}").getComponent().getClassName());

        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        Intent page = tap(app, "{\"messagetype\":\"1\",\"waplinkurl\":\"&id=5\"}");
        assertEquals(CommonWebView.class.getName(), page.getComponent().getClassName());
        // A waplinkurl starting with & is appended to the server URL after
        // apptype=android&notice=1 and opens CommonWebView; a full URL goes unchanged to
        // ThirdWebView.
        assertEquals(Constant.SERVER_URL + "?apptype=android&notice=1&id=5", page.getStringExtra("url"));
        page = tap(app, "{\"messagetype\":\"1\",\"waplinkurl\":\"https://example.invalid/a\"}");
        assertEquals(ThirdWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.invalid/a", page.getStringExtra("url"));

        Intent home = tap(app, "{\"messagetype\":\"99\"}");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Messagetype 99 without a uid reorders an existing HomeActivity to the front instead of
        // stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // Seeds the chat user index so uid 2 resolves to a name; the chat opened for it gets a
        // User whose chat type is user.
        BaseApplication.setChatUsersIndex("[{\"id\":\"2\",\"name\":\"李老师\",\"face\":\"\"}]");
        Intent chat = tap(app, "{\"messagetype\":\"99\",\"uid\":\"2\"}");
        assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
        User user = (User) chat.getSerializableExtra("user");
        assertEquals("2", user.getUserId());
        assertEquals("李老师", user.getName());
        assertEquals("user", user.getChat_type());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aMeizuPhoneTakesTheMeizuChannelAndItsReceiverHearsIt() throws Exception {
        // The register flags are static, so they are cleared before the application is created.
        MeizuRegister.registered = false;
        MiPushRegistar.registered = false;
        ShadowBuild.setManufacturer("meizu");
        start();
        assertTrue(MeizuRegister.registered);
        assertFalse(MiPushRegistar.registered);

        // The registration feedback broadcast is addressed to the app's own package, and its
        // receiver must log the id it carries under the zhxy tag.
        app.sendBroadcast(new Intent("com.meizu.flyme.push.intent.REGISTER.FEEDBACK")
                .setPackage(app.getPackageName()).putExtra("registration_id", "mz-42"));
        TestApp.waitFor(() -> ShadowLog.getLogsForTag("zhxy").stream().anyMatch(l -> l.msg.equals("onRegister pushID mz-42")));
    }
}
