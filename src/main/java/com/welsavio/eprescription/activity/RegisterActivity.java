/*
 * Posts the entered details to registerUser. A submit tap checks that no field is empty and then
 * sends handler message 100, which builds the JSON body from the fields and the radio group and
 * queues a Volley request. The response listener reads status and message through StatusModel and
 * shows the message in a dialog. A network error only hides the progress bar.
 */
package com.welsavio.eprescription.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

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
 * Creates an account: posts the entered details to registerUser and shows the server's message;
 * after a success, OK closes the screen so the new account can log in.
 */
public class RegisterActivity extends AppCompatActivity {
    EditText edtName, edtEmail, edtPhone, edtDob, edtAddress, edtPassword;
    RadioGroup radiogroup;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        edtName = findViewById(R.id.edtName);
        edtEmail = findViewById(R.id.edtEmail);
        edtPhone = findViewById(R.id.edtPhone);
        edtDob = findViewById(R.id.edtDob);
        edtAddress = findViewById(R.id.edtAddress);
        edtPassword = findViewById(R.id.edtPassword);
        radiogroup = findViewById(R.id.radiogroup);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.relSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty fields are rejected, as on the login screen.
                for (EditText field : new EditText[]{edtName, edtEmail, edtPhone, edtDob, edtAddress, edtPassword}) {
                    if (field.getText().toString().equals("")) {
                        // The toast names the field by its hint, through the enter_field format
                        // string.
                        Toast.makeText(RegisterActivity.this, getString(R.string.enter_field, field.getHint()), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                progressBar.setVisibility(View.VISIBLE);
                // The progress bar stays up until the response or error listener hides it.
                handler.sendEmptyMessage(100);
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 100 is the only message this handler acts on; any other is ignored.
            if (msg.what == 100) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("name", edtName.getText().toString());
                    jsonObject.put("email", edtEmail.getText().toString());
                    jsonObject.put("phoneNumber", edtPhone.getText().toString());
                    jsonObject.put("password", edtPassword.getText().toString());
                    jsonObject.put("dateOfBirth", edtDob.getText().toString());
                    jsonObject.put("address", edtAddress.getText().toString());
                    // Any checked id other than radioUser gives "Pharmacist", and this includes no
                    // choice at all, where the id is -1.
                    jsonObject.put("userType", radiogroup.getCheckedRadioButtonId() == R.id.radioUser ? "User" : "Pharmacist");
                } catch (JSONException e) {
                    // On a JSON error the request still goes out with whatever keys were already
                    // put.
                    e.printStackTrace();
                }
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                        Utils.base_url + "registerUser",
                        jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                progressBar.setVisibility(View.GONE);
                                // Left before the answer came: there is no window for a dialog
                                if (isFinishing()) {
                                    return;
                                }
                                // Gson maps the response's status and message into StatusModel.
                                final StatusModel model = new GsonBuilder()
                                        .create()
                                        .fromJson(response.toString(), StatusModel.class);
                                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                builder.setTitle(R.string.notifications);
                                builder.setMessage(model.getMessage());
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Only a "success" status closes the screen; otherwise the
                                        // form stays filled for another try.
                                        if (model.getStatus().equals("success")) {
                                            finish();
                                        }
                                    }
                                });
                                builder.show();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network or parse error only hides the progress bar; the user
                                // gets no message.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                // A timeout of 0, which HttpURLConnection treats as no limit, and a retry count of
                // -1, so the registration is posted once and never retried.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
                // Keeps Volley from serving this request from its cache.
                jsonObjectRequest.setShouldCache(false);
                Utils.getRequestQueue(RegisterActivity.this).add(jsonObjectRequest);
            }
        }
    };
}
