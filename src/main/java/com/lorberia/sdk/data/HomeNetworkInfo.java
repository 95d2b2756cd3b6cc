/*
 * Holds one scanned Wi-Fi network: decoded and raw name, a signal value, connection state and
 * security. getSignalStrength buckets the signal value into a level, and the thresholds depend on
 * the model of the SDK's current device. compareTo orders networks by descending signal value.
 */
package com.lorberia.sdk.data;

import com.lorberia.sdk.impl.WearableSDK;

public class HomeNetworkInfo implements Comparable {
    private String _name;
    private int _snr;
    private boolean _connected;
    private WiFiSecurityModel _security;
    /**
     * The name's bytes before URL decoding, kept alongside the decoded text.
     */
    private byte[] _rawName;

    public HomeNetworkInfo(String name, byte[] rawName, int rssi, boolean connected, WiFiSecurityModel security) {
        _snr = 0;
        _connected = false;
        _security = WiFiSecurityModel.WFS_None;

        _name = name;
        _rawName = rawName;
        _snr = rssi;
        _connected = connected;
        _security = security;
    }

    public String getName() {
        return _name;
    }

    public byte[] getNameRaw() {
        return _rawName;
    }

    public boolean isConnected() {
        return _connected;
    }

    public WiFiSecurityModel getSecurity() {
        return _security;
    }

    public HomeNetworkSignalStrength getSignalStrength() {
        HomeNetworkSignalStrength strength = HomeNetworkSignalStrength.HNS_Unknown;

        // With no current device or no device settings, the result stays HNS_Unknown.
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device != null && device.getDeviceSettings() != null) {
            switch (device.getDeviceSettings().getModel()) {
                case DT_WMD_V2:
                case DT_WFD_V2:
                    // V2 models report the value on an inverted scale: lower means stronger
                    if (_snr <= 50)
                        strength = HomeNetworkSignalStrength.HNS_High;
                    else if (_snr <= 70)
                        strength = HomeNetworkSignalStrength.HNS_Medium;
                    else
                        strength = HomeNetworkSignalStrength.HNS_Low;
                    break;
                default:
                    // Higher means stronger here: 40 gives High, 20 gives Medium, 10 gives Low;
                    // for V2 models 60 gives Medium.
                    if (_snr >= 32)
                        strength = HomeNetworkSignalStrength.HNS_High;
                    else if (_snr >= 16)
                        strength = HomeNetworkSignalStrength.HNS_Medium;
                    else
                        strength = HomeNetworkSignalStrength.HNS_Low;
                    break;
            }
        }

        return strength;
    }

    // Comparable

    @Override
    public int compareTo(Object another) {
        // Returns 1 for null or a non-HomeNetworkInfo, placing this object after it.
        int result = 1;

        if (another != null && another instanceof HomeNetworkInfo) {
            HomeNetworkInfo other = (HomeNetworkInfo) another;

            // Compares other against this, so a larger signal value sorts first: 70 against 40
            // gives a negative result for the 70 entry.
            result = Integer.valueOf(other._snr).compareTo(this._snr);
        }

        return result;
    }

}
