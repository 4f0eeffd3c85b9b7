/*
 * Runs the preview build of the app, in which PreviewApp forces the preview flag resource to true,
 * through the builder's sign-in flow. The host files are copied under demo/cafe, with a one-tab
 * app.xml, and the starter opens the tab screen. The my-apps tab rejects a wrong password and
 * accepts a right one, and an app link then opens cafe, whose tab label comes from that app.xml. A
 * fresh onCreate restores the chosen app and the sign-in, and logout brings back the login form.
 */
package com.wellario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.webkit.WebView;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.AppStarterActivity;
import com.wellario.seattleclouds.MyAppTabActivity;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCAppTabActivity;
import com.wellario.seattleclouds.SCMyAppsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Every activity in this class runs under PreviewApp and reads the overridden resources.
 */
@Config(application = PreviewTest.PreviewApp.class)
public class PreviewTest extends AppTestBase {

    /** The app built as the preview app: R.bool.is_seattleclouds is true. */
    public static class PreviewApp extends App {
        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // The wrapper is built from the same assets, metrics and configuration, so only
            // getBoolean behaves differently.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // Only the preview flag is forced true; every other boolean resource keeps its
                    // real value.
                    return id == R.bool.is_seattleclouds || super.getBoolean(id);
                }
            };
        }
    }

    @Test
    public void signInOpenAnAppFromMyAppsAndSignOut() throws Exception {
        // The content root gets a copy of every host file under demo/cafe, the path the builder
        // account and app name resolve to.
        File cafe = new File(contentRoot, "demo/cafe");
        cafe.mkdirs();
        for (File file : hostFile("").listFiles()) {
            Files.copy(file.toPath(), new File(cafe, file.getName()).toPath());
        }
        // The copied app.xml is replaced with one tab labelled Cafe, so the label later proves
        // which app.xml was read.
        Files.write(new File(cafe, "app.xml").toPath(), "<app><prop name=\"tab1text\" value=\"Cafe\"/></app>".getBytes());

        Robolectric.buildActivity(AppStarterActivity.class).setup();
        SCAppTabActivity tabs = next(SCAppTabActivity.class);
        // The myapps tab's intent is built into its own activity, because the tab host only
        // records the tab.
        SCMyAppsActivity myApps = Robolectric.buildActivity(SCMyAppsActivity.class,
                shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("myapps")).getContentAsIntent()).setup().get();
        type(myApps, R.id.usernameTextEdit, "demo");
        type(myApps, R.id.passwordTextEdit, "wrong");
        click(myApps, R.id.loginBtn);
        // A rejected sign-in is shown as a toast, and the web view of apps is not created.
        waitFor("the sign-in answer", () -> "Wrong username or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(myApps.findViewById(R.id.myappsWebView));

        type(myApps, R.id.usernameTextEdit, "demo");
        type(myApps, R.id.passwordTextEdit, "builderpw");
        click(myApps, R.id.loginBtn);
        waitFor("my apps", () -> myApps.findViewById(R.id.myappsWebView) != null);
        WebView page = myApps.findViewById(R.id.myappsWebView);
        // The apps page is loaded for the signed-in builder, with the username in the query.
        assertEquals("http://seattleclouds.com/myapps.aspx?username=demo", shadowOf(page).getLastLoadedUrl());

        // The hit test result marks the tap as an anchor so the client treats the URL as a tapped
        // link; it returns true when the app handles it itself.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.ANCHOR_TYPE, "app://open/cafe"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://open/cafe"));
        Intent start = nextIntent();
        assertTrue(start.getBooleanExtra("startedInApp", false));
        Robolectric.buildActivity(AppStarterActivity.class, start).setup();
        assertEquals("Cafe", label(next(MyAppTabActivity.class), "tab1.html"));
        assertTrue(new File(App.filesDirPath, "demo/cafe/tab1.html").exists());

        // Clearing both fields and rerunning onCreate shows that the chosen app and the sign-in
        // are restored from storage, not kept from the last run.
        App.appId = null;
        App.isAuthenticated = false;
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("cafe", App.appId);
        assertTrue(App.isAuthenticated);

        click(myApps, R.id.logoutBtn);
        assertFalse(App.isAuthenticated);
        // After logout the login button is back in the layout.
        assertNotNull(myApps.findViewById(R.id.loginBtn));
    }
}
