/*
 * Collects a patient's details and up to three attachments, then posts them to the addPrescription
 * endpoint. On start, a handler message loads the pharmacist list into a spinner. Position 0 of
 * that spinner is a prompt, so spinner position p maps to pharmacists entry p - 1. Each of the
 * three file labels starts the system picker with its slot number as the request code.
 * onActivityResult uses that code to write the file's name and base64 bytes into the same index of
 * files and txtFiles. Submitting checks the required fields, then sends message 200, which builds
 * the request from the fields and every non-null slot.
 */
package com.welsavio.eprescription.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.models.Pharmacist;
import com.welsavio.eprescription.models.StatusModel;
import com.welsavio.eprescription.utils.Utils;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Sends a new prescription to a pharmacist chosen from getPharmacists, with up to three files
 * picked with the system's file picker.
 */
public class AddPrescriptionActivity extends AppCompatActivity {
    EditText edtFullName, edtAddress, edtDob, edtPhone, edtMrn, edtHealthCard, edtPickupTime, edtExtraInfo;
    Spinner spinnerPharmacist;
    /**
     * The three file labels. Index i here matches files[i] and request code i.
     */
    TextView[] txtFiles;
    ProgressBar progressBar;
    SharedPreferences sharedPreferences;
    /**
     * Pharmacists in the order the server listed them, one behind the spinner entries because of
     * the prompt at position 0.
     */
    ArrayList<Pharmacist> pharmacists = new ArrayList<>();
    /**
     * The picked files, by slot: each {name, data} with the bytes in base64, or null.
     */
    JSONObject[] files = new JSONObject[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_prescription);
        sharedPreferences = getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);
        edtFullName = findViewById(R.id.edtFullName);
        edtAddress = findViewById(R.id.edtAddress);
        edtDob = findViewById(R.id.edtDob);
        edtPhone = findViewById(R.id.edtPhone);
        edtMrn = findViewById(R.id.edtMrn);
        edtHealthCard = findViewById(R.id.edtHealthCard);
        edtPickupTime = findViewById(R.id.edtPickupTime);
        edtExtraInfo = findViewById(R.id.edtExtraInfo);
        spinnerPharmacist = findViewById(R.id.spinnerPharmacist);
        progressBar = findViewById(R.id.progressBar);
        txtFiles = new TextView[]{findViewById(R.id.txtFile1), findViewById(R.id.txtFile2), findViewById(R.id.txtFile3)};
        for (int i = 0; i < 3; i++) {
            // The slot is copied to a final local so the listener can capture it, and it becomes
            // the request code that onActivityResult reads back.
            final int slot = i;
            txtFiles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf", "application/msword",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"});
                    startActivityForResult(intent, slot);
                }
            });
        }
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.relSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Health card and extra info are left out of this list, so they may be empty; the
                // first empty required field stops the submit with its own hint in the message.
                for (EditText field : new EditText[]{edtFullName, edtAddress, edtDob, edtPhone, edtMrn, edtPickupTime}) {
                    if (field.getText().toString().equals("")) {
                        Toast.makeText(AddPrescriptionActivity.this, getString(R.string.enter_field, field.getHint()), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Position 0 is the "choose a pharmacist" prompt.
                if (spinnerPharmacist.getSelectedItemPosition() < 1) {
                    Toast.makeText(AddPrescriptionActivity.this, R.string.choose_pharmacist, Toast.LENGTH_SHORT).show();
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                // The progress bar is shown here and hidden in the response or error listener of
                // message 200.
                handler.sendEmptyMessage(200);
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        // Loads the pharmacists once per activity creation, so the spinner holds only the prompt
        // until the answer arrives.
        handler.sendEmptyMessage(100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no URI, leaves the slot and its label as they were.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // Falls back to the last URI segment when the provider gives no display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // try-with-resources closes the stream on both success and failure.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop. For example, a 20000-byte
            // file arrives as 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Picking again for the same slot replaces the earlier file. NO_WRAP keeps the base64
            // on one line, about four characters for every three bytes, so a 3000-byte file
            // becomes 4000 characters.
            files[requestCode] = new JSONObject()
                    .put("name", name)
                    .put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            txtFiles[requestCode].setText(name);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Message 100 loads the pharmacists; message 200 sends the prescription.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both messages carry the stored userId and loginToken, with "" when none is saved.
            JSONObject object = new JSONObject();
            try {
                object.put("userId", sharedPreferences.getString(Utils.userId, ""));
                object.put("loginToken", sharedPreferences.getString(Utils.loginToken, ""));
                if (msg.what == 200) {
                    // Maps the spinner position to the list: position 2 selects
                    // pharmacists.get(1). The submit check has already ruled out position 0.
                    object.put("pharmacistId", pharmacists.get(spinnerPharmacist.getSelectedItemPosition() - 1).getPharmacistId());
                    object.put("fullName", edtFullName.getText().toString());
                    object.put("address", edtAddress.getText().toString());
                    object.put("dob", edtDob.getText().toString());
                    object.put("phoneNumber", edtPhone.getText().toString());
                    object.put("mrn", edtMrn.getText().toString());
                    object.put("healthCard", edtHealthCard.getText().toString());
                    object.put("pickupTime", edtPickupTime.getText().toString());
                    object.put("extraInfo", edtExtraInfo.getText().toString());
                    JSONArray attached = new JSONArray();
                    // Empty slots are skipped. Filling only slots 0 and 2 sends two entries, in
                    // slot order.
                    for (JSONObject file : files) {
                        if (file != null) {
                            attached.put(file);
                        }
                    }
                    object.put("files", attached);
                }
            } catch (JSONException e) {
                // On a JSON error the request is still sent with whatever keys were put before it.
                e.printStackTrace();
            }
            // Any message other than 100 posts to addPrescription.
            String endpoint = msg.what == 100 ? "getPharmacists" : "addPrescription";
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Utils.base_url + endpoint, object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressBar.setVisibility(View.GONE);
                    final StatusModel model = new GsonBuilder().create().fromJson(response.toString(), StatusModel.class);
                    // A successful load rebuilds the spinner from the prompt and the server's
                    // names, and shows no dialog. Each success adds to pharmacists and does not
                    // clear it first.
                    if (endpoint.equals("getPharmacists") && model.getStatus().equals("success")) {
                        ArrayList<String> names = new ArrayList<>();
                        names.add(getString(R.string.choose_pharmacist));
                        JSONArray data = response.optJSONArray("data");
                        // optString returns "" for a missing id or name.
                        for (int i = 0; i < data.length(); i++) {
                            Pharmacist pharmacist = new Pharmacist();
                            pharmacist.setPharmacistId(data.optJSONObject(i).optString("pharmacistId"));
                            pharmacist.setPharmacistName(data.optJSONObject(i).optString("pharmacistName"));
                            pharmacists.add(pharmacist);
                            names.add(pharmacist.getPharmacistName());
                        }
                        spinnerPharmacist.setAdapter(new ArrayAdapter<>(AddPrescriptionActivity.this, android.R.layout.simple_spinner_item, names));
                        return;
                    }
                    // Left before the answer came: there is no window for a dialog
                    if (isFinishing()) {
                        return;
                    }
                    // Reached by a failed pharmacist load and by every addPrescription answer, and
                    // shows the server's message.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddPrescriptionActivity.this);
                    builder.setTitle(R.string.notifications);
                    builder.setMessage(model.getMessage());
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The screen closes only after a successful add. A failure keeps the
                            // form and its picked files for another try.
                            if (endpoint.equals("addPrescription") && model.getStatus().equals("success")) {
                                finish();
                            }
                        }
                    });
                    builder.show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or parse error only hides the progress bar; no message is shown.
                    progressBar.setVisibility(View.GONE);
                }
            });
            // A timeout of 0, which HttpURLConnection treats as no limit, and a retry count of -1,
            // so the request is sent once and never retried.
            request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
            // Keeps Volley from answering this request from its cache.
            request.setShouldCache(false);
            Utils.getRequestQueue(AddPrescriptionActivity.this).add(request);
        }
    };
}
