/*
 * Holds an in-memory list of ResultItem rows for a RecyclerView and notifies the view of each
 * insert, replace and clear. Each item's viewType picks one of four layouts: 1000 for a primary
 * title, 1001 for a secondary title, 1002 for a two-text result row and 1003 for an empty row.
 * Result rows are drawn black when the item passed and dark orange otherwise.
 */
package com.brarovex.qshare.client.network;

import com.brarovex.qshare.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Show Network test result in the recycler view.
 */
public class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<ResultItem> items = new ArrayList<>();
    protected Context context;

    ResultAdapter(Context context) {
        this.context = context;
    }

    /**
     * Removes all rows as one range so the view gets a single notification; an empty list sends
     * none.
     */
    public void clearItems() {
        int count = items.size();
        if (count > 0) {
            items.subList(0, count).clear();
            notifyItemRangeRemoved(0, count);
        }
    }

    /**
     * index must already exist, because set replaces a row and does not grow the list.
     */
    public void setItem(ResultItem item, int index) {
        items.set(index, item);
        notifyItemChanged(index);
    }

    /**
     * Returns the new row's position so a caller can later replace that row with setItem.
     */
    public int addItem(ResultItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
        return items.size() - 1;
    }

    /**
     * Rows from index onward shift down by one.
     */
    public void insertItem(ResultItem item, int index, int fromIndexToStartNotifyChange) {
        items.add(index, item);
        notifyItemInserted(index);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With no items there is no position to look up, so the default type is returned.
        if (items.size() == 0) {
            return super.getItemViewType(position);
        } else {
            return items.get(position).viewType;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        // The holders keep their text views so that binding needs no further lookups.
        switch (viewType) {
            case 1000: // primary
                View primaryView = inflater.inflate(R.layout.result_primary_item, parent, false);
                PrimaryHolder primaryHolder = new PrimaryHolder(primaryView);
                primaryHolder.title = primaryView.findViewById(R.id.primary_title);
                vh = primaryHolder;
                break;
            case 1001: // secondary
                View secondaryView = inflater.inflate(R.layout.result_secondary_item, parent, false);
                SecondaryHolder secondaryHolder = new SecondaryHolder(secondaryView);
                secondaryHolder.title = secondaryView.findViewById(R.id.secondary_title);
                vh = secondaryHolder;
                break;
            case 1002: // test result
                View dualTextView = inflater.inflate(R.layout.result_dualtext_item, parent, false);
                DualTextHolder dualTextHolder = new DualTextHolder(dualTextView);
                dualTextHolder.title = dualTextView.findViewById(R.id.result_icon);
                dualTextHolder.subtitle = dualTextView.findViewById(R.id.result_title);
                // Starts black; onBindViewHolder then recolours each row from its item.
                dualTextHolder.title.setTextColor(context.getColor(R.color.black));
                dualTextHolder.subtitle.setTextColor(context.getColor(R.color.black));
                vh = dualTextHolder;
                break;
            case 1003: // empty
                View emptyView = inflater.inflate(R.layout.result_empty_item, parent, false);
                EmptyHolder emptyHolder = new EmptyHolder(emptyView);
                vh = emptyHolder;
                break;
            default:
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ResultItem item = items.get(position);
        // Switches on the holder's type, which was created from the item's viewType, so each cast
        // matches its holder; empty rows bind nothing.
        switch (holder.getItemViewType()) {
            case 1000:
                PrimaryHolder primaryHolder = (PrimaryHolder) holder;
                primaryHolder.title.setText(item.title);
                break;
            case 1001:
                SecondaryHolder secondaryHolder = (SecondaryHolder) holder;
                secondaryHolder.title.setText(item.title);
                break;
            case 1002:
                DualTextHolder dualHolder = (DualTextHolder) holder;
                dualHolder.title.setText(item.title);
                dualHolder.subtitle.setText(item.subtitle);
                // The colour is set on every bind because a recycled holder keeps the colour of
                // its last row.
                int color = context.getColor(item.passed ? R.color.black : R.color.dark_orange);
                dualHolder.title.setTextColor(color);
                dualHolder.subtitle.setTextColor(color);
                break;
            default:
                break;
        }
    }

    public static class PrimaryHolder extends RecyclerView.ViewHolder {
        TextView title;

        public PrimaryHolder(View itemView) {
            super(itemView);
        }
    }

    public static class DualTextHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;

        public DualTextHolder(View itemView) {
            super(itemView);
        }
    }

    public static class SecondaryHolder extends RecyclerView.ViewHolder {
        TextView title;

        public SecondaryHolder(View itemView) {
            super(itemView);
        }
    }

    public static class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }
}
