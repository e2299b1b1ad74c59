/*
 * Robolectric tests of the two home screens' tabs. In the first test a pharmacist and a patient
 * are created and the patient sends two prescriptions through the add form: the first with a PNG
 * and a PDF attached, the second after a retry with an empty name. It then checks that both users'
 * lists hold two rows and that the pharmacist's detail screen shows the attachments. The second
 * test reads the profile tab for one account of each type and logs out. The form helper must run
 * before attach, which needs the open form.
 */
package com.welsavio.eprescription;

import static com.welsavio.eprescription.Harness.account;
import static com.welsavio.eprescription.Harness.answerAndOk;
import static com.welsavio.eprescription.Harness.login;
import static com.welsavio.eprescription.Harness.next;
import static com.welsavio.eprescription.Harness.rows;
import static com.welsavio.eprescription.Harness.type;
import static com.welsavio.eprescription.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsavio.eprescription.activity.AddPrescriptionActivity;
import com.welsavio.eprescription.activity.FullImage;
import com.welsavio.eprescription.activity.LoginActivity;
import com.welsavio.eprescription.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PatientTabsTest {
    @Before
    public void setUp() {
        Harness.startBackend();
    }

    @Test
    public void patientSendsTwoPrescriptionsWithFilesAndBothSidesListThem() throws Exception {
        // Both accounts are later logged into with "secret", so Harness.account must create them
        // with that password.
        JSONObject pharmacist = account("Fay Pharma", "Pharmacist");
        JSONObject patient = account("Al Patient", "User");
        Activity home = login(patient.getString("email"), "secret");

        Activity add = addPrescriptionForm(home, pharmacist.getString("name"));
        // Slot 1 gets a real PNG from the app's own resources, so it can be opened as an image
        // below. Slot 2 gets a short byte string named rx.pdf, and only its name and icon are
        // checked later.
        attach(add, R.id.txtFile1, Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_file.png")), "rx.png");
        attach(add, R.id.txtFile2, "%PDF-1.4 a scanned prescription".getBytes(), "rx.pdf");
        add.findViewById(R.id.relSubmit).performClick();
        assertEquals("Your prescription is sent.", answerAndOk(add));
        // A successful send closes the form.
        assertTrue(add.isFinishing());

        Activity second = addPrescriptionForm(home, pharmacist.getString("name"));
        // The full name the helper filled in is cleared, so submit must stop with a toast and
        // leave the progress bar hidden. The name is then typed back and the same form is
        // submitted again.
        type(second, R.id.edtFullName, "");
        second.findViewById(R.id.relSubmit).performClick();
        assertEquals("Please enter your full name", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, second.findViewById(R.id.progressBar).getVisibility());
        type(second, R.id.edtFullName, "Al Patient");
        second.findViewById(R.id.relSubmit).performClick();
        assertEquals("Your prescription is sent.", answerAndOk(second));

        // lenPrecipt switches the patient's home to the prescriptions tab. The list fills later,
        // so the row count is polled with waitFor instead of being read at once.
        home.findViewById(R.id.lenPrecipt).performClick();
        waitFor(() -> rows(home, R.id.reccylPhrPrescript) == 2);
        RecyclerView mine = home.findViewById(R.id.reccylPhrPrescript);
        // The row at index 1 is read. Both prescriptions should still be Pending, since nothing
        // has changed their status.
        assertEquals("Pending", ((TextView) mine.getChildAt(1).findViewById(R.id.txtStatus)).getText().toString());

        // No tab is clicked here, so the pharmacist's home must show the prescriptions list right
        // after login.
        Activity pharmaHome = login(pharmacist.getString("email"), "secret");
        waitFor(() -> rows(pharmaHome, R.id.reccylPhrPrescript) == 2);
        RecyclerView theirs = pharmaHome.findViewById(R.id.reccylPhrPrescript);
        // Row 0 must be the first prescription, the one with two files. The checks below expect
        // rx.pdf in slot 2 and no third file.
        theirs.getChildAt(0).findViewById(R.id.relMain).performClick();
        Activity detail = next(pharmaHome);
        // The checks below read views inside the scroll view, so they wait until it turns VISIBLE.
        waitFor(() -> detail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        // The greedy replaceAll(".*_", "") keeps only the text after the last underscore; for
        // example "x_2_rx.pdf" gives "rx.pdf". This drops whatever prefix the shown name carries.
        assertEquals("rx.pdf", ((TextView) detail.findViewById(R.id.txt_file2)).getText().toString().replaceAll(".*_", ""));
        // A .pdf attachment must be drawn with the ic_pdf resource; shadowOf reports the resource
        // id the drawable was created from.
        assertEquals(R.mipmap.ic_pdf, shadowOf(((ImageView) detail.findViewById(R.id.img_file2)).getDrawable()).getCreatedFromResId());
        // Only two files were attached, so the third file's row must be hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.rel_file3).getVisibility());
        detail.findViewById(R.id.rel_file1).performClick();
        Activity full = next(detail);
        assertTrue(full instanceof FullImage);
        // Only the ending "_1_rx.png" of the "file" extra is checked, which ties the opened image
        // to slot 1 and the picked name.
        assertTrue(full.getIntent().getStringExtra("file").endsWith("_1_rx.png"));
    }

    /** Opens the form from the floating button, fills it and chooses the pharmacist. */
    private Activity addPrescriptionForm(Activity home, String pharmacistName) {
        home.findViewById(R.id.floatinBtn).performClick();
        Activity add = next(home);
        assertTrue(add instanceof AddPrescriptionActivity);
        Spinner pharmacists = add.findViewById(R.id.spinnerPharmacist);
        // The pharmacist list arrives after the form opens. Until then getAdapter() returns null,
        // and the loop below would throw a NullPointerException on getCount().
        waitFor(() -> pharmacists.getAdapter() != null);
        // Every match calls setSelection, so if two pharmacists share a name the last one wins.
        // With no match the spinner keeps its default item.
        for (int i = 0; i < pharmacists.getAdapter().getCount(); i++) {
            if (pharmacists.getAdapter().getItem(i).equals(pharmacistName)) pharmacists.setSelection(i);
        }
        type(add, R.id.edtFullName, "Al Patient");
        type(add, R.id.edtAddress, "4 Elm St");
        type(add, R.id.edtDob, "1970-07-07");
        type(add, R.id.edtPhone, "555-0102");
        type(add, R.id.edtMrn, "MRN9");
        type(add, R.id.edtPickupTime, "Friday 5pm");
        return add;
    }

    /** Taps a file slot and answers the system's picker with a file. */
    private void attach(Activity add, int slot, byte[] bytes, String name) throws Exception {
        add.findViewById(slot).performClick();
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File file = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(file.toPath(), bytes);
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // After the result arrives, the slot's own text must show the picked file's name.
        assertEquals(name, ((TextView) add.findViewById(slot)).getText().toString());
    }

    @Test
    public void profileTabShowsTheAccountInBothHomesAndLogoutClearsIt() throws Exception {
        // The same checks run once for a patient and once for a pharmacist, because each home
        // screen has its own profile tab.
        for (String type : new String[]{"User", "Pharmacist"}) {
            JSONObject account = account("Prof " + type, type);
            Activity home = login(account.getString("email"), "secret");
            home.findViewById(R.id.lenProfile).performClick();
            // The profile views exist only after the tab has loaded. Waiting for the logout row
            // keeps the findViewById calls below from returning null.
            waitFor(() -> home.findViewById(R.id.relLogout) != null);
            assertEquals("Prof " + type, ((TextView) home.findViewById(R.id.txtName)).getText().toString());
            assertEquals(account.getString("email"), ((TextView) home.findViewById(R.id.txtEmail)).getText().toString());
            home.findViewById(R.id.relLogout).performClick();
            Activity login = next(home);
            assertTrue(login instanceof LoginActivity);
            // Logout must leave the whole preferences file named by Utils.sharedfilename empty,
            // not merely remove some of its keys.
            assertTrue(login.getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE).getAll().isEmpty());
        }
    }
}
