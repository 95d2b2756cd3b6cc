/*
 * Wraps a device first seen in AP Mode and runs its background loops as Runnables posted on one
 * Handler: a Home Network scan (POST to restart the scan, GET polling for results, and an overall
 * timeout), periodic monitoring that refetches settings and watches for MAC, battery and card
 * changes, and polling of the cached home network connection status with its own timeout. Each
 * Runnable ends by calling one of the start...Timer methods again or by reporting to the
 * registered handler, so each loop carries on until a terminal result or a timeout. The handler
 * fields, the fast-interval flag, the reconnect flag and the paused-backup flag are shared between
 * these callbacks. The constructor only builds the Runnables and sets the counters; nothing is
 * scheduled until a start method is called.
 */
package com.lorberia.sdk.data;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.ISettingsManager;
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

/**
 * Creates an instance of a device
 */
public class Device implements Parcelable
{
	/**
	 * Various response strings that can be returned from the device
	 */
	private static String DEVICE_SETTINGS_SAVE_OK = "<status>ok</status>";
	/**
	 * Responses are matched with exact string equality, so any body that differs even in
	 * whitespace is treated as scan result data and handed to the parser.
	 */
	private static String DEVICE_SETTINGS_LOCKED = "<status>locked</status>";
	private static String DEVICE_SETTINGS_SCANNING = "<status>scanning</status>";
	private static String DEVICE_SETTINGS_NONE = "<status>none</status>";
	
	
	/**
	 * The AP Mode and Home Network representations of this device
	 */
	private APModeDevice _apModeItem;
	/**
	 * Set on a successful home network connection; it is told about the new settings when the
	 * connection poll sees "connected" with a usable IP.
	 */
	private HomeNetworkDevice _homeNetworkItem;
	
	
	/**
	 * Counters that start at 64, 16, 16 and 8; the wait count is forced to 0 when the constructor
	 * is told not to wait for the Home Network.
	 */
	private volatile int _lifeCount;
	private volatile int _homeNetworkLife;
	private volatile int _apModeLife;
	private volatile int _homeNetworkWaitCount;
	
	
	/**
	 * The various handlers that are expected to be called
	 */
	private IHomeNetworkScanHandler _homeNetworkScanHandler;
	/**
	 * Receives every monitoring result, with null settings meaning the device was lost or answered
	 * as a different device.
	 */
	private IDeviceMonitorHandler _deviceMonitorHandler;
	/**
	 * Cleared after its first success or error callback, so each connection attempt reports
	 * exactly once; the lost-device list handler also uses this null as its signal to unregister.
	 */
	private IHomeNetworkConnectHandler _homeNetworkConnectHandler;
	
	
	/**
	 * True, once a reconnect to the lost device has been started
	 */
	boolean triedToReconnect;
	
	
	/**
	 * The IP address to use while in AP Mode
	 */
	private String _apModeIPAddress;
	
	
	/**
	 * True, if Wi-Fi should revert back to the initial connection on disconnect
	 */
	private volatile boolean _revertWiFiOnDisconnect;
	
	
	/**
	 * True, if automatic restarts are enabled
	 */
	private volatile boolean _enableAutoRestart;
	
	
	/**
	 * Tracks if auto-Backup was paused
	 */
	private volatile boolean _didPauseBackup;
	
	
	/**
	 * Receives the device settings once the home network connection succeeds
	 */
	private HardwareManager _hardwareManager;
	
	
	/**
	 * Executes code on the current thread
	 */
	private Handler _handler;

	
	/**
	 * Keeps track of the timers for this device
	 */
	private Runnable _homeNetworkScanRestartRunnable;
	private Runnable _homeNetworkScanTimeoutRunnable;
	private Runnable _homeNetworkScanStartRunnable;
	
	/**
	 * True only between a first failed monitoring fetch and the next result; it lets the monitor
	 * retry once at the fast interval before reporting the device as lost.
	 */
	private boolean _deviceTimerIntervalWasFast;
	private Runnable _deviceTimerRunnable;
	
	private Runnable _homeNetworkConnectRunnable;
	private Runnable _homeNetworkConnectTimeoutRunnable;
	
	
	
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
		triedToReconnect = false;

		// Initial counter values; _homeNetworkWaitCount is changed again at the end of the
		// constructor depending on waitForHomeNetwork.
		_lifeCount = 64;
		_homeNetworkLife = 16;
		_apModeLife = 16;
		_homeNetworkWaitCount = 8;
		_apModeIPAddress = null;
		_revertWiFiOnDisconnect = false;
		_enableAutoRestart = true;
		_didPauseBackup = false;

		// The no-argument Handler binds to the Looper of the thread running the constructor, so a
		// Device must be created on a thread that has a Looper, and every timer Runnable below
		// runs on that thread.
		_handler = new Handler();

