/*
 * Models one discovered device that may be reachable through an AP-mode item, a home-network item,
 * or both, and carries the SDK's operations against it: connecting, state monitoring, power-save,
 * AP, channel, security and SSID changes, home-network scan, list, add, remove and connect
 * requests, and firmware updates. Requests go out as asynchronous settings tasks addressed by
 * getAddress() and getPort(). Their callbacks compare the device's exact XML status replies to
 * pick success, retry or error before calling the caller's handler. The three polling loops (state
 * monitoring, home-network scan, home-network connection) are Runnables on a Handler bound to the
 * creating thread's Looper; they reschedule themselves until removeCallbacks or a cleared handler
 * field stops them. Most operations read cached settings through getDeviceSettings() and refuse to
 * run while none exist, and the life and wait counters let a discovery loop age out paths it no
 * longer sees.
 */
package com.lorberia.sdk.data;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IAutomaticFirmwareUpdateHandler;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.PBKDF2.PBKDF2;
import com.lorberia.sdk.R;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.HardwareManager;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IAPChangedHandler;
import com.lorberia.sdk.settings.IAPChangedHandler.APChangedErrors;
import com.lorberia.sdk.settings.IDeviceMonitorHandler;
import com.lorberia.sdk.settings.IHomeNetworkAddHandler;
import com.lorberia.sdk.settings.IHomeNetworkChangedHandler;
import com.lorberia.sdk.settings.IHomeNetworkChangedHandler.HomeNetworkChangedErrors;
import com.lorberia.sdk.settings.IHomeNetworkConnectHandler;
import com.lorberia.sdk.settings.IHomeNetworkListHandler;
import com.lorberia.sdk.settings.IHomeNetworkRemoveHandler;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler.HomeNetworkScanErrors;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler.PowerSaveTimerChangedErrors;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler.PowerSaveTimerValidationResults;
import com.lorberia.sdk.settings.ISSIDChangedHandler;
import com.lorberia.sdk.settings.ISSIDChangedHandler.SSIDChangedErrors;
import com.lorberia.sdk.settings.ISSIDChangedHandler.SSIDValidationResults;
import com.lorberia.sdk.settings.ISecurityChangedHandler;
import com.lorberia.sdk.settings.ISecurityChangedHandler.SecurityPasswordValidationResults;
import com.lorberia.sdk.settings.ISettingsRefreshHandler;
import com.lorberia.sdk.settings.IWiFiChannelChangedHandler;
import com.lorberia.sdk.settings.IWiFiChannelChangedHandler.WiFiChannelChangedErrors;
import com.lorberia.sdk.settings.IWiFiChannelChangedHandler.WiFiChannelValidationResults;
import com.lorberia.sdk.tasks.FirmwareUpdateTask;
import com.lorberia.sdk.tasks.GetSettingsTask;
import com.lorberia.sdk.tasks.IFirmwareTaskHandler;
import com.lorberia.sdk.tasks.IGetSettingsTaskHandler;
import com.lorberia.sdk.tasks.IPostSettingsTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.PostSettingsTask;
import com.lorberia.sdk.tasks.SettingsTask;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.conn.util.InetAddressUtils;

/**
 * Instances move between components as a Parcelable, and only the fields written in writeToParcel
 * survive that trip. The monitor, scan and connect handlers and any pending polls are not carried
 * across, so a rebuilt instance starts with none of them active.
 */
public class Device implements Parcelable {
	/**
	 * Target build number for DT_WFD_128K devices. hasFirmwareUpdate offers the bundled image when
	 * the current build is below it: a device reporting build 1100 gives 1100 < 1105, so an update
	 * is offered.
	 */
	private static int WFD_128K_FW = 1105;
	/**
	 * Label returned as plain text by firmwareUpdateVersion for DT_WFD_128K; it is never compared
	 * with a build number.
	 */
	private static String WFD_128K_FW_STRING = "3.4.2 (1105)";
	/**
	 * Target for DT_WFD_256K. It holds the same number as the 128K target but is checked in its
	 * own switch case, so the two can differ without touching the logic.
	 */
	private static int WFD_256K_FW = 1105;
	/**
	 * Label returned by firmwareUpdateVersion for DT_WFD_256K devices.
	 */
	private static String WFD_256K_FW_STRING = "3.4.2 (1105E)";	
	/**
	 * Label for DT_WFD_V2 devices whose build model is anything other than A03E.
	 */
	private static String WFD_V2_FW_REG_STRING = "4.1.0 (2050S)";
	/**
	 * Target build for DT_WFD_V2 devices whose build model is not A03E; compared with the current
	 * build in hasFirmwareUpdate.
	 */
	private static int WFD_V2_FW_REG = 2050;
	/**
	 * Label for DT_WFD_V2 devices whose build model equals A03E, ignoring case.
	 */
	private static String WFD_V2_FW_EXFAT_STRING = "4.1.0 (2050E)";
	/**
	 * Target build for DT_WFD_V2 devices whose build model equals A03E, ignoring case.
	 */
	private static int WFD_V2_FW_EXFAT = 2050;
	
	/**
	 * Exact response bodies the device returns to settings requests. Callers compare with equals,
	 * so a reply that differs in whitespace, case or attribute order falls into each caller's
	 * error branch.
	 */
	private static String DEVICE_SETTINGS_SAVE_OK = "<status>ok</status>";
	/**
	 * Success that also signals a pending restart. The security, SSID and WiFi channel callbacks
	 * treat it as success, then poll for the device to come back before reporting whether a
	 * restart is still needed.
	 */
	private static String DEVICE_SETTINGS_SAVE_OK_RESTART = "<status restart=\"pending\">ok</status>";
	/**
	 * Only addHomeNetwork checks this reply, and it reports the network as added, the same as a
	 * plain OK.
	 */
	private static String DEVICE_SETTINGS_DUPLICATE = "<status>duplicate</status>";
	/**
	 * Only addHomeNetwork checks this reply; it maps to ERR_HNA_ListFull.
	 */
	private static String DEVICE_SETTINGS_FULL = "<status>full</status>";
	/**
	 * Checked by removeHomeNetwork (ERR_HNR_NetworkNotInList) and by the home-network connect
	 * request (ERR_HNC_NetworkNotInList).
	 */
	private static String DEVICE_SETTINGS_NOT_FOUND = "<status>notfound</status>";
	/**
	 * The scan poll waits twice its usual interval (8 s instead of 4 s) on this reply;
	 * requestHomeNetworkList retries after 500 ms.
	 */
	private static String DEVICE_SETTINGS_LOCKED = "<status>locked</status>";
	/**
	 * The device is still scanning, so the scan poll runs again after 4 s.
	 */
	private static String DEVICE_SETTINGS_SCANNING = "<status>scanning</status>";
	/**
	 * The device has no scan results, so the scan start POST is re-sent after 5 s.
	 */
	private static String DEVICE_SETTINGS_NONE = "<status>none</status>";
	
	/**
	 * Set when the lost-device path of the home-network connection poll starts a reconnect, so
	 * later device-list updates do not start a second one. startHomeNetworkConnectionTimer and a
	 * reconnect timeout clear it.
	 */
	boolean triedToReconnect = false;
	/**
	 * createFromParcel delegates to Device(Parcel), so readFromParcel's read order must stay in
	 * step with writeToParcel's write order.
	 */
	public static final Creator<Device> CREATOR = new Creator<Device>() {
		
		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
		
		@Override
		public Device createFromParcel(Parcel source) {
			return new Device(source);
		}
	};
	
	/**
	 * Created by connect or lazily by getAutoBackupManager. disconnect stops it, removes its
	 * completion handlers and drops it.
	 */
	private AutoBackupManager _autoBackupMgr;
	/**
	 * Volatile because getAPModeAddress writes it from a background thread while the creating
	 * thread reads it. It stays null until connect, getHardwareManager, readFromParcel or that
	 * thread creates one, and disconnect clears it.
	 */
	private volatile HardwareManager _hardwareManager;
	/**
	 * Non-null exactly while monitoring is active, which is what isMonitoringDevice reports;
	 * endDeviceMonitoring clears it.
	 */
	private IDeviceMonitorHandler _deviceMonitorHandler;
	/**
	 * Non-null while a home-network scan is in progress; isScanningForHomeNetworks reads it and
	 * endHomeNetworkScan clears it.
	 */
	private IHomeNetworkScanHandler _homeNetworkScanHandler;
	/**
	 * Set only after the connect POST succeeds. Setting it back to null ends the attempt: pending
	 * polls see null at their next run and stop without rescheduling.
	 */
	private IHomeNetworkConnectHandler _homeNetworkConnectHandler;
	/**
	 * Set to true as soon as getAPModeAddress's background thread starts; cleared by
	 * clearAPModeItem and clearFetchedApModeSettings.
	 */
	private volatile boolean _fetchedApModeSettings;
	
	/**
	 * Overall life in discovery rounds. reduceLife takes one per call until zero, when isDead
	 * turns true; setLongLife puts it back to 64.
	 */
	private volatile int _lifeCount = 64;
	/**
	 * Home-network path life. reduceHomeNetworkLife takes one per call unless the device is
	 * connected that way; renewHomeNetworkLife restores 16, and clearHomeNetworkItem sets it to 0.
	 */
	private volatile int _homeNetworkLife = 16;
	/**
	 * AP-mode path life, counted the same way by reduceApModeLife and restored to 16 by
	 * renewApModeLife.
	 */
	private volatile int _apModeLife = 16;
	/**
	 * Number of rounds a device seen only in AP mode is held waiting to appear on the home
	 * network. reduceHomeNetworkWait returns true on the round that reaches zero: from 8, the
	 * eighth call.
	 */
	private volatile int _homeNetworkWaitCount = 8;
	/**
	 * Path chosen by connect. It makes getAddress prefer the home address and is what
	 * isConnectedViaHomeNetwork returns; disconnect clears it.
	 */
	private boolean _viaHomeNetwork;
	/**
	 * Numeric address resolved for the AP-mode host name. It stays null until the lookup thread
	 * sets it, and getAddress returns the fixed host name string meanwhile.
	 */
	private String _apModeIPAddress = null;
	/**
	 * Set by setRevertWiFiOnDisconnect; disconnect then asks the connectivity proxy to revert WiFi
	 * if the phone is still joined to this device.
	 */
	private volatile boolean _revertWiFiOnDisconnect;
	/**
	 * One of the three conditions shouldPostRestart needs before settings POSTs ask the device to
	 * restart.
	 */
	private volatile boolean _enableAutoRestart = true;
	/**
	 * True only when a pause made by this class before a scan or home-network connection reported
	 * success, so resumeBackup is called only for pauses this class made.
	 */
	private volatile boolean _didPauseBackup = false;

