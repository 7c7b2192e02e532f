/*
 * Plays the first launch as a new user meets it, under Robolectric with native graphics and a 360
 * by 640 dp xhdpi screen, printing each activity reached and saving PNG screenshots under
 * target/screens. The start test shows the splash with its privacy dialog and agrees. It then
 * advances past the fade-in, builds LoginActivity from the started intent and prints the URL its
 * web view loaded. shot renders a window, with an optional dialog on top, into a bitmap and writes
 * it out.
 */
package melbetix.jxxhy.zhxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app in its host, Robolectric, as a first-time user meets it, with the
 * backend stand-in on 127.0.0.1. Prints each activity it reaches and writes a PNG of each screen
 * to target/screens/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in at " + TestApp.server().host());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        shot(splash, privacy, "1-splash-privacy");

        privacy.findViewById(R.id.btn_enter).performClick();
        // Advancing 2100 ms lets the splash's delayed routing run once consent is given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(app).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the recorded intent is
        // built into LoginActivity here.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The X5WebView wraps a platform WebView, whose shadow records the last URL loaded.
        System.out.println("page loaded: " + shadowOf((android.webkit.WebView)
                ((org.apache.cordova.x5engine.X5WebView) login.findViewById(R.id.cordovaWebView)).getView()).getLastLoadedUrl());
        shot(login, null, "2-login");
    }

    /** Draws the activity's window, and a dialog's window over its centre, into a PNG. */
    private static void shot(Activity activity, Dialog dialog, String name) throws Exception {
        System.out.println("reached " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at these qualifiers that is about 720
        // by 1280 pixels.
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        root.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // A black wash at alpha 128 of 255 dims the screen beneath the dialog.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog: for example, a 720 px window and a 600 px wide dialog give a 60
            // px horizontal shift.
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File dir = new File("target/screens");
        // The directory is created on demand; mkdirs does nothing if it already exists.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
