/*
 * Base for the app's Robolectric tests. Before each test it makes sure a local server holds the
 * sample app's content, restores that content from the bundled assets and clears the app's static
 * session state. The server, its content folder and the member id are static and are made only
 * when no server exists yet, so later setups reuse them. The helpers drive the app as a user
 * would: they start it from the launcher, pick up each activity it starts, tap links and buttons,
 * and poll the main looper until background work posts its result.
 */
package com.wellario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellario.mbfx.MBFXContext;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.AppStarterActivity;
import com.wellario.seattleclouds.MyAppTabActivity;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.WebViewActivity;
import com.wellario.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app as Robolectric hosts it, with the stand-in servers of stubs/ on loopback. */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;
    protected static File contentRoot;
    protected static String memberId;

    @Before
    public void setUpAppAndServer() throws Exception {
        if (server == null) {
            contentRoot = Files.createTempDirectory("content").toFile();
            server = new StandInServer(contentRoot);
            startServer();
            // Kept for tests that act as this member, such as the profile form's.
            memberId = server.addMember("ann", "pw1", "ann@example.com", "Ann", "Lee").id;
            server.addAccount("demo", "builderpw");
        }
        File app = hostFile("");
        app.mkdirs();
        // Empties the sample folder and copies the bundled assets back, so changes a test writes,
        // such as an edited app.xml, don't carry into the next test.
        for (File old : app.listFiles()) {
            old.delete();
        }
        for (File bundled : new File("src/main/assets/Main").listFiles()) {
            Files.copy(bundled.toPath(), new File(app, bundled.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // A phone's screen is touched: no view takes focus unless the app gives it.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
        // The app's static fields survive between tests in one process, so config, login and
        // session are cleared and no content reload is left pending.
        App.appConfig = null;
        App.sessionUserLogin = null;
        App.sessionUserPassword = null;
        MBFXContext.invalidateSession();
        MyAppTabActivity.needsContentReload = false;
    }

    protected static void startServer() throws Exception {
        // Serves on the standard HTTP and HTTPS ports, with the certificate taken from a keystore
        // file under target.
        server.start(80, 443, new File("target/stub.p12"), "changeit");
    }

    /** A file of the sample app on the content host stand-in. */
    protected static File hostFile(String name) {
        return new File(contentRoot, "demo/sample/" + name);
    }

    protected static String label(MyAppTabActivity tabs, String tag) {
        return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getIndicatorLabel();
    }

    protected static Intent tab(MyAppTabActivity tabs, String tag) {
        return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    /** The Home tab's page, started as the tab screen starts it. */
    protected static WebViewActivity homePage() {
        return Robolectric.buildActivity(WebViewActivity.class, tab(startApp(), "tab1.html")).setup().get();
    }

    /** The user taps a link of the page. */
    protected static void tapLink(WebViewActivity page, String link) {
        WebView webView = page.findViewById(R.id.web_view);
        // Asserts that the page's client handles the link itself instead of letting the WebView
        // load it, then runs whatever that handling posted to the main thread.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String loadedUrl(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 15 seconds. Each pass runs the main looper's queued work so callbacks
        // from background threads land, then sleeps 10 ms to give those threads time.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The activity that the app started last, started as Android would start it. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent nextIntent() {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity; the one-element array carries it out of the lambda.
        waitFor("a started activity", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Starts the app from its launcher activity and follows the start-up chain to the tab screen. */
    protected static MyAppTabActivity startApp() {
        Robolectric.buildActivity(AppStarterActivity.class).setup();
        return next(MyAppTabActivity.class);
    }

    protected static AlertDialog waitForDialog(String message) {
        waitFor("a dialog saying " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void type(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        // Focus is given first, as a user's tap would give it, because setup puts the
        // instrumentation in touch mode.
        view.requestFocus();
        view.setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
