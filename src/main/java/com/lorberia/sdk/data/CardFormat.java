package com.lorberia.sdk.data;

/**
 * The different types of card formatting supported by a device
 */
public enum CardFormat {

    /**
     * Reordering or inserting constants changes the ordinal of every later constant.
     */
    CF_Unknown,
    CF_FAT16,
    CF_FAT32,
    CF_EXFAT,
    CF_NTFS,
    CF_HFS
}
