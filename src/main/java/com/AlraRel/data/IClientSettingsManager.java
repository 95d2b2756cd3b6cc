package com.AlraRel.data;

import com.lorberia.sdk.contacts.LastContactBackup;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.LastSDCard;
import com.lorberia.sdk.data.VideoMetadataTag;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Persistent settings and cached state. AudioItem reaches it through the application object.
 */
public interface IClientSettingsManager
{
	// Get/set methods for logging
	public void setLogging(boolean value);
	public boolean isDebugMode();
	public void setDebugMode(boolean value);
	public boolean isExtraLogging();
	public void setExtraLogging(boolean value);
	public boolean isExtraBtsLogging();
	public void setExtraBtsLogging(boolean value);
	public boolean isLogging();
	
	// Get/set methods for upload verification
	public void setVerifyUploads(boolean value);
	public boolean isVerifyUploads();
	
	// Get/set for last SD Card
	public void setLastSDCard(LastSDCard card);
	/**
	 * Looked up by device serial, so each device keeps only its latest card.
	 */
	public LastSDCard getLastSDCard(String deviceSerial);
	
	// Most recently connected device
	public void setLastDevice(LastDevice device);
	public LastDevice getLastDevice();
	public void clearLastDevice();
	
	// Whether to show all detected devices in the "Devices" list
	public boolean showAllDevices();
	public void setShowAllDevices(boolean val);
	
	// Get/set/clear methods for PC Sidelink passwords/secrets
	public void setSideLinkPassword(String ssid, String serial, String user, String hash, String password, boolean temp);
	/**
	 * Lookups use only ssid, serial and user. The hash and password arguments to
	 * setSideLinkPassword are not part of the key.
	 */
	public String getSideLinkPassword(String ssid, String serial, String user);
	public boolean getSideLinkPasswordTemp(String ssid, String serial, String user);
	public void clearAllPasswords();
	public void clearTempPasswords();
	
	// Get/set/clear methods for sideloaded file information
	public void saveFileUploadData(String localPath, String deviceSerial, String cardSerial, String targetPath, long size, long lastModified);
	/**
	 * Clearing by key drops every record of one localPath, whatever its target. Clearing by target
	 * drops the record of one targetPath. Both apply to one deviceSerial and cardSerial only.
	 */
	public void clearFileUploadDataKey(String localPath, String deviceSerial, String cardSerial);
	public void clearFileUploadDataTarget(String targetPath, String deviceSerial, String cardSerial);
	/**
	 * Reads need both localPath and targetPath, matching the values given to saveFileUploadData.
	 */
	public long getFileUploadSize(String localPath, String deviceSerial, String cardSerial, String targetPath);
	public long getFileUploadLastModified(String localPath, String deviceSerial, String cardSerial, String targetPath);

	// Get method for side link device hashes
	String getSideLinkHash(String ssid, String serial, String user);
	
	// Get/set methods for last contact backup information
	public void setLastContactBackup(LastContactBackup backup);
	/**
	 * Backups are found per device and card pair.
	 */
	public LastContactBackup getLastContactBackupFor(String deviceSerial, String volumeSerial);
	
	// Get/set methods for fetching/putting video/audio metadata into the cache
	public void setVideoMetadataIntoCache(FileEntry entry, VideoMetadataTag tag);
	public VideoMetadataTag getVideoMetadataFromCache(FileEntry entry, boolean skipImage);
	/**
	 * These overloads serve callers without a FileEntry. AudioItem passes its last-modified time
	 * as ticks.
	 */
	public VideoMetadataTag getVideoMetadataFromCache(String key, long ticks, boolean skipImage);
	public void setAudioMetadataIntoCache(FileEntry entry, AudioMetadataTag tag);
	public AudioMetadataTag getAudioMetadataFromCache(FileEntry entry, boolean skipImage);
	public AudioMetadataTag getAudioMetadataFromCache(String key, long ticks, boolean skipImage);
	
	// Get/set methods for audio playback positions
	public void saveAudioPosition(String posKey, int position);
	/**
	 * Positions use posKey, which AudioItem keeps apart from its metadata key.
	 */
	public void clearAudioPosition(String posKey);
	public int getAudioPosition(String posKey);
	
	// Get/set method for saved local downloads folder
	public String getLocalDownloadsFolder();
	public void setLocalDownloadsFolder(String folder);
	
	// Get/set method for 'hide extensions' flag
	public boolean getHideExtensions();
	public void setHideExtensions(boolean value);
	
