/*
 * Shows scanned Bluetooth devices as "name (address)" rows in a RecyclerView and reports the
 * device of a tapped row to a listener. Devices are only appended one at a time or cleared all at
 * once, so rows stay in insertion order.
 */
package com.brarovex.qshare.client.search;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import databinding.DeviceItemBinding;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The search fragment passes connectToDevice here.
     */
    interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final DeviceItemBinding binding;

        public DeviceViewHolder(@NonNull DeviceItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Holds devices in insertion order with no duplicate check; the search fragment keeps each
     * address once before calling addDevice.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    private final OnDeviceSelectedListener listener;

    DeviceListAdapter(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies only the new last position, so the other rows are not rebound; for example, a third
     * device is inserted at position 2.
     */
    void addDevice(BluetoothDevice device) {
        devices.add(device);
        notifyItemInserted(devices.size() - 1);
    }

    void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * position is the one captured when the row was bound, and the device is looked up again from
     * the list at click time.
     */
    private void onItemClicked(int position, View view) {
        listener.onDeviceSelected(devices.get(position));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates DeviceViewHolder.
        DeviceListAdapter.DeviceViewHolder deviceViewHolder = (DeviceListAdapter.DeviceViewHolder) holder;
        BluetoothDevice device = devices.get(position);
        deviceViewHolder.binding.deviceName.setText(
                MessageFormat.format(
                        "{0} ({1})",
                        device.getName(),
                        device.getAddress())
        );
        deviceViewHolder.binding.itemLayout.setOnClickListener(view -> this.onItemClicked(position, view));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DeviceViewHolder(DeviceItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }
}
