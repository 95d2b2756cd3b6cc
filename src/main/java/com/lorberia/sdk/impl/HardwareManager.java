/*
 * Forwards device file, settings, firmware and media requests to one DeviceConnection and keeps a
 * DeviceInfo that caches the device's last fetched settings. getSettings parses the device's XML
 * into a SettingsManager and, when it is valid, stores it in the DeviceInfo. Those stored settings
 * then supply the device name, model, card format checks and home-network password answers. Many
 * transfer and firmware methods are synchronized, so they run one at a time on the same instance.
 * A Parcel carries the device info plus address and port, and the connection is rebuilt from them
 * on arrival.
 */
package com.lorberia.sdk.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.connection.DeviceConnection;
import com.lorberia.sdk.connection.IHomeNetworkSecurityHandler;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.CardFormat;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.DeviceInfo;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.HeadData;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class HardwareManager implements IHardwareManager, Parcelable, IHomeNetworkSecurityHandler {
	
	/**
	 * Set in both constructors and in readFromParcel. getSettings replaces it entirely when the
	 * address is null.
	 */
	private DeviceConnection 	_connection;
	/**
	 * Holds only an address at first; updateSettings or setDeviceSettings attach settings later.
	 * It may be null after unparceling if null was written.
	 */
	private DeviceInfo			_deviceInfo;
	
	/** Used to spawn a HardwareManager from a Parcel. */
	public static final Parcelable.Creator<HardwareManager> CREATOR = new Parcelable.Creator<HardwareManager>() {
        public HardwareManager createFromParcel(Parcel in) {
            return new HardwareManager(in);
        }
        
        public HardwareManager[] newArray(int size) {
            return new HardwareManager[size];
        }
    };
    
    /** Constructor for spawning a HardwareManager from a Parcel. */
    public HardwareManager(Parcel in) {
		// The connection is not parceled, so it is rebuilt here from the stored address and port.
		readFromParcel(in);
	}

    /** Creates a HardwareManager with the specfied address. */
	public HardwareManager(String address, int port) {
		// Create DeviceInfo with just the address to start as we'll update it 
		// when we get settings
		_deviceInfo = new DeviceInfo(address);

		// The connection is given this manager, which implements the home-network security handler
		// interface.
		_connection = new DeviceConnection(address, port, this);
	}
	
	public int describeContents() {
		return 0;
	}

	/** Writes HardwareManager data to a parcel. */
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is device info, then address string, then port int. readFromParcel must
		// read in exactly this order, so change both together.
		dest.writeParcelable(_deviceInfo, flags);
		dest.writeString(_connection.getAddress());
		dest.writeInt(_connection.getPort());
	}
	
	/** Builds a HardwareManager from a Parcel. */
	private void readFromParcel(Parcel in ) {
		_deviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
		String address = in.readString();
		int port = in.readInt();
		// As in the address constructor, the rebuilt connection receives this manager.
		_connection = new DeviceConnection(address, port, this);
	}

	public void setAddress(String address) {
		_connection.setAddress(address);
	}
	

	public void setPort(int port) {
		_connection.setPort(port);
	}
	
	public ISettingsManager getSettings() {
		return getSettings(true);
	}

	public String getSettings(String parameters) {

		// The raw parameter string goes to the device, and the response is returned without
		// parsing or validation.
		return _connection.getSettings(parameters, WearableConstants.DEVICE_SETTINGS_FETCH_TIMEOUT);
	}
	
	public void updateSettings(ISettingsManager settings) {
		// The DeviceInfo address is synced with the connection first, because setAddress changes
		// only the connection. Stored settings therefore belong to the address currently in use.
		if (_deviceInfo == null)
			_deviceInfo = new DeviceInfo(_connection.getAddress());
		else
			_deviceInfo.setAddress(_connection.getAddress());
		

		_deviceInfo.setSettings(settings);
		
	}

	/**
	 * Gets the DeviceInfo for the connected device.
	 * 
	 * @return DeviceInfo for the connected device.
	 * 
	 */
	public DeviceInfo getDeviceInfo() {
		return _deviceInfo;
	}
	
	/**
	 * Returns null when the device sends nothing, when parsing throws, or when the parsed settings
	 * report invalid. A valid result is stored internally only when updateInternalState is true.
	 */
	public ISettingsManager getSettings(boolean updateInternalState) {
		// Fall back to the default device host when no address is set
		if (_connection.getAddress() == null) {
			// This replaces the whole connection, so any port set earlier gives way to 80.
			_connection = new DeviceConnection("alrarel.", 80, this);
		}
		// Ask the device for its current settings
		String xmlResponse = _connection.getSettings(null, WearableConstants.DEVICE_SETTINGS_FETCH_TIMEOUT);
		SettingsManager settings = null;
		
		if (xmlResponse != null) {
			try {
				Log.d("WearableSDK","HardwareManager::getSettings() - Settings XML:" + xmlResponse);
				
				settings = new SettingsManager(xmlResponse); // Create ISettingsManager from XML
				// Invalid settings are discarded rather than returned, so callers only test for
				// null.
				if (settings.isValid()) {
					if (updateInternalState)
						updateSettings(settings);
				} else {
					settings = null;
				}
				
			}
			catch (Exception e) {
				Log.e("WearableSDK","HardwareManager::getSettings() - Error processing settings XML: " + e.toString());
				settings = null;
			}
		}

		return settings;
	}
	
	public synchronized String doGetLicenseText() {
		return _connection.getLicenseText();
	}
	
	public synchronized HeadData getHeadInfo(String remotePath) {
		return _connection.getHeadInfo(remotePath);
	}
	
	public synchronized boolean doDelete(String url, boolean isDirectory, boolean isRelativePath, IProgressUpdate pu) {
		return doDeleteCore(url, isDirectory, isRelativePath);
	}

	private boolean doDeleteCore(String url, boolean isDirectory, boolean isRelativePath) {
		return _connection.delete(url, isDirectory, isRelativePath);
	}

	public synchronized boolean doMove(String sourceUrl, boolean isDirectory, String destinationUrl, IProgressUpdate pu) {
		return doMoveCore(sourceUrl, isDirectory, destinationUrl);
	}

	private boolean doMoveCore(String sourceUrl, boolean isDirectory, String destinationUrl) {
		return _connection.move(sourceUrl, isDirectory, destinationUrl);
	}

	/**
	 * pu hears of a full or read-only card through diskFull.
	 */
	public synchronized boolean doCopy(String sourceUrl, boolean isDirectory, String destinationUrl, IProgressUpdate pu) {
		// Unlike delete and move, the copy receives the progress callback, which is how the
		// diskFull notice reaches it.
		return _connection.copy(sourceUrl, isDirectory, destinationUrl, pu);
	}

	public synchronized boolean doCreateDirectory(String url, IProgressUpdate pu) {
		return doCreateDirectoryCore(url);
	}

	public boolean doCreateDirectoryCore(String url) {
		return _connection.createDirectory(url);
	}
	
	public ArrayList<FileEntry> doGetFileList(String url) {
		// Each listing request carries the device name, which is the stored SSID, or "" before any
		// settings are stored.
		return _connection.getFileList(getDeviceName(), url);
	}
	
	public String postSettings(Map<String,Object> settings, boolean allowRestart) {
		return _connection.postSettings(settings, allowRestart);
	}
	
	public ISettingsManager getDeviceSettings() {
		// Returns whatever settings were last stored, or null when there is no DeviceInfo yet.
		return _deviceInfo == null ? null : _deviceInfo.getDeviceSettings();
	}

	public void setDeviceSettings(ISettingsManager settings) {
		// This follows the same address-sync steps as updateSettings.
		if ( _deviceInfo == null )
			_deviceInfo = new DeviceInfo(_connection.getAddress());
		else
			_deviceInfo.setAddress(_connection.getAddress());

		_deviceInfo.setSettings(settings);
	}
	
	public DeviceTypes getDeviceModel() {
		ISettingsManager settings = getDeviceSettings();
		
		// Reports DT_Unknown until settings have been stored.
		return settings == null ? DeviceTypes.DT_Unknown : settings.getModel();
	}
	
	public String getDeviceName() {
		ISettingsManager settings = getDeviceSettings();
		
		return settings == null ? "" : settings.getSSID();
	}
	
	public synchronized boolean updateFirmware(int type, InputStream is, IProgressUpdate pu) {
		boolean ret = false;
		
		String url = null;
		// Only the two known firmware types map to an upload path. Any other type leaves url null,
		// and the method returns false without reading the stream.
		switch (type) {
		case WearableConstants.FIRMWARE_TYPE_DF2: 
			url = "/files/AIRST.DF2";
			break;
		case WearableConstants.FIRMWARE_TYPE_DF3:
			url = "/files/wfd.df3";
			break;
		default: break;
		}

		if (url != null) {
			Log.d("WearableSDK","HardwareManager::updateFirmware() - Updating firmware: " + url);
			long length = 0;
			try {
				// The upload's total length is whatever available() reports at this moment.
				length = is.available();
			} catch (IOException e) {
				Log.e("WearableSDK","DeviceConnection::putStream() - Error determining stream length " + e);
				return ret;
			}
			
			ret = _connection.putStream(is, url, 0, pu, null, length);
		}
		
		return ret;
	}
	
	public synchronized boolean updateFirmware(int type, String path, IProgressUpdate pu) {
		boolean ret = false;

		String url = null;
		switch (type) {
		case WearableConstants.FIRMWARE_TYPE_DF2: 
			url = "/files/AIRST.DF2";
			break;
		case WearableConstants.FIRMWARE_TYPE_DF3:
			url = "/files/wfd.df3";
			break;
		default: break;
		}
		
		if (url != null) {
			Log.d("WearableSDK","HardwareManager::updateFirmware() - Updating firmware: " + url);
			// Here the length comes from the file on disk, not the stream.
			File file = new File(path);
			InputStream is;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				Log.d("WearableSDK","HardwareManager::updateFirmware() - Error opening: " + path);
				return ret;
			}
			
			ret = _connection.putStream(is, url, 0, pu, null, file.length());
		}
		
		return ret;
	}
	
	public synchronized boolean updateFirmwareV2(InputStream input, IProgressUpdate pu) {
		// V2 firmware in any form goes to the settings endpoint with a firmware group query
		// instead of a file path.
		final String url = "/settings.xml";
		
		Log.d("WearableSDK","HardwareManager::updateFirmwareV2() - Updating firmware: " + url);
		long length = 0;
		try {
			length = input.available();
		} catch (IOException e) {
			Log.e("WearableSDK","DeviceConnection::putStream() - Error determining stream length " + e);
			return false;
		}
		
		return _connection.putStream(input, url, 0, pu, "?group=firmware", length);
	}
	
	public synchronized boolean updateFirmwareV2(String path, IProgressUpdate pu) {
		final String url = "/settings.xml";
		
		Log.d("WearableSDK","HardwareManager::updateFirmwareV2() - Updating firmware: " + url);
		File file = new File(path);
		InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.d("WearableSDK","HardwareManager::updateFirmwareV2() - Error opening: " + path);
			return false;
		}
		
		// A missing file returns false before any request is made.
		return _connection.putStream(is, url, 0, pu, "?group=firmware", file.length());
	}
	
	
	/**
	 * Reads the card from the SDK's current device rather than from this manager's own settings,
	 * so the result depends on which device is current. No device, no settings or no card at index
	 * 0 each yield CF_Unknown.
	 */
	private CardFormat getCurrentCardFormat() {
		IWearableSDK sdk = WearableSDK.getInstance();
		Device device = sdk.getCurrentDevice();
		if ( device == null )
			return CardFormat.CF_Unknown;
		
		ISettingsManager settings = device.getDeviceSettings();
		if ( settings == null )
			return CardFormat.CF_Unknown;
		
		CardInfo card = settings.getCard(0);
		
		return card == null ? CardFormat.CF_Unknown : card.getFormat();
	}
	
	public synchronized boolean uploadFile(String srcPath, String destPath,
			String filename, IProgressUpdate pu) {		
		
		// The path ends in exactly one appended slash. For example, destPath "/Music" with
		// filename "a.mp3" builds "/files/Music/a.mp3", before fixFileNameForFormat may change the
		// name.
		if (!destPath.endsWith("/"))
			destPath += "/";
		
		File file = new File(srcPath);
		
		// A null filename falls back to the last segment of srcPath.
		if (filename == null)
			filename = file.getName();
		
		
		// The name is adjusted for the card format of the SDK's current device.
		filename = CardInfo.fixFileNameForFormat(filename, this.getCurrentCardFormat());		
		
		final String url = "/files" + destPath + filename;
		
		return uploadFileCore(file, url, 0, pu);
	}

	public synchronized boolean uploadFile(String srcPath, String destPath,
			String filename, long offset, IProgressUpdate pu) {
		
		if (!destPath.endsWith("/"))
			destPath += "/";
		
		File file = new File(srcPath);
		
		if (filename == null)
			filename = file.getName();
		
		filename = CardInfo.fixFileNameForFormat(filename, this.getCurrentCardFormat());		
		
		final String url = "/files" + destPath + filename;
		
		// Same path building as the other overload; the offset is passed unchanged to putStream.
		return uploadFileCore(file, url, offset, pu);
	}

	private boolean uploadFileCore(File file, String url, long offset,
			IProgressUpdate pu) {
		boolean ret = false;
		InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.d("WearableSDK","HardwareManager::uploadFile() - Error opening: " + file.getName());
			return false;
		}
		
		
		// The full file length is passed whatever the offset, with the offset given separately.
		ret = _connection.putStream(is, url, offset, pu, null, file.length());
		
		return ret;
	}
	
	public synchronized boolean downloadFile(String localPath, String remotePath,
			String cachePath, long lastModified, long contentLength, IProgressUpdate pu) {
		return downloadFileCore(localPath, remotePath, cachePath, lastModified,
				contentLength, pu);
	}
	
	private boolean downloadFileCore(String localPath, String remotePath,
			String cachePath, long lastModified, long contentLength, IProgressUpdate pu) {
		return _connection.downloadFile(localPath, remotePath, cachePath, lastModified,
				contentLength, pu);
	}
	
	public Bitmap downloadImage(String remotePath, String cachePath,
			long lastModified, long contentLength, IProgressUpdate pu,
			boolean thumbnailOnly, int reqWidth, int reqHeight, ThumbnailScaleType scaleType) {
		return _connection.downloadImage(remotePath, cachePath,
				lastModified, contentLength, pu, thumbnailOnly, reqWidth, reqHeight, scaleType);
	}

	public AudioMetadataTag downloadAudioMetadata(String sourceUrl, IProgressUpdate pu, boolean thumbnailOnly, 
			int reqWidth, int reqHeight, ThumbnailScaleType scaleType) {
		// For full images the requested size is replaced by the default display's width and
		// height. Thumbnail requests keep the caller's size. The flag itself is not forwarded to
		// the connection.
		if (!thumbnailOnly) {
			WindowManager wm = (WindowManager) WearableSDK.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();					
			reqWidth = display.getWidth();
			reqHeight = display.getHeight();
		}
		return _connection.downloadAudioMetadata(sourceUrl, pu, reqWidth, reqHeight, scaleType);
	}

	public boolean willNeedSecurity() {
		boolean response = false;

		if ( _deviceInfo != null && _deviceInfo.getDeviceSettings() != null) {
			SecurityModel security = _deviceInfo.getDeviceSettings().getSecurity();
			DeviceFeatures features = _deviceInfo.getDeviceSettings().getFeatures();

			// True only when the device advertises security and its security model says the home
			// network may need a password. The answer is false whenever settings are missing.
			if ( features.hasSecurity() && security.homeNetworkMayRequirePassword()) {
				response = true;
			}
		}

		return response;
	}

	public String getPassword() {

		String response = "";

		if ( _deviceInfo == null) {
			response = "";
		} else if ( _deviceInfo.getDeviceSettings() == null ) {
			response = "";
		} else {
			SecurityModel security = _deviceInfo.getDeviceSettings().getSecurity();
			String ssid = _deviceInfo.getDeviceSettings().getSSID();
			String serialNumber = _deviceInfo.getDeviceSettings().getMACAddress();
			// The password comes from the security model, using the stored SSID and MAC address.
			// It is an empty string when no settings exist.
			response = security.homeNetworkSecurityPasswordForDevice(ssid, serialNumber);
		}

		return response;
	}

	public void securityFailed() {
		// nothing to do if we fail
	}
}
