package com.AlraRel.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.util.Log;

import com.lorberia.sdk.contacts.LastContactBackup;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.LastSDCard;
import com.lorberia.sdk.data.VideoMetadataTag;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

/**
 * The class that wraps a database class.  This class handles changing saving and loading
 * of settings.
 */
public class ClientSettingsManager implements IClientSettingsManager
{
    /**
     * Every database access here holds the lock on this object. The cached setting strings are
     * read and written outside that lock.
     */
    private ClientDataManager _db;

    // debugging settings
    private String _debugMode = "no";
    private String _debugShowAllDevices = "no";
    private String _analytics = "no";
    private String _analyticsMessage = "no";
    private String _debugLogging = "no";
    private String _debugExtraLogging = "no";
    private String _debugExtraBtsLogging = "no";
    private String _debugVerifyUploads = "no";

    // display settings
    private String _sorting = "name";
    private String _sortingDirection = "ascending";
    private String _foldersFirst = "yes";
    private String _hideExtensions = "no";
    private String _showDirectLinkConnectionWarning = "yes";
    private String _showWifiConnectMessage = "yes";    // setting for showing wifi message when wifi is first enabled
    private String _showWiFiSettingsMessage = "yes";
    private String _showWifiDisconnectMessage = "yes";  // setting for showing wifi message when wifi is disabled
    private String _showDevicePickerPopup = "yes";
    private String _whatsNewFlag = "0";

    // list view or grid view
    private String _viewType = "no";    // 'no' is list view, 'yes' is grid view

    private String _localDownloadsFolder;

    // For SDK 'prompter'
    private String _prompterCount = "0";

    // video player settings
    private String _videoHud = "no";
    private String _videoHWDecode = "yes";
    private String _videoHWADecode = "yes";

    // app state variables
    private String _appStateWasPlayingAudio = "no";
    private String _appStateWasInBackground = "no";
    private String _appStateShowPrompter = "no";
    private String _appStateShowVoteDialog = "no";
    private String _appStateShowWifiWarningDialog = "yes";
    private String _appStateIsUpdatingFirmware = "no";
    private String _appStateCheckedFirmware = "no";
    private String _appStateDisableFlag = "no";
    private String _appStateIntentURI = "";
    private String _appStateAudioIndex = "0";
    private String _appStateImageIndex = "0";
    private FileEntry _appStateCurrentEntry = null;
    private Stack<DirectoryItem> _appStateDirectoryItems = null;
    private Stack<DirectoryItem> _appStateLocalDirectoryItems = null;
    private ArrayList<FileEntry> _appStateLocalFileEntries = null;
    /**
     * Constructor for the class.  Please note that this must be created on the main thread.
     * @param context The application context for this application.
     * @param dbName Database name for this application.
     * @param dbVersion Database version for this application.
     */
    public ClientSettingsManager(Context context, String dbName, int dbVersion)
    {
        _db = new ClientDataManager(context, dbName, dbVersion);

        // Get the default downloads path
        _localDownloadsFolder = getDownloadsDefaultPath();

        // Load saved settings.
        LoadData();

        // Clear out old metadata tags.
        cleanupAudioMetadataTags();
        cleanupVideoMetadataTags();
    }

    private void LoadData()
    {
        Log.d("WearableSDK", "ClientSettingsManager::LoadData() - Loading Settings. . .");
        // Load settings from database if they exist.
        _debugMode = loadSettingAsString("debugMode", _debugMode);
        _debugShowAllDevices = loadSettingAsString("debugShowAllDevices", _debugShowAllDevices);
        _analytics = loadSettingAsString("analytics", _analytics);
        _analyticsMessage = loadSettingAsString("analyticsMessage", _analyticsMessage);
        _debugLogging = loadSettingAsString("debugLogging", _debugLogging);
        _debugExtraLogging = loadSettingAsString("debugExtraLogging", _debugExtraLogging);
        _debugExtraBtsLogging = loadSettingAsString("debugExtraBtsLogging", _debugExtraBtsLogging);
        _debugVerifyUploads = loadSettingAsString("debugVerifyUploads", _debugVerifyUploads);
        _videoHud = loadSettingAsString("videoHud", _videoHud);
        _videoHWDecode = loadSettingAsString("videoHWDecode", _videoHWDecode);
        _videoHWADecode = loadSettingAsString("videoHWADecode", _videoHWADecode);
        _sorting = loadSettingAsString("sorting", _sorting);
        _sortingDirection = loadSettingAsString("sortingDirection", _sortingDirection);
        _foldersFirst = loadSettingAsString("foldersFirst", _foldersFirst);
        _hideExtensions = loadSettingAsString("hideExtensions", _hideExtensions);
        _showDirectLinkConnectionWarning = loadSettingAsString("directLinkWarning", _showDirectLinkConnectionWarning);
        _showWifiConnectMessage = loadSettingAsString("enableWifiMessage", _showWifiConnectMessage);
        _showWiFiSettingsMessage = loadSettingAsString("wifiSettingsMessage", _showWiFiSettingsMessage);
        _showWifiDisconnectMessage = loadSettingAsString("disableWifiMessage", _showWifiDisconnectMessage);
        _showDevicePickerPopup = loadSettingAsString("showPickerPopup",_showDevicePickerPopup);
        _whatsNewFlag = loadSettingAsString("whatsNew", _whatsNewFlag);

        // The key name "viewGrid" differs from the field name. It must stay the same or saved
        // values will not be found.
        _viewType = loadSettingAsString("viewGrid", _viewType);

        _localDownloadsFolder = loadSettingAsString("localDownloadsFolder", _localDownloadsFolder);

        // The app-state keys pass literal defaults rather than the field values, so the field
        // initializers above do not affect what is loaded for them.
        _prompterCount = loadSettingAsString("promptCounter", "0");

        _appStateWasPlayingAudio = loadSettingAsString("app_wasPlayingAudio", "no");
        _appStateWasInBackground = loadSettingAsString("app_wasInBackground", "no");
        _appStateShowPrompter = loadSettingAsString("app_showPrompter", "no");
        _appStateShowVoteDialog = loadSettingAsString("app_showVoteDialog", "no");
        _appStateShowWifiWarningDialog = loadSettingAsString("app_showWifiDialog", "yes");
        _appStateIsUpdatingFirmware = loadSettingAsString("app_isUpdatingFirmware", "no");
        _appStateCheckedFirmware = loadSettingAsString("app_checkedFirmware", "no");
        _appStateDisableFlag = loadSettingAsString("app_disableFlag", "no");
        _appStateIntentURI = loadSettingAsString("app_intentUri", "");

        _appStateAudioIndex = loadSettingAsString("app_audioIndex", "0");
        _appStateImageIndex = loadSettingAsString("app_imageIndex", "0");
        _appStateCurrentEntry = loadAppStateFileEntry("app_currentEntry");
        _appStateDirectoryItems = loadAppStateStack("app_directoryItems");
        _appStateLocalDirectoryItems = loadAppStateStack("app_localDirectoryItems");
        _appStateLocalFileEntries = loadAppStateFileEntries("app_localFileEntries");

        Log.d("WearableSDK", "ClientSettingsManager::LoadData() - Settings loaded.");
    }

