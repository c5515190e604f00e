/*
 * Returns a new, unconfigured WifiNetworkSpecifier.Builder on each call.
 */
package app.model;

import android.net.wifi.WifiNetworkSpecifier;

public final class WifiSpecifierFactory
{
    public static WifiNetworkSpecifier.Builder newBuilder()
    {
        return new WifiNetworkSpecifier.Builder();
    }
}
