/*
 * Sends a password-reset request for the typed email address and reports the server's reply. A tap
 * on the submit area checks that the field is not empty, shows the progress bar and posts message
 * 100 to the handler. The handler builds the JSON body and queues a Volley POST to the
 * forgetPassword endpoint. Gson parses the reply into a StatusModel, and either status shows a
 * dialog whose OK button closes the screen. A network error only hides the progress bar, and the
 * back image closes the screen at once.
 */
package com.welsavio.eprescription.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.models.StatusModel;
import com.welsavio.eprescription.utils.Utils;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends AppCompatActivity {
    EditText edtEmail;
    ProgressBar progressBar;
    RelativeLayout relSubmit;
    ImageView imgBack;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        sharedPreferences = getSharedPreferences(Utils.sharedfilename, MODE_PRIVATE);
        init();
    }

    private void init() {
        progressBar = findViewById(R.id.progressBar);
        relSubmit = findViewById(R.id.relSubmit);
        edtEmail = findViewById(R.id.edtEmail);
        imgBack = findViewById(R.id.imgBack);
        relSubmit.setOnClickListener(clickListener);
        imgBack.setOnClickListener(clickListener);
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may read the EditText and touch views. Only what == 100 does
     * anything; any other message falls through.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The body is {"email": text}, with the field's text sent exactly as typed and
                    // not trimmed.
                    jsonObject.put("email", edtEmail.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                        Utils.base_url + "forgetPassword",
                        jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Left before the answer came: there is no window for a dialog
                                if (isFinishing()) {
                                    return;
                                }
                                // Gson maps the reply's JSON onto StatusModel, whose status and
                                // message drive the dialog below.
                                final StatusModel model = new GsonBuilder()
                                        .create()
                                        .fromJson(response.toString(), StatusModel.class);
                                // Status is compared with the literal "success"; any other value
                                // takes the else branch.
                                if (model.getStatus().equals("success")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                                    builder.setTitle(R.string.notifications);
                                    builder.setMessage(model.getMessage());
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Closing after OK returns the user to the screen that
                                            // opened this one, usually the login screen.
                                            finish();
                                        }
                                    });
                                    builder.show();
                                } else {
                                    // The progress bar is hidden here before the dialog is shown.
                                    progressBar.setVisibility(View.GONE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                                    builder.setTitle(R.string.notifications);
                                    builder.setMessage(model.getMessage());
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed request gives no message; the screen stays open, so the
                                // user can tap submit again.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                // A retry count of -1 means the first failure is final, because Volley counts one
                // retry before checking it against the limit (1 > -1). The 0 ms timeout is passed
                // to the HTTP stack unchanged.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
                // Caching is off, so each submit reaches the server instead of reading a stored
                // reply.
                jsonObjectRequest.setShouldCache(false);
                // The queue comes from Utils and is shared with the other screens that send
                // requests.
                RequestQueue queue = Utils.getRequestQueue(ForgetPasswordActivity.this);
                queue.add(jsonObjectRequest);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.relSubmit:
                    // Only an empty field is rejected; any non-empty text, spaces included, is
                    // sent.
                    if (edtEmail.getText().toString().equals("")) {
                        Toast.makeText(ForgetPasswordActivity.this, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        // 100 is the what code the handler checks; any other code would be
                        // ignored.
                        handler.sendEmptyMessage(100);
                    }
                    break;
                case R.id.imgBack:
                    finish();
                    break;
            }
        }
    };
}
