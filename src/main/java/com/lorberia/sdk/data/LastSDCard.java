/*
 * Immutable record of an SD card's MAC, serial and size strings, where MAC is the only required
 * value.
 */
package com.lorberia.sdk.data;

public class LastSDCard {
    private String _mac = null;
    private String _serial = null;
    private String _size = null;

    public LastSDCard(String mac, String serial, String size) {
        // A null or empty MAC is rejected; serial and size may be null.
        if (mac == null || mac.length() == 0) {
            throw new IllegalArgumentException("mac");
        }

        _mac = mac;
        _serial = serial;
        _size = size;
    }

    public String getSerial() {
        return _serial;
    }

    public String getMAC() {
        return _mac;
    }

    public String getSize() {
        return _size;
    }
}
