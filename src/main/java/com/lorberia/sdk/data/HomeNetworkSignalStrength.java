/*
 * Signal levels that HomeNetworkInfo.getSignalStrength returns, with HNS_Unknown when no device
 * model is known.
 */
package com.lorberia.sdk.data;

public enum HomeNetworkSignalStrength {
    HNS_High,
    HNS_Medium,
    HNS_Low,
    HNS_Unknown
}