	// Get/set method for 'folders first' flag
	public boolean getFoldersFirst();
	public void setFoldersFirst(boolean value);

	// Get/set method for local storage sort mode (name, ext, time, size)
	public String getSorted();
	public void setSorted(String value);
	
	// Get/set method for local storage sort order
	public boolean getSortAscending();
	public void setSortAscending(boolean value);

	// Get/set method for local storage view type 
	public boolean getViewType();
	public void setViewType(boolean value);

	// Get/set method for 'What's New' flag (stores last version that was not running
	// this feature)
	public int getWhatsNewFlag();
	/**
	 * Holds a version number, per the note above, not a boolean.
	 */
	public void setWhatsNewFlag(int value);
	
	// Get/set method for warning users about media playing/downloading through the wifi disconnect
	public boolean getShowDirectLinkConnectionWarning();
	public void setShowDirectLinkConnectionWarning(boolean value);
	
	// Get/set methods for hardware prompter
	public void setPrompterCount(int value);
	public int getPrompterCount();
	
	// Get/set method for analytics flag
	public void setAnalytics(boolean value);
	public boolean analytics();

	// Get/set method for analytics message shown flag
	public void setAnalyticsMessage(boolean value);
	public boolean analyticsMessage();
	
	// Get/set wifi password by mac address
	public void setWifiPassword(String bssid, String pwd);
	/**
	 * Passwords are keyed by access point BSSID.
	 */
	public String getWifiPassword(String bssid);
	
	// Get/set message for "Show WiFi Settings" warning
	public boolean getShowWifiSettingsMessage();
	public void setShowWifiSettingsMessage(boolean value);

	// Get/set message for wifi connected
	public boolean getShowWifiConnectMessage();
	public void setShowWifiConnectMessage(boolean value);

	// Get/set message for wifi disconnect warning
	public boolean getShowWifiDisconnectMessage();
	public void setShowWifiDisconnectMessage(boolean value);
	
	// Get/set for device picker shown only once
	public boolean getShowDevicePickerPopup();
	public void setShowDevicePickerPopup(boolean value);
	
	// Get/set methods for application state (maintaining UI across orientation changes)
	public Stack<DirectoryItem> getAppStateDirectoryItems();
	/**
	 * Stacks are stored whole. Each DirectoryItem carries its own list view state.
	 */
	public void setAppStateDirectoryItems(Stack<DirectoryItem> value);
	public boolean getAppStateDisableFlag();
	public void setAppStateDisableFlag(boolean value);
	public int getAppStatePictureIndex();
	public void setAppStatePictureIndex(int value);
	public boolean getAppStateIsUpdatingFirmware();
	public void setAppStateIsUpdatingFirmware(boolean value);
	public int getAppStateAudioIndex();
	public void setAppStateAudioIndex(int value);
	public String getAppStateIntentURI();
	public void setAppStateIntentURI(String value);
	public boolean getAppStateWasPlayingAudio();
	public void setAppStateWasPlayingAudio(boolean value);
	public boolean getAppStateCheckedFirmware();
	public void setAppStateCheckedFirmware(boolean value);
	public ArrayList<FileEntry> getAppStateLocalFileEntries();
	public void setAppStateLocalFileEntries(ArrayList<FileEntry> value);
	public FileEntry getAppStateCurrentFileEntry();
	public void setAppStateCurrentFileEntry(FileEntry value);
	public boolean getAppStateWasInBackground();
	public void setAppStateWasInBackground(boolean value);
	/**
	 * Kept apart from the stack returned by getAppStateDirectoryItems.
	 */
	public Stack<DirectoryItem> getAppStateLocalDirectoryItems();
	public void setAppStateLocalDirectoryItems(Stack<DirectoryItem> value);
	public boolean getAppStateShowPrompter();
	public void setAppStateShowPrompter(boolean value);
	public boolean getAppStateShowVoteDialog();
	public void setAppStateShowVoteDialog(boolean value);
	public boolean getAppStateShowWifiSettingsWarning();
	public void setAppStateShowWifiSettingsWarning(boolean value);
	
	// Method to return flag indicating if video hardware decoding should be activated
	public boolean isVideoHW();
	public void setVideoHW(boolean value);
	
	// Method to return flag indicating if video hardware acceleration should be attempted
	public boolean isVideoHWA();
	public void setVideoHWA(boolean value);
	
	// Method to return flag indicating if HUD should be shown for the video decoder
	public boolean isVideoHUD();
	public void setVideoHUD(boolean value);
}
