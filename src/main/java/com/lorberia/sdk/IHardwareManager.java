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
	 * Kept separate from getSettings, which can take a cache choice or an address.
	 */
	public abstract void setDeviceSettings(ISettingsManager settings);

	public abstract ISettingsManager getSettings();

	/**
	 * useCache picks between stored settings and a fresh read.
	 */
	public abstract ISettingsManager getSettings(boolean useCache);

	/**
	 * This overload takes an address and returns plain text instead of an ISettingsManager.
	 */
	public abstract String getSettings(String address);


	// SmartDevice info

	public abstract DeviceTypes getDeviceModel();
	public abstract String getDeviceName();

	// Low level connection

	public abstract void setAddress(String address);
	public abstract void setPort(int port);
	public abstract String doGetLicenseText();

	// File operations

	public abstract boolean doDelete(String path, boolean isDirectory, boolean ignoreError,
		IProgressUpdate progress);

	public abstract boolean doCreateDirectory(String path, IProgressUpdate progress);

	public abstract boolean doMove(String source, boolean isDirectory, String target,
		IProgressUpdate progress);

	public abstract boolean doCopy(String source, boolean isDirectory, String target,
		IProgressUpdate progress);

	// File transfer

	public abstract boolean downloadFile(String address, String folderPath, String fileName,
		long fileOffset, long cancelToken, IProgressUpdate progress);
	/**
	 * Setting useLiveView makes the liveView width, height and scale type apply to the returned
	 * Bitmap. cancelToken identifies the transfer to cancel.
	 */
	public abstract Bitmap downloadImage(String address, String path, long fileSize, long cancelToken,
		IProgressUpdate progress, boolean useLiveView, int liveViewWidth, int liveViewHeight,
		ThumbnailScaleType liveViewScaleType);
	/**
	 * Album art uses the same liveView size and scale type parameters as downloadImage.
	 */
	public abstract AudioMetadataTag downloadAudioMetadata(String address, IProgressUpdate progress,
		boolean wantAlbumArtLiveView, int liveViewWidth, int liveViewHeight,
		ThumbnailScaleType liveViewScaleType);

	public abstract boolean uploadFile(String name, String folderPath, String urlDest,
		long cancelToken, IProgressUpdate progress);
	/**
	 * Same as the overload above, but with no cancelToken.
	 */
	public abstract boolean uploadFile(String name, String folderPath, String urlDest,
		IProgressUpdate progress);

	/**
	 * Sends the settings map with a test flag and returns the response as text.
	 */
	public abstract String postSettings(Map<String, Object> settings, boolean test);

	// Firmware update

	public abstract boolean updateFirmware(int partition, String firmwarePath, IProgressUpdate progress);
	/**
	 * Takes the firmware as an already open stream instead of a file path. partition selects the
	 * target.
	 */
	public abstract boolean updateFirmware(int partition, InputStream stream, IProgressUpdate progress);
	public abstract boolean updateFirmwareV2(String firmwarePath, IProgressUpdate progress);
	/**
	 * The V2 variants take no partition argument.
	 */
	public abstract boolean updateFirmwareV2(InputStream stream, IProgressUpdate progress);

	/**
	 * route names the request. The response comes back as HeadData.
	 */
	public abstract HeadData getHeadInfo(String route);


};
