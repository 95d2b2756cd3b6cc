/*
 * Changes a device's WiFi and home-network security, and its SSID, by posting a key/value settings
 * map through PostSettingsTask and then copying each accepted change into the SDK database and the
 * settings manager's security model. The enable and disable paths share one shape: guard checks
 * that report errors through ISecurityChangedHandler, a settings map, an asynchronous post, and a
 * callback that branches on the exact status body the device returns. If the device answers with
 * the restart-pending status and the phone is not on the home network, a Handler polls
 * connectivity before the result is reported. changeSSID first calls requiresPasswordToChangeSSID,
 * which judges from the stored security state and saved passwords whether the SSID can change
 * without asking the user. It then gathers those saved passwords and passes them to a
 * four-argument overload.
 */
package com.lorberia.sdk.data;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.PBKDF2.PBKDF2;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.ISSIDChangedHandler;
import com.lorberia.sdk.settings.ISecurityChangedHandler;
import com.lorberia.sdk.tasks.IPostSettingsTaskHandler;
import com.lorberia.sdk.tasks.PostSettingsTask;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class Device implements Parcelable {

    /**
     * Response bodies are compared with equals, so this must match the device's reply character
     * for character. Any variation in case or whitespace, and a null response, falls into the
     * error branch of the post callbacks.
     */
    private static String DEVICE_SETTINGS_SAVE_OK = "<status>ok</status>";
    /**
     * Marks a save that the device accepted but that needs a restart. Both callbacks treat it as
     * success, but they then decide when to report by checking connectivity rather than reporting
     * straight away.
     */
    private static String DEVICE_SETTINGS_SAVE_OK_RESTART = "<status restart=\"pending\">ok</status>";

    // region Internal Methods

    private byte[] hexStringToByteArray(String s) {
        // Reads two characters per output byte, so a string of length n gives n/2 bytes. For
        // example, "0aFF" gives {0x0a, 0xff}. In this class it is only called with 10 or 26
        // characters, which gives 5 or 13 bytes. With an odd length, the second charAt goes past
        // the end and throws StringIndexOutOfBoundsException.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            char d1 = s.charAt(i);
            char d2 = s.charAt(i + 1);
            // The high nibble comes from the first character and the low nibble from the second.
            // For example, '1' and 'f' give (1 << 4) | 15 = 31. The cast to byte keeps the low 8
            // bits, so values above 127 become negative bytes, such as 0xff becoming -1.
            data[i / 2] = (byte) ((digittoint(d1) << 4) | digittoint(d2));
        }

        return data;
    }

    private int digittoint(char c) {
        // Maps '0'-'9' to 0-9 by subtracting from '0'. Any character after '9' gives 10 or more
        // here and moves on to the letter tests.
        int i = c - '0';
        if (i < 10) {
            return i;
        }

        // Lowercase 'a'-'f' and uppercase 'A'-'F' both map to 10-15; for example, 'b' gives 11. A
        // character after '9' that is not a hex letter returns -1.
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
        // The guards run in a fixed order, and the first one that fails ends the call. No settings
        // manager at all, or a home-network change on hardware without the security feature, is
        // reported as NotSupported. Asking for neither WiFi nor home is an SDK error. Nothing is
        // posted in any of these cases.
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

        boolean restart = false;
        if (wifi) {
            // The restart flag is worked out before the post, and only for a WiFi change; a
            // home-only change always keeps false. This value is what the plain "ok" branch later
            // reports to the handler.
            restart = requiresRestartForWiFiSecurityChange();
        }

        Map<String, Object> data = new HashMap<>();
        if (wifi) {
            Log.d("WearableSDK", "Device::disableSecurity() - Attempting to disable WiFi security");
            // The "security" key turns off WiFi encryption and the "auth" key turns off
            // home-network authentication. One post can carry both keys when both flags are set.
            data.put("security", "none");
        }
        if (home) {
            Log.d("WearableSDK", "Device::disableSecurity() - Attempting to disable Home network security");
            data.put("auth", "none");
        }

        // The anonymous callback can only capture effectively final locals, so the mutable restart
        // flag is copied here before the task is built.
        final boolean shouldRestart = restart;
        PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
            @Override
            public void settingsPostSuccessful(String response) {
                // On a plain "ok", the stored passwords and the in-memory security model are
                // cleared only for the parts that were requested. The settings manager is fetched
                // again here and cast to SettingsManager to reach the setters. This means the
                // callback acts on whatever getDeviceSettings returns at response time.
                if (response != null && response.equals(DEVICE_SETTINGS_SAVE_OK)) {
                    SettingsManager mgr = (SettingsManager) getDeviceSettings();
                    WearableSDK sdk = (WearableSDK) WearableSDK.getInstance();

                    if (wifi) {
                        // The saved WiFi password is keyed by the device MAC. The home-network
                        // password is keyed by SSID and MAC, and both its hash and its password
                        // are set to null.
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

                    if (handler != null) {
                        handler.securityChanged(Device.this, shouldRestart);
                    }
                } else if (response != null && response.equals(DEVICE_SETTINGS_SAVE_OK_RESTART)) {
                    SettingsManager mgr = (SettingsManager) getDeviceSettings();
                    WearableSDK sdk = (WearableSDK) WearableSDK.getInstance();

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

                    // When the phone reaches the device over the home network, the result is
                    // reported at once with false.
                    if (isConnectedViaHomeNetwork()) {
                        if (handler != null) {
                            handler.securityChanged(Device.this, false);
                        }
                    } else {
                        // Check up to three times, 5 seconds apart, whether the device is reachable again.
                        final Handler hx = new Handler();
                        hx.postDelayed(new Runnable() {
                            public void run() {
                                // The checks happen about 5, 10 and 15 seconds after the response.
                                // Each success ends the chain with false and schedules no further
                                // check.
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
                                                                // Only after all three checks have failed does the
                                                                // handler receive true, the same flag position that
                                                                // the plain "ok" branch fills with shouldRestart.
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
                    // Any other body is treated as a rejected save, including null or a status
                    // that differs only in formatting. Nothing is cleared locally, so the stored
                    // state still matches the device's previous settings.
                    if (wifi) {
                        Log.d("WearableSDK", String.format("Device::disableSecurity() - Error disabling WiFi security --> response: %s", response));
                    }
                    if (home) {
                        Log.d("WearableSDK", String.format("Device::disableSecurity() - Error disabling Home network security --> response: %s", response));
                    }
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
        // The task receives this Device as its target. Every result comes back asynchronously
        // through the callbacks above, so the method returns before the device has answered.
        post.execute(Device.this);
    }

    private void enableSecurity(final boolean wifi, final boolean home, final String password, final ISecurityChangedHandler handler) {
        // The guards match disableSecurity, with one addition: the password must pass
        // validateSecurityPassword. Any result other than WDS_PW_Okay is reported as
        // InvalidPassword, and this check runs before any map is built.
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
            // The WiFi password encoding follows the security model that requiredPasswordType
            // selects. Any model other than WEP or WPA2 stops with InvalidSecurityType before the
            // post. In that case the home-network part is also not sent, even when it was
            // requested.
            WiFiSecurityModel secModel = requiredPasswordType();
            if (secModel == WiFiSecurityModel.WFS_WEP) {
                data.put("security", "wep");

                // 10 or 26 characters are treated as a hex key.
                if (password.length() == 26 || password.length() == 10) {
                    // A 10- or 26-character password is decoded as hex into 5 or 13 raw bytes. For
                    // example, "0123456789" gives bytes 0x01 0x23 0x45 0x67 0x89.
                    byte[] bytePass = hexStringToByteArray(password);
                    try {
                        // ISO-8859-1 maps each byte value from 0 to 255 to exactly one char, so
                        // the raw key bytes keep their length and values inside the String. Every
                        // Java platform must support this charset. If the exception were ever
                        // thrown, the map would be posted without a "password" entry.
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

                // For WPA2 the device receives a byte[] from PBKDF2.generateKey, salted with the
                // current SSID, rather than the typed text. A null key leaves "password" out of
                // the map, but the post still goes ahead.
                byte[] key = PBKDF2.generateKey(password, mgr.getSSID());
                if (key != null) {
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
            data.put("auth", "all");
            data.put("authowner", "owner");
            // The hash sent to the device is built with the third argument false. The success
            // callbacks build a separate hash with true, and that one is what gets stored.
            String tmp = SecurityModel.generateAuthHash(mgr.getSSID(), password, false);
            data.put("authhash", tmp);
        }

        final boolean shouldRestart = restart;
        PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
            @Override
            public void settingsPostSuccessful(String response) {
                if (response != null && response.equals(DEVICE_SETTINGS_SAVE_OK)) {
                    SettingsManager mgr = (SettingsManager) getDeviceSettings();
                    WearableSDK sdk = (WearableSDK) WearableSDK.getInstance();

                    if (wifi) {
                        // After the device accepts, the plain password is saved under the device
                        // MAC. The WiFi hash and model are recorded from the same SSID and from
                        // requiredPasswordType, so later checks compare against these values.
                        sdk.getDB().setWifiPassword(getMAC(), password);
                        mgr.getSecurity().setWiFiAuthHash(SecurityModel.generateWiFiHash(mgr.getSSID(), password));
                        mgr.getSecurity().setWiFiSecurity(requiredPasswordType());
                        Log.d("WearableSDK", "Device::enableSecurity() - Enabled WiFi security");
                    }
                    if (home) {
                        // This hash, built with the flag true, is saved to the database together
                        // with the password and is also set on the security model. Both stores
                        // therefore hold the same value.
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
                    // Handles a save that needs a restart. The state updates are the same as in
                    // the plain "ok" branch, followed by the same reachability polling used in
                    // disableSecurity.
                    SettingsManager mgr = (SettingsManager) getDeviceSettings();
                    WearableSDK sdk = (WearableSDK) WearableSDK.getInstance();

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

                    if (isConnectedViaHomeNetwork()) {
                        if (handler != null) {
                            handler.securityChanged(Device.this, false);
                        }
                    } else {
                        // Check up to three times, 5 seconds apart, whether the device is reachable again.
                        final Handler hx = new Handler();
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
                                                        // This third check runs about 15 seconds after the
                                                        // response. If it succeeds, false is reported; if it
                                                        // fails, the chain reports true and schedules
                                                        // nothing more.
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
                    // The save was rejected, so neither the database nor the security model
                    // receives the new password.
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
        boolean required = false;

        // Returns false when the settings manager or SDK instance is missing, and also when
        // neither kind of security is active. In both cases no password is needed.
        ISettingsManager mgr = getDeviceSettings();
        WearableSDK sdk = (WearableSDK) WearableSDK.getInstance();
        if (mgr == null || sdk == null) {
            return false;
        }

        SecurityModel security = mgr.getSecurity();
        if (security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_None &&
                security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_None) {
            return false;
        }

        // Home-network security is checked first and can only force true here. If the saved home
        // password exists and passes isHomeNetworkSecurityCorrectForDevice, the method goes on to
        // the WiFi checks instead of returning.
        if (security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All) {
            if (!security.hasHomeNetworkSecurityForDevice(mgr.getSSID(), mgr.getMACAddress())) {
                // No home network security stored for this device, so ask for the home network password.
                return true;
            }

            String pass = sdk.getDB().getHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress());
            if (pass == null) {
                // No home network password saved.
                return true;
            } else if (!security.isHomeNetworkSecurityCorrectForDevice(mgr.getSSID(), pass)) {  // Checks the validity.
                return true;
            }
        }
        // For WPA2, a saved WiFi password that validates against the current SSID means no prompt
        // is needed. Without stored WiFi security, a saved home-network password is tried through
        // the same WPA check. For example, with WPA2, no WiFi entry and a valid home password, the
        // result is false.
        if (security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WPA2) {
            if (security.hasWiFiSecurityForDevice(mgr.getSSID(), mgr.getMACAddress())) {
                String pass = sdk.getDB().getWifiPassword(mgr.getMACAddress());
                if (pass != null) {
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
                    if (pass != null) {
                        if (!security.validateWPAPassword(pass, mgr.getSSID())) {
                            required = true;
                        }
                    } else {
                        required = true;
                    }
                } else {
                    required = true;    // We have no security for this device!
                }
            }
        } else if (security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WEP) {
            required = true;
        }

        return required;
    }

    public ISSIDChangedHandler.SSIDValidationResults validateSSID(String ssid) {
        // Counts UTF-16 chars, not encoded bytes. Null or empty is TooShort, 1 to 32 chars is
        // Okay, and 33 or more is TooLong.
        ISSIDChangedHandler.SSIDValidationResults results = ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Okay;

        if (ssid == null) {
            results = ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_TooShort;
        } else {
            int length = ssid.length();
            if (length < 1) {
                results = ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_TooShort;
            } else if (length > 32) {
                results = ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_TooLong;
            }
        }

        return results;
    }

    public void changeSSID(String ssid, final ISSIDChangedHandler handler) {
        // When this returns true, the SSID is not changed and no saved password is read. Otherwise
        // the saved passwords have already been checked, and the code below only gathers them.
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
        sdk = (WearableSDK) WearableSDK.getInstance();
        if (mgr == null || sdk == null) {
            if (handler != null) {
                handler.SSIDChangeError(Device.this, ISSIDChangedHandler.SSIDChangedErrors.ERR_SSID_SDKError);
            }

            return;
        }

        security = mgr.getSecurity();
        // With home-network security on, a saved home password must exist. If it is missing, the
        // call stops with an SDK error rather than asking the user for a password.
        if (security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All) {
            hnPass = sdk.getDB().getHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress());
            if (hnPass == null) {
                if (handler != null) {
                    handler.SSIDChangeError(Device.this, ISSIDChangedHandler.SSIDChangedErrors.ERR_SSID_SDKError);
                }

                return;
            }
        }

        // For WPA2 or WEP, the WiFi password saved under the device MAC is used. If it is missing,
        // the home-network password is used instead, and with neither present the call stops with
        // an SDK error.
        if (security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WPA2 || security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WEP) {
            pass = sdk.getDB().getWifiPassword(mgr.getMACAddress());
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

        // Both passwords stay null when the matching security is off. The overload receives them
        // as they are, along with the unvalidated SSID.
        changeSSID(ssid, pass, hnPass, handler);
    }

    // endregion Security Tests

}