    private ArrayList<FileEntry> loadAppStateFileEntries(String name)
    {
        ArrayList<FileEntry> value = null;

        Parcel parcel = getAppState(name);
        if (parcel != null) {
            try {
                value = new ArrayList<FileEntry>();
                // Reading uses FileEntry.CREATOR, so the blob must have been written with
                // writeTypedList.
                parcel.readTypedList(value, FileEntry.CREATOR);
            }
            catch (Exception e) {
                saveAppState(name, null);
                value = null;
            }
            catch (OutOfMemoryError e) {
                value = null;
            }
            finally {
                parcel.recycle();
            }
        }

        return(value);
    }

    private Stack<DirectoryItem> loadAppStateStack(String name)
    {
        Stack<DirectoryItem> value = null;

        Parcel parcel = getAppState(name);
        if (parcel != null) {
            try {
                ArrayList<DirectoryItem> list = new ArrayList<DirectoryItem>();
                // Reading uses DirectoryItem.CREATOR and expects the typed-list format.
                parcel.readTypedList(list, DirectoryItem.CREATOR);
                // An empty saved list loads as null rather than an empty stack, so callers cannot
                // tell "saved empty" from "never saved". Items are pushed in list order, so the
                // first list element ends at the bottom of the stack.
                if (list.size() != 0) {
                    value = new Stack<DirectoryItem>();
                    for (DirectoryItem item : list) {
                        value.push(item);
                    }
                }
            }
            catch (Exception e) {
                saveAppState(name, null);
                value = null;
            }
            catch (OutOfMemoryError e) {
                value = null;
            }
            finally {
                parcel.recycle();
            }
        }

        return(value);
    }

    private FileEntry loadAppStateFileEntry(String name)
    {
        FileEntry value = null;

        Parcel parcel = getAppState(name);
        if (parcel != null) {
            try {
                // A stored value that is not a FileEntry fails the cast. The exception handler
                // then deletes the stored row.
                value = (FileEntry)parcel.readValue(FileEntry.class.getClassLoader());
            }
            catch (Exception e) {
                saveAppState(name, null);
                value = null;
            }
            catch (OutOfMemoryError e) {
                value = null;
            }
            finally {
                parcel.recycle();
            }
        }

        return(value);
    }

    private String loadSettingAsString(String name, String value)
    {
        // A stored value replaces the passed default only when one exists. A null result keeps the
        // default.
        String newValue = getSetting(name);
        if (newValue != null) {
            value = newValue;
            Log.d("WearableSDK", "ClientSettingsManager::LoadData() - " + name + " --> " + value);
        }
        else {
            Log.d("WearableSDK", "ClientSettingsManager::LoadData() - Could not load setting - " + name + " using default value of: " + value);
        }

        return(value);
    }

    /**
     * Gets a Wi-Fi password for a device.
     * @param serial The serial number of the device to get the password for
     * @return The password for the current device
     */
    @Override
    public String getWifiPassword(String serial)
    {
        synchronized (this) {
            String password = _db.getWifiPassword(fixMAC(serial));
            return(password);
        }
    }

    /**
     * Sets a Wi-Fi password for a device.
     * @param serial The serial number of the device to set the password for
     * @param password The password to be stored
     */
    @Override
    public void setWifiPassword(String serial, String password)
    {
        synchronized (this) {
            // Fix the serial for macs.
            String newSerial = fixMAC(serial);

            // Removing any old passwords
            _db.deleteWifiPassword(newSerial);

            // Insert the new one.
            if (password != null) {
                ContentValues values = createValuesFromWiFiPassword(newSerial, password);
                _db.insertWifiPassword(values);
            }
        }
    }

    /**
     * Gets a sidelink password for a device.
     * @param ssid The SSID used to for the device for the password.
     * @param serial The serial number for the device for the password.
     * @param user The user name for the device for the password to be stored for.
     * @return The password for the device for the specified SSID, Serial Number and user name.
     */
    @Override
    public String getSideLinkPassword(String ssid, String serial, String user)
    {
        synchronized (this) {
            // Fix the MAC address.
            String newSerial = fixMAC(serial);

            // Get the password from the database.
            String password = _db.getSideLinkPassword(ssid, newSerial, user);

            // Return the password.
            return(password);
        }
    }

    /**
     * Gets a hash for the device.
     * @param ssid The access point name for the device.
     * @param serial The serial number for the device.
     * @param user The user name for the device.
     * @return The hash for the device.  Returns null if there isn't a hash stored.
     */
    @Override
    public String getSideLinkHash(String ssid, String serial, String user)
    {
        synchronized (this) {
            // Fix the MAC address.
            String newSerial = fixMAC(serial);

            String hash = _db.getSideLinkHash(ssid, newSerial, user);

            // Return the hash.
            return(hash);
        }
    }

    /**
     * Gets if the password that was stored was a temp password.
     * @param ssid The SSID for the password.
     * @param serial The serial number for the device to get the password for.
     * @param user The user name of the account that this password will be stored for.
     * @return True if this was a temp password, False otherwise.
     */
    @Override
    public boolean getSideLinkPasswordTemp(String ssid, String serial, String user)
    {
        synchronized (this) {
            // Fix the MAC address.
            String newSerial = fixMAC(serial);

            // Get the temp flag from the database.
            boolean temp = _db.getSideLinkTemp(ssid, newSerial, user);

            // Return the temp flag.
            return(temp);
        }
    }

    /**
     * Sets the password for a device.
     * @param ssid The SSID used to for the device for the password.
     * @param serial The serial number for the device for the password.
     * @param user The user name for the device for the password to be stored for.
     * @param hash The hash for the device to be stored for.
     * @param password The password that was accepted by the phone.
     * @param temp True if the password is a temp password, False otherwise
     */
    @Override
    public void setSideLinkPassword(String ssid, String serial, String user, String hash, String password, boolean temp)
    {
        synchronized (this) {
            // Fix the MAC address.
            String newSerial = fixMAC(serial);

            // Removing any old entries.
            _db.deleteSideLinkPassword(ssid, newSerial, user);

            // Insert the new password if we have one.
            if (password != null && hash != null) {
                ContentValues values = createValuesFromSideLinkPassword(ssid, newSerial, user, hash, password, temp);
                _db.insertSideLinkPassword(values);
            }
        }
    }

    /**
     * Clears all stored passwords.
     */
    @Override
    public void clearAllPasswords()
    {
        synchronized (this) {
            _db.deleteAllPasswords();
        }
    }


    @Override
    public void clearTempPasswords()
    {
        synchronized (this) {
            _db.deleteTempPasswords();
        }
    }

    /**
     * Serials are stored and looked up in lower case, using Locale.US so the result does not
     * depend on the device language. A leading "d2:" is folded to "d0:" so both forms share one
     * key. For example, "D2:1A:FF" becomes "d0:1a:ff". A null serial throws a
     * NullPointerException.
     */
    private String fixMAC(String mac)
    {
        String newMac = mac.toLowerCase(Locale.US);
        if (newMac.startsWith("d2:"))
            newMac = newMac.replaceFirst("d2:", "d0:");
        return(newMac);
    }

