/*
 * Robolectric tests of prescription status changes and the patient's alerts tab. The helpers set
 * up data by posting straight to the backend through Harness.post, then work the screens.
 * prescription makes one and returns its id, openFirst opens a home's single row, menu opens the
 * detail's options popup, and waitForStatus polls a row's status text. The first test changes the
 * status through the pharmacist's UpdateStatus screen and checks it on the detail, both lists and
 * the patient's alerts. The second posts two updates directly and checks their order and the
 * empty-alerts label.
 */
package com.welsavio.eprescription;

import static com.welsavio.eprescription.Harness.account;
import static com.welsavio.eprescription.Harness.answerAndOk;
import static com.welsavio.eprescription.Harness.login;
import static com.welsavio.eprescription.Harness.next;
import static com.welsavio.eprescription.Harness.post;
import static com.welsavio.eprescription.Harness.rows;
import static com.welsavio.eprescription.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.welsavio.eprescription.activity.UpdateStatus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class StatusAlertsTest {
    @Before
    public void setUp() {
        Harness.startBackend();
    }

    /** A new prescription from the patient to the pharmacist; returns its id. */
    private String prescription(JSONObject patient, JSONObject pharmacist) throws Exception {
        // The body carries the patient's id and login token taken from the account JSON, plus the
        // pharmacist's id. No files are attached.
        post("addPrescription", new JSONObject().put("userId", patient.getString("userId"))
                .put("loginToken", patient.getString("loginToken")).put("pharmacistId", pharmacist.getString("userId"))
                .put("fullName", patient.getString("name")).put("mrn", "MRN1").put("healthCard", "HC-1"));
        // The patient object itself is posted as the request body, supplying its id and token.
        // Taking row 0 is right only because this new patient has exactly one prescription.
        return post("GetUserPrescriptions", patient).getJSONArray("prescriptionList").getJSONObject(0).getString("prescriptionId");
    }

    /** Opens the first row of the home's prescriptions tab. */
    private Activity openFirst(Activity home) {
        // The helper waits for exactly one row, so callers must have made a single prescription
        // for this account.
        waitFor(() -> rows(home, R.id.reccylPhrPrescript) == 1);
        ((RecyclerView) home.findViewById(R.id.reccylPhrPrescript)).getChildAt(0).findViewById(R.id.relMain).performClick();
        Activity detail = next(home);
        waitFor(() -> detail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        return detail;
    }

    private PopupMenu menu(Activity detail) {
        detail.findViewById(R.id.imgOption).performClick();
        // The options button shows a PopupMenu, and ShadowPopupMenu returns the one shown most
        // recently.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Waits until the home's only prescription row shows the status. */
    private static void waitForStatus(Activity home, String status) {
        // Both the single row and its status text are checked on every poll, so a row still
        // showing the old status does not end the wait.
        waitFor(() -> rows(home, R.id.reccylPhrPrescript) == 1 && ((TextView) ((RecyclerView) home.findViewById(R.id.reccylPhrPrescript))
                .getChildAt(0).findViewById(R.id.txtStatus)).getText().toString().equals(status));
    }

    @Test
    public void assignedPharmacistUpdatesTheStatusAndThePatientIsAlerted() throws Exception {
        JSONObject pharmacist = account("Sam Pharma", "Pharmacist");
        JSONObject patient = account("Sue Patient", "User");
        prescription(patient, pharmacist);

        Activity pharmaHome = login(pharmacist.getString("email"), "secret");
        Activity detail = openFirst(pharmaHome);
        PopupMenu options = menu(detail);
        Menu items = options.getMenu();
        // The assigned pharmacist must see two options, one of them updateStatus. The patient sees
        // only one, as checked further down.
        assertEquals(2, items.size());
        // The listener is called directly with the updateStatus item, just as a tap on that popup
        // item would call it.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(items.findItem(R.id.updateStatus));
        Activity update = next(detail);
        assertTrue(update instanceof UpdateStatus);
        Spinner statuses = update.findViewById(R.id.spinnerStatus);
        // A new prescription is preselected at Pending. setSelection(2) then picks the third
        // entry, which the answer below names Ready for pickup.
        assertEquals("Pending", statuses.getSelectedItem());
        statuses.setSelection(2);
        update.findViewById(R.id.relSubmit).performClick();
        assertEquals("Status updated to Ready for pickup.", answerAndOk(update));
        assertTrue(update.isFinishing());

        // The detail screen is paused and resumed, as happens when the finished update screen
        // returns to it. Its status button should then show the new value.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(detail);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(detail);
        TextView shown = detail.findViewById(R.id.btnStatus);
        waitFor(() -> shown.getText().toString().equals("Ready for pickup"));
        // The prescriptions tab is opened again so its row shows the updated status.
        pharmaHome.findViewById(R.id.lenPrecipt).performClick();
        waitForStatus(pharmaHome, "Ready for pickup");

        Activity home = login(patient.getString("email"), "secret");
        waitForStatus(home, "Ready for pickup");
        // On the patient's side the options menu holds one item, not the pharmacist's two.
        assertEquals(1, menu(openFirst(home)).getMenu().size());
        home.findViewById(R.id.lenAlerts).performClick();
        waitFor(() -> rows(home, R.id.recylAlerts) == 1);
        RecyclerView alerts = home.findViewById(R.id.recylAlerts);
        // Only the end of the alert text is checked.
        assertTrue(((TextView) alerts.getChildAt(0).findViewById(android.R.id.text1)).getText().toString()
                .endsWith("is now Ready for pickup."));
    }

    @Test
    public void alertsListNewestFirstAndAnEmptyLabelWhenNone() throws Exception {
        JSONObject pharmacist = account("Tim Pharma", "Pharmacist");
        JSONObject patient = account("Tia Patient", "User");
        String id = prescription(patient, pharmacist);
        // new JSONObject(pharmacist.toString()) copies the account, so adding prescriptionId and
        // status leaves the pharmacist object itself unchanged. Processing is posted first, then
        // Completed.
        post("updatePrescriptionStatus", new JSONObject(pharmacist.toString()).put("prescriptionId", id).put("status", "Processing"));
        post("updatePrescriptionStatus", new JSONObject(pharmacist.toString()).put("prescriptionId", id).put("status", "Completed"));

        Activity home = login(patient.getString("email"), "secret");
        home.findViewById(R.id.lenAlerts).performClick();
        // There must be two alerts, one per update. The newer Completed alert must be row 0 and
        // the older Processing alert row 1.
        waitFor(() -> rows(home, R.id.recylAlerts) == 2);
        RecyclerView alerts = home.findViewById(R.id.recylAlerts);
        assertTrue(((TextView) alerts.getChildAt(0).findViewById(android.R.id.text1)).getText().toString().endsWith("Completed."));
        assertTrue(((TextView) alerts.getChildAt(1).findViewById(android.R.id.text1)).getText().toString().endsWith("Processing."));
        // While alerts are listed, the no-data label must be hidden.
        assertEquals(View.GONE, home.findViewById(R.id.txtNodata).getVisibility());

        // A fresh account has no alerts. The wait ends only once the list is empty and the no-data
        // label is VISIBLE.
        Activity other = login(account("Ned None", "User").getString("email"), "secret");
        other.findViewById(R.id.lenAlerts).performClick();
        waitFor(() -> rows(other, R.id.recylAlerts) == 0 && other.findViewById(R.id.txtNodata).getVisibility() == View.VISIBLE);
    }
}
