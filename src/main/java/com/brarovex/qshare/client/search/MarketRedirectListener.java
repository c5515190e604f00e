package com.brarovex.qshare.client.search;

import app.cast.AppConfig;
import app.cast.UpdateChecker;

import android.content.Intent;
import android.net.Uri;

import app.common.DialogHelper;

class MarketRedirectListener implements DialogHelper.ActionCallback {


    final PairingCallback pairingCallback;

    MarketRedirectListener(PairingCallback pairingCallback) {
        this.pairingCallback = pairingCallback;
    }


    private void openMarket() {
        if (AppConfig.getInstance().isAuthorized())
            UpdateChecker.getInstance().checkForUpdate(SearchFragment.getHostActivity(pairingCallback.searchFragment));
        else
            SearchFragment.getHostActivity(pairingCallback.searchFragment).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pairingCallback.searchFragment.getActivity().getPackageName())));
    }

    @Override
    public void onAction() {
        openMarket();
    }


}
