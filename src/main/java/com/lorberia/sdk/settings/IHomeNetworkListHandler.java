package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;

import java.util.List;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a
 * home network list request completes.
 */
public interface IHomeNetworkListHandler
{
    /**
     * Codes for homeNetworkListError. A successful request can still pass a null list to
     * homeNetworkListResults, so handlers must check for null before iterating.
     */
    public static enum HomeNetworkListErrors { ERR_HNL_NoError, ERR_HNL_NotSupported, ERR_HNL_NotEnabled,
                                               ERR_HNL_FetchError }

    /**
     * Invoked when a home network list request completes successfully.
     * @param sender   Device that generated this callbacks.
     * @param networks Result set consisting of configured WiFi networks.  Can be null.
     */
    void homeNetworkListResults(Device sender, List<HomeNetworkInfo> networks);

    /**
     * Invoked when a home network list request does not complete successfully.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void homeNetworkListError(Device sender, HomeNetworkListErrors error);
}
