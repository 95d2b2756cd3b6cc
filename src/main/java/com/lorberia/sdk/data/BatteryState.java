/*
 * Battery states, from unknown and charging through charge levels down to critical.
 */
package com.lorberia.sdk.data;

public enum BatteryState {
    BS_Unknown,
    BS_Charging,
    BS_Charged,
    BS_High,
    BS_Medium,
    BS_Low,
    BS_Critical
}
