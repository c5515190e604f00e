/*
 * Shows discovered network hosts as list rows, extending the shared app.cast DeviceListAdapter,
 * whose devices list, context and listener fields it fills. Each row shows the item title followed
 * by a code built from its detail string by ShareUtils.ipToCode. The row whose detail equals
 * ConnectionManager's host IP is coloured red, and a selected icon appears when the row's group
 * key matches a favourite host. reload loads the favourites from PrefsStore, hands them and the
 * device list to ConnectionManager.moveToFront, and redraws. Until reload runs, the favourites
 * list is empty and no row shows the icon.
 */
package com.brarovex.qshare.client.home;

import app.cast.ConnectionManager;

import app.common.PrefsStore;
import app.common.ShareUtils;

import app.model.NetworkItem;

import app.ui.binding.HostItemBinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;

import java.util.ArrayList;

public class DeviceListAdapter extends app.cast.DeviceListAdapter {

	/**
	 * Favourite hosts loaded by reload. The list starts empty, so the icon check finds no match
	 * before the first reload.
	 */
	private ArrayList<NetworkItem> cachedItems = new ArrayList<>();

	DeviceListAdapter(Context activity, ArrayList<NetworkItem> deviceDetails, ItemListener listener) {
		super(deviceDetails);
		this.context = activity;
		this.listener = listener;
	}

	/**
	 * The clicked view is ignored and only the item reaches the listener. With a null listener,
	 * taps do nothing.
	 */
	private void onItemClick(NetworkItem networkItem, View view) {
		if (listener != null) listener.onItemClick(networkItem);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		HostItemBinding binding = HostItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

		return new ItemViewHolder(binding);
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ItemViewHolder) {
			ItemViewHolder h = (ItemViewHolder) holder;

            (h.getBinding()).selectedIcon.setVisibility(View.GONE);

			NetworkItem networkItem = devices.get(position);

			String networkTitle = networkItem.getTitle();
			String networkDetail = networkItem.getDetail();
			String networkKey = networkItem.getGroupKey();

			(h.getBinding()).getRoot().setOnClickListener(v -> onItemClick(networkItem, v));
			String ip;
			// Rows with a null detail skip the text, colour and favourite handling and only get
			// the click listener.
			if (networkDetail != null) {
				ip = networkTitle + " (" + ShareUtils.ipToCode(networkDetail) + ")";
				// Both colour branches are set explicitly, so a recycled holder does not carry red
				// over from the connected host's row.
				if (networkDetail.equals(ConnectionManager.getInstance().getHostIp())) {
                    h.getBinding().nameText.setTextColor(context.getColor(R.color.textRed));
                }
                else {
                    h.getBinding().nameText.setTextColor(context.getColor(R.color.textBlack));
                }

                h.getBinding().nameText.setText(ip);
                // Matches favourites by group key rather than by IP. The first match is enough to
                // show the icon.
                if (cachedItems != null && networkKey!= null) {
                    for (NetworkItem network : cachedItems) {
                        if (network.getGroupKey().equals(networkKey)) {
                            h.getBinding().selectedIcon.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }

            }

            }
		}


	static class ItemViewHolder extends RecyclerView.ViewHolder {
		private final HostItemBinding binding;

		private ItemViewHolder(HostItemBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
		}

		public HostItemBinding getBinding() {
			return binding;
		}
	}

	public void reload() {
        cachedItems = PrefsStore.getFavoriteHosts(context);

        // The adapter's own list object is passed, so any reordering done there is what
        // notifyDataSetChanged below draws.
        ConnectionManager.moveToFront((ArrayList<NetworkItem>) devices, cachedItems);

        notifyDataSetChanged();
    }
}
