/*
 * Static helpers for resizing bitmaps. processAndRecycleImage picks scaling, center-cropping or
 * nothing from a ThumbnailScaleType and falls back to the source bitmap whenever the size is not
 * positive or processing fails.
 */
package com.lorberia.sdk.data;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;

public final class ImageUtils {
    public static Bitmap processAndRecycleImage(Bitmap source, ThumbnailScaleType scaleType, int width, int height) {
        Bitmap result = source;

        // With a null source or a non-positive size, the source is returned untouched.
        if (source != null && width > 0 && height > 0) {
            Bitmap processed = null;

            try {
                switch (scaleType) {
                    case TST_None:
                        processed = source;
                        break;
                    case TST_Scale:
                        processed = scaleBitmap(source, width, height);
                        break;
                    case TST_CenterCrop:
                        processed = centerCropBitmap(source, width, height);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Both ordinary exceptions and running out of memory leave processed null, so the
                // original bitmap is returned.
                processed = null;
                Log.e("WearableSDK", "ImageUtils::processAndRecycleImage() - Non Memory Exception when trying to resize image: " + e);
            } catch (OutOfMemoryError e) {
                processed = null;
                Log.e("WearableSDK", "ImageUtils::processAndRecycleImage() - Memory Exception when trying to resize image: " + e);
            }

            // fall back to the original image if processing produced nothing
            if (processed != null) {
                result = processed;
            }
        }

        return result;
    }

    public static Bitmap centerCropBitmap(Bitmap inputBitmap, int width, int height) {
        // if we need the image to stay the same ratio, then make sure to set the max dimension
        // to magnify both
        int maxDim = Math.max(width, height);

        // Both sizes passed are maxDim, giving a square thumbnail: a request of 200 by 100 yields
        // 200 by 200.
        Bitmap result = ThumbnailUtils.extractThumbnail(inputBitmap, maxDim, Math.max(maxDim, height));

        return result;
    }

    public static Bitmap scaleBitmap(Bitmap inputBitmap, int requestedWidth, int requestedHeight) {
        Bitmap result = null;

        if (requestedHeight > 0 && requestedWidth > 0) {
            float bitmapWidth = inputBitmap.getWidth();
            float bitmapHeight = inputBitmap.getHeight();

            float ratioBitmap = bitmapWidth / bitmapHeight;
            float ratioMax = (float) requestedWidth / (float) requestedHeight;

            int finalWidth = requestedWidth;
            int finalHeight = requestedHeight;

            // A wide request keeps the requested height and derives the width from the bitmap's
            // ratio: 200 by 100 for a 400 by 300 bitmap gives 133 by 100. Otherwise the width is
            // kept: 100 by 200 gives 100 by 75.
            if (ratioMax > 1) {
                finalWidth = (int) ((float) requestedHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) requestedWidth / ratioBitmap);
            }

            result = Bitmap.createScaledBitmap(inputBitmap, finalWidth, finalHeight, true);
        }

        return result;
    }
}
