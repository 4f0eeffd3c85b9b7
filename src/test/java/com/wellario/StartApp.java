/*
 * Launches the app as a device would and reports what ends up on screen. The start test copies the
 * bundled Main assets into a temporary content root under App.username and App.appId and serves it
 * on ports 80 and 443. It then launches the package's launcher intent and keeps launching whatever
 * each screen starts until one settles. The Config shadows let the framework's tab classes run and
 * give each tab activity a real window, so the final decor view can be walked for visible text and
 * drawn into target/screen.png. The server is stopped in a finally block even when a launch fails.
 */
package com.wellario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.wellario.seattleclouds.App;
import com.wellario.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The start: Robolectric hosts the app as Android would. It launches the launcher activity with the
 * real App, lets the start-up chain run against the content host stand-in, then prints the screen
 * that shows and writes it to target/screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { StartApp.RealTabActivity.class, StartApp.RealTabHost.class, StartApp.RealTabSpec.class, StartApp.TabActivities.class })
public class StartApp {

    /** Robolectric's own TabActivity and TabHost only record the tabs: these let the real ones draw them. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    // This shadow declares no implementations, so Robolectric runs the framework's own TabHost
    // code.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // This shadow is also left empty, so tab specs build their real indicators and content.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Starts a tab's activity as the device does, for the tab to show its window. */
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // The tab's intent must name its activity class explicitly; the activity is taken
            // through create, start and resume, and its window is what the tab host attaches.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .create().start().resume().get().getWindow();
        }
    }

    @Test
    public void start() throws Exception {
        File content = Files.createTempDirectory("content").toFile();
        // The content path repeats the user and app the App class is configured for, so the
        // start-up chain finds its files where it looks.
        File app = new File(content, App.username + "/" + App.appId);
        app.mkdirs();
        for (File file : new File("src/main/assets/Main").listFiles()) {
            Files.copy(file.toPath(), new File(app, file.getName()).toPath());
        }
        StandInServer server = new StandInServer(content);
        server.start(80, 443, null, null);
        try {
            Activity screen = launch(RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
            Intent next;
            // Each screen in the start-up chain may start another. Launching them in turn reaches
            // the screen a user would finally see.
            while ((next = nextStarted(screen)) != null) {
                screen = launch(next);
            }
            View root = screen.getWindow().getDecorView();
            List<String> texts = new ArrayList<String>();
            collectTexts(root, texts);
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            System.out.println("Visible text: " + texts);

            // The decor view must already be laid out, since createBitmap throws on a zero width
            // or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // setup runs create, start, resume and visible, so the returned activity has a window that
        // has been laid out.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The activity that the screen starts, or null once it stays up for five seconds. */
    private static Intent nextStarted(Activity screen) throws InterruptedException {
        // The loop gives up after 3000 rounds of 10 ms sleep plus looper idling, about 30 seconds.
        // After round 500 a screen that is not finishing counts as settled. For example, a splash
        // that starts the tab screen at round 40 returns that intent, while a finishing screen is
        // waited on until the cap.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null || (i > 500 && !screen.isFinishing())) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // GONE and INVISIBLE views are skipped along with their whole subtree, so hidden text is
        // never reported.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
