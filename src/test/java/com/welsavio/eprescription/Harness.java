package com.welsavio.eprescription;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.volley.NetworkDispatcher;
import com.squareup.picasso.PicassoProvider;
import com.welsavio.eprescription.activity.LoginActivity;
import com.welsavio.eprescription.utils.Utils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Starts the backend stand-in and drives the app's screens as a person would. */
final class Harness {
    private Harness() {
    }

    static void startBackend() {
        try {
            BackendServer.start();
        } catch (IOException alreadyListening) {
            // an earlier test of this JVM started it
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper, where Volley and the database deliver, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Posts to the backend stand-in as the app does. */
    static JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Utils.base_url + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A new account of the type ("User" or "Pharmacist"); its email is its name at example.test. */
    static JSONObject account(String name, String type) throws Exception {
        String email = name.replace(' ', '.') + System.nanoTime() + "@example.test";
        post("registerUser", new JSONObject().put("name", name).put("email", email).put("password", "secret")
                .put("userType", type).put("phoneNumber", "555-0100").put("dateOfBirth", "1980-01-01").put("address", "1 Main St"));
        return post("loginUser", new JSONObject().put("email", email).put("password", "secret")).getJSONObject("data");
    }

    static LoginActivity loginScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welsavio.eprescription");
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Logs in from the login screen and opens the home screen it starts. */
    static Activity login(String email, String password) {
        LoginActivity login = loginScreen();
        type(login, R.id.edtEmail, email);
        type(login, R.id.edtPassword, password);
        login.findViewById(R.id.relSubmit).performClick();
        waitFor(() -> login.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return next(login);
    }

    /** The rows a list of the screen shows now, laid out as on a screen. */
    static int rows(Activity activity, int id) {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(id);
        if (list == null || list.getAdapter() == null) return -1;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount();
    }

    /** Waits for the server's answer in a dialog, taps OK and returns the message. */
    static String answerAndOk(Activity screen) {
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The Volley network threads alive in this process. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts, as Android would, the activity that this one asked for last. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