    private ContentValues createValuesFromSideLinkPassword(String ssid, String mac, String user, String hash, String password, boolean temp)
    {
        ContentValues values = new ContentValues();
        values.put("SSID", ssid);
        values.put("Mac", mac);
        values.put("User", user);
        values.put("Hash", hash);
        values.put("Pass", password);
        // The temp flag is stored as the text "YES" or "NO", not as a number.
        String value = "NO";
        if (temp == true)
            value = "YES";
        values.put("Temp", value);
        return(values);
    }

    private ContentValues createValuesFromWiFiPassword(String mac, String password)
    {
        ContentValues values = new ContentValues();
        values.put("Mac", mac);
        values.put("Pass", password);
        return(values);
    }

    private ContentValues createValuesFromSetting(String value)
    {
        ContentValues values = new ContentValues();
        values.put("SettingValue", value);
        return(values);
    }

    private ContentValues createValuesFromBlob(String name, byte[] value)
    {
        ContentValues values = new ContentValues();
        values.put("AppStateName", name);
        values.put("AppStateValue", value);

        return(values);
    }

    private ContentValues createValuesFromLastDevice(LastDevice device)
    {
        ContentValues values = new ContentValues();
        values.put("MAC", device.getMAC());
        values.put("Name", device.getName());
        values.put("Type", device.getType());

        return(values);
    }

    private ContentValues createValuesFromLastSDCard(LastSDCard device)
    {
        ContentValues values = new ContentValues();
        values.put("Mac", device.getMAC());
        values.put("Serial", device.getSerial());
        values.put("Size", device.getSize());

        return(values);
    }

    /**
     * Saves an integer setting to the local database.
     * @param key The string to identify your setting.
     * @param value The value of the setting to be stored.
     */
    public void saveSetting(String key, int value)
    {
        // Integers are stored as decimal text. For example, 42 becomes "42", which the int getters
        // parse back.
        saveSetting(key, Integer.valueOf(value).toString());
    }

    /**
     * Saves an object setting to the local database.
     * @param key The string to identify your setting.
     * @param value The value of the setting to be stored.
     */
    private void saveAppState(String key, Parcel value)
    {
        synchronized (this) {
            // Delete and insert run under one lock, so there is at most one row per name. A null
            // parcel only deletes the row.
            _db.deleteAppState(key);
            if (value != null) {
                // The parcel is copied out to bytes here. The caller keeps ownership of the parcel
                // and recycles it afterwards.
                ContentValues values = createValuesFromBlob(key, value.marshall());
                _db.insertAppState(values);
            }
        }
    }

    /**
     * Gets a saved app state from the local database.
     * @param name The string assigned to the app state.
     * @return A parcel holding the stored app state.  Returns null if it isn't available.
     */
    private Parcel getAppState(String name)
    {
        synchronized (this) {
            Parcel parcel = null;
            byte [] data = null;

            try {
                data = _db.getAppState(name);
                // A missing or zero-length blob is treated as no saved state and gives null. When
                // a parcel is returned, the caller owns it and must recycle it. Every loader here
                // does that in its finally block.
                if ((data != null) && (data.length >= 1)) {
                    parcel = Parcel.obtain();
                    parcel.unmarshall(data, 0, data.length);
                    // Unmarshalling leaves the read position at the end of the data, so it must be
                    // reset to 0 before any read. Without this, every loader would read past the
                    // end and fail.
                    parcel.setDataPosition(0); // This is extremely important!
                }
            }
            catch (Exception e) {
                if (parcel != null) {
                    parcel.recycle();
                    parcel = null;
                }
            }
            catch (OutOfMemoryError e) {
                if (parcel != null) {
                    parcel.recycle();
                    parcel = null;
                }
            }

            return(parcel);
        }
    }

    /**
     * Saves a string setting to the local database.
     * @param name The string to identify your setting.
     * @param value The value of the setting to be stored.
     */
    public void saveSetting(String name, String value)
    {
        synchronized (this) {
            ContentValues values = createValuesFromSetting(value);
            _db.updateSetting(values, name);
        }
    }

    /**
     * Gets a string setting from the local database.
     * @param name The string assigned to the setting.
     * @return The value of the setting stored.  Returns null if the setting isn't available.
     */
    public String getSetting(String name)
    {
        synchronized (this) {
            return(_db.getSetting(name));
        }
    }

    /**
     * Gets an audio playback position from the local database.
     * @param url The url for the specific audio file.
     * @return The value of when the audio was playing last if available.  0 otherwise.
     */
    @Override
    public int getAudioPosition(String url)
    {
        synchronized (this) {
            return(_db.getPosition(url));
        }
    }

    /**
     * Clears out any item that is stored with that string.
     * @param url The url for the specific audio file.
     */
    @Override
    public void clearAudioPosition(String url)
    {
        synchronized (this) {
            _db.deleteAudioPosition(url);
        }
    }

    /**
     * Saves an audio playback position from the local database.
     * @param url The url for the specific audio file.
     * @param position The value of when the audio was playing last if available.
     */
    @Override
    public void saveAudioPosition(String url, int position)
    {
        synchronized (this) {
            // The nested call takes the same lock again, which Java allows, so delete and insert
            // happen as one step with one row per URL.
            clearAudioPosition(url);
            ContentValues values = createValuesFromAudioSetting(url, position);
            _db.insertAudioPosition(values);
        }
    }

    private ContentValues createValuesFromAudioSetting(String url, int value)
    {
        ContentValues values = new ContentValues();
        values.put("Path", url);
        values.put("Position", value);
        return(values);
    }

    private AudioMetadataTag getAudioMetadataTag(String key)
    {
        synchronized (this) {
            return(_db.getAudioMetadata(key));
        }
    }

    private VideoMetadataTag getVideoMetadataTag(String key)
    {
        synchronized (this) {
            return(_db.getVideoMetadata(key));
        }
    }

    private void saveAudioMetadataTag(String key, AudioMetadataTag tag)
    {
        synchronized (this) {
            // The old tag for this key is deleted first, so there is one row per key and a newer
            // save replaces it.
            _db.deleteAudioMetadataTag(key);
            ContentValues values = createValuesFromAudioMetadataTag(key, tag);
            _db.insertAudioMetadata(values);
        }
    }

    private void saveVideoMetadataTag(String key, VideoMetadataTag tag)
    {
        synchronized (this) {
            // The old tag for this key is deleted first, so there is one row per key.
            _db.deleteVideoMetadataTag(key);
            ContentValues values = createValuesFromVideoMetadataTag(key, tag);
            _db.insertVideoMetadata(values);
        }
    }

    private void cleanupAudioMetadataTags()
    {
        // Clean out expired items.
        synchronized (this) {
            _db.deleteExpiredAudioMetadataTags();
        }
    }

    private void cleanupVideoMetadataTags()
    {
        // Clean out expired items.
        synchronized (this) {
            _db.deleteExpiredVideoMetadataTags();
        }
    }

    private ContentValues createValuesForFileUploadData(String key, String target, long size, long lastModified)
    {
        ContentValues values = new ContentValues();
        values.put("FileKey", key);
        values.put("TargetKey", target);
        values.put("Size", size);
        values.put("LastModified", lastModified);

        return(values);
    }

    private ContentValues createValuesFromLastContactBackup(LastContactBackup backup)
    {
        ContentValues values = new ContentValues();
        values.put("Serial", backup.getDeviceSerial());
        values.put("VolumeSerial", backup.getCardSerial());
        // The backup date is stored as milliseconds since the epoch.
        values.put("backupDate", backup.getBackupDate().getTime());

        return(values);
    }

