/*
 * Shows the signed-in user's conversations, read from the Realtime Database node "userchats", with
 * a search box that narrows them by the other party's name. onCreateView inflates the layout and
 * calls init. init finds the views, wires the search box, shows the progress bar and calls
 * getalluser. getalluser attaches a child listener that only logs and a value listener that passes
 * the whole node to setData on every change. setData rebuilds the list and adapter each time and
 * reapplies the current search text. onDestroyView removes both listeners, so updates arrive only
 * while the view exists.
 */
package com.welsavio.eprescription.Chatting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsavio.eprescription.Chatting.Adapter.RecentChatAdapter;
import com.welsavio.eprescription.Chatting.Pojo.RecentChatBean;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.activity.HomeActivity;
import com.welsavio.eprescription.pharmestric.PharmisticHomeActivity;
import com.welsavio.eprescription.utils.Utils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;

public class RecentChatFragment extends Fragment {

    Context context;
    String TAG="RecentChats";
    View view;
    SharedPreferences sharedPreferences;

    RelativeLayout rel_main;
    TextView txt_no_data;
    ProgressBar progress_bar;
    EditText edt_search;
    RecyclerView recylChat;
    DatabaseReference databaseReference;
    Query mQuery;
    ValueEventListener valueEventListener;
    RecentChatAdapter chatAdapter;
    ArrayList<RecentChatBean> recentchatList;

    FirebaseFirestore firebaseFirestore;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_chat,container,false);
        context=view.getContext();
        // These preferences supply the user id used to pick conversations and the user type
        // checked in onResume.
        sharedPreferences=getContext().getSharedPreferences(Utils.sharedfilename,context.MODE_PRIVATE);

        init();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored type of "User" sends "2" to HomeActivity's static setData; any other type sends
        // it to PharmisticHomeActivity.
        if (sharedPreferences.getString(Utils.userType,"").equals("User"))
        {
            HomeActivity.setData("2");
        }
        else
        {
            PharmisticHomeActivity.setData("2");
        }

        // The connectivity check runs on every resume and only shows or hides the content; the
        // database listeners stay attached either way.
        if (Utils.isInternetAvailable(context))
        {
            rel_main.setVisibility(View.VISIBLE);
        }
        else {
            rel_main.setVisibility(View.GONE);
        }
    }

    private void init() {
        rel_main=view.findViewById(R.id.rel_main);
        txt_no_data=view.findViewById(R.id.txtNodata);
        progress_bar=view.findViewById(R.id.progressBar);
        edt_search=view.findViewById(R.id.edt_search);
        recylChat=view.findViewById(R.id.recylChat);

        setClicks();
        // The bar stays visible until setData or the value listener's onCancelled hides it.
        progress_bar.setVisibility(View.VISIBLE);
        getalluser();
    }

    private void setClicks() {

        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // the adapter only exists once the first chat data has arrived
                if (chatAdapter != null) {
                    // Each keystroke filters the current adapter. Text typed before any data
                    // arrives is applied later by setData.
                    chatAdapter.getFilter().filter(s.toString());
                }
            }
        });
    }

    /**
     * This listener only logs. The list is rebuilt from the value listener below.
     */
    ChildEventListener childEventListener=new ChildEventListener() {

        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            Log.e(TAG, "onChildAdded:" + snapshot.getKey());

        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
            Log.e(TAG, "onChildChanged:" + dataSnapshot.getKey());
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            Log.e(TAG, "onChildRemoved:" + dataSnapshot.getKey());
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
            Log.e(TAG, "onChildMoved:" + dataSnapshot.getKey());
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.e(TAG, "postComments:onCancelled", databaseError.toException());
        }
    };

    void getalluser(){
        databaseReference = FirebaseDatabase.getInstance().getReference("userchats");
        // The snapshot's children come in updated_at order. Under the database's ordering rules,
        // numeric values sort before string values if both kinds are present.
        mQuery = databaseReference.orderByChild("updated_at");
        mQuery.addChildEventListener(childEventListener);
        // The returned listener is kept so onDestroyView can remove it. It fires once with the
        // current node and again on every change anywhere under "userchats", each time with the
        // whole node.
        valueEventListener = mQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.e("checking","timewokring");
                setData(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On failure the spinner is hidden, and the list keeps whatever state it had.
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(context, "Failed to load chats.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners were added for this view; a new view adds its own
        mQuery.removeEventListener(childEventListener);
        // Both listeners must be removed; otherwise callbacks would keep reaching views of a
        // destroyed layout.
        mQuery.removeEventListener(valueEventListener);
    }

    void setData(DataSnapshot snapshot){
        // Each call starts a fresh list, so conversations deleted from the database disappear on
        // the next change.
        recentchatList=new ArrayList<>();
        chatAdapter=new RecentChatAdapter(context, recentchatList);
        ArrayList<String> keylist = new ArrayList<String>();
        for (DataSnapshot postSnapshot : snapshot.getChildren()) {
            String key = postSnapshot.getKey();
            keylist.add(key);
            RecentChatBean rcb = postSnapshot.getValue(RecentChatBean.class);
            String userId=sharedPreferences.getString(Utils.userId,"");
            if (rcb!=null){
                // A conversation is kept only if the signed-in user is its sender or receiver and
                // its r_message is not empty.
                if (rcb.getSender_id().equals(userId) || rcb.getReceiver_id().equals(userId)){
                    if (!rcb.getR_message().equals(""))
                        recentchatList.add(rcb);
                    chatAdapter.notifyDataSetChanged();
                }

                Log.e("key", postSnapshot.getKey() + " " + rcb.getR_name() + " " +rcb.getR_message());
            }

        }
        // With reverseLayout set to true, the last list item is drawn at the top. Under the query
        // order this is the highest updated_at.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        recylChat.setLayoutManager(linearLayoutManager);
        recylChat.setItemAnimator(new DefaultItemAnimator());
        // This adapter, bound to the finished list, is the one the RecyclerView and the search box
        // use.
        chatAdapter =new RecentChatAdapter(context,recentchatList);
        recylChat.setAdapter(chatAdapter);
        // The new list keeps the search typed so far
        chatAdapter.getFilter().filter(edt_search.getText().toString());
        progress_bar.setVisibility(View.GONE);
        // The empty check uses the full list, so a search with no matches still shows the
        // RecyclerView rather than the no-data text.
        if (recentchatList.size()>0)
        {
            recylChat.setVisibility(View.VISIBLE);
            txt_no_data.setVisibility(View.GONE);
        }
        else
        {
            recylChat.setVisibility(View.GONE);
            txt_no_data.setText("You don't have chats yet !");
            txt_no_data.setVisibility(View.VISIBLE);
        }
    }
}
