package com.lorberia.sdk.data;

/**
 * Enum with image resizing types.
 */
public enum ThumbnailScaleType {
    /**
     * Does not modify the image.
     */
    TST_None,
    /**
     * Scales the image.
     */
    TST_Scale,
    /**
     * Crops the image around its center.
     */
    TST_CenterCrop
}