    private ContentValues createValuesFromAudioMetadataTag(String key, AudioMetadataTag tag)
    {
        ContentValues values = new ContentValues();
        values.put("Key", key);
        values.put("Path", tag.getFilePath());
        // The Expiry column is set to the save time, in milliseconds. The startup cleanup in the
        // constructor removes rows based on this value.
        values.put("Expiry", System.currentTimeMillis());
        values.put("Title", tag.getTitle());
        values.put("Artist", tag.getArtist());
        values.put("Album", tag.getAlbum());
        values.put("Year", tag.getYear());

        return(values);
    }

    private ContentValues createValuesFromVideoMetadataTag(String key, VideoMetadataTag tag)
    {
        ContentValues values = new ContentValues();
        values.put("Key", key);
        values.put("Path", tag.getFilePath());
        // The Expiry column is set to the save time, in milliseconds, for the startup cleanup.
        values.put("Expiry", System.currentTimeMillis());
        values.put("Duration", tag.getDuration());
        values.put("Bitrate", tag.getBitrate());

        return(values);
    }

    @Override
    public String getSorted()
    {
        return _sorting;
    }

    @Override
    public void setSorted(String sorted)
    {
        if (!sorted.equals(_sorting)) {
            _sorting = sorted;
            saveSetting("sorting", _sorting);
        }
    }

    @Override
    public boolean getSortAscending()
    {
        // Any stored value other than "ascending" counts as descending.
        return _sortingDirection.compareTo("ascending") == 0;
    }

    @Override
    public void setSortAscending(boolean ascending)
    {
        // The setting is written only when it changes, which avoids a database write for every
        // call.
        if (ascending != getSortAscending()) {
            if (ascending) {
                _sortingDirection = "ascending";
            } else {
                _sortingDirection = "descending";
            }
            saveSetting("sortingDirection", _sortingDirection);
        }
    }

    @Override
    public boolean getFoldersFirst()
    {
        // Only the exact text "yes" counts as true. Any other stored text reads as false.
        return _foldersFirst.compareTo("yes") == 0;
    }

    @Override
    public void setFoldersFirst(boolean foldersFirst)
    {
        // The setting is written only when it changes, which avoids a database write on repeated
        // calls.
        if (foldersFirst != getFoldersFirst()) {
            if (foldersFirst) {
                _foldersFirst = "yes";
            } else {
                _foldersFirst = "no";
            }
            saveSetting("foldersFirst", _foldersFirst);
        }
    }

    @Override
    public boolean getHideExtensions()
    {
        return _hideExtensions.compareTo("yes") == 0;
    }

    @Override
    public void setHideExtensions(boolean hideExtensions)
    {
        if (hideExtensions != getHideExtensions()) {
            if (hideExtensions) {
                _hideExtensions = "yes";
            } else {
                _hideExtensions = "no";
            }
            saveSetting("hideExtensions", _hideExtensions);
        }
    }

    @Override
    public boolean getViewType()
    {
        return _viewType.compareTo("yes") == 0;
    }

    @Override
    public void setViewType(boolean viewType)
    {
        if (viewType != getViewType()) {
            if (viewType) {
                _viewType = "yes";
            } else {
                _viewType = "no";
            }
            saveSetting("viewGrid", _viewType);
        }
    }

    @Override
    public String getLocalDownloadsFolder()
    {
        return _localDownloadsFolder;
    }

    @Override
    public void setLocalDownloadsFolder(String folder)
    {
        if (folder != _localDownloadsFolder) {
            _localDownloadsFolder = folder;
            saveSetting("localDownloadsFolder", _localDownloadsFolder);
        }
    }

    @Override
    public boolean getShowDirectLinkConnectionWarning()
    {
        return _showDirectLinkConnectionWarning.compareTo("yes") == 0;
    }

    @Override
    public void setShowDirectLinkConnectionWarning(boolean show)
    {
        if (show != getShowDirectLinkConnectionWarning()) {
            if (show) {
                _showDirectLinkConnectionWarning = "yes";
            } else {
                _showDirectLinkConnectionWarning = "no";
            }
            saveSetting("directLinkWarning", _showDirectLinkConnectionWarning);
        }
    }

    @Override
    public boolean getShowWifiSettingsMessage()
    {
        return _showWiFiSettingsMessage.compareTo("yes") == 0;
    }

    @Override
    public void setShowWifiSettingsMessage(boolean show)
    {
        if (show != getShowWifiSettingsMessage()) {
            if (show) {
                _showWiFiSettingsMessage = "yes";
            } else {
                _showWiFiSettingsMessage = "no";
            }
            saveSetting("wifiSettingsMessage", _showWiFiSettingsMessage);
        }
    }

    @Override
    public boolean getShowWifiConnectMessage()
    {
        return _showWifiConnectMessage.compareTo("yes") == 0;
    }

    @Override
    public void setShowWifiConnectMessage(boolean show)
    {
        if (show != getShowWifiConnectMessage()) {
            if (show) {
                _showWifiConnectMessage = "yes";
            } else {
                _showWifiConnectMessage = "no";
            }
            saveSetting("enableWifiMessage", _showWifiConnectMessage);
        }
    }

    @Override
    public boolean getShowWifiDisconnectMessage()
    {
        return _showWifiDisconnectMessage.compareTo("yes") == 0;
    }

    @Override
    public void setShowWifiDisconnectMessage(boolean show)
    {
        if (show != getShowWifiDisconnectMessage()) {
            if (show) {
                _showWifiDisconnectMessage = "yes";
            } else {
                _showWifiDisconnectMessage = "no";
            }
            saveSetting("disableWifiMessage", _showWifiDisconnectMessage);
        }
    }

    @Override
    public int getWhatsNewFlag()
    {
        // The default field value "0" parses to 0. Only text that cannot be parsed gives 9999999.
        int whatsNew = 9999999;
        try {
            whatsNew = Integer.parseInt(_whatsNewFlag);
        }
        catch (NumberFormatException e) {
            // just return 9999999, will always show the 'whats new' prompt if no whats new version can be found
        }
        return whatsNew;
    }

    @Override
    public void setWhatsNewFlag(int flag)
    {
        // The flag is kept as decimal text. For example, 3 becomes "3", which getWhatsNewFlag
        // parses back.
        String sFlag = "" + flag;
        _whatsNewFlag = sFlag;
        saveSetting("whatsNew", _whatsNewFlag);
    }

    @Override
    public boolean getShowDevicePickerPopup()
    {
        return _showDevicePickerPopup.compareTo("yes") == 0;
    }

    @Override
    public void setShowDevicePickerPopup(boolean show)
    {
        if (show != getShowDevicePickerPopup()) {
            if (show) {
                _showDevicePickerPopup = "yes";
            } else {
                _showDevicePickerPopup = "no";
            }
            saveSetting("showPickerPopup", _showDevicePickerPopup);
        }
    }

    /**
     * This retrieves the metadata from the cache.
     * @param entry The file entry that located at the specific URL at a specific time to be used in the key for the database
     * @return The tag that was saved to the database.  Returns null if not present (or expired).
     */
    @Override
    public AudioMetadataTag getAudioMetadataFromCache(FileEntry entry, boolean ignoreImages)
    {
        String url = entry.getPath();
        long lastModified = entry.getLastModifiedDate().getTime();
        return(getAudioMetadataFromCache(url, lastModified, ignoreImages));
    }

