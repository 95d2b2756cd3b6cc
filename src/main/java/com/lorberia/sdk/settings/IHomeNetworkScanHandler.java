package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;

import java.util.List;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when an
 * async WiFi network scan has been completed.
 */
public interface IHomeNetworkScanHandler
{
    /**
     * Codes for homeNetworkScanError. A single scan can call homeNetworkScanResults several times,
     * and each call may pass a null list, so handlers must not treat the first results as final.
     */
    public static enum HomeNetworkScanErrors { ERR_HNS_NoError, ERR_HNS_NotSupported, ERR_HNS_NotEnabled,
                                               ERR_HNS_AlreadyScanning, ERR_HNS_StartError,
                                               ERR_HNS_Timeout, ERR_HNS_UnexpectedResults }

    /**
     * Invoked when an async network scan successfully retrieves results.  This may invoke multiple
     * times per a given homeNetworkScan because a scan may need to scan for the target SSID.
     * @param sender   Device that generated this callbacks.
     * @param networks Result set consisting of scanned WiFi network SSIDs.  Can be null.
     */
    void homeNetworkScanResults(Device sender, List<HomeNetworkInfo> networks);

    /**
     * Invoked when an async network scan has an error.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void homeNetworkScanError(Device sender, HomeNetworkScanErrors error);
}