	/**
	 * Java runs all field initializers, including the Handler and the polling Runnables, before
	 * readFromParcel, so a rebuilt Device can still poll. new Handler() binds to the current
	 * thread's Looper, so this must run on a thread that has one.
	 */
	public Device(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * 5 × 1024 × 1024 = 5,242,880 bytes. hasFirmwareUpdate needs strictly more free space than
	 * this on card 0, measured as free blocks times block size.
	 */
	private static long FW_UPDATE_SIZE = (5 * 1024 * 1024);
	
	/**
	 * Every postDelayed below runs its Runnable on the Looper of the thread that created this
	 * Device, so all poll callbacks here run on that one thread.
	 */
	private Handler _handler = new Handler();
	/**
	 * Re-sends the scan start POST (group=scan) after a delivered batch or an empty or unreadable
	 * answer. On OK it goes back to polling for results; any other reply or a POST failure ends
	 * the scan and reports ERR_HNS_StartError.
	 */
	private Runnable _homeNetworkScanRestartRunnable = new Runnable() {
		@Override
		public void run() {
			Map<String, Object> postValues = new HashMap<String, Object>();
			postValues.put("group", "scan");
			Log.d("WearableSDK", "Device::startHomeNetworkRestartTimer() - Attempting to restart Home Network Scan");
			// The scan POST passes false as its last argument, so it never asks for a restart,
			// unlike settings changes that pass shouldPostRestart().
			PostSettingsTask scanPost = new PostSettingsTask(new IPostSettingsTaskHandler() {
				
	            @Override
	            public void settingsPostFailed() {
	            	Log.d("WearableSDK", "Device::beginHomeNetworkScan() - Home Network Scan NOT restarted POST error");
	                // return result to user
	                IHomeNetworkScanHandler deviceHandler = _homeNetworkScanHandler;
	        		// The handler was copied into a local first because endHomeNetworkScan clears
	        		// _homeNetworkScanHandler; without the copy the error could not be reported
	        		// after ending.
	        		endHomeNetworkScan();
	                if(deviceHandler != null) {
	                	deviceHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_StartError);
	                }
	            }

				@Override
				public void settingsPostSuccessful(String result) {
					// A null reply fails this test as well, so it is handled as a failed restart.
					if( result != null && result.equals(Device.DEVICE_SETTINGS_SAVE_OK)) {
						Log.d("WearableSDK", String.format("Device::startHomeNetworkRestartTimer() - Home Network Scan restarted --> response: %s", result));
		                // Restart accepted, so result polling resumes after the normal 4 s delay.
		                startHomeNetworkScanTimer(false);
					} else {
		            	Log.d("WearableSDK", String.format("Device::startHomeNetworkRestartTimer() - Home Network Scan NOT restarted --> response: %s", result));
		                // return result to user
		                IHomeNetworkScanHandler deviceHandler = _homeNetworkScanHandler;
		        		endHomeNetworkScan();
		                if(deviceHandler != null) {
		                	deviceHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_StartError);
		                }
					}
				}				
				
			}, postValues, false);
			// execute() queues the task on AsyncTask's default serial executor, behind any other
			// task started with execute().
			scanPost.execute(Device.this);
		}
    };

	/**
	 * Posted by startHomeNetworkScanTimeoutTimer when the scan starts and removed when the first
	 * batch of results arrives, so it fires only if no batch came within
	 * HOME_NETWORK_SCAN_TIMEOUT.
	 */
	private Runnable _homeNetworkScanTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::startHomeNetworkScanTimeoutTimer() - Home Network Scan timeout");

	        IHomeNetworkScanHandler deviceHandler = _homeNetworkScanHandler;
			// Ending first removes every scan Runnable, so no poll or restart runs after the
			// timeout is reported.
			endHomeNetworkScan();
	        if(deviceHandler != null) {
	        	deviceHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_Timeout);
	        }
		}
	};

	/**
	 * One result poll: GETs ?group=scan and routes on the reply. Every outcome either reschedules
	 * a poll, schedules a restart of the scan, or delivers results.
	 */
	private Runnable _homeNetworkScanStartRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Fetching results from Home Network Scan");

		    GetSettingsTask getSettings = new GetSettingsTask(new IGetSettingsTaskHandler() {
				
				@Override
				public void settingsGetFailed() {
	            	// A failed GET does not end the scan; it schedules a restart of the scan 5 s
	            	// later, and only the overall timeout ends it.
	            	Device.this.startHomeNetworkRestartTimer();
				}
				
				@Override
				public void settingsGetSuccessful(String result) {
		            List<HomeNetworkInfo> results = null;
		            
		            // Routing: null restarts the scan in 5 s; SCANNING polls again in 4 s; LOCKED
		            // polls in 8 s; NONE restarts; anything else is parsed, and an unparsable body
		            // also restarts.
		            if(result == null) {
		            	Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Unexpected Home Network Scan results...restarting");
		            	Device.this.startHomeNetworkRestartTimer();
		            } else if(result.equals(Device.DEVICE_SETTINGS_SCANNING)) {
	            		Device.this.startHomeNetworkScanTimer(false);
		    		} else if(result.equals(Device.DEVICE_SETTINGS_LOCKED)) {
	            		Device.this.startHomeNetworkScanTimer(true);
		            } else if (result.equals(Device.DEVICE_SETTINGS_NONE)) {
		            	Device.this.startHomeNetworkRestartTimer();
		            } else {          		
		    			// The device name is handed to the factory along with the body; a null
		    			// list means the body could not be turned into results.
		    			results = HomeNetworkInfoListFactory.createHomeNetworkResults(result, getName());
		    	        if(results == null) {
		    	        	Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Unexpected Home Network Scan results...restarting");
		    	        	Device.this.startHomeNetworkRestartTimer();
		    	        } else {
		    	        	Log.d("WearableSDK", String.format("Device::startHomeNetworkScanTimer() - Home Network Scan returned %d results", results.size()));
		    	        	
		    	        	// Removing the timeout after the first batch means later cycles run
		    	        	// with no overall limit until endHomeNetworkScan is called.
		    	        	_handler.removeCallbacks(_homeNetworkScanTimeoutRunnable);
		    	        	
		    	        	// return result to user
			    	        if(_homeNetworkScanHandler != null) {
			    	        	// Results are delivered only while a scan is active. If the scan
			    	        	// was ended in the meantime nothing is delivered and no restart is
			    	        	// scheduled, which ends the cycle.
			    	        	_homeNetworkScanHandler.homeNetworkScanResults(Device.this, results);
			    	        	// Scanning continues after each delivery: the start POST is
			    	        	// repeated 5 s later, so the handler can receive several batches.
			    	        	Device.this.startHomeNetworkRestartTimer();
			    	        }
		    	        }
		            }
				}
			}, "?group=scan");
		    // Runs on the serial executor, like the scan start POST.
		    getSettings.execute(Device.this);
		}
	};
	
	/**
	 * True between a first failed monitoring poll and its 3 s retry; a second failure while it is
	 * true is what notifies the listener.
	 */
	private boolean _deviceTimerIntervalWasFast = false;
	/**
	 * One state-monitoring poll. It fetches fresh settings and compares them with the cached ones,
	 * and each outcome reschedules through startDeviceStateChangedTimer, so polling continues
	 * until endDeviceMonitoring removes the Runnable.
	 */
	private Runnable _deviceTimerRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetching settings to check for state change");

			// Address and port are read at each run, so a path change made by connect is picked up
			// by the next poll.
			SettingsTask settingsTask = new SettingsTask(getAddress(), getPort(), false, new ISettingsTaskHandler() {
				@Override
		        public void settingsSuccessful(ISettingsManager settingsManager) {
		        	Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetched settings to check for device state change");
		        	
		        	//  first check if we got the settings of the device we expected
					if(settingsManager != null) {
						// The cached settings are compared with the fetched ones to detect that
						// another device now answers at this address.
						SettingsManager oldSettings = (SettingsManager)getDeviceSettings();
						if(oldSettings != null) {
							// MAC addresses that differ only in letter case count as the same
							// device.
							if(!oldSettings.getMACAddress().equalsIgnoreCase(settingsManager.getMACAddress())) {
								//  settings are not for this device, different MAC address
					        	Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Settings are for a different device");

					        	if(_deviceMonitorHandler != null) {
									// Settings of null tell the listener that this device is lost
									// or replaced.
									_deviceMonitorHandler.deviceStateChanged(Device.this, null);
					        	}

					        	_deviceTimerIntervalWasFast = false;
					        	startDeviceStateChangedTimer(false);
								return;
							}
						}
					}

		        	//  settings are for this device, check for battery state change
					boolean batteryChanged = didBatteryStateChange(settingsManager);
					
		        	// didBatteryStateChange has already forwarded the new state to the auto backup
		        	// manager, whether or not it changed.
		        	if(batteryChanged) {
						Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Detected battery state change");
						// Only the battery part of the cached settings is replaced here; the rest
						// of the cache is left as it was.
						applyNewBatteryState(settingsManager);
					} else {
				        Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Battery state has not changed");
					}
					
		        	//  return new settings to listener
		        	if(_deviceMonitorHandler != null) {
		        		// The listener gets the freshly fetched settings object, not the cached
		        		// one, and gets it on every successful poll, changed or not.
		        		_deviceMonitorHandler.deviceStateChanged(Device.this, settingsManager);
		        	}
		        	
		        	//  save off the card info to check it later...
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					if(settings != null && settingsManager != null) {
						// getFreeSpace and hasFirmwareUpdate read card data from the cached
						// settings, so refreshing the cards here keeps them current.
						settings.setCards(settingsManager);
					}
		        	
		        	//  try to check again after normal timeout interval
		        	_deviceTimerIntervalWasFast = false;
		        	// Any success ends a fast-retry sequence and returns to the 7 s or 15 s
		        	// interval.
		        	startDeviceStateChangedTimer(false);					
		        }
		
		        @Override
		        public void settingsFailed() {
		        	Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Error fetching settings to check for device state change");

		        	// Two consecutive failures are needed before the listener hears of a problem;
		        	// the first only shortens the next wait to 3 s.
		        	if(_deviceTimerIntervalWasFast) {
		        		//  we already retried after the fast interval, so notify the caller of the error
		        		_deviceTimerIntervalWasFast = false;
			        	if(_deviceMonitorHandler != null) {
							_deviceMonitorHandler.deviceStateChanged(Device.this, null);
			        	}
			        	
			        	//  try again after the normal timeout interval
			        	startDeviceStateChangedTimer(false);		        		
		        	} else {
		        		//  try again after the fast interval
		        		_deviceTimerIntervalWasFast = true;
		        		startDeviceStateChangedTimer(true);
		        	}
		        }
			});
			// THREAD_POOL_EXECUTOR lets the poll run in parallel instead of waiting behind tasks
			// queued on AsyncTask's serial executor by execute().
			settingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Device.this);
		}
    };
    
	/**
	 * One home-network connection poll, posted 2 s after startHomeNetworkConnectionTimer. It
	 * refreshes settings and reads the home-network status the device reports to decide whether to
	 * poll again, finish, or fail.
	 */
	private Runnable _homeNetworkConnectRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Fetching settings to check home network connection status");

            refreshDeviceSettings(new ISettingsRefreshHandler(){
				@Override
		        public void settingsRefreshed(Device device, ISettingsManager settings) {
		            // Once the connect attempt has ended, no further poll is scheduled.
		            if (_homeNetworkConnectHandler == null) {
		            	return;
		            }
		            HomeNetworkStatus status = null; 
		            // Null settings, or a refresh answered for another Device instance, are not
		            // judged; the poll just runs again.
		            if( settings != null && device == Device.this) {
		            	status = settings.getHomeNetworkStatus();
	            	
		            	// A missing status keeps the poll going; only the 90 s timeout bounds this
		            	// loop.
		            	if(status == null || status.getStatus() == null) {
		            		startHomeNetworkConnectionTimer();
		            	} else if(status.getStatus().equals("unknown")) {
		            		Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Unknown home network connection status");
	            	
		            		startHomeNetworkConnectionTimer();
		            	} else if(status.getStatus().equals("connecting")) {
		            		Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Home network is still trying to connect");
	            	
		            		startHomeNetworkConnectionTimer();
		            	} else if(status.getStatus().equals("connected")) {
		            		Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Home network connection connected to: %s. Address: %s", status.getSSID(), status.getIP()));
		            		if(status.getIP() == null || status.getIP().equals("0.0.0.0")) {
			            		// restart timer
			            		startHomeNetworkConnectionTimer();
		            		} else {
		            			if(_hardwareManager != null) {
		            				// Pushing the fresh settings into the hardware manager makes
		            				// getDeviceSettings reflect the new network from here on.
		            				_hardwareManager.setDeviceSettings(settings);
		            			}
		            			
		            			if(_homeNetworkItem != null) {
		            				// The home-network item receives the same settings; the call
		            				// is made only when a home item exists.
		            				_homeNetworkItem.settingsSuccessful(settings);
		            			}
		            			
		                    	// The timeout is removed before reporting so it cannot deliver a
		                    	// second, contradictory result.
		                    	_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
			                   	if(_homeNetworkConnectHandler != null) {
			                   		_homeNetworkConnectHandler.homeNetworkConnected(Device.this);
			                   		// Clearing the field ends the attempt, so any poll still
			                   		// pending returns without acting.
			                   		_homeNetworkConnectHandler = null;
			                   	}
			                   	
			                   	// Resumes backup only when this class paused it before the connect
			                   	// attempt.
			                   	if(_didPauseBackup) {
			                   		_didPauseBackup = false;
			                   		
			                   		IAutoBackupManager mgr = getAutoBackupManager();
			                   		if(mgr != null) {
			                   			mgr.resumeBackup();
			                   		}
			                   	}
		            		}
		            	} else if(status.getStatus().equals("failed")) {
		            		Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Home network connection failed while trying to connect to: %s", status.getSSID()));
		            	
		                	// A "failed" status ends the attempt at once with
		                	// ERR_HNC_ConnectionFailed; no further poll is scheduled.
		                	_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
		                   	if(_homeNetworkConnectHandler != null) {
			                   	_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionFailed);
			                   	_homeNetworkConnectHandler = null;
		                   	}
		            	} else {
		            		// Any status string other than unknown, connecting, connected or
		            		// failed is also reported as ERR_HNC_ConnectionFailed.
		            		Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Unexpected home network status: %s", status.getStatus()));
		                	_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
		                   	if(_homeNetworkConnectHandler != null) {
			                   	_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionFailed);
			                   	_homeNetworkConnectHandler = null;
		                   	}
		            	}
		            } else {
		            	// Poll again in 2 s.
		            	startHomeNetworkConnectionTimer();
		            }
		        }
		        
				@Override
				public void settingsRefreshError(Device device, ISettingsRefreshHandler.SettingsRefreshErrors code) {
					Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Error fetching settings for home network connection.");
					
					// A failed refresh is treated as a possible loss of the link. If the
					// connectivity proxy no longer reports a connection to this MAC, a device-list
					// listener waits for the device to reappear and reconnects; otherwise the poll
					// just runs again.
					if (!WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
						Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Lost device...scanning....");
						// The listener stays registered across list updates until it removes
						// itself or a reconnect outcome removes it.
						WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(new IDeviceNotificationHandler() {
							
							@Override
							public void deviceListChanged(SmartDeviceList deviceList) {
								// Once the attempt has ended (connected, failed or timed out), the
								// listener removes itself instead of reconnecting.
								if (_homeNetworkConnectHandler == null){
									WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(this);
									return;							
								}
								
								// Only devices that have an AP-mode item and whose MAC equals this
								// one, ignoring case, pass the filter.
								List<Device> list = deviceList.getDeviceResults(true, new IDeviceFilter() {
									
									@Override
									public boolean allowDevice(Device device) {
										String otherMAC = device.getMAC(); 
										String myMAC = getMAC(); 
										
										boolean equal = false;
										// Both MACs must be non-null to compare; a device without
										// either is rejected.
										if ( device.isApModeSupported() && otherMAC != null && myMAC != null ) {
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Found device...("+otherMAC+" vs "+myMAC+")");
											equal = otherMAC.equalsIgnoreCase(myMAC);
										}
	
										return equal;
									}
								});
								// Exactly one match is required; zero or several matches, or a
								// reconnect already under way, leave the listener waiting for the
								// next update.
								if ( list.size() == 1 && !triedToReconnect ) {
									Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Found device...connecting....");
									// The matched device is selected before connecting, and the
									// connection listener below reports the outcome.
									WearableSDK.getInstance().getConnectivityProxy().selectDevice(list.get(0), null);
	
									// The outer listener is kept in a local so the connection
									// listener can unregister it.
									final IDeviceNotificationHandler deviceListHandler = this;
									WearableSDK.getInstance().getConnectivityProxy().addHandler(new IConnectionNotificationHandler() {
										
										@Override
										public void connectionStatusChanged(boolean connected, boolean isTimeOut, boolean isAuthRequired) {
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Changed!");
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Connected: " + connected);
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status isTimeOut: " + isTimeOut);
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Auth: " + isAuthRequired);
	
											// Reconnected: both listeners are removed and the
											// normal poll is scheduled, which also clears
											// triedToReconnect.
											if ( connected ) {
												WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Reconnected.");
												WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(deviceListHandler);
												startHomeNetworkConnectionTimer();
											} else if ( isTimeOut ) {
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Timeout on reconnect.");
												WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
												WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(deviceListHandler);											
												triedToReconnect = false;
												// Re-entering the error handler re-checks the link,
												// and if it is still down registers a fresh
												// device-list listener for another attempt.
												settingsRefreshError(Device.this, SettingsRefreshErrors.ERR_SR_ConnectionError);
											}
										}
	
									});
									// The flag is set before connect(true) so a list update
									// arriving during the connect does not start another one.
									if ( !triedToReconnect ) {
										triedToReconnect = true;
										WearableSDK.getInstance().getConnectivityProxy().connect(true);
									}
								}
							}
						}, true);
					} else {
						// The link is still up, so the failure is treated as transient and the 2 s
						// poll is scheduled again.
						startHomeNetworkConnectionTimer();
					}
				}
			});
		}
	};
	
	/**
	 * Posted 90 s after a successful connect POST. It removes any pending poll and reports
	 * ERR_HNC_ConnectionTimeout; a poll already running when it fires sees the cleared handler and
	 * stops.
	 */
	private Runnable _homeNetworkConnectTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimeoutTimer() - Home Network connection timeout");

			// Removing the poll first stops a pending run from reporting after the timeout.
			_handler.removeCallbacks(_homeNetworkConnectRunnable);
			if(_homeNetworkConnectHandler != null) {
				_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionTimeout);
				_homeNetworkConnectHandler = null;
			}
		}
	};
	
	/**
	 * Either item, or both, may be set. getName, getPort and the settings fallback prefer the home
	 * item, while getMAC and canGetMAC prefer the AP item.
	 */
	private APModeDevice _apModeItem;
	/**
	 * Provides the home address and port, and is the fallback source of settings when the hardware
	 * manager has none.
	 */
	private HomeNetworkDevice _homeNetworkItem;

	/*************************************************
	 * Creation
	 *************************************************/
	/**
	 * Constructs a new Device instance based off the details in the AP Mode item.
	 * <p>
     * @param apModeItem Reference to basic device in AP Mode.
     * @param waitForHomeNetwork Waits a few extra seconds to see if this device appears on the Home Network before timing out like in AP Mode
	 */
	public Device(APModeDevice apModeItem, boolean waitForHomeNetwork)
	{
		// Restates the field defaults: 64 rounds overall, 16 per path, 8 rounds of home-network
		// wait, auto restart on, nothing paused.
		triedToReconnect = false;

		_lifeCount = 64;
		_homeNetworkLife = 16;
		_apModeLife = 16;
		_homeNetworkWaitCount = 8;
		_apModeIPAddress = null;
		_revertWiFiOnDisconnect = false;
		_enableAutoRestart = true;
		_didPauseBackup = false;

		// Bound to the Looper of the calling thread, so this constructor must run on a thread that
		// has one.
		_handler = new Handler();

		/**
		 * Setup callbacks for all the device timers
		 */
		_homeNetworkScanRestartRunnable = new Runnable() {
		    public void run() {
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("group", "scan");
				 
				Log.d("WearableSDK", "Device::startHomeNetworkRestartTimer() - Attempting to restart Home Network Scan");
				PostSettingsTask postTask = new PostSettingsTask(new IPostSettingsTaskHandler() {
					@Override
					public void settingsPostSuccessful(String response) {
						// Only the exact OK body counts as a restarted scan; null and every other
						// reply end the scan.
						if (response != null && response.equals(DEVICE_SETTINGS_SAVE_OK)) {
							/** Start get task */
							Log.d("WearableSDK", String.format("Device::startHomeNetworkRestartTimer() - Home Network Scan restarted --> response: %s", response));
							startHomeNetworkScanTimer(false);
						} else {
							/** Handle error */
							Log.d("WearableSDK", String.format("Device::startHomeNetworkRestartTimer() - Home Network Scan NOT restarted --> response: %s", response));
							// The handler is copied before endHomeNetworkScan clears the field, so
							// the error can still be reported.
							IHomeNetworkScanHandler errHandler = _homeNetworkScanHandler;
							endHomeNetworkScan();
							if (errHandler != null) {
								errHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_StartError);
							}
						}
					}
					@Override
					public void settingsPostFailed() {
						Log.d("WearableSDK", "Device::beginHomeNetworkScan() - Home Network Scan NOT restarted POST error");
						IHomeNetworkScanHandler errHandler = _homeNetworkScanHandler;
						endHomeNetworkScan();
						if (errHandler != null) {
							errHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_StartError);
						}
					}
				}, parms, false);
				postTask.execute(Device.this);
		    }
		};

		// Fires only if no result batch arrived within HOME_NETWORK_SCAN_TIMEOUT, because the
		// first delivered batch removes it.
		_homeNetworkScanTimeoutRunnable = new Runnable() {
		    public void run() {
				Log.d("WearableSDK", "Device::startHomeNetworkScanTimeoutTimer() - Home Network Scan timeout");
				// The local copy keeps the handler reachable after endHomeNetworkScan nulls the
				// field.
				IHomeNetworkScanHandler errHandler = _homeNetworkScanHandler;
				endHomeNetworkScan();
				if (errHandler != null) {
					errHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_Timeout);
				}
		    }
		};
		
		// Result poll for the scan, routed exactly like the field-initialized version: scanning 4
		// s, locked 8 s, none or unreadable restarts after 5 s.
		_homeNetworkScanStartRunnable = new Runnable() {
		    public void run() {
				/** Start get task */
				Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Fetching results from Home Network Scan");
				GetSettingsTask task = new GetSettingsTask(new IGetSettingsTaskHandler() {
					@Override
					public void settingsGetSuccessful(String response) {
						// A null reply is treated like unreadable results: the scan is restarted
						// rather than ended.
						if (response == null) {
							Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Unexpected Home Network Scan results...restarting");
							startHomeNetworkRestartTimer();
						} else if (response != null && response.equals(DEVICE_SETTINGS_SCANNING)) {
							/** Device is still scanning...try again */
							startHomeNetworkScanTimer(false);
						} else if (response != null && response.equals(DEVICE_SETTINGS_LOCKED)) {
							/** Device is busy trying to process another request...try again */
							startHomeNetworkScanTimer(true);
						} else if (response != null && response.equals(DEVICE_SETTINGS_NONE)) {
							/** Device has no scan results...let's start the scan again */
							startHomeNetworkRestartTimer();
						} else {
							// The device name is passed to the factory along with the raw body.
							List<HomeNetworkInfo> results = HomeNetworkInfoListFactory.createHomeNetworkResults(response, getName());
							if (results == null) {
								Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Unexpected Home Network Scan results...restarting");
								startHomeNetworkRestartTimer();
							} else {
								/** Scan was successful */
								Log.d("WearableSDK", String.format("Device::startHomeNetworkScanTimer() - Home Network Scan returned %d results", results.size()));
								// The first delivered batch cancels the overall timeout; later
								// restart cycles have none.
								_handler.removeCallbacks(_homeNetworkScanTimeoutRunnable);
								if (_homeNetworkScanHandler != null) {
									_homeNetworkScanHandler.homeNetworkScanResults(Device.this, results);
									startHomeNetworkRestartTimer();
								}
							}
						}
					}
					@Override
					public void settingsGetFailed() {
						// GET failures schedule a restart of the scan, not an error report.
						startHomeNetworkRestartTimer();
					}
				}, "?group=scan");
				task.execute(Device.this);
		    }
		};

		// A new monitoring sequence starts with no pending fast retry.
		_deviceTimerIntervalWasFast = false;
		_deviceTimerRunnable = new Runnable() {
		    public void run() {
				/** Get settings */
				Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetching settings to check for state change");
				SettingsTask task = new SettingsTask(getAddress(), getPort(), false, new ISettingsTaskHandler() {
					@Override
					public void settingsSuccessful(ISettingsManager settings) {
						Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetched settings to check for device state change");
						// current is null when the fetch returned null settings; this skips the
						// MAC check, and the null then reaches the listener.
						SettingsManager current = (settings != null) ? (SettingsManager) getDeviceSettings() : null;
						// MAC addresses are compared ignoring case; a mismatch means another
						// device now answers at this address.
						if (current != null && current.getMACAddress().equalsIgnoreCase(settings.getMACAddress()) == false) {
							/** The settings are for a different device.  Mark as lost */
							Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Settings are for a different device");
							if (_deviceMonitorHandler != null) {
								_deviceMonitorHandler.deviceStateChanged(Device.this, null);
							}
							_deviceTimerIntervalWasFast = false;
							startDeviceStateChangedTimer(false);
						} else {
							/** Check for battery changes */
							if (didBatteryStateChange(settings)) {
								// didBatteryStateChange has already passed the new state to the
								// auto backup manager.
								Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Detected battery state change");
								applyNewBatteryState(settings);
							} else {
								Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Battery state has not changed");
							}
								
							/** Call the handler */
							if (_deviceMonitorHandler != null) {
								_deviceMonitorHandler.deviceStateChanged(Device.this, settings);
							}
							
							/** Update the cards, if it wasn't null */
							SettingsManager manager = (SettingsManager) getDeviceSettings();
							// Stores the fresh card information in the cached settings, which
							// getFreeSpace and hasFirmwareUpdate read.
							if (manager != null && settings != null)
								manager.setCards(settings);
							
							/** Start the timer again */
							_deviceTimerIntervalWasFast = false;
							startDeviceStateChangedTimer(false);
						}
					}
					
					@Override
					public void settingsFailed() {
						Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Error fetching settings to check for device state change");
						/** Try one more time using a faster interval */
						if (_deviceTimerIntervalWasFast) {
							// Second consecutive failure: the fast-retry state is cleared and the
							// listener is told with null settings.
							_deviceTimerIntervalWasFast = false;
							if (_deviceMonitorHandler != null) {
								_deviceMonitorHandler.deviceStateChanged(Device.this, null);
							}
							
							/** Start the timer again */
							startDeviceStateChangedTimer(false);
						} else {
							_deviceTimerIntervalWasFast = true;
							startDeviceStateChangedTimer(true);
						}
					}
				});
				// Runs on the thread pool so monitoring does not queue behind tasks on AsyncTask's
				// serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Device.this);
		    }
		};
		
		// Polls the home-network connection every 2 s while _homeNetworkConnectHandler is set.
		_homeNetworkConnectRunnable = new Runnable() {
		    public void run() {
				/**
				 * Refresh the device settings so we can check the home network status the device cached.
				 */
				Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Fetching settings to check home network connection status");
				// The refresh goes through refreshDeviceSettings, which calls neither callback
				// when the device returns null settings; in that case no further poll is scheduled
				// and only the 90 s timeout ends the attempt.
				refreshDeviceSettings(new ISettingsRefreshHandler() {

					@Override
					public void settingsRefreshed(Device device, ISettingsManager settings) {
						// Once the connect attempt has ended, no further poll is scheduled.
						if (_homeNetworkConnectHandler == null) {
							return;
						}
						// Null settings, or settings answered for another Device, trigger another
						// poll rather than a verdict.
						if (settings == null || device != Device.this) {
							startHomeNetworkConnectionTimer();
							return;
						}
						
						HomeNetworkStatus status = settings.getHomeNetworkStatus();
						// No status yet: poll again; the 90 s timeout bounds the wait.
						if (status == null || status.getStatus() == null) {
							startHomeNetworkConnectionTimer();
							return;
						}
						
						if (status.getStatus().equals("unknown")) {
							/** Nothing was cached in the device yet...let's try again */
							Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Unknown home network connection status");
							startHomeNetworkConnectionTimer();
						} else if (status.getStatus().equals("connecting")) {
							/** The home network is still trying to connect...wait longer */
							Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Home network is still trying to connect");
							startHomeNetworkConnectionTimer();
						} else if (status.getStatus().equals("connected")) {
							Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Home network connection connected to: %s. Address: %s", status.getSSID(), status.getIP()));
							if (status.getIP() != null && !status.getIP().equals("0.0.0.0")) {
								/** It successfully connected! */
								if (_hardwareManager != null) {
									// The fresh settings become the hardware manager's cached
									// copy, so getDeviceSettings now reflects the new network.
									_hardwareManager.setDeviceSettings(settings);
								}
								if (_homeNetworkItem != null) {
									_homeNetworkItem.settingsSuccessful(settings);
								}
								// The timeout is cancelled before reporting so it cannot report a
								// second result.
								_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
								if (_homeNetworkConnectHandler != null) {
									_homeNetworkConnectHandler.homeNetworkConnected(Device.this);
									_homeNetworkConnectHandler = null;
								}
								// Backup is resumed only if the pause before connecting succeeded.
								if (_didPauseBackup) {
									_didPauseBackup = false;
									IAutoBackupManager manager = getAutoBackupManager();
									if (manager != null) {
										manager.resumeBackup();
									}
								}
							} else {
								/** Still haven't gotten an IP address...wait longer */
								startHomeNetworkConnectionTimer();
							}
						} else if (status.getStatus().equals("failed")) {
							/** Failed to connect to the correct network */
							Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Home network connection failed while trying to connect to: %s", status.getSSID()));
							_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
							if (_homeNetworkConnectHandler != null) {
								_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionFailed);
								_homeNetworkConnectHandler = null;
							}
						} else {
							/** Unexpected status */
							Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Unexpected home network status: %s", status.getStatus()));
							_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
							if (_homeNetworkConnectHandler != null) {
								_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionFailed);
								_homeNetworkConnectHandler = null;
							}
						}
					}
					
					@Override
					public void settingsRefreshError(Device device, ISettingsRefreshHandler.SettingsRefreshErrors err) {
						Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Error fetching settings for home network connection.");
						
						// If the connectivity proxy still reports a link to this MAC, the error is
						// treated as transient and the poll is rescheduled; otherwise a reconnect
						// is attempted.
						if(!WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC()))
						{
							Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Lost device...scanning....");
							WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(new IDeviceNotificationHandler() {
								
								@Override
								public void deviceListChanged(SmartDeviceList smartDeviceList) {
									// The attempt already ended, so the listener unregisters
									// itself and does nothing else.
									if(_homeNetworkConnectHandler == null){
										WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(this);
										return;
									}
									
									// Keeps only AP-capable devices whose MAC matches this
									// device's MAC ignoring case.
									List<Device> discoResults = smartDeviceList.getDeviceResults(true, new IDeviceFilter() {
										
										@Override
										public boolean allowDevice(Device device) {
											String mac = device.getMAC();
											String homeNetworkMac = getMAC();
											boolean ret = false;
											if(device.isApModeSupported() && mac != null && homeNetworkMac != null){
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Found device...(" + mac + " vs " + homeNetworkMac + ")");
												ret = mac.equalsIgnoreCase(homeNetworkMac);
											}
											return ret;
										}
									});
									
									// A reconnect is started only for a single match and only when
									// none is already running.
									if(discoResults.size() == 1 && !triedToReconnect) {
										Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Found device...connecting....");
										WearableSDK.getInstance().getConnectivityProxy().selectDevice(discoResults.get(0), null);
										
										// Connection Timeout Filter
										final IDeviceNotificationHandler deviceListHandler = this;
										// The listener removes itself and the device-list listener
										// on success or timeout; other status changes leave both
										// in place.
										WearableSDK.getInstance().getConnectivityProxy().addHandler(new IConnectionNotificationHandler() {
										
											public void connectionStatusChanged(	boolean isConnectedToRouter, boolean isTimeOut, boolean isAuthError){
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Changed!");
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Connected: " + isConnectedToRouter);
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status isTimeOut: " + isTimeOut);
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Auth: " + isAuthError);
												if(isConnectedToRouter == true){
													WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
													Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Reconnected.");
													WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(deviceListHandler);
													startHomeNetworkConnectionTimer();
												}
												else if(isTimeOut){
													Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Timeout on reconnect.");
													WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
													WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(deviceListHandler);
													triedToReconnect = false;
													// The error path runs again after a reconnect
													// timeout, so a new listener is registered if the
													// link is still down.
													settingsRefreshError(Device.this, ISettingsRefreshHandler.SettingsRefreshErrors.ERR_SR_ConnectionError);
												}
											}
										});
										// Only start one reconnect at a time
										if(!triedToReconnect){
											// Setting the flag before connect(true) keeps a list
											// update during the connect from starting another one.
											triedToReconnect = true;										
											WearableSDK.getInstance().getConnectivityProxy().connect(true);
										}
									}
								}
							}, true);
						} else {
							startHomeNetworkConnectionTimer();
						}
					}
				});
		    }
		};
		
		// The 90 s connection timeout: removes any pending poll and reports
		// ERR_HNC_ConnectionTimeout once, by nulling the handler.
		_homeNetworkConnectTimeoutRunnable = new Runnable() {
		    public void run() {
				Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimeoutTimer() - Home Network connection timeout");
				_handler.removeCallbacks(_homeNetworkConnectRunnable);
				if (_homeNetworkConnectHandler != null) {
					_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionTimeout);
					_homeNetworkConnectHandler = null;
				}
		    }
		};
		
		/*
		 * Validate Parameters
		 */
		if (apModeItem == null) {
			// A null item throws IllegalArgumentException, so a Device built this way always holds
			// an AP item when the constructor returns.
			throw new IllegalArgumentException("apModeItem");
		}

		/**
		 * Initialization
		 */
		this._apModeItem = apModeItem;
		_apModeLife = 16;
		// With waitForHomeNetwork the wait stays at 8 rounds; otherwise it is 0 and
		// isWaitingForHomeNetwork is false from the start.
		_homeNetworkWaitCount = (waitForHomeNetwork) ? _homeNetworkWaitCount : 0;
	}

    /**
     * Relies on the field initializers for the Handler, the Runnables and the other defaults;
     * since the home item is known, no home-network wait is set.
     */
    public Device(HomeNetworkDevice homeNetworkItem) {
        if(homeNetworkItem == null) throw new IllegalArgumentException("homeNetworkItem");
        _homeNetworkItem = homeNetworkItem;
        _homeNetworkLife = 16;
        _homeNetworkWaitCount = 0;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * The write order here is a contract with readFromParcel: items, booleans as 0 or 1, counters,
	 * the AP address, the hardware-manager flag and objects, then the backup-pause flag.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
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
		// The presence flag is written before the manager so readFromParcel can build a fresh one
		// from address and port when the parcel returns null for it.
		dest.writeInt(_hardwareManager != null ? 1 : 0);
		// Written even when null; readFromParcel reads this slot unconditionally, so both sides
		// stay in step.
		dest.writeParcelable(_hardwareManager, flags);
		dest.writeParcelable(_autoBackupMgr, flags);
		dest.writeInt(_didPauseBackup ? 1 : 0);
	}
    
	private void readFromParcel(Parcel in) {
		// Reads mirror writeToParcel's order; moving or adding a field needs the same change on
		// both sides.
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
		// Records whether a hardware manager existed when the Device was written.
		boolean hardwareManager = in.readInt() == 1;
		
	    _hardwareManager = in.readParcelable(HardwareManager.class.getClassLoader());
	    if (hardwareManager && _hardwareManager == null)
	    {
	    	// getAddress and getPort here depend on fields already read (home item,
	    	// _viaHomeNetwork, _apModeIPAddress). With AP mode and no cached address this starts a
	    	// lookup thread and uses the fixed host name.
	    	_hardwareManager = new HardwareManager(getAddress(), getPort());
	    }
	    // Read after the hardware manager, matching the write order.
	    _autoBackupMgr = in.readParcelable(AutoBackupManager.class.getClassLoader());
	    _didPauseBackup = in.readInt() == 1;
	}
	
	/**
	 * A settings POST asks for a restart only when settings are cached, the device reports the
	 * settings-restart feature, and auto restart has not been turned off with
	 * setSettingsAutoRestart.
	 */
	private boolean shouldPostRestart()
	{
		ISettingsManager settings = getDeviceSettings();
		// Without cached settings the answer is false, so POSTs made before settings load never
		// request a restart.
		return settings != null && settings.getFeatures().hasSettingsRestart() && _enableAutoRestart;
	}
	
	/**
	 * Read by shouldPostRestart at the moment each settings POST is built.
	 */
	public void setSettingsAutoRestart(boolean autoRestart)
	{
		_enableAutoRestart = autoRestart;
	}
	
	/**
	 * One-way switch: nothing here sets it back to false.
	 */
	public void setRevertWiFiOnDisconnect()
	{
		_revertWiFiOnDisconnect = true;
	}
	
	/**
	 * False whenever no settings are cached, since the model is known only from settings.
	 */
	public boolean isWMDDevice()
	{
		ISettingsManager settings = getDeviceSettings();
		return settings != null && settings.getModel() == DeviceTypes.DT_WMD_V2;
	}
	
	/**
	 * With cached settings the model decides; without them the MAC is checked with
	 * SettingsManager.isA02S or isA03S, provided canGetMAC says a MAC is available.
	 */
	public boolean isWFDDevice()
	{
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
			// Reached only without settings; either MAC check is enough.
			return true;
		}
		
		return false;
	}

	/**
	 * Same structure as isWFDDevice but limited to the 128K and 256K models, or isA02S by MAC when
	 * no settings are cached.
	 */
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
	
	/**
	 * Same structure, limited to DT_WFD_V2, or isA03S by MAC when no settings are cached.
	 */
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
	

	
	/**
	 * May be null when the device was only seen in AP mode or after clearHomeNetworkItem.
	 */
	public HomeNetworkDevice getHomeNetworkDevice()
	{
		return _homeNetworkItem;
	}
	
	public APModeDevice getAPModeDevice()
	{
		return _apModeItem;
	}
	
	/**
	 * Setting the life to 0 makes isHomeNetworkDead true at once.
	 */
	public void clearHomeNetworkItem()
	{
		_homeNetworkItem = null;
		_homeNetworkLife = 0;
	}
	
	/**
	 * Drops the cached AP address too, so a later AP item triggers a fresh lookup through
	 * getAddress.
	 */
	public void clearAPModeItem()
	{
		_apModeItem = null;
		_apModeLife = 0;
		_apModeIPAddress = null;
		_fetchedApModeSettings = false;
	}
	
	/**
	 * True once getAPModeAddress's lookup thread has started, not when settings have actually been
	 * fetched.
	 */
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
	
	/**
	 * A home sighting ends any home-network wait and sets the path's life to the caller's value.
	 */
	public void addHomeNetworkDevice(HomeNetworkDevice device, int life)
	{
		if (device == null)
			throw new IllegalArgumentException("homeNetworkItem");
		
		_homeNetworkItem = device;
		_homeNetworkWaitCount = 0;
		_homeNetworkLife = life;
	}
	
	/**
	 * The wait count is recomputed only when no AP item existed before: 0 if a home item is
	 * already known, otherwise 8 with wait true and 0 without.
	 */
	public void addApModeDevice(APModeDevice apModeItem, boolean wait)
	{
		if (apModeItem == null)
			throw new IllegalArgumentException("directLinkItem");
		
		// A repeat sighting with an AP item already set keeps the current wait count.
		if (_apModeItem == null)
			_homeNetworkWaitCount = _homeNetworkItem != null ? 0 : wait ? 8 : 0;
		
		_apModeItem = apModeItem;
	}
	
	/**
	 * Reflects the path chosen by the last connect; it is not a live reachability check.
	 */
	public boolean isConnectedViaHomeNetwork()
	{
		return _viaHomeNetwork;
	}
	
	/**
	 * Connects along the chosen path. Home mode with cached settings succeeds at once; otherwise a
	 * SettingsTask fetches settings and decides. completionHandler is called without a null check,
	 * so it must be non-null.
	 */
	public void connect(boolean viaHomeNetwork, final IDeviceConnectionCompleteHandler completionHandler)
	{
		_viaHomeNetwork = viaHomeNetwork;
		// A new manager is built on every connect, addressed by getAddress(), which depends on the
		// path just chosen.
		_hardwareManager = new HardwareManager(getAddress(), getPort());
		if (_viaHomeNetwork)
		{
			// The home path reads _homeNetworkItem directly, so it must only be chosen when
			// isHomeNetworkSupported() is true.
			ISettingsManager settings = _homeNetworkItem.getSettings();
			if (settings != null)
			{
				// The item's cached settings seed the manager, so no network round trip is needed.
				_hardwareManager.updateSettings(settings);
				
				WearableSDK.getInstance().setCurrentDevice(this);
				_autoBackupMgr = new AutoBackupManager();
				// Success is reported synchronously, before connect returns.
				completionHandler.connectionSuccess();
				
				// The automatic firmware check runs 3 s later on this Handler, and only if the SDK
				// has it enabled.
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
			// Starts the background lookup of the AP address. If it has not set _apModeIPAddress
			// before the task below is built, the task is given the fixed host name instead of a
			// numeric address.
			getAPModeAddress(WearableSDK.getInstance().getConnectivityProxy());
		}
		
		// Reached in AP mode, or in home mode when the home item has no cached settings.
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
				// Failure clears the SDK's current device before the caller is told.
				WearableSDK.getInstance().setCurrentDevice(null);
				completionHandler.connectionFailed();
			}
			
		});
		task.execute(this);
	}
	
	/**
	 * Undoes connect: drops the manager and backup manager, stops monitoring, and optionally
	 * reverts WiFi. Scans and connect attempts in progress are not touched here.
	 */
	public void disconnect()
	{
		_viaHomeNetwork = false;
		_hardwareManager = null;
		if (_autoBackupMgr != null) {
			// Backup is stopped and its handlers removed before the manager is dropped, so none of
			// them are called later.
			_autoBackupMgr.stopBackup(null);
			_autoBackupMgr.removeAllCompletionHandlers();
			_autoBackupMgr = null;
		}
		
		// Monitoring is ended because its polls would otherwise keep running against a
		// disconnected device.
		endDeviceMonitoring();
		
		// WiFi is reverted only when requested and the phone is still joined to this device's
		// network.
		if (_revertWiFiOnDisconnect && WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
			WearableSDK.getInstance().getConnectivityProxy().revertWifi();
		}
	}
	
	/**
	 * Prefers the home item's name, then the AP item's, then an empty string.
	 */
	public String getName()
	{
		return (_homeNetworkItem != null) ? _homeNetworkItem.getName() : (_apModeItem != null) ? _apModeItem.getName() : "";
	}
	
	/**
	 * Both items are renamed so getName returns the new name whichever item is present; changeSSID
	 * uses this after a successful change.
	 */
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
	
	/**
	 * Home address only when connected via home network; otherwise the AP path is used even if a
	 * home item exists.
	 */
	public String getAddress()
	{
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
				// While the numeric address is unknown, a lookup is started (unless one already
				// produced a value) and the fixed host name is returned for this call.
				return "alrarel.";
			}
		}
		
		return "";
	}
	
	/**
	 * The home item's port is used whenever a home item exists, even on the AP path; otherwise 80.
	 */
	public int getPort()
	{
		return (_homeNetworkItem != null) ? _homeNetworkItem.getPort() : 80;
	}
	
	/**
	 * Resolves the AP address on a new thread. Nothing happens with a null proxy or once an
	 * address is cached, and nothing is resolved unless the proxy reports the phone joined to this
	 * device.
	 */
	public void getAPModeAddress(final ConnectivityProxy proxy)
	{
		if (proxy != null && _apModeIPAddress == null)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Set before the connectivity check, so the flag turns true even when the
					// lookup then does nothing.
					_fetchedApModeSettings = true;
					if (proxy.isConnectedToDevice(getMAC()))
					{
						try {
							// Name resolution can block, which is why it runs on this thread; on
							// UnknownHostException the address stays null and the next getAddress
							// call tries again.
							InetAddress address = InetAddress.getByName("alrarel.");
							if (address != null)
								_apModeIPAddress = address.getHostAddress();
						} catch (UnknownHostException e) { }
						
						// The volatile field is read once into a local so the null check and the
						// use see the same object.
						HardwareManager manager = _hardwareManager;
						if (manager == null)
							_hardwareManager = manager = new HardwareManager(getAddress(), getPort());
						
						// Fetches settings only if the manager has none yet, so repeated lookups
						// do not refetch.
						if (manager.getDeviceSettings() == null)
							manager.getSettings();
					}
				}
				
			}).start();
		}
	}
	
	/**
	 * True with an AP item; with only a home item it depends on that item having a MAC; false with
	 * neither.
	 */
	public boolean canGetMAC()
	{
		return (_apModeItem != null) ? true : (_homeNetworkItem != null) ? _homeNetworkItem.hasMAC() : false;
	}
	
	/**
	 * Returns an empty string, never null, when neither item exists.
	 */
	public String getMAC()
	{
		return (_apModeItem != null) ? _apModeItem.getMAC() : (_homeNetworkItem != null) ? _homeNetworkItem.getMAC() : "";
	}
	
	/**
	 * Without an AP item there is no AP network to secure, so false.
	 */
	public boolean isAPSecure()
	{
		return (_apModeItem != null) ? _apModeItem.needsPassword() : false;
	}
	
	/**
	 * The saved password lives on the AP item; false without one.
	 */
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
	
	/**
	 * True while connected via home network; otherwise asks the connectivity proxy whether the
	 * phone is on this device's AP network.
	 */
	public boolean isConnected()
	{
		return isConnectedViaHomeNetwork() ? true : (_apModeItem != null) ? WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(_apModeItem.getMAC()) : false;

	}
	
	/**
	 * Creates a manager on demand from the current address and port; the result is not null.
	 */
	public IHardwareManager getHardwareManager()
	{
		if (_hardwareManager == null)
			_hardwareManager = new HardwareManager(getAddress(), getPort());
		
		return _hardwareManager;
	}
	
	/**
	 * The hardware manager's settings win; the home item's cached settings are the fallback, and
	 * null means neither has any.
	 */
	public ISettingsManager getDeviceSettings()
	{
		ISettingsManager settings = null;
		if (_hardwareManager != null)
			settings = _hardwareManager.getDeviceSettings();
		
		if (settings != null)
			return settings;
		
		// The AP item is not consulted, so an AP-only device has settings only after a hardware
		// manager fetched them.
		return (_homeNetworkItem != null) ? _homeNetworkItem.getSettings() : null;
	}
	
	/**
	 * Returns -1 when no manager, settings or card exist. Otherwise it returns card 0's getFree()
	 * as reported, without the block-size multiplication hasFirmwareUpdate applies.
	 */
	public long getFreeSpace()
	{
		long bytesFree = -1;
		if (_hardwareManager != null && _hardwareManager.getDeviceSettings() != null
				&& _hardwareManager.getDeviceSettings().getNumberOfCards() != 0)
		{
			// Only the first card is considered; further cards are ignored.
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
	
	/**
	 * With a home item, its address. With only an AP item, the phone's own IPv4 address with its
	 * last part replaced by 1, e.g. a.b.c.d becomes a.b.c.1, or a fixed fallback address when the
	 * phone has no IPv4 address.
	 */
	public String getHost()
	{
		String host = "";
		if (_homeNetworkItem != null)
		{
			host = _homeNetworkItem.getAddress();
		}
		else if (_apModeItem != null)
		{
			// true requests IPv4 from getIPAddress.
			host = getIPAddress(true);
			if (host == null) {
				host = "172.25.62.1";
			} else {
				// A string with no dot is returned unchanged.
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
		// Walks interfaces and their addresses in the order the platform lists them and returns
		// the first non-loopback address of the requested family.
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
						// Upper-casing leaves IPv4 digits unchanged and only affects IPv6 hex
						// letters.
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
								// IPv6 addresses may carry a %zone suffix; the part from % onwards
								// is dropped.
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
		// Null both when nothing matches and when enumeration throws.
		return null;
	}

	/**
	 * Signal level of the AP item; 0 without one.
	 */
	public int getLevel()
	{
		return (_apModeItem != null) ? _apModeItem.getLevel() : 0;
	}
	
	public WiFiSecurityModel getSecurityType() {
		return (_apModeItem != null) ? _apModeItem.getSecurityModel() : WiFiSecurityModel.WFS_None;
	}

	/**
	 * Only overall life counts here; the per-path lives are checked separately.
	 */
	public boolean isDead()
	{
		return _lifeCount == 0;
	}
	
	/**
	 * Non-zero means the device is still held back waiting for a home-network sighting.
	 */
	public boolean isWaitingForHomeNetwork()
	{
		return _homeNetworkWaitCount != 0;
	}
	
	/**
	 * Returns true only on the call that takes the count to zero: from 2, the first call returns
	 * false and the second true; further calls return false.
	 */
	public boolean reduceHomeNetworkWait()
	{
		if (isWaitingForHomeNetwork())
		{
			--_homeNetworkWaitCount;
			return _homeNetworkWaitCount == 0;
		}
		
		return false;
	}
	
	/**
	 * Stops at zero, so repeated calls on a dead device keep it at 0 instead of going negative.
	 */
	public void reduceLife()
	{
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
	
	/**
	 * isConnected() is also true while connected via home network, so AP-mode life stops ageing
	 * during a home-network connection too.
	 */
	public void reduceApModeLife()
	{
		// This function does nothing when the device is connected or dead
		if (!isConnected() && !isApModeDead())
			--_apModeLife;
	}
	
	/**
	 * Resets to 16 regardless of the current value, including a long life of 64.
	 */
	public void renewHomeNetworkLife()
	{
		_homeNetworkLife = 16;
	}
	
	public void renewApModeLife()
	{
		_apModeLife = 16;
	}
	
	/**
	 * Only paths that exist get the long life, so a missing path stays dead.
	 */
	public void setLongLife()
	{
		if (_apModeItem != null)
			_apModeLife = 64;
		
		if (_homeNetworkItem != null)
			_homeNetworkLife = 64;
		
		_lifeCount = 64;
	}
	
	/**
	 * Fetches settings once and reports through the handler. A null handler is allowed; the fetch
	 * then runs with no one told.
	 */
	public void refreshDeviceSettings(final ISettingsRefreshHandler handler)
	{
		Log.d("WearableSDK", "Device::refreshDeviceSettings() - Starting settings refresh");
		// getAddress() and getPort() are read now, so the request goes to whichever path is
		// current when this is called.
		SettingsTask task = new SettingsTask(getAddress(), getPort(), true, new ISettingsTaskHandler() {
			@Override
			public void settingsSuccessful(ISettingsManager settings) {
				if (settings != null)
				{
					Log.d("WearableSDK", "Device::refreshDeviceSettings() - Settings refreshed");
					if (handler != null)
						handler.settingsRefreshed(Device.this, settings);
				}
				else
				{
					// Null settings produce a log line and no callback at all, so a caller waiting
					// on the handler is not told of this outcome.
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
		// Serial executor: this refresh waits behind other tasks started with execute().
		task.execute(this);
	}
	
	/**
	 * Starts monitoring with the first poll posted immediately. A null handler is ignored; without
	 * cached settings the handler is told null at once and no polling starts.
	 */
	public void beginDeviceMonitoring(IDeviceMonitorHandler deviceMonitorHandler)
	{
		if (deviceMonitorHandler == null)
			return;
		
		// Cached settings are required, because the poll compares fetched settings with them.
		ISettingsManager settings = getDeviceSettings();
		if (settings == null)
		{
			deviceMonitorHandler.deviceStateChanged(this, null);
			return;
		}

		// An earlier monitor is stopped first, so only one handler and one poll loop exist at a
		// time.
		if (isMonitoringDevice())
			endDeviceMonitoring();
		
		_deviceMonitorHandler = deviceMonitorHandler;
		_deviceTimerIntervalWasFast = false;
		Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Starting device state change timer");
		// post, not postDelayed: the first check happens on the next Looper turn.
		_handler.post(_deviceTimerRunnable);
	}
	
	/**
	 * Schedules the next monitoring poll: 3 s for the one fast retry, otherwise 7 s while the
	 * cached settings report USB mode and 15 s when they do not or when none are cached.
	 */
	private void startDeviceStateChangedTimer(boolean retryImmediately)
	{
		try {
			// Removing first keeps at most one poll pending, even if this is called twice.
			_handler.removeCallbacks(_deviceTimerRunnable);
		} catch (Exception e) {
		} catch (Error e) {
		}
		
		if (retryImmediately)
		{
			_handler.postDelayed(_deviceTimerRunnable, 3 * 1000);
		}
		else
		{
			ISettingsManager settings = getDeviceSettings();
			// USB mode shortens the normal interval to 7 s.
			if (settings != null && settings.getUSBMode())
			{
				_handler.postDelayed(_deviceTimerRunnable, 7 * 1000);
			}
			else
			{
				// The normal interval, also used when no settings are cached.
				_handler.postDelayed(_deviceTimerRunnable, 15 * 1000);
			}
		}
	}
	
	/**
	 * Returns false when either side lacks battery data or the new state is BS_Unknown. Otherwise
	 * it is true if the state or the voltage differs: same state with voltage 4.1 then 4.0 gives
	 * true.
	 */
	private boolean didBatteryStateChange(ISettingsManager newSettings)
	{
		if (newSettings == null)
			return false;
		
		// An unknown new state is never reported as a change and is not forwarded to backup.
		if (newSettings.getBattery() == null || newSettings.getBattery().getBatteryState() == BatteryState.BS_Unknown)
			return false;
		
		ISettingsManager oldSettings = getDeviceSettings();
		if (oldSettings != null && oldSettings.getBattery() != null)
		{
			// The new state is forwarded to the backup manager whenever both sides have battery
			// data, changed or not.
			if (_autoBackupMgr != null)
				_autoBackupMgr.updateBatteryState(newSettings.getBattery().getBatteryState());
			
			// Voltages are compared with !=, so any difference in the reported value counts.
			return (oldSettings.getBattery().getBatteryState() != newSettings.getBattery().getBatteryState()) ||
					(oldSettings.getBattery().getVoltage() != newSettings.getBattery().getVoltage());
		}
		
		return false;
	}
	
	/**
	 * Replaces only the battery part of the cached settings; the cast assumes the cached object is
	 * a SettingsManager.
	 */
	private void applyNewBatteryState(ISettingsManager newSettings)
	{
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
	
	/**
	 * Does nothing when not monitoring; otherwise removes the pending poll and clears the handler,
	 * which is what isMonitoringDevice checks.
	 */
	public void endDeviceMonitoring()
	{
		if (isMonitoringDevice())
		{
			Log.d("WearableSDK", "Device::endDeviceMonitoring() - Stopped checking for device state changes");
			_handler.removeCallbacks(_deviceTimerRunnable);
			_deviceMonitorHandler = null;
		}
	}

    /**
     * Checks run in order: no settings or firmware below BUILD_SUPPORTS_TIMEOUT give NotSupported,
     * then a negative value gives NegativeValue; 0 and every positive value are Okay.
     */
    public PowerSaveTimerValidationResults validatePowerSaveTimeout(int timeout) {
        PowerSaveTimerValidationResults results = null;
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null) {
            results = PowerSaveTimerValidationResults.WDS_PST_NotSupported;
        }
        else if (mgr.getVersionCode() < WearableConstants.BUILD_SUPPORTS_TIMEOUT) {
            results = PowerSaveTimerValidationResults.WDS_PST_NotSupported;
        }
        else if (timeout < 0) {
            results = PowerSaveTimerValidationResults.WDS_PST_NegativeValue;
        }
        else {
            results = PowerSaveTimerValidationResults.WDS_PST_Okay;
        }

        return results;
    }
    
    /**
     * NotSupported maps to ERR_PST_NotSupported and any other non-Okay result to
     * ERR_PST_InvalidValue; only Okay posts. Validation runs twice with the same input.
     */
    public void changePowerSaveTimeout(final int timeout, final IPowerSaveTimerChangedHandler handler) {
        if (this.validatePowerSaveTimeout(timeout) == PowerSaveTimerValidationResults.WDS_PST_NotSupported) {
            if (handler != null) {
                handler.powerSaveTimerChangeError(this, PowerSaveTimerChangedErrors.ERR_PST_NotSupported);
            }
        }
        else if (this.validatePowerSaveTimeout(timeout) != PowerSaveTimerValidationResults.WDS_PST_Okay) {
            if (handler != null) {
                handler.powerSaveTimerChangeError(this, PowerSaveTimerChangedErrors.ERR_PST_InvalidValue);
            }
        }
        else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // Sent as a decimal string, e.g. 300 becomes "300".
            data.put("timeout", Integer.valueOf(timeout).toString());
            Log.d("WearableSDK", String.format("Device::changePowerSaveTimeout() - Attempting to set Power Save Timeout to %d", timeout));
            // shouldPostRestart() is evaluated here, when the task is built, not when the reply
            // arrives.
            PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
				@Override
				public void settingsPostSuccessful(String result) {
					if (result != null && result.equals(DEVICE_SETTINGS_SAVE_OK)) {
				        // Both OK replies update the cached timeout before the handler is told, so
				        // getDeviceSettings already shows the new value in the callback.
				        SettingsManager mgr = (SettingsManager)Device.this.getDeviceSettings();
				        mgr.setTimeout(timeout);
	                    Log.d("WearableSDK", String.format("Device::changePowerSaveTimeout() - Power Save Timeout Changed to: %d --> response: %s", timeout, result));
				        if (handler != null) {
				            handler.powerSaveTimerChanged(Device.this, timeout);
				        }
					}
					else if (result != null && result.equals(DEVICE_SETTINGS_SAVE_OK_RESTART)) {
				        SettingsManager mgr = (SettingsManager)Device.this.getDeviceSettings();
				        mgr.setTimeout(timeout);
	                    Log.d("WearableSDK", String.format("Device::changePowerSaveTimeout() - Power Save Timeout Changed to: %d --> response: %s", timeout, result));
				        if (handler != null) {
				            handler.powerSaveTimerChanged(Device.this, timeout);
				        }
					}
					else {
                        Log.d("WearableSDK", String.format("Device::changePowerSaveTimeout() - Power Save Timeout NOT changed to: %d --> response %s", timeout, result));
                        if (handler != null) {
                            handler.powerSaveTimerChangeError(Device.this, PowerSaveTimerChangedErrors.ERR_PST_SaveError);
                        }
					}
				}

				@Override
				public void settingsPostFailed() {
                    Log.d("WearableSDK", String.format("Device::changePowerSaveTimeout() - Power Save Timeout NOT changed to: %d POST Error", timeout));
					if (handler != null) {
						handler.powerSaveTimerChangeError(Device.this, PowerSaveTimerChangedErrors.ERR_PST_SaveError);
					}
				}
            }, data, shouldPostRestart());
            post.execute(this);
        }
    }

    /**
     * Shares validation and posting with disableAP through changeAP.
     */
    public void enableAP(final IAPChangedHandler handler) {
        this.changeAP(true, handler);
    }
    
    public void disableAP(final IAPChangedHandler handler) {
        this.changeAP(false, handler);
    }
    
    /**
     * Fails with ERR_AP_NotSupported without settings or below BUILD_SUPPORTS_AP_MODE_SWITCH;
     * otherwise posts ap=true or ap=false.
     */
    private void changeAP(final boolean enable, final IAPChangedHandler handler) {
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null) {
            if (handler != null) {
                handler.APChangeError(this, APChangedErrors.ERR_AP_NotSupported);
            }
            return;
        }
        // The version code is compared numerically with the build constant.
        if (mgr.getVersionCode() < WearableConstants.BUILD_SUPPORTS_AP_MODE_SWITCH) {
            if (handler != null) {
                handler.APChangeError(this, APChangedErrors.ERR_AP_NotSupported);
            }
            return;
        }
        
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The same string is posted and used in the log lines.
        final String modeValue = enable ? "true" : "false";
        data.put("ap", modeValue);
        Log.d("WearableSDK", String.format("Device::changeAP() - Attempting to set AP mode to %s", modeValue));
        PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
			@Override
			public void settingsPostSuccessful(String result) {
				if (result != null && result.equals(DEVICE_SETTINGS_SAVE_OK)) {
			        SettingsManager mgr = (SettingsManager)Device.this.getDeviceSettings();
			        mgr.setAPMode(enable);
                    Log.d("WearableSDK", String.format("Device::changeAP() - AP Mode Changed to: %s --> response: %s", modeValue, result));
                    if (handler != null) {
                        handler.APChanged(Device.this, enable);
                    }
				}
				else if (result != null && result.equals(DEVICE_SETTINGS_SAVE_OK_RESTART)) {
			        SettingsManager mgr = (SettingsManager)Device.this.getDeviceSettings();
			        mgr.setAPMode(enable);
                    Log.d("WearableSDK", String.format("Device::changeAP() - AP Mode Changed to: %s --> response: %s", modeValue, result));
                    if (handler != null) {
                        handler.APChanged(Device.this, enable);
                    }
				}
				else {
                    Log.d("WearableSDK", String.format("Device::changeAP() - AP Mode NOT changed to: %s --> response %s", modeValue, result));
                    if (handler != null) {
                        handler.APChangeError(Device.this, APChangedErrors.ERR_AP_SaveError);
                    }
				}
			}

			@Override
			public void settingsPostFailed() {
                Log.d("WearableSDK", String.format("Device::changeAP() - AP Mode NOT changed to: %s POST Error", modeValue));
				if (handler != null) {
					handler.APChangeError(Device.this, APChangedErrors.ERR_AP_SaveError);
				}
			}
        }, data, shouldPostRestart());
        post.execute(this);
    }
    
    
    
    /**
     * Order: no settings or old firmware give NotSupported, then negative, then above 13
     * (TooLarge), then 12 or 13 without isOutsideNorthAmerica. E.g. 12 with false gives
     * NotSupportedInNorthAmerica, 12 with true is Okay, 14 is TooLarge.
     */
    public WiFiChannelValidationResults validateWiFiChannel(int channel, boolean isOutsideNorthAmerica) {
        WiFiChannelValidationResults results = null;
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null) {
            results = WiFiChannelValidationResults.WDS_WC_NotSupported;
        }
        else if (mgr.getVersionCode() < WearableConstants.BUILD_SUPPORTS_WIFI_CHANNEL_CHANGE) {
            results = WiFiChannelValidationResults.WDS_WC_NotSupported;
        }
        else if (channel < 0) {
            results = WiFiChannelValidationResults.WDS_WC_NegativeValue;
        }
        else if (channel > 13) {
            results = WiFiChannelValidationResults.WDS_WC_TooLarge;
        }
        else if (!isOutsideNorthAmerica && channel > 11) {
            // Channels 12 and 13 pass only when isOutsideNorthAmerica is true; 0 to 11 pass either
            // way.
            results = WiFiChannelValidationResults.WDS_WC_NotSupportedInNorthAmerica;
        }
        else {
            results = WiFiChannelValidationResults.WDS_WC_Okay;
        }
        
        return results;
    }
    
    /**
     * Without settings this answers true, so an unknown firmware is treated as needing a restart.
     */
    private boolean requiresRestartForWiFiChannelChange() {
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null || mgr.getVersionCode() < WearableConstants.BUILD_SUPPORTS_NO_RESTART_FOR_WIFI_CHANNEL) { // firmware below version 9999 needs a restart
            return true;
        }
        
        return false;
    }
    
    /**
     * NotSupported maps to ERR_WC_NotSupported and any other failure to ERR_WC_InvalidValue; valid
     * channels are posted as a decimal string.
     */
    public void changeWiFiChannel(final int channel, boolean isOutsideNorthAmerica, final IWiFiChannelChangedHandler handler) {
        if (this.validateWiFiChannel(channel, isOutsideNorthAmerica) == WiFiChannelValidationResults.WDS_WC_NotSupported) {
            if (handler != null) {
                handler.wifiChannelChangeError(this, WiFiChannelChangedErrors.ERR_WC_NotSupported);
            }
        }
        else if (this.validateWiFiChannel(channel, isOutsideNorthAmerica) != WiFiChannelValidationResults.WDS_WC_Okay) {
            if (handler != null) {
                handler.wifiChannelChangeError(this, WiFiChannelChangedErrors.ERR_WC_InvalidValue);
            }
        }
        else {
            // Computed before posting so the answer reflects the firmware as it was when the
            // change was requested.
            final boolean needsRestart = this.requiresRestartForWiFiChannelChange();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("channel", Integer.valueOf(channel).toString());
            Log.d("WearableSDK", String.format("Device::changeWiFiChannel() - Attempting to set WiFi Channel to %d", channel));
            PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
				@Override
				public void settingsPostSuccessful(String result) {
					if (result != null && result.equals(DEVICE_SETTINGS_SAVE_OK)) {
				        SettingsManager mgr = (SettingsManager)Device.this.getDeviceSettings();
				        mgr.setWiFiChannel(channel);
	                    Log.d("WearableSDK", String.format("Device::changeWiFiChannel() - WiFi Channel Changed to: %d --> response: %s", channel, result));
				        if (handler != null) {
				            // Plain OK: the handler gets the firmware-based restart answer.
				            handler.wifiChannelChanged(Device.this, channel, needsRestart);
				        }
					}
					else if (result != null && result.equals(DEVICE_SETTINGS_SAVE_OK_RESTART)) {
				        SettingsManager mgr = (SettingsManager)Device.this.getDeviceSettings();
				        mgr.setWiFiChannel(channel);
	                    Log.d("WearableSDK", String.format("Device::changeWiFiChannel() - WiFi Channel Changed to: %d --> response: %s", channel, result));
	                    // Over the home network the device is still reachable, so no restart is
	                    // reported.
	                    if (Device.this.isConnectedViaHomeNetwork()) {
	                    	if (handler != null) {
	                    		handler.wifiChannelChanged(Device.this, channel, false);
	                    	}
	                    }
	                    else {
	                    	// Check up to three times, 5 seconds apart, whether the connection to the device came back
	                    	final Handler retryHandler = new Handler();
	                    	// Over AP mode the connection is checked at 5, 10 and 15 s. The first
	                    	// check that finds the phone joined to this device reports false, and
	                    	// the handler is called once.
	                    	retryHandler.postDelayed(new Runnable() {
	                    		public void run() {
	                    			if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(Device.this.getMAC())) {
	        	                    	if (handler != null) {
	        	                    		handler.wifiChannelChanged(Device.this, channel, false);
	        	                    	}
	                    			}
	                    			else {
	                    		    	retryHandler.postDelayed(new Runnable() {
	                    		    		public void run() {
	                    		    			if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(Device.this.getMAC())) {
	                    	                    	if (handler != null) {
	                    	                    		handler.wifiChannelChanged(Device.this, channel, false);
	                    	                    	}
	                    		    			}
	                    		    			else {
	                    		    		    	retryHandler.postDelayed(new Runnable() {
	                    		    		    		public void run() {
	                    		    		    			if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(Device.this.getMAC())) {
	                    		    		                   	if (handler != null) {
	                    		    		                   		handler.wifiChannelChanged(Device.this, channel, false);
	                    		    		                   	}
	                    		    		    			}
	                    		    		    			else {
	                    		    		    				if (handler != null) {
	                    		    		    					// All three checks missed (15 s without a link), so
	                    		    		    					// the handler is told a restart is still needed.
	                    		    		    					handler.wifiChannelChanged(Device.this, channel, true);
	                    		    		    				}
	                    		    		    			}
	                    		    		    		}
	                    		    		    	}, 5000);
	                    		    			}
	                    		    		}
	                    		    	}, 5000);
	                    			}
	                    		}
	                    	}, 5000);
	                    }
					}
					else {
                        Log.d("WearableSDK", String.format("Device::changeWiFiChannel() - WiFi Channel NOT changed to: %d --> response %s", channel, result));
                        if (handler != null) {
                            handler.wifiChannelChangeError(Device.this, WiFiChannelChangedErrors.ERR_WC_SaveError);
                        }
					}
				}

				@Override
				public void settingsPostFailed() {
                    Log.d("WearableSDK", String.format("Device::changeWiFiChannel() - WiFi Channel NOT changed to: %d POST Error", channel));
					if (handler != null) {
						handler.wifiChannelChangeError(Device.this, WiFiChannelChangedErrors.ERR_WC_SaveError);
					}
				}
            }, data, shouldPostRestart());
            post.execute(this);
        }
    }

    /**
     * WFS_Invalid without settings; otherwise WPA2 at or above BUILD_SUPPORTS_WPA2 and WEP below
     * it.
     */
    public WiFiSecurityModel requiredPasswordType() {
        WiFiSecurityModel model = WiFiSecurityModel.WFS_Invalid;
        ISettingsManager manager = this.getDeviceSettings();
        if (manager == null) {
            return model;
        }
        
        // The comparison is inclusive, so a build equal to the constant already gets WPA2.
        if (manager.getVersionCode() >= WearableConstants.BUILD_SUPPORTS_WPA2) {
            model = WiFiSecurityModel.WFS_WPA2;
        }
        else {
            model = WiFiSecurityModel.WFS_WEP;
        }
        
        return model;
    }
    
    /**
     * Validates against the type the firmware requires, so without settings the model is
     * WFS_Invalid and the result is WDS_PW_BadPasswordType.
     */
    public SecurityPasswordValidationResults validateSecurityPassword(String password) {
        return this.validateSecurityPassword(password, this.requiredPasswordType());
    }
    
    /**
     * WPA2 needs 8 to 63 printable ASCII characters. WEP accepts 13 ASCII characters or 26
     * hexadecimal digits. A null password is TooShort for any model, and models other than WPA2
     * and WEP give BadPasswordType.
     */
    public SecurityPasswordValidationResults validateSecurityPassword(String password, WiFiSecurityModel model) {
        SecurityPasswordValidationResults results = null;
        
        if (password == null) {
            return SecurityPasswordValidationResults.WDS_PW_TooShort;
        }
        
        int length = password.length();
        if (model == WiFiSecurityModel.WFS_WPA2) {
            // Lengths count Java chars: 7 gives TooShort, 64 gives TooLong.
            if (length < 8) {
                results = SecurityPasswordValidationResults.WDS_PW_TooShort;
            }
            else if (length > 63) {
                results = SecurityPasswordValidationResults.WDS_PW_TooLong;
            }
            else {
                // WPA2 passphrases must be printable ASCII
                for (int i = 0; i < password.length(); i++) {
                    char character = password.charAt(i);
                    // Printable ASCII spans 32 (space) to 126 (~); a tab or an accented letter
                    // gives BadCharacter.
                    if (character < 32 || character > 126) {
                        return SecurityPasswordValidationResults.WDS_PW_BadCharacter;
                    }
                }

                results = SecurityPasswordValidationResults.WDS_PW_Okay;
            }
        }
        else if (model == WiFiSecurityModel.WFS_WEP) {
            // 13 characters are accepted if each lies between 0x01 and 0x7f.
            if (length == 13) {
                for (int i = 0; i < length; i++) {
                    char character = password.charAt(i);
                    if (character < 0x01 || character > 0x7f) {
                        return SecurityPasswordValidationResults.WDS_PW_BadCharacter;
                    }
                }

                results = SecurityPasswordValidationResults.WDS_PW_Okay;
            }
            else if (length == 26) {
                // 26-character WEP keys must be hexadecimal
                for (int i = 0; i < length; i++) {
                    char character = password.charAt(i);
                    // Only 0 to 9, a to f and A to F pass; a single g anywhere rejects the key.
                    switch (character) {
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'D':
                    case 'E':
                    case 'F':
                    case 'a':
                    case 'b':
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        continue;
                    default:
                        return SecurityPasswordValidationResults.WDS_PW_BadCharacter;
                    }
                }

                results = SecurityPasswordValidationResults.WDS_PW_Okay;
            }
            else if (length < 13) {
                // Fewer than 13 characters.
                results = SecurityPasswordValidationResults.WDS_PW_TooShort;
            }
            else if (length < 26) {
                // Lengths 14 to 25, e.g. 20 characters, are also reported as too short, since only
                // 26 would be accepted above 13.
                results = SecurityPasswordValidationResults.WDS_PW_TooShort;
            }
            else {
                // 27 characters or more.
                results = SecurityPasswordValidationResults.WDS_PW_TooLong;
            }
        }
        else {
            // Covers WFS_None, WFS_Invalid and any other model.
            results = SecurityPasswordValidationResults.WDS_PW_BadPasswordType;
        }
        
        return results;
    }
    
    /**
     * Both flags true: WiFi security and home-network auth are turned off in one POST.
     */
    public void disableAllSecurity(ISecurityChangedHandler handler) {
        this.disableSecurity(true, true, handler);
    }

    /**
     * WiFi flag only; home-network auth is left as it is.
     */
    public void disableWiFiSecurity(ISecurityChangedHandler handler) {
        this.disableSecurity(true, false, handler);
    }

    public void disableHomeNetworkSecurity(ISecurityChangedHandler handler) {
        this.disableSecurity(false, true, handler);
    }

    /**
     * One password is used for both WiFi and home-network security.
     */
    public void enableAllSecurity(String password, ISecurityChangedHandler handler) {
        this.enableSecurity(true, true, password, handler);
    }

    public void enableWiFiSecurity(String password, ISecurityChangedHandler handler) {
        this.enableSecurity(true, false, password, handler);
    }

    public void enableHomeNetworkSecurity(String password, ISecurityChangedHandler handler) {
        this.enableSecurity(false, true, password, handler);
    }

    /**
     * Clears the WiFi password saved under this MAC and home-network entries under name+MAC and,
     * when settings exist, under SSID+MAC.
     */
    public void clearAllCachedSecurityInfo() {
        WearableSDK sdk = WearableSDK.getInstance();
        sdk.getDB().setWifiPassword(this.getMAC(), null);
        String mac = getMAC();
        if (mac != null) {
            // getMAC returns "" rather than null when no item exists, so this branch also runs
            // with an empty MAC.
            sdk.getDB().setHomeNetworkPassword(this.getName(), this.getMAC(), null, null);
        }
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr != null) {
            // Also clears the entry keyed by the cached SSID and MAC, which the security methods
            // use.
            sdk.getDB().setHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress(), null, null);
        }
    }
    
    /**
     * Without settings this returns true, so an unknown firmware is treated as needing a restart.
     */
    private boolean requiresRestartForWiFiSecurityChange() {
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null || mgr.getVersionCode() < WearableConstants.BUILD_SUPPORTS_NO_RESTART_FOR_WIFI_SECURITY) { // firmware below version 9999 needs a restart
            return true;
        }
        
        return false;
    }

    // region Internal Methods

    private byte[] hexStringToByteArray(String s) {
        // Each pair of characters becomes one byte, high nibble first: "1A2B" gives 0x1A, 0x2B.
        // The loop reads i + 1, so the input length must be even.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            char d1 = s.charAt(i);
            char d2 = s.charAt(i + 1);
            // E.g. "c" and "3": 12 << 4 = 192, OR 3 = 195, stored as byte 0xC3.
            data[i / 2] = (byte) ((digittoint(d1) << 4) | digittoint(d2));
        }

        return data;
    }

    /**
     * Maps '0' to '9' to 0 to 9 and 'a' to 'f' or 'A' to 'F' to 10 to 15; e.g. 'c' is not below 10
     * after subtracting '0' (51), but 'c' - 'a' = 2 gives 12.
     */
    private int digittoint(char c) {
        int i = c - '0';
        if (i < 10) {
            return i;
        }

        // Lowercase letters are checked before uppercase; a letter beyond f in either case falls
        // through to -1.
        i = c - 'a';
        if (i >= 0 && i < 6) {
            return i + 10;
        }

        i = c - 'A';
        if (i >= 0 && i < 6) {
            return i + 10;
        }

        return -1;
    }

    // endregion Internal Methods

    // region Security Enabling/Updating

    private void disableSecurity(final boolean wifi, final boolean home, final ISecurityChangedHandler handler) {
        // Checks in order: no settings gives NotSupported; turning off home auth on a device
        // without the security feature gives NotSupported; neither flag gives SDKError. Then one
        // POST carries the chosen fields.
        ISettingsManager mgr = getDeviceSettings();
        if (mgr == null) {
            if (handler != null) {
                handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_NotSupported);
            }

            return;
        } else if (!mgr.getFeatures().hasSecurity() && home) {
            if (handler != null) {
                handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_NotSupported);
            }

            return;
        } else if (!wifi && !home) {
            if (handler != null) {
                handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_SDKError);
            }

            return;
        }

        // The restart answer depends only on the WiFi part; a home-only change reports false.
        boolean restart = false;
        if (wifi) {
            restart = requiresRestartForWiFiSecurityChange();
        }

        // security=none and auth=none may both go into the same request.
        Map<String, Object> data = new HashMap<>();
        if (wifi) {
            Log.d("WearableSDK", "Device::disableSecurity() - Attempting to disable WiFi security");
            data.put("security", "none");
        }
        if (home) {
            Log.d("WearableSDK", "Device::disableSecurity() - Attempting to disable Home network security");
            data.put("auth", "none");
        }

        // Copied to a final local so the callback can read it.
        final boolean shouldRestart = restart;
        PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
            @Override
            public void settingsPostSuccessful(String response) {
                if (response != null && response.equals(DEVICE_SETTINGS_SAVE_OK)) {
                    // Settings are read again when the reply arrives; the cast assumes they exist
                    // and are a SettingsManager.
                    SettingsManager mgr = (SettingsManager) getDeviceSettings();
                    WearableSDK sdk = WearableSDK.getInstance();

                    if (wifi) {
                        // The saved WiFi password is removed along with the cached hash, so
                        // requiresPasswordToChangeSSID no longer finds one.
                        sdk.getDB().setWifiPassword(getMAC(), null);
                        mgr.getSecurity().setWiFiAuthHash(null);
                        mgr.getSecurity().setWiFiSecurity(WiFiSecurityModel.WFS_None);
                        Log.d("WearableSDK", "Device::disableSecurity() - Disabled WiFi security");
                    }
                    if (home) {
                        // Home-network passwords are keyed by the cached SSID and MAC.
                        sdk.getDB().setHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress(), null, null);
                        mgr.getSecurity().setAuthHash(null);
                        mgr.getSecurity().setHomeNetworkSecurity(HomeNetworkSecurityModel.SLS_None);
                        Log.d("WearableSDK", "Device::disableSecurity() - Disabled Home Network security");
                    }

                    if (handler != null) {
                        // Plain OK: the firmware-based answer is reported.
                        handler.securityChanged(Device.this, shouldRestart);
                    }
                } else if (response != null && response.equals(DEVICE_SETTINGS_SAVE_OK_RESTART)) {
                    SettingsManager mgr = (SettingsManager) getDeviceSettings();
                    WearableSDK sdk = WearableSDK.getInstance();

                    if (wifi) {
                        sdk.getDB().setWifiPassword(getMAC(), null);
                        mgr.getSecurity().setWiFiAuthHash(null);
                        mgr.getSecurity().setWiFiSecurity(WiFiSecurityModel.WFS_None);
                        Log.d("WearableSDK", "Device::disableSecurity() - Disabled WiFi security");
                    }
                    if (home) {
                        sdk.getDB().setHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress(), null, null);
                        mgr.getSecurity().setAuthHash(null);
                        mgr.getSecurity().setHomeNetworkSecurity(HomeNetworkSecurityModel.SLS_None);
                        Log.d("WearableSDK", "Device::disableSecurity() - Disabled Home Network security");
                    }

                    // Over the home network the device stays reachable, so no restart is reported.
                    if (isConnectedViaHomeNetwork()) {
                        if (handler != null) {
                            handler.securityChanged(Device.this, false);
                        }
                    } else {
                        // Check up to three times, 5 seconds apart, whether the device is reachable again.
                        final Handler hx = new Handler();
                        // Over AP mode the link is checked at 5, 10 and 15 s; the first success
                        // reports false, three misses report true.
                        hx.postDelayed(new Runnable() {
                            public void run() {
                                if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
                                    if (handler != null) {
                                        handler.securityChanged(Device.this, false);
                                    }
                                } else {
                                    // Okay, maybe 10 seconds after a restart in some luck.
                                    hx.postDelayed(new Runnable() {
                                        public void run() {
                                            if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
                                                if (handler != null) {
                                                    handler.securityChanged(Device.this, false);
                                                }
                                            } else {
                                                hx.postDelayed(new Runnable() {
                                                    public void run() {
                                                        if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
                                                            if (handler != null) {
                                                                handler.securityChanged(Device.this, false);
                                                            }
                                                        } else {
                                                            if (handler != null) {
                                                                // Fifteen seconds without a link: reported as still
                                                                // needing a restart.
                                                                handler.securityChanged(Device.this, true);
                                                            }
                                                        }
                                                    }
                                                }, 5000L);
                                            }
                                        }
                                    }, 5000L);
                                }
                            }
                        }, 5000L);
                    }
                } else {
                    if (wifi) {
                        Log.d("WearableSDK", String.format("Device::disableSecurity() - Error disabling WiFi security --> response: %s", response));
                    }
                    if (home) {
                        Log.d("WearableSDK", String.format("Device::disableSecurity() - Error disabling Home network security --> response: %s", response));
                    }
                    // Any other reply, including null, leaves the cached state and saved passwords
                    // untouched.
                    if (handler != null) {
                        handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_SaveError);
                    }
                }
            }

            @Override
            public void settingsPostFailed() {
                if (wifi) {
                    Log.d("WearableSDK", "Device::disableSecurity() - Error disabling WiFi security.");
                }
                if (home) {
                    Log.d("WearableSDK", "Device::disableSecurity() - Error disabling Home network security.");
                }
                if (handler != null) {
                    handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_SaveError);
                }
            }
        }, data, shouldPostRestart());
        post.execute(Device.this);
    }

    /**
     * Same checks as disableSecurity plus a password check against the firmware's required type;
     * the POST carries the WiFi and/or home fields, and saved passwords and cached hashes change
     * only after an OK reply.
     */
    private void enableSecurity(final boolean wifi, final boolean home, final String password, final ISecurityChangedHandler handler) {
        ISettingsManager mgr = getDeviceSettings();
        if (mgr == null) {
            if (handler != null) {
                handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_NotSupported);
            }

            return;
        } else if (!mgr.getFeatures().hasSecurity() && home) {
            if (handler != null) {
                handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_NotSupported);
            }

            return;
        } else if (!wifi && !home) {
            if (handler != null) {
                handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_SDKError);
            }

            return;
        } else if (validateSecurityPassword(password) != ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_Okay) {
            if (handler != null) {
                handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_InvalidPassword);
            }

            return;
        }

        boolean restart = false;
        if (wifi) {
            restart = requiresRestartForWiFiSecurityChange();
        }

        Map<String, Object> data = new HashMap<>();
        if (wifi) {
            Log.d("WearableSDK", "Device::enableSecurity() - Attempting to enable WiFi security");
            // The encoding follows the type the firmware requires, not a caller choice.
            WiFiSecurityModel secModel = requiredPasswordType();
            if (secModel == WiFiSecurityModel.WFS_WEP) {
                data.put("security", "wep");

                // 10 or 26 characters are treated as a hex key.
                if (password.length() == 26 || password.length() == 10) {
                    // A 26- or 10-character password is decoded as hex, e.g. 26 digits become 13
                    // raw bytes; other lengths are sent as typed.
                    byte[] bytePass = hexStringToByteArray(password);
                    try {
                        // ISO-8859-1 maps each byte to the char of the same value, so the raw key
                        // bytes survive in the String.
                        String stringPass = new String(bytePass, "ISO-8859-1");
                        data.put("password", stringPass);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("WearableSDK", "Device::enableSecurity() - Error encoding wep password --> " + e);
                    }
                } else {
                    data.put("password", password);
                }
            } else if (secModel == WiFiSecurityModel.WFS_WPA2) {
                data.put("security", "wpa");

                // The key is derived from the password and the cached SSID.
                byte[] key = PBKDF2.generateKey(password, mgr.getSSID());
                if (key != null) {
                    // The key goes in as a byte array; if generation returns null, no password
                    // field is posted.
                    data.put("password", key);
                }
            } else {
                if (handler != null) {
                    handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_InvalidSecurityType);
                }

                return;
            }
        }
        if (home) {
            Log.d("WearableSDK", "Device::enableSecurity() - Attempting to enable Home network security");
            // Home-network auth is turned on together with an owner marker and a hash derived from
            // SSID and password.
            data.put("auth", "all");
            data.put("authowner", "owner");
            // The posted hash is generated with false as the third argument; the cached and saved
            // hash after success uses true.
            String tmp = SecurityModel.generateAuthHash(mgr.getSSID(), password, false);
            data.put("authhash", tmp);
        }

        final boolean shouldRestart = restart;
        PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
            @Override
            public void settingsPostSuccessful(String response) {
                if (response != null && response.equals(DEVICE_SETTINGS_SAVE_OK)) {
                    SettingsManager mgr = (SettingsManager) getDeviceSettings();
                    WearableSDK sdk = WearableSDK.getInstance();

                    if (wifi) {
                        // The plain password is saved under this MAC so later SSID changes can
                        // reuse it.
                        sdk.getDB().setWifiPassword(getMAC(), password);
                        // The cached WiFi hash is built from the SSID and password.
                        mgr.getSecurity().setWiFiAuthHash(SecurityModel.generateWiFiHash(mgr.getSSID(), password));
                        mgr.getSecurity().setWiFiSecurity(requiredPasswordType());
                        Log.d("WearableSDK", "Device::enableSecurity() - Enabled WiFi security");
                    }
                    if (home) {
                        // Saved under the cached SSID and MAC together with the plain password.
                        String hash = SecurityModel.generateAuthHash(mgr.getSSID(), password, true);
                        sdk.getDB().setHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress(), hash, password);
                        mgr.getSecurity().setAuthHash(hash);
                        mgr.getSecurity().setHomeNetworkSecurity(HomeNetworkSecurityModel.SLS_All);
                        Log.d("WearableSDK", "Device::enableSecurity() - Enabled Home Network security");
                    }

                    if (handler != null) {
                        handler.securityChanged(Device.this, shouldRestart);
                    }
                } else if (response != null && response.equals(DEVICE_SETTINGS_SAVE_OK_RESTART)) {
                    SettingsManager mgr = (SettingsManager) getDeviceSettings();
                    WearableSDK sdk = WearableSDK.getInstance();

                    if (wifi) {
                        sdk.getDB().setWifiPassword(getMAC(), password);
                        mgr.getSecurity().setWiFiAuthHash(SecurityModel.generateWiFiHash(mgr.getSSID(), password));
                        mgr.getSecurity().setWiFiSecurity(requiredPasswordType());
                        Log.d("WearableSDK", "Device::enableSecurity() - Enabled WiFi security");
                    }
                    if (home) {
                        String hash = SecurityModel.generateAuthHash(mgr.getSSID(), password, true);
                        sdk.getDB().setHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress(), hash, password);
                        mgr.getSecurity().setAuthHash(hash);
                        mgr.getSecurity().setHomeNetworkSecurity(HomeNetworkSecurityModel.SLS_All);
                        Log.d("WearableSDK", "Device::enableSecurity() - Enabled Home Network security");
                    }

                    // Over the home network no restart is reported.
                    if (isConnectedViaHomeNetwork()) {
                        if (handler != null) {
                            handler.securityChanged(Device.this, false);
                        }
                    } else {
                        // Check up to three times, 5 seconds apart, whether the device is reachable again.
                        final Handler hx = new Handler();
                        // Over AP mode the same three checks at 5 s intervals decide between false
                        // and true.
                        hx.postDelayed(new Runnable() {
                            public void run() {
                                if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
                                    if (handler != null) {
                                        handler.securityChanged(Device.this, false);
                                    }
                                } else {
                                    // Okay, maybe 10 seconds after a restart in some luck.
                                    hx.postDelayed(new Runnable() {
                                        public void run() {
                                            if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
                                                if (handler != null) {
                                                    handler.securityChanged(Device.this, false);
                                                }
                                            } else {
                                                hx.postDelayed(new Runnable() {
                                                    public void run() {
                                                        if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
                                                            if (handler != null) {
                                                                handler.securityChanged(Device.this, false);
                                                            }
                                                        } else {
                                                            if (handler != null) {
                                                                handler.securityChanged(Device.this, true);
                                                            }
                                                        }
                                                    }
                                                }, 5000L);
                                            }
                                        }
                                    }, 5000L);
                                }
                            }
                        }, 5000L);
                    }
                } else {
                    if (wifi) {
                        Log.d("WearableSDK", String.format("Device::enableSecurity() - Error enabling WiFi security --> response: %s", response));
                    }
                    if (home) {
                        Log.d("WearableSDK", String.format("Device::enableSecurity() - Error enabling Home network security --> response: %s", response));
                    }
                    if (handler != null) {
                        handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_SaveError);
                    }
                }
            }

            @Override
            public void settingsPostFailed() {
                if (wifi) {
                    Log.d("WearableSDK", "Device::enableSecurity() - Error enabling WiFi security.");
                }
                if (home) {
                    Log.d("WearableSDK", "Device::enableSecurity() - Error enabling Home network security.");
                }
                if (handler != null) {
                    handler.securityChangeError(Device.this, ISecurityChangedHandler.SecurityChangedErrors.ERR_SEC_SaveError);
                }
            }
        }, data, shouldPostRestart());
        post.execute(Device.this);
    }

    // endregion Security Enabling/Updating

    // region Security Tests

    public boolean requiresPasswordToChangeSSID() {
        // Starts from "not required" and sets the flag only when a saved password is missing or
        // fails a check.
        boolean required = false;

        ISettingsManager mgr = getDeviceSettings();
        WearableSDK sdk = WearableSDK.getInstance();
        // Without settings or SDK the answer is false; changeSSID then fails on its own checks.
        if (mgr == null || sdk == null) {
            return false;
        }

        SecurityModel security = mgr.getSecurity();
        // With neither kind of security no password is involved.
        if (security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_None &&
                security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_None) {
            return false;
        }

        // Home security on: a password is required unless a stored entry for this SSID+MAC exists
        // and the saved password passes isHomeNetworkSecurityCorrectForDevice.
        if (security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All) {
            if (!security.hasHomeNetworkSecurityForDevice(mgr.getSSID(), mgr.getMACAddress())) {
                // No home network security stored for this device, so ask for the home network password.
                return true;
            }

            // The saved home password is looked up by cached SSID and MAC.
            String pass = sdk.getDB().getHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress());
            if (pass == null) {
                // No home network password saved.
                return true;
            } else if (!security.isHomeNetworkSecurityCorrectForDevice(mgr.getSSID(), pass)) {  // Checks the validity.
                return true;
            }
        }
        // WPA2: the saved WiFi password is validated against the SSID; without stored WiFi
        // security, the home password is tried instead.
        if (security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WPA2) {
            if (security.hasWiFiSecurityForDevice(mgr.getSSID(), mgr.getMACAddress())) {
                String pass = sdk.getDB().getWifiPassword(mgr.getMACAddress());
                if (pass != null) {
                    // A saved password that fails validation counts as missing.
                    if (!security.validateWPAPassword(pass, mgr.getSSID())) {
                        required = true;
                    }
                } else {
                    required = true;  // Nothing saved to validate
                }
            } else {
                // No WiFi security stored for this device; try the home network password instead.
                if (security.hasHomeNetworkSecurityForDevice(mgr.getSSID(), mgr.getMACAddress())) {
                    // Check the password for validity.
                    String pass = sdk.getDB().getHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress());
                    // The home password stands in for the WiFi password and must pass the same WPA
                    // check.
                    if (pass != null) {
                        if (!security.validateWPAPassword(pass, mgr.getSSID())) {
                            required = true;
                        }
                    } else {
                        required = true;
                    }
                } else {
                    // Neither WiFi nor home security is stored, so the password must come from the
                    // caller.
                    required = true;    // We have no security for this device!
                }
            }
        } else if (security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WEP) {
            // With WEP the password is required in every case; the saved one is not checked.
            required = true;
        }

        return required;
    }

    /**
     * 1 to 32 characters, counted as Java chars: "" is TooShort, 33 characters TooLong, and null
     * is TooShort.
     */
    public ISSIDChangedHandler.SSIDValidationResults validateSSID(String ssid) {
        ISSIDChangedHandler.SSIDValidationResults results = ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Okay;

        if (ssid == null) {
            results = ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_TooShort;
        } else {
            int length = ssid.length();
            if (length < 1) {
                results = ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_TooShort;
            } else if (length > 32) {
                // The limit counts chars, not the UTF-8 bytes later posted.
                results = ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_TooLong;
            }
        }

        return results;
    }

    /**
     * Changes the SSID with saved passwords. It refuses when requiresPasswordToChangeSSID says the
     * caller must supply one, and errors with SDKError when a needed saved password is missing.
     */
    public void changeSSID(String ssid, final ISSIDChangedHandler handler) {
        // Checked before any settings lookup, so the RequiresPassword error comes first.
        if (requiresPasswordToChangeSSID()) {
            if (handler != null) {
                handler.SSIDChangeError(Device.this, ISSIDChangedHandler.SSIDChangedErrors.ERR_SSID_RequiresPassword);
            }

            return;
        }

        // If there is no WiFi security password saved to the database, use the home network password if possible.
        //  If that fails, report an error.

        String pass = null;
        String hnPass = null;
        ISettingsManager mgr;
        WearableSDK sdk;
        SecurityModel security;

        mgr = getDeviceSettings();
        sdk = WearableSDK.getInstance();
        if (mgr == null || sdk == null) {
            if (handler != null) {
                handler.SSIDChangeError(Device.this, ISSIDChangedHandler.SSIDChangedErrors.ERR_SSID_SDKError);
            }

            return;
        }

        security = mgr.getSecurity();
        // Home security on requires a saved home password; without one the change fails.
        if (security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All) {
            hnPass = sdk.getDB().getHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress());
            if (hnPass == null) {
                if (handler != null) {
                    handler.SSIDChangeError(Device.this, ISSIDChangedHandler.SSIDChangedErrors.ERR_SSID_SDKError);
                }

                return;
            }
        }

        // For WPA2 or WEP the saved WiFi password is used, falling back to the home password.
        if (security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WPA2 || security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WEP) {
            pass = sdk.getDB().getWifiPassword(mgr.getMACAddress());
            // The fallback happens only when no WiFi password is saved.
            if (pass == null && hnPass != null) {
                pass = hnPass;  // Fall back to the home network password
            }
            if (pass == null) {
                if (handler != null) {
                    handler.SSIDChangeError(Device.this, ISSIDChangedHandler.SSIDChangedErrors.ERR_SSID_SDKError);
                }

                return;
            }
        }

        // The four-argument overload re-validates both passwords and rejects any password given
        // for a security kind that is off.
        changeSSID(ssid, pass, hnPass, handler);
    }

    // endregion Security Tests

	public void changeSSID( String newSSID, final String password, final ISSIDChangedHandler handler ) {
		
		// make sure saved settings exist
		ISettingsManager settings = getDeviceSettings();
		WearableSDK wearablesdk = WearableSDK.getInstance();
		if( settings == null || wearablesdk == null ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_SDKError );
			}
			return;
		}
		
		SecurityModel security = settings.getSecurity();
		
		final String wifiPassword;
		final String networkPassword;
		
		// The one caller-supplied password is used for each kind of security that is on and left
		// null for each that is off, matching the four-argument overload's rules.
		if( security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All ) {
			networkPassword = password;
		}
		else {
			networkPassword = null;
		}
		
		// WEP and WPA2 both take the WiFi password; WFS_None leaves it null.
		if( security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WPA2 ||
				security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WEP ) {
			wifiPassword = password;
		}
		else {
			wifiPassword = null;
		}
		
		// call real change
		changeSSID( newSSID, wifiPassword, networkPassword, handler );
	}	

	/**
	 * Without settings this returns true, so an unknown firmware is treated as needing a restart.
	 */
	private boolean requiresRestartForSSIDChange() {
		ISettingsManager settings = getDeviceSettings();
		
		if( settings == null || settings.getVersionCode() < WearableConstants.BUILD_SUPPORTS_NO_RESTART_FOR_SSID ) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Validates and posts the new SSID together with re-derived security fields, since both the
	 * WPA2 key and the auth hash take the SSID as input. Errors are reported in order: passwords,
	 * SSID, then security type.
	 */
	public void changeSSID( String newSSID, final String newWifiPassword, final String newNetworkPassword,
					final ISSIDChangedHandler handler ) {

		// make sure saved settings exist
		ISettingsManager settings = getDeviceSettings();
		WearableSDK wearablesdk = WearableSDK.getInstance();
		if( settings == null || wearablesdk == null ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_SDKError );
			}
			return;
		}
		
		SecurityModel security = settings.getSecurity();
		// Security state is read from the cached settings before posting; the callbacks use these
		// captured flags, not a re-read.
		final boolean wifiSecurity = ( security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WPA2 ||
				security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WEP );
		final boolean homeSecurity = ( security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All );
		
		// validate passwords
		if( homeSecurity ) {
			// With home security on, a network password is mandatory and must validate against the
			// firmware's required type.
			if( newNetworkPassword == null ) {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_RequiresPassword );
				}
				return;
			}
			// Validated against requiredPasswordType(), the same type used for the WiFi password.
			if( validateSecurityPassword(newNetworkPassword) != SecurityPasswordValidationResults.WDS_PW_Okay ) {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_InvalidPassword );
				}
				return;
			}
		}
		else if( newNetworkPassword != null ) {
			// With home security off, any network password is rejected as extra.
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_ExtraPassword );
			}
			return;
		}
		if( wifiSecurity ) {
			if( newWifiPassword == null ) {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_RequiresPassword );
				}
				return;
			}
			// The WiFi password is checked the same way; a password for a disabled kind gives
			// ExtraPassword.
			if( validateSecurityPassword(newWifiPassword) != SecurityPasswordValidationResults.WDS_PW_Okay ) {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_InvalidPassword );
				}
				return;
			}
		}
		else if( newWifiPassword != null ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_ExtraPassword );
			}
			return;
		}
		
		// validate new ssid
		if( newSSID == null ) {
			// A null SSID gives NoSSID, a length outside 1 to 32 gives BadSSID.
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_NoSSID );
			}
			return;
		}
		if( validateSSID(newSSID) != SSIDValidationResults.WDS_SSID_Okay ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_BadSSID );
			}
			return;
		}

		final String ssid = newSSID;

		// Computed before posting, from the firmware version.
		final boolean needsRestart = requiresRestartForSSIDChange();
		
		// post data
		final Map<String,Object> data = new HashMap<String,Object>();
		Log.d( "WearableSDK", String.format("Device::changeSSID() - Attempting to change SSID to %s", newSSID) );
		try {
			// The UTF-8 bytes are reinterpreted one byte per character, so the posted string
			// carries the UTF-8 byte sequence; a two-byte character becomes two characters.
			data.put( "ssid", new String( newSSID.getBytes( "UTF-8" ), "ISO-8859-15" ) );
		}
		catch( UnsupportedEncodingException e ) {
			// On an encoding failure the request still goes out, without an ssid field.
			Log.e( "WearableSDK", "Device::changeSSID() - Error encoding ssid (" + newSSID + ") --> " + e );
		}

		// WiFi security
		if( wifiSecurity ) {
			Log.d( "WearableSDK", "Device::changeSSID() - Will update WiFi security" );
			// The WiFi encoding follows the firmware's required type, as in enableSecurity.
			WiFiSecurityModel wifiSecurityModel = requiredPasswordType();
			if( wifiSecurityModel == WiFiSecurityModel.WFS_WEP ) {
				data.put( "security", "wep" );
				// 26 or 10 characters are decoded as hex, other lengths sent as typed.
				if( newWifiPassword.length() == 26 || newWifiPassword.length() == 10) {
					try {
						byte bytes[] = hexStringToByteArray( newWifiPassword );
						data.put( "password", new String( bytes, "ISO-8859-1" ) );
					}
					catch( UnsupportedEncodingException e ) {
						Log.e( "WearableSDK", "Device::changeSSID() - Error encoding wep password --> " + e );
					}
				}
				else {
					data.put( "password", newWifiPassword );
				}
			}
			else if( wifiSecurityModel == WiFiSecurityModel.WFS_WPA2 ) {
				data.put( "security", "wpa" );
				// The key is derived with the new SSID, so it matches the network after the
				// change.
				byte[] pw = PBKDF2.generateKey(newWifiPassword, newSSID);
				if( pw != null ) {
					data.put( "password", pw );
				}
			}
			else {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_InvalidSecurityType );
				}
				return;
			}
		}
		
		// Home network security
		if( homeSecurity ) {
			Log.d( "WearableSDK", "Device::changeSSID() - Will update Home network security" );
			data.put( "auth", "all" );
			data.put( "authowner", "owner" );
			// The posted auth hash is generated from the new SSID with false as the third
			// argument.
			data.put( "authhash", SecurityModel.generateAuthHash(newSSID, newNetworkPassword, false) );
		}

		// shouldPostRestart() is evaluated when the task is built.
		PostSettingsTask worker = new PostSettingsTask( new IPostSettingsTaskHandler() {
			
			@Override
			public void settingsPostSuccessful( String response ) {
				if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK) ) {
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					WearableSDK wearablesdk = WearableSDK.getInstance();
					
					// update ssid and router name
					settings.setSSID( ssid );
					// Both items get the new name, so getName reports it whichever item is
					// present.
					setName( ssid );

					// update WiFi security
					if( wifiSecurity ) {
						wearablesdk.getDB().setWifiPassword( getMAC(), newWifiPassword );
						settings.getSecurity().setWiFiAuthHash( SecurityModel.generateWiFiHash(newSSID, newWifiPassword) );
						settings.getSecurity().setWiFiSecurity( requiredPasswordType() );
						Log.d( "WearableSDK", "Device::changeSSID() - Updated WiFi security" );
					}
					
					// update Home network security
					if( homeSecurity ) {
						String authhash = SecurityModel.generateAuthHash( newSSID, newNetworkPassword, true );
						// The saved home password moves to the new SSID with MAC and the
						// true-variant hash.
						wearablesdk.getDB().setHomeNetworkPassword( newSSID, settings.getMACAddress(), authhash, newNetworkPassword );
						settings.getSecurity().setAuthHash( authhash );
						settings.getSecurity().setHomeNetworkSecurity( HomeNetworkSecurityModel.SLS_All );
						Log.d( "WearableSDK", "Device::changeSSID() - Updated Home Network security" );
					}

					if( handler != null ) {
						// Plain OK: reports the firmware-based restart answer.
						handler.SSIDChanged( Device.this, ssid, needsRestart );
					}
				}
				else if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK_RESTART) ) {
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					WearableSDK wearablesdk = WearableSDK.getInstance();
					
					// update ssid and router name
					settings.setSSID( ssid );
					setName( ssid );

					// update WiFi security
					if( wifiSecurity ) {
						wearablesdk.getDB().setWifiPassword( getMAC(), newWifiPassword );
						settings.getSecurity().setWiFiAuthHash( SecurityModel.generateWiFiHash(newSSID, newWifiPassword) );
						settings.getSecurity().setWiFiSecurity( requiredPasswordType() );
						Log.d( "WearableSDK", "Device::changeSSID() - Updated WiFi security" );
					}
					
					// update Home network security
					if( homeSecurity ) {
						String authhash = SecurityModel.generateAuthHash( newSSID, newNetworkPassword, true );
						wearablesdk.getDB().setHomeNetworkPassword( newSSID, settings.getMACAddress(), authhash, newNetworkPassword );
						settings.getSecurity().setAuthHash( authhash );
						settings.getSecurity().setHomeNetworkSecurity( HomeNetworkSecurityModel.SLS_All );
						Log.d( "WearableSDK", "Device::changeSSID() - Updated Home Network security" );
					}
					
					// Over the home network no restart is reported.
					if( Device.this.isConnectedViaHomeNetwork() ) {
						if( handler != null ) {
							handler.SSIDChanged( Device.this, ssid, false );
						}
					}
					else {
						// when not connected via the home network, check the connection
						// up to three times, 5 seconds apart, before reporting a restart.
						
						final Handler retryHandler = new Handler();
						// Over AP mode the link is checked at 5, 10 and 15 s before deciding.
						retryHandler.postDelayed( new Runnable() {
							
							@Override
							public void run() {
								if( WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice( Device.this.getMAC() ) ) {
									if( handler != null ) {
										handler.SSIDChanged( Device.this, ssid, false );
									}
								}
								else {
									retryHandler.postDelayed( new Runnable() {

										@Override
										public void run() {
											if( WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice( Device.this.getMAC() ) ) {
												if( handler != null ) {
													handler.SSIDChanged( Device.this, ssid, false );
												}
											}
											else {
												retryHandler.postDelayed( new Runnable() {

													@Override
													public void run() {
														if( WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice( Device.this.getMAC() ) ) {
															if( handler != null ) {
																handler.SSIDChanged( Device.this, ssid, false );
															}
														}
														else {
															if( handler != null ) {
																// Three misses: reported with restart still needed.
																handler.SSIDChanged( Device.this, ssid, true );
															}
														}
													}
													
												}, 5000 );	
											}
										}
										
									}, 5000 );
								}
							}
						}, 5000 );
					}
				}
				else {
					// Any other reply leaves the cached SSID, names and saved passwords unchanged.
					Log.d( "WearableSDK", String.format("Device::changeSSID() - Error changing ssid to %s --> response: %s", newSSID, response) );
					
					// wifi security
					if( wifiSecurity ) {
						Log.d( "WearableSDK", String.format("Device::changeSSID() - Error updating WiFi security --> response: %s", response) );
					}
					
					// home network security
					if( homeSecurity ) {
						Log.d( "WearableSDK", String.format("Device::changeSSID() - Error updating Home network security --> response: %s", response) );
					}
					
					if( handler != null ) {
						handler.SSIDChangeError( Device.this, SSIDChangedErrors.ERR_SSID_SaveError );
					}
				}
			}
			
			@Override
			public void settingsPostFailed() {
				Log.d( "WearableSDK", String.format("Device::changeSSID() - Error changing ssid to %s.", newSSID) );
				
				// wifi security
				if( wifiSecurity ) {
					Log.d( "WearableSDK", "Device::changeSSID() - Error updating WiFi security" );
				}
				
				// home network security
				if( homeSecurity ) {
					Log.d( "WearableSDK", "Device::changeSSID() - Error updating Home network security" );
				}

				if( handler != null ) {
					handler.SSIDChangeError( Device.this, SSIDChangedErrors.ERR_SSID_SaveError );
				}
			}
		}, data, shouldPostRestart() );
		worker.execute( this );
	}
	

	
	/**
	 * Shares checks and posting with disableHomeNetworkMode.
	 */
	public void enableHomeNetworkMode( IHomeNetworkChangedHandler handler ) {
		changeHomeNetworkMode( true, handler );
	}
	
	public void disableHomeNetworkMode( IHomeNetworkChangedHandler handler ) {
		changeHomeNetworkMode( false, handler );
	}
	
	/**
	 * Fails with NotSupported without settings or below BUILD_SUPPORTS_HOME_NETWORKS, and with
	 * AlreadyConnected when the mode already has the requested value; otherwise posts the new
	 * value.
	 */
	private void changeHomeNetworkMode( final boolean enable, final IHomeNetworkChangedHandler handler ) {
		ISettingsManager settings = getDeviceSettings();
		if( settings == null ) {
			if( handler != null ) {
				handler.homeNetworkChangeError( this, HomeNetworkChangedErrors.ERR_HN_NotSupported );
			}
			return;
		}
		if( settings.getVersionCode() < WearableConstants.BUILD_SUPPORTS_HOME_NETWORKS ) {
			if( handler != null ) {
				handler.homeNetworkChangeError( this, HomeNetworkChangedErrors.ERR_HN_NotSupported );
			}
			return;
		}
		// Requesting the current value (enable when already enabled, or disable when disabled) is
		// reported as ERR_HN_AlreadyConnected.
		if( settings.getHomeNetworkMode() == enable ) {
			if( handler != null ) {
				handler.homeNetworkChangeError( this, HomeNetworkChangedErrors.ERR_HN_AlreadyConnected );
			}
			return;
		}
		Map<String,Object> data = new HashMap<String,Object>();
		final String value = enable ? "true" : "false";
		// The field name is used as it stands; its value is the string "true" or "false".
		data.put( "sidelinken", value );
		Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Attempting to set Home network mode to %s", value) );
		// shouldPostRestart() decides whether this POST asks for a restart.
		PostSettingsTask worker = new PostSettingsTask( new IPostSettingsTaskHandler() {
			
			@Override
			public void settingsPostSuccessful(String response) {
				if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK) ) {
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					settings.setHomeNetworkMode( enable );
					Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Home Network Mode Changed to: %s --> response: %s", value, response) );
					if( handler != null ) {
						handler.homeNetworkChanged( Device.this, enable );
					}
				}
				else if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK_RESTART) ) {
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					settings.setHomeNetworkMode( enable );
					Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Home Network Mode Changed to: %s --> response: %s", value, response) );
					if( handler != null ) {
						handler.homeNetworkChanged( Device.this, enable );
					}
				}
				else {
					Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Home Network Mode NOT changed to: %s --> response %s", value, response) );
					if( handler != null ) {
						handler.homeNetworkChangeError( Device.this, HomeNetworkChangedErrors.ERR_HN_SaveError );
					}
				}
			}
			
			@Override
			public void settingsPostFailed() {
				Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Home Network Mode NOT changed to: %s POST Error", value) );
				if( handler != null ) {
					handler.homeNetworkChangeError( Device.this, HomeNetworkChangedErrors.ERR_HN_SaveError );
				}
			}
		}, data, shouldPostRestart() );
		worker.execute( this );
	}

	/**
	 * Starts a home-network scan. A null handler does nothing; unsupported firmware, disabled mode
	 * or a running scan are reported as errors. Auto backup is paused first, and the scan starts
	 * from the pause's callback.
	 */
	public void beginHomeNetworkScan( final IHomeNetworkScanHandler handler ) {
		if( handler == null ) {
			return;
		}
		
		// check firmware version
		ISettingsManager settings = getDeviceSettings();
		if( settings == null ) {
			if( handler != null ) {
				handler.homeNetworkScanError( this, HomeNetworkScanErrors.ERR_HNS_NotSupported );
			}
			return;
		}
		// Home-network scanning needs BUILD_SUPPORTS_HOME_NETWORKS or newer.
		if( settings.getVersionCode() < WearableConstants.BUILD_SUPPORTS_HOME_NETWORKS ) {
			if( handler != null ) {
				handler.homeNetworkScanError( this, HomeNetworkScanErrors.ERR_HNS_NotSupported );
			}
			return;
		}
		
		// check home network mode setting
		if( settings.getHomeNetworkMode() != true ) {
			// Home-network mode must be on in the cached settings.
			if( handler != null ) {
				handler.homeNetworkScanError( this, HomeNetworkScanErrors.ERR_HNS_NotEnabled );
			}
			return;
		}
		
		// Are we already scanning for home networks?
		if( isScanningForHomeNetworks() ) {
			// Only one scan can run at a time.
			if( handler != null ) {
				handler.homeNetworkScanError( this, HomeNetworkScanErrors.ERR_HNS_AlreadyScanning );
			}
			return;
		}
		
		// Do not auto backup during home network scan
		IAutoBackupManager autoBackup = getAutoBackupManager();
		if( autoBackup != null ) {
			// The scan starts only after the pause completes, whatever its outcome; success is
			// recorded so endHomeNetworkScan resumes backup only for a real pause.
			autoBackup.pauseBackup( new IAutoBackupCompleteHandler() {
				
				@Override
				public void autoBackupOperationComplete( boolean success ) {
					// Recorded before starting so endHomeNetworkScan knows whether to resume.
					_didPauseBackup = success;
					beginHomeNetworkScanInternal( handler );
				}
			});
		}
		else {
			beginHomeNetworkScanInternal( handler );
		}
	}
	
	/**
	 * Sets the scan handler, posts the start request, and on OK begins polling for results plus
	 * the overall timeout.
	 */
	private void beginHomeNetworkScanInternal( final IHomeNetworkScanHandler handler ) {
		
		// Set before posting, so isScanningForHomeNetworks() reports true while the start request
		// is in flight. Every start failure ends the scan, which clears it so a later scan is not
		// refused and resumes a backup paused for the scan.
		_homeNetworkScanHandler = handler;
		
		// post scan command
		Map<String,Object> data = new HashMap<String,Object>();
		// The start request has just this one field.
		data.put( "group", "scan" );
		Log.d( "WearableSDK", "Device::beginHomeNetworkScan() - Attempting to start Home Network Scan" );
		PostSettingsTask worker = new PostSettingsTask(  new IPostSettingsTaskHandler() {
			
			@Override
			public void settingsPostSuccessful(String response) {
				if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK) ) {
					Log.d( "WearableSDK", String.format("Device::beginHomeNetworkScan() - Home Network Scan started --> response: %s", response) );
					// Results are first polled 4 s after the device accepts the scan.
					startHomeNetworkScanTimer( false );
					// The overall timeout begins together with the first poll.
					startHomeNetworkScanTimeoutTimer();
				}
				else {
					Log.d( "WearableSDK", String.format("Device::beginHomeNetworkScan() - Home Network Scan NOT started --> response: %s", response) );
					endHomeNetworkScan();
					// handler is non-null here because beginHomeNetworkScan returns early for
					// null.
					handler.homeNetworkScanError( Device.this, HomeNetworkScanErrors.ERR_HNS_StartError );
				}
			}
			
			@Override
			public void settingsPostFailed() {
				Log.d( "WearableSDK", "Device::beginHomeNetworkScan() - Home Network Scan NOT started POST error" );
				endHomeNetworkScan();
				handler.homeNetworkScanError( Device.this, HomeNetworkScanErrors.ERR_HNS_StartError );
			}
		}, data, false );
		worker.execute( this );
	}
	
	
	/**
	 * The restart POST runs 5 s after a delivered batch or an unusable answer.
	 */
	private void startHomeNetworkRestartTimer() {
		_handler.postDelayed( _homeNetworkScanRestartRunnable, 5000 );
	}
	
	/**
	 * 4 s normally, 4000 × 2 = 8000 ms after a LOCKED reply.
	 */
	private void startHomeNetworkScanTimer( boolean extendedDelay ) {
		_handler.postDelayed( _homeNetworkScanStartRunnable, extendedDelay ? 4000 * 2 : 4000 );
	}
	
	/**
	 * Not removed before posting, so callers that post it twice leave two pending timeouts.
	 */
	public void startHomeNetworkScanTimeoutTimer() {
		_handler.postDelayed( _homeNetworkScanTimeoutRunnable, WearableConstants.HOME_NETWORK_SCAN_TIMEOUT );	
	}
	
	/**
	 * Reports whether a scan handler is set, which begins before the start POST is even answered.
	 */
	public boolean isScanningForHomeNetworks() {
		if( _homeNetworkScanHandler != null ) {
			return true;
		}
		return false;
	}

    //
    //#region Home Network Methods
    //

    /**
     * Ends the current home network scan operation.
     */
    public void endHomeNetworkScan() {
        /* check if we are scanning for home networks */
        if(this.isScanningForHomeNetworks()) {
            /* invalidate the home network scan handlers */
            _handler.removeCallbacks(_homeNetworkScanTimeoutRunnable);
            // All three scan Runnables are removed, since any one of them could otherwise run
            // later and issue a request for a finished scan.
            _handler.removeCallbacks(_homeNetworkScanStartRunnable);
            _handler.removeCallbacks(_homeNetworkScanRestartRunnable);
            /* clear the home network scan handler */
            _homeNetworkScanHandler = null;
            /* check if we paused auto backup */
            if(_didPauseBackup) {
                /* mark the backup resumed */
                _didPauseBackup = false;
                /* fetch the auto backup manager */
                IAutoBackupManager autoBackupManager = this.getAutoBackupManager();
                // getAutoBackupManager creates a manager if none exists, so this check does not
                // find null.
                if(autoBackupManager != null) {
                    /* in auto backup mode */
                    autoBackupManager.resumeBackup();
                }
            }
        }
    }

    /**
     * Requests the list of saved home networks.  The results will be returned using the callback handler provided.
     * This will fail if the device has home network mode disabled.  The list of results
     * will only include networks that have been saved on the device.
     *
     * @param handler callback handler for this request
     **/
    public void requestHomeNetworkList(final IHomeNetworkListHandler handler) {
        /* check if a handler was provided */
        if(handler != null) {
            /* fetch the current settings */
            ISettingsManager currentSettings = this.getDeviceSettings();
            /* ensure that we have current settings */
            if(currentSettings == null) {
                /* no current settings - fail the operation */
                if(handler != null) {
                    // A null handler skips the whole request, so errors are only reported to a
                    // non-null one.
                    handler.homeNetworkListError(this, IHomeNetworkListHandler.HomeNetworkListErrors.ERR_HNL_NotSupported);
                }
            } else {
                /* ensure the device version supports home network settings */
                if(currentSettings.getVersionCode() < WearableConstants.BUILD_SUPPORTS_HOME_NETWORKS) {
                    /* home network list not supported */
                    if(handler != null) {
                        handler.homeNetworkListError(this, IHomeNetworkListHandler.HomeNetworkListErrors.ERR_HNL_NotSupported);
                    }
                } else {
                    /* ensure that home network mode is enabled */
                    if(!currentSettings.getHomeNetworkMode()) {
                        /* home network mode is disabled - fail the operation */
                        if(handler != null) {
                            handler.homeNetworkListError(this, IHomeNetworkListHandler.HomeNetworkListErrors.ERR_HNL_NotEnabled);
                        }
                    } else {
                        /* the request looks valid */
                        Log.d("WearableSDK", "Device::requestHomeNetworkList() - Fetching the Home Network List");
                        /* attempt to get the home network list */
                        GetSettingsTask getHomeNetworkResultsTask = new GetSettingsTask(new IGetSettingsTaskHandler() {
                            @Override
                            public void settingsGetSuccessful(String response) {
                                /* check if the response is blank */
                                if(response == null) {
                                    /* unexpected response - retry */
                                    Log.d("WearableSDK", "Device::requestHomeNetworkList() - Unexpected Home Network List results...retrying");
                                    /* wait for a retry */
                                    final Timer restartHomeNetworkListTimer = new Timer();
                                    // A null reply is retried after 500 ms on a new Timer thread;
                                    // retries repeat for as long as the device answers null or
                                    // LOCKED.
                                    restartHomeNetworkListTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            Log.d("WearableSDK", "Device::requestHomeNetworkList() - Home Network List restart timer");
                                            // Cancelling inside the task ends this Timer's thread
                                            // after its single run.
                                            restartHomeNetworkListTimer.cancel();
                                            /* retry the home network list */
                                            requestHomeNetworkList(handler);
                                        }
                                    }, 500); /* 500ms - wait for a retry */
                                } else if(response.equals(DEVICE_SETTINGS_LOCKED)) {
                                    /* saved list locked - wait for a retry */
                                    Log.d("WearableSDK", String.format("Device::requestHomeNetworkList() - Home Network saved list locked (will retry) --> response: %s", response));
                                    /* wait for a retry */
                                    final Timer lockedRetryTimer = new Timer();
                                    lockedRetryTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            Log.d("WearableSDK", "Device::requestHomeNetworkList() - Home Network List restart timer");
                                            lockedRetryTimer.cancel();
                                            /* retry the home network list */
                                            requestHomeNetworkList(handler);
                                        }
                                    }, 500); /* 500ms - wait for a retry */
                                } else {
                                    /* construct the home network list from the response */
                                    List<HomeNetworkInfo> homeNetworkList = HomeNetworkInfoListFactory.createHomeNetworkResults(response, Device.this.getName());
                                    /* check if we fetched the home networks successfully */
                                    if(homeNetworkList == null) {
                                        /* problem fetching home network list */
                                        Log.d("WearableSDK", String.format("Device::requestHomeNetworkList() - Unexpected response --> response: %s", response));
                                        /* handle the error */
                                        handler.homeNetworkListError(Device.this, IHomeNetworkListHandler.HomeNetworkListErrors.ERR_HNL_FetchError);
                                    } else {
                                        /* fetched the home networks */
                                        Log.d("WearableSDK", String.format("Device::requestHomeNetworkList() - Home Network List returned %d results", homeNetworkList.size()));
                                        /* retrieved the home network results */
                                        handler.homeNetworkListResults(Device.this, homeNetworkList);
                                    }
                                }
                            }

                            @Override
                            public void settingsGetFailed() {
                                /* error fetching home networks */
                                Log.d("WearableSDK", "Device::requestHomeNetworkList() - Error getting the Home Network List");
                                /* handle the error */
                                handler.homeNetworkListError(Device.this, IHomeNetworkListHandler.HomeNetworkListErrors.ERR_HNL_FetchError);
                            }
                        }, "?group=saved");
                        // Fetches the saved list rather than scan results; replies are parsed by
                        // the same factory as scan results.
                        getHomeNetworkResultsTask.execute(this);
                    }
                }
            }
        }
    }

    /**
     * Adds a new hidden home network to this device. This will fail if the device has home network mode disabled.
     *
     * @param name name of the hidden network
     * @param security security model for the hidden network
     * @param password network password for the hidden network
     * @param callback callback handler for this request
     */
    public void addHiddenHomeNetwork(String name, WiFiSecurityModel security, String password, final IHomeNetworkAddHandler callback) {
        /* check for a valid network name */
        if(name == null) {
            /* empty network name - fail the operation */
            if(callback != null) {
                // A null name fails at once; otherwise the name's ISO-8859-15 bytes become the
                // SSID of a new HomeNetworkInfo passed to addHomeNetwork with the given security
                // and password.
                callback.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_NullSSID);
            }
        } else {
            /* the name appears valid */
            try {
                /* discover the SSID bytes of this name */
                byte[] ssid = name.getBytes("ISO-8859-15");
                /* create the new home network */
                HomeNetworkInfo network = new HomeNetworkInfo(name, ssid, 0, false, security);
                /* add the home network */
                this.addHomeNetwork(network, password, callback);
            } catch(UnsupportedEncodingException e) {
                /* problem encoding this SSID */
                if(callback != null) {
                    // Reported as ERR_HNA_BadSSID when the charset is unavailable.
                    callback.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_BadSSID);
                }
            }
        }
    }

    /**
     * Adds a new home network to this device. This will fail if the device has home network mode disabled.
     * @param network home network description
     * @param password network password
     * @param handler callback handler for this request
     */
    public void addHomeNetwork(final HomeNetworkInfo network, String password, final IHomeNetworkAddHandler handler) {
        /* fetch the current settings */
        ISettingsManager currentSettings = this.getDeviceSettings();
        /* ensure that we have current settings */
        if(currentSettings == null) {
            /* no current settings - fail the operation */
            if(handler != null) {
                // Checks run in order: settings, firmware, home-network mode, a non-null network,
                // password presence matching the security type, then password validity for WEP and
                // WPA2.
                handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_NotSupported);
            }
        } else {
            /* ensure the device version supports home network settings */
            if(currentSettings.getVersionCode() < WearableConstants.BUILD_SUPPORTS_HOME_NETWORKS) {
                /* home network settings not supported */
                if(handler != null) {
                    handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_NotSupported);
                }
            } else {
                /* ensure that home network mode is enabled */
                if(!currentSettings.getHomeNetworkMode()) {
                    /* home network mode is disabled - fail the operation */
                    if(handler != null) {
                        handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_NotEnabled);
                    }
                } else {
                    /* verify the parameters */
                    if(network == null) {
                        /* home network is null - fail the operation */
                        if(handler != null) {
                            // A null network gives ERR_HNA_NullNetwork before any password check.
                            handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_NullNetwork);
                        }
                    } else if(network.getSecurity() == WiFiSecurityModel.WFS_None && password != null) {
                        /* extra password - fail the operation */
                        if(handler != null) {
                            // An open network with a password is rejected as extra.
                            handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_ExtraPassword);
                        }
                    } else if(network.getSecurity() != WiFiSecurityModel.WFS_None && password == null) {
                        /* must provide a password - fail the operation */
                        if(handler != null) {
                            // A secured network without a password is rejected as missing.
                            handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_MissingPassword);
                        }
                    } else if(network.getSecurity() == WiFiSecurityModel.WFS_WEP && this.validateSecurityPassword(password, WiFiSecurityModel.WFS_WEP) != ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_Okay) {
                        /* this is not a valid WEP password */
                        if(handler != null) {
                            // A WEP password must pass validateSecurityPassword before it is
                            // encoded below.
                            handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_BadPassword);
                        }
                    } else if(network.getSecurity() == WiFiSecurityModel.WFS_WPA2 && this.validateSecurityPassword(password, WiFiSecurityModel.WFS_WPA2) != ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_Okay) {
                        /* this is not a valid WPA password */
                        if(handler != null) {
                            handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_BadPassword);
                        }
                    } else {
                        /* all fields look reasonable */
                        Map<String, Object> postFields = new HashMap<String, Object>();
                        /* set the group (saved networks) */
                        postFields.put("group", "saved");
                        /* set the action (for saving the SSID) */
                        postFields.put("action", "save");
                        /* set the SSID - correcting potential encoding problems */
                        try {
                            /* set the SSID without encode issues */
                            postFields.put("ssid", new String(network.getName().getBytes("UTF-8"), "ISO-8859-15"));
                        } catch(UnsupportedEncodingException e) {
                            /* invalid ssid */
                            Log.e("WearableSDK", "Device::addHomeNetwork() - Error encoding ssid (" + network.getName() + ") --> " + e);
                            /* handle the error - */
                            if(handler != null) {
                                // The SSID is posted as its UTF-8 bytes, one character per byte.
                                handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_BadSSID);
                            }
                            /* all done */
                            return;
                        }
                        /* set the security type */
                        if(network.getSecurity() == WiFiSecurityModel.WFS_None) {
                            /* no security */
                            postFields.put("security", "none");
                        } else if(network.getSecurity() == WiFiSecurityModel.WFS_WEP) {
                            /* WEP - a hex key (26 or 10 digits) is decoded, a 13-character key is sent as typed */
                            String encodedPassword;
                            /* attempt to encode the WEP password */
                            try {
                                /* encode the password */
                                encodedPassword = password.length() == 26 || password.length() == 10 ? new String(this.hexStringToByteArray(password), "ISO-8859-1") : password;
                            } catch(UnsupportedEncodingException e) {
                                /* invalid password */
                                Log.e("WearableSDK", "Device::addHomeNetwork() - Error encoding wep password: " + e);
                                /* handle the error - */
                                if(handler != null) {
                                    // The hex key's bytes map one-to-one to chars under
                                    // ISO-8859-1.
                                    handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_BadPassword);
                                }
                                /* all done */
                                return;
                            }
                            /* using WEP */
                            postFields.put("security", "wep");
                            /* set the password - must match with the proper encoding */
                            postFields.put("password", encodedPassword);
                        } else if(network.getSecurity() == WiFiSecurityModel.WFS_WPA2) {
                            /* using WPA 2 */
                            postFields.put("security", "wpa");
                            /* construct the password using PBKDF2 */
                            byte[] generatedPassword = PBKDF2.generateKey(password, network.getName());
                            /* make sure we generated a key */
                            if(generatedPassword == null) {
                                /* invalid password */
                                Log.e("WearableSDK", "Device::addHomeNetwork() - Error encoding wpa password");
                                /* handle the error - */
                                if(handler != null) {
                                    // The WPA2 key is derived from the password and the network's
                                    // name; a null key stops the request with ERR_HNA_BadPassword.
                                    handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_BadPassword);
                                }
                                /* all done */
                                return;
                            }
                            /* set the password - must match with the proper encoding */
                            postFields.put("password", generatedPassword);
                        } else {
                            /* not a supported security type */
                            if(handler != null) {
                                // Reached for security types other than none, WEP and WPA2.
                                handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_InvalidSecurityType);
                            }
                            /* all done */
                            return;
                        }
                        /* the request looks valid */
                        Log.d("WearableSDK", String.format("Device::addHomeNetwork() - Attempting to add Home Network: %s", network.getName()));
                        /* attempt to put the new home network changes */
                        PostSettingsTask addHomeNetworkTask = new PostSettingsTask(new IPostSettingsTaskHandler() {
                            @Override
                            public void settingsPostSuccessful(String response) {
                                /* check if the home network was added successfully */
                                if(response != null && response.equals(DEVICE_SETTINGS_SAVE_OK)) {
                                    /* home network added */
                                    Log.d("WearableSDK", String.format("Device::addHomeNetwork() - Home Network added --> response: %s", response));
                                    /* callback that the network was added */
                                    if(handler != null) {
                                        handler.homeNetworkAdded(Device.this, network);
                                    }
                                } else if(response != null && response.equals(DEVICE_SETTINGS_DUPLICATE)) {
                                    /* home network added, but it was a duplicate */
                                    Log.d("WearableSDK", String.format("Device::addHomeNetwork() - Home Network added (duplicate) --> response: %s", response));
                                    /* callback that the network was added */
                                    if(handler != null) {
                                        // A duplicate reply is reported as a successful add.
                                        handler.homeNetworkAdded(Device.this, network);
                                    }
                                } else if(response != null && response.equals(DEVICE_SETTINGS_FULL)) {
                                    /* home network NOT added, the list is full */
                                    Log.d("WearableSDK", String.format("Device::addHomeNetwork() - Home Network NOT added (full) --> response: %s", response));
                                    /* handle the error */
                                    if(handler != null) {
                                        // A full list is reported as ERR_HNA_ListFull; other
                                        // replies as ERR_HNA_SaveError.
                                        handler.homeNetworkAddError(Device.this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_ListFull);
                                    }
                                } else {
                                    /* home network NOT added, problem saving */
                                    Log.d("WearableSDK", String.format("Device::addHomeNetwork() - Home Network NOT added --> response: %s", response));
                                    /* handle the error */
                                    if(handler != null) {
                                        handler.homeNetworkAddError(Device.this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_SaveError);
                                    }
                                }
                            }

                            @Override
                            public void settingsPostFailed() {
                                /* error adding home network */
                                Log.d("WearableSDK", "Device::addHomeNetwork() - Home Network NOT added POST error");
                                /* handle the error */
                                if(handler != null) {
                                    handler.homeNetworkAddError(Device.this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_SaveError);
                                }
                            }
                        }, postFields, false);
                        // No restart is requested for list changes.
                        addHomeNetworkTask.execute(this);
                    }
                }
            }
        }
    }

    /**
     * Removes a home network from this device. This will fail if the device has home network mode disabled.
     *
     * @param network home network description
     * @param handler callback handler for this request
     */
    public void removeHomeNetwork(final HomeNetworkInfo network, final IHomeNetworkRemoveHandler handler) {
        /* fetch the current settings */
        ISettingsManager currentSettings = this.getDeviceSettings();
        /* ensure that we have current settings */
        if(currentSettings == null) {
            /* no current settings - fail the operation */
            if(handler != null) {
                handler.homeNetworkRemoveError(this, IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.ERR_HNR_NotSupported);
            }
        } else {
            /* ensure the device version supports home network settings */
            if(currentSettings.getVersionCode() < WearableConstants.BUILD_SUPPORTS_HOME_NETWORKS) {
                /* home network settings not supported */
                if(handler != null) {
                    handler.homeNetworkRemoveError(this, IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.ERR_HNR_NotSupported);
                }
            } else {
                /* ensure that home network mode is enabled */
                if(!currentSettings.getHomeNetworkMode()) {
                    /* home network mode is disabled - fail the operation */
                    if(handler != null) {
                        handler.homeNetworkRemoveError(this, IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.ERR_HNR_NotEnabled);
                    }
                } else {
                    /* verify the parameters */
                    if(network == null) {
                        /* home network is null - fail the operation */
                        if(handler != null) {
                            // Same checks as addHomeNetwork up to the null network; no password is
                            // involved in removal.
                            handler.homeNetworkRemoveError(this, IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.ERR_HNR_NullNetwork);
                        }
                    } else {
                        /* all fields look reasonable */
                        Map<String, Object> postFields = new HashMap<String, Object>();
                        /* set the group (saved networks) */
                        postFields.put("group", "saved");
                        /* set the action (for deleting the SSID) */
                        postFields.put("action", "delete");
                        /* set the SSID - correcting potential encoding problems */
                        try {
                            /* set the SSID without encode issues */
                            postFields.put("ssid", new String(network.getName().getBytes("UTF-8"), "ISO-8859-15"));
                        } catch(UnsupportedEncodingException e) {
                            /* invalid ssid */
                            Log.e("WearableSDK", "Device::removeHomeNetwork() - Error encoding ssid (" + network.getName() + ") --> " + e);
                            /* handle the error - */
                            if(handler != null) {
                                // The SSID sent for deletion is encoded the same way as when
                                // adding.
                                handler.homeNetworkRemoveError(this, IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.ERR_HNR_BadSSID);
                            }
                            /* all done */
                            return;
                        }
                        /* the request looks valid */
                        Log.d("WearableSDK", String.format("Device::removeHomeNetwork() - Attempting to remove Home Network: %s", network.getName()));
                        /* attempt to put the new home network changes */
                        PostSettingsTask removeHomeNetworkTask = new PostSettingsTask(new IPostSettingsTaskHandler() {
                            @Override
                            public void settingsPostSuccessful(String response) {
                                /* check if the home network was removed successfully */
                                if(response != null && response.equals(DEVICE_SETTINGS_SAVE_OK)) {
                                    /* home network removed */
                                    Log.d("WearableSDK", String.format("Device::removeHomeNetwork() - Home Network removed --> response: %s", response));
                                    /* callback that the network was removed */
                                    if(handler != null) {
                                        handler.homeNetworkRemoved(Device.this, network);
                                    }
                                } else if(response != null && response.equals(DEVICE_SETTINGS_NOT_FOUND)) {
                                    /* home network NOT removed, network not found */
                                    Log.d("WearableSDK", String.format("Device::removeHomeNetwork() - Home Network NOT removed (not found) --> response: %s", response));
                                    /* handle the error */
                                    if(handler != null) {
                                        // A not-found reply maps to ERR_HNR_NetworkNotInList;
                                        // other replies to ERR_HNR_SaveError.
                                        handler.homeNetworkRemoveError(Device.this, IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.ERR_HNR_NetworkNotInList);
                                    }
                                } else {
                                    /* home network NOT removed, problem saving */
                                    Log.d("WearableSDK", String.format("Device::removeHomeNetwork() - Home Network NOT removed --> response: %s", response));
                                    /* handle the error */
                                    if(handler != null) {
                                        handler.homeNetworkRemoveError(Device.this, IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.ERR_HNR_SaveError);
                                    }
                                }
                            }

                            @Override
                            public void settingsPostFailed() {
                                /* error removing home network */
                                Log.d("WearableSDK", "Device::removeHomeNetwork() - Home Network NOT removed POST error");
                                /* handle the error */
                                if(handler != null) {
                                    handler.homeNetworkRemoveError(Device.this, IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.ERR_HNR_SaveError);
                                }
                            }
                        }, postFields, false);
                        // No restart is requested for removal.
                        removeHomeNetworkTask.execute(this);
                    }
                }
            }
        }
    }

    /**
     * Connects this device to a home network.
     * This will fail if the device has home network mode disabled.
     *
     * @param network home network description
     * @param handler callback handler for this request
     */
    public void connectToHomeNetwork(final HomeNetworkInfo network, final IHomeNetworkConnectHandler handler) {
            /* fetch the current settings */
            ISettingsManager currentSettings = this.getDeviceSettings();
            /* ensure that we have current settings */
            if(currentSettings == null) {
                /* no current settings - fail the operation */
                if(handler != null) {
                    // Checks settings, firmware and home-network mode before touching anything.
                    handler.homeNetworkConnectError(this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_NotSupported);
                }
            } else {
                /* ensure the device version supports home network settings */
                if(currentSettings.getVersionCode() < WearableConstants.BUILD_SUPPORTS_HOME_NETWORKS) {
                    /* home network settings not supported */
                    if(handler != null) {
                        handler.homeNetworkConnectError(this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_NotSupported);
                    }
                } else {
                    /* ensure that home network mode is enabled */
                    if(!currentSettings.getHomeNetworkMode()) {
                        /* home network mode is disabled - fail the operation */
                        if(handler != null) {
                            handler.homeNetworkConnectError(this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_NotEnabled);
                        }
                    } else {
                        /* verify the parameters */
                        if(network == null) {
                            /* home network is null - fail the operation */
                            if(handler != null) {
                                // A null network fails before any scan, monitoring or backup state
                                // is changed.
                                handler.homeNetworkConnectError(this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_NullNetwork);
                            }
                        } else {
                            /* clear any current home network scans */
                            this.endHomeNetworkScan();
                            /* stop monitoring the device */
                            this.endDeviceMonitoring();
                            /* fetch the auto backup manager */
                            IAutoBackupManager autoBackupManager = this.getAutoBackupManager();
                            // A running scan and monitoring were stopped above; backup is paused
                            // next, and the connect request goes out from the pause's callback.
                            if(autoBackupManager != null) {
                                /* in auto backup mode - pause the auto backup operation */
                                autoBackupManager.pauseBackup(new IAutoBackupCompleteHandler() {
                                    @Override
                                    public void autoBackupOperationComplete(boolean success) {
                                        /* set the did pause value */
                                        _didPauseBackup = success;
                                        /* connect to home network */
                                        Device.this.connectToHomeNetworkInternal(network, handler);
                                    }
                                });
                            } else {
                                /* not in auto backup mode */
                                Device.this.connectToHomeNetworkInternal(network, handler);
                            }
                        }
                    }
                }
        }
    }

    //
    //#endregion
    //

    private void connectToHomeNetworkInternal(HomeNetworkInfo hn, final IHomeNetworkConnectHandler handler) {

        //
        // Fill post parameters:
        // 	1. group = "saved" (always)
        // 	2. action = "connect" (always)
        // 	3. ssid = HomeNetworkInfo.getName() encoded as ISO-8859-15
        //
        Map<String, Object> data = new HashMap<String, Object>();
        // Connect requests go to the saved-networks group, so the network must already be saved on
        // the device.
        data.put("group", "saved");
        data.put("action", "connect");

        try {
            // The SSID is posted as its UTF-8 bytes, one character per byte.
            String ssid = new String(hn.getName().getBytes("UTF-8"), "ISO-8859-15");
            data.put("ssid", ssid);
        }
        catch (UnsupportedEncodingException e) {
            Log.e("WearableSDK", "Device::connectToHomeNetwork() - Error encoding ssid (" + hn.getName() + ") --> " + e);
            if (handler != null) {
                handler.homeNetworkConnectError(this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_BadSSID);
            }
            return;
        }
        Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - Attempting to connect to Home Network: %s", hn.getName()));
        PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
            @Override
            public void settingsPostSuccessful(String s) {
                // An OK reply only means the device started connecting; the real outcome comes
                // from the polls.
                if (s != null && s.equals(DEVICE_SETTINGS_SAVE_OK)) {
                    Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - Success starting Home Network connection request --> response: %s", s));
                    if (handler != null) {
                        // Save reference to handler
                        _homeNetworkConnectHandler = handler;
                        // A fresh attempt starts with no reconnect recorded.
                        triedToReconnect = false;
                        // Polls begin 2 s later; the 90 s timeout starts next.
                        startHomeNetworkConnectionTimer();
                        // Both timers start only when a handler was given; without one the request
                        // is sent but not followed.
                        startHomeNetworkConnectionTimeoutTimer();
                    }
                }
                else if (s != null && s.equals(DEVICE_SETTINGS_NOT_FOUND)) {
                    Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - Home Network connection NOT started (not found) --> response: %s", s));
                    if (handler != null) {
                        // The network is not in the device's saved list.
                        handler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_NetworkNotInList);
                    }
                }
                else {
                    Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - Home Network connected NOT started --> response: %s", s));
                    if (handler != null) {
                        // Any other reply, including null, is reported as
                        // ERR_HNC_ConnectRequestError.
                        handler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectRequestError);
                    }
                }
            }

            @Override
            public void settingsPostFailed() {
                Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - POST error connecting to home network: %s", hn.getName()));
                if (handler != null) {
                    handler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectRequestError);
                }
            }
        },
                data, false);
        // No restart is requested for the connect command.
        post.execute(this);
    }

    /**
     * Resets the reconnect flag on every schedule, then posts the next poll 2 s later.
     */
    private void startHomeNetworkConnectionTimer() {
        triedToReconnect = false;
        _handler.postDelayed(_homeNetworkConnectRunnable, 2000L);
    }

    /**
     * 90,000 ms = 90 s bound on the whole connection attempt.
     */
    private void startHomeNetworkConnectionTimeoutTimer() {
        _handler.postDelayed(_homeNetworkConnectTimeoutRunnable, 90000L);
    }

    /**
     * True only when settings exist, the version code is positive, the device has the
     * firmware-update feature, and its update version is 2 or higher.
     */
    public boolean firmwareSupportsAutoUpdate() {
        ISettingsManager settings = getDeviceSettings();
        if (settings == null) {
            return false;
        }
        if (settings.getVersionCode() <= 0) {
            return false;
        }
        if (!settings.getFeatures().hasFWUpdate()) {
            return false;
        }
        // A firmware-update version of 1 disables automatic updates.
        if (settings.getFeatures().getFWUpdateVersion() < 2) {
            return false;
        }
        return true;
    }

    /**
     * Compares the current build with the one stored under this MAC in shared preferences and
     * stores the current one. The first call stores and returns false; a later change returns true
     * once, e.g. stored 1100 and now 1105 gives true, and the next call false.
     */
    public boolean hasNewFirmwareSinceLastConnection() {
        ISettingsManager settings = getDeviceSettings();
        if (settings == null) {
            return false;
        }
        String serial = settings.getMACAddress();
        if (serial == null) {
            return false;
        }
        if (settings.getVersionCode() <= 0) {
            return false;
        }
        // The key includes the MAC, so each device keeps its own stored build.
        String key = "WearableLastFW_" + serial;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
        int value = pref.getInt(key, -1);
        // -1 means nothing stored yet for this device.
        if (value == -1) {
            setNewFirmwareSinceLastConnectionValue(settings.getVersionCode());
            return false;
        }
        else if (value != settings.getVersionCode()) {
            // The new build is stored before returning true, so the change is reported once.
            setNewFirmwareSinceLastConnectionValue(settings.getVersionCode());
            return true;
        }
        return false;
    }

    /**
     * True when the cached settings report a pending build other than -1 or 0; shared preferences
     * are not read here.
     */
    public boolean hasNewFirmwareWaitingForUpdate() {
        ISettingsManager settings = getDeviceSettings();
        if (settings == null) {
            return false;
        }
        String serial = settings.getMACAddress();
        if (serial == null) {
            return false;
        }
        if (settings.getVersionCode() <= 0) {
            return false;
        }
        // Both -1 and 0 mean nothing is pending.
        if ((settings.getPendingBuildCode() != -1) && (settings.getPendingBuildCode() != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Writes 0 to a per-MAC preference key; it does not change the cached settings' pending build.
     */
    public void clearNewFirmwareWaitingForUpdate() {
        ISettingsManager settings = getDeviceSettings();
        if (settings == null) {
            return;
        }
        String serial = settings.getMACAddress();
        if (serial == null) {
            return;
        }
        if (settings.getVersionCode() <= 0) {
            return;
        }
        // The key differs from the one hasNewFirmwareSinceLastConnection uses.
        String key = "WearableUpdateFW_" + serial;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, 0);
        editor.apply();
        return;
    }

    /**
     * Uploads the bundled image when hasFirmwareUpdate and firmwareSupportsAutoUpdate both agree;
     * otherwise reports false at once. Success reports true; failure and a full disk report false.
     */
    public void automaticallyUpdateFirmware(final IAutomaticFirmwareUpdateHandler handler) {

        // Also returns false when a pending build is already waiting, since hasFirmwareUpdate
        // checks that.
        if (!hasFirmwareUpdate()) {
            if (handler != null) handler.automaticFirmwareUpdateComplete(false);
            return;
        }
        if (!firmwareSupportsAutoUpdate()) {
            if (handler != null) handler.automaticFirmwareUpdateComplete(false);
            return;
        }
        // The size comes from firmwareSize(), which is -1 when it cannot be determined.
        FirmwareUpdateTask task = new FirmwareUpdateTask(this.firmwareSize(), new IFirmwareTaskHandler() {
            @Override
            public void firmwareUpdateSuccess() {
                if (handler != null) {
                    handler.automaticFirmwareUpdateComplete(true);
                }
            }

            // Progress is not passed on.
            @Override
            public void firmwareUpdateProgress(long uploaded, long total) {
            }

            // Failure and a full disk both report false. The cardIssue flag is not passed on.
            @Override
            public void firmwareUpdateFailed(boolean cardIssue) {
                if (handler != null) {
                    handler.automaticFirmwareUpdateComplete(false);
                }
            }

            @Override
            public void firmwareUpdateDiskFull() {
                if (handler != null) {
                    handler.automaticFirmwareUpdateComplete(false);
                }
            }
        });
        // Opens a new stream from the raw resource for the task to read.
        task.setFirmwareStream(this.firmwareStream());
        task.execute(this);
    }

    /**
     * Stores the build under the same per-MAC key hasNewFirmwareSinceLastConnection reads; nothing
     * happens without settings or MAC.
     */
    private void setNewFirmwareSinceLastConnectionValue(int value) {
        ISettingsManager settings = getDeviceSettings();
        if (settings == null) {
            return;
        }
        String serial = settings.getMACAddress();
        if (serial == null) {
            return;
        }
        String key = "WearableLastFW_" + serial;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
        return;
    }

    /**
     * Lets the SDK force an update even when the build is not below the target.
     */
    private boolean firmwareForceUpdate() {
        return WearableSDK.getInstance().getForceFWUpdate();
    }

    /**
     * True when the device supports updates, card 0 is mounted with more than 5 MB free, no build
     * is pending, and the model's target is above the current build, or forcing is on.
     */
    public boolean hasFirmwareUpdate() {

        ISettingsManager settings = getDeviceSettings();

        // Have a valid settings manager object?
        if (settings == null) {
            return false;
        }

        // Does this device support firmware updates?
        if (!settings.getFeatures().hasFWUpdate()) {
            return false;
        }

        // Is there at least one card?
        if (settings.getNumberOfCards() <= 0) {
            return false;
        }

        // Get information about the first card in the list
        CardInfo info = settings.getCard(0);

        // Make sure the card: 1. is mounted and 2. has enough free space for a firmware update
        if ((info == null) || (info.getStatus() != CardStatus.CS_Mounted)) {
            return false;
        }
        // Free space is blocks times block size: 10,000 blocks of 512 bytes is 5,120,000 bytes,
        // not above 5,242,880, so no update.
        if ((info.getFree() * info.getBlockSize()) <= FW_UPDATE_SIZE) {
            return false;
        }

        // Get current firmware version
        int fw = settings.getVersionCode();
        // A positive pending build is used as the build to compare.
        if (settings.getPendingBuildCode() > 0) {
            fw = settings.getPendingBuildCode();
        }

        // Do we already have a new firmware waiting to be updated?
        if (hasNewFirmwareWaitingForUpdate()) {
            // Checked before the model switch, so a waiting build stops even a forced update.
            return false;
        }

        // Is there a firmware update for the Device model?
        switch (settings.getModel()) {
            // Each case compares with its target or honours the force flag; models outside these
            // three return false.
            case DT_WFD_128K:
                return (fw < WFD_128K_FW || firmwareForceUpdate());
            case DT_WFD_256K:
                return (fw < WFD_256K_FW || firmwareForceUpdate());
            case DT_WFD_V2:
                SettingsManager impl = (SettingsManager)settings;
                // The exact build-model string A03E, ignoring case, selects the other V2 target.
                if ("A03E".equalsIgnoreCase(impl.getBuildModel())) {
                    return (fw < WFD_V2_FW_EXFAT || firmwareForceUpdate());
                }
                else {
                    return (fw < WFD_V2_FW_REG || firmwareForceUpdate());
                }
            default:
                return false;
        }
    }

    /**
     * Returns the label matching the image hasFirmwareUpdate would choose, or null without
     * settings, without the feature, or for other models.
     */
    public String firmwareUpdateVersion() {
        ISettingsManager settings = getDeviceSettings();
        if (settings == null) {
            return null;
        }
        if (!settings.getFeatures().hasFWUpdate()) {
            return null;
        }
        // Is there a firmware update for the Device model?
        switch (settings.getModel()) {
            case DT_WFD_128K:
                return WFD_128K_FW_STRING;
            case DT_WFD_256K:
                return WFD_256K_FW_STRING;
            case DT_WFD_V2:
                SettingsManager impl = (SettingsManager)settings;
                if ("A03E".equalsIgnoreCase(impl.getBuildModel())) {
                    return WFD_V2_FW_EXFAT_STRING;
                }
                else {
                    return WFD_V2_FW_REG_STRING;
                }
            default:
                return null;
        }
    }

    /**
     * Each call opens a new stream from the app's raw resources; the caller owns it and must close
     * it. Null without settings, without the feature, or for other models.
     */
    public InputStream firmwareStream() {
        ISettingsManager settings = getDeviceSettings();
        if (settings == null) {
            return null;
        }
        if (!settings.getFeatures().hasFWUpdate()) {
            return null;
        }

        // Is there a firmware update for the Device model?
        switch (settings.getModel()) {
            case DT_WFD_128K:
                // Resources come from the Application held by WearableSDK.
                return WearableSDK.getInstance().getApplication().getResources().openRawResource(R.raw.wfd1105);
            case DT_WFD_256K:
                return WearableSDK.getInstance().getApplication().getResources().openRawResource(R.raw.wfd1105e);
            case DT_WFD_V2:
                SettingsManager impl = (SettingsManager)settings;
                if ("A03E".equalsIgnoreCase(impl.getBuildModel())) {
                    return WearableSDK.getInstance().getApplication().getResources().openRawResource(R.raw.wfd2050e);
                }
                else {
                    return WearableSDK.getInstance().getApplication().getResources().openRawResource(R.raw.wfd2050s);
                }
            default:
                return null;
        }
    }

    /**
     * Opens the resource, takes available() as its size, and closes it in finally even if
     * available() throws.
     */
    private long rawResourceSize(int resId) throws IOException {
        InputStream stream = WearableSDK.getInstance().getApplication().getResources().openRawResource(resId);
        try {
            // The reported size is whatever available() returns for this resource stream.
            return stream.available();
        } finally {
            stream.close();
        }
    }

    /**
     * Size of the image firmwareStream would open: -1 without settings, without the feature, for
     * other models, or on an IOException.
     */
    public long firmwareSize() {
        ISettingsManager settings = getDeviceSettings();
        if (settings == null) {
            return -1;
        }
        if (!settings.getFeatures().hasFWUpdate()) {
            return -1;
        }
        // Is there a firmware update for the Device model?
        switch (settings.getModel()) {
            case DT_WFD_128K:
                // An IOException is swallowed and ends in -1 below.
                try {
                    return rawResourceSize(R.raw.wfd1105);
                } catch (IOException e) { }
                return -1;
            case DT_WFD_256K:
                try {
                    return rawResourceSize(R.raw.wfd1105e);
                } catch (IOException e) { }
                return -1;
            case DT_WFD_V2:
                SettingsManager impl = (SettingsManager)settings;
                try {
                    if ("A03E".equalsIgnoreCase(impl.getBuildModel())) {
                        return rawResourceSize(R.raw.wfd2050e);
                    }
                    else {
                        return rawResourceSize(R.raw.wfd2050s);
                    }
                } catch (IOException e) { }
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Firmware updates are reported as needing a restart regardless of device or version.
     */
    public boolean requiresRestartForFW() { return true; }

    /**
     * Creates a manager on first use even when not connected, so the result is not null.
     */
    public IAutoBackupManager getAutoBackupManager() {
        if (_autoBackupMgr == null) {
            _autoBackupMgr = new AutoBackupManager();
        }
        return _autoBackupMgr;
    }
}
