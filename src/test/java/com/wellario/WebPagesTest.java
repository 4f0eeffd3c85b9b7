/*
 * Checks what the web view screen does with links and special pages. Each test taps a link or
 * opens a page from the home tab, then inspects the intent it starts, the URL or HTML the web view
 * loaded, the media players it created, or the shared flags on App and MyAppTabActivity. The link
 * table covers the custom schemes that become platform intents. Other tests cover file playback
 * through the app's content provider, the grid and gallery of images, the username and password
 * page configured in app.xml, and YouTube embeds rewritten as links.
 */
package com.wellario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.MyAppTabActivity;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.WebViewActivity;
import com.wellario.seattleclouds.mosaic.MosaicActivity;
import com.wellario.util.DataUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

public class WebPagesTest extends AppTestBase {

    @Test
    public void plainPageLinkOpensANewWebView() {
        WebViewActivity home = homePage();
        assertEquals(App.getFileURL("tab1.html"), loadedUrl(home));
        tapLink(home, App.getFileURL("members.html"));

        assertEquals(App.getFileURL("members.html"), loadedUrl(next(WebViewActivity.class)));
    }

    @Test
    public void linksToOtherAppsStartTheirIntents() {
        WebViewActivity home = homePage();
        String[][] links = {
                { "map://Pike Place", Intent.ACTION_VIEW, "geo:0,0?q=Pike Place" },
                { "latlong://47.6,-122.3", Intent.ACTION_VIEW, "geo:47.6,-122.3" },
                { "google.streetview:cbll=47.6,-122.3", Intent.ACTION_VIEW, "google.streetview:cbll=47.6,-122.3" },
                { "external://example.com/a", Intent.ACTION_VIEW, "http://example.com/a" },
                { "xaudio://http://radio.example/live", Intent.ACTION_VIEW, "http://radio.example/live" },
                { "xvideo://http://tv.example/v.mp4", Intent.ACTION_VIEW, "http://tv.example/v.mp4" } };
        for (String[] link : links) {
            tapLink(home, link[0]);
            Intent intent = nextIntent();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[2], intent.getData().toString());
        }
        tapLink(home, "sendmail:owner@example.com");
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser does, with
        // the address as the first recipient.
        Intent mail = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("owner@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tapLink(home, "mbfx-home://");
        Intent homeIntent = nextIntent();
        assertEquals(MyAppTabActivity.class.getName(), homeIntent.getComponent().getClassName());
        // CLEAR_TOP returns to the existing tab screen instead of stacking a new one.
        assertTrue((homeIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void movieLinkHandsAPlayerTheAppFileThroughTheProvider() throws Exception {
        WebViewActivity home = homePage();
        tapLink(home, "movie://beep.wav");
        Intent intent = nextIntent();
        assertEquals("video/*", intent.getType());
        // The data URI is the provider prefix followed by the file's absolute path, so a player in
        // another app can read it.
        assertEquals(App.internalFileContentProviderUri + App.getAppFilePath() + "/beep.wav", intent.getData().toString());
        byte[] played = DataUtil.readBytes(home.getContentResolver().openInputStream(intent.getData()));
        assertArrayEquals(Files.readAllBytes(new File(App.getAppFilePath(), "beep.wav").toPath()), played);

        // The session file lies in the files directory but outside the app's content, and the
        // provider must refuse to open it.
        Uri settings = Uri.parse(App.internalFileContentProviderUri + App.filesDirPath + "/mbfxcontext.js");
        assertThrows(FileNotFoundException.class, () -> home.getContentResolver().openInputStream(settings));
    }

    @Test
    public void soundAndBackgroundPlayerLinksPlayAndStop() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every MediaPlayer the app creates is collected in order, so the sound player is first
        // and the background player second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        WebViewActivity home = homePage();
        // Each source the links play gets a registered duration, so the players can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getAppFilePath() + "/beep.wav"), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example/live"), new ShadowMediaPlayer.MediaInfo(60000, 0));

        tapLink(home, "sound://beep.wav");
        assertTrue(shadowOf(players.get(0)).isReallyPlaying());
        tapLink(home, "bgplayer-play://http://radio.example/live");
        // The background stream prepares asynchronously, so the test waits for the second player
        // to start playing.
        waitFor("the stream to play", () -> players.size() == 2 && shadowOf(players.get(1)).isReallyPlaying());
        tapLink(home, "bgplayer-stop://");
        // Stopping releases the background player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // Registering an exception makes setting this source fail with an IOException, which the
        // app reports in a toast naming the URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example/gone"), new java.io.IOException("gone"));
        tapLink(home, "bgplayer-play://http://radio.example/gone");
        waitFor("the failure toast", () -> "Could not load and play\nhttp://radio.example/gone".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mosaicTabShowsTheImagesAndATappedOneLarge() {
        tapLink(homePage(), App.getFileURL("tab3.html"));
        MosaicActivity mosaic = next(MosaicActivity.class);
        GridView grid = mosaic.findViewById(R.id.gridview);
        // The grid holds three images and builds an image view with a drawable for each.
        assertEquals(3, grid.getAdapter().getCount());
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());
        // Tapping position 1 opens the gallery at that image and uses its name, Green, as the
        // title.
        grid.performItemClick(null, 1, 1);

        Gallery gallery = mosaic.findViewById(R.id.gallery);
        assertEquals(1, gallery.getSelectedItemPosition());
        assertEquals("Green", mosaic.getTitle());
    }

    @Test
    public void loginPageChecksTheUserAndThenShowsTheUsersPage() throws Exception {
        String xml = new String(Files.readAllBytes(hostFile("app.xml").toPath()), "UTF-8");
        // A second user entry is added after the page entry that ends in url="members.html". The
        // username guest already exists, as the error message shows.
        Files.write(hostFile("app.xml").toPath(), xml.replace("url=\"members.html\"/>", "url=\"members.html\"/><user login=\"staff\" password=\"c2VjcmV0\" url=\"tab1.html\"/>").getBytes("UTF-8"));
        WebViewActivity loginTab = Robolectric.buildActivity(WebViewActivity.class, tab(startApp(), "tab4.html")).setup().get();
        type(loginTab, R.id.usernameTextEdit, "guest");
        type(loginTab, R.id.passwordTextEdit, "wrong");
        click(loginTab, R.id.loginBtn);
        waitForDialog("Username exists, but specified password is incorrect.");
        // Until sign-in succeeds, the page shows only the login form and no web view.
        assertNull(loginTab.findViewById(R.id.web_view));

        type(loginTab, R.id.passwordTextEdit, "secret");
        click(loginTab, R.id.loginBtn);
        // After sign-in the tab loads members.html, the user is remembered, and the tab keeps that
        // URL on the next start without needing a reload.
        assertEquals(App.getFileURL("members.html"), loadedUrl(loginTab));
        assertEquals("guest", App.sessionUserLogin);
        assertFalse(MyAppTabActivity.needsContentReload);
        assertEquals(App.getFileURL("members.html"), tab(startApp(), "tab4.html").getStringExtra("url"));
    }

    @Test
    public void loginPageOffTheTabsReloadsTheTabsAfterSignIn() {
        WebViewActivity home = homePage();
        tapLink(home, App.getFileURL("tab4.html"));
        WebViewActivity login = next(WebViewActivity.class);
        type(login, R.id.usernameTextEdit, "guest");
        type(login, R.id.passwordTextEdit, "secret");
        click(login, R.id.loginBtn);

        // Signing in from a login page opened off the tabs marks the tab screen to reload its
        // content.
        assertTrue(MyAppTabActivity.needsContentReload);
    }

    @Test
    public void youTubeObjectsShowAsLinksToTheVideo() {
        tapLink(homePage(), App.getFileURL("video.html"));
        WebViewActivity video = next(WebViewActivity.class);

        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((android.webkit.WebView) video.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
        // The object embed is replaced by a link to the watch page with an image inside it.
        assertTrue(loaded.data.contains("<a href=\"http://www.youtube.com/watch?v=abc123XYZ\"><img"));
        assertFalse(loaded.data.contains("<object"));
    }
}
