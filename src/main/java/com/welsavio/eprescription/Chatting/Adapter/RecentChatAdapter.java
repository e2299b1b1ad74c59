/*
 * Lists one row per conversation, seen from the signed-in user's side, showing the other party's
 * name, avatar, the last message and a time; tapping a row opens Chating for that party. The
 * adapter holds two lists: recentChatList, the full list passed in, and filterarrayList, the list
 * actually shown. getItemCount and onBindViewHolder read only the shown list. The Filter replaces
 * the shown list with either the full list or a subset whose displayed name matches the query.
 */
package com.welsavio.eprescription.Chatting.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welsavio.eprescription.Chatting.Chating;
import com.welsavio.eprescription.Chatting.Pojo.RecentChatBean;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecentChatAdapter extends RecyclerView.Adapter<RecentChatAdapter.ViewHolder> implements Filterable {

    Context context;
    ArrayList<RecentChatBean> recentChatList;
    /**
     * This starts as the same object as recentChatList, so changes to the caller's list show up
     * until a filter result replaces it.
     */
    ArrayList<RecentChatBean> filterarrayList;
    SharedPreferences sharedPreferences;
    public RecentChatAdapter(Context context, ArrayList<RecentChatBean> recentChatList) {
        this.context = context;
        this.recentChatList = recentChatList;
        this.filterarrayList = recentChatList;
        // The stored user id decides, in both binding and filtering, which side of a conversation
        // is the other party.
        sharedPreferences=context.getSharedPreferences(Utils.sharedfilename,context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ViewHolder holder = new ViewHolder(layoutInflater.inflate(R.layout.item_chats, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecentChatBean rcb=filterarrayList.get(position);
        // When the signed-in user is the receiver, the other party is the sender, so the row uses
        // the s_ fields and a tap opens the chat with sender_id. In both branches the message text
        // comes from r_message.
        if (rcb.getReceiver_id().equals(sharedPreferences.getString(Utils.userId,"")))
        {
            holder.txtName.setText(rcb.getS_name());
            // Same time rule as the chat screen: a value without ':' is epoch milliseconds
            // formatted as HH:mm, and a value such as "09:30" is shown unchanged.
            if (!rcb.getUpdated_at().contains(":"))
            {
                long value = Long.parseLong(rcb.getUpdated_at());
                String time=new SimpleDateFormat("HH:mm").format(new Date(value));
                Log.e("value",""+value);
                holder.txtTime.setText(time);
            }
            else
            {
                holder.txtTime.setText(rcb.getUpdated_at());
            }
            holder.txtMessage.setText(rcb.getR_message());

            // With an empty image string the placeholder drawable itself is loaded; otherwise the
            // placeholder shows while Glide fetches the URL.
            if (!rcb.getS_image().equals(""))
            {
                Glide.with(context).load(rcb.getS_image()).placeholder(R.drawable.dummy_round).into(holder.img_pharmacist);
            }
            else
            {
                Glide.with(context).load(R.drawable.dummy_round).into(holder.img_pharmacist);
            }

            // The listener captures this row's bean, and every rebind sets a new one, so a
            // recycled view opens the chat for its current item.
            holder.rel_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i=new Intent(context, Chating.class);
                    // Chating receives the other party's id as receiver_id, together with that
                    // party's name and image.
                    i.putExtra("receiver_id",rcb.getSender_id());
                    i.putExtra("name",rcb.getS_name());
                    i.putExtra("user_image",rcb.getS_image());
                    context.startActivity(i);
                }
            });
        }
        else {
            // Here the signed-in user is not the receiver, so the other party is the receiver and
            // the r_ fields and receiver_id are used.
            holder.txtName.setText(rcb.getR_name());
            holder.txtMessage.setText(rcb.getR_message());
            if (!rcb.getUpdated_at().contains(":"))
            {
                long value = Long.parseLong(rcb.getUpdated_at());
                String time=new SimpleDateFormat("HH:mm").format(new Date(value));
                holder.txtTime.setText(time);
            }
            else
            {
                holder.txtTime.setText(rcb.getUpdated_at());
            }
            if (!rcb.getR_image().equals(""))
            {
                Glide.with(context).load(rcb.getR_image()).placeholder(R.drawable.dummy_round).into(holder.img_pharmacist);
            }
            else
            {
                Glide.with(context).load(R.drawable.dummy_round).into(holder.img_pharmacist);
            }
            holder.rel_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i=new Intent(context, Chating.class);
                    i.putExtra("receiver_id",rcb.getReceiver_id());
                    i.putExtra("name",rcb.getR_name());
                    i.putExtra("user_image",rcb.getR_image());
                    context.startActivity(i);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // The count follows the shown list, so it changes only when publishResults swaps in a new
        // list.
        return filterarrayList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                // Runs on the filter's own thread: the shown list changes only in publishResults
                FilterResults results = new FilterResults();
                // An empty query restores the full list itself, not a copy.
                if (charString.isEmpty()) {
                    results.values = recentChatList;
                } else {
                    ArrayList<RecentChatBean> filteredList = new ArrayList<>();
                    for (RecentChatBean rcb : recentChatList) {
                        // The row shows s_name where the signed-in user is the receiver, else r_name
                        String shown = rcb.getReceiver_id().equals(sharedPreferences.getString(Utils.userId, "")) ? rcb.getS_name() : rcb.getR_name();
                        // A case-insensitive substring match: the query "MED" matches a shown name
                        // "Medico".
                        if (shown.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(rcb);
                        }
                    }
                    results.values = filteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the main thread, and notifyDataSetChanged is needed
                // because the whole list object has changed.
                filterarrayList = (ArrayList<RecentChatBean>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView img_pharmacist;
        TextView txtName;
        TextView txt_status;
        TextView txtMessage;
        TextView txtTime;
        CardView rel_main;
        public ViewHolder(View itemview) {
            super(itemview);
            // The card is the tap target set in onBindViewHolder.
            rel_main=itemview.findViewById(R.id.card_view);
            img_pharmacist=itemview.findViewById(R.id.img_pharmacist);
            txtName=itemview.findViewById(R.id.txtName);
            txt_status=itemview.findViewById(R.id.txt_status);
            txtMessage=itemview.findViewById(R.id.txtMessage);
            txtTime=itemview.findViewById(R.id.txtTime);
        }
    }
}
