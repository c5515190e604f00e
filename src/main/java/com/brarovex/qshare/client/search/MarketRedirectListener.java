package com.brarovex.qshare.client.search;

import app.cast.AppConfig;
import app.cast.UpdateChecker;

import android.content.Intent;
import android.net.Uri;

import app.common.DialogHelper;

class MarketRedirectListener implements DialogHelper.ActionCallback {


    final VersionCheckCallback versionCallback;

    MarketRedirectListener(VersionCheckCallback versionCallback) {
        this.versionCallback = versionCallback;
    }


    /**
     * Both branches reach the activity through the fragment held in
     * versionCallback.searchFragment.
     */
    private void openMarket() {
        if (AppConfig.getInstance().isAuthorized())
            UpdateChecker.getInstance().checkForUpdate(SearchFragment.getHostActivity(versionCallback.searchFragment));
        else
            SearchFragment.getHostActivity(versionCallback.searchFragment).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + versionCallback.searchFragment.getActivity().getPackageName())));
    }

    @Override
    public void onAction() {
        openMarket();
    }


}
