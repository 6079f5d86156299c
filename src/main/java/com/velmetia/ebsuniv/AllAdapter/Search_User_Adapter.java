/*
 * Binds a list of user entries to rows of item_search_user. Each row shows the name, loads the
 * picture through Picasso when one is set, and turns friend_status into a label. Taps on the whole
 * row and on the status label both go to the single listener given at construction. The listener
 * receives the entry, its current adapter position and the tapped view, so the caller can tell a
 * label tap from a row tap by the view.
 */
package com.velmetia.ebsuniv.AllAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.velmetia.ebsuniv.Models.Users_get_set;
import com.velmetia.ebsuniv.R;

import java.util.ArrayList;

/**
 * One row per found user: name, picture and the friendship state ("0" pending, "1" friends, none:
 * add). A tap on the row or on status_txt reports the tapped view.
 */
public class Search_User_Adapter extends RecyclerView.Adapter<Search_User_Adapter.CustomViewHolder> {

    public Context context;
    ArrayList<Users_get_set> datalist;
    /**
     * Receives both kinds of tap; only the view argument tells them apart.
     */
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Users_get_set item, int position, View view);
    }

    public Search_User_Adapter(Context context, ArrayList<Users_get_set> datalist, OnItemClickListener listener) {
        this.context = context;
        this.datalist = datalist;
        this.listener = listener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_user, parent, false));
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Users_get_set item = datalist.get(position);
        holder.user_name.setText(item.user_name);
        // Rows without a picture skip the load and leave the image view as it already was.
        if (item.user_pic != null && !item.user_pic.equals("")) {
            Picasso.with(context).load(item.user_pic).placeholder(R.drawable.image_placeholder).into(holder.user_image);
        }
        // Comparing from the constant side lets a null status fall through to the last branch. For
        // example, null or "2" shows Tambah, while "0" shows Menunggu.
        if ("0".equals(item.friend_status)) {
            holder.status_txt.setText("Menunggu");
        } else if ("1".equals(item.friend_status)) {
            holder.status_txt.setText("Teman");
        } else {
            holder.status_txt.setText("Tambah");
        }
        // The position is read when the tap happens rather than captured at bind time, so it
        // follows later inserts and removals. The item is the one bound here.
        View.OnClickListener click = view -> listener.onItemClick(item, holder.getAdapterPosition(), view);
        holder.itemView.setOnClickListener(click);
        holder.status_txt.setOnClickListener(click);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        ImageView user_image;
        TextView user_name, status_txt;

        CustomViewHolder(View view) {
            super(view);
            user_image = view.findViewById(R.id.user_image);
            user_name = view.findViewById(R.id.user_name);
            status_txt = view.findViewById(R.id.status_txt);
        }
    }
}
