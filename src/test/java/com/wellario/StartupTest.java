/*
 * Checks the start-up chain under different content states: bundled assets only when sync is
 * disabled, first start, later start, an unreachable host, template content, the sync menu item
 * and a malformed app.xml. Most tests use startApp and inspect the tab labels and intents, the
 * files under App.getAppFilePath() and the URLs App builds. Others start AppStarterActivity
 * themselves and follow the activity it starts. The files served by the host are edited before
 * each start to show which copy the app ends up with.
 */
package com.wellario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.admob.android.ads.AdManager;
import com.wellario.feedback.FeedbackActivity;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.AppStarterActivity;
import com.wellario.seattleclouds.MyAppTabActivity;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.WebViewActivity;
import com.wellario.seattleclouds.mosaic.MosaicActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

public class StartupTest extends AppTestBase {

    /**
     * The file is decoded as UTF-8, so comparisons do not depend on the platform's default
     * charset.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }


    @Test
    public void syncDisabledReadsTheBundledContentAndShowsFourTabs() {
        App.syncDisabled = true;
        MyAppTabActivity tabs = startApp();

        assertEquals("Home", label(tabs, "tab1.html"));
        assertEquals("Feedback", label(tabs, "tab2.html"));
        assertEquals("Photos", label(tabs, "tab3.html"));
        assertEquals("Members", label(tabs, "tab4.html"));
        assertEquals("file:///android_asset/Main/tab1.html", tab(tabs, "tab1.html").getStringExtra("url"));
        assertEquals(WebViewActivity.class.getName(), tab(tabs, "tab1.html").getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), tab(tabs, "tab2.html").getComponent().getClassName());
        assertEquals(MosaicActivity.class.getName(), tab(tabs, "tab3.html").getComponent().getClassName());
        // The ad publisher id comes from the bundled configuration unchanged.
        assertEquals("YOUR_ADMOB_PUBLISHER_ID", AdManager.getPublisherId());
        assertFalse(new File(App.filesDirPath, "demo").exists());
    }

    @Test
    public void firstStartCopiesTheBundledContentThenSyncsItFromTheHost() throws Exception {
        // The host changes tab1.html and drops photo1.png. The first start must pick up the
        // change, yet keep the bundled photo, because removing a file on the host does not delete
        // the local copy.
        Files.write(hostFile("tab1.html").toPath(), "<p>Changed on the host</p>".getBytes());
        hostFile("photo1.png").delete();
        startApp();

        assertEquals("<p>Changed on the host</p>", read(new File(App.getAppFilePath(), "tab1.html")));
        assertTrue(new File(App.getAppFilePath(), "photo1.png").exists());
        assertEquals("file://" + App.getAppFilePath() + "/tab1.html", App.getFileURL("tab1.html"));
        assertEquals(App.getAppFilePath() + "/tab1.html", Uri.parse(App.getFileURL("tab1.html")).getPath());
    }

    @Test
    public void laterStartOnlySyncs() throws Exception {
        // Only app.xml exists locally, which marks a later start. The bundle is not copied, so
        // photo1.png, gone from the host as well, never appears.
        File app = new File(App.getAppFilePath());
        app.mkdirs();
        Files.copy(hostFile("app.xml").toPath(), new File(app, "app.xml").toPath());
        Files.write(hostFile("tab1.html").toPath(), "<p>New</p>".getBytes());
        hostFile("photo1.png").delete();
        MyAppTabActivity tabs = startApp();

        assertEquals("<p>New</p>", read(new File(app, "tab1.html")));
        assertFalse(new File(app, "photo1.png").exists());
        assertEquals("Home", label(tabs, "tab1.html"));
    }

    @Test
    public void unreachableHostLeavesTheBundledContent() throws Exception {
        // With the host down the bundled content stays in place and all four tabs still build; the
        // server is restarted in finally.
        server.stop();
        try {
            MyAppTabActivity tabs = startApp();
            assertEquals("Members", label(tabs, "tab4.html"));
            assertTrue(new File(App.getAppFilePath(), "tab1.html").exists());
        } finally {
            startServer();
        }
    }

    @Test
    public void templateContentStartsAsAWebRoot() throws Exception {
        // An empty template.wellario file on the host makes the app start as a single web view on
        // index.html instead of tabs.
        Files.write(hostFile("template.wellario").toPath(), new byte[0]);
        Robolectric.buildActivity(AppStarterActivity.class).setup();
        WebViewActivity root = next(WebViewActivity.class);

        assertEquals(App.getFileURL("index.html"), shadowOf((android.webkit.WebView) root.findViewById(R.id.web_view)).getLastLoadedUrl());
        RoboMenu menu = new RoboMenu(root);
        assertTrue(root.onCreateOptionsMenu(menu));
        // Even as a web root the options menu offers sync.
        assertNotNull(menu.findItem(R.id.sync));
    }

    @Test
    public void syncMenuItemRerunsTheChainAndReopensTheTab() throws Exception {
        MyAppTabActivity tabs = startApp();
        // The third tab is selected so the restart can be checked to reopen it rather than the
        // first.
        tabs.getTabHost().setCurrentTab(2);
        Files.write(hostFile("tab1.html").toPath(), "<p>Synced</p>".getBytes());
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.sync));

        // Sync closes the tab screen and starts AppStarterActivity again, marked as started from
        // inside the app.
        assertTrue(tabs.isFinishing());
        Intent restart = nextIntent();
        assertTrue(restart.getBooleanExtra("startedInApp", false));
        Robolectric.buildActivity(AppStarterActivity.class, restart).setup();
        MyAppTabActivity reopened = next(MyAppTabActivity.class);
        assertEquals(2, reopened.getTabHost().getCurrentTab());
        assertEquals("<p>Synced</p>", read(new File(App.getAppFilePath(), "tab1.html")));
    }

    @Test
    public void brokenAppXmlDoesNotCrashTheStart() throws Exception {
        // The truncated XML cannot be parsed. appConfig stays null, and the tab screen finishes
        // and sends the user back to the starter instead of crashing.
        Files.write(hostFile("app.xml").toPath(), "<app><page".getBytes());
        Robolectric.buildActivity(AppStarterActivity.class).setup();
        MyAppTabActivity tabs = next(MyAppTabActivity.class);

        assertNull(App.appConfig);
        assertTrue(tabs.isFinishing());
        assertEquals(AppStarterActivity.class.getName(), nextIntent().getComponent().getClassName());
    }
}
