/*
 * Caches bitmaps under hashed keys, both in memory through weak references and as PNG files in a
 * cache directory. Each public lookup turns a URL into a key with getHash, tries the memory map,
 * and falls back to decoding the file on disk. setImage writes both layers, switchImage moves an
 * entry to a new URL, and clear prunes old files. The public operations that touch the map or the
 * directory are synchronized on the instance, so the map is never used from two threads at once.
 */
package com.lorberia.sdk.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Log;

import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ImageCache {

    private File _cacheDir = null;
    /**
     * Weak values let the garbage collector reclaim bitmaps; bitmapFromCache removes entries whose
     * bitmap is gone or recycled.
     */
    private HashMap<String, WeakReference<Bitmap>> _cache;

    public ImageCache(File cacheDir) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir");
        }

        _cache = new HashMap<String, WeakReference<Bitmap>>();
        _cacheDir = cacheDir;
    }

    public synchronized File switchCache(File newCacheDir) {
        if (newCacheDir == null) {
            throw new IllegalArgumentException("newCacheDir");
        }

        // The old directory is returned, and its files are neither moved nor deleted.
        File oldCacheDir = _cacheDir;

        _cacheDir = newCacheDir;

        return oldCacheDir;
    }

    public File getCachePath() {
        return _cacheDir;
    }

    public void switchImage(String oldUrl, String newUrl, FileEntry file) {
        switchImage(oldUrl, newUrl, file.isLocal());
    }

    public synchronized void switchImage(String oldUrl, String newUrl, boolean local) {
        // hasImage also loads the old image from disk into memory, so the reference below can be
        // moved.
        if (hasImage(oldUrl, local)) {
            String oldHash = getHash(oldUrl, local);
            String newHash = getHash(newUrl, local);

            // getHash gives null for a remote URL when no current device is known, and then
            // nothing is switched.
            if (oldHash != null && newHash != null) {
                if (_cache.containsKey(oldHash)) {
                    WeakReference<Bitmap> bitmapReference = _cache.get(oldHash);

                    if (bitmapReference != null) {
                        _cache.remove(oldHash);
                        _cache.put(newHash, bitmapReference);
                    }
                }

                File oldFile = new File(_cacheDir, oldHash);
                if (oldFile.exists()) {
                    // The renamed file keeps its contents, so later disk loads under the new URL
                    // find it.
                    oldFile.renameTo(new File(_cacheDir, newHash));
                }
            }
        }
    }

    public synchronized boolean hasImage(String url, boolean local) {
        boolean result = false;

        String hash = getHash(url, local);
        if (hash == null) {
            return false;
        }

        Bitmap image = bitmapFromCache(hash);
        if (image != null) {
            result = true;
        } else {
            // A decode failure stores nothing usable, so the second lookup returns null and the
            // result stays false.
            loadFromDisk(hash);
            image = bitmapFromCache(hash);
            if (image != null) {
                result = true;
            }
        }

        return result;
    }

    public boolean hasImage(String url, FileEntry file) {
        return hasImage(url, file.isLocal());
    }

    public synchronized void clear() {
        Log.d("WearableSDK", "ImageCache::clear() - Starting cache prune, deleting files.");

        int cleanedFiles = 0;

        try {
            // If the directory cannot be listed, the resulting exception is caught below and the
            // log reports zero deletions.
            File files[] = _cacheDir.listFiles();

            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }

                // Files ending in .blob are never pruned, whatever their age.
                if (file.getPath().endsWith(".blob")) {
                    continue;
                }

                // Delete any file that was modified more than two weeks ago
                if (file.lastModified() < (new Date().getTime() - DateUtils.WEEK_IN_MILLIS * 2)) {
                    if (file.delete()) {
                        cleanedFiles++;
                    }
                    continue;
                }
            }
        } catch (Exception e) {
            Log.e("WearableSDK", "ImageCache::clear() - Failed to clean the cache: " + e.getMessage());
        }

        Log.d("WearableSDK", String.format(Locale.US, "ImageCache::clear() - Cache pruning completed, %d file(s) deleted.", cleanedFiles));
    }

    public Bitmap getImage(String url, FileEntry file) {
        return getImage(url, file.isLocal());
    }

    public synchronized Bitmap getImage(String url, boolean local) {
        Bitmap result = null;

        String hash = getHash(url, local);
        if (hash == null) {
            return null;
        }

        // First try the memory cache
        result = bitmapFromCache(hash);

        // Next try advanced caching from the disk
        if (result == null) {
            loadFromDisk(hash);
            result = bitmapFromCache(hash);
        }

        return result;
    }

    public void setImage(String url, Bitmap image, FileEntry file) {
        setImage(url, image, file.isLocal());
    }

    public synchronized void setImage(String url, Bitmap image, boolean local) {
        String hash = getHash(url, local);

        if (hash != null) {
            // Check if we have a version of the image loaded already - if so then kill it
            if (bitmapFromCache(hash) != null) {
                _cache.remove(hash);
            }

            _cache.put(hash, new WeakReference<Bitmap>(image));

            File saveLocation = new File(_cacheDir, hash);

            // Deleting first lets createNewFile succeed, since it returns false for an existing
            // file and nothing would be written.
            if (saveLocation.exists()) {
                saveLocation.delete();
            }

            try {
                if (saveLocation.createNewFile()) {
                    FileOutputStream out = new FileOutputStream(saveLocation);

                    try {
                        // PNG is lossless, so the quality argument of 0 is ignored.
                        image.compress(Bitmap.CompressFormat.PNG, 0, out);

                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            } catch (IOException exception) {
                Log.w("WearableSDK", "ImageCache::setImage() - Cannot store image in cache.  Is the cache full?");
            }
        }
    }

    private void loadFromDisk(String hash) {
        File file = new File(_cacheDir, hash);
        if (file.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // decodeFile returns null for an unreadable file; that null reference is later
                // dropped by bitmapFromCache.
                _cache.put(hash, new WeakReference<Bitmap>(bitmap));
            } catch (OutOfMemoryError exception) {
                // On running out of memory, every cached reference is cleared and a collection is
                // requested before one retry; a second failure leaves the image unloaded.
                _cache.clear();
                System.gc();
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    _cache.put(hash, new WeakReference<Bitmap>(bitmap));
                } catch (OutOfMemoryError exceptionAgain) {
                }
            }
        }
    }

    private String getHash(String url, boolean local) {
        String fullUrl = null;

        if (local) {
            // local files are not serviced by us, so in order to ensure uniqueness, we pre-pend '__LOCAL__'
            fullUrl = "__LOCAL__" + url;
        } else {
            IWearableSDK sdk = WearableSDK.getInstance();
            if (sdk != null) {
                Device currentDevice = sdk.getCurrentDevice();
                if (currentDevice != null) {
                    // prefix with the device MAC so the same URL on different devices hashes differently
                    fullUrl = currentDevice.getMAC() + url;
                }
            }

            if (fullUrl == null) {
                return null;
            }
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(fullUrl.getBytes());
            // BigInteger treats the digest as signed, so the hex key may start with a minus sign
            // and loses leading zeros; it still maps each input to one fixed file name.
            fullUrl = new BigInteger(digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            // ignore if the md5 algorithm isn't supported - we just don't hash
        }

        return fullUrl;
    }

    private Bitmap bitmapFromCache(String hash) {
        Bitmap result = null;

        if (_cache.containsKey(hash)) {
            WeakReference<Bitmap> bitmapReference = _cache.get(hash);

            if (bitmapReference != null) {
                result = bitmapReference.get();
                if (result == null) {
                    // the bitmap must have been killed by the GC, so we should kill it from the cache
                    _cache.remove(hash);
                } else if (result.isRecycled()) {
                    _cache.remove(hash);
                    result = null;
                }
            }

        }

        return result;
    }
}
