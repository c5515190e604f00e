/*
 * Wraps the toolbar views of one activity layout so callers can show, hide, wire and restyle them
 * through a single object. The constructor looks up each view once, so it must run after the
 * activity's content view is set; every later call only changes those stored views. Most
 * setXxxAction methods follow one pattern: visibility comes from the flag, and the listener is
 * attached only when the view is shown. The showXxxState methods switch groups of views to a
 * colored look, and the matching showXxxLayout methods put parts of that back. Two boolean fields
 * track a pair of toggles where turning one on turns the other off.
 */
package app.cast;

import com.brarovex.qshare.R;

import app.model.NetworkItem;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.brarovex.qshare.bean.peer.HostInfo;

import java.util.Collection;
import java.util.Objects;

import app.common.PrefsStore;

/**
 * ToolbarController - Manages toolbar views and their state
 * <p>
 * This class handles the toolbar's toggle button states, view visibility,
 * click listeners and texts.
 */
public class ToolbarController {

    /**
     * Toolbar related views
     */

    /** Main toolbar */
    final private Toolbar toolbar;

    /** Title container view, clickable when a title action is set */
    final private View container;

    /** Back button */
    final private ImageView backButton;

    /** Main title text display */
    final private TextView titleText;

    /** Right icon */
    final private ImageView rightIcon;

    /** Info icon beside the title, shown only when the title is clickable */
    final private ImageView infoIcon;

    /** Badge icon */
    final private ImageView badgeIcon;

    /** Icon showing whether this device is the host */
    final private ImageView hostIcon;

    /** Indicator of whether the current host is in the saved host list */
    final private ImageView statusIcon;

    /** Action icon */
    final private ImageView actionIcon;

    /** Left toggle button */
    final private ImageView leftIcon;

    /** Right toggle button */
    final private ImageView rightToggleIcon;

    /** Close button */
    final private ImageView closeIcon;

    /** Primary action button */
    final private Button primaryButton;

    /** Secondary action button */
    final private Button secondaryButton;

    /** Reload icon */
    final private ImageView reloadIcon;

    /** Settings icon */
    final private ImageView settingsIcon;

    /** Menu icon */
    final private ImageView menuIcon;

    /** Error text display */
    final private TextView errorText;

    /** Subtitle text display */
    final private TextView subtitleText;

    /** Footer text display */
    final private TextView footerText;

    /** Header information display */
    final private TextView headerText;

    /** Detail information display */
    final private TextView detailText;

    /** Summary information display */
    final private TextView summaryText;

    /** Top divider */
    final private View dividerTop;

    /** Bottom divider */
    final private View dividerBottom;

    /**
     * Toggle state tracking; turning one toggle on turns the other off
     */

    /** Left toggle state */
    private boolean leftToggled = false;

    /** Right toggle state */
    private boolean rightToggled = false;

    /**
     * Stores each findViewById result as it is; an id not found in the current layout gives null,
     * and the first later call that touches that view throws a NullPointerException.
     */
    public ToolbarController(Activity activity) {
        toolbar = activity.findViewById(R.id.top_toolbar);
        container = activity.findViewById(R.id.lt_toolbar_container);
        backButton = activity.findViewById(R.id.top_toobar_back_button);
        titleText = activity.findViewById(R.id.lt_toobar_title_text);
        rightIcon = activity.findViewById(R.id.rt_toobar_icon);
        infoIcon= activity.findViewById(R.id.toolbar_info_icon);
        badgeIcon= activity.findViewById(R.id.toolbar_badge_icon);
        hostIcon = activity.findViewById(R.id.toolbar_host_icon);
        statusIcon = activity.findViewById(R.id.toolbar_status_icon);
        actionIcon = activity.findViewById(R.id.top_toobar_action_icon);
        leftIcon = activity.findViewById(R.id.toolbar_left_icon);
        rightToggleIcon = activity.findViewById(R.id.toolbar_right_icon);
        closeIcon = activity.findViewById(R.id.top_toobar_close_icon);
        primaryButton = activity.findViewById(R.id.top_toobar_action_button);
        secondaryButton = activity.findViewById(R.id.top_toobar_secondary_button);
        reloadIcon = activity.findViewById(R.id.top_toobar_reload_icon);
        settingsIcon = activity.findViewById(R.id.top_toobar_settings_icon);
        menuIcon = activity.findViewById(R.id.top_toobar_menu_icon);
        errorText = activity.findViewById(R.id.top_toobar_error_text);
        subtitleText = activity.findViewById(R.id.lt_toobar_subtitle_text);
        footerText = activity.findViewById(R.id.top_toobar_reminder_text);
        headerText = activity.findViewById(R.id.toolbar_header_text);
        detailText = activity.findViewById(R.id.toolbar_detail_text);
        summaryText = activity.findViewById(R.id.toolbar_summary_text);
        dividerTop= activity.findViewById(R.id.toolbar_divider_top);
        dividerBottom= activity.findViewById(R.id.toolbar_divider_bottom);
    }

