/*
 * Loads the signed-in user's prescriptions from the server and lists them, with a progress bar
 * while loading and a no-data label for an empty result. Each onResume finds the views, shows the
 * progress bar and posts message 100 to handler. The handler POSTs the stored user id and login
 * token to Utils.base_url plus endpoint() through Volley. A success reply fills the list through
 * PhrPrescriptAdapter; other statuses show the server's message, and a network error only hides
 * the progress bar.
 */
package com.welsavio.eprescription.pharmestric.phrfragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.models.PrescriptModels;
import com.welsavio.eprescription.pharmestric.PharmisticHomeActivity;
import com.welsavio.eprescription.pharmestric.phradapter.PhrPrescriptAdapter;
import com.welsavio.eprescription.utils.Utils;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class PharmaHomeFragment extends Fragment {
    Context context;
    View view;

    SharedPreferences sharedPreferences;
    ProgressBar progressBar;
    RecyclerView reccylPhrPrescript;
    TextView txtNodata;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This only inflates the layout; the views are looked up in init, which runs on each
        // resume.
        view = inflater.inflate(R.layout.fragment_pharma, container, false);
        context=view.getContext();
        sharedPreferences=getContext().getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running init here refetches the list every time the fragment returns to the foreground,
        // for example after Back from DetailActivity.
        init();
        markTab();

    }

    protected void markTab() {
        // Marks tab "1" in the pharmacist's bottom bar. PharmisticHomeActivity.init must have run
        // first, because setData uses its static views.
        PharmisticHomeActivity.setData("1");
    }

    // The endpoint that lists the signed-in user's prescriptions.
    protected String endpoint() {
        return "GetPharPrescriptions";
    }

    private void init() {

        progressBar=view.findViewById(R.id.progressBar);
        reccylPhrPrescript = view.findViewById(R.id.reccylPhrPrescript);
        txtNodata=view.findViewById(R.id.txtNodata);
        progressBar.setVisibility(View.VISIBLE);
        // The message is posted rather than handled inline, so the request is built after onResume
        // returns.
        handler.sendEmptyMessage(100);




    }
    /**
     * Created without a Looper, so it runs on the looper of the thread that constructs the
     * fragment. A what value of 100 is the only message it handles; any other is ignored.
     */
    Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 100:
                    JSONObject jsonObject=new JSONObject();
                    try {
                        // Missing preferences are sent as empty strings rather than left out of
                        // the body.
                        jsonObject.put("userId",sharedPreferences.getString(Utils.userId,""));
                        jsonObject.put("loginToken",sharedPreferences.getString(Utils.loginToken,""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, Utils.base_url + endpoint(), jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("prescResponse",response.toString());
                            // Gson maps the reply onto PrescriptModels. getStatus must be non-null
                            // for the equals check below.
                            PrescriptModels prescriptModels = new GsonBuilder().create().fromJson(response.toString(), PrescriptModels.class);

                            if (prescriptModels.getStatus().equals("success")) {
                                progressBar.setVisibility(View.GONE);

                                // The layout manager and adapter are set again on every successful
                                // load, so the list is replaced rather than appended to.
                                GridLayoutManager verticalLayoutmanager
                                        = new GridLayoutManager(context, 1, RecyclerView.VERTICAL, false);
                                reccylPhrPrescript.setLayoutManager(verticalLayoutmanager);
                                reccylPhrPrescript.setItemAnimator(new DefaultItemAnimator());

                                PhrPrescriptAdapter prescriptAdapter=new PhrPrescriptAdapter(context,prescriptModels.getPrescriptionList());
                                reccylPhrPrescript.setAdapter(prescriptAdapter);

                                // For example, an empty prescription list leaves the list view
                                // empty and shows txtNodata.
                                if(prescriptModels.getPrescriptionList().size()>0)
                                {
                                    txtNodata.setVisibility(View.GONE);
                                }
                                else
                                {
                                    txtNodata.setVisibility(View.VISIBLE);
                                }


                            } else {
                                progressBar.setVisibility(View.GONE);

                                // For a non-success status, the server's message is shown in a
                                // dialog and the list is left as it was; once this fragment has
                                // left its screen there is no window for the dialog.
                                if (!isAdded()) {
                                    return;
                                }
                                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                                builder.setTitle(R.string.notifications);
                                builder.setMessage(prescriptModels.getMessage());
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                });
                                builder.show();

                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request leaves the list and the no-data label as they were.
                            progressBar.setVisibility(View.GONE);


                        }
                    });
                    // No retries: Volley retries only while the attempt count stays at or below
                    // the maximum, and after the first failure the count of 1 is already above -1.
                    // The timeout argument is 0 ms, with a backoff multiplier of 1.
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
                    // The reply is not cached, so each resume fetches fresh data from the server.
                    jsonObjectRequest.setShouldCache(false);
                    Utils.getRequestQueue(context).add(jsonObjectRequest);
                    break;
            }
        }
    };

}
