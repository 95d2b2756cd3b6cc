/*
 * Models one wearable device that may be reachable over a home network, over its own access point,
 * or both, and routes address, MAC, name and settings lookups to whichever of the two records
 * applies. connect() builds a HardwareManager for the chosen route and either uses cached
 * home-network settings or fetches them with a SettingsTask. It then registers the device with
 * WearableSDK and schedules a firmware check. Integer life and wait counters let a discovery loop
 * age out devices and routes. A main-looper Handler drives the delayed firmware check and the
 * periodic state-monitoring timer, and most fields round-trip through a Parcel in a fixed order.
 */
package com.lorberia.sdk.data;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.HardwareManager;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IDeviceMonitorHandler;
import com.lorberia.sdk.settings.ISettingsRefreshHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class Device implements Parcelable {
	private HomeNetworkDevice _homeNetworkItem;
	private APModeDevice _apModeItem;
	private boolean _viaHomeNetwork;
	/**
	 * Overall life of the device; reduceLife counts it down and isDead reports true once it
	 * reaches zero. setLongLife raises it to 64.
	 */
	private volatile int _lifeCount;
	private volatile int _homeNetworkLife;
	private volatile int _apModeLife;
	/**
	 * Countdown of discovery rounds to keep waiting for a home-network record; nonzero means still
	 * waiting.
	 */
	private volatile int _homeNetworkWaitCount;
	private volatile HardwareManager _hardwareManager;
	private AutoBackupManager _autoBackupMgr;
	/**
	 * Stays null until the background thread in getAPModeAddress resolves it; clearAPModeItem
	 * resets it to null.
	 */
	private String _apModeIPAddress;
	/**
	 * Set to true as soon as the resolution thread starts, whether or not the lookup later
	 * succeeds.
	 */
	private volatile boolean _fetchedApModeSettings;
	private volatile boolean _revertWiFiOnDisconnect;
	private volatile boolean _enableAutoRestart;
	private volatile boolean _didPauseBackup;
	
	private IDeviceMonitorHandler _deviceMonitorHandler;
	/**
	 * Bound to the main looper, so the delayed firmware check and the monitoring runnable both run
	 * on the UI thread.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _deviceTimerIntervalWasFast;
	/**
	 * Posted by beginDeviceMonitoring and startDeviceStateChangedTimer; removeCallbacks only
	 * cancels it because the same instance is passed each time.
	 */
	private Runnable _deviceTimerRunnable;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match readFromParcel exactly, since a Parcel is read back strictly
		// by position.
		dest.writeParcelable(_apModeItem, flags);
		dest.writeParcelable(_homeNetworkItem, flags);
		dest.writeInt(_viaHomeNetwork ? 1 : 0);
		dest.writeInt(_fetchedApModeSettings ? 1 : 0);
		dest.writeInt(_lifeCount);
		dest.writeInt(_homeNetworkLife);
		dest.writeInt(_apModeLife);
		dest.writeInt(_homeNetworkWaitCount);
		dest.writeString(_apModeIPAddress);
		dest.writeInt(_revertWiFiOnDisconnect ? 1 : 0);
		dest.writeInt(_enableAutoRestart ? 1 : 0);
		// A presence flag is written ahead of the manager so readFromParcel can rebuild one if the
		// manager itself reads back as null.
		dest.writeInt(_hardwareManager != null ? 1 : 0);
		dest.writeParcelable(_hardwareManager, flags);
		dest.writeParcelable(_autoBackupMgr, flags);
		dest.writeInt(_didPauseBackup ? 1 : 0);
	}
    
	private void readFromParcel(Parcel in) {
		_apModeItem = in.readParcelable(APModeDevice.class.getClassLoader());
		_homeNetworkItem = in.readParcelable(HomeNetworkDevice.class.getClassLoader());
		_viaHomeNetwork = in.readInt() == 1;
		_fetchedApModeSettings = in.readInt() == 1;
		_lifeCount = in.readInt();
		_homeNetworkLife = in.readInt();
		_apModeLife = in.readInt();
		_homeNetworkWaitCount = in.readInt();
		_apModeIPAddress = in.readString();
		_revertWiFiOnDisconnect = in.readInt() == 1;
		_enableAutoRestart = in.readInt() == 1;
		boolean hardwareManager = in.readInt() == 1;
		
	    // This read happens after the items, route flag and AP address are restored, because
	    // getAddress() and getPort() on the next lines depend on them.
	    _hardwareManager = in.readParcelable(HardwareManager.class.getClassLoader());
	    if (hardwareManager && _hardwareManager == null)
	    {
	    	_hardwareManager = new HardwareManager(getAddress(), getPort());
	    }
	    _autoBackupMgr = in.readParcelable(AutoBackupManager.class.getClassLoader());
	    _didPauseBackup = in.readInt() == 1;
	}
	
	private boolean shouldPostRestart()
	{
		ISettingsManager settings = getDeviceSettings();
		// Auto-restart needs all three: known settings, a firmware feature for settings restart,
		// and the flag set by setSettingsAutoRestart.
		return settings != null && settings.getFeatures().hasSettingsRestart() && _enableAutoRestart;
	}
	
	public void setSettingsAutoRestart(boolean autoRestart)
	{
		_enableAutoRestart = autoRestart;
	}
	
	public void setRevertWiFiOnDisconnect()
	{
		_revertWiFiOnDisconnect = true;
	}
	
	public boolean isWMDDevice()
	{
		ISettingsManager settings = getDeviceSettings();
		return settings != null && settings.getModel() == DeviceTypes.DT_WMD_V2;
	}
	
	public boolean isWFDDevice()
	{
		// When settings are known the model decides; without them it falls back to the MAC checks,
		// and only if a MAC can be obtained.
		ISettingsManager settings = getDeviceSettings();
		if (settings != null) {
			switch (settings.getModel()) {
				case DT_WFD_V2: case DT_WFD_128K: case DT_WFD_256K:
					return true;
			
				default:
					return false;
			}
		}
		else if(canGetMAC() && ( SettingsManager.isA02S(getMAC()) || SettingsManager.isA03S(getMAC())))
		{
			return true;
		}
		
		return false;
	}

	public boolean isWFDV1Device()
	{
		ISettingsManager settings = getDeviceSettings();
		if (settings != null) {
			switch (settings.getModel()) {
				case DT_WFD_128K: case DT_WFD_256K:
					return true;
			
				default:
					return false;
			}
		}
		else if(canGetMAC())
		{
			if ( SettingsManager.isA02S(getMAC())) {
				return  true;
			}
				
		}
		
		return false;
		
	}
	
	public boolean isWFDV2Device()
	{
		ISettingsManager settings = getDeviceSettings();
		if (settings != null) {
			switch (settings.getModel()) {
				case DT_WFD_V2:
					return true;
			
				default:
					return false;
			}
		}
		else if(canGetMAC())
		{
			if ( SettingsManager.isA03S(getMAC())) {
				return true;
			}
				
		}
		
		return false;
	}
	

	
	public HomeNetworkDevice getHomeNetworkDevice()
	{
		return _homeNetworkItem;
	}
	
	public APModeDevice getAPModeDevice()
	{
		return _apModeItem;
	}
	
	public void clearHomeNetworkItem()
	{
		_homeNetworkItem = null;
		_homeNetworkLife = 0;
	}
	
	public void clearAPModeItem()
	{
		_apModeItem = null;
		_apModeLife = 0;
		_apModeIPAddress = null;
		_fetchedApModeSettings = false;
	}
	
	public boolean hasFetchedApModeSettings()
	{
		return _fetchedApModeSettings;
	}
	
	public void clearFetchedApModeSettings()
	{
		_fetchedApModeSettings = false;
	}
	
	public int getHomeNetworkLife()
	{
		return _homeNetworkLife;
	}
	
	public void addHomeNetworkDevice(HomeNetworkDevice device, int life)
	{
		if (device == null)
			throw new IllegalArgumentException("homeNetworkItem");
		
		_homeNetworkItem = device;
		_homeNetworkWaitCount = 0;
		_homeNetworkLife = life;
	}
	
	public void addApModeDevice(APModeDevice apModeItem, boolean wait)
	{
		if (apModeItem == null)
			throw new IllegalArgumentException("directLinkItem");
		
		// The wait count is set only when the first AP record arrives. For example, wait=true and
		// no home record gives 8 rounds; an existing home record gives 0.
		if (_apModeItem == null)
			_homeNetworkWaitCount = _homeNetworkItem != null ? 0 : wait ? 8 : 0;
		
		_apModeItem = apModeItem;
	}
	
	public boolean isConnectedViaHomeNetwork()
	{
		return _viaHomeNetwork;
	}
	
	public void connect(boolean viaHomeNetwork, final IDeviceConnectionCompleteHandler completionHandler)
	{
		_viaHomeNetwork = viaHomeNetwork;
		// The route flag must be set on the line above first, because getAddress() picks the home
		// or AP address from it.
		_hardwareManager = new HardwareManager(getAddress(), getPort());
		if (_viaHomeNetwork)
		{
			// Assumes a home-network record was added before connecting via the home network,
			// since its settings are read directly. If they are null, control falls through to the
			// SettingsTask below.
			ISettingsManager settings = _homeNetworkItem.getSettings();
			if (settings != null)
			{
				_hardwareManager.updateSettings(settings);
				
				WearableSDK.getInstance().setCurrentDevice(this);
				_autoBackupMgr = new AutoBackupManager();
				completionHandler.connectionSuccess();
				
				// Waits 3000 ms on the main looper and checks the SDK setting at run time, not at
				// connect time.
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (WearableSDK.getInstance().automaticallyUpdateFirmware())
						{
							automaticallyUpdateFirmware(null);
						}
					}
				}, 3000);
				
				return;
			}
		}
		else
		{
			// Starts resolving the AP address on a background thread. The task below reads
			// getAddress() right away and may get the host name rather than a resolved IP.
			getAPModeAddress(WearableSDK.getInstance().getConnectivityProxy());
		}
		
		// Reached in AP mode and when home-network settings are not cached. Success registers the
		// device and creates a fresh AutoBackupManager; failure clears the SDK's current device.
		SettingsTask task = new SettingsTask(getAddress(), getPort(), true, new ISettingsTaskHandler() {
			@Override
			public void settingsSuccessful(ISettingsManager settings) {
				WearableSDK.getInstance().setCurrentDevice(Device.this);
				_autoBackupMgr = new AutoBackupManager();
				
				completionHandler.connectionSuccess();
				
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (WearableSDK.getInstance().automaticallyUpdateFirmware())
						{
							automaticallyUpdateFirmware(null);
						}
					}
				}, 3000);
			}
			
			@Override
			public void settingsFailed() {
				WearableSDK.getInstance().setCurrentDevice(null);
				completionHandler.connectionFailed();
			}
			
		});
		task.execute(this);
	}
	
	public void disconnect()
	{
		_viaHomeNetwork = false;
		// Dropping the manager makes getDeviceSettings fall back to the home record's cached
		// settings.
		_hardwareManager = null;
		// Backup is stopped and its handlers removed before the reference is dropped, so no
		// completion callback refers to a stale manager.
		if (_autoBackupMgr != null) {
			_autoBackupMgr.stopBackup(null);
			_autoBackupMgr.removeAllCompletionHandlers();
			_autoBackupMgr = null;
		}
		
		endDeviceMonitoring();
		
		// WiFi is reverted only when setRevertWiFiOnDisconnect was called and the phone is still
		// joined to this device's network, matched by MAC.
		if (_revertWiFiOnDisconnect && WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
			WearableSDK.getInstance().getConnectivityProxy().revertWifi();
		}
	}
	
	public String getName()
	{
		// The home record's name wins over the AP record's; with neither, the result is an empty
		// string.
		return (_homeNetworkItem != null) ? _homeNetworkItem.getName() : (_apModeItem != null) ? _apModeItem.getName() : "";
	}
	
	private void setName(String name)
	{
		if (_homeNetworkItem != null)
			_homeNetworkItem.setName(name);
		
		if (_apModeItem != null)
			_apModeItem.setName(name);
	}
	
	public String getHomeAddress()
	{
		return (_homeNetworkItem != null) ? _homeNetworkItem.getAddress() : "";
	}
	
	public String getAddress()
	{
		// The home address is used only while connected via the home network. In AP mode an
		// unresolved IP triggers background resolution, and the fixed host name is returned in the
		// meantime.
		if (_homeNetworkItem != null && _viaHomeNetwork)
		{
			return _homeNetworkItem.getAddress();
		}
		else if (_apModeItem != null)
		{
			if (_apModeIPAddress != null)
			{
				return _apModeIPAddress;
			}
			else
			{
				getAPModeAddress(WearableSDK.getInstance().getConnectivityProxy());
				return "alrarel.";
			}
		}
		
		return "";
	}
	
	public int getPort()
	{
		// Falls back to port 80 whenever there is no home record, including in AP mode.
		return (_homeNetworkItem != null) ? _homeNetworkItem.getPort() : 80;
	}
	
	public void getAPModeAddress(final ConnectivityProxy proxy)
	{
		// Resolution runs at most once while the IP is unknown. clearAPModeItem resets it so a
		// later call starts again.
		if (proxy != null && _apModeIPAddress == null)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					_fetchedApModeSettings = true;
					// The name lookup and the settings fetch happen only while the phone is joined
					// to this device's access point.
					if (proxy.isConnectedToDevice(getMAC()))
					{
						try {
							InetAddress address = InetAddress.getByName("alrarel.");
							if (address != null)
								_apModeIPAddress = address.getHostAddress();
						} catch (UnknownHostException e) { }
						
						// Reads the shared field once into a local, so a concurrent disconnect
						// nulling it cannot cause the null check and the use to see different
						// objects.
						HardwareManager manager = _hardwareManager;
						if (manager == null)
							_hardwareManager = manager = new HardwareManager(getAddress(), getPort());
						
						if (manager.getDeviceSettings() == null)
							manager.getSettings();
					}
				}
				
			}).start();
		}
	}
	
	public boolean canGetMAC()
	{
		// An AP record is treated as always having a MAC; a home record is asked, and with neither
		// the answer is false.
		return (_apModeItem != null) ? true : (_homeNetworkItem != null) ? _homeNetworkItem.hasMAC() : false;
	}
	
	public String getMAC()
	{
		return (_apModeItem != null) ? _apModeItem.getMAC() : (_homeNetworkItem != null) ? _homeNetworkItem.getMAC() : "";
	}
	
	public boolean isAPSecure()
	{
		return (_apModeItem != null) ? _apModeItem.needsPassword() : false;
	}
	
	public boolean hasCachedPasswordForAPMode()
	{
		return (_apModeItem != null) ? _apModeItem.hasSavedWiFiPassword() : false;
	}
	
	public void saveCachedPasswordForAPMode(String password)
	{
		if (_apModeItem != null)
		{
			_apModeItem.saveWiFiPassword(password);
		}
	}
	
	public boolean isConnected()
	{
		// Being connected via the home network is enough; otherwise the connectivity proxy is
		// asked whether it is joined to the AP MAC.
		return isConnectedViaHomeNetwork() ? true : (_apModeItem != null) ? WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(_apModeItem.getMAC()) : false;

	}
	
	public IHardwareManager getHardwareManager()
	{
		// Created lazily from the current address and port, so the result depends on the route and
		// resolution state at the time of the call.
		if (_hardwareManager == null)
			_hardwareManager = new HardwareManager(getAddress(), getPort());
		
		return _hardwareManager;
	}
	
	public ISettingsManager getDeviceSettings()
	{
		// The manager's live settings are preferred; the home record's cached settings are the
		// fallback, and null means neither is known.
		ISettingsManager settings = null;
		if (_hardwareManager != null)
			settings = _hardwareManager.getDeviceSettings();
		
		if (settings != null)
			return settings;
		
		return (_homeNetworkItem != null) ? _homeNetworkItem.getSettings() : null;
	}
	
	public long getFreeSpace()
	{
		// Returns -1 when settings or cards are unknown. Only card 0 is consulted.
		long bytesFree = -1;
		if (_hardwareManager != null && _hardwareManager.getDeviceSettings() != null
				&& _hardwareManager.getDeviceSettings().getNumberOfCards() != 0)
		{
			CardInfo cx = _hardwareManager.getDeviceSettings().getCard(0);
			if (cx != null)
				bytesFree = cx.getFree();
		}
		
		return bytesFree;
	}
	
	public boolean isHomeNetworkSupported()
	{
		return _homeNetworkItem != null;
	}
	
	public boolean isApModeSupported()
	{
		return _apModeItem != null;
	}
	
	public String getHost()
	{
		String host = "";
		if (_homeNetworkItem != null)
		{
			host = _homeNetworkItem.getAddress();
		}
		else if (_apModeItem != null)
		{
			host = getIPAddress(true);
			if (host == null) {
				host = "172.25.62.1";
			} else {
				int positionOfDot = host.lastIndexOf('.');
				if (positionOfDot != -1) {
					host = host.substring(0, positionOfDot);
					host += ".1";
				}
			}
		}
		
		return host;
	}
	
	/**
	 * Get IP address from first non-localhost interface
	 * @param useIPv4  true=return ipv4, false=return ipv6
	 * @return  address or null
	 */
	private String getIPAddress(boolean useIPv4)
	{
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				List<InetAddress> addresses = Collections.list(intf.getInetAddresses());
				for (InetAddress address : addresses)
				{
					if (!address.isLoopbackAddress())
					{
						// Uppercased so IPv6 hex digits compare consistently. IPv4 text is
						// unaffected.
						String sAddr = address.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (useIPv4)
						{
							if (isIPv4)
								return sAddr;
						}
						else
						{
							if (!isIPv4)
							{
								int delim = sAddr.indexOf('%'); // drop IPv6 zone index suffix
								if (delim >= 0)
									sAddr = sAddr.substring(0, delim);
								return sAddr;
							}
						}
					}
				}
			}
		}
		catch (Exception ignore) { } // eat exceptions
		return null;
	}

	public int getLevel()
	{
		return (_apModeItem != null) ? _apModeItem.getLevel() : 0;
	}
	
	public WiFiSecurityModel getSecurityType() {
		return (_apModeItem != null) ? _apModeItem.getSecurityModel() : WiFiSecurityModel.WFS_None;
	}

	public boolean isDead()
	{
		return _lifeCount == 0;
	}
	
	public boolean isWaitingForHomeNetwork()
	{
		return _homeNetworkWaitCount != 0;
	}
	
	public boolean reduceHomeNetworkWait()
	{
		if (isWaitingForHomeNetwork())
		{
			--_homeNetworkWaitCount;
			// Returns true only on the call that brings the count to zero. For example, starting
			// from 8 the eighth call returns true, and later calls return false.
			return _homeNetworkWaitCount == 0;
		}
		
		return false;
	}
	
	public void reduceLife()
	{
		// Stops at zero, so isDead stays true and the counter never goes negative.
		if (!isDead())
			--_lifeCount;
	}
	
	public boolean isHomeNetworkDead()
	{
		return _homeNetworkLife == 0;
	}
	
	public boolean isApModeDead()
	{
		return _apModeLife == 0;
	}
	
	public void reduceHomeNetworkLife()
	{
		// This function does nothing when the device is connected or dead
		if (!isConnectedViaHomeNetwork() && !isHomeNetworkDead())
			--_homeNetworkLife;
	}
	
	public void reduceApModeLife()
	{
		// This function does nothing when the device is connected or dead
		if (!isConnected() && !isApModeDead())
			--_apModeLife;
	}
	
	public void renewHomeNetworkLife()
	{
		// Renewal sets 16 rounds; setLongLife below uses 64 and only touches the routes whose
		// records exist.
		_homeNetworkLife = 16;
	}
	
	public void renewApModeLife()
	{
		_apModeLife = 16;
	}
	
	public void setLongLife()
	{
		if (_apModeItem != null)
			_apModeLife = 64;
		
		if (_homeNetworkItem != null)
			_homeNetworkLife = 64;
		
		_lifeCount = 64;
	}
	
	public void refreshDeviceSettings(final ISettingsRefreshHandler handler)
	{
		Log.d("WearableSDK", "Device::refreshDeviceSettings() - Starting settings refresh");
		SettingsTask task = new SettingsTask(getAddress(), getPort(), true, new ISettingsTaskHandler() {
			@Override
			public void settingsSuccessful(ISettingsManager settings) {
				// A successful task with null settings is only logged, and the handler is not
				// called in that case.
				if (settings != null)
				{
					Log.d("WearableSDK", "Device::refreshDeviceSettings() - Settings refreshed");
					if (handler != null)
						handler.settingsRefreshed(Device.this, settings);
				}
				else
				{
					Log.d("WearableSDK", "Device::refreshDeviceSettings() - Null settings returned during settings refresh");
				}
			}
			
			@Override
			public void settingsFailed() {
				Log.d("WearableSDK", "Device::refreshDeviceSettings() - Settings refresh failed");
				if (handler != null)
					handler.settingsRefreshError(Device.this, ISettingsRefreshHandler.SettingsRefreshErrors.ERR_SR_ConnectionError);
			}
		});
		task.execute(this);
	}
	
	public void beginDeviceMonitoring(IDeviceMonitorHandler deviceMonitorHandler)
	{
		if (deviceMonitorHandler == null)
			return;
		
		ISettingsManager settings = getDeviceSettings();
		// Without settings, the handler immediately gets a null state and no timer is started.
		if (settings == null)
		{
			deviceMonitorHandler.deviceStateChanged(this, null);
			return;
		}

		// Any previous monitoring is ended first, so only one handler and one pending timer are
		// active.
		if (isMonitoringDevice())
			endDeviceMonitoring();
		
		_deviceMonitorHandler = deviceMonitorHandler;
		_deviceTimerIntervalWasFast = false;
		Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Starting device state change timer");
		_handler.post(_deviceTimerRunnable);
	}
	
	private void startDeviceStateChangedTimer(boolean retryImmediately)
	{
		try {
			// Removing pending posts first ensures only one timer callback is queued at a time.
			_handler.removeCallbacks(_deviceTimerRunnable);
		} catch (Exception e) {
		} catch (Error e) {
		}
		
		// Retry uses 3 s; otherwise USB mode polls every 7 s and normal mode every 15 s.
		if (retryImmediately)
		{
			_handler.postDelayed(_deviceTimerRunnable, 3 * 1000);
		}
		else
		{
			ISettingsManager settings = getDeviceSettings();
			if (settings != null && settings.getUSBMode())
			{
				_handler.postDelayed(_deviceTimerRunnable, 7 * 1000);
			}
			else
			{
				_handler.postDelayed(_deviceTimerRunnable, 15 * 1000);
			}
		}
	}
	
	private boolean didBatteryStateChange(ISettingsManager newSettings)
	{
		if (newSettings == null)
			return false;
		
		// An unknown or missing new battery state never counts as a change.
		if (newSettings.getBattery() == null || newSettings.getBattery().getBatteryState() == BatteryState.BS_Unknown)
			return false;
		
		ISettingsManager oldSettings = getDeviceSettings();
		if (oldSettings != null && oldSettings.getBattery() != null)
		{
			// The backup manager is told the new battery state whenever old battery data exists,
			// even when nothing changed.
			if (_autoBackupMgr != null)
				_autoBackupMgr.updateBatteryState(newSettings.getBattery().getBatteryState());
			
			// A change in either the state or the voltage counts. For example, equal states with
			// voltages 3.9 and 3.8 return true.
			return (oldSettings.getBattery().getBatteryState() != newSettings.getBattery().getBatteryState()) ||
					(oldSettings.getBattery().getVoltage() != newSettings.getBattery().getVoltage());
		}
		
		return false;
	}
	
	private void applyNewBatteryState(ISettingsManager newSettings)
	{
		// Casts to the concrete SettingsManager because setBattery is called on it. The battery
		// object from the new settings is assigned directly.
		SettingsManager settings = (SettingsManager)getDeviceSettings();
		if (settings != null && newSettings != null)
		{
			settings.setBattery(newSettings.getBattery());
		}
	}
	
	public boolean isMonitoringDevice()
	{
		return _deviceMonitorHandler != null;
	}
	
	public void endDeviceMonitoring()
	{
		if (isMonitoringDevice())
		{
			Log.d("WearableSDK", "Device::endDeviceMonitoring() - Stopped checking for device state changes");
			// Clearing the handler reference makes isMonitoringDevice false, so a second call does
			// nothing.
			_handler.removeCallbacks(_deviceTimerRunnable);
			_deviceMonitorHandler = null;
		}
	}
	
	
}
