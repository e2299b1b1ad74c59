/*
 * Shows a recent-chat list in a one-column grid through RecentChatAdapter. The list is built from
 * fourteen identical sample RecentChatBean entries rather than from stored or fetched chats. It is
 * rebuilt each time the view is created, and each resume passes "2" to HomeActivity.setData.
 */
package com.welsavio.eprescription.pharmestric.phrfragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsavio.eprescription.Chatting.Adapter.RecentChatAdapter;
import com.welsavio.eprescription.Chatting.Pojo.RecentChatBean;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.activity.HomeActivity;
import com.welsavio.eprescription.utils.Utils;

import java.util.ArrayList;

public class PharmaChatFragment extends Fragment {

    Context context;
    View view;

    SharedPreferences sharedPreferences;

    RecyclerView recylPhrChat;
    ArrayList<RecentChatBean> recentchatList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pharma_chat, container, false);
        // context comes from the inflated view, so it is ready before init uses it.
        context = view.getContext();
        sharedPreferences = getContext().getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);

        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.setData("2");
    }

    private void init() {

        recylPhrChat = view.findViewById(R.id.recylPhrChat);

        // A GridLayoutManager with a span count of 1 lays the rows out as a single vertical
        // column.
        GridLayoutManager verticalLayoutmanager
                = new GridLayoutManager(context, 1);
        recylPhrChat.setLayoutManager(verticalLayoutmanager);
        recylPhrChat.setItemAnimator(new DefaultItemAnimator());


        // A fresh list is made for each onCreateView, so entries do not pile up when the view is
        // recreated.
        recentchatList = new ArrayList<>();


        // placeholder chat entries
        for (int i = 0; i < 14; i++)

        {
            recentchatList.add(new RecentChatBean("fds","1","2","234123","Sample User","Sample User","2","https://i.pinimg.com/originals/9f/8a/b3/9f8ab39c94b452bedbca49f7652c7592.jpg","https://i.pinimg.com/originals/9f/8a/b3/9f8ab39c94b452bedbca49f7652c7592.jpg","1","1","test","1","1231213","sdf","dfsvas"));

        }

        // The adapter receives the list itself, after it has been filled.
        RecentChatAdapter recentChatAdapter = new RecentChatAdapter(context, recentchatList);
        recylPhrChat.setAdapter(recentChatAdapter);
    }
}