    /**
     * This retrieves the metadata from the cache.
     * @param entry The file entry that located at the specific URL at a specific time to be used in the key for the database
     * @return The tag that was saved to the database.  Returns null if not present (or expired).
     */
    @Override
    public VideoMetadataTag getVideoMetadataFromCache(FileEntry entry, boolean ignoreImages)
    {
        String url = entry.getPath();
        long lastModified = entry.getLastModifiedDate().getTime();
        return(getVideoMetadataFromCache(url, lastModified, ignoreImages));
    }

    /**
     * This retrieves the metadata from the cache.
     * @param url The path of the file, used in the key for the database
     * @param lastModified The last modified time of the file, used in the key for the database
     * @param ignoreImages True to skip loading the cached image
     * @return The tag that was saved to the database.  Returns null if not present (or expired).
     */
    @Override
    public AudioMetadataTag getAudioMetadataFromCache(String url, long lastModified, boolean ignoreImages)
    {
        // Get the instance of the SDK
        WearableSDK sdkInstance = WearableSDK.getInstance();

        // Create the unique key used to get the item of interest.
        boolean isLocal = false;
        String deviceName;
        if (sdkInstance.getCurrentDevice() != null) {
            deviceName = sdkInstance.getCurrentDevice().getHardwareManager().getDeviceName();
        } else {
            deviceName = "__LOCAL__";
            isLocal = true;
        }

        // Appending the key in order to get it to the database.
        String urlToUse = deviceName + url;
        urlToUse += "?q=" + lastModified;

        // Utilize the database to get the item.
        AudioMetadataTag metadataTag = getAudioMetadataTag(urlToUse);

        // Fix the image if desired.
        if (metadataTag != null && ignoreImages == false) {
            // Images are cached under the path and modification time, at the big size.
            urlToUse = url + "?q=" + lastModified;
            Bitmap image = sdkInstance.getImageCache().getImage(urlToUse + "&H=big&W=big", isLocal);
            metadataTag.setImage(image);
        }
        return(metadataTag);
    }

    /**
     * This retrieves the metadata from the cache.
     * @param url The path of the file, used in the key for the database
     * @param lastModified The last modified time of the file, used in the key for the database
     * @param ignoreImages True to skip loading the cached image
     * @return The tag that was saved to the database.  Returns null if not present (or expired).
     */
    @Override
    public VideoMetadataTag getVideoMetadataFromCache(String url, long lastModified, boolean ignoreImages)
    {
        // Get the instance of the SDK
        WearableSDK sdkInstance = WearableSDK.getInstance();

        // Create the unique key used to get the item of interest.
        boolean isLocal = false;
        String deviceName;
        if (sdkInstance.getCurrentDevice() != null) {
            deviceName = sdkInstance.getCurrentDevice().getHardwareManager().getDeviceName();
        } else {
            deviceName = "__LOCAL__";
            isLocal = true;
        }

        // Appending the key in order to get it to the database.
        String urlToUse = deviceName + url;
        urlToUse += "?q=" + lastModified;

        // Utilize the database to get the item.
        VideoMetadataTag metadataTag = getVideoMetadataTag(urlToUse);

        // Fix the image if desired.
        if (metadataTag != null && ignoreImages == false) {
            // Images are cached under the path and modification time, at the big size.
            urlToUse = url + "?q=" + lastModified;
            Bitmap image = sdkInstance.getImageCache().getImage(urlToUse + "&H=big&W=big", isLocal);
            metadataTag.setImage(image);
        }
        return(metadataTag);
    }

    /**
     * This just saves metadata stored at the specific url and lastModified date.
     * @param entry The filer entry that is stored at the url stored at the lastModified date
     * @param metadataTag The tag that needs to be stored.
     */
    @Override
    public void setAudioMetadataIntoCache(FileEntry entry, AudioMetadataTag metadataTag)
    {
        String deviceName;

        // Save the tag.
        boolean isLocal = false;
        if (WearableSDK.getInstance().getCurrentDevice() != null) {
            isLocal = false;
            deviceName = WearableSDK.getInstance().getCurrentDevice().getHardwareManager().getDeviceName();
        } else {
            isLocal = true;
            deviceName = "__LOCAL__";
        }

        // Appending the key in order to store the item in the database.
        String urlToUse = deviceName + entry.getPath();
        urlToUse += "?q=" + entry.getLastModifiedDate().getTime();

        // Saves the actual metadata tag to the database.
        saveAudioMetadataTag(urlToUse, metadataTag);

        // Save the image to the cache.
        Bitmap image = metadataTag.getImage();
        if (image != null) {
            urlToUse = entry.getPath();
            urlToUse += "?q=" + (entry.getLastModifiedDate()).getTime();
            // Images exactly 192 pixels wide go under the 192 size key. All other widths go under
            // the "big" key, which is the only one the cache getters read.
            if (image.getWidth() == 192) {
                WearableSDK.getInstance().getImageCache().setImage(urlToUse + "&H=192&W=192", image, isLocal);
            } else {
                WearableSDK.getInstance().getImageCache().setImage(urlToUse + "&H=big&W=big", image, isLocal);
            }
        }
    }

    /**
     * This just saves metadata stored at the specific url and lastModified date.
     * @param entry The filer entry that is stored at the url stored at the lastModified date
     * @param metadataTag The tag that needs to be stored.
     */
    @Override
    public void setVideoMetadataIntoCache(FileEntry entry, VideoMetadataTag metadataTag)
    {
        String deviceName;

        // Save the tag.
        boolean isLocal = false;
        if (WearableSDK.getInstance().getCurrentDevice() != null) {
            isLocal = false;
            deviceName = WearableSDK.getInstance().getCurrentDevice().getHardwareManager().getDeviceName();
        } else {
            isLocal = true;
            deviceName = "__LOCAL__";
        }

        // Appending the key in order to store the item in the database.
        String urlToUse = deviceName + entry.getPath();
        urlToUse += "?q=" + entry.getLastModifiedDate().getTime();

        // Saves the actual metadata tag to the database.
        saveVideoMetadataTag(urlToUse, metadataTag);

        // Save the image to the cache.
        Bitmap image = metadataTag.getImage();
        if (image != null) {
            urlToUse = entry.getPath();
            urlToUse += "?q=" + (entry.getLastModifiedDate()).getTime();
            // Images exactly 192 pixels wide go under the 192 size key. All other widths go under
            // the "big" key, which is the only one the cache getters read.
            if (image.getWidth() == 192) {
                WearableSDK.getInstance().getImageCache().setImage(urlToUse + "&H=192&W=192", image, isLocal);
            } else {
                WearableSDK.getInstance().getImageCache().setImage(urlToUse + "&H=big&W=big", image, isLocal);
            }
        }

    }

