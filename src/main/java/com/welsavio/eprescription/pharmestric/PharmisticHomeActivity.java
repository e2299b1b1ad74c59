/*
 * Hosts the pharmacist's home screen: a bottom bar of three tabs above one frame layout that shows
 * the chosen tab's fragment. onCreate reads the "what" extra and passes it to setFragment, which
 * highlights that tab and shows its first fragment without a back-stack entry. Later taps go
 * through clickListener, which highlights the tab and replaces the fragment with a back-stack
 * entry. The bar's views are kept in static fields so that setData can restyle the bar from
 * outside, as PharmaHomeFragment does when it resumes.
 */
package com.welsavio.eprescription.pharmestric;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welsavio.eprescription.Chatting.RecentChatFragment;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.fragments.ProfileFragment;
import com.welsavio.eprescription.pharmestric.phrfragment.PharmaHomeFragment;
import com.welsavio.eprescription.utils.Utils;

public class PharmisticHomeActivity extends AppCompatActivity {

    /**
     * Tab key from the launching intent: "1", "2" or "3". Any other value loads no fragment and
     * marks no tab.
     */
    String what = "";
    /**
     * These static fields are set in onCreate. Each new instance overwrites them, so they refer to
     * the most recently created activity.
     */
    static private Resources mResources;
    static Context context;
    static SharedPreferences sharedPreferences;

    /**
     * These are static so that the static setData can reach them. They stay null until init runs,
     * so setData must not be called before then.
     */
    static LinearLayout lenChat, lenPrecipt, lenProfile;
    private static ImageView imgChat, imgPrecipt, imgProfile;
    private static TextView txtChat, txtPrecipt, txtProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmistic_home);
        mResources = getResources();
        context = this;
        sharedPreferences = getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);
        // A missing extra yields null, and setFragment's switch on a null String throws
        // NullPointerException.
        what = getIntent().getStringExtra("what");

        // init must run first, because setFragment calls setData, which dereferences the views
        // that init finds.
        init();

        setFragment(what);
    }

    private void init() {

        lenPrecipt = findViewById(R.id.lenPrecipt);
        lenChat = findViewById(R.id.lenChat);
        lenProfile = findViewById(R.id.lenProfile);


        imgPrecipt = findViewById(R.id.imgPrecipt);
        imgChat = findViewById(R.id.imgChat);
        imgProfile = findViewById(R.id.imgProfile);

        txtPrecipt = findViewById(R.id.txtPrecipt);
        txtChat = findViewById(R.id.txtChat);
        txtProfile = findViewById(R.id.txtProfile);


        lenPrecipt.setOnClickListener(clickListener);
        lenChat.setOnClickListener(clickListener);
        lenProfile.setOnClickListener(clickListener);


    }

    /**
     * Created as a field initializer, so it already exists when init attaches it to the three
     * tabs. Each tap marks the tab and shows a new fragment instance, pushing the previous one
     * onto the back stack.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.lenPrecipt:
                    setData("1");
                    loadFragment(new PharmaHomeFragment());
                    break;
                case R.id.lenChat:
                    setData("2");
                    loadFragment(new RecentChatFragment());
                    break;
                case R.id.lenProfile:
                    setData("3");
                    loadFragment(new ProfileFragment());
                    break;

            }

        }
    };

    private void setFragment(String what) {

        switch (what) {

            case "1":

                setData("1");
                loadFirstFragment(new PharmaHomeFragment());
                break;
            case "2":
                setData("2");
                loadFirstFragment(new RecentChatFragment());
                break;
            case "3":
                setData("3");
                loadFirstFragment(new ProfileFragment());
                break;

        }

    }


    /**
     * Restyles the bar for a tab key. The chosen tab gets its selected icon and the accent text
     * color, and the other two get the plain icon and the other text color. An unknown key changes
     * nothing. It reads the static views, so it acts on the views of the last activity that ran
     * init.
     */
    public static void setData(String what) {

        switch (what) {


            case "1":

                lenPrecipt.setBackgroundResource(R.drawable.home_round_bg);
                lenChat.setBackgroundResource(R.color.white);
                lenProfile.setBackgroundResource(R.color.white);

                imgPrecipt.setImageResource(R.mipmap.ic_file_s);
                imgChat.setImageResource(R.mipmap.ic_chat);
                imgProfile.setImageResource(R.mipmap.ic_profile);

                txtPrecipt.setTextColor(Color.parseColor("#0093B8"));
                txtChat.setTextColor(Color.parseColor("#252931"));
                txtProfile.setTextColor(Color.parseColor("#252931"));


                break;
            case "2":
                lenPrecipt.setBackgroundResource(R.drawable.home_round_bg);
                lenChat.setBackgroundResource(R.color.white);
                lenProfile.setBackgroundResource(R.color.white);

                imgPrecipt.setImageResource(R.mipmap.ic_file);
                imgChat.setImageResource(R.mipmap.ic_chat_s);
                imgProfile.setImageResource(R.mipmap.ic_profile);

                txtPrecipt.setTextColor(Color.parseColor("#252931"));
                txtChat.setTextColor(Color.parseColor("#0093B8"));
                txtProfile.setTextColor(Color.parseColor("#252931"));

                break;

            case "3":

                lenPrecipt.setBackgroundResource(R.drawable.home_round_bg);
                lenChat.setBackgroundResource(R.color.white);
                lenProfile.setBackgroundResource(R.color.white);

                imgPrecipt.setImageResource(R.mipmap.ic_file);
                imgChat.setImageResource(R.mipmap.ic_chat);
                imgProfile.setImageResource(R.mipmap.ic_profile_s);

                txtPrecipt.setTextColor(Color.parseColor("#252931"));
                txtChat.setTextColor(Color.parseColor("#252931"));
                txtProfile.setTextColor(Color.parseColor("#0093B8"));
                break;


        }


    }


    /**
     * Replaces the frame's content and records the change on the back stack, so Back returns to
     * the previous tab's fragment. PharmaHomeFragment re-marks its own tab in onResume when it
     * comes back.
     */
    private void loadFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.frameLayout, fragment);

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Does the same replacement without a back-stack entry, for the first fragment. Back from it
     * is then left to the activity rather than popping to an empty frame.
     */
    private void loadFirstFragment(Fragment fragment) {


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, fragment);

        fragmentTransaction.commit();
    }


}
