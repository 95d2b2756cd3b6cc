/*
 * Reads tag metadata from an MP4-style byte array made of boxes, each with a 4-byte big-endian
 * size (header included) and a 4-byte type. The constructor checks for "ftyp", then walks the
 * top-level boxes until it finds moov, and descends moov, udta, meta and ilst in turn. A single
 * _atoms map is reused at each level: it is cleared after each parent payload is taken out. From
 * the ilst children, processAtom extracts "data" payloads for cover art, artist, album, day and
 * title, which go to the inherited setters; only a walk that reaches ilst ends in setValid(true).
 */
package com.lorberia.sdk.data.audio;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class used to read AAC metadata content on mobile.
 */
public class AACUtils extends UtilsBase {
    /**
     * Temporary hash map that holds metadata atoms while decoding the source stream.
     */
    private Map<String,byte[]> _atoms;

    /**
     * Returns true only for a non-null array of at least 8 bytes whose bytes 4 to 7 read "ftyp",
     * the type field of the first box; the first box's size in bytes 0 to 3 is not checked.
     */
    public static boolean isValidAAC(byte[] data) {
        return data != null && data.length >= 8 && (data[4] & 0xFF) == 'f' && (data[5] & 0xFF) == 't' && (data[6] & 0xFF) == 'y' && (data[7] & 0xFF) == 'p';
    }

