package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a home network
 * add completes.
 */
public interface IHomeNetworkAddHandler
{
    /**
     * Codes for homeNetworkAddError. ERR_HNA_MissingPassword and ERR_HNA_ExtraPassword are
     * separate cases: one for a password that is absent, one for a password that is supplied but
     * not expected for the security type.
     */
    public static enum HomeNetworkAddErrors { ERR_HNA_NoError, ERR_HNA_NotSupported, ERR_HNA_NotEnabled,
                                              ERR_HNA_NullNetwork, ERR_HNA_NullSSID, ERR_HNA_BadSSID,
                                              ERR_HNA_MissingPassword, ERR_HNA_ExtraPassword, ERR_HNA_BadPassword,
                                              ERR_HNA_InvalidSecurityType,
                                              ERR_HNA_ListFull, ERR_HNA_SaveError }

    /**
     * Invoked when a home network add completes successfully.
     * @param sender  Device that generated this callbacks.
     * @param network Home network that was added to the list.
     */
    void homeNetworkAdded(Device sender, HomeNetworkInfo network);

    /**
     * Invoked when a home network add does not complete.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void homeNetworkAddError(Device sender, HomeNetworkAddErrors error);
}
