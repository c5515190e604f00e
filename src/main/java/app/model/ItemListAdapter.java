/*
 * Binds the inherited devices list into RecyclerView rows and marks each row whose group key also
 * appears in a stored list. load fills that list from PrefsStore.getFavoriteHosts, passes devices
 * and the list to ConnectionManager.moveToFront, and then refreshes every row. setItems and clear
 * change the list without a refresh. Row clicks go to the listener given to the constructor.
 */
package app.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.cast.DeviceListAdapter;
import app.cast.ConnectionManager;
import app.common.PrefsStore;
import app.common.ShareUtils;
import app.ui.binding.ItemBinding;

import java.util.ArrayList;

public class ItemListAdapter extends DeviceListAdapter
{
    private final boolean showDetails;
    /**
     * Stored list whose group keys decide the saved mark; setItems can replace it and clear can
     * empty it.
     */
    private ArrayList<NetworkItem> items;

    public ItemListAdapter(Context contxt, DeviceListAdapter.ItemListener l,
                           boolean showDetails_)
    {
        context = contxt;
        listener = l;
        showDetails = showDetails_;
        // Loading here fills items before the first bind, so marks are right on the first pass.
        load();
    }

    private void onItemClick(NetworkItem item, View view)
    {
        if (listener != null) listener.onItemClick(item);
    }

    public void clear() { items.clear(); }

    public void setItems(ArrayList<NetworkItem> items_) { items = items_; }

    public void load()
    {
        items = PrefsStore.getFavoriteHosts(context);
        ConnectionManager.moveToFront((ArrayList<NetworkItem>) devices, items);
        notifyDataSetChanged();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder_, final int position)
    {
        if (holder_ instanceof ItemListAdapter.ViewHolder) {
            ItemListAdapter.ViewHolder holder = (ItemListAdapter.ViewHolder) holder_;
            // Holders are recycled, so the mark is hidden first; otherwise a mark from an earlier
            // row would stay visible.
            holder.getBinding().savedMark.setVisibility(View.GONE);
            // Row content comes from devices, not from the stored list.
            final NetworkItem  item = devices.get(position);
            final String title = item.getTitle();
            final String addr = item.getDetail();
            final String groupKey = item.getGroupKey();
            View.OnClickListener listener = view -> onItemClick(item, view);
            holder.getBinding().getRoot().setOnClickListener(listener);
            // With showDetails on and a detail present, a row titled Den shows Den followed by
            // ShareUtils.ipToCode of the detail in parentheses; otherwise it shows only the title.
            holder.getBinding().titleText.setText((addr != null && showDetails) ?
                                               (title + " (" + ShareUtils.ipToCode(addr) + ")") : title);
            // Mark entries whose group is already in the stored list
            if (items != null && groupKey != null)
                for (NetworkItem item_ : items) {
                    // The first matching group key shows the mark and ends the scan.
                    if (item_.getGroupKey().equals(groupKey)) {
                        holder.getBinding().savedMark.setVisibility(View.VISIBLE);
                        break;
                    }
                }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        private final ItemBinding binding;

        private ViewHolder(ItemBinding binding_)
        {
            super(binding_.getRoot());
            binding = binding_;
        }
        ItemBinding getBinding() { return binding; }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int i)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself.
        ItemBinding binding = ItemBinding.inflate(layoutInflater, viewGroup, false);
        return new ItemListAdapter.ViewHolder(binding);
    }
}