    /**
     * Only swaps the drawable (switch-on when true, switch-off otherwise) and never writes
     * leftToggled, so setLeftToggled is what keeps the field and the image in step.
     */
    private void updateLeftIcon(boolean toggled) {
        leftIcon.setImageResource(toggled ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
    }

    /**
     * Same role for the right toggle: the wallpaper image means on, the aspect-ratio image means
     * off; rightToggled is not touched here.
     */
    private void updateRightToggleIcon(boolean toggled) {
        rightToggleIcon.setImageResource(toggled ? R.drawable.ic_wallpaper : R.drawable.ic_aspect_ratio);
    }

    public void setHostIconVisible(boolean visible) {
        hostIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * When shown, attaches the listener and refreshes the image from the current host role; when
     * hidden, any listener attached earlier is left in place because nothing clears it.
     */
    public void setHostIconAction(boolean show, View.OnClickListener action) {
        hostIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            hostIcon.setOnClickListener(action);
            updateHostIcon();
        }
    }

    public void setSettingsVisible(boolean visible) {
        settingsIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * As with the other setXxxAction methods, passing false only hides the icon and keeps whatever
     * listener it had before.
     */
    public void setActionIconAction(boolean show, View.OnClickListener action) {
        actionIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            actionIcon.setOnClickListener(action);
        }
    }
    public void setPrimaryButtonVisible(boolean visible) {
        primaryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    public void setPrimaryButtonAction(boolean show, View.OnClickListener action) {
        primaryButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            primaryButton.setOnClickListener(action);
        }
    }
    public void setRightIconAction(boolean show, View.OnClickListener action) {
        rightIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            rightIcon.setOnClickListener(action);
        }
    }
    public void setMenuAction(boolean show, View.OnClickListener action) {
        menuIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            menuIcon.setOnClickListener(action);
        }
    }
    public void setRightToggleAction(boolean show, View.OnClickListener action) {
        rightToggleIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            rightToggleIcon.setOnClickListener(action);
        }
    }
    public void setSecondaryButtonVisible(boolean visible) {
        secondaryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    public void setSecondaryButtonAction(boolean show, View.OnClickListener action) {
        secondaryButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            secondaryButton.setOnClickListener(action);
        }
    }

    /**
     * Does nothing while the left icon is disabled. Example: left off and right on gives left on
     * and right off. Turning left off leaves right as it is, and if the right icon is disabled its
     * state is also kept.
     */
    public void toggleLeft() {
        if (leftIcon.isEnabled()) {
            setLeftToggled(!leftToggled);
            if(leftToggled)
            {
                setRightToggled(false);
            }
        }
    }

    /**
     * Mirror of toggleLeft: turning right on asks setLeftToggled to turn left off, which has no
     * effect while the left icon is disabled.
     */
    public void toggleRight() {
        if (rightToggleIcon.isEnabled()) {
            setRightToggled(!rightToggled);
            if(rightToggled)
            {
                setLeftToggled(false);
            }
        }
    }

    /**
     * Reads the saved favorite hosts from PrefsStore and counts the host as a favorite when any
     * item's group key equals its uid. Sets the status icon to wifi or wifi-off and returns the
     * same answer; hostInfo itself must not be null.
     */
    public boolean updateHostStatus(Activity activity, HostInfo hostInfo) {
        Collection<NetworkItem> list = PrefsStore.getFavoriteHosts(activity);
        String uid = hostInfo.getUid();
        // The null check comes first because Objects.equals(null, null) is true, so without it a
        // saved item with a null group key would match a host with no uid.
        boolean isFavorite = (uid != null) && list.stream().anyMatch(item -> Objects.equals(item.getGroupKey(), uid));
        statusIcon.setImageResource(isFavorite ? R.drawable.ic_wifi : R.drawable.ic_wifi_off);
        return isFavorite;
    }

    /**
     * Reads the role from the AppConfig singleton on each call and caches nothing, so call it
     * again after the role changes.
     */
    public void updateHostIcon() {
        hostIcon.setImageResource(AppConfig.getInstance().isHost() ? R.drawable.ic_top_host : R.drawable.ic_top_guest);
    }

    /**
     * Leaves the icon visible; a disabled view does not run its click listener. showErrorLayout is
     * where it is enabled again.
     */
    public void disableCloseButton() {
        closeIcon.setEnabled(false);
    }

    public void setActionEnabled(boolean enabled) {
        actionIcon.setEnabled(enabled);
    }

    /**
     * The cast holds only while the title's text is a String instance.
     */
    public String getTitleText() {
        return (String) titleText.getText();
    }

    public boolean isLeftToggled() {
        return leftToggled;
    }

    public boolean isRightToggled() {
        return rightToggled;
    }

    /**
     * Reverses the visible parts of showConnectedState: hides the header, detail and summary texts
     * and both dividers, then re-enables the container, host, status and back views. Images and
     * paddings set there stay as they are.
     */
    public void showDefaultLayout(Context context) {
        toolbar.setBackgroundColor(context.getColor(R.color.transparent));
        headerText.setVisibility(View.GONE);
        detailText.setVisibility(View.GONE);
        summaryText.setVisibility(View.GONE);
        dividerTop.setVisibility(View.GONE);
        dividerBottom.setVisibility(View.GONE);

        container.setEnabled(true);
        hostIcon.setEnabled(true);
        statusIcon.setEnabled(true);
        backButton.setEnabled(true);

        titleText.setTextColor(context.getColor(R.color.color_fifth));
    }

    /**
     * Reverses showErrorState: shows the close and badge icons again, hides the error text and
     * re-enables the menu and close icons. The off images set there are kept.
     */
    public void showErrorLayout(Context context) {
        toolbar.setBackgroundColor(context.getColor(R.color.transparent));
        titleText.setTextColor(context.getColor(R.color.color_fifth));
        closeIcon.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        badgeIcon.setVisibility(View.VISIBLE);
        menuIcon.setEnabled(true);
        closeIcon.setEnabled(true);
    }

    /**
     * Reverses showSubtitleState by hiding the subtitle and footer texts; the settings and right
     * icon images set there are kept.
     */
    public void showSummaryLayout(Context context) {
        toolbar.setBackgroundColor(context.getColor(R.color.transparent));
        subtitleText.setVisibility(View.GONE);
        footerText.setVisibility(View.GONE);
        titleText.setTextColor(context.getColor(R.color.color_fifth));
    }

    /**
     * While the left icon is disabled the call is ignored entirely, so neither the field nor the
     * image changes.
     */
    public void setLeftToggled(boolean toggled) {
        if (leftIcon.isEnabled()) {
            leftToggled = toggled;
            updateLeftIcon(leftToggled);
        }
    }

    /**
     * Same rule as setLeftToggled: ignored while the right toggle icon is disabled.
     */
    public void setRightToggled(boolean toggled) {
        if (rightToggleIcon.isEnabled()) {
            rightToggled = toggled;
            updateRightToggleIcon(rightToggled);
        }
    }
    /**
     * Changes only the image; whether the info icon is visible is decided by showTitleOnly and
     * showTitleWithAction.
     */
    public void setInfoIconState(boolean disconnected) {
            infoIcon.setImageResource(
                    disconnected ? R.drawable.ic_disconnected : R.drawable.ic_connected
            );
    }

    /**
     * Sets the host icon to the guest image and the status icon to wifi-off no matter what
     * AppConfig or the saved favorites say. It then disables the title container, host, status and
     * back views so their click listeners stop firing until showDefaultLayout. Padding values are
     * in pixels.
     */
    public void showConnectedState(Context context, String header, String summary, String detail) {
        toolbar.setBackgroundColor(context.getColor(R.color.connected_background));
        titleText.setTextColor(context.getColor(R.color.color_sixth));

        hostIcon.setImageResource(R.drawable.ic_top_guest);
        hostIcon.setBackgroundColor(context.getColor(R.color.transparent));
        hostIcon.setPadding(5, 5, 5, 5);

        statusIcon.setImageResource(R.drawable.ic_wifi_off);
        statusIcon.setBackgroundColor(context.getColor(R.color.transparent));
        statusIcon.setPadding(5, 5, 5, 5);

        backButton.setImageResource(R.drawable.round_close_24);
        backButton.setBackgroundColor(context.getColor(R.color.transparent));
        backButton.setPadding(5, 5, 5, 5);

        // Shows the status icon even if setStatusAction hid it earlier.
        statusIcon.setVisibility(View.VISIBLE);

        headerText.setVisibility(View.VISIBLE);
        detailText.setVisibility(View.VISIBLE);
        summaryText.setVisibility(View.VISIBLE);
        dividerTop.setVisibility(View.VISIBLE);
        dividerBottom.setVisibility(View.VISIBLE);

        headerText.setText(header);
        detailText.setText(detail);
        summaryText.setText(summary);

        container.setEnabled(false);
        hostIcon.setEnabled(false);
        statusIcon.setEnabled(false);
        backButton.setEnabled(false);

        // Header and detail get 30 px of top padding, compared with 5 px on every other side and
        // on the icons above.
        detailText.setPadding(5, 30, 5, 5);
        headerText.setPadding(5, 30, 5, 5);
    }

    /**
     * Shows the message, switches the close and menu icons to their off images and disables both.
     * The badge is made INVISIBLE rather than GONE, so it still takes up its space in the layout.
     */
    public void showErrorState(Context context, String errorMessage) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(errorMessage);
        toolbar.setBackgroundColor(context.getColor(R.color.connected_background));

        closeIcon.setVisibility(View.VISIBLE);
        closeIcon.setImageResource(R.drawable.ic_close_off);
        closeIcon.setBackgroundColor(context.getColor(R.color.transparent));
        closeIcon.setPadding(5, 5, 5, 5);

        menuIcon.setImageResource(R.drawable.ic_menu_off);
        menuIcon.setBackgroundColor(context.getColor(R.color.transparent));
        menuIcon.setPadding(5, 5, 5, 5);
        menuIcon.setEnabled(false);
        closeIcon.setEnabled(false);

        menuIcon.setVisibility(View.VISIBLE);
        badgeIcon.setVisibility(View.INVISIBLE);
        titleText.setTextColor(context.getColor(R.color.color_sixth));
    }

    /**
     * Sets images on the settings and right icons but not their visibility, which
     * setSettingsVisible and setRightIconAction control.
     */
    public void showSubtitleState(Context context, String title, String remainder) {
        toolbar.setBackgroundColor(context.getColor(R.color.connected_background));
        titleText.setTextColor(context.getColor(R.color.color_sixth));

        settingsIcon.setImageResource(R.drawable.round_settings_24);
        settingsIcon.setBackgroundColor(context.getColor(R.color.transparent));
        settingsIcon.setPadding(5, 5, 5, 5);

        rightIcon.setImageResource(R.drawable.round_qr_code_24);
        rightIcon.setBackgroundColor(context.getColor(R.color.transparent));
        rightIcon.setPadding(5, 5, 5, 5);

        subtitleText.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.VISIBLE);

        subtitleText.setText(title);
        footerText.setText(remainder);
    }

    /**
     * Clears any title action so a tap on the title area no longer runs it, and hides the info
     * icon that marks a clickable title.
     */
    public void showTitleOnly(String title) {
        titleText.setText(title);
        container.setOnClickListener(null);
        infoIcon.setVisibility(View.GONE);
    }

    /**
     * Attaching a listener also makes the container clickable; the info icon is shown as the cue
     * for that.
     */
    public void showTitleWithAction(String title, View.OnClickListener action) {
        titleText.setText(title);
        container.setOnClickListener(action);
        infoIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Expects one of View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    public void setCloseAction(boolean show, View.OnClickListener action) {
        closeIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            closeIcon.setOnClickListener(action);
        }
    }

    public void setLeftAction(boolean show, View.OnClickListener action) {
        leftIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            leftIcon.setOnClickListener(action);
        }
    }

    public void setBadgeAction(boolean show, View.OnClickListener action) {
        badgeIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            badgeIcon.setOnClickListener(action);
        }
    }

    public void setBackAction(boolean show, View.OnClickListener action) {
        backButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            backButton.setOnClickListener(action);
        }
    }

    public void setStatusAction(boolean show, View.OnClickListener action) {
        statusIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            statusIcon.setOnClickListener(action);
        }
    }

    /**
     * Besides wiring the reload icon, a shown call also refreshes the host icon image from the
     * current host role.
     */
    public void setReloadAction(boolean show, View.OnClickListener action) {
        reloadIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            reloadIcon.setOnClickListener(action);
            updateHostIcon();
        }
    }
}
