package com.lorberia.sdk.data;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.HardwareManager;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IDeviceMonitorHandler;
import com.lorberia.sdk.settings.IHomeNetworkConnectHandler;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler;
import com.lorberia.sdk.settings.ISettingsRefreshHandler;
import com.lorberia.sdk.tasks.GetSettingsTask;
import com.lorberia.sdk.tasks.IGetSettingsTaskHandler;
import com.lorberia.sdk.tasks.IPostSettingsTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.PostSettingsTask;
import com.lorberia.sdk.tasks.SettingsTask;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Device implements Parcelable {
	/**
	 * The 128K and 256K builds share one number and differ only by the suffix in their display
	 * strings. The same holds for the two V2 builds.
	 */
	private static int WFD_128K_FW = 1105;
	private static String WFD_128K_FW_STRING = "3.4.2 (1105)";
	private static int WFD_256K_FW = 1105;
	private static String WFD_256K_FW_STRING = "3.4.2 (1105E)";	
	private static String WFD_V2_FW_REG_STRING = "4.1.0 (2050S)";
	private static int WFD_V2_FW_REG = 2050;
	private static String WFD_V2_FW_EXFAT_STRING = "4.1.0 (2050E)";
	private static int WFD_V2_FW_EXFAT = 2050;
	
	/**
	 * Device replies are compared with equals(), so they must match these strings exactly,
	 * including attributes.
	 */
	private static String DEVICE_SETTINGS_SAVE_OK = "<status>ok</status>";
	private static String DEVICE_SETTINGS_SAVE_OK_RESTART = "<status restart=\"pending\">ok</status>";
	private static String DEVICE_SETTINGS_DUPLICATE = "<status>duplicate</status>";
	private static String DEVICE_SETTINGS_FULL = "<status>full</status>";
	private static String DEVICE_SETTINGS_NOT_FOUND = "<status>notfound</status>";
	private static String DEVICE_SETTINGS_LOCKED = "<status>locked</status>";
	private static String DEVICE_SETTINGS_SCANNING = "<status>scanning</status>";
	private static String DEVICE_SETTINGS_NONE = "<status>none</status>";
	
	boolean triedToReconnect = false;
	/**
	 * Parcelable needs this CREATOR. Each parcel is rebuilt through the Parcel constructor.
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
	
	private AutoBackupManager _autoBackupMgr;
	private HardwareManager _hardwareManager;
	private IDeviceMonitorHandler _deviceMonitorHandler;
	private IHomeNetworkScanHandler _homeNetworkScanHandler;
	private IHomeNetworkConnectHandler _homeNetworkConnectHandler;
	private volatile boolean _fetchedApModeSettings;
	
	/**
	 * These are volatile so a write on one thread is seen by reads on other threads without
	 * locking.
	 */
	private volatile int _lifeCount = 64;
	private volatile int _homeNetworkLife = 16;
	private volatile int _apModeLife = 16;
	private volatile int _homeNetworkWaitCount = 8;
	private boolean _viaHomeNetwork;
	private String _apModeIPAddress = null;
	private volatile boolean _revertWiFiOnDisconnect;
	private volatile boolean _enableAutoRestart = true;
	private volatile boolean _didPauseBackup = false;

	public Device(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	private static long FW_UPDATE_SIZE = (5 * 1024 * 1024);
	
	/**
	 * new Handler() binds to the Looper of the thread that builds this Device, so a Device must be
	 * created on a thread with a Looper. Every timer runnable below runs on that thread.
	 */
	private Handler _handler = new Handler();
	private Runnable _homeNetworkScanRestartRunnable = new Runnable() {
		@Override
		public void run() {
			Map<String, Object> postValues = new HashMap<String, Object>();
			postValues.put("group", "scan");
			Log.d("WearableSDK", "Device::startHomeNetworkRestartTimer() - Attempting to restart Home Network Scan");
			PostSettingsTask scanPost = new PostSettingsTask(new IPostSettingsTaskHandler() {
				
	            @Override
	            public void settingsPostFailed() {
	            	Log.d("WearableSDK", "Device::beginHomeNetworkScan() - Home Network Scan NOT restarted POST error");
	                // return result to user
	                IHomeNetworkScanHandler deviceHandler = _homeNetworkScanHandler;
	        		endHomeNetworkScan();
	                if(deviceHandler != null) {
	                	deviceHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_StartError);
	                }
	            }

				@Override
				public void settingsPostSuccessful(String result) {
					// Only the exact plain ok string counts as success. The restart-pending form
					// and any other reply take the error branch.
					if( result != null && result.equals(Device.DEVICE_SETTINGS_SAVE_OK)) {
						Log.d("WearableSDK", String.format("Device::startHomeNetworkRestartTimer() - Home Network Scan restarted --> response: %s", result));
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
			scanPost.execute(Device.this);
		}
    };

	private Runnable _homeNetworkScanTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::startHomeNetworkScanTimeoutTimer() - Home Network Scan timeout");

	        // The handler is captured before endHomeNetworkScan() for the same reason as in the
	        // restart failure path.
	        IHomeNetworkScanHandler deviceHandler = _homeNetworkScanHandler;
			endHomeNetworkScan();
	        if(deviceHandler != null) {
	        	deviceHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_Timeout);
	        }
		}
	};

	private Runnable _homeNetworkScanStartRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Fetching results from Home Network Scan");

		    GetSettingsTask getSettings = new GetSettingsTask(new IGetSettingsTaskHandler() {
				
				@Override
				public void settingsGetFailed() {
	            	// A failed fetch restarts the scan instead of reporting an error to the
	            	// caller.
	            	Device.this.startHomeNetworkRestartTimer();
				}
				
				@Override
				public void settingsGetSuccessful(String result) {
		            List<HomeNetworkInfo> results = null;
		            
		            if(result == null) {
		            	Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Unexpected Home Network Scan results...restarting");
		            	Device.this.startHomeNetworkRestartTimer();
		            } else if(result.equals(Device.DEVICE_SETTINGS_SCANNING)) {
	            		Device.this.startHomeNetworkScanTimer(false);
		    		} else if(result.equals(Device.DEVICE_SETTINGS_LOCKED)) {
	            		// A locked reply polls again like scanning does, but passes true instead
	            		// of false.
	            		Device.this.startHomeNetworkScanTimer(true);
		            } else if (result.equals(Device.DEVICE_SETTINGS_NONE)) {
		            	// A none reply means there are no results to fetch, so the scan is
		            	// restarted instead of polled.
		            	Device.this.startHomeNetworkRestartTimer();
		            } else {          		
		    			// Replies that are not status strings are parsed as scan results. A null
		    			// list means the reply was not understood, and the scan is restarted.
		    			results = HomeNetworkInfoListFactory.createHomeNetworkResults(result, getName());
		    	        if(results == null) {
		    	        	Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Unexpected Home Network Scan results...restarting");
		    	        	Device.this.startHomeNetworkRestartTimer();
		    	        } else {
		    	        	Log.d("WearableSDK", String.format("Device::startHomeNetworkScanTimer() - Home Network Scan returned %d results", results.size()));
		    	        	
		    	        	// The scan timeout is cancelled only once a reply parses into a result
		    	        	// list. Scanning, locked and restart replies leave it running.
		    	        	_handler.removeCallbacks(_homeNetworkScanTimeoutRunnable);
		    	        	
		    	        	// return result to user
			    	        if(_homeNetworkScanHandler != null) {
			    	        	_homeNetworkScanHandler.homeNetworkScanResults(Device.this, results);
			    	        	// The next restart is scheduled only when a scan handler is set.
			    	        	// Without one, polling stops after this result.
			    	        	Device.this.startHomeNetworkRestartTimer();
			    	        }
		    	        }
		            }
				}
			}, "?group=scan");
		    getSettings.execute(Device.this);
		}
	};
	
	/**
	 * Set after a first monitoring failure, so the next failure can tell it follows a fast retry.
	 */
	private boolean _deviceTimerIntervalWasFast = false;
	private Runnable _deviceTimerRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetching settings to check for state change");

			SettingsTask settingsTask = new SettingsTask(getAddress(), getPort(), false, new ISettingsTaskHandler() {
				@Override
		        public void settingsSuccessful(ISettingsManager settingsManager) {
		        	Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetched settings to check for device state change");
		        	
		        	//  first check if we got the settings of the device we expected
					if(settingsManager != null) {
						// This cast requires getDeviceSettings() to return the SettingsManager
						// implementation.
						SettingsManager oldSettings = (SettingsManager)getDeviceSettings();
						if(oldSettings != null) {
							// The MAC check is skipped when either settings object is null. A null
							// settingsManager still reaches the listener below.
							if(!oldSettings.getMACAddress().equalsIgnoreCase(settingsManager.getMACAddress())) {
								//  settings are not for this device, different MAC address
					        	Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Settings are for a different device");

					        	if(_deviceMonitorHandler != null) {
									_deviceMonitorHandler.deviceStateChanged(Device.this, null);
					        	}

					        	// A different device is treated like a failed fetch. Null is
					        	// reported, and the normal interval resumes.
					        	_deviceTimerIntervalWasFast = false;
					        	startDeviceStateChangedTimer(false);
								return;
							}
						}
					}

		        	//  settings are for this device, check for battery state change
					boolean batteryChanged = didBatteryStateChange(settingsManager);
					
		        	if(batteryChanged) {
						Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Detected battery state change");
						applyNewBatteryState(settingsManager);
					} else {
				        Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Battery state has not changed");
					}
					
		        	//  return new settings to listener
		        	if(_deviceMonitorHandler != null) {
		        		_deviceMonitorHandler.deviceStateChanged(Device.this, settingsManager);
		        	}
		        	
		        	//  save off the card info to check it later...
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					if(settings != null && settingsManager != null) {
						settings.setCards(settingsManager);
					}
		        	
		        	//  try to check again after normal timeout interval
		        	_deviceTimerIntervalWasFast = false;
		        	startDeviceStateChangedTimer(false);					
		        }
		
		        @Override
		        public void settingsFailed() {
		        	Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Error fetching settings to check for device state change");

		        	// A single failure retries on the fast interval. Only a second consecutive
		        	// failure reports null to the listener and returns to the normal interval.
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
			// Uses the thread pool rather than execute(), so the monitoring fetch does not wait in
			// the serial AsyncTask queue behind the settings tasks started with execute().
			settingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Device.this);
		}
    };
    
	private Runnable _homeNetworkConnectRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Fetching settings to check home network connection status");

            refreshDeviceSettings(new ISettingsRefreshHandler(){
				@Override
		        public void settingsRefreshed(Device device, ISettingsManager settings) {
		            HomeNetworkStatus status = null; 
		            // Reference identity check: settings refreshed for another Device object are
		            // ignored, and polling continues.
		            if( settings != null && device == Device.this) {
		            	status = settings.getHomeNetworkStatus();
	            	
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
		            				_hardwareManager.setDeviceSettings(settings);
		            			}
		            			
		            			if(_homeNetworkItem != null) {
		            				_homeNetworkItem.settingsSuccessful(settings);
		            			}
		            			
		                    	// The timeout is cancelled and the handler cleared before
		                    	// returning, so the caller gets exactly one connect callback.
		                    	_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
			                   	if(_homeNetworkConnectHandler != null) {
			                   		_homeNetworkConnectHandler.homeNetworkConnected(Device.this);
			                   		// The handler is cleared so later polls or the timeout cannot
			                   		// call it again.
			                   		_homeNetworkConnectHandler = null;
			                   	}
			                   	
			                   	// Backup is resumed only if this Device paused it. The flag is
			                   	// cleared first so backup is resumed only once.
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
		            	
		                	_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
		                   	if(_homeNetworkConnectHandler != null) {
			                   	_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionFailed);
			                   	_homeNetworkConnectHandler = null;
		                   	}
		            	} else {
		            		// Any status other than unknown, connecting, connected or failed ends
		            		// the attempt as a connection failure.
		            		Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Unexpected home network status: %s", status.getStatus()));
		                	_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
		                   	if(_homeNetworkConnectHandler != null) {
			                   	_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionFailed);
			                   	_homeNetworkConnectHandler = null;
		                   	}
		            	}
		            } else {
		            	startHomeNetworkConnectionTimer();
		            }
		        }
		        
				@Override
				public void settingsRefreshError(Device device, ISettingsRefreshHandler.SettingsRefreshErrors code) {
					Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Error fetching settings for home network connection.");
					
					// Rescanning happens only when the proxy no longer reports a connection to
					// this MAC. Other refresh errors just poll again.
					if (!WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
						Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Lost device...scanning....");
						WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(new IDeviceNotificationHandler() {
							
							@Override
							public void deviceListChanged(SmartDeviceList deviceList) {
								// The connect handler is nulled on success, failure or timeout.
								// Once it is null, this listener unregisters itself and stops
								// reacting to the list.
								if (_homeNetworkConnectHandler == null){
									WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(this);
									return;							
								}
								
								List<Device> list = deviceList.getDeviceResults(true, new IDeviceFilter() {
									
									@Override
									public boolean allowDevice(Device device) {
										String otherMAC = device.getMAC(); 
										String myMAC = getMAC(); 
										
										boolean equal = false;
										// A match requires AP mode support and a case-insensitive
										// MAC match. A null MAC on either side never matches.
										if ( device.isApModeSupported() && otherMAC != null && myMAC != null ) {
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Found device...("+otherMAC+" vs "+myMAC+")");
											equal = otherMAC.equalsIgnoreCase(myMAC);
										}
	
										return equal;
									}
								});
								// Only exactly one match starts a reconnect. With zero or several
								// matches, nothing happens until the next device list change.
								if ( list.size() == 1 ) {
									Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Found device...connecting....");
									WearableSDK.getInstance().getConnectivityProxy().selectDevice(list.get(0), null);
	
									// The list handler is kept here so the connection callback can
									// unregister it once it reconnects or times out.
									final IDeviceNotificationHandler deviceListHandler = this;
									WearableSDK.getInstance().getConnectivityProxy().addHandler(new IConnectionNotificationHandler() {
										
										@Override
										public void connectionStatusChanged(boolean connected, boolean isTimeOut, boolean isAuthRequired) {
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Changed!");
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Connected: " + connected);
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status isTimeOut: " + isTimeOut);
											Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Auth: " + isAuthRequired);
	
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
												// A reconnect timeout re-enters this error path,
												// which checks the connection again and may scan
												// again. The loop ends only when the proxy reports
												// the device connected or the connect handler is
												// cleared.
												settingsRefreshError(Device.this, SettingsRefreshErrors.ERR_SR_ConnectionError);
											}
										}
	
									});
									// connect(true) is issued once per reconnect attempt. The flag
									// is cleared only on a reconnect timeout, which allows a later
									// list change to try again.
									if ( !triedToReconnect ) {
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
	
	private Runnable _homeNetworkConnectTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimeoutTimer() - Home Network connection timeout");

			// Stops further status polling, so no connect callback can follow the timeout error.
			_handler.removeCallbacks(_homeNetworkConnectRunnable);
			if(_homeNetworkConnectHandler != null) {
				_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionTimeout);
				_homeNetworkConnectHandler = null;
			}
		}
	};
	
	private APModeDevice _apModeItem;
	private HomeNetworkDevice _homeNetworkItem;

}
