package com.lorberia.sdk.data;

import android.content.Context;
import android.util.Log;

import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

/**
 * The Blob Cache class manages blob type files in the android cache folder.
 * Blobs are stored either as local blobs, which do not depend on the connected device, or as
 * device blobs, which are keyed by the MAC of the currently connected device.
 * <p/>
 * It can:
 * <ul>
 * <li>Store local blobs to the android cache folder</li>
 * <li>Store blobs related to the connected device to the android cache folder</li>
 * <li>Retrieve blobs as a byte array or a stream</li>
 * <li>Remove blobs</li>
 * <li>Prune blobs older than two weeks from the cache</li>
 * </ul>
 * <p/>
 *
 */
public class BlobCache {

    /**
     * Used only for getCacheDir(); every blob is a file directly in that folder, named by its
     * hashed key plus ".blob".
     */
    private Context _context = null;

    /**
     * A null context is rejected here, so later getCacheDir() calls need no null check.
     */
    public BlobCache(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        _context = context;
    }

    /**
     * Does the BlobCache contain the requested blob?
     * <p/>
     *
     * @param url   The url of the blob.
     * @param local Whether this blob is a local.
     * @return {@code true} if the specified blob is stored in the BlobCache, otherwise {@code false}
     */
    public boolean hasBlob(String url, boolean local) {
        // A null name means a device blob was asked for with no SDK instance or no current device.
        // The blob is then reported as absent.
        String fileName = getHash(url, local);
        if (fileName == null) {
            return false;
        }

        File f = new File(_context.getCacheDir(), fileName + ".blob");
        return f.exists();
    }

    /**
     * Get the size of a blob in the cache.
     * <p/>
     *
     * @param url   The url of the blob to retrieve the size of.
     * @param local Whether the blob stored was local or not.
     * @return The size of the blob, or -1 if it is not in the cache.
     */
    public synchronized long getBlobSize(String url, boolean local) {
        String fileName = getHash(url, local);
        if (fileName == null) {
            return -1;
        }

        File f = new File(_context.getCacheDir(), fileName + ".blob");
        if (f.exists()) {
            return f.length();
        } else {
            return -1;
        }
    }

    /**
     * Get a blob as a byte array.
     * <p/>
     *
     * @param url   The url of the blob to retrieve.
     * @param local Whether the blob stored was local or not.
     * @return The blob requested or {@code null} if it was not in the cache.
     */
    public synchronized byte[] getBlobAsBytes(String url, boolean local) {
        // Loads the whole file into memory. See blobFromCache for the size limits.
        String fileName = getHash(url, local);
        if (fileName == null) {
            return null;
        }

        return blobFromCache(fileName);
    }

    /**
     * Get a blob as an InputStream.
     * <p/>
     *
     * @param url   The url of the blob to retrieve.
     * @param local Whether the blob stored was local or not.
     * @return The blob requested or {@code null} if it was not in the cache.
     */
    public synchronized InputStream getBlobAsStream(String url, boolean local) {
        // The caller owns the returned stream and must close it. If the file is deleted between
        // exists() and the open, the result is null and no exception is thrown.
        String fileName = getHash(url, local);
        if (fileName == null) {
            return null;
        }

        InputStream s = null;
        File f = new File(_context.getCacheDir(), fileName + ".blob");
        if (f.exists()) {
            try {
                s = new FileInputStream(f);
            } catch (FileNotFoundException e) {
            }
        }

        return s;
    }

    /**
     * Remove a blob from the cache.
     * <p/>
     *
     * @param url   The url of the blob to remove.
     * @param local Whether the blob stored was local or not.
     */
    public synchronized void clearBlob(String url, boolean local) {
        String fileName = getHash(url, local);
        if (fileName == null) {
            return;
        }

        File f = new File(_context.getCacheDir(), fileName + ".blob");
        if (f.exists()) {
            // The delete result is ignored. A file that cannot be removed stays, and hasBlob still
            // finds it.
            f.delete();
        }
    }

