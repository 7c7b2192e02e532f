/*
 * Checks the page bridge's camera, video, camera-stream preview, share and mini-program actions on
 * a CommonWebView opened at the app URL with a stored user. Device screens are built from the
 * intents the page started, and their result code and intent are handed back to the page. The
 * page's answer is the last JavaScript the web view evaluated. Shares are checked through the
 * intents sent to installed packages, and mini-program launches through a content provider
 * registered under the authority the messaging SDK queries.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.jxxhy.plugins.facecamera.camera.CameraActivity;
import com.jxxhy.plugins.videorecord.activity.CameraVideoActivity;

import melbetix.jxxhy.haikang.PreviewActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.Arrays;

/** J14: the page's camera, recorder, camera-stream, share and mini-program calls. */
@RunWith(AppRunner.class)
public class BridgeMediaShareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CommonWebView page;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        Intent open = new Intent(app, CommonWebView.class).putExtra("url", Constant.SERVER_URL + Constant.APP_URL);
        page = Robolectric.buildActivity(CommonWebView.class, open).setup().get();
    }

    /** Calls the action and idles the main looper; returns exec's own answer. */
    private String call(String action, String args) throws Exception {
        // r holds only what exec returns at once; later answers are read with answer().
        String r = TestApp.exec(page, "CDVCommon", action, args);
        // Idles so work the action posted to the main thread has run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private String answer() {
        // The last script the web view ran, which holds the cordova callback.
        return TestApp.web(page).getLastEvaluatedJavascript();
    }

    /** Builds the started device screen and hands its result back to the page's screen. */
    private Intent runStarted(Class<? extends Activity> device, int requestCode) {
        IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(device.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Sets up the real device screen, so whatever result it sets during creation is what goes
        // back to the page.
        Activity a = Robolectric.buildActivity(device, started.intent).setup().get();
        shadowOf(page).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        return started.intent;
    }

    @Test
    public void faceAndVideoComeBackToThePage() throws Exception {
        // Sizes in the argument become float extras on the camera intent, so height 300 becomes
        // 300f.
        call("catchFace", "[{\"height\":300,\"width\":200}]");
        // Face capture starts with request code 17, video recording with 116.
        Intent camera = runStarted(CameraActivity.class, 17);
        assertEquals(300f, camera.getFloatExtra("height", 0), 0);
        assertEquals(200f, camera.getFloatExtra("width", 0), 0);
        // Success answers with the saved face_<digits>.jpg path.
        assertTrue(answer(), answer().matches("cordova.callbackFromNative\\('CDVCommoncatchFace',true,1,\\[\".*face_\\d+\\.jpg\"\\].*"));

        call("recordVideo", "[]");
        runStarted(CameraVideoActivity.class, 116);
        // Video answers with an array of objects whose path ends in .mp4.
        assertTrue(answer(), answer().matches("cordova.callbackFromNative\\('CDVCommonrecordVideo',true,1,\\[\\[\\{\"path\":.*\\.mp4\".*"));
    }

    @Test
    public void missingSizesAndEmptyDeviceAnswers() throws Exception {
        // A null or missing size object falls back to 800 for both width and height.
        call("catchFace", "[null]");
        IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(800f, camera.intent.getFloatExtra("width", 0), 0);
        call("catchFace", "[]");
        assertEquals(800f, shadowOf(page).getNextStartedActivityForResult().intent.getFloatExtra("height", 0), 0);

        call("recordVideo", "[]");
        IntentForResult video = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(video.intent, Activity.RESULT_CANCELED, null);
        // A cancelled recording leaves no recordVideo answer.
        assertTrue(answer(), answer() == null || !answer().contains("recordVideo"));
        shadowOf(page).receiveResult(video.intent, Activity.RESULT_OK, new Intent());
        // An OK result with no data answers an error callback carrying the recording-failed
        // message.
        assertEquals("cordova.callbackFromNative('CDVCommonrecordVideo',false,9,[\"视频录制失败！\"],false);", answer());
    }

    @Test
    public void previewHikVideoPlaysTheStreamUnderItsTitle() throws Exception {
        call("previewHikVideo", "[\"rtsp://127.0.0.1/cam1\",\"东门\"]");
        // preview() builds the started screen and reports its surface as ready.
        PreviewActivity good = preview();
        assertEquals("东门", ((TextView) good.findViewById(R.id.preview_title)).getText().toString());
        // Waits until the status view is gone while the stream plays.
        TestApp.waitFor(() -> good.findViewById(R.id.preview_status).getVisibility() == View.GONE);

        call("previewHikVideo", "[null,null]");
        PreviewActivity bad = preview();
        TextView status = bad.findViewById(R.id.preview_status);
        // With no URL, the status shows the failure string formatted with -1.
        TestApp.waitFor(() -> status.getText().toString().equals(bad.getString(R.string.preview_failed, -1)));
    }

    private PreviewActivity preview() {
        Intent started = shadowOf(page).getNextStartedActivity();
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        TextureView texture = p.findViewById(R.id.preview_texture);
        // Hands the screen's listener a 640x360 surface, as a laid-out view would.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        return p;
    }

    private void install(String pkg, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // A null signature installs the package with no signatures.
        info.signatures = signature == null ? null : new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void shareHandsTheLinkToTheAppAndAnswersItsResult() throws Exception {
        // Type "0" targets com.tencent.mobileqq; since it is not installed, the error names that
        // package.
        call("share", "[\"正文\",\"\",\"http://x/n.html\",\"标题\",\"0\",null]");
        assertEquals("cordova.callbackFromNative('CDVCommonshare',false,9,[{\"platform\":\"qq\",\"message\":"
                + "\"com.tencent.mobileqq is not installed\"}],false);", answer());

        install("com.tencent.mm", null);
        // With com.tencent.mm installed, type "2" sends a text intent to it; an image URL is
        // passed as well.
        call("share", "[\"正文\",\"http://x/i.png\",\"http://x/n.html\",\"标题\",\"2\",\"null\"]");
        IntentForResult sent = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.tencent.mm", sent.intent.getPackage());
        assertEquals("标题", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins title, body and link with newlines.
        assertEquals("标题\n正文\nhttp://x/n.html", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(page).receiveResult(sent.intent, Activity.RESULT_OK, null);
        // RESULT_OK answers success with platform weixin.
        assertEquals("cordova.callbackFromNative('CDVCommonshare',true,1,[{\"platform\":\"weixin\"}],false);", answer());

        call("share", "[\"正文\",\"\",\"http://x/n.html\",\"标题\",\"3\",\"\"]");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled share still gets a success callback, marked cancel.
        assertEquals("cordova.callbackFromNative('CDVCommonshare',true,1,[{\"platform\":\"weixin_circle\",\"cancel\":true}],false);", answer());

        call("share", "[\"正文\",\"\",\"pages/n?id=1\",\"标题\",\"4\",\"0\"]");
        // Type "4" with last argument "0" shares the mini-program path as text, like the other
        // types.
        assertEquals("标题\n正文\npages/n?id=1", shadowOf(page).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));

        // An unknown type "null" makes exec answer an invalid-action message at once.
        assertTrue(call("share", "[\"正文\",\"\",\"u\",\"标题\",\"null\",null]").endsWith("CDVCommonshare sInvalid action"));
    }

    /** WeChat's side of a mini-program launch: the SDK asks WeChat's provider with its arguments. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, so the test can read what the last query received.
         */
        static String[] asked;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            // The selection arguments the SDK passed, which the test compares with the expected
            // launch fields.
            asked = args;
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void openAndShareMiniProgramReachWeChat() throws Exception {
        // Reads the SDK's expected signature by reflection so the installed package matches it.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        install("com.tencent.mm", new Signature((String) sig.get(null)));
        // Registers the provider under the authority the SDK queries.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");

        call("openMiniProgram", "[\"gh_1\",\"pages/a?id=2\",1]");
        // The arguments arrive as app id, mini-program id, path, type as a string, and an empty
        // last field.
        assertEquals(Arrays.asList(Constant.WX_APPID, "gh_1", "pages/a?id=2", "1", ""), Arrays.asList(WeChatProvider.asked));
        call("openMiniProgram", "[\"\",\"pages/b\",7]");
        // An empty id falls back to Constant.KEY_WEIXIN_MINI_ID, and type 7 is sent as "0".
        assertEquals(Arrays.asList(Constant.WX_APPID, Constant.KEY_WEIXIN_MINI_ID, "pages/b", "0", ""), Arrays.asList(WeChatProvider.asked));

        Robolectric.buildActivity(HomeActivity.class).setup(); // the mini-program share goes through Home's WeChat API
        shadowOf(app).clearNextStartedActivities();
        call("share", "[\"正文\",\"\",\"pages/n?id=1\",\"标题\",\"4\",\"1\"]");
        // Last argument "1" sends the share through the SDK, which starts the entry activity in
        // com.tencent.mm.
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