    /**
     * Finds the default path for downloads, creating the folder if it doesn't exist.
     */
    @SuppressLint("NewApi")
    public static String getDownloadsDefaultPath() {
        File file = null;

        // On API level 8 and above, the folder name comes from Environment.DIRECTORY_DOWNLOADS.
        // Below that, the literal "Download" is used.
        String path = "/";
        if (Build.VERSION.SDK_INT >= 8) {
            path += Environment.DIRECTORY_DOWNLOADS;
        }
        else {
            path += "Download";
        }
        path += "/";
        if (Environment.getExternalStorageState() == null) {
            file = new File(Environment.getDataDirectory(), path);
        } else if (Environment.getExternalStorageState() != null) {
            file = new File(Environment.getExternalStorageDirectory(), path);
        }
        if (file != null) {
            // mkdir creates only the final folder, and its result is not checked.
            if (!file.exists()) {
                file.mkdir();
            }
            return file.getAbsolutePath();
        }
        return null;
    }

    @Override
    public LastDevice getLastDevice()
    {
        synchronized (this)
        {
            return(_db.getLastDevice());
        }
    }

    @Override
    public void setLastDevice(LastDevice lastDevice)
    {
        synchronized (this)
        {
            // All rows are deleted first, so only the most recent device is ever kept.
            _db.deleteAllLastDevices();
            ContentValues values = createValuesFromLastDevice(lastDevice);
            _db.insertLastDevice(values);
        }
    }

    @Override
    public void clearLastDevice()
    {
        synchronized (this)
        {
            _db.deleteAllLastDevices();
        }
    }

    @Override
    public LastSDCard getLastSDCard(String deviceSerial)
    {
        synchronized (this)
        {
            return(_db.getLastSDCard(deviceSerial));
        }
    }

    @Override
    public void setLastSDCard(LastSDCard lastCard)
    {
        synchronized (this)
        {
            // The old row is deleted by MAC, so each MAC keeps only its latest card.
            _db.deleteLastSDCardWithMAC(lastCard.getMAC());
            ContentValues values = createValuesFromLastSDCard(lastCard);
            _db.insertLastSDCard(values);
        }
    }

    @Override
    public int getPrompterCount()
    {
        // The stored text is parsed on every call. A saved value that is not a decimal integer
        // makes Integer.parseInt throw a NumberFormatException.
        return Integer.parseInt(_prompterCount);
    }

    /**
     * Stores the count used by the SDK prompter.
     *
     * @param startCount The number of times the client has started the application
     */
    @Override
    public void setPrompterCount(int startCount)
    {
        _prompterCount = Integer.toString(startCount);
        // The field holds the decimal text, and the int overload of saveSetting writes the same
        // text to the database.
        saveSetting("promptCounter", startCount);
    }

    @Override
    public int getAppStateAudioIndex()
    {
        // The stored text is parsed on every call, and non-numeric text throws a
        // NumberFormatException. The default is "0".
        return(Integer.parseInt(_appStateAudioIndex));
    }

    @Override
    public int getAppStatePictureIndex()
    {
        // The stored text is parsed on every call, and non-numeric text throws a
        // NumberFormatException. The default is "0".
        return(Integer.parseInt(_appStateImageIndex));
    }

    @Override
    public void setAppStateAudioIndex(int value)
    {
        _appStateAudioIndex = Integer.toString(value);
        saveSetting("app_audioIndex", _appStateAudioIndex);
    }

    @Override
    public void setAppStatePictureIndex(int value)
    {
        _appStateImageIndex = Integer.toString(value);
        saveSetting("app_imageIndex", _appStateImageIndex);
    }

    @Override
    public boolean getAppStateWasPlayingAudio()
    {
        return _appStateWasPlayingAudio.compareTo("yes") == 0;
    }

    @Override
    public void setAppStateWasPlayingAudio(boolean value)
    {
        if (value != getAppStateWasPlayingAudio()) {
            if (value) {
                _appStateWasPlayingAudio = "yes";
            } else {
                _appStateWasPlayingAudio = "no";
            }
            saveSetting("app_wasPlayingAudio", _appStateWasPlayingAudio);
        }
    }

    @Override
    public boolean getAppStateWasInBackground()
    {
        return _appStateWasInBackground.compareTo("yes") == 0;
    }

    @Override
    public void setAppStateWasInBackground(boolean value)
    {
        if (value != getAppStateWasInBackground()) {
            if (value) {
                _appStateWasInBackground = "yes";
            } else {
                _appStateWasInBackground = "no";
            }
            saveSetting("app_wasInBackground", _appStateWasInBackground);
        }
    }

    @Override
    public boolean getAppStateShowPrompter()
    {
        return _appStateShowPrompter.compareTo("yes") == 0;
    }

    @Override
    public void setAppStateShowPrompter(boolean value)
    {
        if (value != getAppStateShowPrompter()) {
            if (value) {
                _appStateShowPrompter = "yes";
            } else {
                _appStateShowPrompter = "no";
            }
            saveSetting("app_showPrompter", _appStateShowPrompter);
        }
    }

    @Override
    public boolean getAppStateShowWifiSettingsWarning()
    {
        // Only the exact text "yes" counts as true. Unlike most app-state flags, the loaded
        // default is "yes".
        return _appStateShowWifiWarningDialog.compareTo("yes") == 0;
    }

    @Override
    public void setAppStateShowWifiSettingsWarning(boolean value)
    {
        if (value != getAppStateShowWifiSettingsWarning()) {
            if (value) {
                _appStateShowWifiWarningDialog = "yes";
            } else {
                _appStateShowWifiWarningDialog = "no";
            }
            saveSetting("app_showWifiDialog", _appStateShowWifiWarningDialog);
        }
    }

    @Override
    public boolean getAppStateShowVoteDialog()
    {
        return _appStateShowVoteDialog.compareTo("yes") == 0;
    }

    @Override
    public void setAppStateShowVoteDialog(boolean value)
    {
        if (value != getAppStateShowVoteDialog()) {
            if (value) {
                _appStateShowVoteDialog = "yes";
            } else {
                _appStateShowVoteDialog = "no";
            }
            saveSetting("app_showVoteDialog", _appStateShowVoteDialog);
        }
    }

    @Override
    public boolean getAppStateIsUpdatingFirmware()
    {
        return _appStateIsUpdatingFirmware.compareTo("yes") == 0;
    }

    @Override
    public void setAppStateIsUpdatingFirmware(boolean value)
    {
        if (value != getAppStateIsUpdatingFirmware()) {
            if (value) {
                _appStateIsUpdatingFirmware = "yes";
            } else {
                _appStateIsUpdatingFirmware = "no";
            }
            saveSetting("app_isUpdatingFirmware", _appStateIsUpdatingFirmware);
        }
    }

    @Override
    public boolean getAppStateCheckedFirmware()
    {
        return _appStateCheckedFirmware.compareTo("yes") == 0;
    }

    @Override
    public void setAppStateCheckedFirmware(boolean value)
    {
        if (value != getAppStateCheckedFirmware()) {
            if (value) {
                _appStateCheckedFirmware = "yes";
            } else {
                _appStateCheckedFirmware = "no";
            }
            saveSetting("app_checkedFirmware", _appStateCheckedFirmware);
        }
    }

    @Override
    public boolean getAppStateDisableFlag()
    {
        return _appStateDisableFlag.compareTo("yes") == 0;
    }

    @Override
    public void setAppStateDisableFlag(boolean value)
    {
        if (value != getAppStateDisableFlag()) {
            if (value) {
                _appStateDisableFlag = "yes";
            } else {
                _appStateDisableFlag = "no";
            }
            saveSetting("app_disableFlag", _appStateDisableFlag);
        }
    }

