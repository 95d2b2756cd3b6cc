/*
 * Fetches a directory listing from a device on a background thread and caches it as parcel bytes
 * in the SDK's blob cache, keyed by tag, device MAC, first card serial and path. The constructor
 * can read a cached listing at once and hand it to fireCached on the calling thread, before
 * execute() runs. doInBackground asks the device's hardware manager for the list, stores it in
 * _entries and rewrites the cache; onPostExecute then reports success or failure on the UI thread.
 * The static methods let other code read or write the same cache entries for the current device
 * without a task.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.BlobCache;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
* An AsyncTask that downloads a device's file list. Upon completion, success or fail, it calls the supplied handler. The file list is retrieved from the device passed to execute(); cached listings are keyed by the current wearable device, which is determined via the Wearable SDK.
*
*/
public final class FileListTask extends AsyncTask <Device, Void, Boolean> 
{
    /**
     * Receives all three callbacks; set once in the constructor and never null after it.
     */
    IFileListTaskHandler 	_handler    = null;

    /**
     * Directory to list, always ending in "/" after construction, and the tail of the cache key.
     */
    String                  _path       = null;
    /**
     * Passed back unchanged to every callback so the handler can tell which request a result
     * belongs to.
     */
    boolean                 _isCurrent  = false;
    /**
     * Written by getFromCache during construction and by doInBackground on the worker thread, then
     * read in onPostExecute; null until one of them sets it.
     */
    List<FileEntry>			_entries	= null;
    
    /**
     * Prefix of every cache key; the full key is this tag + MAC + card serial + path, e.g.
     * "FileXML" + mac + serial + "/DCIM/".
     */
    private static String FILE_LIST_TAG = "FileXML";

    //----------------------------------------------------------------------------
    // Constructors and finalizer.
    //----------------------------------------------------------------------------
    public FileListTask(IFileListTaskHandler handler, String path, boolean current, boolean cacheLoad)
    {
        if (handler == null)
            throw new IllegalArgumentException("handler");
        if (path == null)
            throw new IllegalArgumentException("path");

        _handler 	= handler;
        _path       = path;
        _isCurrent  = current;

        // Normalises the path so "/DCIM" and "/DCIM/" give the same cache key and the same
        // doGetFileList argument; e.g. "/DCIM" becomes "/DCIM/".
        if (!_path.endsWith("/"))
            _path += "/";

        // Load from blob cache, if flag is set.
        if (cacheLoad)
        {
            // The cache lookup uses the SDK's current device, not the one later passed to
            // execute(); a cache hit calls fireCached synchronously, so the handler can be called
            // back before the constructor returns.
            Device device = WearableSDK.getInstance().getCurrentDevice();
            if (device != null)
                getFromCache(device);
        }
    }

    //----------------------------------------------------------------------------
    // Static methods
    //----------------------------------------------------------------------------
    // Explicitly update file listings cache for a specific path.
    public static void updateCachedFileEntriesForPath(String path, List<FileEntry> entries)
    {
        // Writes the list under the same key that getFromCache and cachedFileEntriesForPath read;
        // the path is used as given, so it must carry the trailing "/" for keys to match. Nothing
        // is written without a current device, a cache or a card.
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device == null)
            return;

        byte[] blobData = marshall(entries);

        // Get blob cache.
        BlobCache cache = WearableSDK.getInstance().getBlobCache();
        if (cache == null)
            return;

