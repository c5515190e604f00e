/*
 * Binds a list of ClientListAdapter.ClientRow entries to host_entry rows that show each wrapped
 * item's name, and forwards row taps to an ItemClickListener.
 */
package com.brarovex.qshare.client.control;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;

import java.util.ArrayList;

/**
 * Shows ClientRow names. A click reports the ip, name and uid of the row bound to that holder.
 */
public class ControllerAdapter extends RecyclerView.Adapter<ControllerAdapter.ControllerViewHolder> {

    private final Activity context;
    private final ItemClickListener listener;
    /**
     * Replaced by setItems. getItemCount and onBindViewHolder always read whichever list is
     * current, so it must be non-null.
     */
    private ArrayList<ClientListAdapter.ClientRow> items;

    ControllerAdapter(Activity context, ArrayList<ClientListAdapter.ClientRow> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ControllerViewHolder holder, int pos) {
        ClientListAdapter.ClientRow item = items.get(pos);
        holder.bind(item);
    }

    @Override
    public ControllerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the row's layout parameters come from RecyclerView
        // defaults rather than from the layout file's root.
        View view = LayoutInflater.from(context).inflate(R.layout.host_entry, null);
        return new ControllerViewHolder(view);
    }

    public void setItems(ArrayList<ClientListAdapter.ClientRow> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ControllerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameText;
        /**
         * Reassigned on every bind, so a recycled holder reports the row it now shows, not one it
         * showed earlier.
         */
        private ClientListAdapter.ClientRow item;

        ControllerViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            nameText = view.findViewById(R.id.host_name);
        }

        void bind(ClientListAdapter.ClientRow item) {
            this.item = item;
            this.nameText.setText(item.item.getName());
        }

        @Override
        public void onClick(View v) {
            // All three values are read at tap time from the wrapped item of the last bound row.
            String ip = item.item.getIp();
            String name = item.item.getName();
            String uid = item.item.getUid();
            listener.onItemClick(ip, name, uid);
        }
    }

    public interface ItemClickListener {
        void onItemClick(String ip, String name, String uid);
    }
}
