/*
 * Host-side control panel: it shows the host's clients in a RecyclerView split into Cast, Mirror
 * and Connected tabs, and lets the user switch display mode, toggle do-not-disturb, clear
 * annotations, disconnect everyone and open a help overlay. Views are looked up from the activity
 * in onActivityCreated, and then a socket callback is registered whose messages refresh the
 * adapter on the UI thread, until onDestroy removes it. Between onResume and onPause the fragment
 * is subscribed to EventBus, whose events redraw the mode icons and the disturb toggle. The
 * ConnectionManager singleton holds the display, layout and split modes, which the fragment both
 * reads and writes. On first use a tutorial overlay fills the list with sample clients, and the
 * first touch swaps in the real state through showHostMode.
 */
package com.brarovex.qshare.client.control;

import app.cast.CastMessages;
import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.cast.EventMessage;
import app.cast.SocketClient;
import app.cast.ToolbarController;
import app.common.DialogHelper;
import app.common.PrefsStore;
import logging.Logger;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.peer.HostInfo;
import com.brarovex.qshare.bean.transfer.ClientList;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HostControlFragment extends Fragment implements View.OnClickListener {
    /**
     * Set only by newInstance. It is handed to the adapter in bindViews and used by the toolbar
     * action and menu buttons in onClick. The fragment must therefore be built through newInstance
     * for this field, uiHelper and hostList to be non-null.
     */
    private HostControlCallback callback;
    private ToolbarController uiHelper;
    private LinearLayout splitModeButton;
    private LinearLayout floatingModeButton;
    private TextView splitLabel;
    private TextView floatingLabel;
    private ImageView modeIcon;
    private ImageView layoutIcon;
    private RecyclerView deviceList;
    private TextView castGroupText;
    private TextView mirrorGroupText;
    private TextView connectGroupText;
    private ImageView helpIcon;
    /**
     * Maps the tab index kept in selectedGroup (0, 1 or 2) to that tab's label and the adapter
     * item type it filters on. Built in bindViews and read by selectGroupByIndex.
     */
    private Map<Integer, Pair<TextView, ClientListAdapter.ItemType>> groupViews;
    private TextView countText;
    private TextView secondaryText;
    private TextView statusText;
    private TextView extraLabel;
    private ImageView closeIcon;
    private ConstraintLayout rootLayout;
    private View backgroundPanel;
    private View overlayView;
    private View hintPanel;
    private ImageView foregroundView;
    private View bottomPanel;
    private TextView hintText;
    private TextView hintTitleText;
    private View topPanel;
    private View disturbToggle;
    private ImageView disturbIcon;
    private TextView foregroundText;
    private EventBus eventBus;
    /**
     * Created only when the floating-mode button finds two or more ready cast clients.
     * refreshSelectDialog and applyCurrentModeIcons check it for null and for being shown before
     * they touch it.
     */
    private DeviceSelectDialog selectDialog;
    private ImageView mirrorIcon;
    private ClientListAdapter deviceAdapter;
    /**
     * Changed only by the tab clicks in onClick. updateTouchState shows the foreground prompt only
     * while this is 0, and showHostMode re-applies it after the help overlay.
     */
    private int selectedGroup = 0; // 0: Cast, 1: Mirror, 2: Connect
    private View disconnectAllButton;
    private View clearAnnotationsButton;
    /**
     * Passed to the adapter when it is constructed. Later refreshes replace the adapter's data
     * through updateClients with ConnectionManager's list, not with this object.
     */
    private ClientList hostList;
    private ClientList sampleClients;
    /**
     * Registered with SocketClient under this class's simple name in onActivityCreated and removed
     * under the same key in onDestroy. Only onMessage does any work; the connect, disconnect,
     * reset and give-up hooks are empty.
     */
    private final SocketClient.ConnectionCallback connectionCallback = new SocketClient.ConnectionCallback() {
        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onReset() {

        }

        @Override
        public void onReconnectGiveUp() {

        }

        // Every incoming message goes to both handlers in turn, and no handler stops the other
        // from running. Each CastMessages call is left to decide whether the message concerns
        // it. Transfer and cast requests are answered in ControlActivity's dialogs.
        @Override
        public boolean onMessage(String message) {
            refreshClientConnection(message);
            refreshClientPermissions(message);
            return false;
        }
    };

    /**
     * Landscape picks the split icon from splitCount, with named cases for 1, 6 and 9 only. Any
     * other count, such as 4 or 0, falls to the 4-split icon. Portrait ignores splitCount
     * altogether. Example: splitCount 9, isFloating false, isLandscape true gives the 9-split
     * landscape keep-ratio icon; splitCount 2 with the same flags gives the 4-split one.
     */
    private int pickModeIcon(int splitCount, boolean isFloating, boolean isLandscape) {
        if (isLandscape) {
            switch (splitCount) {
                case 1:
                    return isFloating ? R.drawable.ic_mode_fullscreen_landscape_floating : R.drawable.ic_mode_fullscreen_landscape_keep_ratio;
                case 6:
                    return isFloating ? R.drawable.ic_mode_6split_landscape_floating : R.drawable.ic_mode_6split_landscape_keep_ratio;
                case 9:
                    return isFloating ? R.drawable.ic_mode_9split_landscape_floating : R.drawable.ic_mode_9split_landscape_keep_ratio;
                default:
                    return isFloating ? R.drawable.ic_mode_4split_landscape_floating : R.drawable.ic_mode_4split_landscape_keep_ratio;
            }
        } else {
            return isFloating ? R.drawable.ic_mode_four_portrait_floating : R.drawable.ic_mode_four_portrait_keep_ratio;
        }
    }

    /**
     * All three tabs are reset first, so only the passed label ends up highlighted, and then the
     * adapter is switched to that item type. It does not change selectedGroup; callers that need
     * the index kept set it themselves.
     */
    private void selectGroup(TextView textView, ClientListAdapter.ItemType itemType) {
        resetGroupColors();
        setTextViewColors(textView,
                getActivity().getColor(R.color.client_view_text_yellow),
                getActivity().getColor(R.color.tab_selected));
        deviceAdapter.setCurrentType(itemType);
    }

    /**
     * Uses getActivity().findViewById, so it needs the fragment's view to be attached to the
     * activity already. It is called from onActivityCreated after initToolbar. The overlay and
     * hint views are hidden first, and the tutorial check at the end may show them again.
     */
    private void bindViews() {
        modeIcon = getActivity().findViewById(R.id.hostProjectionMode);
        layoutIcon = getActivity().findViewById(R.id.hostProjectionLayout);
        helpIcon = getActivity().findViewById(R.id.hostHelp);
        hintTitleText = getActivity().findViewById(R.id.hintTitleText);
        floatingLabel = getActivity().findViewById(R.id.hostFloatingTitle);
        splitLabel = getActivity().findViewById(R.id.hostSplitTitle);
        castGroupText = getActivity().findViewById(R.id.group_cast);
        mirrorGroupText = getActivity().findViewById(R.id.group_mirror);
        connectGroupText = getActivity().findViewById(R.id.group_connect);
        mirrorIcon = getActivity().findViewById(R.id.hostProjectionLayoutTitleImage);
        extraLabel = getActivity().findViewById(R.id.hostProjectionLayoutTitle);
        closeIcon = getActivity().findViewById(R.id.hostClose);
        countText = getActivity().findViewById(R.id.hostClientCount);
        secondaryText = getActivity().findViewById(R.id.hostClientCountText);
        disturbToggle = getActivity().findViewById(R.id.hostDoNotDisturbToggle);
        disturbIcon = getActivity().findViewById(R.id.hostDoNotDisturbIcon);
        statusText = getActivity().findViewById(R.id.hostStatusText);
        rootLayout = getActivity().findViewById(R.id.connectedHostHostPanel);
        bottomPanel = getActivity().findViewById(R.id.hostBottomPanel);
        hintText = getActivity().findViewById(R.id.hintText);
        topPanel = getActivity().findViewById(R.id.hostTopPanel);
        backgroundPanel = getActivity().findViewById(R.id.connectedHosthorizontalMenuBackground);
        overlayView = getActivity().findViewById(R.id.hostForegroundBackground);
        foregroundView = getActivity().findViewById(R.id.hostForegroundIcon);
        foregroundText = getActivity().findViewById(R.id.hostForegroundText);
        floatingModeButton = getActivity().findViewById(R.id.hostFloating);
        splitModeButton = getActivity().findViewById(R.id.hostSplits);
        hintPanel = getActivity().findViewById(R.id.hintPanel);
        clearAnnotationsButton = getActivity().findViewById(R.id.hostClearAllAnnotation);
        disconnectAllButton = getActivity().findViewById(R.id.hostDisconnectAll);
        disturbToggle = getActivity().findViewById(R.id.hostDoNotDisturbToggle);
        overlayView.setVisibility(View.GONE);
        hintPanel.setVisibility(View.GONE);
        hintTitleText.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);


        groupViews = new HashMap<>();
        groupViews.put(0, new Pair<>(castGroupText, ClientListAdapter.ItemType.CAST));
        groupViews.put(1, new Pair<>(mirrorGroupText, ClientListAdapter.ItemType.MIRROR));
        groupViews.put(2, new Pair<>(connectGroupText, ClientListAdapter.ItemType.CONNECTED));

        deviceList = getActivity().findViewById(R.id.recycle_list);
        // The layout manager catches IndexOutOfBoundsException during a layout pass and only
        // prints the stack trace, so that layout pass ends there and the exception does not
        // propagate.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        deviceList.setLayoutManager(layoutManager);
        // The adapter starts on the CAST type, which matches selectedGroup's default of 0 and the
        // cast tab highlight set just below.
        deviceAdapter = new ClientListAdapter(getActivity(), ClientListAdapter.ItemType.CAST, hostList, this.callback);
        deviceList.setAdapter(deviceAdapter);
        setTextViewColors(castGroupText,
                getActivity().getColor(R.color.client_view_text_yellow),
                getActivity().getColor(R.color.tab_selected));

        clearAnnotationsButton.setOnClickListener(this);
        disconnectAllButton.setOnClickListener(this);
        disturbToggle.setOnClickListener(this);
        floatingModeButton.setOnClickListener(this);
        splitModeButton.setOnClickListener(this);
        castGroupText.setOnClickListener(this);
        mirrorGroupText.setOnClickListener(this);
        connectGroupText.setOnClickListener(this);
        helpIcon.setOnClickListener(this);
        foregroundText.setOnClickListener(this);

        // The preference defaults to true, so the tutorial shows until onHostTouch stores false.
        // After that, bindViews goes straight to updateTouchState.
        if (PrefsStore.getShowHostTutorial(requireContext(), true)) {
            showTutorialLayout();
            overlayView.setOnTouchListener((v, event) -> onHostTouch(v, event));
        } else {
            updateTouchState();
        }
    }

    /**
     * Restores the live panel and clears the tutorial preference on the first touch of the
     * overlay. Returning false leaves the touch unconsumed by this listener.
     */
    private boolean onHostTouch(View v, MotionEvent event) {
        showHostMode();
        PrefsStore.setShowHostTutorial(requireContext(), false);
        return false;
    }

    /**
     * The chosen mode is applied before the refresh is sent with the chosen device's ip, name and
     * uid, and the dialog is dismissed last. targetMode is the layout mode captured when the
     * floating button was clicked.
     */
    private void onDeviceChosen(String targetMode, String deviceIp, String deviceName, String deviceUid) {
        Logger.debug("name: " + deviceName + ", ip: " + deviceIp);
        switchMode(targetMode);
        CastMessages.sendHostRefreshInfo(deviceIp, deviceName, deviceUid);
        selectDialog.dismissDialog();
    }

    private void goBack() {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Same as onHostTouch except that it leaves the tutorial preference alone, since this overlay
     * was opened from the help icon.
     */
    private boolean onHelpTouch(View v, MotionEvent event) {
        showHostMode();
        return false;
    }

    private void onStateChangedUi() {
        refreshSelectDialog();
    }

    /**
     * The client list update and the dialog refresh are posted to the UI thread, which the list
     * reads.
     */
    private void updateListThenRefresh() {
        // The adapter is reloaded from ConnectionManager before onStateChangedUi, so a showing
        // select dialog gets the new cast items.
        requireActivity().runOnUiThread(() -> {
            deviceAdapter.updateClients(ConnectionManager.getInstance().getClientList());
            onStateChangedUi();
        });
    }

    /**
     * refreshDeviceState posts one more runnable, so the count is updated after the current
     * UI-thread task has finished loading the adapter.
     */
    private void refreshAndSelect() {
        refreshDeviceState();
        refreshSelectDialog();
    }

    /**
     * The client list update and the count and dialog refresh are posted to the UI thread.
     */
    private void refreshAndSelectOnResume() {
        requireActivity().runOnUiThread(() -> {
            deviceAdapter.updateClients(ConnectionManager.getInstance().getClientList());
            refreshAndSelect();
        });
    }

    /**
     * Shows the adapter's total across all item types, not just the visible tab.
     */
    private void updateDeviceCount() {
        countText.setText(String.valueOf(deviceAdapter.getTotalCount()));
    }


    /**
     * The no-argument constructor is what the fragment framework uses to recreate the fragment. It
     * leaves callback, uiHelper and hostList null.
     */
    public HostControlFragment() {

    }

    /**
     * Fields are assigned directly rather than through arguments, so they exist only on the
     * instance built here.
     */
    public static HostControlFragment newInstance(ToolbarController uiHelper, ClientList hostList, HostControlCallback callback) {
        HostControlFragment fragment = new HostControlFragment();
        fragment.uiHelper = uiHelper;
        fragment.hostList = hostList;
        fragment.callback = callback;
        return fragment;
    }

    private void refreshClientConnection(String message) {
        // The lambda reloads the client list and refreshes any showing select dialog.
        CastMessages.receiveClientConnection(message, () -> updateListThenRefresh());
    }

    private void refreshClientPermissions(String message) {
        // The lambda reloads the client list, then updates the count and any showing select
        // dialog.
        CastMessages.receiveClientPermissionList(message, () -> refreshAndSelectOnResume());
    }


    /**
     * An index with no entry in groupViews, meaning anything outside 0 to 2, only logs a warning
     * and leaves the tab highlight and the adapter type unchanged.
     */
    private void selectGroupByIndex(int groupIndex) {
        Pair<TextView, ClientListAdapter.ItemType> groupView = groupViews.get(groupIndex);
        if (groupView != null) {
            selectGroup(groupView.first, groupView.second);
        } else {
            Logger.warn("Invalid group index: %d", groupIndex);
        }
    }

    /**
     * Only a showing dialog is refreshed. It gets every cast row from the adapter, not only the
     * ready ones that the floating button counts.
     */
    private void refreshSelectDialog() {
        if(selectDialog!= null && selectDialog.isDialogShowing()){
            Logger.debug("refresh select device dialog");
            selectDialog.updateList(deviceAdapter.getCastItems());
        }
    }

    /**
     * Every tab gets a transparent background with the unselected text colour; selectGroup then
     * highlights one.
     */
    private void resetGroupColors() {
        int backgroundColor = getActivity().getColor(R.color.green_background_color);

        setTextViewColors(castGroupText, Color.TRANSPARENT, backgroundColor);
        setTextViewColors(mirrorGroupText, Color.TRANSPARENT, backgroundColor);
        setTextViewColors(connectGroupText, Color.TRANSPARENT, backgroundColor);
    }

    /**
     * Undoes showTutorialLayout. It hides the overlay and hint views, shows the panels and controls
     * again, and puts the current client list back in the adapter in place of the sample clients.
     * It then re-applies selectedGroup, so the tab that was chosen before the help view stays
     * chosen.
     */
    private void showHostMode() {
        overlayView.setVisibility(View.GONE);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.purple_host_main_panel_background_color));
        backgroundPanel.setBackgroundColor(getResources().getColor(R.color.purple_host_main_panel_background_color));
        hintPanel.setVisibility(View.GONE);
        hintTitleText.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        if (bottomPanel != null) bottomPanel.setVisibility(View.VISIBLE);
        if (topPanel != null) topPanel.setVisibility(View.VISIBLE);
        updateModeDisplay(ConnectionManager.getInstance().getDisplayMode());
        disturbToggle.setVisibility(View.VISIBLE);
        clearAnnotationsButton.setVisibility(View.VISIBLE);
        disconnectAllButton.setVisibility(View.VISIBLE);
        disturbIcon.setImageResource(R.drawable.ic_do_not_disturb_on);
        countText.setTextColor(getResources().getColor(R.color.purple_main_text_color));
        secondaryText.setTextColor(getResources().getColor(R.color.purple_main_text_color));
        helpIcon.setImageResource(R.drawable.ic_host_help_off);
        statusText.setTextColor(getResources().getColor(R.color.purple_main_text_color));
        mirrorIcon.setImageResource(R.drawable.ic_host_layout_mirror);
        if (extraLabel != null)
            extraLabel.setTextColor(getResources().getColor(R.color.purple_main_text_color));

        closeIcon.setImageResource(R.drawable.ic_close_purple);
        // uiHelper was set by newInstance; this is a toolbar call on it, made after the panel
        // colours are restored.
        uiHelper.showErrorLayout(getContext());
        HostInfo hostInfo = ConnectionManager.getInstance().getHostInfo();
        // The close menu is enabled only when the host allows closing and its reported OS name
        // does not equal the one name checked here, compared ignoring case. initToolbar applies
        // the same rule.
        boolean isCloseEnable = !hostInfo.getOsName().equalsIgnoreCase("windows") && hostInfo.isCloseEnabled();
        uiHelper.setMenuAction(isCloseEnable, this);
        // Replaces the sample clients that showTutorialLayout put in the adapter.
        deviceAdapter.updateClients(ConnectionManager.getInstance().getClientList());
        updateDisturbState(AppConfig.getInstance().isDoNotDisturb());
        // selectGroupByIndex runs before updateTouchState, because updateTouchState reads
        // selectedGroup and the tutorial's forced cast highlight has to be undone first.
        selectGroupByIndex(selectedGroup);
        updateTouchState();
        // The list is stretched with MATCH_CONSTRAINT between the cast tab and the disturb toggle,
        // undoing the WRAP_CONTENT and unset bottom constraint that showTutorialLayout applied.
        // Portrait pins the end to the parent; landscape pins the start to the cast tab and the
        // end to the menu background.
        if (getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) deviceList.getLayoutParams();
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.host_main_panel_recycle_list_margin);
            layoutParams.bottomToTop = R.id.hostDoNotDisturbToggle;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToBottom = R.id.group_cast;
            deviceList.setLayoutParams(layoutParams);

        } else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) deviceList.getLayoutParams();
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.host_main_panel_recycle_list_margin);
            layoutParams.startToStart = R.id.group_cast;
            layoutParams.endToEnd = R.id.connectedHosthorizontalMenuBackground;
            layoutParams.topToBottom = R.id.group_cast;
            layoutParams.bottomToTop = R.id.hostDoNotDisturbToggle;
            deviceList.setLayoutParams(layoutParams);

        }


    }

    /**
     * The icon update is posted to the UI thread, but setDisplayMode runs at once on the calling
     * thread. ConnectionManager therefore holds the new mode before the icons are redrawn.
     */
    private void switchMode(String modeEvent) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateModeDisplay(modeEvent);
            }
        });
        ConnectionManager.getInstance().setDisplayMode(modeEvent);
    }

    /**
     * leftColor becomes the background and rightColor the text colour.
     */
    private void setTextViewColors(TextView textView, int leftColor, int rightColor) {
        textView.setBackgroundColor(leftColor);
        textView.setTextColor(rightColor);
    }

    /**
     * The label texts always follow ConnectionManager's layout and split modes. The state argument
     * only chooses which label is highlighted and which icons are shown. "fullscreen" and
     * "floating" share one branch, and any other string leaves icons and colours as they were.
     * Example: state "split", landscape, layout mode "floating", splitCount 6 gives the
     * four-landscape floating mode icon, the 6-split landscape keep-ratio layout icon, and
     * highlights the split label.
     */
    private void updateModeDisplay(String state) {
        boolean isLandscape = ConnectionManager.getInstance().getHostInfo().getIsLandscape();
        int splitCount = ConnectionManager.getInstance().getSplitCount();
        boolean layoutIsFloating = ConnectionManager.getInstance().getLayoutMode().equals("floating");

        int floatingStringRes = layoutIsFloating ? R.string.floating_keep_ratio : R.string.splits_keep_ratio;
        int splitStringRes = ConnectionManager.getInstance().getSplitMode().equals("smart") ? R.string.smart_mode : R.string.device_name_order;
        splitLabel.setText(splitStringRes);
        floatingLabel.setText(floatingStringRes);

        switch (state) {
            case "split":
                if (isLandscape) {
                    modeIcon.setImageResource(layoutIsFloating ? R.drawable.ic_mode_four_landscape_floating : R.drawable.ic_mode_fullscreen_landscape_floating);
                } else {
                    modeIcon.setImageResource(layoutIsFloating ? R.drawable.ic_mode_split_portrait_floating : R.drawable.ic_mode_six_portrait_keep_ratio);

                }
                floatingLabel.setTextColor(getContext().getColor(R.color.purple_main_text_color));
                layoutIcon.setImageResource(pickModeIcon(splitCount, false, isLandscape));
                splitLabel.setTextColor(getContext().getColor(R.color.tab_selected));
                break;
            case "fullscreen":
            case "floating":
                layoutIcon.setImageResource(pickModeIcon(splitCount, true, isLandscape));
                splitLabel.setTextColor(getContext().getColor(R.color.purple_main_text_color));
                if (isLandscape) {
                    modeIcon.setImageResource(!layoutIsFloating ? R.drawable.ic_mode_fullscreen_landscape_keep_ratio : R.drawable.ic_mode_fullscreen_landscape);
                } else {
                    modeIcon.setImageResource(!layoutIsFloating ? R.drawable.ic_mode_fullscreen_portrait : R.drawable.ic_mode_floating_portrait);

                }
                floatingLabel.setTextColor(getContext().getColor(R.color.tab_selected));
                break;
        }
    }

    /**
     * Sets up the toolbar's title and its action, secondary and menu buttons, with this fragment
     * as the click listener that onClick handles.
     */
    private void initToolbar() {
        uiHelper.showTitleOnly(getString(R.string.host_control_title));
        uiHelper.setSecondaryButtonAction(true, this);
        // The close button is disabled unless the host reports ams.
        if (!ConnectionManager.getInstance().isAms()) {
            uiHelper.disableCloseButton();
        }
        uiHelper.setPrimaryButtonAction(true, this);
        HostInfo hostInfo = ConnectionManager.getInstance().getHostInfo();
        boolean isCloseEnable = !hostInfo.getOsName().equalsIgnoreCase("windows") && hostInfo.isCloseEnabled();
        uiHelper.setMenuAction(isCloseEnable, this);
    }


    /**
     * Builds the tutorial and help view. Panels and buttons are set INVISIBLE rather than GONE, so
     * they keep their space and the constraint layout does not shift under the hint overlay. The
     * adapter is filled with sample clients here, and they stay until showHostMode reloads the
     * client list.
     */
    private void showTutorialLayout() {
        // This highlights the cast tab without touching selectedGroup, which keeps the earlier tab
        // for showHostMode to restore.
        selectGroup(castGroupText, ClientListAdapter.ItemType.CAST);
        backgroundPanel.setBackgroundColor(getResources().getColor(R.color.main_panel_background_color));
        countText.setTextColor(getResources().getColor(R.color.green_main_text_color));
        secondaryText.setTextColor(getResources().getColor(R.color.green_main_text_color));
        helpIcon.setImageResource(R.drawable.ic_host_help_on);
        floatingModeButton.setBackgroundColor(getResources().getColor(R.color.purple_host_main_panel_background_color));
        splitModeButton.setBackgroundColor(getResources().getColor(R.color.purple_host_main_panel_background_color));
        deviceList.setBackgroundColor(getResources().getColor(R.color.purple_host_main_panel_background_color));
        modeIcon.setImageResource(R.drawable.ic_mode_fullscreen_landscape);
        floatingLabel.setTextColor(getResources().getColor(R.color.tab_selected));
        mirrorIcon.setImageResource(R.drawable.ic_host_layout_mirror_off);
        if (extraLabel != null)
            extraLabel.setTextColor(getResources().getColor(R.color.green_main_text_color));

        if (bottomPanel != null) bottomPanel.setVisibility(View.INVISIBLE);
        if (topPanel != null) topPanel.setVisibility(View.INVISIBLE);
        castGroupText.setTextColor(getResources().getColor(R.color.tab_selected));
        // The layout icon is always drawn as floating and landscape here, whatever the device
        // orientation.
        layoutIcon.setImageResource(pickModeIcon(ConnectionManager.getInstance().getSplitCount(), true, true));
        splitLabel.setTextColor(getContext().getColor(R.color.purple_main_text_color));
        mirrorGroupText.setBackgroundColor(getResources().getColor(R.color.purple_host_main_panel_background_color));
        connectGroupText.setBackgroundColor(getResources().getColor(R.color.purple_host_main_panel_background_color));
        disturbToggle.setVisibility(View.INVISIBLE);
        clearAnnotationsButton.setVisibility(View.INVISIBLE);
        disconnectAllButton.setVisibility(View.INVISIBLE);
        disturbIcon.setImageResource(R.drawable.ic_do_not_disturb_green);
        statusText.setTextColor(getResources().getColor(R.color.green_main_text_color));
        closeIcon.setImageResource(R.drawable.ic_close_green);
        overlayView.setVisibility(View.VISIBLE);
        hintPanel.setVisibility(View.VISIBLE);
        hintTitleText.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
        // The foreground prompt is hidden under the overlay; updateTouchState decides again once
        // showHostMode runs.
        foregroundView.setVisibility(View.GONE);
        foregroundText.setVisibility(View.GONE);
        uiHelper.showErrorState(getContext(), getResources().getString(R.string.waiting_for_incoming_requests));
        Gson gson = new Gson();

        // sample clients shown while the help overlay is visible
        String sampleJson = "{\"type\":\"hostController\",\"cmd\":\"transfer\",\"action\":\"approve\",\"mode\":\"split\",\"mirrorConfirm\":true,\"connectionWindow\":false,\"mirrorConfirmEnable\":true,\"connectionWindowEnable\":true,\"synchronizationEnable\":true,\"ams\":true,\"audioAssistant\":false,\"supportAllApps\":false,\"audioVolume\":0,\"supportMode\":\"floating\",\"splitMode\":\"smart\",\"splitCount\":9,\"total\":1,\"data\":{\"list\":[{\"name\":\"Sample_Device_1\",\"ip\":\"192.168.50.81\",\"status\":2,\"annotation\":true,\"touch\":true,\"visible\":true,\"uid\":\"F6FA216BBC0B986BFC6D04B6975F0037583BAFF16F1C1FCB38D342225F60DC08\"},{\"name\":\"Sample_Device_2\",\"ip\":\"192.168.50.81\",\"status\":3,\"annotation\":true,\"touch\":true,\"visible\":true,\"uid\":\"F6FA216BBC0B986BFC6D04B6975F0037583BAFF16F1C1FCB38D342225F60DC08\"}]}}";
        // sampleClients only ever holds these sample clients, parsed by Gson into a ClientList.
        sampleClients = gson.fromJson(sampleJson, ClientList.class);
        // This replaces the adapter contents, and the count and tabs now reflect the samples until
        // showHostMode reloads the real list.
        deviceAdapter.updateClients(sampleClients);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.main_panel_background_color));
        // The list wraps its content and its bottom constraint is unset, so it does not stretch
        // down to the hidden disturb toggle while the hint is shown.
        if (getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) deviceList.getLayoutParams();
            layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToBottom = R.id.group_cast;
            deviceList.setLayoutParams(layoutParams);

        } else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) deviceList.getLayoutParams();
            layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.host_main_panel_recycle_list_margin);
            layoutParams.startToStart = R.id.group_cast;
            layoutParams.endToEnd = R.id.connectedHosthorizontalMenuBackground;
            layoutParams.topToBottom = R.id.group_cast;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            deviceList.setLayoutParams(layoutParams);

        }

    }

    /**
     * The foreground prompt is shown, and the list made non-clickable, only when the host is not
     * in the foreground, the Cast tab is selected and the display mode is not "floating". Example:
     * mode "split", tab 0, not foreground shows the prompt; selecting the Mirror tab, or mode
     * "floating", hides it again.
     */
    private void updateTouchState() {
        ConnectionManager hostManager = ConnectionManager.getInstance();
        if (!hostManager.isForeground() && selectedGroup == 0 && !hostManager.getDisplayMode().equals("floating")) {
            foregroundView.setClickable(true);
            foregroundView.setFocusable(true);
            deviceList.setClickable(false);
            deviceList.setFocusable(false);
            foregroundView.setVisibility(View.VISIBLE);
            foregroundText.setVisibility(View.VISIBLE);
        } else {
            foregroundView.setClickable(false);
            foregroundView.setFocusable(false);
            deviceList.setClickable(true);
            deviceList.setFocusable(true);
            foregroundView.setVisibility(View.GONE);
            foregroundText.setVisibility(View.GONE);
        }
    }

    private void refreshModeDisplay() {
        applyCurrentModeIcons();
    }

    /**
     * A mode string other than the three named ones skips the redraw, but a showing select dialog
     * is still dismissed.
     */
    private void applyCurrentModeIcons() {
        String mode = ConnectionManager.getInstance().getDisplayMode();
        switch (mode) {
            case "split":
                updateModeDisplay("split");
                break;
            case "fullscreen":
                updateModeDisplay("fullscreen");
                break;
            case "floating":
                updateModeDisplay("floating");
                break;
        }
        if (selectDialog != null) {
            if (selectDialog.isDialogShowing())
                selectDialog.dismissDialog();
        }
    }


    /**
     * Returns without doing anything once the fragment is detached and getActivity() is null;
     * otherwise the count update is posted to the UI thread.
     */
    private void refreshDeviceState() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> updateDeviceCount());
    }

    /**
     * The argument mirrors AppConfig's client-ready flag, and the toggle, icon and status
     * colour are set from it.
     */
    private void updateDisturbState(boolean disturbOn) {
        if (disturbOn) {
            disturbToggle.setBackgroundResource(R.drawable.switch_button_bg_on);
            disturbIcon.setImageResource(R.drawable.ic_do_not_disturb_off);
            statusText.setTextColor(getActivity().getColor(R.color.white));
        } else {
            disturbToggle.setBackgroundResource(R.drawable.switch_button_bg_off);
            disturbIcon.setImageResource(R.drawable.ic_do_not_disturb_on);
            statusText.setTextColor(getActivity().getColor(R.color.purple_main_text_color));
        }
    }

    /**
     * Builds a new list of the rows whose item reports ready, in their original order; the input
     * list is left unchanged. An empty input gives an empty result.
     */
    private ArrayList<ClientListAdapter.ClientRow> filterReadyDevices(ArrayList<ClientListAdapter.ClientRow> deviceList) {
        ArrayList<ClientListAdapter.ClientRow> readyList = new ArrayList<>();
        for (ClientListAdapter.ClientRow item : deviceList) {
            if (item.item.isReady()) {
                readyList.add(item);
            }
        }
        return readyList;
    }

    /**
     * The order matters: the toolbar first, then the views and adapter, then the count. The socket
     * callback is added last, so messages that touch deviceAdapter arrive only after it exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("onActivityCreated");
        initToolbar();
        bindViews();
        refreshDeviceState();
        SocketClient.getInstance().addCallback(HostControlFragment.class.getSimpleName(), this.connectionCallback);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // Toolbar buttons and panel controls share this one listener, so the toolbar ids and the
        // layout ids are handled in one switch.
        switch (view.getId()) {
            case R.id.top_toobar_secondary_button:
                // The back navigation happens before AppConfig is told to leave the host.
                goBack();
                AppConfig.getInstance().leaveHost();
                break;
            case R.id.top_toobar_menu_icon:
                // A restricted user takes priority and opens settings. Otherwise an ams host hands
                // off to the callback, and in every other case the close button is disabled.
                if (ConnectionManager.getInstance().isRestrictedUser()) {
                    DialogHelper.showSettingsDialog(getActivity());
                    break;
                } else if (ConnectionManager.getInstance().isAms()) {
                    callback.onTertiaryAction();
                } else {
                    uiHelper.disableCloseButton();
                }
                break;

            case R.id.top_toobar_action_button:
                callback.onSecondaryAction();
                break;
            case R.id.hostClearAllAnnotation:
                Logger.debug("click clear all annotations");
                DialogHelper.showRemoveDialog(getActivity());
                break;
            case R.id.hostDoNotDisturbToggle:
                Logger.debug("click disturb");
                // Flips the stored flag, redraws the toggle from the new value, then sends the new
                // state to the host.
                boolean disturbOn = !AppConfig.getInstance().isDoNotDisturb();
                AppConfig.getInstance().setDoNotDisturb(disturbOn);
                updateDisturbState(disturbOn);
                CastMessages.sendDoNotDisturb(disturbOn);
                break;
            case R.id.hostFloating:
                // The current layout mode is read at click time and captured in the dialog's
                // lambda, so a device picked later is applied with this mode. The decision is made
                // on the ready cast rows: none sends empty ip and name with a null uid, one sends
                // that device, and two or more open a dialog that lists every cast row.
                String mode = ConnectionManager.getInstance().getLayoutMode();
                Logger.debug("select floating mode");
                ArrayList<ClientListAdapter.ClientRow> deviceList = deviceAdapter.getCastItems();
                ArrayList<ClientListAdapter.ClientRow> filteredList = filterReadyDevices(deviceList);
                switch (filteredList.size()) {
                    case 0:
                        switchMode(mode);
                        CastMessages.sendHostRefreshInfo("", "", null);
                        break;
                    case 1:
                        switchMode(mode);
                        CastMessages.sendHostRefreshInfo(filteredList.get(0).item.getIp(), filteredList.get(0).item.getName(), filteredList.get(0).item.getUid());
                        break;
                    default:
                        Logger.debug("show select device dialog");
                        selectDialog = new DeviceSelectDialog(getActivity(), deviceList, (deviceIp, deviceName, deviceUid) -> onDeviceChosen(mode,
                                deviceIp,
                                deviceName,
                                deviceUid));
                        selectDialog.showDialog();

                        break;
                }
                break;
            case R.id.hostSplits:
                // A click while the mode is already "split" does nothing, so no refresh is sent to
                // the host.
                if (ConnectionManager.getInstance().getDisplayMode().equals("split"))
                    break;
                Logger.debug("select split mode");
                switchMode("split");
                CastMessages.sendHostRefreshInfo("", "", null);
                break;
            case R.id.hostForegroundText:
                Logger.debug("click foreground");
                CastMessages.sendHostRefreshPermissions();
                break;
            case R.id.group_cast:
                Logger.debug("select group cast");
                // Each tab click stores its index before updateTouchState runs, since that method
                // reads selectedGroup. Calling selectGroup before or after it gives the same
                // result.
                selectedGroup = 0;
                selectGroup(castGroupText, ClientListAdapter.ItemType.CAST);
                updateTouchState();
                break;
            case R.id.group_mirror:
                Logger.debug("select group mirror");
                selectedGroup = 1;
                updateTouchState();
                selectGroup(mirrorGroupText, ClientListAdapter.ItemType.MIRROR);
                break;
            case R.id.group_connect:
                Logger.debug("select group connect");
                selectedGroup = 2;
                updateTouchState();
                selectGroup(connectGroupText, ClientListAdapter.ItemType.CONNECTED);
                break;
            case R.id.hostHelp:
                Logger.debug("click host help");
                showTutorialLayout();
                // The help listener replaces the tutorial one, so leaving help does not change the
                // tutorial preference.
                overlayView.setOnTouchListener((v, event) -> onHelpTouch(v, event));
                break;
            case R.id.hostDisconnectAll:
                Logger.debug("click disconnect all");
                // The dialog is given goBack to run as its callback.
                DialogHelper.showStorageResetDialog(getActivity(), () -> goBack());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_host, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the socket callback under the same key it was added with in onActivityCreated.
        SocketClient.getInstance().removeCallback(HostControlFragment.class.getSimpleName());
    }

    /**
     * Delivered on the main thread. "host_refresh" redraws the mode icons and re-checks the
     * foreground prompt, "do_not_disturb" redraws the toggle from AppConfig, and other event names
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage event) {
        switch (event.getName()) {
            case "host_refresh":
                refreshModeDisplay();
                updateTouchState();
                break;
            case "do_not_disturb":
                updateDisturbState(AppConfig.getInstance().isDoNotDisturb());
                break;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("onPause");
        // Pairs with the registration in onResume, which is also where eventBus is assigned.
        eventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("onResume");
        // A fragment whose app is no longer host posts "abandon_host" but still runs the rest of
        // onResume.
        if (!AppConfig.getInstance().isHost()) {
            Logger.debug("host abandon, back to home");
            EventBus.getDefault().post(new EventMessage("abandon_host"));
        }
        // The mode icons are redrawn on every resume. The disturb and touch state are restored
        // only once the tutorial is done, so the tutorial's colours and hidden prompt stay while
        // it is pending.
        refreshModeDisplay();
        if (!PrefsStore.getShowHostTutorial(getContext(), true)) {
            updateDisturbState(AppConfig.getInstance().isDoNotDisturb());
            updateTouchState();
        }
        eventBus = EventBus.getDefault();
        eventBus.register(this);

    }

    /**
     * Supplied through newInstance. onClick calls onSecondaryAction from the toolbar action button
     * and onTertiaryAction from the menu icon when the host is ams.
     */
    interface HostControlCallback {
        void onPrimaryAction();

        void onSecondaryAction();

        void onTertiaryAction();
    }
}
