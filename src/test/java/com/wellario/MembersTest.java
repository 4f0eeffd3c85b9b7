/*
 * Drives the member features end to end under Robolectric. Each test reaches a screen from the
 * home web view, types into its fields and clicks, then checks three things: the dialog text, the
 * session user held by MBFXContext, and what the server recorded. The helpers share the common
 * path. loginPage reaches LoginActivity through the member.html link, signInAnn installs a session
 * user without a server round-trip, and pressOk dismisses a result dialog. Tests that stop the
 * server restart it in a finally block so later tests find it answering.
 */
package com.wellario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellario.mbfx.ForgotPasswordActivity;
import com.wellario.mbfx.LoginActivity;
import com.wellario.mbfx.MBFXContext;
import com.wellario.mbfx.PhotoUploader;
import com.wellario.mbfx.RegisterActivity;
import com.wellario.mbfx.User;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.WebViewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class MembersTest extends AppTestBase {

    /**
     * The login screen is only reachable through the member.html link, so the test opens that page
     * and takes the activity it starts.
     */
    private static LoginActivity loginPage() {
        tapLink(homePage(), App.getFileURL("member.html"));
        return next(LoginActivity.class);
    }

    /**
     * Only userid and username are set, which is enough for pages that look the member up by id.
     */
    private static void signInAnn() {
        User ann = new User();
        ann.userid = memberId;
        ann.username = "ann";
        MBFXContext.setSessionUser(ann);
    }

    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts its handlers to the main looper, so draining it here lets the activity
        // finish and set its result before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightLoginSignsTheMemberInAndIsBroughtBackAtTheNextStart() throws Exception {
        LoginActivity login = loginPage();
        type(login, R.id.mbfx_username_textedit, "ann");
        type(login, R.id.mbfx_password_textedit, "pw1");
        click(login, R.id.mbfx_login_button);
        pressOk(waitForDialog("Logged in successfully!"));

        // A successful login closes the login screen with RESULT_OK and leaves the server's id for
        // ann as the session user.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(memberId, MBFXContext.getSessionUser().userid);

        // The bytes the login wrote are saved and written back after invalidateSession, so the
        // restart can bring ann back only from this file and not from anything left in memory.
        File context = new File(App.filesDirPath, "mbfxcontext.js");
        byte[] saved = Files.readAllBytes(context.toPath());
        MBFXContext.invalidateSession();
        Files.write(context.toPath(), saved);
        startApp();
        assertEquals("ann", MBFXContext.getSessionUser().username);
    }

    @Test
    public void wrongLoginShowsTheServersMessage() {
        LoginActivity login = loginPage();
        type(login, R.id.mbfx_username_textedit, "ann");
        type(login, R.id.mbfx_password_textedit, "nope");
        click(login, R.id.mbfx_login_button);
        waitForDialog("Wrong username or password.");
        // A rejected login must leave no session behind.
        assertFalse(MBFXContext.isSessionValid());
    }

    @Test
    public void silentServerShowsTheTimeoutMessage() throws Exception {
        LoginActivity login = loginPage();
        // Stopping the server before the request means the login gets no answer and has to report
        // the timeout instead of a server message.
        server.stop();
        try {
            type(login, R.id.mbfx_username_textedit, "ann");
            click(login, R.id.mbfx_login_button);
            waitForDialog("Server is NOT responding.");
        } finally {
            startServer();
        }
    }

    @Test
    public void forgotPasswordShowsTheServersReply() {
        click(loginPage(), R.id.mbfx_forgot_password_button);
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        type(forgot, R.id.mbfx_get_password_textedit, "ann@example.com");
        click(forgot, R.id.mbfx_get_password_button);
        TextView reply = forgot.findViewById(R.id.mbfx_get_password_response_label);
        // The reply arrives after the request returns, so the label is polled until it holds the
        // server's text.
        waitFor("the reply", () -> reply.getText().toString().equals("Your password has been sent to ann@example.com."));
    }

    @Test
    public void registeredUserIsSignedIn() {
        LoginActivity login = loginPage();
        click(login, R.id.mbfx_register_button);
        // The register screen is started for a result, so the test builds it from the captured
        // intent itself and later passes its result back to the login screen.
        Intent registerIntent = nextIntent();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
        type(register, R.id.mbfx_register_usr_textedit, "bob");
        type(register, R.id.mbfx_register_pass_textedit, "pw2");
        type(register, R.id.mbfx_register_email_textedit, "bob@example.com");
        type(register, R.id.mbfx_register_fname_textedit, "Bob");
        type(register, R.id.mbfx_register_lname_textedit, "Ray");
        click(register, R.id.mbfx_reg_button);
        pressOk(waitForDialog("Registered successfully!"));

        // This delivers the registration result as the system would; the login screen then takes
        // the new member as the session user and closes.
        shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("Bob", MBFXContext.getSessionUser().firstName);
        // The session id has to match the id the server gave bob, which shows the registration
        // reply was read rather than rebuilt locally.
        assertEquals(server.findMember("username", "bob").id, MBFXContext.getSessionUser().userid);
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLoginPostsOnlyAProfileThatSignedIn() {
        LoginActivity login = loginPage();
        // With no Facebook profile set, the first press must create no session and post nothing
        // for fb7.
        click(login, R.id.mbfx_facebook_login_button);
        assertFalse(MBFXContext.getFacebook().isSessionValid());
        assertNull(server.findMember("fbid", "fb7"));

        // Setting a profile lets the second press sign in, after which the profile is posted and
        // the server creates a member with fbid fb7.
        App.facebook.setProfile("{\"id\":\"fb7\",\"first_name\":\"Cy\",\"last_name\":\"Doe\"}");
        click(login, R.id.mbfx_facebook_login_button);
        pressOk(waitForDialog("Logged in successfully!"));
        assertEquals("Cy", MBFXContext.getSessionUser().firstName);
        assertEquals(server.findMember("fbid", "fb7").id, MBFXContext.getSessionUser().userid);
    }

    @Test
    public void photoUploaderPostsThePickedPicture() throws Exception {
        signInAnn();
        tapLink(homePage(), App.getFileURL("upload.html"));
        PhotoUploader uploader = next(PhotoUploader.class);
        // The upload page passes the target URL with the session member's id appended as userid.
        assertEquals("http://members.example/member/upload?userid=" + memberId, uploader.getIntent().getStringExtra("targetURL"));

        byte[] photo = Files.readAllBytes(hostFile("photo2.png").toPath());
        // The picked content URI is backed by the photo's bytes, so the uploader reads the real
        // file through its content resolver.
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(uploader.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        uploader.onContextItemSelected(new RoboMenuItem(R.id.library_menu));
        // The library menu item starts a picker for a result; answering that request with the URI
        // acts as the user's choice.
        shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        click(uploader, R.id.uploadBtn);

        waitForDialog("Image Uploaded Successfully!");
        // The newest upload the server holds must match the picked photo byte for byte.
        assertArrayEquals(photo, server.getUploads().get(server.getUploads().size() - 1));
    }

    @Test
    public void photoUploaderSaysWhatIsMissing() {
        // An intent without a targetURL extra leaves the uploader no address, which it must report
        // before any progress dialog appears.
        PhotoUploader noAddress = Robolectric.buildActivity(PhotoUploader.class, new Intent()).setup().get();
        click(noAddress, R.id.uploadBtn);
        waitForDialog("This page has no address to upload the image to.");
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));

        signInAnn();
        tapLink(homePage(), App.getFileURL("upload.html"));
        // The address is present this time but no image has been picked, so a different message is
        // expected.
        click(next(PhotoUploader.class), R.id.uploadBtn);
        waitForDialog("Please choose an image first.");
    }

    @Test
    public void dynamicPageNeedsASessionThenShowsTheMembersData() {
        WebViewActivity home = homePage();
        tapLink(home, App.getFileURL("welcome.html"));
        // Without a session the welcome page stops at the log-in prompt.
        waitForDialog("Please Log In first.");

        signInAnn();
        tapLink(home, App.getFileURL("welcome.html"));
        // The page is filled in with the member's data and handed to the next activity as raw
        // HTML.
        String html = nextIntent().getStringExtra("rawHTML");
        assertTrue(html, html.contains("<h1>Hello Ann Lee</h1>"));
        assertTrue(html.contains("signed in as ann; we write to ann@example.com."));

        String dee = server.addMember("dee", "pw3", "dee@example.com", "Dee", "Fox").id;
        // A json parameter naming another member's profile URL makes the page show that member
        // instead of the session user.
        tapLink(home, App.getFileURL("welcome.html") + "?json=" + Uri.encode("http://members.example/member/profile?userid=" + dee));
        assertTrue(nextIntent().getStringExtra("rawHTML").contains("<h1>Hello Dee Fox</h1>"));
    }

    @Test
    public void dynamicPageShowsWithSyncDisabled() {
        // Sync is turned off before the home page opens, so the page comes from the bundled
        // content.
        App.syncDisabled = true;
        WebViewActivity home = homePage();
        signInAnn();
        tapLink(home, App.getFileURL("welcome.html"));
        assertTrue(nextIntent().getStringExtra("rawHTML").contains("<h1>Hello Ann Lee</h1>"));
    }

    @Test
    public void logoutLinkEndsTheSession() {
        signInAnn();
        WebViewActivity home = homePage();
        // The logout link scheme ends the session without loading a page.
        tapLink(home, "mbfx-logout://");

        waitForDialog("Successful!");
        assertFalse(MBFXContext.isSessionValid());
        assertFalse(new File(App.filesDirPath, "mbfxcontext.js").exists());
        // After logout the web view reloads exactly once so the page reflects the signed-out
        // state.
        assertEquals(1, shadowOf((WebView) home.findViewById(R.id.web_view)).getReloadInvocations());
    }
}