    @Override
    public String getAppStateIntentURI()
    {
        // An empty stored URI means none was set, so null is returned.
        return(_appStateIntentURI.length() == 0 ? null : _appStateIntentURI);
    }

    @Override
    public void setAppStateIntentURI(String value)
    {
        // Null is stored as an empty string, and getAppStateIntentURI turns an empty string back
        // into null. The write is skipped when both are empty or when the text matches.
        if(!((value == null && _appStateIntentURI.length() == 0) ||
             (value != null && _appStateIntentURI.length() != 0 && _appStateIntentURI.compareTo(value) == 0))) {
            if (value == null) {
                _appStateIntentURI = "";
            } else {
                _appStateIntentURI = value;
            }
            saveSetting("app_intentUri", _appStateIntentURI);
        }
    }

    @Override
    public FileEntry getAppStateCurrentFileEntry()
    {
        return(_appStateCurrentEntry);
    }

    @Override
    public void setAppStateCurrentFileEntry(FileEntry value)
    {
        // A write happens only when the entry changes, using FileEntry.equals to compare. If
        // marshalling fails, the stored row is removed but the in-memory field keeps the new
        // value, so the two differ until the next successful save.
        if(!((_appStateCurrentEntry == null && value == null) ||
             (_appStateCurrentEntry != null && value != null && _appStateCurrentEntry.equals(value)))) {
            _appStateCurrentEntry = value;
            if (value == null) {
                saveAppState("app_currentEntry", null);
            } else {
                Parcel parcel = null;
                try {
                    parcel = Parcel.obtain();
                    // The entry is written with writeValue, the format loadAppStateFileEntry reads
                    // back with readValue.
                    parcel.writeValue(value);
                    saveAppState("app_currentEntry", parcel);
                }
                catch (Exception e) {
                    saveAppState("app_currentEntry", null);
                }
                finally {
                    if (parcel != null) {
                        parcel.recycle();
                    }
                }
            }
        }
    }

    @Override
    public Stack<DirectoryItem> getAppStateDirectoryItems()
    {
        return(_appStateDirectoryItems);
    }

    @Override
    public void setAppStateDirectoryItems(Stack<DirectoryItem> value)
    {
        // Only the case where both values are null skips the write. Any non-null stack is
        // marshalled and stored again, even if it holds the same items as before.
        if(!((_appStateDirectoryItems == null && value == null))) {
            _appStateDirectoryItems = value;
            if (value == null) {
                saveAppState("app_directoryItems", null);
            } else {
                Parcel parcel = null;
                try {
                    // toArray on a Stack returns items from bottom to top. Written in that order,
                    // loadAppStateStack pushes them back in the same order and rebuilds the same
                    // stack.
                    DirectoryItem [] objs = new DirectoryItem[value.size()];
                    // toArray reuses the array because it is exactly the stack's size.
                    objs = value.toArray(objs);
                    ArrayList<DirectoryItem> array = new ArrayList<DirectoryItem>();
                    for (int loop = 0; loop<objs.length; loop++) {
                        array.add(objs[loop]);
                    }

                    parcel = Parcel.obtain();
                    parcel.writeTypedList(array);
                    saveAppState("app_directoryItems", parcel);
                }
                catch (Exception e) {
                    saveAppState("app_directoryItems", null);
                }
                finally {
                    if (parcel != null) {
                        parcel.recycle();
                    }
                }
            }
        }
    }

    @Override
    public Stack<DirectoryItem> getAppStateLocalDirectoryItems()
    {
        return(_appStateLocalDirectoryItems);
    }

    @Override
    public void setAppStateLocalDirectoryItems(Stack<DirectoryItem> value)
    {
        // Only the case where both values are null skips the write. Any non-null stack is
        // marshalled and stored again.
        if(!((_appStateLocalDirectoryItems == null && value == null))) {
            _appStateLocalDirectoryItems = value;
            if (value == null) {
                saveAppState("app_localDirectoryItems", null);
            } else {
                Parcel parcel = null;
                try {
                    parcel = Parcel.obtain();
                    // The items are written with writeTypedList, the format loadAppStateStack reads.
                    parcel.writeTypedList(value);
                    saveAppState("app_localDirectoryItems", parcel);
                }
                catch (Exception e) {
                    saveAppState("app_localDirectoryItems", null);
                }
                finally {
                    if (parcel != null) {
                        parcel.recycle();
                    }
                }
            }
        }
    }

    @Override
    public ArrayList<FileEntry> getAppStateLocalFileEntries()
    {
        return(_appStateLocalFileEntries);
    }

    @Override
    public void setAppStateLocalFileEntries(ArrayList<FileEntry> value)
    {
        // Only the case where both values are null skips the write. Any non-null list is
        // marshalled and stored again.
        if(!((_appStateLocalFileEntries == null && value == null))) {
            _appStateLocalFileEntries = value;
            if (value == null) {
                saveAppState("app_localFileEntries", null);
            } else {
                Parcel parcel = null;
                try {
                    parcel = Parcel.obtain();
                    // The items are written with writeTypedList, the format
                    // loadAppStateFileEntries reads.
                    parcel.writeTypedList(value);
                    saveAppState("app_localFileEntries", parcel);
                }
                catch (Exception e) {
                    saveAppState("app_localFileEntries", null);
                }
                finally {
                    if (parcel != null) {
                        parcel.recycle();
                    }
                }
            }
        }
    }

    @Override
    public boolean isDebugMode()
    {
        // Only the exact text "yes" turns on debug mode, and that also enables the debug-gated
        // getters.
        return(_debugMode.compareTo("yes") == 0);
    }

    @Override
    public void setDebugMode(boolean debugMode)
    {
        if (debugMode != isDebugMode()) {
            if (debugMode) {
                _debugMode = "yes";
            } else {
                _debugMode = "no";
            }
            saveSetting("debugMode", _debugMode);
        }
    }

    @Override
    public boolean isVideoHUD()
    {
        return(_videoHud.compareTo("yes") == 0);
    }

    @Override
    public void setVideoHUD(boolean videoHud)
    {
        if (videoHud != isVideoHUD()) {
            if (videoHud) {
                _videoHud = "yes";
            } else {
                _videoHud = "no";
            }
            saveSetting("videoHud", _videoHud);
        }
    }

    @Override
    public boolean isVideoHW()
    {
        // Only the exact text "yes" counts as true. The default is "yes".
        return(_videoHWDecode.compareTo("yes") == 0);
    }

    @Override
    public void setVideoHW(boolean videoHW)
    {
        if (videoHW != isVideoHW()) {
            if (videoHW) {
                _videoHWDecode = "yes";
            } else {
                _videoHWDecode = "no";
            }
            saveSetting("videoHWDecode", _videoHWDecode);
        }
    }

    @Override
    public boolean isVideoHWA()
    {
        // Only the exact text "yes" counts as true. The default is "yes".
        return(_videoHWADecode.compareTo("yes") == 0);
    }

    @Override
    public void setVideoHWA(boolean videoHWA)
    {
        if (videoHWA != isVideoHWA()) {
            if (videoHWA) {
                _videoHWADecode = "yes";
            } else {
                _videoHWADecode = "no";
            }
            saveSetting("videoHWADecode", _videoHWADecode);
        }
    }

