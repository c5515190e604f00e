/*
 * Reacts to the version comparison for the connected receiver. It keeps only the SearchFragment
 * and reaches the activity, the host list and the reconnect flag through SearchFragment's static
 * helpers.
 */
package com.brarovex.qshare.client.search;

import app.cast.ConnectionManager;
import app.cast.SocketClient;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;

import app.common.DialogHelper;
import app.common.ShareUtils;

/**
 * Handles the version comparison started by a host-info message. onOlder shows the update-app
 * prompt and onNewer a version notice. onSame repeats the approval hand-off to HomeActivity.
 */
class VersionCheckCallback implements ShareUtils.VersionCallback {

    final SearchFragment searchFragment;

    VersionCheckCallback(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    private void showVersionNotice() {
        DialogHelper.showVersionNoticeDialog(SearchFragment.getHostActivity(searchFragment), null);
    }

    private void showMarketPrompt() {
        DialogHelper.showUpdateAppDialog(SearchFragment.getHostActivity(searchFragment), new MarketRedirectListener(this));
    }

    @Override
    public void onOlder() {
        // Posted so that the dialog is built on the UI thread, whichever thread calls back.
        SearchFragment.getHostActivity(searchFragment).runOnUiThread(this::showMarketPrompt);
    }

    @Override
    public void onNewer() {
        SearchFragment.getHostActivity(searchFragment).runOnUiThread(this::showVersionNotice);
    }

    @Override
    public void onSame() {
        // Only the dialog dismissal is posted to the UI thread. The toast, removeCallback,
        // snapshot and HomeActivity start run on the calling thread.
        MyApplication.showToast(SearchFragment.getHostActivity(searchFragment).getString(R.string.update_text_format, ConnectionManager.getInstance().getHostInfo().getIfpName()));
        // Removes the callback registered under SearchFragment's simple class name.
        SocketClient.getInstance().removeCallback(SearchFragment.class.getSimpleName());
        // The snapshot is taken before HomeActivity is opened.
        SearchFragment.snapshotHostsFor(searchFragment);
        SearchFragment.openHostListFor(searchFragment);
        SearchFragment.getHostActivity(searchFragment).runOnUiThread(DialogHelper::dismissDialog);
        // The reconnect flag is cleared last, after the hand-off.
        SearchFragment.setReconnecting(searchFragment, false);
    }
}
