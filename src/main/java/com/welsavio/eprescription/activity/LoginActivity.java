/*
 * Signs in a user or pharmacist through the backend's loginUser endpoint and sends them to the
 * matching home screen. onCreate starts Firebase and reads the app's version name, and init wires
 * up the views. initFirebase fetches the instance ID token in the background into device_token.
 * Submit runs setValidates, which, when email and password are both non-empty, shows the progress
 * bar and posts message 100 to the handler. The handler sends the credentials, device details,
 * time zone and chosen user type. On success the returned profile is saved to the preferences file
 * and a new task opens the right home screen; otherwise the server's message appears in a dialog.
 */
package com.welsavio.eprescription.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.models.RegisterModel;
import com.welsavio.eprescription.pharmestric.PharmisticHomeActivity;
import com.welsavio.eprescription.utils.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.GsonBuilder;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText edtEmail, edtPassword;
    ProgressBar progressBar;
    TextView txtPrivacy, txtRegister, txtForgot;
    RadioButton radioPharmacist, radioUser;
    RadioGroup radiogroup;
    /**
     * userType starts as "User" and changes only through the radio group listener. It reflects the
     * last change, not the buttons' state read at submit time. version stays null if the package
     * lookup fails.
     */
    String userType = "User", version;
    SharedPreferences sharedPreferences;
    /**
     * device_token stays "" until the Firebase token arrives, so a login sent earlier carries an
     * empty deviceToken.
     */
    final String[] device_token = {""};
    RelativeLayout relSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Firebase is started before init because init calls initFirebase, which uses
        // FirebaseInstanceId.
        FirebaseApp.initializeApp(this);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup fails, version stays null. JSONObject.put with a null value removes
            // the key, so "appversion" is then left out of the request body.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sharedPreferences = getSharedPreferences(Utils.sharedfilename, MODE_PRIVATE);
        init();
    }

    private void init() {
        progressBar = findViewById(R.id.progressBar);
        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        txtRegister = findViewById(R.id.txtRegister);
        txtPrivacy = findViewById(R.id.txtPrivacy);
        radioPharmacist = findViewById(R.id.radioPharmacist);
        radioUser = findViewById(R.id.radioUser);
        radiogroup = findViewById(R.id.radiogroup);
        relSubmit = findViewById(R.id.relSubmit);
        txtForgot = findViewById(R.id.txtForgot);
        setClicks();
        initFirebase();
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than radioUser maps to "Pharmacist".
                if (checkedId == R.id.radioUser) {
                    userType = "User";
                } else {
                    userType = "Pharmacist";
                }
            }
        });
    }

    private void setClicks() {
        relSubmit.setOnClickListener(clickListener);
        txtRegister.setOnClickListener(clickListener);
        txtPrivacy.setOnClickListener(clickListener);
        txtForgot.setOnClickListener(clickListener);
    }

    /**
     * The handler is created during construction on the main thread, so the request is built and
     * queued there; only what == 100 is acted on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                JSONObject jsonObject = new JSONObject();
                // The device's default zone is sent as its ID, for example "Europe/London", not as
                // an offset.
                TimeZone tz = TimeZone.getDefault();
                try {
                    jsonObject.put("email", edtEmail.getText().toString());
                    jsonObject.put("password", edtPassword.getText().toString());
                    jsonObject.put("deviceType", "android");
                    jsonObject.put("deviceToken", device_token[0]);
                    jsonObject.put("appversion", version);
                    jsonObject.put("timeZone", tz.getID());
                    jsonObject.put("userType", userType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                        Utils.base_url + "loginUser",
                        jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                final RegisterModel model = new GsonBuilder()
                                        .create()
                                        .fromJson(response.toString(), RegisterModel.class);
                                // Only the literal "success" counts as a login; any other status
                                // shows the server's message instead.
                                if (model.getStatus().equals("success")) {
                                    progressBar.setVisibility(View.GONE);
                                    String user_id = model.getData().getUserId();
                                    String name = model.getData().getName();
                                    String userImage = model.getData().getUserImage();
                                    String loginToken = model.getData().getLoginToken();
                                    String usertype = model.getData().getUserType();
                                    // Nine profile values are saved, and commit() writes them at
                                    // once, so the home screen can read them as soon as it starts.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString(Utils.userId, user_id);
                                    editor.putString(Utils.loginToken, loginToken);
                                    editor.putString(Utils.name, name);
                                    editor.putString(Utils.email, model.getData().getEmail());
                                    editor.putString(Utils.phone, model.getData().getPhoneNumber());
                                    editor.putString(Utils.userImage, userImage);
                                    editor.putString(Utils.userType, usertype);
                                    editor.putString(Utils.dateOfBirth, model.getData().getDateOfBirth());
                                    editor.putString(Utils.address, model.getData().getAddress());
                                    editor.commit();
                                    // The route uses the user type the server returns, not the
                                    // radio choice sent in the request.
                                    if (usertype.equals("Pharmacist")) {
                                        Log.e("userType", model.getData().getUserType());
                                        Intent intent = new Intent(LoginActivity.this, PharmisticHomeActivity.class);
                                        // "what" = "1" selects the home screen's first tab.
                                        intent.putExtra("what", "1");
                                        // Clearing the task removes the login screen, so Back from
                                        // the home screen leaves the app instead of returning
                                        // here.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);

                                    } else {
                                        Log.e("userType", model.getData().getUserType());
                                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                        intent.putExtra("what", "1");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    // Left before the answer came: there is no window for a dialog
                                    if (isFinishing()) {
                                        return;
                                    }
                                    // The dialog only dismisses itself, leaving the fields as
                                    // typed so the user can correct them.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                    builder.setTitle(R.string.notifications);
                                    builder.setMessage(model.getMessage());
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network failure shows nothing beyond hiding the progress bar;
                                // the user can submit again.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                // Retry count -1 makes the first failure final, and the 0 ms timeout is passed to
                // the HTTP stack unchanged. With caching off, every login reaches the server.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
                jsonObjectRequest.setShouldCache(false);
                RequestQueue queue = Utils.getRequestQueue(LoginActivity.this);
                queue.add(jsonObjectRequest);
            }
        }
    };

    void initFirebase() {
        // The listener is tied to this activity, so it is removed when the activity stops. A
        // failed fetch has no listener, so the token stays "".
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                device_token[0] = instanceIdResult.getToken();
            }
        });
    }

    //send data validation before calling backend
    private void setValidates() {
        // Only empty fields are rejected; the email's format is not checked.
        if (edtEmail.getText().toString().equals("")) {
            Toast.makeText(this, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
        } else if (edtPassword.getText().toString().equals("")) {
            Toast.makeText(this, R.string.enter_password, Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(100);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txtRegister:
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    break;
                case R.id.txtPrivacy:
                    // This WebView is an activity in this package that reads the "url" and "title"
                    // extras. The PDF address is appended unencoded to the Google Docs viewer
                    // prefix, so the viewer gets it as its url parameter.
                    Intent i = new Intent(LoginActivity.this, WebView.class);
                    String googleDocsUrl = "http://docs.google.com/viewer?url=";
                    String url = "http://privacy.example/public/privacy_policy.pdf";
                    i.putExtra("url", googleDocsUrl + url);
                    i.putExtra("title", "Privacy Policy");
                    startActivity(i);
                    break;
                case R.id.txtForgot:
                    Intent f=new Intent(LoginActivity.this,ForgetPasswordActivity.class);
                    startActivity(f);
                    break;
                case R.id.relSubmit:
                    // Validation runs first and sends the request only when both fields have text.
                    setValidates();
                    break;
            }
        }
    };
}
