package com.lorberia.sdk.data;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.PBKDF2.PBKDF2;
import com.lorberia.sdk.settings.IHomeNetworkAddHandler;
import com.lorberia.sdk.settings.IHomeNetworkConnectHandler;
import com.lorberia.sdk.settings.IHomeNetworkListHandler;
import com.lorberia.sdk.settings.IHomeNetworkRemoveHandler;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler;
import com.lorberia.sdk.settings.ISecurityChangedHandler;
import com.lorberia.sdk.tasks.GetSettingsTask;
import com.lorberia.sdk.tasks.IGetSettingsTaskHandler;
import com.lorberia.sdk.tasks.IPostSettingsTaskHandler;
import com.lorberia.sdk.tasks.PostSettingsTask;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every home network request is checked in the same order. The device settings must be present,
 * the version code must be at least 669, and home network mode must be on. The request arguments
 * are checked only after that.
 */
public class Device implements Parcelable {

    //
    //#region Constants
    //

    private static String DEVICE_SETTINGS_SAVE_OK = "<status>ok</status>";
    /**
     * All status strings are compared with equals against the whole response. Extra whitespace or
     * other wrapping text falls through to the error branches.
     */
    private static String DEVICE_SETTINGS_DUPLICATE = "<status>duplicate</status>";
    private static String DEVICE_SETTINGS_FULL = "<status>full</status>";
    private static String DEVICE_SETTINGS_NOT_FOUND = "<status>notfound</status>";
    private static String DEVICE_SETTINGS_LOCKED = "<status>locked</status>";

    //
    //#endregion
    //

    //
    //#region Home Network Methods
    //

    private Handler _handler;

    /**
     * This is volatile because it is written from the auto backup completion callback and read in
     * endHomeNetworkScan, which may run on another thread. It is true only after pauseBackup
     * reported success. endHomeNetworkScan resumes the backup when it is set.
     */
    private volatile boolean _didPauseBackup;

    /**
     * These three runnables are posted to _handler while a home network scan runs.
     * endHomeNetworkScan removes all of them.
     */
    private IHomeNetworkScanHandler _homeNetworkScanHandler;
    private Runnable _homeNetworkScanTimeoutRunnable;
    private Runnable _homeNetworkScanStartRunnable;
    private Runnable _homeNetworkScanRestartRunnable;

