package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a home
 * network connect completes.
 */
public interface IHomeNetworkConnectHandler
{
    /**
     * Codes for homeNetworkConnectError. A successful connect carries only the sender device, so a
     * caller that needs the connected network must keep track of it itself.
     */
    public static enum HomeNetworkConnectErrors { ERR_HNC_NoError, ERR_HNC_NotSupported, ERR_HNC_NotEnabled,
                                                  ERR_HNC_NullNetwork, ERR_HNC_BadSSID,
                                                  ERR_HNC_NetworkNotInList, ERR_HNC_ConnectRequestError,
                                                  ERR_HNC_ConnectionFailed, ERR_HNC_ConnectionTimeout }

    /**
     * Invoked when a home network connect completes successfully.
     * @param sender Device that generated this callbacks.
     */
    void homeNetworkConnected(Device sender);

    /**
     * Invoked when a home network connect does not complete.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void homeNetworkConnectError(Device sender, HomeNetworkConnectErrors error);
}
