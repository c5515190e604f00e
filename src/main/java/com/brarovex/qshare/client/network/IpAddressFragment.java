/*
 * Lets the user pick or type a peer IP address and then open the network test for it. While the
 * fragment is resumed, a UDP broadcaster discovers devices, and each device found is added to the
 * list on the UI thread; tapping an entry fills the input. Typing or picking keeps the shared
 * argument bundle's ip and name up to date, and Connect is enabled only when the text matches
 * Patterns.IP_ADDRESS. Connect hands that bundle to NetworkTestFragment in place of the sub
 * container and pushes the change onto the back stack; the toolbar badge pops it again.
 */
package com.brarovex.qshare.client.network;

import com.brarovex.qshare.R;

import app.cast.AppConfig;
import app.cast.DividerDecoration;
import app.cast.ToolbarController;
import app.common.UdpBroadcaster;
import app.model.ItemListAdapter;
import app.model.NetworkItem;
import logging.Logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class IpAddressFragment extends Fragment implements View.OnClickListener {
    /**
     * Arguments handed to the test fragment. The text watcher and fillFromItem keep its "ip" and
     * "name" keys current, and the same instance is reused on every connect.
     */
    private final Bundle fragmentArgs = new Bundle();
    private ToolbarController toolbarController;
    private UdpBroadcaster broadcaster;
    private EditText ipInput;
    private ItemListAdapter adapter;
    private Button connectButton;
    private ImageView coverImage;
    /**
     * onDeviceFound posts to the UI thread before it touches the adapter; the other callbacks do
     * nothing.
     */
    private final UdpBroadcaster.UdpListener scanListener = new UdpBroadcaster.UdpListener() {
        @Override
        public void onStarted() {
        }

        @SuppressLint("NotifyDataSetChanged")
        private void addResult(NetworkItem item) {
            // The whole list is redrawn after each add, which is why the NotifyDataSetChanged lint
            // warning is suppressed.
            adapter.addOrUpdate(item, new ArrayList<>());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDeviceFound(NetworkItem networkItem) {
            // A detached fragment has no activity to post to, so the found device is dropped.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> addResult(networkItem));
        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onSendFailed() {

        }
    };

    private final TextWatcher ipTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The full text is checked again on every change, so Connect follows validity as the
            // user types or deletes.
            boolean matches = Patterns.IP_ADDRESS.matcher(s.toString()).matches();
            connectButton.setEnabled(matches);
            fragmentArgs.putString("ip", s.toString());

            if (count < 2) {
                // typed by hand rather than picked from the list: fall back to the default name
                fragmentArgs.putString("name", getString(R.string.ip_name_unknown));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Rebuilds the cover image's constraints: pinned to the parent's top and centred at half its
     * width. Portrait keeps a 3:2 aspect ratio, while landscape caps the height at 40% of the
     * parent instead. Both branches use the same drawable and top margin. A null view is ignored.
     */
    private void applyImageLayout(ImageView imageView, boolean isPortrait) {
        if (imageView == null) {
            return;
        }
        if (isPortrait) {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.matchConstraintPercentWidth = 0.5f;
            layoutParams.dimensionRatio = "3:2"; // image width:height
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.bottom_margin);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(R.drawable.background_cat3);
        } else {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.matchConstraintPercentWidth = 0.5f;
            layoutParams.matchConstraintPercentHeight = 0.4f;
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.bottom_margin);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(R.drawable.background_cat3);
        }
    }

    /**
     * Puts the picked item's detail into the input with the cursor at its end and stores the
     * detail and title as arguments. It enables Connect only if the detail matches the IP pattern.
     */
    private void fillFromItem(NetworkItem item) {
        ipInput.setText(item.getDetail());
        ipInput.setSelection(item.getDetail().length());
        ipInput.requestFocus();
        fragmentArgs.putString("ip", item.getDetail());
        // Written after setText, so the item's title wins over any name the text watcher stored
        // while the text changed.
        fragmentArgs.putString("name", item.getTitle());

        boolean matches = Patterns.IP_ADDRESS.matcher(item.getDetail()).matches();
        connectButton.setEnabled(matches);
    }

    /**
     * Posts the fill to the UI thread. Nothing happens when the activity captured at view creation
     * is null.
     */
    private void showItemOnUi(FragmentActivity activity, NetworkItem item) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> fillFromItem(item));
    }

    /**
     * The toolbar controller must be set here; setupToolbar and onClick use it without a null
     * check.
     */
    public static IpAddressFragment newInstance(ToolbarController toolbarController) {
        IpAddressFragment fragment = new IpAddressFragment();
        fragment.toolbarController = toolbarController;
        return fragment;
    }

    /**
     * Runs on every onResume, so the title, the hidden right icon and the badge listener are set
     * again each time this screen is shown.
     */
    private void setupToolbar() {
        toolbarController.showTitleOnly(getString(R.string.scan_content_description));
        toolbarController.setRightIconAction(false, null);
        toolbarController.setBadgeAction(true, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The broadcaster needs a Context, so it is built on attach; onResume starts it and
        // onPause stops it.
        this.broadcaster = new UdpBroadcaster(context, scanListener);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_connect:
                // Text shorter than 2 characters is ignored even when the button is clicked.
                if (ipInput.getText().length() < 2) {
                    return;
                }
                // The transaction is skipped when the fragment is not added, since there is no
                // parent manager to use.
                if (isAdded()) {
                    // The test fragment gets the same toolbar controller and this fragment's
                    // bundle holding ip and name.
                    Fragment fragment = NetworkTestFragment.newInstance(toolbarController);
                    fragment.setArguments(fragmentArgs);
                    FragmentTransaction t = getParentFragmentManager().beginTransaction();
                    t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    t.replace(R.id.container_sub, fragment);
                    // The back stack entry lets Back, or the badge, return to this screen.
                    t.addToBackStack(null);
                    t.commit();
                }
                break;
            case R.id.toolbar_badge_icon:
                // Pops only when an entry exists, so a badge tap on an empty back stack does
                // nothing.
                if (isAdded() && (getParentFragmentManager().getBackStackEntryCount() > 0)) {
                    getParentFragmentManager().popBackStack();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape relayout the cover; any other orientation leaves it as it
        // is.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                Logger.debug("in portrait");
                applyImageLayout(coverImage, true);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                Logger.debug("in landscape");
                applyImageLayout(coverImage, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        View view = inflater.inflate(R.layout.fragment_ip_address, container, false);
        ipInput = view.findViewById(R.id.input_ip_address);
        coverImage = view.findViewById(R.id.cover_image);

        ipInput.addTextChangedListener(ipTextWatcher);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_ip_address);
        connectButton = view.findViewById(R.id.button_connect);
        connectButton.setOnClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(activity, R.drawable.divider));

        // initialize adapter
        adapter = new ItemListAdapter(activity, item -> showItemOnUi(activity, item), false);

        // The adapter's click callback fills the input from the tapped item through showItemOnUi.
        recyclerView.setAdapter(adapter);
        // The cover is repositioned only on large screens; on other screens the inflated layout is
        // kept.
        if (AppConfig.getInstance().isScreenLarge()) {
            applyImageLayout(coverImage, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        }
        return view;
    }

    @Override
    public void onPause() {
        // Discovery stops while paused and restarts in onResume, so scans run only while this
        // screen is in the foreground.
        this.broadcaster.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        setupToolbar();
        this.broadcaster.start();
        super.onResume();
    }
}
