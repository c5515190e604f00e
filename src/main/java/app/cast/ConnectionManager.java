/*
 * Keeps the connection side of a cast session behind an object shared through getInstance: the
 * discovered network items, the recent pairing codes, the host info and the client list, plus
 * display, split, audio and synchronization settings. Items arrive through addItem, which drops
 * duplicates by detail and re-sorts so that items sharing a group key with the caller's support
 * list come first and the rest follow by title. The client list is set by setClientList, patched
 * by updateClientList or replaced by refreshClients; setting it copies this device's permissions
 * into AppConfig. The recent codes must be loaded with loadRecent before they are read or added.
 */
package app.cast;

import app.model.NetworkItem;

import android.content.Context;

import com.brarovex.qshare.bean.peer.ClientConnection;
import com.brarovex.qshare.bean.peer.ClientRefreshArray;
import com.brarovex.qshare.bean.peer.HostInfo;
import com.brarovex.qshare.bean.transfer.ClientList;
import com.brarovex.qshare.bean.transfer.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.common.PrefsStore;

import logging.Logger;

public class ConnectionManager {
    /**
     * Most settings below are static fields, so they belong to the class rather than to the object
     * getInstance returns, even though instance methods set and read them.
     */
    private static boolean synchronizePermission = true;
    private static boolean mirrorConfirmEnable = false;
    private static boolean supportAllApps = false;
    private static boolean connectionWindowEnable = false;
    private static boolean connectionWindow = false;
    private static boolean synchronizationEnable = false;
    private static boolean synchronize = true;
    private static boolean audioAssistant = false;
    /**
     * The cap on recentNames, which addRecent keeps by trimming one entry per call.
     */
    public static int maxRecent = 5;
    private static ConnectionManager instance;
    /**
     * The synchronized addItem, clearItems and getItems are the methods that touch this list, and
     * it is kept in moveToFront order.
     */
    private ArrayList<NetworkItem> allItems = new ArrayList<NetworkItem>();
    private ArrayList<NetworkItem> pendingItems = new ArrayList<NetworkItem>();
    /**
     * Null until loadRecent runs; the newest code is first.
     */
    private ArrayList<String> recentNames;
    private static boolean supportRecentTask = false;
    private static String displayMode = "fullscreen";
    private String splitMode = "smart";
    private static int audioVolume;
    /**
     * 4 is also the value setSplitCount stores when given 0.
     */
    private int splitCount = 4;
    private static float scale;
    private String layoutMode = "floating";
    private static boolean disconnectedByHost = false;
    private static boolean restrictedUser = false;
    private static boolean mirrorConfirm = false;
    private static Integer display = null;
    private String hostIp;
    private static boolean foreground = true;
    private HostInfo hostInfo;
    /**
     * Null until setClientList runs, and null again after AppConfig.reset; updateClientList needs
     * it non-null, while refreshClients skips the update when it is null.
     */
    private ClientList clientList = null;
    private static boolean ams = false;

    /**
     * Removes only the first entry with the given status. The break right after remove matters,
     * because continuing the for-each after a structural change would make its iterator throw
     * ConcurrentModificationException.
     */
    private void removeItemByType(List<ListItem> clients, int type) {
        for (ListItem c : clients) {
            if (c.getStatus() == type) {
                clients.remove(c);
                break;
            }
        }
    }

    public static ConnectionManager getInstance() {
        if (instance == null)
            instance = new ConnectionManager();
        return instance;
    }

