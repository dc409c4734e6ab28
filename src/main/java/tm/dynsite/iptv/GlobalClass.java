package tm.dynsite.iptv;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.NetworkInterface;

/**
 * Application state shared by the screens: the device's MAC address and description, and the
 * token and portal path that authorization hands out.
 */
public class GlobalClass extends Application {

    private String macAddress;
    private String token;
    private String stalkerPath;

    /**
     * The Ethernet (else Wi-Fi) hardware address, as the portal knows the box; where the system
     * gives none, the address Wi-Fi reports.
     */
    public String getMacAddress() {
        // Looked up once and then cached. The first of eth0 and wlan0 that answers wins. A missing
        // interface or address throws, and the catch moves on to the next name.
        if (macAddress == null) {
            for (String name : new String[]{"eth0", "wlan0"}) {
                try {
                    byte[] hw = NetworkInterface.getByName(name).getHardwareAddress();
                    StringBuilder mac = new StringBuilder();
                    for (byte b : hw) {
                        // Each byte becomes two uppercase hex digits joined by colons, e.g. bytes
                        // 0, 26, 121 give "00:1A:79".
                        mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    macAddress = mac.toString();
                    break;
                } catch (Exception ignored) {
                }
            }
        }
        if (macAddress == null) {
            // Upper-cased so this address has the same form as the one built above.
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            macAddress = wifi.getConnectionInfo().getMacAddress().toUpperCase();
        }
        return macAddress;
    }

    public String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Held in memory only; null until authorization sets it.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getStalkerPath() {
        return stalkerPath;
    }

    public void setStalkerPath(String stalkerPath) {
        this.stalkerPath = stalkerPath;
    }
}
