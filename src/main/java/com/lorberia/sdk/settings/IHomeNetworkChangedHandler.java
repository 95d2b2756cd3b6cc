package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a
 * disconnect to the connected home network completes.
 */
public interface IHomeNetworkChangedHandler
{
    /**
     * Codes for homeNetworkChangeError, used when a disconnect does not cause a connection loss.
     * On success, homeNetworkChanged instead reports the new home network mode.
     */
    public static enum HomeNetworkChangedErrors { ERR_HN_NoError, ERR_HN_NotSupported, ERR_HN_AlreadyConnected,
                                                  ERR_HN_SaveError }

    /**
     * Invoked when a home network disconnect completes successfully.
     * @param sender       Device that generated this callbacks.
     * @param enabled      True if the home network mode is now enabled, otherwise false.
     */
    void homeNetworkChanged(Device sender, boolean enabled);

    /**
     * Invoked when a home network disconnect action does not trigger a connection loss.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void homeNetworkChangeError(Device sender, HomeNetworkChangedErrors error);
}
