package com.lorberia.sdk;

import android.graphics.Bitmap;

import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.HeadData;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public interface IHardwareManager
{
	// Directory listing

	public abstract ArrayList<FileEntry> doGetFileList(String path);

	// Settings

	public abstract ISettingsManager getDeviceSettings();
	/**
	 * Kept separate from getSettings, which can take an update-state flag or a query string.
	 */
	public abstract void setDeviceSettings(ISettingsManager settings);

	public abstract ISettingsManager getSettings();

	/**
	 * Always reads fresh settings; updateInternalState also stores them when they are valid.
	 */
	public abstract ISettingsManager getSettings(boolean updateInternalState);

	/**
	 * This overload takes parameters, a query string appended to the settings URL, and returns
	 * plain text instead of an ISettingsManager.
	 */
	public abstract String getSettings(String parameters);


	// SmartDevice info

	public abstract DeviceTypes getDeviceModel();
	public abstract String getDeviceName();

	// Low level connection

	public abstract void setAddress(String address);
	public abstract void setPort(int port);
	public abstract String doGetLicenseText();

	// File operations

	public abstract boolean doDelete(String path, boolean isDirectory, boolean isRelativePath,
		IProgressUpdate progress);

	public abstract boolean doCreateDirectory(String path, IProgressUpdate progress);

	public abstract boolean doMove(String source, boolean isDirectory, String target,
		IProgressUpdate progress);

	public abstract boolean doCopy(String source, boolean isDirectory, String target,
		IProgressUpdate progress);

	// File transfer

	public abstract boolean downloadFile(String localPath, String remotePath, String cachePath,
		long lastModified, long contentLength, IProgressUpdate progress);
	/**
	 * Setting thumbnailOnly makes reqWidth, reqHeight and scaleType apply to the returned
	 * Bitmap. contentLength is the size of the remote file.
	 */
	public abstract Bitmap downloadImage(String remotePath, String cachePath, long lastModified, long contentLength,
		IProgressUpdate progress, boolean thumbnailOnly, int reqWidth, int reqHeight,
		ThumbnailScaleType scaleType);
	/**
	 * Album art uses the same thumbnailOnly, reqWidth, reqHeight and scaleType parameters as downloadImage.
	 */
	public abstract AudioMetadataTag downloadAudioMetadata(String sourceUrl, IProgressUpdate progress,
		boolean thumbnailOnly, int reqWidth, int reqHeight,
		ThumbnailScaleType scaleType);

	public abstract boolean uploadFile(String srcPath, String destPath, String filename,
		long offset, IProgressUpdate progress);
	/**
	 * Same as the overload above, but with no offset.
	 */
	public abstract boolean uploadFile(String srcPath, String destPath, String filename,
		IProgressUpdate progress);

	/**
	 * Sends the settings map with an allowRestart flag and returns the response as text.
	 */
	public abstract String postSettings(Map<String, Object> settings, boolean allowRestart);

	// Firmware update

	public abstract boolean updateFirmware(int type, String firmwarePath, IProgressUpdate progress);
	/**
	 * Takes the firmware as an already open stream instead of a file path. type selects the
	 * firmware file (FIRMWARE_TYPE_DF2 or FIRMWARE_TYPE_DF3).
	 */
	public abstract boolean updateFirmware(int type, InputStream stream, IProgressUpdate progress);
	public abstract boolean updateFirmwareV2(String firmwarePath, IProgressUpdate progress);
	/**
	 * The V2 variants take no type argument.
	 */
	public abstract boolean updateFirmwareV2(InputStream stream, IProgressUpdate progress);

	/**
	 * remotePath names the file under /files. The response comes back as HeadData.
	 */
	public abstract HeadData getHeadInfo(String remotePath);


};
