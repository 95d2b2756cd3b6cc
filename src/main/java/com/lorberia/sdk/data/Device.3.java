/*
 * Models one device and runs its polling loops on a single Android Handler: a home network scan
 * (start, fetch results, restart, timeout), periodic device-state monitoring, and home network
 * connection polling with rediscovery and reconnection when the device is lost. Each loop is a
 * Runnable field. It starts an asynchronous settings task, and that task's callback either calls a
 * start* method to schedule the next round or reports a final outcome to the handler interface
 * registered for that flow. The runnables share the handler fields, the Handler itself and several
 * flags. Cancelling a flow depends on removeCallbacks on the same Handler that posted the
 * runnable.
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

public class Device implements Parcelable {
    /**
     * Responses are matched against these exact strings with equals, so any difference in case or
     * whitespace makes a response fall through to the unexpected or result-parsing branches.
     */
    private static String DEVICE_SETTINGS_SAVE_OK = "<status>ok</status>";
    private static String DEVICE_SETTINGS_LOCKED = "<status>locked</status>";
    private static String DEVICE_SETTINGS_SCANNING = "<status>scanning</status>";
    private static String DEVICE_SETTINGS_NONE = "<status>none</status>";
    private IHomeNetworkScanHandler _homeNetworkScanHandler;
    /**
     * Every place that reports a final connect outcome (connected, failed, unexpected status,
     * timeout) nulls this field afterwards, so each registered handler gets at most one of those
     * callbacks. A null value also tells the rediscovery list handler to unregister itself.
     */
    private IHomeNetworkConnectHandler _homeNetworkConnectHandler;
    private IDeviceMonitorHandler _deviceMonitorHandler;
    private HardwareManager _hardwareManager;
    private HomeNetworkDevice _homeNetworkItem;
    /**
     * Set just before connect(true) so later device-list events that match again do not start a
     * second connect. It is cleared only when a reconnect times out, which lets the next
     * rediscovery round connect again.
     */
    boolean triedToReconnect = false;
    /**
     * These counters are volatile, so a write from one thread is visible to others without
     * locking. In the code here only the constructor assigns two of them.
     */
    private volatile int _lifeCount = 64;
    private volatile int _homeNetworkLife = 16;
    private volatile int _apModeLife = 16;
    private volatile int _homeNetworkWaitCount = 8;
    private String _apModeIPAddress = null;
    private volatile boolean _revertWiFiOnDisconnect = false;
    private volatile boolean _enableAutoRestart = true;
    /**
     * When true and a home network connection is confirmed, the flag is cleared before backup is
     * resumed, so one pause leads to at most one resumeBackup call.
     */
    private volatile boolean _didPauseBackup = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the Device. Every
     * runnable below is posted to and removed from this one Handler, and that shared use is what
     * lets removeCallbacks cancel a pending round.
     */
    private Handler _handler = new Handler();
    /**
     * Restarts the device-side scan by POSTing group=scan. An exact ok reply hands back to
     * startHomeNetworkScanTimer(false). Any other reply, or a POST failure, ends the scan with
     * ERR_HNS_StartError.
     */
    private Runnable _homeNetworkScanRestartRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, Object> stringObjectMap = new HashMap<>();
            stringObjectMap.put("group", "scan");
            Log.d("WearableSDK", "Device::startHomeNetworkRestartTimer() - Attempting to restart Home Network Scan");
            PostSettingsTask task = new PostSettingsTask(new IPostSettingsTaskHandler() {
                @Override
                public void settingsPostSuccessful(String result) {
                    // A null reply and any reply other than the exact ok string are both treated
                    // as a failed restart.
                    if(result != null && result.equals(DEVICE_SETTINGS_SAVE_OK)) {
                        Log.d("WearableSDK",
                                String.format("Device::startHomeNetworkRestartTimer() - Home Network Scan restarted --> response: %s", result));
                        startHomeNetworkScanTimer(false);
                    } else {
                        Log.d("WearableSDK",
                                String.format("Device::startHomeNetworkRestartTimer() - Home Network Scan NOT restarted --> response: %s", result));
                        // Copied into a local before endHomeNetworkScan so the error still reaches
                        // the handler that was registered during the scan, whatever
                        // endHomeNetworkScan does to the field.
                        IHomeNetworkScanHandler handler = _homeNetworkScanHandler;
                        endHomeNetworkScan();
                        if(handler != null) {
                            handler.homeNetworkScanError(Device.this,
                                    IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_StartError);
                        }
                    }
                }

                @Override
                public void settingsPostFailed() {
                    Log.d("WearableSDK",
                            "Device::beginHomeNetworkScan() - Home Network Scan NOT restarted POST error");
                    IHomeNetworkScanHandler handler = _homeNetworkScanHandler;
                    endHomeNetworkScan();
                    if(handler != null) {
                        handler.homeNetworkScanError(Device.this,
                                IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_StartError);
                    }
                }
            }, stringObjectMap, false);
            // Uses plain execute, while the monitoring task further down names the thread-pool
            // executor explicitly.
            task.execute(Device.this);
        }
    };
    /**
     * Reports ERR_HNS_Timeout after ending the scan, using the same capture-then-end order as the
     * restart failure path. The results branch removes this runnable once usable results arrive.
     */
    private Runnable _homeNetworkScanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("WearableSDK", "Device::startHomeNetworkScanTimeoutTimer() - Home Network Scan timeout");
            IHomeNetworkScanHandler handler = _homeNetworkScanHandler;
            endHomeNetworkScan();
            if(handler != null) {
                handler.homeNetworkScanError(Device.this, IHomeNetworkScanHandler.HomeNetworkScanErrors.ERR_HNS_Timeout);
            }
        }
    };
    /**
     * Polls GET ?group=scan and picks the next step from the body.
     */
    private Runnable _homeNetworkScanStartRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Fetching results from Home Network Scan");
            GetSettingsTask task = new GetSettingsTask(
                    new IGetSettingsTaskHandler() {
                        @Override
                        public void settingsGetSuccessful(String result) {
                            // Decision table: null means restart; scanning calls
                            // startHomeNetworkScanTimer(false); locked calls it with true; none
                            // means restart; any other body is parsed as results. A parse that
                            // returns null also leads to a restart.
                            if(result == null) {
                                Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Unexpected Home Network Scan results...restarting");
                                startHomeNetworkRestartTimer();
                            }
                            else if(result.equals(DEVICE_SETTINGS_SCANNING)) {
                                startHomeNetworkScanTimer(false);
                            }
                            else if(result.equals(DEVICE_SETTINGS_LOCKED)) {
                                startHomeNetworkScanTimer(true);
                            }
                            else if(result.equals(DEVICE_SETTINGS_NONE)) {
                                startHomeNetworkRestartTimer();
                            }
                            else {
                                // The device name is passed to the parser together with the raw
                                // body. A null list means the body could not be turned into
                                // results.
                                List<HomeNetworkInfo> results = HomeNetworkInfoListFactory.createHomeNetworkResults(result, getName());
                                if (results == null) {
                                    Log.d("WearableSDK", "Device::startHomeNetworkScanTimer() - Unexpected Home Network Scan results...restarting");
                                    startHomeNetworkRestartTimer();
                                } else {
                                    Log.d("WearableSDK", String.format("Device::startHomeNetworkScanTimer() - Home Network Scan returned %d results", results.size()));
                                    // The timeout is removed only after a usable result list
                                    // arrives. Results are delivered, and a restart is scheduled,
                                    // only when a scan handler is set. With no handler, no further
                                    // timer is started from this branch.
                                    _handler.removeCallbacks(_homeNetworkScanTimeoutRunnable);
                                    if(_homeNetworkScanHandler != null) {
                                        _homeNetworkScanHandler.homeNetworkScanResults(Device.this, results);
                                        startHomeNetworkRestartTimer();
                                    }
                                }
                            }
                        }

                        @Override
                        public void settingsGetFailed() {
                            // A failed GET is treated like the none status and leads to a restart.
                            startHomeNetworkRestartTimer();
                        }
                    }, "?group=scan");
            task.execute(Device.this);
        }
    };
    /**
     * Gives monitoring one failure of grace. With the flag false, the first failure sets it and
     * retries with startDeviceStateChangedTimer(true). A second failure in a row clears it,
     * reports a null state and goes back to startDeviceStateChangedTimer(false). Any success
     * clears it.
     */
    private boolean _deviceTimerIntervalWasFast = false;
    /**
     * Each monitoring round fetches fresh settings from the device's address and port, then
     * reschedules itself through startDeviceStateChangedTimer.
     */
    private Runnable _deviceTimerRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetching settings to check for state change");
            SettingsTask task = new SettingsTask(getAddress(), getPort(), false, new ISettingsTaskHandler() {
                @Override
                public void settingsSuccessful(ISettingsManager settings) {
                    Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Fetched settings to check for device state change");
                    if(settings != null) {
                        // Compares the MAC of the cached settings with the fetched one, ignoring
                        // case. A mismatch means another device is answering at this address. The
                        // monitor then gets a null state, the round is rescheduled, and the
                        // battery and card updates are skipped.
                        SettingsManager mgr = (SettingsManager)getDeviceSettings();
                        if(mgr != null && !mgr.getMACAddress().equalsIgnoreCase(settings.getMACAddress())) {
                            Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Settings are for a different device");
                            if(_deviceMonitorHandler != null) {
                                _deviceMonitorHandler.deviceStateChanged(Device.this, null);
                            }
                            _deviceTimerIntervalWasFast = false;
                            startDeviceStateChangedTimer(false);
                            return;
                        }
                    }
                    // The battery state is compared with the fetched settings and applied only
                    // when it differs. The monitor handler is still notified on every successful
                    // round.
                    if(didBatteryStateChange(settings)) {
                        Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Detected battery state change");
                        applyNewBatteryState(settings);
                    }else {
                        Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Battery state has not changed");
                    }
                    if(_deviceMonitorHandler != null) {
                        _deviceMonitorHandler.deviceStateChanged(Device.this, settings);
                    }
                    // The cached manager is fetched again here and its cards are replaced only
                    // after the monitor handler has been notified. The handler therefore runs
                    // while the cached cards are still the old ones.
                    SettingsManager mgr = (SettingsManager)getDeviceSettings();
                    if(mgr != null && settings != null) {
                        mgr.setCards(settings);
                    }
                    // A success clears the grace flag, so the next failure again gets one fast
                    // retry before a null state is reported.
                    _deviceTimerIntervalWasFast = false;
                    startDeviceStateChangedTimer(false);
                }

                @Override
                public void settingsFailed() {
                    Log.d("WearableSDK", "Device::beginDeviceMonitoring() - Error fetching settings to check for device state change");
                    // Example: failure, failure gives a fast retry and then a null report;
                    // failure, success, failure gives two fast retries and no null report, because
                    // the success reset the flag.
                    if(!_deviceTimerIntervalWasFast) {
                        _deviceTimerIntervalWasFast = true;
                        startDeviceStateChangedTimer(true);
                    } else {
                        _deviceTimerIntervalWasFast = false;
                        if(_deviceMonitorHandler != null) {
                            _deviceMonitorHandler.deviceStateChanged(Device.this, null);
                        }
                        startDeviceStateChangedTimer(false);
                    }
                }
            });
            // Runs on the thread-pool executor, so this task can run in parallel with tasks
            // started through plain execute.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Device.this);
        }
    };
    /**
     * Polls the device settings until the home network status reaches a final value, or until the
     * connect timeout runnable cancels the pending poll.
     */
    private Runnable _homeNetworkConnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Fetching settings to check home network connection status");
            refreshDeviceSettings(new ISettingsRefreshHandler() {
                @Override
                public void settingsRefreshed(Device device, ISettingsManager settings) {
                    // The identity check makes a refresh for any other Device object count as a
                    // miss, and the poll simply runs again.
                    if(settings != null && device == Device.this) {
                        HomeNetworkStatus sx = settings.getHomeNetworkStatus();
                        // Routing: a null status, unknown or connecting polls again; connected
                        // with a usable IP succeeds; failed, or any other string, reports
                        // ERR_HNC_ConnectionFailed.
                        if(sx == null || sx.getStatus() == null) {
                            startHomeNetworkConnectionTimer();
                        }
                        else if(sx.getStatus().equals("unknown")) {
                            Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Unknown home network connection status");
                            startHomeNetworkConnectionTimer();
                        }
                        else if(sx.getStatus().equals("connecting")) {
                            Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Home network is still trying to connect");
                            startHomeNetworkConnectionTimer();
                        }
                        else if(sx.getStatus().equals("connected")) {
                            Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Home network connection connected to: %s. Address: %s", sx.getSSID(), sx.getIP()));
                            if(sx.getIP() == null || sx.getIP().equals("0.0.0.0")) {
                                startHomeNetworkConnectionTimer();
                            } else {
                                // The hardware manager and the home network item receive the new
                                // settings before the connect handler is told, so both already
                                // hold the new state when the handler runs.
                                if(_hardwareManager != null) {
                                    _hardwareManager.setDeviceSettings(settings);
                                }
                                if(_homeNetworkItem != null) {
                                    _homeNetworkItem.settingsSuccessful(settings);
                                }
                                // The timeout is removed before notifying, so a timeout that was
                                // still pending cannot later send a second, contradictory
                                // callback.
                                _handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
                                if (_homeNetworkConnectHandler != null) {
                                    _homeNetworkConnectHandler.homeNetworkConnected(Device.this);
                                    _homeNetworkConnectHandler = null;
                                }
                                if(_didPauseBackup) {
                                    _didPauseBackup = false;
                                    IAutoBackupManager mgr = Device.this.getAutoBackupManager();
                                    if(mgr != null) {
                                        mgr.resumeBackup();
                                    }
                                }
                            }
                        }
                        else if(sx.getStatus().equals("failed")) {
                            Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Home network connection failed while trying to connect to: %s", sx.getSSID()));
                            // Both failure branches first remove the pending timeout and then
                            // report the error once, following the same order as the success
                            // branch.
                            _handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
                            if (_homeNetworkConnectHandler != null) {
                                _homeNetworkConnectHandler.homeNetworkConnectError(Device.this,
                                        IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionFailed);
                                _homeNetworkConnectHandler = null;
                            }
                        }
                        else {
                            Log.d("WearableSDK", String.format("Device::startHomeNetworkConnectionTimer() - Unexpected home network status: %s", sx.getStatus()));
                            _handler.removeCallbacks(_homeNetworkConnectTimeoutRunnable);
                            if (_homeNetworkConnectHandler != null) {
                                _homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionFailed);
                                _homeNetworkConnectHandler = null;
                            }
                        }
                    }
                    else {
                        // A null settings object, or a refresh for another device, is treated as
                        // not ready yet and the poll runs again.
                        startHomeNetworkConnectionTimer();
                    }
                }

                @Override
                public void settingsRefreshError(Device device, SettingsRefreshErrors code) {
                    Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Error fetching settings for home network connection.");
                    // The refresh error is ignored when the connectivity proxy still reports a
                    // link to this MAC, and the poll runs again. Otherwise a device-list handler
                    // is registered to find the device again.
                    if(!WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice(getMAC())) {
                        Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Lost device...scanning....");
                        WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(new IDeviceNotificationHandler() {
                            // Belongs to this one list handler instance, so repeated list changes
                            // add the connection handler below at most once.
                            private boolean _connectHandlerAdded = false;

                            @Override
                            public void deviceListChanged(SmartDeviceList smartDeviceList) {
                                // Once the connect flow has a final outcome and the field is null,
                                // the next list change makes this handler unregister itself.
                                if(_homeNetworkConnectHandler == null) {
                                    WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(this);
                                }
                                else {
                                    // Keeps only devices that support AP mode and whose MAC equals
                                    // this device's MAC, ignoring case. A device without a MAC, or
                                    // when this device has none, is never kept.
                                    List<Device> devices = smartDeviceList.getDeviceResults(true, new IDeviceFilter() {
                                        @Override
                                        public boolean allowDevice(Device device) {
                                            String mac = device.getMAC();
                                            String myMac = getMAC();
                                            if (device.isApModeSupported() && mac != null && myMac != null) {
                                                Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Found device...(" + mac + " vs " + myMac + ")");
                                                return mac.equalsIgnoreCase(myMac);
                                            }
                                            return false;
                                        }
                                    });

                                    // Only an unambiguous single match continues. Zero or several
                                    // matches wait for the next list change.
                                    if (devices.size() == 1) {
                                        Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Found device...connecting....");

                                        // Called on every single-match list change, even after the
                                        // connection handler has been added. Only the handler
                                        // registration and the connect call are guarded.
                                        WearableSDK.getInstance().getConnectivityProxy().selectDevice(devices.get(0), null);
                                        if(_connectHandlerAdded) return;
                                        _connectHandlerAdded = true;
                                        // Kept in a local because this inside the inner anonymous
                                        // handler refers to the inner object, and the inner
                                        // handler must also be able to remove the list handler.
                                        IDeviceNotificationHandler listHandler = this;
                                        WearableSDK.getInstance().getConnectivityProxy().addHandler(new IConnectionNotificationHandler() {
                                            @Override
                                            public void connectionStatusChanged(boolean isConnectedToDevice, boolean isTimeout, boolean isAuthError) {
                                                Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Changed!");
                                                Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Connected: " + isConnectedToDevice);
                                                Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status isTimeOut: " + isTimeout);
                                                Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Connection Status Auth: " + isAuthError);

                                                // On reconnection both temporary handlers are
                                                // removed and connection polling starts again. A
                                                // status that is neither connected nor a timeout
                                                // leaves both handlers registered.
                                                if (isConnectedToDevice) {
                                                    WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
                                                    Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Reconnected.");
                                                    WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(listHandler);
                                                    startHomeNetworkConnectionTimer();
                                                } else if (isTimeout) {
                                                    Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimer() - Timeout on reconnect.");
                                                    WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
                                                    WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(listHandler);
                                                    triedToReconnect = false;
                                                    settingsRefreshError(Device.this, SettingsRefreshErrors.ERR_SR_ConnectionError);
                                                }
                                            }
                                        });
                                        // connect(true) runs only on the first matching round,
                                        // until a timeout clears the flag.
                                        if(!triedToReconnect) {
                                            triedToReconnect = true;
                                            WearableSDK.getInstance().getConnectivityProxy().connect(true);
                                        }
                                    }
                                }



                            }
                        }, true);
                    } else {
                        // The device is still reachable through the proxy, so the error is treated
                        // as transient and the poll runs again.
                        startHomeNetworkConnectionTimer();
                    }
                }
            });
        }
    };
    /**
     * Removing the pending poll cancels only a post that has not run yet, not a refresh already in
     * flight. If such a refresh later reports connected or failed, it finds the handler null and
     * sends no second callback.
     */
    private Runnable _homeNetworkConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("WearableSDK", "Device::startHomeNetworkConnectionTimeoutTimer() - Home Network connection timeout");
            _handler.removeCallbacks(_homeNetworkConnectRunnable);
            if (_homeNetworkConnectHandler != null) {
                _homeNetworkConnectHandler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectionTimeout);
                _homeNetworkConnectHandler = null;
            }
        }
    };

    /**
     * A null item is rejected because the connection path pushes refreshed settings into it. The
     * constructor also sets the wait count to 0, replacing the field's initial value of 8.
     */
    public Device(HomeNetworkDevice homeNetworkItem) {
        if(homeNetworkItem == null) throw new IllegalArgumentException("homeNetworkItem");
        _homeNetworkItem = homeNetworkItem;
        _homeNetworkLife = 16;
        _homeNetworkWaitCount = 0;
    }

    /**
     * Returning 0 declares under the Parcelable contract that the flattened form contains no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
