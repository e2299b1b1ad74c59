/*
 * Robolectric tests of the login screen's links. The register link is driven through the whole
 * form for a patient and for a pharmacist, and the privacy link must open the policy in a web
 * viewer. The register helper reaches the form from a fresh login screen, fills every field, picks
 * the account-type radio button and taps submit. It then hands back the form, which may still be
 * open, so each caller can check the dialog text, a toast, or whether the form finished.
 */
package com.welsavio.eprescription;

import static com.welsavio.eprescription.Harness.answerAndOk;
import static com.welsavio.eprescription.Harness.login;
import static com.welsavio.eprescription.Harness.loginScreen;
import static com.welsavio.eprescription.Harness.next;
import static com.welsavio.eprescription.Harness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.welsavio.eprescription.activity.HomeActivity;
import com.welsavio.eprescription.activity.RegisterActivity;
import com.welsavio.eprescription.pharmestric.PharmisticHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenLinksTest {
    @Before
    public void setUp() {
        Harness.startBackend();
    }

    @Test
    public void registeredUserAndPharmacistCanLogInAndATakenEmailIsRefused() {
        // System.nanoTime makes the address new on each run, so this first registration is not
        // refused as a taken email. The same address is reused at the end on purpose to get that
        // refusal.
        String patient = "reg.user" + System.nanoTime() + "@example.test";
        Activity register = register("Rita Reg", patient, R.id.radioUser);
        // A successful registration closes the form, so isFinishing must be true. In the refused
        // case below it stays open.
        assertEquals("Your account is created. You can log in now.", answerAndOk(register));
        assertTrue(register.isFinishing());
        // The password is the one the register helper typed. A User account must land on
        // HomeActivity, while a Pharmacist account lands on PharmisticHomeActivity.
        assertTrue(login(patient, "secret") instanceof HomeActivity);

        String pharmacist = "reg.pharma" + System.nanoTime() + "@example.test";
        assertEquals("Your account is created. You can log in now.", answerAndOk(register("Ray Rx", pharmacist, R.id.radioPharmacist)));
        assertTrue(login(pharmacist, "secret") instanceof PharmisticHomeActivity);

        // Registering the patient's address a second time must give the taken-email message and
        // leave the form open.
        Activity again = register("Rita Again", patient, R.id.radioUser);
        assertEquals("This email is already registered.", answerAndOk(again));
        assertTrue(!again.isFinishing());
    }

    @Test
    public void anEmptyFieldToastsAndPostsNothing() {
        // The name is left empty while every other field is filled, so the toast must ask for the
        // name. The progress bar staying GONE shows that no request was started.
        Activity register = register("", "empty" + System.nanoTime() + "@example.test", R.id.radioUser);
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, register.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void privacyLinkOpensThePolicyInTheViewer() {
        Activity login = loginScreen();
        login.findViewById(R.id.txtPrivacy).performClick();
        Activity policy = next(login);
        assertEquals("Privacy Policy", ((TextView) policy.findViewById(R.id.txtTitle)).getText().toString());
        android.webkit.WebView web = policy.findViewById(R.id.webView);
        // The PDF address is passed inside the viewer's url parameter, so the WebView loads the
        // viewer page and not the raw file.
        assertEquals("http://docs.google.com/viewer?url=http://privacy.example/public/privacy_policy.pdf",
                shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Name and email come from the caller; every other field gets a fixed value, and the password
     * is "secret", which the login calls above rely on. The method returns right after the submit
     * click without waiting for any answer.
     */
    private Activity register(String name, String email, int type) {
        Activity login = loginScreen();
        login.findViewById(R.id.txtRegister).performClick();
        Activity register = next(login);
        assertTrue(register instanceof RegisterActivity);
        type(register, R.id.edtName, name);
        type(register, R.id.edtEmail, email);
        type(register, R.id.edtPhone, "555-0199");
        type(register, R.id.edtDob, "1975-05-05");
        type(register, R.id.edtAddress, "3 Low Rd");
        type(register, R.id.edtPassword, "secret");
        // Here type is the int parameter holding the radio button's view id (R.id.radioUser or
        // R.id.radioPharmacist), not the statically imported Harness.type method used just above.
        register.findViewById(type).performClick();
        register.findViewById(R.id.relSubmit).performClick();
        return register;
    }
}
