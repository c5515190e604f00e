package data;

import com.google.gson.annotations.SerializedName;

/**
 * The Wi-Fi record a receiver hands out by QR code, NFC tag or Bluetooth LE: its IP address and
 * the network to join to reach it.
 */
public class WifiConfig {
    @SerializedName("ip")
    private String ip;
    @SerializedName("ssid")
    private String ssid;
    @SerializedName("encryption")
    private String encryption;
    @SerializedName("password")
    private String password;
    @SerializedName("isNfcEnabled")
    private boolean isNfcEnabled = true;

    public String getIp() {
        return ip;
    }

    public String getSsid() {
        return ssid;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getPassword() {
        return password;
    }

    public boolean getIsNfcEnabled() {
        return isNfcEnabled;
    }

    /**
     * A record without an SSID names no network to join: the receiver is reached at its IP on the
     * current network.
     */
    public boolean isDirectConnect() {
        return ssid == null || ssid.isEmpty();
    }

    public boolean isValid() {
        return ip != null && !ip.isEmpty();
    }

    /**
     * True when the record has the IP and, unless it is a direct connect, the network and its
     * security type.
     */
    public boolean isComplete() {
        return isValid() && (isDirectConnect() || encryption != null);
    }
}
