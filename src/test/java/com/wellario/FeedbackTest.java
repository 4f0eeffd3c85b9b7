/*
 * Tests the feedback form, the location picker it uses, and the member profile form built on the
 * same activity. Helpers reach the form's rows by index, unwrap the chooser the form sends mail
 * through, and feed results to the pickers that a row's button starts. One test fills every kind
 * of row and checks the mail it produces; the profile test reads and writes the member kept by the
 * local server.
 */
package com.wellario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellario.feedback.FeedbackActivity;
import com.wellario.feedback.MapsActivity;
import com.wellario.feedback.PickerView;
import com.wellario.mbfx.MBFXContext;
import com.wellario.mbfx.User;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.WebViewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class FeedbackTest extends AppTestBase {

    private static FeedbackActivity feedbackTab() {
        // Opens the form as the second tab's content, the way the tab screen starts it.
        return Robolectric.buildActivity(FeedbackActivity.class, tab(startApp(), "tab2.html")).setup().get();
    }

    private static PickerView row(FeedbackActivity form, int index) {
        // The rows follow one other child at index 0 of the form's layout, so row 0 is child 1.
        return (PickerView) ((LinearLayout) form.findViewById(R.id.feedbackLL)).getChildAt(index + 1);
    }

    private static Intent mailOf(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The form sends mail through a chooser, and the mail itself is the chooser's
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The picker that the row's button started answers as the picked app would. */
    private static void answer(FeedbackActivity form, Intent data) {
        // Answers the last activity the form started for a result, with RESULT_OK and the given
        // data.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's OK handler posted before the test checks the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requiredFieldIsCheckedThenTheFormIsMailed() {
        tapLink(homePage(), App.getFileURL("tab2.html"));
        FeedbackActivity form = next(FeedbackActivity.class);
        Button submit = form.findViewById(R.id.submitBtn);
        assertEquals("Send", submit.getText().toString());
        assertNotNull(((ImageView) form.findViewById(R.id.feedbackLogo)).getDrawable());
        // With the required name row empty, submitting only shows an alert and starts nothing.
        submit.performClick();
        waitForDialog("Name field cannot be empty.");
        assertNull(shadowOf(form).getNextStartedActivity());

        row(form, 0).ev.setText("Ann");
        row(form, 1).ev.setText("ann@example.com");
        submit.performClick();
        // Once the rows are filled, the form starts the mail chooser. The recipient comes from the
        // sample app's settings, and the body lists each row as label, colon and value, one per
        // line.
        Intent mail = mailOf(shadowOf(form).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("owner@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Name: Ann\nE-mail: ann@example.com\n"));
        waitForDialog("Thank you for your feedback!");
    }

    @Test
    public void eachPickerFillsItsRow() throws Exception {
        byte[] photo = Files.readAllBytes(hostFile("photo1.png").toPath());
        FeedbackActivity form = feedbackTab();
        // The name row is filled so that the final submit passes the required check.
        row(form, 0).ev.setText("Ann");

        row(form, 2).btn.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 4, 1);
        pressOk(date);
        assertEquals("2026-1-5", row(form, 2).ev.getText().toString());

        row(form, 3).btn.performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours and minutes are padded to two digits, so 9 and 5 show as 09:05.
        time.updateTime(9, 5);
        pressOk(time);
        assertEquals("09:05", row(form, 3).ev.getText().toString());

        row(form, 4).btn.performClick();
        // The location picker answers with an address under data plus the coordinates. The row
        // shows the address, and the mail later adds the coordinates in parentheses.
        answer(form, new Intent().putExtra("data", "1 Pike St").putExtra("latitude", 47.6).putExtra("longitude", -122.3));
        assertEquals("1 Pike St", row(form, 4).ev.getText().toString());

        row(form, 5).btn.performClick();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content URI is backed by the photo's bytes so that the form can decode it
        // into its preview.
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        answer(form, new Intent().setData(picked));
        assertNotNull(row(form, 5).imgView.getDrawable());
        row(form, 6).btn.performClick();
        Intent capture = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A camera app writes the picture to the file named by EXTRA_OUTPUT and returns no data,
        // so the test writes the photo there and answers with null.
        Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
        answer(form, null);
        assertNotNull(row(form, 6).imgView.getDrawable());

        row(form, 7).btn.performClick();
        // Item 1, the list dialog's second choice, sets the row to Fair.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Fair", row(form, 7).ev.getText().toString());

        form.findViewById(R.id.submitBtn).performClick();
        Intent mail = mailOf(shadowOf(form).getNextStartedActivity());
        // Two pictures make the mail a SEND_MULTIPLE with both URIs as streams, the gallery pick
        // first and then the camera's file.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> pictures = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(picked, row(form, 6).imageUri), pictures);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Where: 1 Pike St (47.6, -122.3)\nPhoto: picture attached\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Rating: Fair\n"));
    }

    @Test
    public void locationPickerReturnsTheAddressOfThePosition() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6);
        here.setLongitude(-122.3);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);
        // The GPS fix and this place lie within the geocoder's 0.01-degree match, so the picker
        // opens with the place's address lines joined by a comma; the second place is too far to
        // match.
        DeviceGeocoder.addPlace("Pike Place", 47.6001, -122.3001, "1 Pike St", "Seattle");
        DeviceGeocoder.addPlace("Space Needle", 47.6205, -122.3493, "400 Broad St", "Seattle");
        MapsActivity picker = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertEquals("1 Pike St, Seattle", ((EditText) picker.findViewById(R.id.addressET)).getText().toString());

        EditText search = picker.findViewById(R.id.addressET);
        search.setText("Space Needle");
        // Enter looks up the typed name; the button then returns that name as data, with the found
        // place's coordinates.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        picker.findViewById(R.id.mapViewBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Space Needle", result.getStringExtra("data"));
        assertEquals(47.6205, result.getDoubleExtra("latitude", 0), 1e-6);
    }

    @Test
    public void profileFormStartsFilledAndPostsTheChanges() {
        // A session user carrying the server's member id, so the form can fetch that member's
        // profile.
        User ann = new User();
        ann.userid = memberId;
        ann.username = "ann";
        MBFXContext.setSessionUser(ann);
        WebViewActivity home = homePage();
        WebView webView = home.findViewById(R.id.web_view);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, App.getFileURL("profile.html"));
        // The profile is fetched off the UI thread, so the form opens only when that thread runs again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // next polls the looper until the background fetch ends and the form is started.
        FeedbackActivity profile = next(FeedbackActivity.class);
        // Rows 0, 1 and 2 hold the first name, last name and e-mail, filled from the server.
        assertEquals("Ann", row(profile, 0).ev.getText().toString());
        assertEquals("ann@example.com", row(profile, 2).ev.getText().toString());

        row(profile, 1).ev.setText("Park");
        profile.findViewById(R.id.submitBtn).performClick();
        waitForDialog("Profile saved.");
        // The server's copy now has the new last name, so the form posted the change.
        assertEquals("Park", server.findMember("username", "ann").lastName);
    }
}
