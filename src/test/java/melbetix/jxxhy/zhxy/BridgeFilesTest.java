/*
 * Drives the page bridge's CDVCommon file and network actions on a CommonWebView: download, image
 * crop and upload, image and file selection, file upload and plain requests, all against the test
 * server's host. exec returns an action's immediate answer; call also asserts there is none and
 * then waits for the script the web view evaluates later. Picker and cropper screens are played by
 * handing results back through the page's shadow. In the timeout case the queued Volley request is
 * found by URL and failed by hand.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.TimeoutError;

import melbetix.jxxhy.zhxy.net.ApiHelper;
import melbetix.jxxhy.zhxy.net.HttpHelper;
import melbetix.jxxhy.zhxy.util.Constant;

import org.apache.cordova.x5engine.X5WebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

/** J13: the page bridge's file and request actions. */
@RunWith(AppRunner.class)
public class BridgeFilesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base URL of the test server; paths such as api/q are appended directly, so it has to end in
     * a slash.
     */
    private final String host = TestApp.server().host();
    /**
     * A media content URI whose last path segment, 7, is what selectImage reports as the name.
     */
    private final Uri photo = Uri.parse("content://media/external/images/media/7");
    private CommonWebView page;

    @Before
    public void setUp() {
        TestApp.reset();
        Intent i = new Intent(app, CommonWebView.class).putExtra("url", Constant.SERVER_URL + Constant.MY_URL);
        page = Robolectric.buildActivity(CommonWebView.class, i).setup().get();
    }

    /** Runs an action; returns what it answers at once, or null. */
    private String exec(String action, String args) throws Exception {
        ((X5WebView) page.findViewById(R.id.cordovaWebView)).evaluateJavascript("", null);
        return TestApp.exec(page, "CDVCommon", action, args);
    }

    /** The action's later answer. */
    private String later() throws Exception {
        // exec evaluates an empty script before the action, so any non-empty last script is the
        // action's answer.
        TestApp.waitFor(() -> !TestApp.web(page).getLastEvaluatedJavascript().isEmpty());
        return TestApp.web(page).getLastEvaluatedJavascript();
    }

    private String call(String action, String args) throws Exception {
        // Any action run through call must answer nothing at once.
        assertNull(exec(action, args));
        return later();
    }

    private IntentForResult started() throws Exception {
        // The picker or cropper can start after exec returns, so this polls until one is queued.
        TestApp.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        return shadowOf(page).getNextStartedActivityForResult();
    }

    /** Answers the started activity, as the picker or cropper does. */
    private void answer(IntentForResult started, Uri data) {
        // Always answers RESULT_OK; the cropper is answered with null data because it writes to
        // its output extra.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(data));
    }

    private static String json(Uri uri) {
        // Escapes slashes as the JSON answers do, e.g.
        // content:\/\/media\/external\/images\/media\/7.
        return uri.toString().replace("/", "\\/");
    }

    @Test
    public void downloadAsksForStorageThenConfirmsAndQueuesOrOpensTheFileItHas() throws Exception {
        String url = host + "im/?a=down&id=1";
        // public folders under the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Without storage permission, download asks with request code 998 and shows no confirm
        // dialog.
        TestApp.exec(page, "CDVCommon", "download", "[\"" + url + "\",\"a.txt\"]");
        assertEquals(998, shadowOf(page).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once permission is granted, it answers nothing and asks for confirmation.
        assertNull(exec("download", "[\"" + url + "\",\"a.txt\"]"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要进行下载操作？", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the request from the click is in the download queue
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager.Request queued = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(url, shadowOf(queued).getUri().toString());
        // The target keeps the given file name under the public Download folder.
        assertTrue(shadowOf(queued).getDestination().getPath().endsWith("/Download/a.txt"));

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A file already in Download makes the action open it instead of downloading it.
        Files.write(new File(dir, "b.txt").toPath(), new byte[] {1});
        shadowOf(app).clearNextStartedActivities();
        TestApp.exec(page, "CDVCommon", "download", "[\"" + host + "x/b.txt\",\"b.txt\"]");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is opened through the app's provider authority as a content URI, not a file
        // URI.
        assertTrue(open.getDataString(), open.getDataString().startsWith("content://melbetix.jxxhy.zhxyorg.provider/"));
    }

    @Test
    public void uploadImageCropsThePickedImageAndAnswersItsBase64Or404() throws Exception {
        // Undecodable or missing data now fails to decode, so the size-0 round, which writes no
        // file, gets the failure answer.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Round 40 writes a 40x30 PNG to the cropper's output; round 0 writes nothing.
        for (int size : new int[] {40, 0}) {
            assertNull(exec("uploadImage", "[]"));
            IntentForResult pick = started();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            answer(pick, photo);
            IntentForResult crop = started();
            assertEquals(photo, crop.intent.getData());
            if (size > 0) {
                Uri out = crop.intent.getParcelableExtra("output");
                try (FileOutputStream o = new FileOutputStream(out.getPath())) {
                    Bitmap.createBitmap(size, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
                }
            }
            answer(crop, null);
            // Strips the callback prefix up to the success flag and the trailing ",false);",
            // leaving the JSON argument array.
            String image = new JSONArray(later().replaceAll("^.*?,1,|,false\\);$", "")).getString(0);
            if (size > 0) {
                byte[] png = Base64.decode(image, Base64.DEFAULT);
                // The answer is the image in base64; decoding it back confirms the 40-pixel width.
                assertEquals(40, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
            } else {
                // When the cropped file is missing, the answer is a code 404 JSON string inside
                // the array.
                assertEquals("{\"code\":404,\"status\":0,\"message\":\"获取图片失败！\"}", image);
            }
        }
    }

    @Test
    public void selectImageAndSelectFileAnswerTheNameAndUri() throws Exception {
        Uri pdf = Uri.parse("content://downloads/all/report.pdf");
        assertNull(exec("selectImage", "[]"));
        answer(started(), photo);
        // The name is the URI's last path segment: 7 here and report.pdf below.
        assertTrue(later().contains("{\"name\":\"7\",\"fileUrl\":\"" + json(photo) + "\"}"));
        assertNull(exec("selectFile", "[]"));
        IntentForResult chooser = started();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        answer(chooser, pdf);
        assertTrue(later().contains("{\"name\":\"report.pdf\",\"fileUrl\":\"" + json(pdf) + "\"}"));
        assertNull(exec("selectImage", "[]"));
        shadowOf(page).receiveResult(started().intent, Activity.RESULT_CANCELED, null); // the user backs out
        // A cancelled pick still succeeds, with ["OK"] as its answer.
        assertTrue(later().endsWith("selectImage',true,1,[\"OK\"],false);"));
    }

    @Test
    public void uploadfilePostsTheFileAndPassesOnTheAnswer() throws Exception {
        File f = new File(app.getCacheDir(), "note.txt");
        // Two CJK characters take six bytes in UTF-8, which the server reports as filesize 6.
        Files.write(f.toPath(), "作业".getBytes("UTF-8"));
        // The arguments are the upload URL, the local path, the form field name and the file name
        // to send.
        String answer = call("uploadfile", "[\"" + host + "api/upload\",\"" + f + "\",\"file\",\"作业.txt\"]");
        // The server's JSON comes back as an escaped string inside the answer, hence the doubled
        // backslashes.
        assertTrue(answer, answer.contains("\\\"filename\\\":\\\"作业.txt\\\",\\\"fileext\\\":\\\"txt\\\",\\\"filesize\\\":6,"));
    }

    @Test
    public void requestPassesGetAndPostThroughTheServer() throws Exception {
        // A GET appends the params after the URL's own query, so x=1 then a=1; the string "null"
        // as the last argument is accepted.
        assertTrue(call("request", "[\"" + host + "api/q?x=1\",\"get\",{\"a\":\"1\"},\"null\"]")
                .contains("{\"code\":200,\"status\":1,\"method\":\"GET\",\"path\":\"\\/api\\/q\",\"query\":{\"x\":\"1\",\"a\":\"1\"}"));
        // A POST sends the params as a form and leaves the query empty.
        assertTrue(call("request", "[\"" + host + "api/q\",\"post\",{\"a\":\"1\"},null]")
                .contains("\"method\":\"POST\",\"path\":\"\\/api\\/q\",\"query\":{},\"form\":{\"a\":\"1\"}"));

        // Spaces, "&", "=" and CJK in a value reach the server intact rather than splitting into
        // extra parameters.
        assertTrue(call("request", "[\"" + host + "api/q\",\"get\",{\"a\":\"1 & b=2 中\"},null]")
                .contains("\"query\":{\"a\":\"1 & b=2 中\"}"));
    }

    @Test
    public void aJsonPostReachesTheServerAsJson() throws Exception {
        String[] answer = new String[1];
        // Called directly rather than through the page; the server echoes the body it got under
        // form.
        ApiHelper.requestJsonPost(app, host + "api/j", Collections.singletonMap("a", "1 & b=2"), null, s -> answer[0] = s, e -> answer[0] = e.toString());
        TestApp.waitFor(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].contains("\"form\":{\"a\":\"1 & b=2\"}"));
    }

    @Test
    public void requestAnswersAnEmptyBodyAsAnEmptyMessage() throws Exception {
        // Registers an empty file with the server and fetches it by the returned id.
        String url = host + "im/?a=down&id=" + TestApp.server().addFile("empty.txt", new byte[0], 0);
        for (String method : new String[] {"get", "post"}) {
            // Both methods answer an empty body as status 0, code 201 and an empty message.
            assertTrue(call("request", "[\"" + url + "\",\"" + method + "\",null,null]")
                    .contains("{\"status\":0,\"code\":201,\"message\":\"\"}"));
        }
    }

    @Test
    public void requestAnswersJsonForAPageATimeoutAndAServerError() throws Exception {
        // An HTML page answers code 201 with its body URL-encoded, so "<!DOCTYPE html>" becomes
        // %3C%21DOCTYPE%20html%3E.
        assertTrue(call("request", "[\"" + host + "h5/login.html\",\"get\",null,null]")
                .contains("{\"status\":0,\"code\":201,\"message\":\"%3C%21DOCTYPE%20html%3E"));
        // A 404 answers with its message URL-encoded too, and status as the string "0".
        assertTrue(call("request", "[\"" + host + "h5/none.html\",\"get\",null,null]")
                .contains("{\"code\":404,\"status\":\"0\",\"message\":\"not%20found\"}"));
        // A listening socket on a free loopback port that never replies, so the request just
        // waits.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/slow";
            assertNull(exec("request", "[\"" + url + "\",\"post\",null,null]"));
            Request<?>[] sent = new Request<?>[1];
            TestApp.waitFor(() -> {
                // The filter records the queued request whose URL matches; the loop repeats until
                // one is found.
                HttpHelper.getRequestQueue().cancelAll(r -> (sent[0] = url.equals(r.getUrl()) ? r : sent[0]) == null);
                return sent[0] != null;
            });
            sent[0].deliverError(new TimeoutError()); // what Volley hands on when the server stays silent
            // Cancelling afterwards stops Volley from delivering anything more for this request.
            sent[0].cancel();
        }
        // A timeout answers code 403 with the timeout message.
        assertTrue(later().contains("{\"code\":403,\"status\":0,\"message\":\"网络请求超时！\"}"));
    }
}
