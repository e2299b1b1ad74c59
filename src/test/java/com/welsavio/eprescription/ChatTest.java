/*
 * Tests the chat between a patient and a pharmacist. The patient reaches Chating from a
 * prescription's detail menu, the pharmacist from the recent chats tab, and both read and write
 * the Firebase Realtime Database. The helpers chain the steps: chatScreen posts a prescription,
 * logs the patient in, opens the detail, picks chat in its menu and builds Chating from the intent
 * that menu started. bubble and threads read back what the screen and the database hold, and
 * threads takes a single snapshot of the userchats node. One process holds one signed-in user, so
 * a test that switches users must log in again before opening a chat.
 */
package com.welsavio.eprescription;

import static com.welsavio.eprescription.Harness.account;
import static com.welsavio.eprescription.Harness.login;
import static com.welsavio.eprescription.Harness.next;
import static com.welsavio.eprescription.Harness.post;
import static com.welsavio.eprescription.Harness.rows;
import static com.welsavio.eprescription.Harness.type;
import static com.welsavio.eprescription.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welsavio.eprescription.Chatting.Chating;
import com.welsavio.eprescription.Chatting.Pojo.Chatbean;
import com.welsavio.eprescription.Chatting.Pojo.RecentChatBean;
import com.welsavio.eprescription.pharmestric.phrfragment.PharmaChatFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Before
    public void setUp() {
        Harness.startBackend();
    }

    /** The patient sends a prescription to the pharmacist, opens it and picks chat in its menu. */
    private Chating chatFromDetail(JSONObject patient, JSONObject pharmacist) throws Exception {
        return chatScreen(patient, pharmacist).get();
    }

    private ActivityController<Chating> chatScreen(JSONObject patient, JSONObject pharmacist) throws Exception {
        // The login data object already carries userId and loginToken, so a copy of it becomes the
        // request body with the pharmacist and prescription fields added. Copying leaves the
        // caller's account object unchanged.
        post("addPrescription", new JSONObject(patient.toString()).put("pharmacistId", pharmacist.getString("userId"))
                .put("fullName", patient.getString("name")).put("healthCard", "HC-2"));
        return chatScreen(patient);
    }

    private Chating chatFromDetail(JSONObject patient) throws Exception {
        return chatScreen(patient).get();
    }

    /**
     * Logs the patient in, replacing whoever was signed in, and opens the chat for their
     * prescription.
     */
    private ActivityController<Chating> chatScreen(JSONObject patient) throws Exception {
        Activity home = login(patient.getString("email"), "secret");
        // Exactly one row is required, so a patient with two prescriptions would time out here.
        waitFor(() -> rows(home, R.id.reccylPhrPrescript) == 1);
        ((RecyclerView) home.findViewById(R.id.reccylPhrPrescript)).getChildAt(0).findViewById(R.id.relMain).performClick();
        Activity detail = next(home);
        // The menu is opened only after the detail has loaded.
        waitFor(() -> detail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.imgOption).performClick();
        // Robolectric records the popup without showing it, so the chat item is chosen by calling
        // the popup's listener directly.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.chat));
        // Built here instead of through Harness.next, so the caller gets the controller and can
        // drive the chat's lifecycle later.
        return Robolectric.buildActivity(Chating.class, shadowOf(detail).getNextStartedActivity()).setup();
    }

    private static void send(Activity chat, String message) {
        type(chat, R.id.edt_message, message);
        chat.findViewById(R.id.img_send).performClick();
    }

    /** The bubble at a position of the chat: its text, and whether it is the signed-in user's own. */
    private static String bubble(Activity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.chatlist);
        // View type 0 is read as the signed-in user's own bubble, and any other type as the other
        // side's.
        String own = list.getAdapter().getItemViewType(position) == 0 ? "me: " : "them: ";
        // getChildAt(position) matches the adapter position only while every row from the top is
        // laid out. Harness.rows does that for these short chats.
        return own + ((TextView) list.getChildAt(position).findViewById(R.id.txt_message)).getText();
    }

    /** The threads under "userchats" between the two users, as the database holds them. */
    private static List<RecentChatBean> threads(String a, String b) {
        List<RecentChatBean> found = new ArrayList<>();
        // A one-element array, so the anonymous listener can set the flag that the wait below
        // reads.
        boolean[] read = {false};
        FirebaseDatabase.getInstance().getReference("userchats").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The listener is never removed and fires again on each change, so only the first
                // snapshot is used.
                if (read[0]) return;
                read[0] = true;
                for (DataSnapshot child : snapshot.getChildren()) {
                    RecentChatBean thread = child.getValue(RecentChatBean.class);
                    // A thread belongs to the pair when its sender and receiver ids, joined
                    // together, equal the two given ids joined in either order.
                    if ((thread.getSender_id() + thread.getReceiver_id()).equals(a + b)
                            || (thread.getSender_id() + thread.getReceiver_id()).equals(b + a)) found.add(thread);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idles the main looper, where the database delivers, until the first snapshot has been
        // read.
        waitFor(() -> read[0]);
        return found;
    }

    /**
     * Covers the patient's side. The header names the pharmacist, a welcome bubble comes first,
     * sent messages show as the patient's own, one thread holds the last message, and the
     * pharmacist's device token is loaded.
     */
    @Test
    public void patientChatsWithThePharmacistFromThePrescription() throws Exception {
        JSONObject pharmacist = account("Cal Pharma", "Pharmacist");
        // Logging the pharmacist in with a device token makes the server record it, so the chat
        // can load it later.
        post("loginUser", new JSONObject().put("email", pharmacist.getString("email")).put("password", "secret")
                .put("deviceToken", "cal-phone").put("deviceType", "android"));
        JSONObject patient = account("Cora Patient", "User");
        Chating chat = chatFromDetail(patient, pharmacist);
        assertEquals("Cal Pharma", ((TextView) chat.findViewById(R.id.txt_username)).getText().toString());
        waitFor(() -> rows(chat, R.id.chatlist) == 1);
        // The welcome text comes from the app's strings and is shown as a bubble from the other
        // side.
        assertEquals("them: " + chat.getString(R.string.welcomechatmessage), bubble(chat, 0));
        // Counted once the chat is open. The same count later shows that sending messages adds no
        // Volley queue.
        long threads = Harness.volleyThreads();

        send(chat, "Hello");
        waitFor(() -> rows(chat, R.id.chatlist) == 2);
        // A message of only spaces adds no row. After the next send the list has three rows, not
        // four, and the third row holds the later text.
        send(chat, "  ");
        send(chat, "Is it ready?");
        waitFor(() -> rows(chat, R.id.chatlist) == 3);
        assertEquals("me: Hello", bubble(chat, 1));
        assertEquals("me: Is it ready?", bubble(chat, 2));
        assertEquals(threads, Harness.volleyThreads());
        RecyclerView list = chat.findViewById(R.id.chatlist);
        // Each bubble's time reads as two digits, a colon and two digits.
        assertTrue(((TextView) list.getChildAt(2).findViewById(R.id.txt_time)).getText().toString().matches("\\d\\d:\\d\\d"));

        List<RecentChatBean> thread = threads(patient.getString("userId"), pharmacist.getString("userId"));
        // Two messages still leave one thread for the pair. It holds the latest message and an
        // update time in epoch milliseconds from within the last minute.
        assertEquals(1, thread.size());
        assertEquals("Is it ready?", thread.get(0).getR_message());
        assertTrue(Long.parseLong(thread.get(0).getUpdated_at()) > System.currentTimeMillis() - 60_000);
        // devicetoken is private, so reflection reads it from the open chat.
        java.lang.reflect.Field tokens = Chating.class.getDeclaredField("devicetoken");
        tokens.setAccessible(true);
        assertTrue(((List<?>) tokens.get(chat)).contains("cal-phone"));
    }

    /**
     * Covers the pharmacist's side. Recent chats list each thread with its last message, the
     * search narrows that list, and a reply reaches the patient's chat.
     */
    @Test
    public void pharmacistFindsTheThreadInRecentChatsAndReplies() throws Exception {
        JSONObject pharmacist = account("Dee Pharma", "Pharmacist");
        JSONObject other = account("Olga Other", "User");
        // Another patient's thread gives the pharmacist two entries, so the search below has
        // something to exclude.
        send(chatFromDetail(other, pharmacist), "About my refill");
        JSONObject patient = account("Dan Patient", "User");
        Chating patientChat = chatFromDetail(patient, pharmacist);
        send(patientChat, "Need refill");
        // Two rows, the welcome and the message, show that the message was written before the
        // pharmacist signs in.
        waitFor(() -> rows(patientChat, R.id.chatlist) == 2);

        Activity pharmaHome = login(pharmacist.getString("email"), "secret");
        pharmaHome.findViewById(R.id.lenChat).performClick();
        waitFor(() -> rows(pharmaHome, R.id.recylChat) == 2);
        // A lowercase part of the name still matches, so the search ignores case.
        type(pharmaHome, R.id.edt_search, "dan");
        waitFor(() -> rows(pharmaHome, R.id.recylChat) == 1);
        RecyclerView recent = pharmaHome.findViewById(R.id.recylChat);
        assertEquals("Dan Patient", ((TextView) recent.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals("Need refill", ((TextView) recent.getChildAt(0).findViewById(R.id.txtMessage)).getText().toString());

        recent.getChildAt(0).findViewById(R.id.card_view).performClick();
        Chating pharmaChat = (Chating) next(pharmaHome);
        waitFor(() -> rows(pharmaChat, R.id.chatlist) == 2);
        assertEquals("them: Need refill", bubble(pharmaChat, 1));
        assertEquals(View.VISIBLE, pharmaChat.findViewById(R.id.txt_status).getVisibility());
        send(pharmaChat, "Ready tomorrow");
        waitFor(() -> rows(pharmaChat, R.id.chatlist) == 3);

        // the recent chats tab, once left, no longer follows the threads
        pharmaHome.findViewById(R.id.lenProfile).performClick();
        // Idles the main looper so the switch to the profile tab takes effect. The adapter kept
        // here is the recent list's adapter at that moment.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.Adapter<?> left = recent.getAdapter();

        // one process holds one signed-in user: the patient signs in again and reopens the chat
        Chating again = chatFromDetail(patient);
        // Three rows: the welcome, the patient's message and the pharmacist's reply, which the
        // patient's side shows as coming from them.
        waitFor(() -> rows(again, R.id.chatlist) == 3);
        // The tab that was left keeps the same adapter even after the reply changed the thread.
        assertSame(left, recent.getAdapter());
        assertEquals("them: Ready tomorrow", bubble(again, 2));
        // Messages from both sides still share one thread.
        assertEquals(1, threads(patient.getString("userId"), pharmacist.getString("userId")).size());
    }

    /**
     * Once the chat screen is destroyed, nothing it set up may write to the database for its own
     * user or for whoever signs in next.
     */
    @Test
    public void aClosedChatNoLongerFollowsTheDatabase() throws Exception {
        JSONObject pharmacist = account("Eve Pharma", "Pharmacist");
        JSONObject patient = account("Ed Patient", "User");
        ActivityController<Chating> chat = chatScreen(patient, pharmacist);
        waitFor(() -> rows(chat.get(), R.id.chatlist) == 1);
        // Drives the chat through pause, stop and destroy, as leaving the screen would.
        chat.pause().stop().destroy();

        // the pharmacist answers from their own device: the patient's closed chat stays offline
        DatabaseReference answer = FirebaseDatabase.getInstance().getReference("chats").push();
        // Written straight into the chats node under a freshly pushed key, as a message from
        // another device would be.
        answer.setValue(new Chatbean(answer.getKey(), "", pharmacist.getString("userId"), patient.getString("userId"),
                "Got it", "", "", "", String.valueOf(System.currentTimeMillis())));
        shadowOf(Looper.getMainLooper()).idle();
        // The thread's s_status stays "0", so the destroyed chat did not react to the new message.
        assertEquals("0", threads(patient.getString("userId"), pharmacist.getString("userId")).get(0).getS_status());

        // another patient, now signed in, starts a chat of their own: none with this pharmacist
        JSONObject other = account("Olive Other", "User");
        // A different patient signs in and chats with another pharmacist.
        Chating otherChat = chatFromDetail(other, account("Fred Pharma", "Pharmacist"));
        waitFor(() -> rows(otherChat, R.id.chatlist) == 1);
        // No thread links the newly signed-in patient to the first pharmacist, so the closed chat
        // wrote nothing under the new user's id.
        assertEquals(0, threads(other.getString("userId"), pharmacist.getString("userId")).size());
    }

    /**
     * PharmaChatFragment, placed directly into the home's frame, shows fixed sample rows.
     */
    @Test
    public void supersededPharmaChatFragmentBindsItsSampleRows() throws Exception {
        FragmentActivity home = (FragmentActivity) login(account("Sid Sample", "User").getString("email"), "secret");
        // commitNow performs the replacement immediately, so the fragment's list exists for the
        // wait below.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, new PharmaChatFragment()).commitNow();
        waitFor(() -> rows(home, R.id.recylPhrChat) > 0);
        RecyclerView list = home.findViewById(R.id.recylPhrChat);
        assertEquals("Sample User", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals("test", ((TextView) list.getChildAt(0).findViewById(R.id.txtMessage)).getText().toString());
    }
}
