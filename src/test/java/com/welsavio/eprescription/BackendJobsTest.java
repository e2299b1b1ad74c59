/*
 * Drives the real login, forgot-password, prescription list, detail and full-image screens under
 * Robolectric against the local backend that Harness starts, and checks what the server's answers
 * put on screen. The server keeps its data for the whole JVM, so each test registers fresh
 * accounts with unique emails instead of relying on an empty store. Screens are worked through
 * Harness, which types, clicks, idles the main looper until a condition holds and starts the
 * activity a screen asked for. Dialog checks compare against the dialog shown before an action,
 * because Robolectric reports only the latest one.
 */
package com.welsavio.eprescription;

import static com.welsavio.eprescription.Harness.account;
import static com.welsavio.eprescription.Harness.login;
import static com.welsavio.eprescription.Harness.loginScreen;
import static com.welsavio.eprescription.Harness.next;
import static com.welsavio.eprescription.Harness.post;
import static com.welsavio.eprescription.Harness.type;
import static com.welsavio.eprescription.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsavio.eprescription.activity.DetailActivity;
import com.welsavio.eprescription.activity.FullImage;
import com.welsavio.eprescription.activity.HomeActivity;
import com.welsavio.eprescription.activity.LoginActivity;
import com.welsavio.eprescription.pharmestric.PharmisticHomeActivity;
import com.welsavio.eprescription.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Answers queued for the main thread appear only when Harness.waitFor idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    @Before
    public void setUp() {
        // Repeated calls leave an already listening server in place, so every test after the first
        // reuses it along with its data.
        Harness.startBackend();
    }

    @Test
    public void loginSavesTheProfileAndOpensTheHomeOfTheUserTypeTheServerReturns() throws Exception {
        // account registers and then logs in over HTTP itself. It returns the login's data object,
        // which carries userId and loginToken.
        JSONObject patient = account("Pat Smith", "User");
        Activity home = login(patient.getString("email"), "secret");
        assertTrue(home instanceof HomeActivity);
        // The login screen wrote the profile to this private file, and the home activity's context
        // reads the same file.
        SharedPreferences saved = home.getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);
        assertEquals("Pat Smith", saved.getString(Utils.name, ""));
        assertEquals(patient.getString("userId"), saved.getString(Utils.userId, ""));
        // the radio button stays on User: the server's type decides
        JSONObject pharmacist = account("Phil Chem", "Pharmacist");
        assertTrue(login(pharmacist.getString("email"), "secret") instanceof PharmisticHomeActivity);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        JSONObject patient = account("Wrong Pass", "User");
        LoginActivity login = loginScreen();
        type(login, R.id.edtEmail, patient.getString("email"));
        type(login, R.id.edtPassword, "not-it");
        login.findViewById(R.id.relSubmit).performClick();
        // A failed login answers with a dialog rather than a new screen, so waiting for any dialog
        // is enough here.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong email or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No activity was started, so the app stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordShowsTheServersAnswerForKnownAndUnknownEmails() throws Exception {
        String email = account("Forgetful", "User").getString("email");
        // Uses startsWith because the answer for a known email continues after the address.
        assertTrue(forgotPassword(email).startsWith("A reset link would be sent to " + email));
        assertEquals("No account uses this email.", forgotPassword("nobody@example.test"));
    }

    /**
     * Opens the forgot-password screen from the link on a fresh login screen, submits the email
     * and returns the text of the dialog that follows.
     */
    private String forgotPassword(String email) {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.txtForgot).performClick();
        Activity forgot = next(login);
        // Remembered so that the wait below ends only on a new dialog. On the second call, the
        // first call's dialog is still the latest one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(forgot, R.id.edtEmail, email);
        forgot.findViewById(R.id.relSubmit).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aListAskedWithAReplacedLoginTokenShowsTheServersMessage() throws Exception {
        JSONObject pharmacist = account("Old Session", "Pharmacist");
        Activity home = login(pharmacist.getString("email"), "secret");
        // a login elsewhere replaces this one's token
        post("loginUser", new JSONObject().put("email", pharmacist.getString("email")).put("password", "secret"));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Opening the prescriptions tab sends the list request with the stale token still saved on
        // the device.
        home.findViewById(R.id.lenPrecipt).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("Your session has expired. Please log in again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // the answer comes after the list has left the screen: no dialog then
        FragmentManager tabs = ((FragmentActivity) home).getSupportFragmentManager();
        home.findViewById(R.id.lenPrecipt).performClick();
        // Runs the tab switch now, so the list fragment's view and its progress bar exist before
        // the lookup below.
        tabs.executePendingTransactions();
        // Kept as a reference because it stays readable after its fragment leaves the screen. It
        // turning GONE marks that the list's answer was handled.
        View spinner = home.findViewById(R.id.progressBar);
        // Switching to the chat tab before the answer arrives removes the list fragment while its
        // request is still pending.
        home.findViewById(R.id.lenChat).performClick();
        tabs.executePendingTransactions();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> spinner.getVisibility() == View.GONE);
        // The latest dialog is still the one from before the answer, so an answer for a list that
        // is no longer on screen shows nothing.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pharmacistListsWhatWasSentToThemAndOpensItsDetailAndImage() throws Exception {
        JSONObject patient = account("Paula Patient", "User");
        JSONObject pharmacist = account("Pete Pharma", "Pharmacist");
        Activity home = login(pharmacist.getString("email"), "secret");
        // A new pharmacist has no prescriptions, so the empty-list text shows. Waiting for it also
        // lets the first list request finish before threads are counted.
        waitFor(() -> home.findViewById(R.id.txtNodata).getVisibility() == View.VISIBLE);
        // The number of Volley network threads after login. The same count at the end shows that
        // the later screens made no new queue.
        long threads = Harness.volleyThreads();

        // A real image from the app's resources, read relative to the module directory. It is sent
        // Base64-encoded as the only attached file.
        String image = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_file.png")));
        // Posted straight to the server with the patient's own userId and loginToken. healthCard
        // is left empty for the check further down.
        post("addPrescription", new JSONObject().put("userId", patient.getString("userId"))
                .put("loginToken", patient.getString("loginToken")).put("pharmacistId", pharmacist.getString("userId"))
                .put("fullName", "Paula Patient").put("address", "2 High St").put("dob", "1990-02-03")
                .put("phoneNumber", "555-0101").put("mrn", "MRN7").put("healthCard", "").put("pickupTime", "10:00")
                .put("extraInfo", "generic is fine")
                .put("files", new JSONArray().put(new JSONObject().put("name", "scan.png").put("data", image))));
        // Opening the tab again requests the list, which now holds this one prescription.
        home.findViewById(R.id.lenPrecipt).performClick();
        waitFor(() -> Harness.rows(home, R.id.reccylPhrPrescript) == 1);
        RecyclerView list = home.findViewById(R.id.reccylPhrPrescript);
        assertEquals(View.GONE, home.findViewById(R.id.txtNodata).getVisibility());
        // A newly added prescription starts as Pending.
        assertEquals("Pending", ((TextView) list.getChildAt(0).findViewById(R.id.txtStatus)).getText().toString());

        list.getChildAt(0).findViewById(R.id.relMain).performClick();
        Activity detail = next(home);
        assertTrue(detail instanceof DetailActivity);
        // The menu is tapped while the detail request is still pending. The test goes on only if
        // the screen still finishes loading.
        detail.findViewById(R.id.imgOption).performClick(); // before the detail has loaded
        // The scroll view turns visible once the detail answer is shown.
        waitFor(() -> detail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals("Paula Patient", ((TextView) detail.findViewById(R.id.txtFullname)).getText().toString());
        // The empty health card is displayed as None.
        assertEquals("None", ((TextView) detail.findViewById(R.id.txtHealthCard)).getText().toString());
        // Only one file was sent, so the row for the second slot is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.rel_file2).getVisibility());

        detail.findViewById(R.id.rel_file1).performClick();
        Activity full = next(detail);
        assertTrue(full instanceof FullImage);
        // The full-image screen receives a URL under base_url's files path. The file name is a
        // number, then the slot index 1, then the uploaded name.
        assertTrue(full.getIntent().getStringExtra("file").matches(Utils.base_url + "files/\\d+_1_scan.png"));
        // the list and the detail send through the queue the login made
        assertEquals(threads, Harness.volleyThreads());
    }
}
