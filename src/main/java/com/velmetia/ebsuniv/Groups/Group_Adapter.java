/*
 * Binds group rows to a RecyclerView and filters them by name. The constructor points both the
 * full list and the visible list at the caller's own list. getItemCount and onBindViewHolder read
 * only the visible list, and getFilter's results replace it on the UI thread. Each bound row shows
 * the name, its first character and a flat fill of the row's color. A tap hands the row's item to
 * the caller's listener.
 */
package com.velmetia.ebsuniv.Groups;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmetia.ebsuniv.R;

import java.util.ArrayList;

public class Group_Adapter extends RecyclerView.Adapter<Group_Adapter.CustomViewHolder> implements Filterable {

    public Context context;
    /**
     * Full list. The filter searches this one, not the visible list, so narrowing a query re-scans
     * every group.
     */
    ArrayList<Group_GetSet> group_dataList = new ArrayList<>();
    ArrayList<Group_GetSet> group_dataList_filter = new ArrayList<>();
    private OnItemClickListener listener;


    public Group_Adapter(Context context, ArrayList<Group_GetSet> group_dataList, OnItemClickListener listener) {
        this.context = context;
        this.group_dataList = group_dataList;
        // This holds the same list object, not a copy. A caller that clears and refills its list
        // and then calls notifyDataSetChanged sees the new rows, as long as no filter result has
        // replaced this field.
        this.group_dataList_filter = group_dataList;
        this.listener = listener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the root's XML layout params, so full-width,
        // wrap-height params are set by hand.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groups_layout, null);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new CustomViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return group_dataList_filter.size();
    }


    @Override
    public void onBindViewHolder(CustomViewHolder viewHolder, int i) {
        final Group_GetSet pm = group_dataList_filter.get(i);

        viewHolder.bind(pm, listener);

        viewHolder.name_single_letter.setText(pm.name.substring(0, 1));

        viewHolder.groupname.setText(pm.name);

        ColorDrawable drawable = new ColorDrawable(pm.imageColor);
        viewHolder.imageView.setImageDrawable(drawable);
    }
    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView groupname;
        ImageView imageView;
        TextView name_single_letter;

        public CustomViewHolder(View view) {
            super(view);

            this.groupname = view.findViewById(R.id.name);
            this.imageView = view.findViewById(R.id.imageview);
            this.name_single_letter = view.findViewById(R.id.name_single_letter);

        }

        /**
         * A fresh listener is set on every bind, so a recycled row reports the item it shows now,
         * not the one it showed before.
         */
        public void bind(Group_GetSet item, OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                FilterResults filterResults = new FilterResults();
                if (charString.isEmpty()) {
                    // An empty query hands back the full list itself, so clearing the search
                    // points the visible list at the shared list again.
                    filterResults.values = group_dataList;
                } else {
                    ArrayList<Group_GetSet> filteredList = new ArrayList<>();
                    for (Group_GetSet row : group_dataList) {

                        // case-insensitive match on the group name
                        if (row.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    filterResults.values = filteredList;
                }

                // The visible list is left alone on the filter's worker thread; publishResults
                // swaps it in on the UI thread.
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Example: with groups "Math Club" and "Chess", the query "MAT" leaves only "Math
                // Club" here, and getItemCount then returns 1.
                group_dataList_filter = (ArrayList<Group_GetSet>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface OnItemClickListener {
        void onItemClick(Group_GetSet item);
    }
}
