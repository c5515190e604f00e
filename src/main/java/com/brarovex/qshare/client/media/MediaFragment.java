/*
 * Shows one album's photos or videos in a five-column grid, with two tabs that switch between them
 * and recolor to show the active one, plus an empty-state message when the chosen list has no
 * items. It shares a MediaAdapter with the album screen; the album position is handed over at
 * creation and must reach the adapter before any mode change. Pull-to-refresh reloads the media
 * store and re-applies the album and the current mode. A "host_stop_call" event on the event bus
 * closes the screen.
 */
package com.brarovex.qshare.client.media;

import com.brarovex.qshare.R;

import app.cast.EventMessage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import base.BaseFragment;
import logging.Logger;

public class MediaFragment extends BaseFragment implements View.OnClickListener{
    private SwipeRefreshLayout refreshLayout;
    private ImageView photoIcon;
    private ImageView videoIcon;
    private TextView photoLabel;
    private TextView videoLabel;
    private TextView emptyView;


    /**
     * This must run after the mode is set, since it reads the count of the current list.
     */
    private void showEmpty(int res) {
        if (adapter.getItemCount() == 0) {
            emptyView.setText(res);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void resetTabColors() {
        photoIcon.setImageResource(R.drawable.photo2_black);
        videoIcon.setImageResource(R.drawable.video_black);
        photoLabel.setTextColor(getActivity().getColor(R.color.black));
        videoLabel.setTextColor(getActivity().getColor(R.color.black));
    }

    /**
     * adapter and albumIndex are fields of the base class; pos is a position in the adapter's
     * album list.
     */
    public static MediaFragment newInstance(MediaAdapter adapter, int pos) {
        MediaFragment fragment = new MediaFragment();
        fragment.adapter = adapter;
        fragment.albumIndex = pos;
        return fragment;
    }

    private void setTab(ImageView icon, int iconRes, TextView label) {
        icon.setImageResource(iconRes);
        label.setTextColor(getActivity().getColor(R.color.sharerRed));
    }

    @Override
    protected int getLayoutId(){
        return R.layout.fragment_media;
    }

    @Override
    protected void initViews() {
        this.refreshLayout = getActivity().findViewById(R.id.refresh_layout);
        this.refreshLayout.setOnRefreshListener(this);
        this.photoIcon = getActivity().findViewById(R.id.photo_icon);
        this.videoIcon = getActivity().findViewById(R.id.video_icon);
        this.photoLabel = getActivity().findViewById(R.id.photo_label);
        this.videoLabel = getActivity().findViewById(R.id.video_label);
        this.emptyView = getActivity().findViewById(R.id.empty_text);
        getActivity().findViewById(R.id.photo_tab).setOnClickListener(this);
        getActivity().findViewById(R.id.video_tab).setOnClickListener(this);
        // The photo tab starts highlighted to match the mode 1 set in initData.
        setTab(photoIcon, R.drawable.photo2, photoLabel);
    }

    @Override
    protected void registerEvents() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData(){
        RecyclerView recyclerView = getActivity().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        // The album index goes first, because setMediaType(1) reads it.
        adapter.setAlbumIndex(albumIndex);
        adapter.setMediaType(1);
        recyclerView.setAdapter( adapter);
        showEmpty(R.string.no_media_photo);
    }

    @Override
    protected void unregisterEvents() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {
        Logger.d("onRefresh");
        adapter.loadData();
        adapter.setAlbumIndex(this.albumIndex);
        // loadData reset the photo and video lists to all media, so re-applying the current mode
        // narrows them to the album again; without it the grid would show every item. The index is
        // matched by position in the rebuilt album list.
        adapter.setMediaType(adapter.getMediaType());
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.photo_tab:
                Logger.d("type photo");
                // Both tabs are reset to black before the chosen one is highlighted, so only one
                // tab is ever red.
                resetTabColors();
                setTab(photoIcon, R.drawable.photo2, photoLabel);
                adapter.setMediaType(1);
                adapter.notifyDataSetChanged();
                showEmpty(R.string.no_media_photo);
                break;
            case R.id.video_tab:
                Logger.d("type video");
                resetTabColors();
                setTab(videoIcon, R.drawable.video, videoLabel);
                adapter.setMediaType(2);
                adapter.notifyDataSetChanged();
                showEmpty(R.string.no_media_video);
                break;
        }
    }


    /**
     * Delivered on the main thread, where the back navigation must run; other event names are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage event) {
        if ("host_stop_call".equals(event.getName())) {
            getActivity().onBackPressed();
        }
    }
}
