package com.welsavio.eprescription.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The backend's address, the request queue the screens send through, the shared preference file
 * and the keys the screens save the signed-in profile under.
 */
public class Utils {
    /**
     * The backend: the stand-in server of stubs/backend on this machine.
     */
    public static final String base_url = "http://127.0.0.1:8089/api/";

    public static final String sharedfilename = "eprescription";
    public static final String userId = "userId";
    public static final String loginToken = "loginToken";
    public static final String name = "name";
    public static final String email = "email";
    public static final String phone = "phone";
    public static final String userImage = "userImage";
    public static final String userType = "userType";
    public static final String dateOfBirth = "dateOfBirth";
    public static final String address = "address";

    private static RequestQueue requestQueue;

    /**
     * The app's one Volley queue, made on first use: every screen sends through it, so no request
     * starts dispatcher threads of its own.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
