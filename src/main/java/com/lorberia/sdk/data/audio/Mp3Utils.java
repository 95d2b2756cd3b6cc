/*
 * Reads an ID3v2 tag at the start of a byte array. The constructor checks the "ID3" marker and
 * decodes the tag size. For versions 3 and 4, it skips an extended header when one is flagged. It
 * then walks the frames, using 6-byte headers for version 2 and 10-byte headers otherwise. Title,
 * artist, album and year frames are decoded through readString. For picture frames, the bytes
 * after the description go to processImage. If the tag is larger than the array, setHeaderSize
 * receives the full tag size and parsing stops. setValid(true) is called only when the frame walk
 * finishes without an exception or an early return.
 */
package com.lorberia.sdk.data.audio;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * MP3 utility class used to parse metadata information and album art from a binary stream.
 */
public class Mp3Utils extends UtilsBase {
    /**
     * Reads ID3v2 metadata information from a binary sequence.
     *
     * @param data Metadata binary stream.
     */
    public Mp3Utils(byte[] data) {

        // Ten bytes is the fixed ID3v2 header length: the "ID3" marker, two version bytes, a flags
        // byte and four size bytes.
        if (data.length < 10) {
            return;
        }

        try {
            if (!isValidMP3(data)) {
                return;
            }

            // Byte 3 holds the major version (2, 3 or 4 are handled below) and byte 4 holds the
            // revision.
            int majorVersion = data[3] & 0xFF;
            int minorVersion = data[4] & 0xFF;

            // Each size byte carries 7 bits. For example, 00 00 02 01 gives (2 << 7) | 1 = 257, so
            // tagSize is 267.
            int tagSize = 10 + ((data[6] & 0xFF) << 21 | (data[7] & 0xFF) << 14 | (data[8] & 0xFF) << 7 | data[9] & 0xFF); // Sync-safe size plus this 10-byte header

            if (tagSize > data.length) {
                setHeaderSize(tagSize);
                return;
            }

            Log.d("WearableSDK", "Mp3Utils::Mp3Utils() - Found valid MP3 ID3 Tag v" + majorVersion + "." + minorVersion + " tag size: " + tagSize);

            int startingPoint = 10;
            String frameId;
            byte[] fBuf;
            // Bit 0x40 of flags byte 5 is tested only for versions 3 and 4; a version 2 tag goes
            // straight to its frames.
            if ((majorVersion == 3) || (majorVersion == 4)) {
                // This is the extended header code, we have to skip it.
                boolean hasExtHeader = (data[5] & 0x40) == 0x40;

                if (hasExtHeader) {
                    int extHeaderSize = (data[10] & 0xFF) << 24 | (data[11] & 0xFF) << 16 | (data[12] & 0xFF) << 8 | data[13] & 0xFF;
                    // ID3v2.3 leaves the 4 size bytes out of the size; ID3v2.4 counts them.
                    startingPoint += extHeaderSize + (majorVersion == 3 ? 4 : 0);
                }
            }

            // Frames are read up to the tag end; any padding after the last frame is caught by the
            // zero check below.
            while (startingPoint < tagSize) {
                // A version 2 frame header is a 3-byte ID plus a 3-byte size; later versions use a
                // 4-byte ID, a 4-byte size and 2 flag bytes, and those flag bytes are not read.
                fBuf = new byte[(majorVersion == 2 ? 6 : 10)];
                System.arraycopy(data, startingPoint, fBuf, 0, fBuf.length);

                // A zero first byte marks padding and ends the frame walk.
                if ((fBuf[0] & 0xFF) <= 0) {
                    break;
                }

                startingPoint += fBuf.length;

                frameId = new String(fBuf, 0, (majorVersion == 2 ? 3 : 4), "UTF-8");

                byte[] sizeBuf = new byte[(majorVersion == 2 ? 3 : 4)];
                // The size bytes start right after the ID, at an offset equal to their own length:
                // 3 for version 2 and 4 otherwise.
                System.arraycopy(fBuf, sizeBuf.length, sizeBuf, 0, sizeBuf.length);

                int fS;

                // Version 3 sizes are plain big-endian while version 4 sizes are sync-safe. For
                // example, 00 00 01 00 gives 256 under version 3 and 128 under version 4. For any
                // other major version, only the 10-byte header has been skipped before continue.
                switch (majorVersion) {
                    case 2:
                        fS = (sizeBuf[0] & 0xFF) << 16 | (sizeBuf[1] & 0xFF) << 8 | sizeBuf[2] & 0xFF;
                        break;
                    case 3:
                        fS = (sizeBuf[0] & 0xFF) << 24 | (sizeBuf[1] & 0xFF) << 16 | (sizeBuf[2] & 0xFF) << 8 | sizeBuf[3] & 0xFF;
                        break;
                    case 4:
                        fS = (sizeBuf[0] & 0xFF) << 21 | (sizeBuf[1] & 0xFF) << 14 | (sizeBuf[2] & 0xFF) << 7 | sizeBuf[3] & 0xFF;
                        break;
                    default:
                        continue;
                }

                // The frame is checked against the array length, not tagSize; a frame that would
                // overrun ends parsing and the object stays not valid.
                if (fS < 0 || fS > data.length - startingPoint) {
                    Log.d("WearableSDK", "Mp3Utils::Mp3Utils() - Frame size exceeds available data.");
                    return;
                }

                fBuf = new byte[fS];
                System.arraycopy(data, startingPoint, fBuf, 0, fBuf.length);

                startingPoint += fS;

                if (frameId.equals("TT2") || frameId.equals("TIT2")) {    // Title
                    setTitle(readString(fBuf));
                } else if (frameId.equals("TP1") || frameId.equals("TPE1")) {   // Artist
                    setArtist(readString(fBuf));
                } else if (frameId.equals("TAL") || frameId.equals("TALB")) {  // Album
                    setAlbum(readString(fBuf));
                } else if (frameId.equals("TYE") || frameId.equals("TYER")) {   // Year
                    setYear(readString(fBuf));
                } else if (frameId.equals("PIC") || frameId.equals("APIC")) {   // Album art
                    int pos = 0;

                    // Byte 0 is the text encoding of the description. Byte 1 is the first byte of
                    // the MIME type or format string, kept in flag for the check below.
                    int encoding = fBuf[pos++] & 0xFF;
                    int flag = fBuf[pos++] & 0xFF;

                    // Skip up to and including the next zero byte.
                    while ((fBuf[pos++] & 0xFF) != 0) {
                    }

                    // One more byte is skipped unless the byte after the encoding is 'P'.
                    if (flag != 'P') {
                        pos++;
                    }

                    byte b0, b1;
                    // Skips the description: encodings 0 and 3 end at a single zero byte, while 1
                    // and 2 end at a zero byte pair. For example, with encoding 0, "cover" plus
                    // its zero byte advances pos by 6.
                    switch (encoding) {
                        case 0:
                        case 3:
                            while (pos < fBuf.length) {
                                b0 = fBuf[pos++];

                                if ((b0 & 0xFF) == 0) {
                                    break;
                                }
                            }
                            break;
                        case 1:
                        case 2:
                            do {
                                b0 = fBuf[pos++];
                                b1 = fBuf[pos++];

                                if ((b0 & 0xFF) == 0 && (b1 & 0xFF) == 0) {
                                    break;
                                }
                            } while (pos < fBuf.length - 1);
                            break;
                        default:
                            Log.d("WearableSDK", "Mp3Utils::Mp3Utils() - Cannot get picture description. Frame Encoding is invalid.");
                            return;
                    }

                    // Everything after the description is taken as image data. For example, a
                    // 1000-byte frame with pos at 20 passes 980 bytes.
                    int descLength = pos;
                    byte[] imageData = new byte[fBuf.length - descLength];
                    System.arraycopy(fBuf, descLength, imageData, 0, imageData.length);
                    processImage(imageData);
                }
            }

            // Reached even when no recognized frame was found.
            setValid(true);
        } catch (Exception e) {
            // Caught errors such as an index past a frame's end leave earlier fields set and the
            // object not valid.
            Log.d("WearableSDK", "Mp3Utils::Mp3Utils() - Error extracting album art: " + e);
        }
    }

