/*
 * Screen with one button that asks for the host role through CastMessages. A click disables the
 * button and sends the request action. The button is enabled again only when an EventMessage named
 * enable_host_btn arrives on the default EventBus. The fragment listens only between onResume and
 * onPause, so an event posted while it is paused never reaches it. The toolbar must be given
 * through newInstance before the view is created, because onViewCreated uses it at once.
 */
package app.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.cast.CastMessages;
import app.cast.EventMessage;
import app.cast.ToolbarController;

import com.brarovex.qshare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import logging.Logger;

/**
 * Shown by ControlActivity while this device is not the host. The button asks the receiver for
 * the host role and stays disabled until the request is answered: an approval makes
 * ControlActivity show the host screen, and the dialogs for a refusal post "enable_host_btn".
 */
public class HostNotGetFragment extends Fragment implements View.OnClickListener {

    private ToolbarController toolbar;
    private Button requestButton;
    private EventBus eventBus;

    /**
     * Like the host screen, the toolbar controller is a plain field, not an argument.
     */
    public static HostNotGetFragment newInstance(ToolbarController toolbar) {
        HostNotGetFragment fragment = new HostNotGetFragment();
        fragment.toolbar = toolbar;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_host_not_get, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar.showTitleOnly(getString(R.string.host_control_title));
        // Back goes through the activity's dispatcher, so any back callbacks registered there run
        // just as they do for the system back key.
        toolbar.setBackAction(true, v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        requestButton = view.findViewById(R.id.btn_request_host);
        requestButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_request_host) {
            Logger.d("request host");
            // Disabled before sending, so a second tap cannot send another request while the first
            // is unanswered.
            requestButton.setEnabled(false);
            CastMessages.sendTransferAction("request");
        }
    }

    /**
     * Runs on the main thread because it touches the button. Putting the literal first makes a
     * null event name compare false instead of throwing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage event) {
        if ("enable_host_btn".equals(event.getName())) {
            requestButton.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }
}
