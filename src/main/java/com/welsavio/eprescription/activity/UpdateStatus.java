/*
 * Offers the statuses from the statuses array resource in a spinner. Submitting sends handler
 * message 100, which posts userId, loginToken, the prescription id and the chosen status text to
 * updatePrescriptionStatus. The server's message appears in a dialog, and OK closes the screen
 * only on success. A network error only hides the progress bar.
 */
package com.welsavio.eprescription.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.models.StatusModel;
import com.welsavio.eprescription.utils.Utils;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the assigned pharmacist set the status of the prescription in the "prescriptionId" extra,
 * starting on the "selectedStatus" extra.
 */
public class UpdateStatus extends AppCompatActivity {
    Spinner spinnerStatus;
    ProgressBar progressBar;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_status);
        sharedPreferences = getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);
        progressBar = findViewById(R.id.progressBar);
        spinnerStatus = findViewById(R.id.spinnerStatus);
        // The spinner entries are the strings of the statuses array resource, in resource order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.statuses, android.R.layout.simple_spinner_item);
        spinnerStatus.setAdapter(adapter);
        // getPosition gives -1 when the extra is missing or not in the list, and Math.max turns
        // that into 0. An unknown status therefore starts on the first entry.
        spinnerStatus.setSelection(Math.max(0, adapter.getPosition(getIntent().getStringExtra("selectedStatus"))));
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.relSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // No checks are needed, because the spinner always has a selection.
                handler.sendEmptyMessage(100);
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                JSONObject object = new JSONObject();
                try {
                    object.put("userId", sharedPreferences.getString(Utils.userId, ""));
                    object.put("loginToken", sharedPreferences.getString(Utils.loginToken, ""));
                    // Sent as given; a missing extra puts a null value for this key.
                    object.put("prescriptionId", getIntent().getStringExtra("prescriptionId"));
                    // Sends the entry's display text itself as the status value.
                    object.put("status", spinnerStatus.getSelectedItem().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Utils.base_url + "updatePrescriptionStatus", object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        // Left before the answer came: there is no window for a dialog
                        if (isFinishing()) {
                            return;
                        }
                        // Gson maps the response's status and message into StatusModel.
                        final StatusModel model = new GsonBuilder().create().fromJson(response.toString(), StatusModel.class);
                        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateStatus.this);
                        builder.setTitle(R.string.notifications);
                        builder.setMessage(model.getMessage());
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A failed update keeps the screen open so another status can be
                                // chosen.
                                if (model.getStatus().equals("success")) {
                                    finish();
                                }
                            }
                        });
                        builder.show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or parse error only hides the progress bar, with no message.
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // A timeout of 0, which HttpURLConnection treats as no limit, and a retry count of
                // -1, so the update is posted once and never retried.
                request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
                request.setShouldCache(false);
                Utils.getRequestQueue(UpdateStatus.this).add(request);
            }
        }
    };
}
