/*
 * Runs a one-to-one chat screen between the signed-in user, read from shared preferences, and a
 * receiver passed in the launching intent, backed by the Firebase Realtime Database. On start it
 * finds or creates the pair's thread under "userchats", subscribes to the whole "chats" node and
 * filters it into the list shown by the adapter, and asks the app's backend for the receiver's
 * device tokens. Sending writes a message under "chats", updates the thread's last message and
 * time, and posts a push notification to those tokens through Firebase Cloud Messaging. The thread
 * key, the "s"/"r" role and the token list are shared fields filled by asynchronous callbacks, so
 * a message can only be sent once the thread key is known. onDestroy detaches the listeners and
 * resets this user's presence flag.
 */
package com.welsavio.eprescription.Chatting;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welsavio.eprescription.Chatting.Adapter.ChattingAdapter;
import com.welsavio.eprescription.Chatting.Pojo.Chatbean;
import com.welsavio.eprescription.Chatting.Pojo.RecentChatBean;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.utils.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chating extends AppCompatActivity {
    String TAG = "Chatting";
    SharedPreferences sharedPreferences;
    EditText edt_message;
    ImageView img_send,img_back;
    RecyclerView chatListView;
    ArrayList<Chatbean> chatList;
    ChattingAdapter chattingAdapter;
    FirebaseFirestore firebaseFirestore;
    TextView txt_username,txt_status;
    DatabaseReference databaseReference;
    /**
     * chatThreadKey stays empty until checkthread finds the thread or createThread pushes one, and
     * both the send button and updateStatus test for that. who is "s" when the current user is the
     * thread's sender and "r" otherwise, and picks which status field this user writes.
     * currentTime is set once, in init.
     */
    String receiver_id,chatThreadKey="",messageKey="",currentTime="",who="",r_name,r_image;
    /**
     * Rebuilt on every change under "chats" and filled with every child key, not only the keys of
     * the messages kept in chatList.
     */
    ArrayList<String> keys=null;
    ProgressBar progress_bar;
    /**
     * Created and filled only when the handler runs message 100; createNotificationObject loops
     * over it to build the recipient list.
     */
    ArrayList<String> devicetoken;
    /**
     * Kept so onDestroy can detach exactly the value listeners added to "chats" and "userchats".
     */
    ValueEventListener messagesListener, threadListener;
    /**
     * Static, so shared by all instances: "yes" from onCreate until onDestroy sets it back to
     * "no".
     */
    public static String chattingopen="no";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chating);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        sharedPreferences=getSharedPreferences(Utils.sharedfilename,MODE_PRIVATE);
        // receiver_id drives the message filter, the thread lookup and the device-token request.
        receiver_id=getIntent().getStringExtra("receiver_id");
        r_name=getIntent().getStringExtra("name");
        r_image=getIntent().getStringExtra("user_image");
        chattingopen="yes";
        init();
    }

    void init() {
        chatList=new ArrayList<>();
        chatListView=findViewById(R.id.chatlist);
        edt_message=findViewById(R.id.edt_message);
        img_send=findViewById(R.id.img_send);
        img_back=findViewById(R.id.img_back);
        txt_username=findViewById(R.id.txt_username);
        txt_status=findViewById(R.id.txt_status);
        progress_bar=findViewById(R.id.progress_bar);
        txt_username.setText(r_name);
        img_back.setOnClickListener(clickListener);
        img_send.setOnClickListener(clickListener);
        // Formats the time the screen opened as 24-hour hours and minutes, for example 9:05 pm
        // becomes "21:05".
        SimpleDateFormat s = new SimpleDateFormat("HH:mm", Locale.getDefault());
        currentTime= s.format(new Date());
        // checkthread assigns the "userchats" reference held in databaseReference, which
        // createThread and onDestroy use, so it has to run before them.
        checkthread();
        // This callback runs on every change under "chats", not once: each time it builds a new
        // adapter over the refreshed list, scrolls to the last message and marks this user present
        // with status "1", a write that updateStatus skips while the thread key is still empty.
        getAllMessages(new DataStatus() {
            @Override
            public void DataIsLoaded(ArrayList<Chatbean> chatList, ArrayList<String> keys) {
                chattingAdapter=new ChattingAdapter(Chating.this,chatList);
                chatListView.setLayoutManager(new LinearLayoutManager(Chating.this));
                chatListView.setItemAnimator(new DefaultItemAnimator());
                chatListView.setAdapter(chattingAdapter);
                chatListView.scrollToPosition(chatList.size() -1);
                updateStatus(chatThreadKey,"1");
            }

            @Override
            public void DataIsInserted() {

            }

            @Override
            public void DataIsUpdated() {

            }

            @Override
            public void DataIsDeleted() {

            }
        });
        // The spinner stays up until the device-token request answers or fails.
        progress_bar.setVisibility(View.VISIBLE);
        // Queues message 100 to the handler below, whose case 100 starts the device-token request.
        handler.sendEmptyMessage(100);
    }

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_send:
                    // A message belongs to the thread: it can't be sent before the thread is found
                    if(!edt_message.getText().toString().trim().equals("") && !chatThreadKey.equals(""))
                    {
                        // The current user is the sender; the trimmed text and the open-time
                        // string are passed on.
                        sendMessage(sharedPreferences.getString(Utils.userId,""),receiver_id,edt_message.getText().toString().trim(),currentTime);
                    }
                    break;
                case R.id.img_back:
                    finish();
                    break;
            }
        }
    };

    void sendMessage(String sender_id,String receiver_id,String r_message,String s_time)
    {
        // Calendar.MILLISECOND is only the millisecond within the current second, 0 to 999, and is
        // used here only in a log; the stored timestamp is the epoch value below.
        String current = Calendar.getInstance().get(Calendar.MILLISECOND) + "";
        long epoch = System.currentTimeMillis();
        Log.e("000000000000000", current);
        Log.e("qqqqqqqqqqq", epoch + "");
        FirebaseDatabase firebaseDatabase=FirebaseDatabase.getInstance();
        // A local reference to "chats"; it shadows the databaseReference field, which keeps
        // pointing at "userchats".
        DatabaseReference databaseReference=firebaseDatabase.getReference().child("chats");
        // push() makes a unique, time-ordered key on the client without a round trip; it is both
        // the child name and the message's own id.
        String messageKey=databaseReference.push().getKey();
        // The epoch milliseconds are stored as text, so 1700000000000 becomes the string
        // "1700000000000".
        Chatbean chatbean=new Chatbean(messageKey,chatThreadKey,sender_id,receiver_id,r_message,"","","",String.valueOf(epoch));
        edt_message.setText("");
        // The adapter exists once the messages have first loaded
        if (chattingAdapter != null) {
            chattingAdapter.notifyDataSetChanged();
        }
        // The notification is posted straight away, before and regardless of the outcome of the
        // database write.
        createNotificationObject(r_message);
        // The success listener runs only after the server confirms the write, so the thread
        // summary is updated only for stored messages.
        databaseReference.child(messageKey).setValue(chatbean).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // Update the thread's last message and timestamp
                DatabaseReference databaseReference=FirebaseDatabase.getInstance().getReference().child("userchats");
                // Two separate writes to the thread entry keyed by the message's chat id: last
                // message text, then the update time, which equals the message's timestamp.
                databaseReference.child(chatbean.getChat_id()).child("r_message").setValue(r_message);
                databaseReference.child(chatbean.getChat_id()).child("updated_at").setValue(String.valueOf(epoch));
                Log.e("message added","working");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("message failed",""+e.getMessage());
            }
        });
    }

    private void createNotificationObject(String message) {
        // Every token becomes one entry of registration_ids; an empty token list yields an empty
        // array.
        JSONArray regId = new JSONArray();
        for (int i = 0; i < devicetoken.size(); i++) {
            regId.put(devicetoken.get(i));
            Log.e("device_token", devicetoken.get(i));

        }
        String token = "";
        Log.e("token", token);
        Log.e("reg_tokens", regId.toString());
        try {
            String s_name=sharedPreferences.getString(Utils.name,"");
            JSONObject notiObj = new JSONObject();
            JSONObject object = new JSONObject();
            object.put("user_id", sharedPreferences.getString(Utils.userId,""));
            object.put("type1", "chatting");
            object.put("receiver_id",receiver_id);
            object.put("r_name",r_name);
            object.put("s_name",s_name);
            object.put("user_image",r_image);
            object.put("title",s_name);
            object.put("body", message);
            // The same object serves as both data and notification payload, so the receiving app
            // gets the routing fields (type1 "chatting", ids, names, image) along with a title set
            // to the sender's name and the message as body.
            notiObj.put("data", object);
            notiObj.put("notification", object);
            notiObj.put("registration_ids", regId);
            sendNotification(notiObj, regId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(JSONObject object,JSONArray regId) {
        // The Authorization value is "key=" followed by a string resource; it is built once and
        // captured by getHeaders.
        String headerStr = "key=" + getResources().getString(R.string.firebase_serverkey);
        Log.e("headerParams", object.toString());
        // Posts the payload to the Cloud Messaging send endpoint; the response is only logged and
        // errors are dropped.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://fcm.googleapis.com/fcm/send", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("noti_response", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("Authorization", headerStr);
                headerParams.put("Content-Type", "application/json; charset=utf-8");
                Log.e("headerParams", headerParams.toString());
                return headerParams;
            }
        };
        // With a maximum retry count of -1, Volley does not retry a failed request.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Caching is off so every post goes to the network.
        request.setShouldCache(false);
        // Uses the app-wide queue from Utils rather than a queue per screen.
        RequestQueue requestQueue = Utils.getRequestQueue(Chating.this);
        requestQueue.add(request);
    }

    /**
     * Attached to "chats" next to the value listener; it only logs child events, and a cancelled
     * read shows a toast.
     */
    ChildEventListener childEventListener=new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            Log.e(TAG, "onChildAdded:" + snapshot.getKey());
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            Log.e(TAG, "onChildChanged:" + snapshot.getKey());
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            Log.e(TAG, "onChildRemoved:" + snapshot.getKey());
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            Log.e(TAG, "onChildMoved:" + snapshot.getKey());
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "postmessage:onCancelled", databaseError.toException());
            Toast.makeText(Chating.this, "Failed to load chat.",
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Both listeners sit on the whole "chats" node, so every conversation's messages are
     * downloaded and this pair's messages are picked out locally.
     */
    void getAllMessages(DataStatus dataStatus)
    {
        FirebaseDatabase firebaseDatabase=FirebaseDatabase.getInstance();
        DatabaseReference databaseReference=firebaseDatabase.getReference().child("chats");
        databaseReference.addChildEventListener(childEventListener);
        messagesListener=databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing keeps chatList the same object across snapshots, each one replacing the
                // earlier contents.
                chatList.clear();
                keys=new ArrayList<>();
                    String sender_id=sharedPreferences.getString(Utils.userId,"");

                    // Keep only messages exchanged between the current user and the receiver
                    for (DataSnapshot keyNode : snapshot.getChildren()) {
                        keys.add(keyNode.getKey());
                    Chatbean chatbean =keyNode.getValue(Chatbean.class);
                    // Keeps a message only if it runs between the two users in either direction;
                    // with current user A and receiver B, A to B and B to A are kept while A to C
                    // and C to B are dropped.
                    if(chatbean.getSender_id().equals(sender_id)&&chatbean.getReceiver_id().equals(receiver_id))
                    {
                        chatList.add(chatbean);
                    }
                    else if(chatbean.getSender_id().equals(receiver_id)&&chatbean.getReceiver_id().equals(sender_id))
                    {
                        chatList.add(chatbean);
                        Log.e("sendersId",""+sender_id+" - "+receiver_id+" - "+chatbean.getSender_id()+" - "+chatbean.getReceiver_id());
                    }
                }
                // Called once per snapshot, including the first one delivered with the data
                // already stored.
                dataStatus.DataIsLoaded(chatList,keys);
            }

            // Cancelled reads of the message list are ignored here.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    void checkthread()
    {
        // Assigns the field that createThread and onDestroy rely on.
        databaseReference=FirebaseDatabase.getInstance().getReference().child("userchats");
        // Fires once with the current data and again on each change under "userchats", including
        // the write made by createThread and each last-message update from sendMessage.
        threadListener=databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                ArrayList<String> keys=new ArrayList<>();
                boolean threadExist=false;
                for(DataSnapshot childSnapshot: snapshot.getChildren()){
                    keys.add(childSnapshot.getKey());
                    RecentChatBean chatBean=childSnapshot.getValue(RecentChatBean.class);
                    // A thread matches when the current user is on either side and the receiver is
                    // on either side.
                    if((chatBean.getSender_id().equals(sharedPreferences.getString(Utils.userId,""))||chatBean.getReceiver_id().equals(sharedPreferences.getString(Utils.userId,"")))&&(chatBean.getReceiver_id().equals(receiver_id)||chatBean.getSender_id().equals(receiver_id)))
                    {
                        threadExist=true;
                        chatThreadKey=childSnapshot.getKey();
                        // Shows txt_status according to the other party's flag: r_status when the
                        // current user is the thread's sender, s_status otherwise, visible only
                        // for "1".
                        if(chatBean.getSender_id().equals(sharedPreferences.getString(Utils.userId,"")))
                        {
                            who="s";
                            if(chatBean.getR_status().equals("1")) {
                                txt_status.setVisibility(View.VISIBLE);
                            }
                            else {
                                txt_status.setVisibility(View.GONE);
                            }
                        }
                        else{
                            who="r";
                            if(chatBean.getS_status().equals("1")) {
                                txt_status.setVisibility(View.VISIBLE);
                            }
                            else {
                                txt_status.setVisibility(View.GONE);
                            }
                        }
                        // Stops at the first matching thread, so any later match is never
                        // considered.
                        break;
                    }
                    else
                    {
                        Log.e("data",""+chatBean.getSender_id()+" - "+chatBean.getReceiver_id());
                    }
                }
                // With no match a thread is created; because createThread sets chatThreadKey and
                // writes under "userchats", the next snapshot finds it through the loop above.
                if(!threadExist)
                {
                    createThread();
                }

           }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("databaseError", ""+error.getMessage());
            }
        });
    }

    void updateStatus(String chatThreadKey,String status)
    {
        // Does nothing while the thread key is empty; who picks the field, and this screen writes
        // "1" on load and "0" on destroy.
        if(!chatThreadKey.equals("")) {
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("userchats");
            if (who.equals("s")) {
                databaseReference.child(chatThreadKey).child("s_status").setValue(status);
            } else {
                databaseReference.child(chatThreadKey).child("r_status").setValue(status);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        chattingopen="no";
        // A fresh reference to the same path is enough to detach the listeners added there.
        DatabaseReference chats=FirebaseDatabase.getInstance().getReference().child("chats");
        chats.removeEventListener(childEventListener);
        chats.removeEventListener(messagesListener);
        // databaseReference here is the "userchats" reference set in checkthread.
        databaseReference.removeEventListener(threadListener);
        // Marks this user as no longer present in the thread.
        updateStatus(chatThreadKey,"0");
    }

    /**
     * Callback contract for getAllMessages; only DataIsLoaded is called in this class.
     */
    public interface DataStatus{
        void DataIsLoaded(ArrayList<Chatbean> list,ArrayList<String> keys);
        void DataIsInserted();
        void DataIsUpdated();
        void DataIsDeleted();
    }

    void createThread()
    {
        // The key is generated and stored before the write, so sending is unblocked at once; it
        // uses the field reference set by checkthread.
        chatThreadKey=databaseReference.push().getKey();
        // The current user is stored as the thread's sender and receiver_id as its receiver, with
        // names and images for both sides.
        RecentChatBean chatBean=new RecentChatBean(chatThreadKey,sharedPreferences.getString(Utils.userId,""),receiver_id,"",r_name,sharedPreferences.getString(Utils.name,""),sharedPreferences.getString(Utils.userImage,""),r_image,"1","","","0","0","");
        databaseReference.child(chatThreadKey).setValue(chatBean).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // Only for a user whose stored type is "User", a welcome message is sent with the
                // roles swapped, so it appears to come from the receiver.
                if(sharedPreferences.getString(Utils.userType,"").equals("User"))
                {
                    sendMessage(receiver_id,sharedPreferences.getString(Utils.userId,""),getResources().getString(R.string.welcomechatmessage),currentTime);
                }
                    Log.e("data added","working");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("data failed",""+e.getMessage());
            }
        });
    }

    /**
     * Parses a yyyy-MM-dd string in the default time zone into epoch milliseconds at the start of
     * that day; text that cannot be parsed returns 0.
     */
    public long milliseconds(String date)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = f.parse(date);
            long milliseconds = d.getTime();
            System.out.println("Date in milli :: " + milliseconds);
            return milliseconds;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * update views.
     */
    Handler handler=new Handler()
    {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Fetch the receiver's device tokens for push notifications
                case 100:
                    // The list is replaced before each request, so tokens from an earlier fetch
                    // are dropped.
                    devicetoken=new ArrayList<>();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("userId", receiver_id);
                        Log.e("chat_senddata",jsonObject.toString());
                        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Utils.base_url + "getUserDeviceToken", jsonObject, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                progress_bar.setVisibility(View.GONE);
                                Log.e("chat_response",response.toString());
                                try {
                                    // getString throws JSONException when a key is missing, which
                                    // skips to the catch; the spinner has already been hidden
                                    // above.
                                    String status = response.getString("status");
                                    String message = response.getString("message");
                                    if (status.equals("success")) {
                                        progress_bar.setVisibility(View.GONE);
                                        JSONArray array = response.getJSONArray("data");
                                        // Each listed field is read with getString, so an entry
                                        // missing any of them throws and ends the loop, keeping
                                        // the tokens gathered before it.
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            String id = object.getString("id");
                                            String userId = object.getString("userId");
                                            String deviceToken = object.getString("deviceToken");
                                            String deviceType = object.getString("deviceType");
                                            String appVersion = object.getString("appversion");
                                            String loginToken = object.getString("loginToken");
                                            String tokenStatus = object.getString("tokenStatus");
                                            String timeZone = object.getString("timeZone");
                                            String createdDate = object.getString("createdDate");
                                            // Only the device token of each entry is kept.
                                            devicetoken.add(deviceToken);
                                        }

                                    } else if (!isFinishing()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Chating.this);
                                        builder.setTitle("Alert");
                                        builder.setMessage(message);
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.show();
                                    }
                                    progress_bar.setVisibility(View.GONE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed request only hides the spinner and logs, leaving the
                                // token list empty.
                                progress_bar.setVisibility(View.GONE);
                                Log.e("error", error.toString());
                            }
                        });
                        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
                        request.setShouldCache(false);
                        RequestQueue requestQueue = Utils.getRequestQueue(Chating.this);
                        requestQueue.add(request);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    };
}
