/*
 * Hosts the home screen's four-tab bar and swaps each tab's fragment into one frame. onCreate
 * reads the "what" extra, looks up the views, then calls setFragment, which styles the tab bar and
 * loads the first fragment without a back-stack entry. Later tab taps restyle the bar through the
 * static setData and replace the fragment with a back-stack entry. The floating button opens
 * AddPrescriptionActivity. The tab views, resources, context and preferences live in static fields
 * so setData can run without an instance, which requires onCreate to have run first.
 */
package com.welsavio.eprescription.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welsavio.eprescription.Chatting.RecentChatFragment;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.fragments.AlertsFragment;
import com.welsavio.eprescription.fragments.PrescriptFragment;
import com.welsavio.eprescription.fragments.ProfileFragment;
import com.welsavio.eprescription.utils.Utils;

public class HomeActivity extends AppCompatActivity {
    /**
     * These fields are static so the static setData can reach them. Each onCreate overwrites them
     * with the newest instance's views, and they are still null if setData runs before any
     * onCreate.
     */
    private static ImageView imgPrecipt, imgChat, imgAlerts, imgProfile;
    static LinearLayout lenPrecipt, lenChat, lenAlerts, lenProfile;
    private static TextView txtPrecipt, txtChat, txtAlerts, txtProfile;
    ImageView floatinBtn;
    private static Resources mResources;
    static Context context;
    /**
     * onCreate replaces this with the "what" extra; "1" to "4" choose the starting tab.
     */
    String what = "";
    static SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the first layout pass already has no
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);
        // The statics are filled before init and setFragment, which use them.
        mResources = getResources();
        context = this;
        sharedPreferences = getSharedPreferences(Utils.sharedfilename, MODE_PRIVATE);
        what = getIntent().getStringExtra("what");
        init();
        // This must come after init, because setData styles the views that init looks up.
        setFragment(what);
    }

    private void init() {
        lenPrecipt = findViewById(R.id.lenPrecipt);
        lenChat = findViewById(R.id.lenChat);
        lenAlerts = findViewById(R.id.lenAlerts);
        lenProfile = findViewById(R.id.lenProfile);
        imgPrecipt = findViewById(R.id.imgPrecipt);
        imgChat = findViewById(R.id.imgChat);
        imgAlerts = findViewById(R.id.imgAlerts);
        imgProfile = findViewById(R.id.imgProfile);
        floatinBtn = findViewById(R.id.floatinBtn);
        txtPrecipt = findViewById(R.id.txtPrecipt);
        txtChat = findViewById(R.id.txtChat);
        txtAlerts = findViewById(R.id.txtAlerts);
        txtProfile = findViewById(R.id.txtProfile);

        lenPrecipt.setOnClickListener(clickListener);
        lenChat.setOnClickListener(clickListener);
        lenAlerts.setOnClickListener(clickListener);
        lenProfile.setOnClickListener(clickListener);
        floatinBtn.setOnClickListener(clickListener);
    }

    /**
     * The first tab uses loadFirstFragment, which skips the back stack, so Back from it leaves the
     * activity instead of emptying the frame.
     */
    private void setFragment(String what) {
        // A value outside "1" to "4" matches no case, leaving the frame empty and the tab bar as
        // the layout draws it.
        switch (what) {
            case "1":
                setData(what);
                loadFirstFragment(new PrescriptFragment());
                break;
            case "2":
                setData(what);
                loadFirstFragment(new RecentChatFragment());
                break;
            case "3":
                setData(what);
                loadFirstFragment(new AlertsFragment());
                break;
            case "4":
                setData(what);
                loadFirstFragment(new ProfileFragment());
                break;
        }
    }

    /**
     * Styles the bar for one selected tab: that tab gets its "_s" icon and text colour #0093B8,
     * and the other three get plain icons and #252931. The backgrounds are the same in every case,
     * with the first tab always on the round background, so only the icons and text colours show
     * the selection. Any other value changes nothing. Example: "3" gives ic_alert_s and blue text
     * on the alerts tab only.
     */
    public static void setData(String what) {
        switch (what) {
            case "1":
                lenPrecipt.setBackgroundResource(R.drawable.home_round_bg);
                lenChat.setBackgroundResource(R.color.white);
                lenAlerts.setBackgroundResource(R.color.white);
                lenProfile.setBackgroundResource(R.color.white);
                imgPrecipt.setImageResource(R.mipmap.ic_file_s);
                imgChat.setImageResource(R.mipmap.ic_chat);
                imgAlerts.setImageResource(R.mipmap.ic_alert);
                imgProfile.setImageResource(R.mipmap.ic_profile);
                txtPrecipt.setTextColor(Color.parseColor("#0093B8"));
                txtChat.setTextColor(Color.parseColor("#252931"));
                txtAlerts.setTextColor(Color.parseColor("#252931"));
                txtProfile.setTextColor(Color.parseColor("#252931"));
                break;
            case "2":
                lenPrecipt.setBackgroundResource(R.drawable.home_round_bg);
                lenChat.setBackgroundResource(R.color.white);
                lenAlerts.setBackgroundResource(R.color.white);
                lenProfile.setBackgroundResource(R.color.white);
                imgPrecipt.setImageResource(R.mipmap.ic_file);
                imgChat.setImageResource(R.mipmap.ic_chat_s);
                imgAlerts.setImageResource(R.mipmap.ic_alert);
                imgProfile.setImageResource(R.mipmap.ic_profile);
                txtPrecipt.setTextColor(Color.parseColor("#252931"));
                txtChat.setTextColor(Color.parseColor("#0093B8"));
                txtAlerts.setTextColor(Color.parseColor("#252931"));
                txtProfile.setTextColor(Color.parseColor("#252931"));
                break;
            case "3":
                lenPrecipt.setBackgroundResource(R.drawable.home_round_bg);
                lenChat.setBackgroundResource(R.color.white);
                lenAlerts.setBackgroundResource(R.color.white);
                lenProfile.setBackgroundResource(R.color.white);
                imgPrecipt.setImageResource(R.mipmap.ic_file);
                imgChat.setImageResource(R.mipmap.ic_chat);
                imgAlerts.setImageResource(R.mipmap.ic_alert_s);
                imgProfile.setImageResource(R.mipmap.ic_profile);
                txtPrecipt.setTextColor(Color.parseColor("#252931"));
                txtChat.setTextColor(Color.parseColor("#252931"));
                txtAlerts.setTextColor(Color.parseColor("#0093B8"));
                txtProfile.setTextColor(Color.parseColor("#252931"));
                break;
            case "4":
                lenPrecipt.setBackgroundResource(R.drawable.home_round_bg);
                lenChat.setBackgroundResource(R.color.white);
                lenAlerts.setBackgroundResource(R.color.white);
                lenProfile.setBackgroundResource(R.color.white);
                imgPrecipt.setImageResource(R.mipmap.ic_file);
                imgChat.setImageResource(R.mipmap.ic_chat);
                imgAlerts.setImageResource(R.mipmap.ic_alert);
                imgProfile.setImageResource(R.mipmap.ic_profile_s);
                txtPrecipt.setTextColor(Color.parseColor("#252931"));
                txtChat.setTextColor(Color.parseColor("#252931"));
                txtAlerts.setTextColor(Color.parseColor("#252931"));
                txtProfile.setTextColor(Color.parseColor("#0093B8"));
                break;
        }
    }

    /**
     * Each tab tap builds a new fragment and adds a back-stack entry, even when that tab is
     * already shown.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lenPrecipt:
                    setData("1");
                    loadFragment(new PrescriptFragment());
                    break;
                case R.id.lenChat:
                    setData("2");
                    loadFragment(new RecentChatFragment());
                    break;
                case R.id.lenAlerts:
                    setData("3");
                    loadFragment(new AlertsFragment());
                    break;
                case R.id.lenProfile:
                    setData("4");
                    loadFragment(new ProfileFragment());
                    break;
                case R.id.floatinBtn:
                    // The prescription screen opens on top of this one, so returning from it shows
                    // the home screen unchanged.
                    Intent intent = new Intent(HomeActivity.this, AddPrescriptionActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    //Replaces the fragment in the frame layout, adding it to the back stack
    private void loadFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frameLayout, fragment);
        // The entry has no name, and each tap adds one, so Back undoes tab switches one at a time.
        ft.addToBackStack(null);
        ft.commit();
    }

    //Replaces the fragment in the frame layout without adding it to the back stack
    private void loadFirstFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frameLayout, fragment);
        // commit() queues the transaction, which runs on a later main-loop pass rather than at
        // once.
        ft.commit();
    }

}
