/*
 * Read-only view of a device's settings: connection modes, model, network identity, firmware
 * versions, battery, security, memory cards, bitrate thresholds, connected clients, stored error,
 * timeout and WiFi channel.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.BatterySettings;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.data.HomeNetworkStatus;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.StoredError;

public interface ISettingsManager
{
	/**
	 * Callers can test this before relying on the other getters.
	 */
	boolean isValid();
	

	boolean getAPMode();
	
	boolean getHomeNetworkMode();
	
	DeviceFeatures getFeatures();
	
	DeviceTypes getModel();
	
	String getModelName();
	
	String getSSID();
	
	String getHost();
	
	String getMACAddress();
	
	String getVersionName();
	String getExpectedAppVersion();
	
	boolean getUSBMode();
	
	BatterySettings getBattery();
	
	SecurityModel getSecurity();
	
	/**
	 * Works together with getNumberOfCards, which gives how many cards there are to query.
	 */
	CardInfo getCard(int cardNumber);
	
	int getNumberOfCards();
	
	long getVideoBitrateWarn();
	
	long getVideoBitrateError();
	
	int getConnectedClients();
	
	HomeNetworkStatus getHomeNetworkStatus();
	
	StoredError getLastError();
	
	int getVersionCode();
	
	int getPendingBuildCode();
	
	int getTimeout();
	
	int getWiFiChannel();

};
