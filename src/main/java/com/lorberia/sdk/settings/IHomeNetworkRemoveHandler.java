package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a home
 * network remove completes.
 */
public interface IHomeNetworkRemoveHandler
{
    /**
     * Codes for homeNetworkRemoveError. On success, homeNetworkRemoved receives the removed
     * HomeNetworkInfo, so the handler can drop that entry without fetching the list again.
     */
    public static enum HomeNetworkRemoveErrors { ERR_HNR_NoError, ERR_HNR_NotSupported, ERR_HNR_NotEnabled,
                                                 ERR_HNR_NullNetwork, ERR_HNR_BadSSID,
                                                 ERR_HNR_NetworkNotInList, ERR_HNR_SaveError }

    /**
     * Invoked when a home network remove completes successfully.
     * @param sender  Device sent this callback.
     * @param network Home network that was removed.
     */
    void homeNetworkRemoved(Device sender, HomeNetworkInfo network);

    /**
     * Invoked when a home network remove does not complete successfully.  Includes the error code.
     * @param sender Device sent this callback.
     * @param error  Error code.
     */
    void homeNetworkRemoveError(Device sender, HomeNetworkRemoveErrors error);
}