    /**
     * Ends the current home network scan operation.
     */
    public void endHomeNetworkScan() {
        /* check if we are scanning for home networks */
        if(this.isScanningForHomeNetworks()) {
            /* invalidate the home network scan handlers */
            _handler.removeCallbacks(_homeNetworkScanTimeoutRunnable);
            // All three runnables are removed so that none of them fires after the scan has ended
            // and the scan handler is null.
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
                // The flag is cleared before resumeBackup is called, so a second
                // endHomeNetworkScan does not resume the backup twice. Without a backup manager
                // the flag is cleared and nothing is resumed.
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
                    // Missing settings are reported as NotSupported, the same as a version code
                    // below 669.
                    handler.homeNetworkListError(this, IHomeNetworkListHandler.HomeNetworkListErrors.ERR_HNL_NotSupported);
                }
            } else {
                /* ensure the device version supports home network settings */
                if(currentSettings.getVersionCode() < 669) {
                    /* home network list not supported */
                    if(handler != null) {
                        // Any version code below 669 is treated as not supporting home network
                        // lists.
                        handler.homeNetworkListError(this, IHomeNetworkListHandler.HomeNetworkListErrors.ERR_HNL_NotSupported);
                    }
                } else {
                    /* ensure that home network mode is enabled */
                    if(!currentSettings.getHomeNetworkMode()) {
                        /* home network mode is disabled - fail the operation */
                        if(handler != null) {
                            // The list is fetched only when home network mode is on, even if the
                            // version code is high enough.
                            handler.homeNetworkListError(this, IHomeNetworkListHandler.HomeNetworkListErrors.ERR_HNL_NotEnabled);
                        }
                    } else {
                        /* the request looks valid */
                        Log.d("WearableSDK", "Device::requestHomeNetworkList() - Fetching the Home Network List");
                        /* attempt to get the home network list */
                        GetSettingsTask getHomeNetworkResultsTask = new GetSettingsTask(new IGetSettingsTaskHandler() {
                            // A null response and a locked saved list are both retried after 500
                            // ms. A retry calls requestHomeNetworkList again from the start, so
                            // the settings, version and mode checks are repeated. Retries go on
                            // for as long as the device keeps answering this way. Any other text
                            // goes to HomeNetworkInfoListFactory, and a null list from it is
                            // reported as FetchError.
                            @Override
                            public void settingsGetSuccessful(String response) {
                                /* check if the response is blank */
                                if(response == null) {
                                    /* unexpected response - retry */
                                    Log.d("WearableSDK", "Device::requestHomeNetworkList() - Unexpected Home Network List results...retrying");
                                    /* wait for a retry */
                                    final Timer restartHomeNetworkListTimer = new Timer();
                                    // A new Timer is created for each retry, and the retried
                                    // request starts on that Timer's background thread rather than
                                    // on the caller's thread.
                                    restartHomeNetworkListTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            restartHomeNetworkListTimer.cancel();
                                            Log.d("WearableSDK", "Device::requestHomeNetworkList() - Home Network List restart timer");
                                            /* retry the home network list */
                                            requestHomeNetworkList(handler);
                                        }
                                    }, 500); /* 500ms - wait for a retry */
                                } else if(response.equals(DEVICE_SETTINGS_LOCKED)) {
                                    /* saved list locked - wait for a retry */
                                    Log.d("WearableSDK", String.format("Device::requestHomeNetworkList() - Home Network saved list locked (will retry) --> response: %s", response));
                                    /* wait for a retry */
                                    final Timer lockedRetryTimer = new Timer();
                                    // A locked list gets the same 500 ms retry as a null response.
                                    // The caller hears nothing until a later attempt succeeds or
                                    // fails.
                                    lockedRetryTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            lockedRetryTimer.cancel();
                                            Log.d("WearableSDK", "Device::requestHomeNetworkList() - Home Network List restart timer");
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

                            // A failed GET is reported once as FetchError and is not retried,
                            // unlike a null or locked response.
                            @Override
                            public void settingsGetFailed() {
                                /* error fetching home networks */
                                Log.d("WearableSDK", "Device::requestHomeNetworkList() - Error getting the Home Network List");
                                /* handle the error */
                                handler.homeNetworkListError(Device.this, IHomeNetworkListHandler.HomeNetworkListErrors.ERR_HNL_FetchError);
                            }
                        }, "?group=saved");
                        // The task is given this device. The "?group=saved" query limits the
                        // results to networks saved on the device.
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
                // Only a null name is rejected here. Any other name becomes the SSID through its
                // ISO-8859-15 bytes and then goes through all the checks in addHomeNetwork.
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
                    // This is reached only if the ISO-8859-15 charset is unavailable on the
                    // platform.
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
                // Because the settings checks come first, a null network on an unsupported device
                // is reported as NotSupported, not NullNetwork.
                handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_NotSupported);
            }
        } else {
            /* ensure the device version supports home network settings */
            if(currentSettings.getVersionCode() < 669) {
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
                            handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_NullNetwork);
                        }
                    } else if(network.getSecurity() == WiFiSecurityModel.WFS_None && password != null) {
                        /* extra password - fail the operation */
                        if(handler != null) {
                            // An open network must be given a null password. Any non-null value is
                            // rejected.
                            handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_ExtraPassword);
                        }
                    } else if(network.getSecurity() != WiFiSecurityModel.WFS_None && password == null) {
                        /* must provide a password - fail the operation */
                        if(handler != null) {
                            // Every security model other than WFS_None requires a non-null
                            // password before any format check is made.
                            handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_MissingPassword);
                        }
                    } else if(network.getSecurity() == WiFiSecurityModel.WFS_WEP && this.validateSecurityPassword(password, WiFiSecurityModel.WFS_WEP) != ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_Okay) {
                        /* this is not a valid WEP password */
                        if(handler != null) {
                            // A WEP password must pass validateSecurityPassword before it is
                            // decoded as hex below.
                            handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_BadPassword);
                        }
                    } else if(network.getSecurity() == WiFiSecurityModel.WFS_WPA2 && this.validateSecurityPassword(password, WiFiSecurityModel.WFS_WPA2) != ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_Okay) {
                        /* this is not a valid WPA password */
                        if(handler != null) {
                            // A WPA2 password must pass the same validation before it is fed to
                            // PBKDF2.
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
                                // This is reached only if UTF-8 or ISO-8859-15 is unavailable. The
                                // ssid field sent above is the name's UTF-8 bytes read back as
                                // ISO-8859-15 characters, one character per byte. For example, "é"
                                // (bytes C3 A9) is sent as the two characters "Ã©". Plain ASCII
                                // names are unchanged.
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
                            /* WEP - need to decode the hex string */
                            String encodedPassword;
                            /* attempt to encode the WEP password */
                            try {
                                /* encode the password */
                                encodedPassword = new String(this.hexStringToByteArray(password), "ISO-8859-1");
                            } catch(UnsupportedEncodingException e) {
                                /* invalid password */
                                Log.e("WearableSDK", "Device::addHomeNetwork() - Error encoding wep password: " + e);
                                /* handle the error - */
                                if(handler != null) {
                                    // This is reached only if ISO-8859-1 is unavailable. The bytes
                                    // from hexStringToByteArray are mapped one to one onto
                                    // characters 0 to 255 by ISO-8859-1, so the posted string
                                    // carries the raw key bytes unchanged. The WEP validation
                                    // above has already accepted the password before it is decoded
                                    // here.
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
                                    // The key is derived from the password with the network name
                                    // as salt, so the same password gives a different key for each
                                    // network name. A null result is reported as BadPassword.
                                    // Unlike WEP, the posted password is this byte array itself,
                                    // not a String.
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
                                // Any other security model that got this far is rejected before
                                // anything is posted.
                                handler.homeNetworkAddError(this, IHomeNetworkAddHandler.HomeNetworkAddErrors.ERR_HNA_InvalidSecurityType);
                            }
                            /* all done */
                            return;
                        }
                        /* the request looks valid */
                        Log.d("WearableSDK", String.format("Device::addHomeNetwork() - Attempting to add Home Network: %s", network.getName()));
                        /* attempt to put the new home network changes */
                        PostSettingsTask addHomeNetworkTask = new PostSettingsTask(new IPostSettingsTaskHandler() {
                            // Only exact matches of the status strings count. A duplicate is
                            // reported as added, a full list as ListFull, and anything else,
                            // including null, as SaveError.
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
                                        // The network is already in the saved list, so the caller
                                        // gets the same homeNetworkAdded callback as for a new
                                        // save.
                                        handler.homeNetworkAdded(Device.this, network);
                                    }
                                } else if(response != null && response.equals(DEVICE_SETTINGS_FULL)) {
                                    /* home network NOT added, the list is full */
                                    Log.d("WearableSDK", String.format("Device::addHomeNetwork() - Home Network NOT added (full) --> response: %s", response));
                                    /* handle the error */
                                    if(handler != null) {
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

                            // A transport failure gives the same SaveError as an unrecognised
                            // reply, so the caller cannot tell the two apart.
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
                        // The POST carries group "saved", action "save", the re-encoded ssid, the
                        // security type and, unless the network is open, the encoded password.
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
            if(currentSettings.getVersionCode() < 669) {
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
                            // A null network is checked only after the settings, version and mode
                            // checks.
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
                                // This is reached only if UTF-8 or ISO-8859-15 is unavailable. The
                                // delete request uses the same byte-per-character ssid encoding as
                                // addHomeNetwork, so the device receives the same SSID string for
                                // both.
                                handler.homeNetworkRemoveError(this, IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.ERR_HNR_BadSSID);
                            }
                            /* all done */
                            return;
                        }
                        /* the request looks valid */
                        Log.d("WearableSDK", String.format("Device::removeHomeNetwork() - Attempting to remove Home Network: %s", network.getName()));
                        /* attempt to put the new home network changes */
                        PostSettingsTask removeHomeNetworkTask = new PostSettingsTask(new IPostSettingsTaskHandler() {
                            // A notfound reply becomes NetworkNotInList. Any other reply,
                            // including null, becomes SaveError.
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

                            // A POST failure is reported as SaveError, the same as an unrecognised
                            // reply.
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
                    handler.homeNetworkConnectError(this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_NotSupported);
                }
            } else {
                /* ensure the device version supports home network settings */
                if(currentSettings.getVersionCode() < 669) {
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
                                // A null network fails here, before any scan or monitoring is
                                // ended.
                                handler.homeNetworkConnectError(this, IHomeNetworkConnectHandler.HomeNetworkConnectErrors.ERR_HNC_NullNetwork);
                            }
                        } else {
                            /* clear any current home network scans */
                            this.endHomeNetworkScan();
                            /* stop monitoring the device */
                            this.endDeviceMonitoring();
                            /* fetch the auto backup manager */
                            IAutoBackupManager autoBackupManager = this.getAutoBackupManager();
                            // The order matters. endHomeNetworkScan runs first, so any backup
                            // paused by an earlier scan is resumed and its flag cleared before a
                            // new pause is requested. Monitoring is stopped next. The connect
                            // itself starts only once the backup manager reports the pause
                            // finished. If there is no backup manager, the connect starts at once.
                            if(autoBackupManager != null) {
                                /* in auto backup mode - pause the auto backup operation */
                                autoBackupManager.pauseBackup(new IAutoBackupCompleteHandler() {
                                    // The connect goes ahead even when the pause fails. In that
                                    // case _didPauseBackup stays false, so endHomeNetworkScan will
                                    // not call resumeBackup for a pause that never took effect.
                                    // The flag is set before connecting so that it is already in
                                    // place if the connect path ends a scan.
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

}
