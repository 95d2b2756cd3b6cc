package com.lorberia.sdk.data;

/**
 * The five possible SD card states
 */
public enum CardStatus {

    /**
     * Reordering or inserting constants changes the ordinal of every later constant.
     */
    CS_Unsupported,
    CS_Unformatted,
    CS_Mounted,
    CS_FSError,
    CS_Error
}
