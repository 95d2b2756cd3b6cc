/*
 * Top-level SDK entry point. init and terminate bracket its lifetime, and lowMemory handles memory
 * pressure. It gives access to shared caches, connectivity, the local file manager and the current
 * device. It also holds localized strings, firmware-update options and the handler for killed
 * access-point connections.
 */
package com.lorberia.sdk;

import android.app.Application;

import com.lorberia.sdk.data.BlobCache;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.LocalizedStrings;
import com.lorberia.sdk.impl.ConnectivityProxy;

public interface IWearableSDK
{
	void init(android.app.Application app, int nAPILevel);
	void terminate();
	void lowMemory();

	boolean hasInternetConnection();
	Application getApplication();
	BlobCache getBlobCache();
	ImageCache getImageCache();
	ConnectivityProxy getConnectivityProxy();
	
	ILocalFileManager getLocalFileManager();
	
	Device getCurrentDevice();
	void setCurrentDevice(Device device);
	
	void setLocalizedString(LocalizedStrings which, String localized);
	String localizedString(LocalizedStrings which);
	
	void setReportFirmwareErrors(boolean reportFirmwareErrors);
	boolean reportFirmwareErrors();
	
	boolean automaticallyUpdateFirmware();
	void setAutomaticallyUpdateFirmware(boolean updateFirmware);
	
	void setConnectionKilledHandler(com.lorberia.sdk.IAPConnectionKilledHandler handler);

};
