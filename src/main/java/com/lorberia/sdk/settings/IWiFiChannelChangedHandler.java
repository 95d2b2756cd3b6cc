package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a
 * set WiFi channel is completed.
 */
public interface IWiFiChannelChangedHandler
{
    /**
     * Validation results for a proposed channel number. A negative value, a value that is too
     * large, and a value not allowed in North America are each rejected with their own result.
     */
    public static enum WiFiChannelValidationResults { WDS_WC_Okay, WDS_WC_NotSupported, WDS_WC_NegativeValue,
                                                      WDS_WC_TooLarge, WDS_WC_NotSupportedInNorthAmerica }
    /**
     * Codes for wifiChannelChangeError. On success the handler also learns whether the change
     * needs a device restart.
     */
    public static enum WiFiChannelChangedErrors { ERR_WC_NoError, ERR_WC_NotSupported, ERR_WC_InvalidValue,
                                                  ERR_WC_SaveError }

    /**
     * Invoked when a set Wi-Fi channel successfully completes.
     * @param sender	        Device that generated this callbacks.
     * @param channel	        New value for the WiFi channel.
     * @param restart           true if the device still needs a restart for the change, otherwise false.
     */
    void wifiChannelChanged(Device sender, int channel, boolean restart);

    /**
     * Invoked when a set Wi-Fi channel does not successfully complete.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void wifiChannelChangeError(Device sender, WiFiChannelChangedErrors error);
}
