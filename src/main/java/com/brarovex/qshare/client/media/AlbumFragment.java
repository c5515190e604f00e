/*
 * Shows the device's media albums in a vertical list with dividers, using a shared MediaAdapter
 * set to album mode, and reloads them from the media store when the user pulls to refresh.
 */
package com.brarovex.qshare.client.media;

import com.brarovex.qshare.R;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseFragment;
import app.common.ShareUtils;
import logging.Logger;

public class AlbumFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;

    public static AlbumFragment newInstance(MediaAdapter adapter) {
        AlbumFragment fragment = new AlbumFragment();
        fragment.adapter = adapter;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_album;
    }

    @Override
    protected void initViews() {
        this.refreshLayout = getActivity().findViewById(R.id.album_refresh_layout);
        this.refreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void registerEvents() {
    }

    @Override
    protected void initData() {
        RecyclerView recyclerView = getActivity().findViewById(R.id.album_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(ShareUtils.createDivider(getContext(), R.drawable.divider));
        // Mode 0 must be set before the adapter is attached, so the first item count and the first
        // view holders are for albums.
        adapter.setMediaType(0);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void unregisterEvents() {

    }

    @Override
    public void onRefresh() {
        Logger.d("onRefresh");
        // loadData rebuilds every list from scratch, so the change notice has to follow it. The
        // spinner is then stopped at once, because the reload finishes on this thread.
        adapter.loadData();
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }
}
