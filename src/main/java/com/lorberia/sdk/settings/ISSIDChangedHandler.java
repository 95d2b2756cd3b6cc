package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a
 * set soft AP name or security method/password request is completed.
 */
public interface ISSIDChangedHandler
{
    /**
     * Validation results for a proposed SSID name. They are separate from SSIDChangedErrors, which
     * reach the handler later through SSIDChangeError.
     */
    public static enum SSIDValidationResults { WDS_SSID_Okay, WDS_SSID_TooShort, WDS_SSID_TooLong,
                                               WDS_SSID_BadCharacter }
    /**
     * An SSID change can also fail on its password or security type. On success, SSIDChanged
     * reports whether the change needs a device restart.
     */
    public static enum SSIDChangedErrors { ERR_SSID_NoError, ERR_SSID_RequiresPassword, ERR_SSID_SDKError,
                                           ERR_SSID_InvalidPassword, ERR_SSID_ExtraPassword,
                                           ERR_SSID_InvalidSecurityType, ERR_SSID_NoSSID, ERR_SSID_BadSSID,
                                           ERR_SSID_SaveError }

    /**
     * Invoked when a set SSID request completes successfully.
     * @param sender     Device that generated this callbacks.
     * @param name       Name of the new SSID,
     * @param restart    true if the device still needs a restart for the change, otherwise false.
     */
    void SSIDChanged(Device sender, String name, boolean restart);

    /**
     * Invoked when a set SSID request completes with an error.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void SSIDChangeError(Device sender, SSIDChangedErrors error);
}
