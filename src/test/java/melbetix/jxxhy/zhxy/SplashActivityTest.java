/*
 * Covers the launch screen and its privacy consent under Robolectric. launch builds SplashActivity
 * from the package's launch intent, click presses a button in the latest dialog, and fadeIn
 * advances the main looper past the 2 s fade-in before peeking at the activity the splash started.
 * Consent is kept as sp_privacy in the KEY_APP_VERSION preferences. Without consent the dialog
 * shows. With it, the splash routes on the stored token: a fresh one goes to HomeActivity, one
 * near expiry is refreshed first, and a refused refresh lands on login with a toast.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.blankj.utilcode.util.SPUtils;

import melbetix.jxxhy.zhxy.service.VFChatService;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J1: launch and consent. */
@RunWith(AppRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.reset();
    }

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class, app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private void click(int id) {
        // Reads from the latest dialog, so it must follow a launch that showed the privacy dialog.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** After the 2 s fade-in the splash routes on; returns the activity it started. */
    private Intent fadeIn(SplashActivity splash) {
        // 2100 ms covers the 2 s delay with a margin, so the delayed routing has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Peeks rather than takes, so a later getNextStartedActivity still finds the same intent.
        return shadowOf(app).peekNextStartedActivity();
    }

    @Test
    public void agreeWithNoUserStartsServiceAndOpensLogin() {
        SplashActivity splash = launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(R.id.btn_enter);
        assertTrue(SPUtils.getInstance("KEY_APP_VERSION").getBoolean("sp_privacy"));
        // Agreeing starts VFChatService before any routing takes place.
        assertEquals(VFChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), fadeIn(splash).getComponent().getClassName());
    }

    @Test
    public void exitFinishesAndAsksAgainNextLaunch() {
        SplashActivity splash = launch();
        click(R.id.btn_exit);
        assertTrue(splash.isFinishing());
        assertFalse(SPUtils.getInstance("KEY_APP_VERSION").getBoolean("sp_privacy"));
        // Clears the recorded dialog so the check below sees the second launch's dialog, not the
        // first one's.
        ShadowDialog.reset();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void privacyLinkOpensThePrivacyPage() {
        launch();
        android.widget.TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_tips);
        android.text.Spanned text = (android.text.Spanned) tips.getText();
        // Clicks the first clickable span in the tips text, the link that must open the privacy
        // page.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(tips);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ThirdWebView.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("url").endsWith("privacy.html"));
    }

    @Test
    public void givenConsentSkipsTheDialogAndAFreshTokenOpensHome() throws Exception {
        SPUtils.getInstance("KEY_APP_VERSION").put("sp_privacy", true);
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        SplashActivity splash = launch();
        // With consent stored, no dialog is shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(HomeActivity.class.getName(), fadeIn(splash).getComponent().getClassName());
    }

    @Test
    public void aTokenAboutToExpireIsRefreshedBeforeHome() throws Exception {
        SPUtils.getInstance("KEY_APP_VERSION").put("sp_privacy", true);
        // Login 7196 s back with a 7200 s lifetime leaves 4 s, inside the five-second margin, so
        // the splash refreshes before going home.
        String old = TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis() - 7196_000L)
                .getJSONObject("tokeninfo").getString("access_token");
        SplashActivity splash = launch();
        fadeIn(splash);
        // The refresh is asynchronous, so the test waits past the fade-in for the activity start.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        String stored = SPUtils.getInstance().getString("PREF_KEY_USER_JSON");
        // The stored user must no longer hold the old access token.
        assertFalse(stored.contains(old));
    }

    @Test
    public void aRefusedRefreshShowsAToastAndOpensLogin() throws Exception {
        SPUtils.getInstance("KEY_APP_VERSION").put("sp_privacy", true);
        // All 7200 s have passed, and an unknown refresh token is written back to the store so the
        // refresh is refused.
        org.json.JSONObject user = TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis() - 7200_000L);
        user.getJSONObject("tokeninfo").put("refresh_token", "never-issued");
        SPUtils.getInstance().put("PREF_KEY_USER_JSON", user.toString());
        SplashActivity splash = launch();
        fadeIn(splash);
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("授权失效，请重新登录！", ShadowToast.getTextOfLatestToast());
    }
}