        // Get serial numbers of device and card.
        String deviceSerial = device.getMAC();
        String cardSerial   = null;
        ISettingsManager settings = device.getDeviceSettings();
        // Only the first card's serial goes into the key; with null settings or zero cards nothing
        // is stored.
        if ((settings != null) && (settings.getNumberOfCards() > 0))
        {
            CardInfo info   = settings.getCard(0);
            cardSerial      = info.getSerial();

            // Write to cache.
            InputStream is = new ByteArrayInputStream(blobData);
            cache.setBlob(FileListTask.FILE_LIST_TAG + deviceSerial + cardSerial + path, is, false);
        }
    }
    
    /**
     * Returns the cached list for path on the current device, or null when there is no device,
     * cache, card, first card info or stored blob, or when the bytes fail to parse; path gets no
     * trailing "/" added here.
     */
    public static List<FileEntry> cachedFileEntriesForPath(String path)
    {
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device == null)
            return null;

        // Get blob cache.
        BlobCache cache = WearableSDK.getInstance().getBlobCache();
        if (cache == null)
            return null;

        // Get serial numbers of device and card.
        String deviceSerial = device.getMAC();
        String cardSerial   = null;
        ISettingsManager settings = device.getDeviceSettings();
        if ((settings != null) && (settings.getNumberOfCards() > 0))
        {
            CardInfo info   = settings.getCard(0);
            if (info == null)
                return null;

            cardSerial      = info.getSerial();

            // Get file list blob from the cache.
            byte[] data = cache.getBlobAsBytes(FileListTask.FILE_LIST_TAG + deviceSerial + cardSerial +path, false);
            if (data == null)
                return null;

            try
            {
                List<FileEntry> entries = unmarshall(data);

                // Update URL, for connections that have changed since cache was populated.
                if (entries != null)
                {
                    // Cached entries hold the address and port from when they were stored, so each
                    // is rewritten with the device's current ones before being returned.
                    for (FileEntry fx : entries)
                        fx.fixURL(device.getAddress(), device.getPort());

                    return entries;
                }
            }
            catch (BadParcelableException ex)
            {
                // A parse failure falls through to the null return, so the caller sees it as a
                // cache miss.
                Log.e("WearableSDK", "FileListTask::getFromCache() - File list cache parse error.");
            }
        }

        return null;
    }

    // Rebuild a file entry list from its parcel bytes.
    private static List<FileEntry> unmarshall(byte[] data)
    {
        // Loads the bytes written by marshall into a pooled Parcel, rewinds to position 0 so
        // reading starts at the list header, then rebuilds each entry with FileEntry.CREATOR; the
        // parcel goes back to the pool before the list is returned.
        Parcel parcel = Parcel.obtain();

        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);

        List<FileEntry> entries = new ArrayList<FileEntry>();
        parcel.readTypedList(entries, FileEntry.CREATOR);

        parcel.recycle();

        return entries;
    }
    /**
     * Flattens the list with writeTypedList into raw Parcel bytes, the format unmarshall reads
     * back with readTypedList.
     */
    private static byte[] marshall(List<FileEntry> entries)
    {
        Parcel parcel = Parcel.obtain();

        parcel.writeTypedList(entries);
        byte[] data = parcel.marshall();

        parcel.recycle();

        return data;
    }

    //----------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Boolean result) 
    {
        // Runs on the UI thread after doInBackground; true means _entries holds the fresh list.
        if (result)
            fireSuccess();
        else
            fireFail();
    }

    //----------------------------------------------------------------------------
    private synchronized void fireSuccess()
    {
        // Synchronized like the other fire methods, so callbacks from this task never run at the
        // same time.
        if (_handler != null)
        	_handler.fileListSuccessful(_entries, _isCurrent);
    }
    //----------------------------------------------------------------------------
    private synchronized void fireFail()
    {
        if (_handler != null)
        	_handler.fileListFailed(_isCurrent);
    }
    //----------------------------------------------------------------------------
    private synchronized void fireCached()
    {
        // Only reached from getFromCache, so it runs on the thread that constructed the task.
        if (_handler != null)
        	_handler.fileListCachedEntries(_entries, _isCurrent);
    }
    //----------------------------------------------------------------------------
    @Override
    protected Boolean doInBackground(Device ... params) 
    {
        // Only the first device argument is used; a missing device or hardware manager counts as
        // failure and reaches fireFail.
        Device device = params[0];
        if ((device == null) || (device.getHardwareManager() == null))
            return false;

        // Call api.
        ArrayList<FileEntry> entries = device.getHardwareManager().doGetFileList(_path);
        // A null list from doGetFileList marks failure; an empty list is still success and is
        // cached.
        if (entries  != null)
        {
            Log.d("WearableSDK", "FileListTask::doInBackground() - File list returned: OK");

            _entries	= entries;
            // The cache is rewritten on the worker thread before returning, so a later task built
            // with cacheLoad sees this listing at once.
            saveToCache(device);
            return true;
        }

        Log.d("WearableSDK", "FileListTask::doInBackground() - File list returned: error.");
        return false;
    }
    
    //----------------------------------------------------------------------------
    private void getFromCache(Device device)
    {
        if (device == null)
            return;

        // Get blob cache.
		BlobCache cache = WearableSDK.getInstance().getBlobCache();
		if (cache == null)
			return;

		// Get serial numbers of device and card.
		String deviceSerial = device.getMAC();
		String cardSerial   = null;
		ISettingsManager settings = device.getDeviceSettings();
		if ((settings != null) && (settings.getNumberOfCards() > 0))
		{
			CardInfo info   = settings.getCard(0);
			cardSerial      = info.getSerial();

			// Get file list blob from the cache.
			byte[] data = cache.getBlobAsBytes(FileListTask.FILE_LIST_TAG + deviceSerial + cardSerial + _path, false);
            // A missing blob leaves _entries null and makes no callback; the handler only hears
            // the network result.
            if (data != null)
            {
                try
                {
                    _entries    = unmarshall(data);

                    // Hand the cached entries to the handler.
                    if (_entries != null)
                    {
                        // Same address and port rewrite as in cachedFileEntriesForPath; the
                        // handler then gets the cached list ahead of the fresh one.
                        for (FileEntry fx : _entries)
                            fx.fixURL(device.getAddress(), device.getPort());
                        fireCached();
                    }
                }
                catch (BadParcelableException ex)
                {
                    Log.e("WearableSDK", "FileListTask::getFromCache() - File list cache parse error.");
                }
            }
        }
    }
    
    //----------------------------------------------------------------------------
    private void saveToCache(Device device)
    {
        // Called from doInBackground with the device passed to execute(), so the key uses that
        // device's MAC and card, which may differ from the current device the constructor's cached
        // read used.
        if (device == null)
            return;

        // Write file entries to cache.
        byte[] blobData = marshall(_entries);

        // Get blob cache.
        BlobCache cache = WearableSDK.getInstance().getBlobCache();
        if (cache == null)
            return;

        // Get serial numbers of device and card.
        String deviceSerial = device.getMAC();
        String cardSerial   = null;
        ISettingsManager settings = device.getDeviceSettings();
        if ((settings != null) && (settings.getNumberOfCards() > 0))
        {
            CardInfo info   = settings.getCard(0);
            cardSerial      = info.getSerial();

            // Write to cache.
            InputStream is = new ByteArrayInputStream(blobData);
            cache.setBlob(FileListTask.FILE_LIST_TAG + deviceSerial + cardSerial + _path, is, false);
        }
    }
    
    //----------------------------------------------------------------------------
}