    @Override
    public boolean showAllDevices()
    {
        // This is true only while debug mode is also on. The stored value is kept but ignored when
        // debug mode is off.
        return(isDebugMode() && _debugShowAllDevices.compareTo("yes") == 0);
    }

    @Override
    public void setShowAllDevices(boolean showAllDevices)
    {
        // The comparison uses the debug-gated getter. With debug mode off, the getter is false: a
        // request for true always writes, and a request for false never writes, so a stored "yes"
        // stays in place.
        if (showAllDevices != showAllDevices()) {
            if (showAllDevices) {
                _debugShowAllDevices = "yes";
            } else {
                _debugShowAllDevices = "no";
            }
            saveSetting("debugShowAllDevices", _debugShowAllDevices);
        }
    }

    @Override
    public boolean analytics()
    {
        // Only the exact text "yes" counts as true. This value is not gated by debug mode.
        return(_analytics.compareTo("yes") == 0);
    }

    @Override
    public void setAnalytics(boolean analytics)
    {
        if (analytics != analytics()) {
            if (analytics) {
                _analytics = "yes";
            } else {
                _analytics = "no";
            }
            saveSetting("analytics", _analytics);
        }
    }

    @Override
    public boolean analyticsMessage()
    {
        return(_analyticsMessage.compareTo("yes") == 0);
    }

    @Override
    public void setAnalyticsMessage(boolean analyticsMessage)
    {
        if (analyticsMessage != analyticsMessage()) {
            if (analyticsMessage) {
                _analyticsMessage = "yes";
            } else {
                _analyticsMessage = "no";
            }
            saveSetting("analyticsMessage", _analyticsMessage);
        }
    }

    @Override
    public boolean isLogging()
    {
        // This is true only while debug mode is also on.
        return (isDebugMode() && _debugLogging.compareTo("yes") == 0);
    }

    @Override
    public void setLogging(boolean logging)
    {
        // The comparison uses the debug-gated getter. With debug mode off, a request for false
        // never writes, and a request for true always writes.
        if (logging != isLogging()) {
            if (logging) {
                _debugLogging = "yes";
            } else {
                _debugLogging = "no";
            }
            saveSetting("debugLogging", _debugLogging);
        }
    }

    @Override
    public boolean isExtraLogging()
    {
        return(isDebugMode() && _debugExtraLogging.compareTo("yes") == 0);
    }

    @Override
    public void setExtraLogging(boolean extraLogging)
    {
        // The comparison uses the debug-gated getter. With debug mode off, a request for false
        // never writes, and a request for true always writes.
        if (extraLogging != isExtraLogging()) {
            if (extraLogging) {
                _debugExtraLogging = "yes";
            } else {
                _debugExtraLogging = "no";
            }
            saveSetting("debugExtraLogging", _debugExtraLogging);
        }
    }

    @Override
    public boolean isExtraBtsLogging()
    {
        return(isDebugMode() && _debugExtraBtsLogging.compareTo("yes") == 0);
    }

    @Override
    public void setExtraBtsLogging(boolean extraLogging)
    {
        // The comparison uses the debug-gated getter. With debug mode off, a request for false
        // never writes, and a request for true always writes.
        if (extraLogging != isExtraBtsLogging()) {
            if (extraLogging) {
                _debugExtraBtsLogging = "yes";
            } else {
                _debugExtraBtsLogging = "no";
            }
            saveSetting("debugExtraBtsLogging", _debugExtraBtsLogging);
        }
    }

    @Override
    public boolean isVerifyUploads()
    {
        return(isDebugMode() && _debugVerifyUploads.compareTo("yes") == 0);
    }

    @Override
    public void setVerifyUploads(boolean verifyUploads)
    {
        // The comparison uses the debug-gated getter. With debug mode off, a request for false
        // never writes, and a request for true always writes.
        if (verifyUploads != isVerifyUploads()) {
            if (verifyUploads) {
                _debugVerifyUploads = "yes";
            } else {
                _debugVerifyUploads = "no";
            }
            saveSetting("debugVerifyUploads", _debugVerifyUploads);
        }
    }

    private String makeFileUploadKey(String filename, String serial, String cardSerial)
    {
        return(filename + "*" + serial + "*" + cardSerial);
    }

    private String makeFileUploadTargetKey(String target, String serial, String cardSerial)
    {
        // Uses the same "*" joined format as makeFileUploadKey, so a filename and a target with
        // the same text produce the same key.
        return(target + "*" + serial + "*" + cardSerial);
    }

    @Override
    public long getFileUploadSize(String filename, String serial, String cardSerial, String target)
    {
        String key = makeFileUploadKey(filename, serial, cardSerial);
        String tkey = makeFileUploadTargetKey(target, serial, cardSerial);
        synchronized (this)
        {
            // Both the file key and the target key go to the lookup, so a record matches only when
            // both agree.
            return(_db.getFileUploadSize(key, tkey));
        }
    }

    @Override
    public long getFileUploadLastModified(String filename, String serial, String cardSerial, String target)
    {
        String key = makeFileUploadKey(filename, serial, cardSerial);
        String tkey = makeFileUploadTargetKey(target, serial, cardSerial);
        synchronized (this)
        {
            return(_db.getFileUploadLastModified(key, tkey));
        }
    }

    @Override
    public void clearFileUploadDataTarget(String target, String serial, String cardSerial)
    {
        String tkey = makeFileUploadTargetKey(target, serial, cardSerial);
        synchronized (this)
        {
            _db.deleteFileUploadDataWithTargetKey(tkey);
        }
    }

    @Override
    public void clearFileUploadDataKey(String filename, String serial, String cardSerial)
    {
        // This builds the same "*" joined text as makeFileUploadKey, so it matches keys stored by
        // saveFileUploadData.
        String key = makeFileUploadTargetKey(filename, serial, cardSerial);
        synchronized (this)
        {
            _db.deleteFileUploadDataWithKey(key);
        }
    }

    @Override
    public void saveFileUploadData(String filename, String serial, String cardSerial, String target, long size, long lastModified)
    {
        String key = makeFileUploadKey(filename, serial, cardSerial);
        String tkey = makeFileUploadTargetKey(target, serial, cardSerial);
        synchronized (this)
        {
            // Rows are deleted by target key, so each target holds at most one upload record,
            // whatever file was recorded for it before.
            _db.deleteFileUploadDataWithTargetKey(tkey);
            ContentValues values = createValuesForFileUploadData(key, tkey, size, lastModified);
            _db.insertFileUploadData(values);
        }
    }

    @Override
    public LastContactBackup getLastContactBackupFor(String deviceSerial, String volumeSerial)
    {
        synchronized (this)
        {
            return(_db.getLastContactBackupFor(deviceSerial, volumeSerial));
        }
    }

    @Override
    public void setLastContactBackup(LastContactBackup contactBackup)
    {
        synchronized (this)
        {
            // The old row is deleted by device serial and card serial, so each pair keeps only its
            // latest backup.
            _db.deleteLastContactBackupFor(contactBackup.getDeviceSerial(), contactBackup.getCardSerial());
            ContentValues values = createValuesFromLastContactBackup(contactBackup);
            _db.insertLastContactBackup(values);
        }
    }
}
