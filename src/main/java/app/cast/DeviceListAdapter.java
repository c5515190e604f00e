/*
 * Keeps a RecyclerView's item list in step with the items held by the ConnectionManager singleton,
 * narrowed when a filter is set to items whose note contains the filter text, ignoring case.
 * Adding or updating an item and changing the filter both rebuild the whole list from
 * ConnectionManager. The view is told this as one full removal followed by one full insertion;
 * subclasses supply the view holders and binding.
 */
package app.cast;

import app.model.NetworkItem;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    public List<NetworkItem> devices = new ArrayList<>();
    protected DeviceListAdapter.ItemListener listener;

    private String filterText = null;

    /**
     * Precondition: filterText is non-null, which reloadDevices checks before calling this. Both
     * sides are lowercased, so the filter "tv" matches the note "Living Room TV".
     */
    private boolean matchesFilter(NetworkItem o) {
        return o.getNote().toLowerCase().contains(filterText.toLowerCase());
    }

    private void reloadDevices() {
        // The removal is reported with the old size before the list is cleared, so the notified
        // range matches what the view currently shows.
        notifyItemRangeRemoved(0, devices.size());
        devices.clear();
        devices.addAll(ConnectionManager.getInstance().getItems());
        if (filterText != null && !filterText.isEmpty()) {
            // The stream collects into a new list, so the field ends up pointing at a different
            // list object rather than a filtered copy of the old one.
            devices = devices.stream().filter(this::matchesFilter).collect(Collectors.toList());
        }
        notifyItemRangeInserted(0, devices.size());
    }

    public interface ItemListener {
        void onItemClick(NetworkItem item);
    }

    protected DeviceListAdapter() {
        devices.addAll(ConnectionManager.getInstance().getItems());
    }

    protected DeviceListAdapter(ArrayList<NetworkItem> deviceList) {
        devices = deviceList;
    }

    public synchronized void clearDevices() {
        ConnectionManager.getInstance().clearItems();
        notifyItemRangeRemoved(0, devices.size());
        devices.clear();
    }

    public synchronized void addOrUpdate(NetworkItem item, ArrayList<NetworkItem> preserveList) {
        // When addItem returns false, the list is left untouched and no change notifications are
        // sent.
        if (!ConnectionManager.getInstance().addItem(item, preserveList)) {
            return;
        }

        reloadDevices();
    }

    public synchronized void setFilter(String text) {
        filterText = text;
        reloadDevices();
    }

    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }
}
