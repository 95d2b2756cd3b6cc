/*
 * Four constants for a network security model, with explicit unsupported and invalid values.
 */
package com.lorberia.sdk.data;

public enum HomeNetworkSecurityModel {
    SLS_None,
    SLS_All,
    SLS_Unsupported,
    SLS_Invalid
}
