/*
 * Settings screen with three switches (mirror confirm, synchronize, connection window) and an
 * abandon button. refreshSwitches reads their checked and enabled states from ConnectionManager on
 * resume and on the host_refresh, permission and synchronize events. Views are looked up through
 * the activity in onActivityCreated, which runs before onResume uses them. The back press, the
 * abandon button and some host_refresh outcomes pop this fragment off the back stack; abandon then
 * also calls the callback given to newInstance.
 */
package com.brarovex.qshare.client.control;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.cast.CastMessages;
import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.cast.EventMessage;
import app.cast.ToolbarController;
import app.common.DialogHelper;

import com.brarovex.qshare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import logging.Logger;

/**
 * Settings screen pushed onto the back stack. Each switch writes one ConnectionManager flag and
 * broadcasts the change.
 */
public class HostSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private Switch mirrorSwitch;
    private Switch syncSwitch;
    private Switch connectionSwitch;

    private TextView dndText;
    private TextView syncText;
    private TextView connectionText;

    /**
     * Set only by newInstance; a fragment created any other way has both fields null.
     */
    private ToolbarController toolbarController;
    private AbandonCallback abandonListener;
    private EventBus eventBus;

    /**
     * With do not disturb on, the mirror switch is dimmed to 0.3 and disabled. The text switches to
     * the scanning note only while mirror confirm is enabled, but the colour is always dnd_color.
     */
    private void updateDoNotDisturb(boolean isClientReady) {
        Logger.d("enableDoNotDisturb: " + isClientReady);
        // Callers pass AppConfig's do-not-disturb flag.
        if (isClientReady) {
            mirrorSwitch.setAlpha(0.3f);
            mirrorSwitch.setEnabled(false);

            if (ConnectionManager.getInstance().isMirrorConfirmEnable()) {
                dndText.setAlpha(1);
                dndText.setText(getString(R.string.host_dnd_when_scanning));
            }

            dndText.setTextColor(getActivity().getColor(R.color.dnd_color));
        } else {
            mirrorSwitch.setAlpha(1);
            mirrorSwitch.setEnabled(true);

            dndText.setAlpha(0.5f);
            dndText.setText(getString(R.string.host_dnd_desc));
            dndText.setTextColor(getActivity().getColor(R.color.white));
        }
    }

    /**
     * Enabled from construction. It is registered against the view lifecycle in onCreateView, so
     * it intercepts back only while the view exists. It is also called directly to pop this
     * fragment and return to the previous one.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    };

    public static HostSettingsFragment newInstance(ToolbarController toolbarController, AbandonCallback listener) {
        HostSettingsFragment fragment = new HostSettingsFragment();
        fragment.toolbarController = toolbarController;
        fragment.abandonListener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        return inflater.inflate(R.layout.fragment_host_settings, container, false);
    }

    private void refreshSwitches() {
        // Each availability flag gates its own switch. Mirror also needs do-not-disturb off: for
        // example, scanning true with DND on leaves it disabled. Sync also needs the app in the
        // foreground.
        boolean isScanning = ConnectionManager.getInstance().isMirrorConfirmEnable();
        boolean isReconnecting = ConnectionManager.getInstance().isSynchronizationEnable();
        boolean isListening = ConnectionManager.getInstance().isConnectionWindowEnable();

        // setChecked with a changed value fires onCheckedChanged. That writes the same value back
        // to ConnectionManager and sends a message.
        mirrorSwitch.setChecked(ConnectionManager.getInstance().isMirrorConfirm());
        syncSwitch.setChecked(ConnectionManager.getInstance().isSynchronize());
        connectionSwitch.setChecked(ConnectionManager.getInstance().isConnectionWindow());

        mirrorSwitch.setEnabled(isScanning && !AppConfig.getInstance().isDoNotDisturb());
        syncSwitch.setEnabled(ConnectionManager.getInstance().isForeground() && isReconnecting);
        connectionSwitch.setEnabled(isListening);

        updateHints(isScanning, isReconnecting, isListening);
    }

    /**
     * A disabled feature shows the "not available" text in dnd_color; an enabled one shows resId
     * in white.
     */
    private void setHintText(TextView textView, boolean isEnabled, int resId) {
        Resources resources = getResources();
        textView.setText(!isEnabled ? R.string.host_settings_not_available : resId);
        textView.setTextColor(resources.getColor(isEnabled ? R.color.white : R.color.dnd_color));
    }

    /**
     * A hint is rewritten only when its availability flag is false. A false flag always leaves
     * that switch disabled, so each call here shows "not available". When the flag is true, the
     * existing text is kept.
     */
    private void updateHints(boolean isScanning, boolean isReconnecting, boolean isListening) {
        if (!isScanning) setHintText(dndText, mirrorSwitch.isEnabled(), R.string.host_dnd_desc);
        if (!isReconnecting) setHintText(syncText, syncSwitch.isEnabled(), R.string.synchronize_desc);
        if (!isListening) setHintText(connectionText, connectionSwitch.isEnabled(), R.string.connection_window_desc);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        toolbarController.showTitleOnly(getString(R.string.action_settings));
        toolbarController.setCloseAction(false, null);
        toolbarController.setMenuAction(false, null);

        // Looked up in the activity's hierarchy, which by now contains this fragment's
        // fragment_host_settings view.
        dndText = getActivity().findViewById(R.id.do_not_disturb_desc);
        syncText = getActivity().findViewById(R.id.synchronize_desc);
        connectionText = getActivity().findViewById(R.id.connection_window_desc);

        mirrorSwitch = getActivity().findViewById(R.id.mirror_switch);
        syncSwitch = getActivity().findViewById(R.id.synchronize_switch);
        connectionSwitch = getActivity().findViewById(R.id.connection_window_switch);

        // Attached before onResume's refreshSwitches. That first refresh therefore already runs
        // through onCheckedChanged for any switch whose value differs.
        mirrorSwitch.setOnCheckedChangeListener(this);
        syncSwitch.setOnCheckedChangeListener(this);
        connectionSwitch.setOnCheckedChangeListener(this);

        getActivity().findViewById(R.id.abandon_button).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Mirror confirm and connection window both send a full host refresh; synchronize sends
        // only the sync status.
        if (buttonView.getId() == R.id.mirror_switch) {
            Logger.d("mirror confirm: " + isChecked);
            ConnectionManager.getInstance().setMirrorConfirm(isChecked);
            CastMessages.sendHostRefreshFull();
        } else if (buttonView.getId() == R.id.synchronize_switch) {
            Logger.d("synchronize: " + isChecked);
            ConnectionManager.getInstance().setSynchronize(isChecked);
            CastMessages.sendSynchronizeStatus();
        } else if (buttonView.getId() == R.id.connection_window_switch) {
            Logger.d("connection window: " + isChecked);
            ConnectionManager.getInstance().setConnectionWindow(isChecked);
            CastMessages.sendHostRefreshFull();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage event) {
        switch (event.getName()) {
            case "do_not_disturb":
                updateDoNotDisturb(AppConfig.getInstance().isDoNotDisturb());
                break;

            case "host_refresh":
                refreshSwitches();
                // No ams shows the close dialog and leaves. Ams with a restricted user shows the
                // settings dialog and leaves.
                if (!ConnectionManager.getInstance().isAms()) {
                    toolbarController.disableCloseButton();
                    DialogHelper.showCloseDialog(getActivity());
                    backCallback.handleOnBackPressed();
                } else if (ConnectionManager.getInstance().isRestrictedUser()) {
                    toolbarController.disableCloseButton();
                    DialogHelper.showSettingsDialog(getActivity());
                    backCallback.handleOnBackPressed();
                }
                break;

            // These events only re-read the switches, with no dialog or navigation.
            case "permission":
            case "synchronize":
                refreshSwitches();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.abandon_button) {
            // The pop comes first, then the callback. In ControlActivity that callback runs
            // abandonHost, which notifies peers and finishes the activity.
            backCallback.handleOnBackPressed();
            abandonListener.onAbandon();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("onPause");
        eventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume");
        // If the host role was lost while paused, abandon_host goes to the default bus, where
        // ControlActivity's subscriber calls closeHost. The rest of the method still runs.
        if (!AppConfig.getInstance().isHost()) {
            Logger.d("host abandon, back to home");
            EventBus.getDefault().post(new EventMessage("abandon_host"));
        }
        updateDoNotDisturb(AppConfig.getInstance().isDoNotDisturb());
        refreshSwitches();
        // Assigned before register, because onPause unregisters through this field.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    /**
     * Implemented by the caller of newInstance. It is invoked only from onClick, after the back
     * stack has been popped.
     */
    interface AbandonCallback {
        void onAbandon();
    }
}
