/*
 * Shows the messages of one conversation in a RecyclerView, with a separate row layout for the
 * signed-in user's own messages. getItemViewType compares each message's sender id with the user
 * id stored in shared preferences and returns 0 for a match or 1 otherwise. onCreateViewHolder
 * turns that type into the chatright or chatleft layout, and onBindViewHolder fills the message
 * text and a time.
 */
package com.welsavio.eprescription.Chatting.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsavio.eprescription.Chatting.Pojo.Chatbean;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChattingAdapter extends RecyclerView.Adapter<ChattingAdapter.MyViewHolder> {

    Context context;
    ArrayList<Chatbean> chattingList;
    SharedPreferences sharedPreferences;
    public ChattingAdapter(Context context, ArrayList<Chatbean> chattingList) {
        this.context = context;
        this.chattingList = chattingList;
        // The preferences are read again on every getItemViewType call, so a changed stored user
        // id affects rows bound after the change.
        sharedPreferences=context.getSharedPreferences(Utils.sharedfilename,context.MODE_PRIVATE);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 means the signed-in user sent the message and maps to chatright in
        // onCreateViewHolder; any other sender gives type 1 and chatleft.
        if (chattingList.get(position).getSender_id().equals(sharedPreferences.getString(Utils.userId,"")))
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if(viewType==0){
            view = LayoutInflater.from(context).inflate(R.layout.chatright,parent,false);
        }else{
            view = LayoutInflater.from(context).inflate(R.layout.chatleft,parent,false);
        }
        return new MyViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Chatbean chatbean=chattingList.get(position);
        holder.txt_message.setText(chatbean.getMessage());
        Log.e("jjjjjjjjjjjjjjj",chatbean.getCreated_at());
        // A created_at without ':' is treated as epoch milliseconds and shown as HH:mm in the
        // device's default time zone, while a value such as "14:05" is shown as it is. A
        // non-numeric value without ':' makes parseLong throw.
        if (!chatbean.getCreated_at().contains(":"))
        {
            long value = Long.parseLong(chatbean.getCreated_at());
            String time=new SimpleDateFormat("HH:mm").format(new Date(value));
            holder.txt_time.setText(time);
        }
        else
        {
            holder.txt_time.setText(chatbean.getCreated_at());
        }

    }

    @Override
    public int getItemCount() {
        return chattingList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView txt_time;
        TextView txt_message;
        ImageView img_message;
        /**
         * Both layouts are searched for the same view ids, so each must define txt_message and
         * txt_time for binding to work.
         */
        public MyViewHolder(View itemView, int viewType) {
            super(itemView);
            txt_message=itemView.findViewById(R.id.txt_message);
            txt_time=itemView.findViewById(R.id.txt_time);
            img_message=itemView.findViewById(R.id.img_message);
        }
    }
}