		/**
		 * Setup callbacks for all the device timers
		 */
		_homeNetworkScanRestartRunnable = new Runnable() {
		    public void run() {
				// Asks the device to start a new scan by posting group=scan; only the exact ok
				// status counts as success.
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("group", "scan");
				 
				Log.d("WearableSDK", "Device::startHomeNetworkRestartTimer() - Attempting to restart Home Network Scan");
				PostSettingsTask postTask = new PostSettingsTask(new IPostSettingsTaskHandler() {
					@Override
					public void settingsPostSuccessful(String response) {
						if (response != null && response.equals(DEVICE_SETTINGS_SAVE_OK)) {
							/** Start get task */
							Log.d("WearableSDK", String.format("Device::startHomeNetworkRestartTimer() - Home Network Scan restarted --> response: %s", response));
							// Scan accepted, so begin polling for its results.
							startHomeNetworkScanTimer(false);
						} else {
							/** Handle error */
							Log.d("WearableSDK", String.format("Device::startHomeNetworkRestartTimer() - Home Network Scan NOT restarted --> response: %s", response));
							// The handler is read into a local before endHomeNetworkScan runs, so
							// the error still reaches the handler that was registered when this
							// attempt started, whatever endHomeNetworkScan does to the field.
							IHomeNetworkScanHandler errHandler = _homeNetworkScanHandler;
							endHomeNetworkScan();
							if (errHandler != null) {
								errHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_StartError);
							}
						}
					}
					@Override
					public void settingsPostFailed() {
						// A transport failure of the POST is reported with the same start error as
						// an unexpected response.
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

		_homeNetworkScanTimeoutRunnable = new Runnable() {
		    public void run() {
				// Fires only if results did not arrive first; the results path removes this
				// Runnable from the Handler.
				Log.d("WearableSDK", "Device::startHomeNetworkScanTimeoutTimer() - Home Network Scan timeout");
				IHomeNetworkScanHandler errHandler = _homeNetworkScanHandler;
				endHomeNetworkScan();
				if (errHandler != null) {
					errHandler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_Timeout);
				}
		    }
		};
		
		_homeNetworkScanStartRunnable = new Runnable() {
		    public void run() {
				/** Start get task */
				Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Fetching results from Home Network Scan");
				// Polls the scan results. Example: scanning polls again with false, locked polls
				// again with true, none or a null body restarts the scan, and any other body is
				// parsed as results.
				GetSettingsTask task = new GetSettingsTask(new IGetSettingsTaskHandler() {
					@Override
					public void settingsGetSuccessful(String response) {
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
							// A null list from the parser means the body was not a recognised
							// result set, so the scan is restarted instead of reporting.
							List<HomeNetworkInfo> results = HomeNetworkInfoListFactory.createHomeNetworkResults(response, getName());
							if (results == null) {
								Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Unexpected Home Network Scan results...restarting");
								startHomeNetworkRestartTimer();
							} else {
								/** Scan was successful */
								Log.d("WearableSDK", String.format("Device::startHomeNetworkScanTimer() - Home Network Scan returned %d results", results.size()));
								// Results arrived, so the timeout is cancelled to keep
								// ERR_HNS_Timeout from firing for a scan that succeeded.
								_handler.removeCallbacks(_homeNetworkScanTimeoutRunnable);
								// Results are delivered and a new scan requested only while a scan
								// handler is set; with no handler, nothing is rescheduled from
								// here.
								if (_homeNetworkScanHandler != null) {
									_homeNetworkScanHandler.homeNetworkScanResults(Device.this, results);
									startHomeNetworkRestartTimer();
								}
							}
						}
					}
					@Override
					public void settingsGetFailed() {
						// A failed GET is not reported; it starts the scan over through the
						// restart timer.
						startHomeNetworkRestartTimer();
					}
				}, "?group=scan");
				task.execute(Device.this);
		    }
		};

		_deviceTimerIntervalWasFast = false;
		_deviceTimerRunnable = new Runnable() {
		    public void run() {
				/** Get settings */
				Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetching settings to check for state change");
				// Fetches settings straight from the device's current address and port, separately
				// from the cached settings in getDeviceSettings.
				SettingsTask task = new SettingsTask(getAddress(), getPort(), false, new ISettingsTaskHandler() {
					@Override
					public void settingsSuccessful(ISettingsManager settings) {
						Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetched settings to check for device state change");
						// The cached settings are looked up only when the fetch returned
						// something, so a null result always falls through to the else branch.
						SettingsManager current = (settings != null) ? (SettingsManager) getDeviceSettings() : null;
						// A different MAC at the same address means another device answered; the
						// monitor reports null (lost) and keeps polling at the normal interval.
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
							// Only the cards are copied into the cached settings; the rest of the
							// cached settings are left as they were.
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
				// Runs on the shared thread pool instead of AsyncTask's default serial executor,
				// so a slow fetch here does not queue behind or block other AsyncTasks.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Device.this);
		    }
		};
		
		_homeNetworkConnectRunnable = new Runnable() {
		    public void run() {
				/**
				 * Refresh the device settings so we can check the home network status the device cached.
				 */
				Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Fetching settings to check home network connection status");
				// Reads the status the device cached for its last home network attempt; unknown,
				// connecting and connected without an IP all keep polling.
				refreshDeviceSettings(new ISettingsRefreshHandler() {

					@Override
					public void settingsRefreshed(Device device, ISettingsManager settings) {
						// A result for another Device or with no settings is not trusted and just
						// schedules another poll.
						if (settings == null || device != Device.this) {
							startHomeNetworkConnectionTimer();
							return;
						}
						
						HomeNetworkStatus status = settings.getHomeNetworkStatus();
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
									// The fresh settings are pushed to the hardware manager and
									// the home network item before the success callback, so both
									// are current when the handler runs.
									_hardwareManager.setDeviceSettings(settings);
								}
								if (_homeNetworkItem != null) {
									_homeNetworkItem.settingsSuccessful(settings);
								}
								// Success and failure both cancel the overall connection timeout
								// so it cannot report a second result.
								_handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
								if (_homeNetworkConnectHandler != null) {
									_homeNetworkConnectHandler.homeNetworkConnected(Device.this);
									_homeNetworkConnectHandler = null;
								}
								// Backup is resumed only if this Device paused it, and the flag is
								// cleared first so it is resumed at most once.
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
							// Any status other than the four known values is reported as a failed
							// connection, the same as "failed".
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
						
						// When the refresh fails and the phone is no longer connected to this
						// device's MAC, the device is searched for again instead of just polling.
						if(!WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC()))
						{
							Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Lost device...scanning....");
							WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(new IDeviceNotificationHandler() {
								
								@Override
								public void deviceListChanged(SmartDeviceList smartDeviceList) {
									// Once the connection attempt has finished, timed out or been
									// reported, this listener removes itself on the next list
									// change.
									if(_homeNetworkConnectHandler == null){
										WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(this);
										return;
									}
									
									// The filter keeps only AP-mode-capable devices whose MAC
									// matches this one, ignoring case; a device with a null MAC on
									// either side is excluded.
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
									
									// Reconnects only when exactly one device matches and no
									// reconnect is in progress; zero or several matches wait for
									// the next list change.
									if(discoResults.size() == 1 && !triedToReconnect) {
										Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Found device...connecting....");
										WearableSDK.getInstance().getConnectivityProxy().selectDevice(discoResults.get(0), null);
										
										// Connection Timeout Filter
										final IDeviceNotificationHandler deviceListHandler = this;
										// The connection listener decides the outcome: on connect
										// it removes itself and the list listener and resumes
										// status polling; on timeout it removes both and re-enters
										// settingsRefreshError, which checks connectivity again
										// and may start a new search.
										WearableSDK.getInstance().getConnectivityProxy().addHandler(new IConnectionNotificationHandler() {
										
											// An auth error with neither connected nor timed out
											// does nothing here, so both listeners stay
											// registered.
											public void connectionStatusChanged(	boolean isConnectedToRouter, boolean isTimeOut, boolean isAuthError){
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Changed!");
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Connected: " + isConnectedToRouter);
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status isTimeOut: " + isTimeOut);
												Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Auth: " + isAuthError);
												if(isConnectedToRouter == true){
													WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
													Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Reconnected.");
													WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(deviceListHandler);
													triedToReconnect = false;
													startHomeNetworkConnectionTimer();
												}
												else if(isTimeOut){
													Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Timeout on reconnect.");
													WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
													WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(deviceListHandler);
													triedToReconnect = false;
													settingsRefreshError(Device.this, ISettingsRefreshHandler.SettingsRefreshErrors.ERR_SR_ConnectionError);
												}
											}
										});
										// Only start one reconnect at a time
										if(!triedToReconnect){
											// Set before connect so further list changes during
											// the attempt do not start a second reconnect; both
											// outcomes in the listener reset it.
											triedToReconnect = true;										
											WearableSDK.getInstance().getConnectivityProxy().connect(true);
										}
									}
								}
							}, true);
						} else {
							// Still connected to the device, so the refresh error is treated as
							// transient and the poll is scheduled again.
							startHomeNetworkConnectionTimer();
						}
					}
				});
		    }
		};
		
		_homeNetworkConnectTimeoutRunnable = new Runnable() {
		    public void run() {
				Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimeoutTimer() - Home Network connection timeout");
				// Cancels any pending status poll so no later success can follow the timeout
				// error.
				_handler.removeCallbacks(_homeNetworkConnectRunnable);
				if (_homeNetworkConnectHandler != null) {
					// The handler is cleared after reporting the timeout, so a late status result
					// cannot call it again.
					_homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionTimeout);
					_homeNetworkConnectHandler = null;
				}
		    }
		};
		
		/*
		 * Validate Parameters
		 */
		if (apModeItem == null) {
			// The check comes after the Runnables are built, so a null item fails construction
			// before any field depends on it.
			throw new IllegalArgumentException("apModeItem");
		}

		/**
		 * Initialization
		 */
		this._apModeItem = apModeItem;
		_apModeLife = 16;
		// Example: with waitForHomeNetwork true the count keeps its value of 8 from above; with
		// false it becomes 0.
		_homeNetworkWaitCount = (waitForHomeNetwork) ? _homeNetworkWaitCount : 0;
	}
}