    /**
     * Compares titles case-insensitively, so every title must be non-null; Collections.sort is
     * stable, so equal titles keep their order.
     */
    public static void sortByName(ArrayList<NetworkItem> items) {
        Collections.sort(items, new Comparator<NetworkItem>() {
            @Override
            public int compare(NetworkItem o1, NetworkItem o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
    }

    /**
     * Sorts list in place and returns that same list. Items whose non-null group key equals the
     * key of any support item are pulled out, sorted among themselves and put at the start, and
     * the rest follow sorted by title. For example, list [Zed g1, Amy g2, Bob none] with support
     * [x g1] extracts Zed, sorts the list to Amy, Bob, Zed, removes Zed and yields Zed, Amy, Bob.
     */
    public static ArrayList<NetworkItem> moveToFront(ArrayList<NetworkItem> list, ArrayList<NetworkItem> support) {
        // Any items that share the same sort key of any items in the support array, move to front of list
        ArrayList<NetworkItem> extractedItems = new ArrayList<>();
        for (NetworkItem i : support) {
            for (NetworkItem j : list) {
                // The contains check keeps an item from being extracted twice when several support
                // items share its key; items without a key never move.
                if (j.getGroupKey() != null && j.getGroupKey().equals(i.getGroupKey()) && !extractedItems.contains(j)) {
                    extractedItems.add(j);
                }
            }
        }
        sortByName(list);
        if (!extractedItems.isEmpty()) {
            // move extracted items to the start of list
            sortByName(extractedItems);
            for (Iterator<NetworkItem> iterator = list.iterator(); iterator.hasNext(); ) {
                NetworkItem value = iterator.next();
                if (extractedItems.contains(value)) {
                    iterator.remove();
                }
            }
            list.addAll(0, extractedItems);
        }
        return list;
    }

    /**
     * Only the first entry matching this device (see isSameClient) sets the permissions. With no
     * match, the flags are left unchanged.
     */
    private void applyClientFlags(List<ListItem> clients) {
        for (ListItem c : clients) {
            String ip = c.getIp();
            String uid = c.getUid();
            if (AppConfig.getInstance().isSameClient(ip, uid)) {
                boolean annotation = c.isAnnotation();
                boolean touch = c.isTouch();
                boolean visible = c.isVisible();
                // The entry's visible flag becomes AppConfig's camera permission.
                AppConfig.getInstance().setPermissions(annotation, touch, visible);
                return;
            }
        }
    }

    public boolean isMirrorConfirmEnable() {
        return mirrorConfirmEnable;
    }

    public boolean isDisconnectedByHost() {
        return disconnectedByHost;
    }

    public boolean isRestrictedUser() {
        return restrictedUser;
    }

    public boolean isSynchronizationEnable() {
        return synchronizationEnable;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    /**
     * Must run before addRecent, getTopRecent or getRecentNames, which use recentNames without a
     * null check.
     */
    public void loadRecent(Context context) {
        this.recentNames = PrefsStore.getPairingCodes(context);
    }

    /**
     * Applies one connect or disconnect event to the existing client list, which must already be
     * set. Permissions are not reapplied here.
     */
    void updateClientList(ClientConnection request) {
        List<ListItem> clients = clientList.getData().getList();
        // A connect adds a new entry at the front, with touch and annotation off and visible on.
        // Statuses 1, 2, 3, 4 and 7 are kept as given and any other value is stored as 6, so a
        // request with status 5 appears with status 6.
        if (request.getConnection()) {
            ListItem client = new ListItem();
            client.setName(request.getName());
            client.setIp(request.getIp());
            if (request.getStatus() == 1) {
                client.setStatus(1);
            } else if (request.getStatus() == 2) {
                client.setStatus(2);
            } else if (request.getStatus() == 3) {
                client.setStatus(3);
            } else if (request.getStatus() == 4) {
                client.setStatus(4);
            } else if (request.getStatus() == 7) {
                client.setStatus(7);
            } else {
                client.setStatus(6);
            }
            client.setTouch(false);
            client.setAnnotation(false);
            client.setVisible(true);
            clients.add(0, client);
        } else {
            // A disconnect with status 1, 2, 3, 4 or 7 removes the first entry with that status,
            // whatever its IP; any other status removes the first entry whose IP equals the
            // request's.
            if (request.getStatus() == 1) {
                removeItemByType(clients, 1);
            } else if (request.getStatus() == 2) {
                removeItemByType(clients, 2);
            } else if (request.getStatus() == 3) {
                removeItemByType(clients, 3);
            } else if (request.getStatus() == 4) {
                removeItemByType(clients, 4);
            } else if (request.getStatus() == 7) {
                removeItemByType(clients, 7);
            } else {
                // Breaks right after the remove, as removeItemByType does, so the for-each
                // iterator is never advanced after the list changes.
                for (ListItem c : clients) {
                    if (request.getIp().equals(c.getIp())) {
                        clients.remove(c);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the list wholesale, and does so without reapplying permissions, unlike
     * setClientList. Ignored while no client list exists.
     */
    public void refreshClients(ClientRefreshArray request) {
        ClientList clientList = this.clientList;
        if (clientList != null) {
            clientList.getData().setList(request.getList());
        }
    }

    public void setAms(boolean ams) {
        this.ams = ams;
    }

    public void setAudioAssistant(boolean audioAssistant) {
        this.audioAssistant = audioAssistant;
    }

    /**
     * Permissions are applied before the list is stored. Passing null, as reset() does, clears the
     * list and skips the flags.
     */
    public void setClientList(ClientList clientList) {
        if (clientList != null) {
            List<ListItem> clients = clientList.getData().getList();
            applyClientFlags(clients);
        }
        this.clientList = clientList;
    }

    public void setConnectionWindow(boolean connectionWindow) {
        this.connectionWindow = connectionWindow;
    }

    public void setConnectionWindowEnable(boolean connectionWindowEnable) {
        this.connectionWindowEnable = connectionWindowEnable;
    }

    public void setDisplay(Integer display) {
        this.display = display;
    }

    public void setSynchronizePermission(boolean synchronizePermission) {
        this.synchronizePermission = synchronizePermission;
    }

    /**
     * Also passes the host's view of this device's IP to AppConfig, which isSameClient compares
     * against when no uid is given.
     */
    void setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        AppConfig.getInstance().setClientIp(hostInfo.getClientIP());
    }

    public void setHostIp(String hostIp) {
        Logger.d("host ip: " + hostIp);
        this.hostIp = hostIp;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setDisconnectedByHost(boolean disconnectedByHost) {
        this.disconnectedByHost = disconnectedByHost;
    }

    public void setRestrictedUser(boolean restrictedUser) {
        this.restrictedUser = restrictedUser;
    }

    public void setMirrorConfirm(boolean mirrorConfirm) {
        this.mirrorConfirm = mirrorConfirm;
    }

    public void setMirrorConfirmEnable(boolean mirrorConfirmEnable) {
        this.mirrorConfirmEnable = mirrorConfirmEnable;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * 0 selects the default of 4; any other value, negatives included, is stored as given.
     */
    public void setSplitCount(int splitCount) {
        this.splitCount = splitCount == 0 ? 4 : splitCount;
    }

    /**
     * Moves item to the front without duplicating it, trims one entry from the end if the cap is
     * exceeded, then persists the whole list. With maxRecent 5, adding f to [a,b,c,d,e] gives
     * [f,a,b,c,d,e] and drops e; adding c instead gives [c,a,b,d,e] and drops nothing.
     */
    public void addRecent(Context context, String item) {
        recentNames.remove(item);
        recentNames.add(0, item);
        int size = recentNames.size();
        if (size > maxRecent) {
            recentNames.remove(recentNames.get(size - 1));
        }
        PrefsStore.savePairingCodes(context, recentNames);
    }

    /**
     * null restores the initial value "smart".
     */
    public void setSplitMode(String splitMode) {
        this.splitMode = splitMode == null ? "smart" : splitMode;
    }

    /**
     * Returns true only when a new item was appended. A duplicate is any item with an equal
     * getDetail value; either way allItems is re-sorted with moveToFront, which returns the same
     * list object.
     */
    synchronized boolean addItem(NetworkItem newItem, ArrayList<NetworkItem> moveToFront) {
        String moreDetail = newItem.getDetail();
        for (NetworkItem item : allItems) {
            if (item.getDetail().equals(moreDetail)) {
                // Already listed: only re-sort, nothing is added
                allItems = moveToFront(allItems, moveToFront);
                return false;
            }
        }

        allItems.add(newItem);
        allItems = moveToFront(allItems, moveToFront);
        return true;
    }

    public void setSupportAllApps(boolean supportAllApps) {
        this.supportAllApps = supportAllApps;
    }

    synchronized void clearItems() {
        allItems.clear();
    }

    public void setLayoutMode(String layoutMode) {
        this.layoutMode = layoutMode == null ? "floating" : layoutMode;
    }

    public boolean isAudioAssistant() {
        return audioAssistant;
    }

    public void setSupportRecentTask(boolean supportRecentTask) {
        this.supportRecentTask = supportRecentTask;
    }

    public ClientList getClientList() {
        return clientList;
    }

    public void setSynchronizationEnable(boolean synchronizationEnable) {
        this.synchronizationEnable = synchronizationEnable;
    }

    /**
     * An empty name falls back to hostInfo.getIfpName(), so setHostInfo must have run first.
     */
    public String resolveHostName(String src) {
        return src.isEmpty() ? hostInfo.getIfpName() : src;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public void setAudioVolume(int audioVolume) {
        this.audioVolume = audioVolume;
    }

    public String getHostIp() {
        return hostIp;
    }

    public String getDisplayMode() {
        return displayMode;
    }

    /**
     * null when the list is empty; otherwise the most recently added code.
     */
    public String getTopRecent() {
        if (recentNames.isEmpty()) {
            return null;
        } else {
            return recentNames.get(0);
        }

    }

    public ArrayList<String> getRecentNames() {
        return recentNames;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns the live list rather than a copy, so later changes made by addItem or clearItems
     * show through it.
     */
    synchronized List<NetworkItem> getItems() {
        return allItems;
    }

    public int getSplitCount() {
        return splitCount;
    }

    public String getSplitMode() {
        return splitMode;
    }

    public boolean isSupportAllApps() {
        return supportAllApps;
    }

    public String getLayoutMode() {
        return layoutMode;
    }

    public boolean isSupportRecentTask() {
        return supportRecentTask;
    }

    public int getAudioVolume() {
        return audioVolume;
    }

    public boolean isSynchronizePermission() {
        return synchronizePermission;
    }

    public boolean isAms() {
        return ams;
    }

    public boolean isConnectionWindow() {
        return connectionWindow;
    }

    public boolean isConnectionWindowEnable() {
        return connectionWindowEnable;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isMirrorConfirm() {
        return mirrorConfirm;
    }
}