    /**
     * Primary constructor. Reads metadata information from a byte array and stores it.
     *
     * @param data The byte array with metadata information.
     */
    public AACUtils(byte[] data) {

        // This length test sits outside the try block, so only the parsing below has its
        // exceptions caught and logged.
        if (data.length >= 8) {
            try {
                if (isValidAAC(data)) {
                    _atoms = new HashMap<>();

                    byte[] outData;
                    String str;
                    int len;
                    int startingPoint = 0;

                    // Needs at least 9 bytes past startingPoint, so a trailing 8-byte box with an
                    // empty payload is never read. The loop ends as soon as a moov payload has
                    // been stored.
                    while (!_atoms.containsKey("moov") && data.length > startingPoint + 8) {
                        // Big-endian 32-bit size, for example 00 00 00 20 gives 32, which counts
                        // the 8 header bytes plus 24 payload bytes.
                        len = (data[startingPoint] & 0xFF) << 24 | (data[startingPoint + 1] & 0xFF) << 16 | (data[startingPoint + 2] & 0xFF) << 8 | data[startingPoint + 3] & 0xFF;

                        // A size of 0, or one of 2^31 or more that reads as a negative int, ends
                        // parsing without marking the object valid.
                        if (len <= 0) {
                            return;
                        }

                        // The box runs past the array end, so setHeaderSize gets the byte count
                        // needed to hold it. For example, with startingPoint 32, len 5000 and a
                        // 1024-byte array, setHeaderSize(5032) is called.
                        if (len > data.length - startingPoint) {
                            setHeaderSize(len + startingPoint);
                            return;
                        }

                        outData = new byte[4];
                        System.arraycopy(data, startingPoint + 4, outData, 0, 4);

                        str = new String(outData, "ISO-8859-1");

                        // Scanning stops at mdat, so a moov box placed after mdat is never reached
                        // and nothing is parsed.
                        if (str.compareToIgnoreCase("mdat") == 0) {
                            break;
                        }

                        // Only the payload after the 8-byte header is stored; empty boxes are
                        // dropped, and a later box of the same type overwrites an earlier one.
                        if (len > 8) {
                            outData = new byte[len - 8];
                            System.arraycopy(data, startingPoint + 8, outData, 0, outData.length);
                            _atoms.put(str, outData);
                        }

                        startingPoint += len;
                    }

                    if (_atoms.containsKey("moov")) {
                        Log.d("WearableSDK", "AACUtils::AACUtils() - Found valid AAC Header and moov atom.");

                        startingPoint = 0;
                        byte[] moovData = _atoms.get("moov");
                        // Clearing is safe because moovData already holds the payload; the map is
                        // then refilled with moov's children.
                        _atoms.clear();

                        while (moovData.length > startingPoint + 8) {
                            len = (moovData[startingPoint] & 0xFF) << 24 | (moovData[startingPoint + 1] & 0xFF) << 16 | (moovData[startingPoint + 2] & 0xFF) << 8 | moovData[startingPoint + 3] & 0xFF;

                            // Inside moov, an oversize box aborts instead of calling
                            // setHeaderSize, because the whole moov payload is already in memory.
                            if (len <= 0 || len > moovData.length - startingPoint) {
                                return;
                            }

                            outData = new byte[4];
                            System.arraycopy(moovData, startingPoint + 4, outData, 0, 4);

                            str = new String(outData, "ISO-8859-1");

                            if (len > 8) {
                                outData = new byte[len - 8];
                                System.arraycopy(moovData, startingPoint + 8, outData, 0, outData.length);
                                _atoms.put(str, outData);
                            }

                            startingPoint += len;
                        }

                        if (_atoms.containsKey("udta")) {
                            Log.d("WearableSDK", "AACUtils::AACUtils() - Found valid udta atom.");

                            startingPoint = 0;
                            byte[] udtaData = _atoms.get("udta");
                            _atoms.clear();

                            // Stops at the first meta child found inside udta.
                            while (!_atoms.containsKey("meta") && udtaData.length > startingPoint + 8) {
                                len = (udtaData[startingPoint] & 0xFF) << 24 | (udtaData[startingPoint + 1] & 0xFF) << 16 | (udtaData[startingPoint + 2] & 0xFF) << 8 | udtaData[startingPoint + 3] & 0xFF;

                                if (len <= 0 || len > udtaData.length - startingPoint) {
                                    return;
                                }

                                outData = new byte[4];
                                System.arraycopy(udtaData, startingPoint + 4, outData, 0, 4);

                                str = new String(outData, "ISO-8859-1");

                                if (len > 8) {
                                    outData = new byte[len - 8];
                                    System.arraycopy(udtaData, startingPoint + 8, outData, 0, outData.length);
                                    _atoms.put(str, outData);
                                }

                                startingPoint += len;
                            }

                            if (_atoms.containsKey("meta")) {
                                Log.d("WearableSDK", "AACUtils::AACUtils() - Found valid meta atom.");

                                startingPoint = 0;
                                byte[] metaData = _atoms.get("meta");
                                _atoms.clear();

                                while (!_atoms.containsKey("ilst") && metaData.length > startingPoint + 8) {
                                    len = (metaData[startingPoint] & 0xFF) << 24 | (metaData[startingPoint + 1] & 0xFF) << 16 | (metaData[startingPoint + 2] & 0xFF) << 8 | metaData[startingPoint + 3] & 0xFF;

                                    // Unlike the other levels, a zero size is let through to the
                                    // step below. The meta payload begins with 4 version and flag
                                    // bytes, which read as a zero size when all of them are zero.
                                    if (len < 0 || len > metaData.length - startingPoint) {
                                        return;
                                    }

                                    // A zero length is skipped by moving 4 bytes ahead.
                                    if (len == 0) {
                                        startingPoint += 4;
                                        continue;
                                    }

                                    outData = new byte[4];
                                    System.arraycopy(metaData, startingPoint + 4, outData, 0, 4);

                                    str = new String(outData, "ISO-8859-1");

                                    if (len > 8) {
                                        outData = new byte[len - 8];
                                        System.arraycopy(metaData, startingPoint + 8, outData, 0, outData.length);
                                        _atoms.put(str, outData);
                                    }

                                    startingPoint += len;
                                }

                                if (_atoms.containsKey("ilst")) {
                                    Log.d("WearableSDK", "AACUtils::AACUtils() - Found valid ilst atom.");

                                    startingPoint = 0;
                                    byte[] ilstData = _atoms.get("ilst");
                                    _atoms.clear();

                                    while (ilstData.length > startingPoint + 8) {
                                        len = (ilstData[startingPoint] & 0xFF) << 24 | (ilstData[startingPoint + 1] & 0xFF) << 16 | (ilstData[startingPoint + 2] & 0xFF) << 8 | ilstData[startingPoint + 3] & 0xFF;

                                        if (len <= 0 || len > ilstData.length - startingPoint) {
                                            return;
                                        }

                                        outData = new byte[4];
                                        System.arraycopy(ilstData, startingPoint + 4, outData, 0, 4);

                                        str = new String(outData, "ISO-8859-1");

                                        if (len > 8) {
                                            outData = new byte[len - 8];
                                            System.arraycopy(ilstData, startingPoint + 8, outData, 0, outData.length);
                                            _atoms.put(str, outData);
                                        }

                                        startingPoint += len;
                                    }

                                    // The map now holds only the ilst children, which every
                                    // processAtom* call reads. A missing atom leaves its field
                                    // unset.
                                    processAtomCOVR();
                                    processAtomART();
                                    processAtomALB();
                                    processAtomDAY();
                                    processAtomNAM();

                                    // Set once ilst is reached, even if none of the five atoms
                                    // were present.
                                    setValid(true);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Catches, for example, an out-of-range array copy. Fields set before the failure
                // keep their values, and the object stays not valid.
                Log.e("WearableSDK", "AACUtils::AACUtils() - Invalid AAC header: " + e);
            }
        }
    }

    /**
     * Finds the ilst child of the given type and scans its payload for the first inner box of type
     * "data" longer than 16 bytes. It returns the bytes after offset 16, which skips the 8-byte
     * header and the 8 bytes that precede the value. For example, a 24-byte data box yields 8
     * bytes. It returns null when the type is absent, no suitable data box exists, a size is out
     * of range, or an exception occurs.
     */
    private byte[] processAtom(String type) {
        byte[] outData = null;

        if (!_atoms.containsKey(type)) {
            return null;
        }

        byte[] dataData;
        String str;
        int len;
        int startingPoint = 0;

        try {
            dataData = _atoms.get(type);

            while (dataData.length > startingPoint + 8) {
                len = (dataData[startingPoint] & 0xFF) << 24 | (dataData[startingPoint + 1] & 0xFF) << 16 | (dataData[startingPoint + 2] & 0xFF) << 8 | dataData[startingPoint + 3] & 0xFF;

                // A negative size or one that runs past the payload ends the search with null.
                if (len < 0 || len > dataData.length - startingPoint) {
                    return null;
                }

                // A zero size steps 4 bytes ahead, as in the meta walk in the constructor.
                if (len == 0) {
                    startingPoint += 4;
                    continue;
                }

                byte[] data = new byte[4];
                System.arraycopy(dataData, startingPoint + 4, data, 0, 4);

                str = new String(data, "ISO-8859-1");

                // Data boxes of 16 bytes or less, and boxes of other types, are skipped by their
                // size.
                if (len > 16 && str.compareToIgnoreCase("data") == 0) {
                    outData = new byte[len - 16];
                    System.arraycopy(dataData, startingPoint + 16, outData, 0, outData.length);
                    break;
                }

                startingPoint += len;
            }
        } catch (Exception e) {
            Log.e("WearableSDK", "AACUtils::processAtom() - Invalid atom (" + type + "): " + e);
            return null;
        }

        return outData;
    }

    private void processAtomART() {
        byte[] dataData = processAtom("\u00a9ART");

        if (dataData == null) {
            dataData = processAtom("\u00a9art");

            if (dataData == null) {
                return;
            }
        }

        try {
            // The extracted payload is decoded as UTF-8 text with no trimming.
            setArtist(new String(dataData, "UTF-8"));
        } catch (Exception e) {
            Log.e("WearableSDK", "AACUtils::processAtomART() - Invalid \u00a9ART atom: " + e);
        }
    }

    private void processAtomALB() {
        byte[] dataData = processAtom("\u00a9alb");

        if (dataData == null) {
            return;
        }

        try {
            setAlbum(new String(dataData, "UTF-8"));
        } catch (Exception e) {
            Log.e("WearableSDK", "AACUtils::processAtomART() - Invalid \u00a9alb atom: " + e);
        }
    }

    private void processAtomDAY() {
        byte[] dataData = processAtom("\u00a9day");

        if (dataData == null) {
            return;
        }

        try {
            // The raw ©day text goes to setYear unchanged; it is not cut to a particular length or
            // parsed as a number.
            setYear(new String(dataData, "UTF-8"));
        } catch (Exception e) {
            Log.e("WearableSDK", "AACUtils::processAtomART() - Invalid \u00a9day atom: " + e);
        }
    }

    private void processAtomNAM() {
        byte[] dataData = processAtom("\u00a9nam");

        if (dataData == null) {
            return;
        }

        try {
            // The title payload is decoded as UTF-8, the same way as the artist and album.
            setTitle(new String(dataData, "UTF-8"));
        } catch (Exception e) {
            Log.e("WearableSDK", "AACUtils::processAtomART() - Invalid \u00a9nam atom: " + e);
        }
    }

    private void processAtomCOVR() {
        byte[] dataData = processAtom("covr");

        if (dataData == null) {
            return;
        }

        try {
            // The cover payload is passed as-is to the inherited processImage; any exception it
            // throws is logged here and parsing continues.
            processImage(dataData);
        } catch (Exception e) {
            Log.e("WearableSDK", "AACUtils::processAtomCOVR() - Invalid covr atom: " + e);
        }
    }
}
