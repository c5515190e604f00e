/*
 * Shows a grid of matching device images and lets the user either open one in a full-screen pager
 * or pick several and hand them to ShowMediaActivity. MediaGridAdapter reports taps through
 * onSelected, and the fragment decides from select mode whether the tap was a selection or should
 * open MediaPreviewFragment. Select mode has no field of its own: it is read from titleText being
 * INVISIBLE, set by the select_text click and cleared by the back callback. Every resume triggers
 * onRefresh, which requeries the images and drops any selection.
 */
package app.media;

import app.cast.CastMessages;
import app.cast.AppConfig;

import state.RequestCodeHolder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.ShareUtils;
import app.ui.binding.RefreshListBinding;

import com.brarovex.qshare.R;
import com.brarovex.qshare.client.media.ShowMediaActivity;

import java.util.ArrayList;

import logging.Logger;

public class MediaGalleryFragment
        extends Fragment
        implements View.OnClickListener, MediaGridAdapter.SelectionListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Enabled from the start and registered against the view lifecycle, so it is active only while
     * this view exists; in select mode back leaves select mode instead of leaving the screen.
     */
    public OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (isSelectMode()) {
                binding.headerLayout.setVisibility(View.GONE);
                binding.toggleButton.setVisibility(View.GONE);
                binding.toggleButton.setChecked(false);
                binding.selectText.setVisibility(View.VISIBLE);
                binding.titleText.setVisibility(View.VISIBLE);
                adapter.setSelectMode(false);
                // Empties the selection and rebinds every cell, so no selection overlay stays
                // visible after leaving select mode.
                adapter.selectAll(false);
            } else {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };
    private RefreshListBinding binding;
    private MediaGridAdapter adapter;
    /**
     * Index of the last cell opened in preview; onHiddenChanged rebinds that cell when the grid is
     * shown again.
     */
    private int selectedPosition;

    /**
     * titleText doubles as the select-mode flag: onClick sets it INVISIBLE and the back callback
     * restores VISIBLE, so other code must not change its visibility.
     */
    private boolean isSelectMode() {
        return this.binding.titleText.getVisibility() == View.INVISIBLE;
    }

    private void shareSelected() {
        ArrayList<ShareUtils.MediaItem> items = this.adapter.getSelectedItems();

        // Both cast messages are sent before the handoff, and they stay sent even if the handoff
        // below fails.
        CastMessages.sendStopMedia();
        CastMessages.sendBye();

        try {
            // The request code and the selected items reach ShowMediaActivity through the
            // RequestCodeHolder singleton rather than through the Intent, so they must be stored
            // before startActivity.
            RequestCodeHolder.getInstance().setRequestCode(1102);
            RequestCodeHolder.getInstance().setItems(items,0, false);

            Intent sendIntent = new Intent(getActivity(), ShowMediaActivity.class);
            this.startActivity(sendIntent);
        } catch (Exception e) {
            Logger.d("media share error");
        }
    }

    /**
     * Example: with 3 items selected the string resource is filled with "3" and that "3" is
     * colored with highlight_text; the action button is enabled only for a count above zero.
     */
    private void updateSelectionTitle() {
        int size = adapter.getSelectedItems().size();
        String template = getString(R.string.media_selected_count, String.valueOf(size));
        SpannableString counter = ShareUtils.highlightText(
                template,
                requireActivity().getColor(R.color.highlight_text),
                new String[]{String.valueOf(size)});
        binding.actionButton.setEnabled(size > 0);
        binding.statusText.setText(counter);
    }

    @Override
    public void onRefresh() {
        // reload requeries MediaStore and already clears the selection; selectAll(false) also
        // resets the adapter's all-selected flag and rebinds cells so the overlays disappear.
        this.adapter.reload();
        this.adapter.selectAll(false);
        this.binding.refreshLayout.setRefreshing(false);
        this.binding.toggleButton.setChecked(false);
        this.updateSelectionTitle();
    }

    @Override
    public void onSelected(int position) {
        if (isSelectMode()) {
            // The toggle ends up checked only when the selected count equals the item count.
            this.binding.toggleButton.setChecked(adapter.isAllSelected());
            updateSelectionTitle();
        } else {
            this.selectedPosition = position;
            ArrayList<ShareUtils.MediaItem> items = adapter.getItems();
            // The preview gets the adapter's own items list, not a copy, so it pages over the same
            // objects the grid shows.
            MediaPreviewFragment previewFragment = new MediaPreviewFragment(items, position);
            showFragment(previewFragment);
        }
    }

    /**
     * Hides whatever currently sits in R.id.content and adds the new fragment with a back-stack
     * entry, so popping the stack removes it and shows the hidden fragment again. A fragment
     * already added is only shown, with no new back-stack entry.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();
        Fragment existed = fragmentManager.findFragmentById(R.id.content);
        if(existed != null){
            tx.hide(existed);
        }
        if(!fragment.isAdded()){
            tx.add(R.id.content, fragment);
            tx.addToBackStack(null);
        }
        tx.show(fragment);
        tx.commit();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon:
                this.backCallback.handleOnBackPressed();
                break;

            case R.id.action_button:
                this.shareSelected();
                break;

            case R.id.select_text:
                this.binding.toggleButton.setVisibility(View.VISIBLE);
                this.binding.selectText.setVisibility(View.GONE);
                this.binding.titleText.setVisibility(View.INVISIBLE);
                this.binding.headerLayout.setVisibility(View.VISIBLE);
                this.adapter.setSelectMode(true);
                updateSelectionTitle();
                break;

            case R.id.select_all_toggle:
                boolean checked = this.binding.toggleButton.isChecked();
                this.adapter.selectAll(checked);
                updateSelectionTitle();
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = RefreshListBinding.inflate(inflater);
        this.binding.backIcon.setOnClickListener(this);
        this.binding.selectText.setOnClickListener(this);
        this.binding.toggleButton.setOnClickListener(this);
        this.binding.actionButton.setOnClickListener(this);

        // SQL LIKE pattern on the file path column; the percent signs match any text before and
        // after.
        String[] paths = new String[] { "%download/InstaShare 2%" };
        this.adapter = new MediaGridAdapter(getContext(), paths, this);
        // An empty adapter still shows one placeholder cell, so the grid starts with one column;
        // otherwise it has five.
        int colSpanCount = this.adapter.isEmpty() ? 1 : 5;
        final GridLayoutManager layoutManager = new GridLayoutManager(requireActivity(), colSpanCount);
        this.binding.itemList.setLayoutManager(layoutManager);
        this.binding.itemList.setAdapter(this.adapter);
        this.binding.refreshLayout.setOnRefreshListener(this);

        // A single cell is the empty placeholder, which spans the whole row.
        this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                layoutManager.setSpanCount(adapter.getItemCount() != 1 ? 5 : 1);
            }
        });
        // Regular screens are locked to portrait; large screens keep their current orientation
        // handling.
        if (!AppConfig.getInstance().isScreenLarge())
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), this.backCallback);
        return this.binding.getRoot();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && this.getActivity() != null) {
            this.adapter.notifyItemChanged(this.selectedPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up images added while the screen was away.
        this.onRefresh();
    }
}
