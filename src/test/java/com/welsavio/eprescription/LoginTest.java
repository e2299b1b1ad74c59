/*
 * Checks that the package's launch intent names LoginActivity, then starts that activity from the
 * same intent and taps submit with nothing typed. The latest toast must equal the
 * enter_valid_email string resource, read through getString, so the check follows the resource
 * text.
 */
package com.welsavio.eprescription;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.welsavio.eprescription.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void launcherOpensLoginAndEmptyEmailToasts() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welsavio.eprescription");
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        login.findViewById(R.id.relSubmit).performClick();
        assertEquals(login.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
    }
}
