/*
 * Lists strings in a RecyclerView and passes the text of a tapped row to a listener. The adapter
 * keeps its own copy of the strings, filled by the constructor and replaced by setItems.
 */
package com.brarovex.qshare.client.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import databinding.StringItemBinding;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.StringViewHolder> {
    private final OnStringSelectedListener listener;
    private final List<String> items = new ArrayList<>();

    /**
     * Copies the given list, so later changes to the caller's list only show up after setItems.
     */
    StringListAdapter(OnStringSelectedListener listener,
                      List<String> items) {
        this.listener = listener;
        this.items.clear();
        this.items.addAll(items);
    }

    class StringViewHolder extends RecyclerView.ViewHolder {
        StringItemBinding binding;

        public StringViewHolder(@NonNull StringItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Reports the text the row's view shows at click time, not a value read from items.
     */
    private void onItemClicked(StringItemBinding binding, View view) {
        listener.onStringSelected(binding.itemText.getText().toString());
    }

    @Override
    public void onBindViewHolder(@NonNull StringViewHolder holder, int position) {
        StringItemBinding binding = holder.binding;
        binding.itemText.setText(items.get(position));
        // Set on every bind; since the handler reads the view's text, a recycled holder reports
        // its new string.
        binding.itemText.setOnClickListener(view -> this.onItemClicked(binding, view));
    }

    @NonNull
    @Override
    public StringViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        StringItemBinding binding = StringItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new StringViewHolder(binding);
    }

    /**
     * Replaces the whole list with a copy, so every row is rebound.
     */
    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Receives the text of the tapped row.
     */
    public interface OnStringSelectedListener {
        void onStringSelected(String item);
    }

}
