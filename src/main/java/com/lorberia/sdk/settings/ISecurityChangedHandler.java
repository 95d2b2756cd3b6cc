package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a
 * set soft AP name or security method/password request is completed.
 */
public interface ISecurityChangedHandler
{
    /**
     * Validation results for a proposed password. WDS_PW_BadPasswordType is reported separately
     * from the length and character checks.
     */
    public static enum SecurityPasswordValidationResults { WDS_PW_Okay, WDS_PW_TooShort, WDS_PW_TooLong,
                                                           WDS_PW_BadCharacter, WDS_PW_BadPasswordType }
    /**
     * Codes for securityChangeError. On success, securityChanged instead reports whether the
     * change needs a device restart.
     */
    public static enum SecurityChangedErrors { ERR_SEC_NoError, ERR_SEC_NotSupported, ERR_SEC_SDKError,
                                               ERR_SEC_InvalidPassword, ERR_SEC_InvalidSecurityType, ERR_SEC_SaveError }

    /**
     * Invoked when a set security request completes successfully.
     * @param sender     Device that generated this callbacks.
     * @param restart    true if the device still needs a restart for the change, otherwise false.
     */
    void securityChanged(Device sender, boolean restart);

    /**
     * Invoked when a set security request completes with an error.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void securityChangeError(Device sender, SecurityChangedErrors error);
}