    /**
     * Delete all blobs older than two weeks from the cache.
     */
    public synchronized void clear() {
        Log.d("WearableSDK", "BlobCache::clear() - Starting cache prune, deleting files.");

        int count = 0;

        try {

            // listFiles() returns null if the folder cannot be read. The exception from the loop
            // is then caught below and nothing is deleted.
            File parent = _context.getCacheDir();
            File[] files = parent.listFiles();
            for (File f : files) {
                if (f.isFile()) {
                    String path = f.getPath();
                    // Only .blob files are pruned. Other files in the shared cache folder are left
                    // alone.
                    if (path.endsWith(".blob")) {

                        // check age of file.
                        Date lastModified = new Date(f.lastModified());

                        // Older than 2 weeks?? delete it.
                        long twoWeeksAgo = new Date().getTime() - 14L * 24 * 60 * 60 * 1000;

                        // 14 days is 1,209,600,000 ms. Age is taken from the last-modified time.
                        // setBlob writes a new file, so storing a blob again restarts its two
                        // weeks, while reading it does not.
                        if (lastModified.getTime() < twoWeeksAgo) {
                            // The count includes only files that were actually removed.
                            if (f.delete()) {
                                count++;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("WearableSDK", "BlobCache::clear() - Failed to clean the cache: " + ex.getMessage());
        }

        Log.d("WearableSDK", String.format(Locale.US, "BlobCache::clear() - Cache pruning completed, %d file(s) deleted.", count));
    }

    /**
     * Set the blob data with a file. The file is assumed to be in a local cached location
     *
     * @param url   The url of the blob to add/update
     * @param in    The file holding the blob data
     * @param local Whether the blob is local or remote.
     */
    public synchronized void setBlob(String url, File in, boolean local) {
        String fileName = getHash(url, local);
        if (fileName == null) {
            return;
        }

        // Create the new item
        File newItem = new File(_context.getCacheDir(), fileName + ".blob");
        // The old blob is deleted before the copy, so if the copy fails the previous contents are
        // gone, not kept.
        if (newItem.exists()) {
            newItem.delete();
        }

        try {
            // Failures are only logged. The caller cannot tell whether the blob was stored.
            copy(in, newItem);
        } catch (Exception ex) {
            Log.e("WearableSDK", "BlobCache::setBlob() - Error copying partial file to cache");
            // A copy cut short leaves no blob behind, so no lookup serves it.
            newItem.delete();
        }
    }

    /**
     * Copies in 16 KiB chunks. FileOutputStream creates dst or truncates it.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[16 * 1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Set a blob on the cache using an input stream.
     * <p/>
     *
     * @param url   The url of the blob to add/update
     * @param in    The inputstream of the blob
     * @param local Whether the blob is local or remote.
     */
    public synchronized void setBlob(String url, InputStream in, boolean local) {
        String fileName = getHash(url, local);
        if (fileName == null) {
            return;
        }

        // Create the new item
        File newItem = new File(_context.getCacheDir(), fileName + ".blob");
        if (newItem.exists()) {
            newItem.delete();
        }

        try {
            // A null stream still removes any existing blob for this url, because the delete above
            // runs first.
            if (in == null) {
                return;
            }

            // createNewFile() returns false if the file already exists, for example when the
            // delete above failed. In that case nothing is written.
            if (newItem.createNewFile()) {
                FileOutputStream out = new FileOutputStream(newItem);
                byte[] buf = new byte[16 * 1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // The caller's stream is consumed and closed here on success.
                in.close();
                out.flush();
                out.close();
            }
        } catch (IOException ex) {
            Log.w("WearableSDK", "BlobCache::setBlob() - Cannot store blob in cache.  Is the cache full?");
            // A write cut short leaves no blob behind, so no lookup serves it.
            newItem.delete();
        }
    }

    /**
     * Builds the cache file name. Local keys get a fixed prefix. Device keys are prefixed with the
     * current device's MAC, so the same url is stored separately per device. Such a blob cannot be
     * reached while another device, or none, is current.
     */
    private String getHash(String url, boolean local) {
        if (local) {
            // Local requests require no device key.
            url = "__LOCAL__" + url;
        } else {
            // If its not local, ie, its part of the current device on the card then
            // set the device MAC as a key part of the request.
            IWearableSDK wearableSDK = WearableSDK.getInstance();
            if (wearableSDK != null) {
                Device d = wearableSDK.getCurrentDevice();
                if (d != null) {
                    url = d.getMAC() + url;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        // Hash the url to avoid having to replace illegal chars and the filename be too long
        try {
            // MD5 only turns the key into a short name that is valid as a filename. BigInteger
            // reads the digest as signed, so the hex may start with '-' and drops leading zeros.
            // Names vary in length but stay the same for the same key. Changing this scheme leaves
            // existing files unreachable until they are pruned.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(url.getBytes());
            BigInteger i = new BigInteger(md.digest());
            return i.toString(16);
        } catch (NoSuchAlgorithmException e) {
        }

        // Reached only if MD5 is unavailable. The raw key is then used as the file name.
        return url;
    }



    /**
     * Reads one cached file fully. A missing, too large or unreadable file, or running out of
     * memory, returns null, the same result as a cache miss.
     */
    private byte[] blobFromCache(String fileName) {
        File f = new File(_context.getCacheDir(), fileName + ".blob");
        if (!f.exists()) {
            return null;
        }

        RandomAccessFile raw = null;
        byte[] bytes = null;

        try {
            raw = new RandomAccessFile(f, "r");
            long l = raw.length();
            // The cast truncates sizes of 2^31 bytes or more, so a mismatch means the file cannot
            // fit in one array.
            int length = (int) l;
            if (length != l) {
                Log.e("WearableSDK", "BlobCache::blobFromCache() - Partial file is > 2GB and will not be loaded.");
                return null;
            }

            // 100 MiB is 104,857,600 bytes. Larger blobs can only be read through getBlobAsStream,
            // which has no limit.
            if (length > MAX_ALLOC_SIZE) {
                Log.e("WearableSDK", "BlobCache::blobFromCache() - Partial file is > " + MAX_ALLOC_SIZE + " bytes and will not be loaded.");
                return null;
            }

            bytes = new byte[length];
            raw.readFully(bytes);
        } catch (OutOfMemoryError e) {
            Log.e("WearableSDK", "BlobCache::blobFromCache() - Out Of Memory Error - Trying to load partial cached file download");
            return null;
        } catch (Exception ex) {
            Log.e("WearableSDK", "BlobCache::blobFromCache() - Exception loading partial cached file download --> " + ex);
            return null;
        } finally {
            if (raw != null) {
                try {
                    raw.close();
                } catch (Exception ex) {
                    Log.e("WearableSDK", "BlobCache::blobFromCache() - Error closing partial downloaded file --> " + ex);
                }
            }
        }

        return bytes;
    }

    /**
     * Largest allowable allocation size (100 MiB) for loading a blob into memory.
     */
    private static final int MAX_ALLOC_SIZE = 100 * 1024 * 1024;
}
