/*
 * Fetches the patient's alerts from getAlerts each time the tab resumes and shows them in a list.
 * onCreateView inflates the layout and keeps its views. onResume tells HomeActivity the tab number
 * and sends handler message 100, which posts userId and loginToken through Volley. A "success"
 * answer replaces the list adapter with one over the returned array and toggles the no-data text.
 * Any other status shows the server's message in a dialog, and a network error only hides the
 * progress bar.
 */
package com.welsavio.eprescription.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.activity.HomeActivity;
import com.welsavio.eprescription.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The patient's tab 3: their alerts from getAlerts, newest first, each with its text and date.
 */
public class AlertsFragment extends Fragment {
    View view;
    SharedPreferences sharedPreferences;
    RecyclerView recylAlerts;
    TextView txtNodata;
    ProgressBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_alerts, container, false);
        sharedPreferences = getContext().getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);
        recylAlerts = view.findViewById(R.id.recylAlerts);
        recylAlerts.setLayoutManager(new LinearLayoutManager(getContext()));
        txtNodata = view.findViewById(R.id.txtNodata);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes "3" to HomeActivity each time this tab comes to the front.
        HomeActivity.setData("3");
        progressBar.setVisibility(View.VISIBLE);
        // Reloading on every resume means the list is refreshed on each return to the tab, not
        // only on the first show.
        handler.sendEmptyMessage(100);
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
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Utils.base_url + "getAlerts", object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        // Reads status straight from the JSON rather than through StatusModel.
                        if (response.optString("status").equals("success")) {
                            JSONArray alerts = response.optJSONArray("data");
                            // A new adapter over the new array replaces the old list on each load.
                            recylAlerts.setAdapter(new AlertsAdapter(alerts));
                            // The no-data text shows only for an empty array.
                            txtNodata.setVisibility(alerts.length() > 0 ? View.GONE : View.VISIBLE);
                        } else if (isAdded()) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.notifications)
                                    .setMessage(response.optString("message"))
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // A timeout of 0, which HttpURLConnection treats as no limit, and a retry count of
                // -1, so the request is posted once and never retried.
                request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
                request.setShouldCache(false);
                // Keeps Volley from serving the alerts from its cache, so every resume asks the
                // server again.
                Utils.getRequestQueue(getContext()).add(request);
            }
        }
    };

    /**
     * Keeps the server's array as it came and reads each alert only when its row is bound, so rows
     * follow the array's order.
     */
    static class AlertsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final JSONArray alerts;

        AlertsAdapter(JSONArray alerts) {
            this.alerts = alerts;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The platform two-line item: text1 holds the message and text2 the date.
            View item = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough to wrap the row.
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // optString gives "" for a missing message or date, so such a row shows a blank line.
            JSONObject alert = alerts.optJSONObject(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(alert.optString("message"));
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(alert.optString("date"));
        }

        @Override
        public int getItemCount() {
            return alerts.length();
        }
    }
}
