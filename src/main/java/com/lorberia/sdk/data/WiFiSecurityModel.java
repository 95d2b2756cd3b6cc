package com.lorberia.sdk.data;

/**
 * Data structure representing different Wi-Fi types.
 */
public enum WiFiSecurityModel {
    /**
     * Indicates an open network.
     */
    WFS_None,
    /**
     * Indicates a WEP network.
     */
    WFS_WEP,
    /**
     * Indicates a WPA2 network.
     */
    WFS_WPA2,
    /**
     * Indicates an invalid network.
     */
    WFS_Invalid
}