    /**
     * Predicate function that determines if there is a valid MP3 binary sequence with metadata.
     *
     * @param data Binary stream of metadata.
     * @return True if there is a valid MP3 metadata sequence or false otherwise.
     */
    static public boolean isValidMP3(byte[] data) {

        if (data == null || data.length < 3) {
            return false;
        }

        // Only the 3-byte marker is checked; the version and size bytes are checked later by the
        // constructor.
        return (data[0] & 0xFF) == 'I' && (data[1] & 0xFF) == 'D' && (data[2] & 0xFF) == '3';
    }

    /**
     * Reads string information from a byte array.
     *
     * @param buffer The byte array with a string at its beginning.
     * @return The decoded string or an empty string.
     */
    private String readString(byte[] buffer) {
        try {
            int pos = 0;
            byte[] buf;
            // Byte 0 selects the encoding, and the text starts at byte 1.
            int enc = buffer[pos++] & 0xFF;

            switch (enc) {
                case 0:
                case 3:
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Single-byte encodings stop at the first zero byte or at the buffer end, and
                    // the terminator is not kept.
                    while (pos < buffer.length) {
                        byte b = buffer[pos++];
                        if (b == 0) {
                            break;
                        }
                        output.write(b);
                    }
                    buf = output.toByteArray();
                    break;
                case 1:
                case 2:
                    output = new ByteArrayOutputStream();
                    // Two-byte encodings read pairs until a 00 00 pair is found.
                    while (true) {
                        byte b0 = buffer[pos++];
                        byte b1 = buffer[pos++];
                        if (b0 == 0 && b1 == 0) {
                            break;
                        }
                        if (b0 != 0xFF || b1 != 0xFE || enc != 1) {
                            output.write(b0);
                            output.write(b1);
                        }
                        // Stops when at most one byte remains, so a trailing odd byte is dropped.
                        if (pos >= buffer.length - 1) {
                            break;
                        }
                    }
                    buf = output.toByteArray();
                    break;
                default:
                    Log.e("WearableSDK", "Mp3Utils::readString() - Cannot read string. Frame Encoding is invalid.");
                    return "";
            }

            switch (enc) {
                case 0:
                    return new String(buf, "ISO-8859-1");
                case 1:
                    // Java's UTF-16 decoder uses a leading byte-order mark to choose the byte
                    // order and defaults to big-endian when none is present.
                    return new String(buf, "UTF-16");
                case 2:
                    return new String(buf, "UTF-16BE");
                case 3:
                    return new String(buf, "UTF-8");
                default:
                    return "";
            }
        } catch (Exception e) {
            // For example, a two-byte encoding whose buffer holds only the encoding byte fails
            // here, and an empty string is returned.
            Log.e("WearableSDK", "Mp3Utils::readString() - Cannot decode string: " + e);
        }

        return "";
    }
}
