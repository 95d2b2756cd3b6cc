/*
 * Scans a JPEG byte array once, in the constructor, for its first APP1 Exif segment and passes
 * that segment's bytes to an Exif parser. The outcome is parsed (valid), truncated (needed length
 * kept) or neither; the getters report orientation and thumbnail only when parsed, otherwise 0 and
 * null.
 */
package com.lorberia.sdk.data.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.Arrays;

public class JpegUtils {
    private Exif _exif = new Exif();
    private boolean _isValid = false;
    /**
     * Stays 0 unless the Exif segment runs past the end of the input.
     */
    private int _headerSize = 0;

    /**
     * Reads indexes 0 and 1 without a bounds check; the constructor's length test guarantees at
     * least 10 bytes.
     */
    private static boolean isJPEGHeader(byte[] jpegByteArray) {
        return (((jpegByteArray[0] & 0xff) == 0xFF)
                && ((jpegByteArray[1] & 0xff) == 0xD8));
    }

    @SuppressLint("NewApi")
    public JpegUtils(byte[] jpegByteArray) {
        if (jpegByteArray != null && jpegByteArray.length >= 10 && isJPEGHeader(jpegByteArray)) {
            try {
                // Locate the first APP1 "Exif" segment.
                int start = -1;
                int size = -1;
                // Stopping 8 short of the end keeps the reads up to i + 7 inside the array.
                for (int i = 0; i < jpegByteArray.length - 8; i++) {
                    if (((jpegByteArray[i] & 0xff) == 0xff) && (start == -1)) {
                        if (((jpegByteArray[i + 1] & 0xff) == 0xE1) && ((jpegByteArray[i + 4] & 0xff) == 0x45) && ((jpegByteArray[i + 5] & 0xff) == 0x78) && ((jpegByteArray[i + 6] & 0xff) == 0x69) && ((jpegByteArray[i + 7] & 0xff) == 0x66)) {
                            start = i + 4;
                            // Big-endian length from the two bytes after the marker, less those two
                            // length bytes. Example: FF E1 00 10 at i=2 gives size 14, start 6 and end 20.
                            size = ((jpegByteArray[i + 2] & 0xff) << 8 | (jpegByteArray[i + 3] & 0xff)) - 2;
                            break;
                        }
                    }
                }

                // Return if there is no Exif segment.
                if (start == -1 && size == -1) {
                    return;
                }

                // Data is truncated; remember how many bytes the header needs.
                int end = start + size;
                if (jpegByteArray.length < end) {
                    _headerSize = end;
                    return;
                }

                // Parse the Exif data for header information.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Copies bytes [start, end) of the segment, beginning at the "Exif" signature.
                    byte[] exif = Arrays.copyOfRange(jpegByteArray, start, end);
                    _exif.parseExif(exif);
                } else {
                    // Older platforms get the same copy by hand.
                    byte[] exif = new byte[size];
                    for (int i = start; i < end; i++) {
                        exif[i - start] = jpegByteArray[i];
                    }
                    _exif.parseExif(exif);
                }
                // Set only after parsing returns normally; any exception from the copy or parser
                // is swallowed and leaves this false.
                this._isValid = true;
            } catch (Exception ex) {
            }
        }
    }

    public boolean isValid() {
        return _isValid;
    }

    /**
     * Nonzero only when the input was cut short.
     */
    public int getHeaderSize() {
        return this._headerSize;
    }

    public int getOrientation() {
        return isValid() ? this._exif.getOrientationInDegrees() : 0;
    }

    public Bitmap getThumbnail() {
        return isValid() ? this._exif.getThumbnail() : null;
    }

}
