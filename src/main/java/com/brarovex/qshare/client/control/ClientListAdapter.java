/*
 * Feeds a RecyclerView with client entries from a ClientList, turning each entry into a cast,
 * mirror or connected row by its status and showing only the rows of the selected type.
 * updateClients rebuilds the full row list and the visible subset, and marks where each run of
 * equal statuses starts and ends; setCurrentType re-filters the same rows. Row buttons flip fields
 * on the shared ListItem, redraw their icon in place and resend the item's whole permission state
 * through CastMessages. Menu buttons open DialogHelper dialogs whose clicks send transfer,
 * request, cancel or abandon actions, and a confirmed abandon-dialog action also notifies the host
 * callback.
 */
package com.brarovex.qshare.client.control;

import app.cast.CastMessages;
import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.common.DialogHelper;
import app.ui.binding.CastItemBinding;
import app.ui.binding.ConnectedItemBinding;
import app.ui.binding.MirrorItemBinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.transfer.ClientList;
import com.brarovex.qshare.bean.transfer.ListItem;

import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClientListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every row built by the last updateClients call, of all types; visibleItems is the subset
     * whose type equals currentType and is what the RecyclerView indexes.
     */
    private final ArrayList<ClientRow> allItems = new ArrayList<>();
    private final ArrayList<ClientRow> visibleItems = new ArrayList<>();
    private final Activity activity;
    private ItemType currentType;
    private final HostControlFragment.HostControlCallback listener;
    /**
     * Keyed by ListItem status; onBindViewHolder looks up a cast row's type icon here. Statuses 5
     * and 6 have no entry, but they never become cast rows.
     */
    private final Map<Integer, Integer> typeIcons = new HashMap<Integer, Integer>() {
        {
            put(1, R.drawable.icon_monitor_24px);
            put(2, R.drawable.icon_on_air_video_24px);
            put(3, R.drawable.screenshot_2_24px);
            put(4, R.drawable.browser_24px);
            put(7, R.drawable.qr_code_scanner_24px);
            put(0, R.drawable.loop_24px);
        }
    };
    /**
     * Keyed by the display value the state button switches to: 0 maps to the lock icon, 1 to the
     * encrypted icon.
     */
    private final Map<Integer, Integer> stateIcons = new HashMap<Integer, Integer>() {
        {
            put(0, R.drawable.lock_24px);
            put(1, R.drawable.encrypted_24px);
        }
    };

    ClientListAdapter(Activity activity, ItemType itemType, ClientList clientList, HostControlFragment.HostControlCallback hostControlCallback) {
        this.activity = activity;
        this.currentType = itemType;
        this.listener = hostControlCallback;
        // Builds the rows at once, so the adapter is populated before it is first attached.
        updateClients(clientList);
    }

    private void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Flips visibility on the item and repaints the name colour and eye icon directly on this
     * binding instead of rebinding, then sends the full status, including the new flag.
     */
    private void onCastClick(final ListItem listItem, final CastItemBinding castItemBinding, final ClientRow clientRow, View view) {
        listItem.setVisible(!listItem.isVisible());
        boolean visible = listItem.isVisible();
        castItemBinding.nameText.setTextColor(visible ? this.activity.getColor(R.color.primary_2) : this.activity.getColor(R.color.white_40));
        castItemBinding.visibilityIcon.setImageResource(visible ? R.drawable.visibility_24px : R.drawable.visibility_off_24px);
        sendItemStatus(clientRow.item);
    }

    private void onStateClick(ClientRow clientRow, final CastItemBinding castItemBinding, View view) {
        // Any display other than 0 switches to 0, so 0 goes to 1 and 1 (or any other value) goes
        // back to 0.
        int nextDisplay = clientRow.item.getDisplay().intValue() == 0 ? 1 : 0;
        Integer iconRes = this.stateIcons.get(nextDisplay);
        // The item is changed and sent only when stateIcons has an icon for the new value, so the
        // model and the icon stay in step.
        if (iconRes != null) {
            clientRow.item.setDisplay(nextDisplay);
            castItemBinding.stateIcon.setImageResource(iconRes);
            sendItemStatus(clientRow.item);
        }
    }

    private void onFirstMoreClick(ClientRow clientRow, boolean isSameClient, View view) {
        onMoreClick(clientRow.item, isSameClient);
    }

    /**
     * Mirror-row counterpart of onCastClick: the annotation flag is flipped, its icon is repainted
     * and the whole status is resent.
     */
    private void onAnnotationClick(final ListItem listItem, final MirrorItemBinding binding, View view) {
        Logger.d("click annotation button");
        listItem.setAnnotation(!listItem.isAnnotation());
        binding.annotationButton.setImageResource(listItem.isAnnotation() ? R.drawable.pen_size_3_24px : R.drawable.stylus_24px);
        sendItemStatus(listItem);
    }

    private void onTouchClick(final ListItem listItem, final MirrorItemBinding binding, View view) {
        Logger.d("click touch button");
        listItem.setTouch(!listItem.isTouch());
        binding.touchButton.setImageResource(listItem.isTouch() ? R.drawable.touch_app_24px : R.drawable.do_not_touch_24px);
        sendItemStatus(listItem);
    }

    private void onItemMenuClick(ClientRow clientRow, boolean isSameClient, View view) {
        onMoreClick(clientRow.item, isSameClient);
    }

    private void onSecondaryMenuClick(ClientRow clientRow, boolean isSameClient, View view) {
        onMoreClick(clientRow.item, isSameClient);
    }

    private void refreshVisible() {
        // The removal must be reported with the old size before the list is cleared, or the
        // RecyclerView would be told about a range it can no longer match.
        notifyItemRangeRemoved(0, this.visibleItems.size());
        this.visibleItems.clear();
        for (ClientRow clientRow : this.allItems) {
            if (clientRow.type == this.currentType) {
                this.visibleItems.add(clientRow);
            }
        }
        // Inserts the newly filtered rows from position 0; together with the removal above, the
        // view swaps the whole list for the selected type.
        notifyItemRangeInserted(0, this.visibleItems.size());
    }

    private void onMoreOptionClick(ListItem listItem, Boolean isSameClient, View view) {
        int id = view.getId();
        if (id == R.id.tv_abandon) {
            showAbandonDialog(listItem, isSameClient);
        } else if (id == R.id.tv_transfer) {
            // For the client this device is, the transfer option sends a plain cancel and leaves
            // the menu open; for another client the menu is dismissed and a request naming that
            // client is sent.
            if (isSameClient) {
                CastMessages.sendTransferAction("cancel");
            } else {
                DialogHelper.dismissDialog();
                CastMessages.sendTransferActionWithIds("request", listItem.getName(), listItem.getIp(), listItem.getUid());
            }
        }
    }

    private void onAbandonConfirmClick(Boolean isSameClient, ListItem listItem, View view) {
        // Any click in the confirm dialog closes it; only the abandon button goes on to act and to
        // notify the host through onPrimaryAction.
        DialogHelper.dismissDialog();
        if (view.getId() == R.id.btn_abandon) {
            // The same confirm button abandons when the row is this client and hands the transfer
            // to the row's client otherwise.
            if (isSameClient) {
                abandonTransfer();
            } else {
                startTransfer(listItem);
            }
            this.listener.onPrimaryAction();
        }
    }

    private void onMoreClick(ListItem listItem, Boolean isSameClient) {
        Logger.d("click more button");
        showMoreDialog(listItem, isSameClient);
    }

    private void abandonTransfer() {
        // The local cast-started flag is cleared before the abandon message goes out.
        if (AppConfig.getInstance().isCastStarted()) {
            AppConfig.getInstance().setCastStarted(false);
        }
        CastMessages.sendTransferAction("abandon");
    }

    private void sendItemStatus(ListItem listItem) {
        // Every toggle resends the item's name, ip, status, annotation, touch, visibility, display
        // and uid together, so the receiver always gets the complete current state rather than one
        // changed field.
        CastMessages.sendClientPermission(listItem.getName(), listItem.getIp(), listItem.getStatus(), listItem.isAnnotation(), listItem.isTouch(), listItem.isVisible(), listItem.getDisplay(), listItem.getUid());
    }

    private void startTransfer(ListItem listItem) {
        CastMessages.sendTransferActionWithIds("transfer", listItem.getName(), listItem.getIp(), listItem.getUid());
    }

    /**
     * isSameClient comes from onMoreClick. A pending item takes precedence
     * over its status. Status 7 shares the abandon text, and status 0 or any unlisted status gets
     * the transfer wording chosen by isSameClient.
     */
    private void showMoreDialog(final ListItem target, final Boolean isSameClient) {
        final String nameText = target.getName();
        String message;
        final int status = target.getStatus();
        if (target.isPending()) {
            message = this.activity.getString(R.string.transfer_abandon_tip);
        } else if (status == 1) {
            message = this.activity.getString(R.string.waiting_for_transfer_tip);
        } else if (status == 2) {
            message = this.activity.getString(R.string.blocked_by_administration_tip);
        } else if (status == 3) {
            message = this.activity.getString(R.string.view_paused_tip);
        } else if (status == 4) {
            message = this.activity.getString(R.string.browser_connecting);
        } else if (status != 7) {
            message = isSameClient ? this.activity.getString(R.string.transfer) : this.activity.getString(R.string.take_over_transfer);
        } else {
            message = this.activity.getString(R.string.transfer_abandon_tip);
        }
        // The option handler captures the same target and isSameClient, so the choice made in the
        // menu acts on the row that opened it.
        DialogHelper.showClientMenu(this.activity, nameText, message, view -> onMoreOptionClick(target, isSameClient, view));
    }

    private void showAbandonDialog(final ListItem target, final Boolean isSameClient) {
        DialogHelper.showAbandonConfirm(this.activity, view -> onAbandonConfirmClick(isSameClient, target, view));
    }

    private void bindStateIcon(ImageView view, Integer display) {
        // A null display hides the icon; 0 shows the lock and every other value shows the
        // encrypted icon.
        if (display != null) {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(display == 0 ? R.drawable.lock_24px : R.drawable.encrypted_24px);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public synchronized void updateClients(ClientList list) {
        // Synchronized with setCurrentType so the lists and currentType are not changed by both at
        // once.
        this.allItems.clear();
        ClientRow lastRow = null;
        int prev = -1;
        for (ListItem listItem : list.getData().getList()) {
            boolean first = false;
            // first marks the start of a run of equal statuses. Trace statuses 1,1,2,5: rows A(1,
            // first), B(1), C(2, first), D(5); B is marked finished when 2 arrives, C when 5
            // arrives, and D after the loop, so finished marks the last row of each run.
            if (listItem.getStatus() != prev) {
                first = true;
            }
            if (first && lastRow != null) {
                lastRow.markFinished();
            }
            ClientRow row = null;
            // Statuses 0-4 and 7 become cast rows and are the only ones given the first flag; 5 is
            // mirror, 6 is connected, and any other status gets no row.
            switch (listItem.getStatus()) {
                default:
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                    row = new ClientRow(listItem, ItemType.CAST, first);
                    break;
                case 5:
                    row = new ClientRow(listItem, ItemType.MIRROR);
                    break;
                case 6:
                    row = new ClientRow(listItem, ItemType.CONNECTED);
                    break;
            }
            if (row != null) {
                this.allItems.add(row);
                lastRow = row;
            }
            // prev advances even for statuses that made no row, so with 1,9,1 the first row is
            // marked finished when 9 arrives and the second 1 starts a new run as first.
            prev = listItem.getStatus();
        }
        if (lastRow != null) {
            lastRow.markFinished();
        }
        // Callers run this on the UI thread, which reads both lists, so runOnUiThread below
        // notifies at once.
        this.visibleItems.clear();
        // The visible subset is rebuilt with the same filter as refreshVisible.
        for (ClientRow row : this.allItems) {
            if (row.type == this.currentType) {
                this.visibleItems.add(row);
            }
        }
        Activity activity = this.activity;
        if (activity != null) {
            // The change is reported with notifyDataSetChanged on the UI thread, since every row
            // may have changed.
            activity.runOnUiThread(this::refreshAll);
        }
    }

    /**
     * Filters from allItems, so cast rows are returned even while another type is on screen; the
     * list is a new copy on every call.
     */
    public ArrayList<ClientRow> getCastItems() {
        ArrayList<ClientRow> arrayList = new ArrayList<>();
        for (ClientRow clientRow : this.allItems) {
            if (clientRow.type == ItemType.CAST) {
                arrayList.add(clientRow);
            }
        }
        return arrayList;
    }

    public int getTotalCount() {
        // Counts rows of every type, not just the visible ones, so it can differ from
        // getItemCount.
        return this.allItems.size();
    }

    public synchronized void setCurrentType(ItemType itemType) {
        // Reselecting the current type does nothing, which avoids a needless remove-and-insert
        // cycle.
        if (itemType == this.currentType) {
            return;
        }
        this.currentType = itemType;
        Activity activity = this.activity;
        if (activity != null) {
            // currentType changes now, while the visible list is rebuilt and notified later on the
            // UI thread by refreshVisible.
            activity.runOnUiThread(this::refreshVisible);
        }
    }

    @Override
    public int getItemCount() {
        return this.visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (this.visibleItems.isEmpty()) {
            // The EMPTY ordinal has no layout of its own and falls through to the blank holder in
            // onCreateViewHolder.
            return ItemType.EMPTY.ordinal();
        }
        return this.visibleItems.get(position).type.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (this.visibleItems.isEmpty()) {
            return;
        }
        ClientRow clientRow = this.visibleItems.get(position);
        ListItem listItem = clientRow.item;
        // Decided on each bind from the row's ip and uid; the result is captured by the click
        // listeners below, so a menu opened later uses the value from this bind.
        boolean isSameClient = AppConfig.getInstance().isSameClient(clientRow.item.getIp(), clientRow.item.getUid());
        if (viewHolder instanceof CastViewHolder) {
            final CastItemBinding castItemBinding = ((CastViewHolder) viewHolder).binding;
            boolean visible = clientRow.item.isVisible();
            castItemBinding.nameText.setText(clientRow.item.getName());
            castItemBinding.nameText.setTextColor(this.activity.getColor(visible ? R.color.primary_2 : R.color.white_40));
            castItemBinding.activeIndicator.setVisibility(isSameClient ? View.VISIBLE : View.INVISIBLE);
            // The eye button is hidden only when the host is moderated and the status is 2 or 4;
            // for example, status 3 on a moderated host still shows it.
            boolean moderated = ConnectionManager.getInstance().getHostInfo().isModerated();
            boolean restrictedStatus = true;
            if (clientRow.item.getStatus() != 4 && clientRow.item.getStatus() != 2) {
                restrictedStatus = false;
            }
            boolean hideVisibility = moderated & restrictedStatus;
            Integer displayValue = clientRow.item.getDisplay();
            bindStateIcon(castItemBinding.stateIcon, displayValue);
            castItemBinding.visibilityIcon.setVisibility(hideVisibility ? View.INVISIBLE : View.VISIBLE);
            castItemBinding.visibilityIcon.setImageResource(visible ? R.drawable.visibility_24px : R.drawable.visibility_off_24px);
            // Listeners are set on every bind, so a recycled holder acts on the row now shown
            // rather than the one it held before.
            castItemBinding.visibilityIcon.setOnClickListener(v -> onCastClick(listItem, castItemBinding, clientRow, v));
            castItemBinding.stateIcon.setOnClickListener(v -> onStateClick(clientRow, castItemBinding, v));
            castItemBinding.moreButton.setOnClickListener(v -> onFirstMoreClick(clientRow, isSameClient, v));
            // Only the first row of a status run shows its type icon; later rows in the run keep
            // the space but hide it.
            castItemBinding.typeIcon.setVisibility(clientRow.first ? View.VISIBLE : View.INVISIBLE);
            Integer typeIcon = typeIcons.get(clientRow.item.getStatus());
            if (typeIcon != null) {
                castItemBinding.typeIcon.setImageResource(typeIcon);
            }
            // The last row of a run shows finishedView and every other row shows pendingView; both
            // are set each time, so recycled holders do not keep stale state.
            if (clientRow.finished) {
                castItemBinding.finishedView.setVisibility(View.VISIBLE);
                castItemBinding.pendingView.setVisibility(View.GONE);
                return;
            }
            castItemBinding.finishedView.setVisibility(View.GONE);
            castItemBinding.pendingView.setVisibility(View.VISIBLE);
            return;
        }
        if (viewHolder instanceof MirrorViewHolder) {
            final MirrorItemBinding binding = ((MirrorViewHolder) viewHolder).binding;
            boolean touch = clientRow.item.isTouch();
            boolean annotation = clientRow.item.isAnnotation();
            binding.touchButton.setImageResource(touch ? R.drawable.touch_app_24px : R.drawable.do_not_touch_24px);
            binding.annotationButton.setImageResource(annotation ? R.drawable.pen_size_3_24px : R.drawable.stylus_24px);
            binding.nameText.setText(clientRow.item.getName());
            // For mirror rows, isSameClient controls the first divider rather than a separate
            // indicator.
            binding.firstDivider.setVisibility(isSameClient ? View.VISIBLE : View.INVISIBLE);
            binding.annotationButton.setOnClickListener(v -> onAnnotationClick(listItem, binding, v));
            binding.touchButton.setOnClickListener(v -> onTouchClick(listItem, binding, v));
            binding.menuButton.setOnClickListener(v -> onItemMenuClick(clientRow, isSameClient, v));
            // Only the final visible row makes its bottom divider visible.
            if (position == this.visibleItems.size() - 1) {
                binding.lastDivider.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        if (viewHolder instanceof ConnectedViewHolder) {
            final ConnectedItemBinding binding = ((ConnectedViewHolder) viewHolder).binding;
            binding.nameText.setText(clientRow.item.getName());
            // Connected rows mark this client with the action icon.
            binding.actionIcon.setVisibility(isSameClient ? View.VISIBLE : View.INVISIBLE);
            binding.menuButton.setOnClickListener(v -> onSecondaryMenuClick(clientRow, isSameClient, v));
            if (position == this.visibleItems.size() - 1) {
                binding.lastDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The blank holder is built before the type is checked and is returned for any view type
        // without a layout, such as EMPTY.
        View emptyView = new View(inflater.getContext());
        EmptyViewHolder emptyViewHolder = new EmptyViewHolder(emptyView);
        // View types are ItemType ordinals, matching getItemViewType, so both methods depend on
        // the enum's declared order.
        if (viewType == ItemType.CAST.ordinal()) {
            CastItemBinding castItemBinding = CastItemBinding.inflate(inflater, parent, false);
            return new CastViewHolder(castItemBinding);
        }
        if (viewType == ItemType.MIRROR.ordinal()) {
            MirrorItemBinding mirrorItemBinding = MirrorItemBinding.inflate(inflater, parent, false);
            return new MirrorViewHolder(mirrorItemBinding);
        }
        if (viewType == ItemType.CONNECTED.ordinal()) {
            ConnectedItemBinding connectedItemBinding = ConnectedItemBinding.inflate(inflater, parent, false);
            return new ConnectedViewHolder(connectedItemBinding);
        }
        return emptyViewHolder;
    }

    public static class MirrorViewHolder extends RecyclerView.ViewHolder {
        MirrorItemBinding binding;

        public MirrorViewHolder(MirrorItemBinding mirrorItemBinding) {
            super(mirrorItemBinding.getRoot());
            this.binding = mirrorItemBinding;
        }
    }

    public static class ConnectedViewHolder extends RecyclerView.ViewHolder {
        ConnectedItemBinding binding;

        public ConnectedViewHolder(ConnectedItemBinding connectedItemBinding) {
            super(connectedItemBinding.getRoot());
            this.binding = connectedItemBinding;
        }
    }

    /**
     * Holds the inflated cast-row binding so onBindViewHolder can reach its views without lookups.
     */
    public static class CastViewHolder extends RecyclerView.ViewHolder {
        CastItemBinding binding;

        public CastViewHolder(CastItemBinding castItemBinding) {
            super(castItemBinding.getRoot());
            this.binding = castItemBinding;
        }
    }

    /**
     * Wraps a ListItem with its display type; the ListItem is the same object the click handlers
     * change, so toggled flags persist for later binds until updateClients replaces the rows.
     */
    public static class ClientRow {
        boolean finished = false;
        ListItem item;
        ItemType type;
        /**
         * Only cast rows receive this through the three-argument constructor; mirror and connected
         * rows leave it false.
         */
        boolean first;

        ClientRow(ListItem listItem, ItemType itemType) {
            this.item = listItem;
            this.type = itemType;
        }

        ClientRow(ListItem listItem, ItemType itemType, boolean first) {
            this(listItem, itemType);
            this.first = first;
        }

        /**
         * Called by updateClients on the last row of each status run; only cast rows display the
         * flag.
         */
        void markFinished() {
            this.finished = true;
        }
    }

    /**
     * Used for view types with no layout; it wraps a blank View.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Declaration order fixes each ordinal, and those ordinals are used as RecyclerView view
     * types.
     */
    public enum ItemType {
        EMPTY,
        MIRROR,
        CAST,
        CONNECTED
    }
}
