/*
 * Decides whether a connected device needs firmware from the app's bundled raw resources, and
 * requests a home network connection through a settings POST. Every firmware check starts from
 * getDeviceSettings() and gives up with false, null or -1 when settings, the update feature or a
 * known model is missing. hasFirmwareUpdate, firmwareUpdateVersion, firmwareStream and
 * firmwareSize use the same model switch, so they agree on which image applies. Version history is
 * kept in the default SharedPreferences under keys built from the device MAC address. A home
 * network connect becomes two delayed runnables on _handler once the device accepts the request.
 */
package com.lorberia.sdk.data;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IAutomaticFirmwareUpdateHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.R;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IHomeNetworkConnectHandler;
import com.lorberia.sdk.tasks.FirmwareUpdateTask;
import com.lorberia.sdk.tasks.IFirmwareTaskHandler;
import com.lorberia.sdk.tasks.IPostSettingsTaskHandler;
import com.lorberia.sdk.tasks.PostSettingsTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class Device implements Parcelable {

    /**
     * Minimum card space for an update: 5 * 1024 * 1024 bytes; hasFirmwareUpdate needs strictly
     * more free space than this.
     */
    private static long FW_UPDATE_SIZE = 5242880;

    /**
     * Each model has a numeric threshold compared against the device version code, plus a display
     * string returned by firmwareUpdateVersion; the two V2 pairs differ only by the "A03E" build
     * model check.
     */
    private static int WFD_128K_FW = 1105;
    private static String WFD_128K_FW_STRING = "3.4.2 (1105)";
    private static int WFD_256K_FW = 1105;
    private static String WFD_256K_FW_STRING = "3.4.2 (1105E)";
    private static int WFD_V2_FW_REG = 2050;
    private static String WFD_V2_FW_REG_STRING = "4.1.0 (2050S)";
    private static int WFD_V2_FW_EXFAT = 2050;
    private static String WFD_V2_FW_EXFAT_STRING = "4.1.0 (2050E)";

    private void connectToHomeNetworkInternal(HomeNetworkInfo hn, final IHomeNetworkConnectHandler handler) {

        //
        // Fill post parameters:
        // 	1. group = "saved" (always)
        // 	2. action = "connect" (always)
        // 	3. ssid = HomeNetworkInfo.getName() encoded as ISO-8859-15
        //
        Map<String, Object> data = new HashMap<String, Object>();
        // The device expects these two fixed values for a saved-network connect.
        data.put("group", "saved");
        data.put("action", "connect");

        try {
            // Each UTF-8 byte of the name becomes one ISO-8859-15 character, so a non-ASCII name
            // yields more characters than it started with.
            String ssid = new String(hn.getName().getBytes("UTF-8"), "ISO-8859-15");
            data.put("ssid", ssid);
        }
        catch (UnsupportedEncodingException e) {
            Log.e("WearableSDK", "Device::connectToHomeNetwork() - Error encoding ssid (" + hn.getName() + ") --> " + e);
            if (handler != null) {
                handler.homeNetworkConnectError(this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_BadSSID);
            }
            // Nothing is posted when the name cannot be encoded; the handler, if any, has already
            // received ERR_HNC_BadSSID.
            return;
        }
        Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - Attempting to connect to Home Network: %s", hn.getName()));
        PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
            @Override
            public void settingsPostSuccessful(String s) {
                // Only an exact match with the ok status body counts as accepted; null or any
                // other text falls through to an error.
                if (s != null && s.equals(DEVICE_SETTINGS_SAVE_OK)) {
                    Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - Success starting Home Network connection request --> response: %s", s));
                    // Timers start only when a handler was given, so a null handler sends the
                    // request but nothing follows up on it.
                    if (handler != null) {
                        // Save reference to handler
                        _homeNetworkConnectHandler = handler;
                        triedToReconnect = false;
                        // The 2-second timer and the 90-second timeout timer run at the same time;
                        // both are posted to _handler.
                        startHomeNetworkConnectionTimer();
                        startHomeNetworkConnectionTimeoutTimer();
                    }
                }
                else if (s != null && s.equals(DEVICE_SETTINGS_NOT_FOUND)) {
                    Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - Home Network connection NOT started (not found) --> response: %s", s));
                    if (handler != null) {
                        handler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_NetworkNotInList);
                    }
                }
                else {
                    Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - Home Network connected NOT started --> response: %s", s));
                    if (handler != null) {
                        handler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectRequestError);
                    }
                }
            }

            @Override
            public void settingsPostFailed() {
                // Transport failures and unrecognised replies both map to
                // ERR_HNC_ConnectRequestError.
                Log.d("WearableSDK", String.format("Device::connectToHomeNetwork() - POST error connecting to home network: %s", hn.getName()));
                if (handler != null) {
                    handler.homeNetworkConnectError(Device.this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_ConnectRequestError);
                }
            }
        },
                data, false);
        // The task is given this device as its target, so the POST goes to this device.
        post.execute(this);
    }

    private void startHomeNetworkConnectionTimer() {
        // Clears the retry flag again so a timer restart always begins with a fresh reconnect
        // attempt.
        triedToReconnect = false;
        // Reuses the same runnable object, which lets it be removed or reposted through _handler
        // by reference.
        _handler.postDelayed(_homeNetworkConnectRunnable, 2000L);
    }

    private void startHomeNetworkConnectionTimeoutTimer() {
        _handler.postDelayed(_homeNetworkConnectTimeoutRunnable, 90000L);
    }

    /**
     * Auto update needs a known version code (above zero), the firmware update feature, and
     * feature version 2 or higher; any missing part gives false.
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
        if (settings.getFeatures().getFWUpdateVersion() < 2) {
            return false;
        }
        return true;
    }

    /**
     * Compares the version code against the one stored at the last check, then stores the current
     * code. The first call for a MAC only records the code and returns false; with 1100 stored and
     * 1105 reported it writes 1105 and returns true, and the next call returns false.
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
        String key = "WearableLastFW_" + serial;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
        int value = pref.getInt(key, -1);
        if (value == -1) {
            setNewFirmwareSinceLastConnectionValue(settings.getVersionCode());
            return false;
        }
        else if (value != settings.getVersionCode()) {
            setNewFirmwareSinceLastConnectionValue(settings.getVersionCode());
            return true;
        }
        return false;
    }

    /**
     * Reads no preference; a pending build code other than -1 or 0 means an image is already
     * staged on the device.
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
        if ((settings.getPendingBuildCode() != -1) && (settings.getPendingBuildCode() != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Writes 0 under the per-MAC "WearableUpdateFW_" key; it does nothing when settings, MAC or
     * version code are missing.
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
        String key = "WearableUpdateFW_" + serial;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, 0);
        editor.apply();
        return;
    }

    /**
     * Reports false to the handler without starting a task when no update applies or the firmware
     * cannot auto update. Only the final outcome reaches the handler; progress is ignored.
     */
    public void automaticallyUpdateFirmware(final IAutomaticFirmwareUpdateHandler handler) {

        if (!hasFirmwareUpdate()) {
            if (handler != null) handler.automaticFirmwareUpdateComplete(false);
            return;
        }
        if (!firmwareSupportsAutoUpdate()) {
            if (handler != null) handler.automaticFirmwareUpdateComplete(false);
            return;
        }
        FirmwareUpdateTask task = new FirmwareUpdateTask(this.firmwareSize(), new IFirmwareTaskHandler() {
            @Override
            public void firmwareUpdateSuccess() {
                if (handler != null) {
                    handler.automaticFirmwareUpdateComplete(true);
                }
            }

            @Override
            public void firmwareUpdateProgress(long uploaded, long total) {
            }

            @Override
            public void firmwareUpdateFailed(boolean cleanedUp) {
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
        // The stream must be attached before execute so the task has the image to upload.
        task.setFirmwareStream(this.firmwareStream());
        task.execute(this);
    }

    /**
     * Shared by the first-seen and changed branches of hasNewFirmwareSinceLastConnection; apply()
     * saves asynchronously.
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

    private boolean firmwareForceUpdate() {
        IWearableSDK sdk = WearableSDK.getInstance();
        // Throws ClassCastException unless the SDK singleton is the WearableSDK implementation.
        WearableSDK wearableSDK = (WearableSDK)sdk;
        return wearableSDK.getForceFWUpdate();
    }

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
        // Free space is free blocks times block size; 1280 free blocks of 4096 bytes give exactly
        // 5242880, which is not enough.
        if ((info.getFree() * info.getBlockSize()) <= FW_UPDATE_SIZE) {
            return false;
        }

        // Get current firmware version
        int fw = settings.getVersionCode();
        // A positive pending build code replaces the running version for the comparisons below.
        if (settings.getPendingBuildCode() > 0) {
            fw = settings.getPendingBuildCode();
        }

        // Do we already have a new firmware waiting to be updated?
        if (hasNewFirmwareWaitingForUpdate()) {
            return false;
        }

        // Is there a firmware update for the Device model?
        switch (settings.getModel()) {
            case DT_WFD_128K:
                // Force update makes any supported model report an update whatever its version.
                return (fw < WFD_128K_FW || firmwareForceUpdate());
            case DT_WFD_256K:
                return (fw < WFD_256K_FW || firmwareForceUpdate());
            case DT_WFD_V2:
                // The V2 branch needs the concrete SettingsManager for getBuildModel(); another
                // ISettingsManager type throws ClassCastException.
                SettingsManager impl = (SettingsManager)settings;
                // Build model "A03E", ignoring case, selects the E variant; every other V2 build
                // uses the S variant.
                if (impl.getBuildModel().equalsIgnoreCase("A03E")) {
                    return (fw < WFD_V2_FW_EXFAT || firmwareForceUpdate());
                }
                else {
                    return (fw < WFD_V2_FW_REG || firmwareForceUpdate());
                }
            default:
                return false;
        }
    }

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
                if (impl.getBuildModel().equalsIgnoreCase("A03E")) {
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
     * Opens a new stream on each call; the caller owns it and must close it. The resource choice
     * matches firmwareUpdateVersion for the same model.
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
                return WearableSDK.getInstance().getApplication().getResources().openRawResource(R.raw.wfd1105);
            case DT_WFD_256K:
                return WearableSDK.getInstance().getApplication().getResources().openRawResource(R.raw.wfd1105e);
            case DT_WFD_V2:
                SettingsManager impl = (SettingsManager)settings;
                if (impl.getBuildModel().equalsIgnoreCase("A03E")) {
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
     * Returns -1 when no image applies or the resource cannot be read, so callers must treat
     * negative values as unknown.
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
                    if (impl.getBuildModel().equalsIgnoreCase("A03E")) {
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
     * Uses the stream's available() count as the image size, and always closes the stream, even
     * when available() throws.
     */
    private static long rawResourceSize(int id) throws IOException {
        InputStream in = WearableSDK.getInstance().getApplication().getResources().openRawResource(id);
        try {
            return in.available();
        } finally {
            in.close();
        }
    }

    /**
     * Fixed answer for every device and model.
     */
    public boolean requiresRestartForFW() { return true; }

    /**
     * Set only when a connect request is accepted with a non-null handler.
     */
    private IHomeNetworkConnectHandler _homeNetworkConnectHandler;
    private Handler _handler;
    private Runnable _homeNetworkConnectRunnable, _homeNetworkConnectTimeoutRunnable;
    /**
     * Package-private; cleared both in the accept callback and when the connection timer starts.
     */
    boolean triedToReconnect;

    private AutoBackupManager _autoBackupMgr;

    /**
     * Created on the first call and reused by later calls on this device.
     */
    public IAutoBackupManager getAutoBackupManager() {
        if (_autoBackupMgr == null) {
            _autoBackupMgr = new AutoBackupManager();
        }
        return _autoBackupMgr;
    }

    /**
     * Device reply bodies that connectToHomeNetworkInternal compares for exact equality.
     */
    private static String DEVICE_SETTINGS_SAVE_OK = "<status>ok</status>";
    private static String DEVICE_SETTINGS_NOT_FOUND = "<status>notfound</status>";
}
