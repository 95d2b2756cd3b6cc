/*
 * Validates and applies device settings (power-save timeout, AP mode, WiFi channel and security
 * passwords) for one Device. Each change method first checks that a settings manager exists and
 * that its firmware version code is high enough. It then puts the new value into a string map and
 * runs a PostSettingsTask against this Device. The anonymous IPostSettingsTaskHandler compares the
 * response body with two accepted status strings, writes the new value into the cached
 * SettingsManager only on acceptance, and reports to the caller's handler, which may be null. A
 * WiFi channel change that answers with a pending restart may poll connectivity for up to fifteen
 * seconds before reporting.
 */
package com.lorberia.sdk.data;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IAPChangedHandler;
import com.lorberia.sdk.settings.IAPChangedHandler.APChangedErrors;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler.PowerSaveTimerChangedErrors;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler.PowerSaveTimerValidationResults;
import com.lorberia.sdk.settings.ISecurityChangedHandler;
import com.lorberia.sdk.settings.ISecurityChangedHandler.SecurityPasswordValidationResults;
import com.lorberia.sdk.settings.IWiFiChannelChangedHandler;
import com.lorberia.sdk.settings.IWiFiChannelChangedHandler.WiFiChannelChangedErrors;
import com.lorberia.sdk.settings.IWiFiChannelChangedHandler.WiFiChannelValidationResults;
import com.lorberia.sdk.tasks.IPostSettingsTaskHandler;
import com.lorberia.sdk.tasks.PostSettingsTask;
import java.util.HashMap;

public class Device implements Parcelable {
    /**
     * Exact response body for a saved setting; responses are matched with equals, so any extra
     * whitespace or attribute sends them to the error branch.
     */
    private static String DEVICE_SETTINGS_SAVE_OK = "<status>ok</status>";
    /**
     * Response body for a save that was accepted with a restart pending; each change method also
     * treats it as success.
     */
    private static String DEVICE_SETTINGS_SAVE_OK_RESTART = "<status restart=\"pending\">ok</status>";
    
    /**
     * Checks run in a fixed order, so support is judged before the value: -1 on firmware 585 gives
     * NotSupported, not NegativeValue. Zero is accepted and there is no upper bound.
     */
    public PowerSaveTimerValidationResults validatePowerSaveTimeout(int timeout) {
        PowerSaveTimerValidationResults results = null;
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null) {
            results = PowerSaveTimerValidationResults.WDS_PST_NotSupported;
        }
        else if (mgr.getVersionCode() < 586) {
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
    
    public void changePowerSaveTimeout(final int timeout, final IPowerSaveTimerChangedHandler handler) {
        // Validation runs again in the next branch; since the only other non-Okay result here is
        // NegativeValue, that case maps to InvalidValue.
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
            // The timeout is posted as its decimal string, so 300 is sent as "300".
            data.put("timeout", Integer.valueOf(timeout).toString());
            Log.d("WearableSDK", String.format("Device::changePowerSaveTimeout() - Attempting to set Power Save Timeout to %d", timeout));
            // Runs once the POST completes; timeout and handler are captured as finals for use in
            // the callback.
            PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
				@Override
				public void settingsPostSuccessful(String result) {
					// The null check comes first so equals never runs on a missing body; the
					// cached timeout changes only after the device confirms.
					if (result != null && result.equals(DEVICE_SETTINGS_SAVE_OK)) {
				        // The manager is fetched again when the callback runs, and the cast needs
				        // it to be a SettingsManager or a ClassCastException follows.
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
            // The task is started with this Device as its argument.
            post.execute(this);
        }
    }

    /**
     * enableAP and disableAP differ only in the flag passed to changeAP.
     */
    public void enableAP(final IAPChangedHandler handler) {
        this.changeAP(true, handler);
    }
    
    public void disableAP(final IAPChangedHandler handler) {
        this.changeAP(false, handler);
    }
    
    /**
     * Without a separate validate method, the gate is inline: a missing manager or a version code
     * below 657 reports NotSupported and returns before any POST is built.
     */
    private void changeAP(final boolean enable, final IAPChangedHandler handler) {
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null) {
            if (handler != null) {
                handler.APChangeError(this, APChangedErrors.ERR_AP_NotSupported);
            }
            return;
        }
        if (mgr.getVersionCode() < 657) {
            if (handler != null) {
                handler.APChangeError(this, APChangedErrors.ERR_AP_NotSupported);
            }
            return;
        }
        
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The AP flag is posted as the literal string "true" or "false".
        final String modeValue = enable ? "true" : "false";
        data.put("ap", modeValue);
        Log.d("WearableSDK", String.format("Device::changeAP() - Attempting to set AP mode to %s", modeValue));
        PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
			@Override
			public void settingsPostSuccessful(String result) {
				// On success the cached AP mode is set to the requested value and the handler is
				// told the new state.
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
     * Order of checks: support (version 574), negative, above 13, then region. Channel 12 gives
     * NotSupportedInNorthAmerica when isOutsideNorthAmerica is false and Okay when true; 14 is
     * TooLarge in either region; 0 passes.
     */
    public WiFiChannelValidationResults validateWiFiChannel(int channel, boolean isOutsideNorthAmerica) {
        WiFiChannelValidationResults results = null;
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null) {
            results = WiFiChannelValidationResults.WDS_WC_NotSupported;
        }
        else if (mgr.getVersionCode() < 574) {
            results = WiFiChannelValidationResults.WDS_WC_NotSupported;
        }
        else if (channel < 0) {
            results = WiFiChannelValidationResults.WDS_WC_NegativeValue;
        }
        else if (channel > 13) {
            results = WiFiChannelValidationResults.WDS_WC_TooLarge;
        }
        else if (!isOutsideNorthAmerica && channel > 11) {
            results = WiFiChannelValidationResults.WDS_WC_NotSupportedInNorthAmerica;
        }
        else {
            results = WiFiChannelValidationResults.WDS_WC_Okay;
        }
        
        return results;
    }
    
    /**
     * True when the manager is missing or its version code is below 9999, otherwise false.
     */
    private boolean requiresRestartForWiFiChannelChange() {
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null || mgr.getVersionCode() < 9999) { // firmware below version 9999 needs a restart
            return true;
        }
        
        return false;
    }
    
    /**
     * isOutsideNorthAmerica only affects validation; the posted data carries just the channel.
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
            // Computed before the POST, so the plain OK branch reports the restart need as judged
            // when the change began.
            final boolean needsRestart = this.requiresRestartForWiFiChannelChange();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("channel", Integer.valueOf(channel).toString());
            Log.d("WearableSDK", String.format("Device::changeWiFiChannel() - Attempting to set WiFi Channel to %d", channel));
            PostSettingsTask post = new PostSettingsTask(new IPostSettingsTaskHandler() {
				@Override
				public void settingsPostSuccessful(String result) {
					// On plain OK the cached channel is updated and needsRestart is passed on as
					// computed earlier.
					if (result != null && result.equals(DEVICE_SETTINGS_SAVE_OK)) {
				        SettingsManager mgr = (SettingsManager)Device.this.getDeviceSettings();
				        mgr.setWiFiChannel(channel);
	                    Log.d("WearableSDK", String.format("Device::changeWiFiChannel() - WiFi Channel Changed to: %d --> response: %s", channel, result));
				        if (handler != null) {
				            handler.wifiChannelChanged(Device.this, channel, needsRestart);
				        }
					}
					else if (result != null && result.equals(DEVICE_SETTINGS_SAVE_OK_RESTART)) {
				        SettingsManager mgr = (SettingsManager)Device.this.getDeviceSettings();
				        mgr.setWiFiChannel(channel);
	                    Log.d("WearableSDK", String.format("Device::changeWiFiChannel() - WiFi Channel Changed to: %d --> response: %s", channel, result));
	                    // When connected via the home network the handler is told at once that no
	                    // restart is needed, with no polling.
	                    if (Device.this.isConnectedViaHomeNetwork()) {
	                    	if (handler != null) {
	                    		handler.wifiChannelChanged(Device.this, channel, false);
	                    	}
	                    }
	                    else {
	                    	// Check up to three times, 5 seconds apart, whether the connection to the device came back
	                    	final Handler retryHandler = new Handler();
	                    	// Checks run 5000 ms after the response and again at 10 s and 15 s,
	                    	// each one scheduled only after the previous check misses; the handler
	                    	// is called once on this path.
	                    	retryHandler.postDelayed(new Runnable() {
	                    		public void run() {
	                    			// Connectivity is looked up through the SDK's connectivity
	                    			// proxy by this device's MAC; a hit reports that no restart is
	                    			// needed.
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
	                    		    		    				// After the third miss the handler is told a restart
	                    		    		    				// is still needed.
	                    		    		    				if (handler != null) {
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
                        // Null or unrecognised body: the cached channel stays unchanged and
                        // SaveError is reported.
                        Log.d("WearableSDK", String.format("Device::changeWiFiChannel() - WiFi Channel NOT changed to: %d --> response %s", channel, result));
                        if (handler != null) {
                            handler.wifiChannelChangeError(Device.this, WiFiChannelChangedErrors.ERR_WC_SaveError);
                        }
					}
				}

				@Override
				public void settingsPostFailed() {
                    // A failed POST is reported with the same SaveError as a rejected save.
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
     * Invalid when no manager is loaded; version code 703 or higher selects WPA2, so 702 selects
     * WEP.
     */
    public WiFiSecurityModel requiredPasswordType() {
        WiFiSecurityModel model = WiFiSecurityModel.WFS_Invalid;
        ISettingsManager manager = this.getDeviceSettings();
        if (manager == null) {
            return model;
        }
        
        if (manager.getVersionCode() >= 703) {
            model = WiFiSecurityModel.WFS_WPA2;
        }
        else {
            model = WiFiSecurityModel.WFS_WEP;
        }
        
        return model;
    }
    
    public SecurityPasswordValidationResults validateSecurityPassword(String password) {
        // With no settings manager the model is Invalid, so every non-null password gets
        // BadPasswordType.
        return this.validateSecurityPassword(password, this.requiredPasswordType());
    }
    
    public SecurityPasswordValidationResults validateSecurityPassword(String password, WiFiSecurityModel model) {
        SecurityPasswordValidationResults results = null;
        
        // Null is checked before the model, so a null password is TooShort for any model, even an
        // invalid one.
        if (password == null) {
            return SecurityPasswordValidationResults.WDS_PW_TooShort;
        }
        
        int length = password.length();
        // WPA2 accepts lengths 8 to 63 inclusive: 7 characters is TooShort and 64 is TooLong.
        if (model == WiFiSecurityModel.WFS_WPA2) {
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
                    // Codes 32 (space) to 126 (tilde) pass; a tab, DEL or any non-ASCII character
                    // stops the scan at once with BadCharacter.
                    if (character < 32 || character > 126) {
                        return SecurityPasswordValidationResults.WDS_PW_BadCharacter;
                    }
                }

                results = SecurityPasswordValidationResults.WDS_PW_Okay;
            }
        }
        else if (model == WiFiSecurityModel.WFS_WEP) {
            // WEP accepts only lengths 13 and 26; a 13-character key may use any character from
            // 0x01 to 0x7f.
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
                results = SecurityPasswordValidationResults.WDS_PW_TooShort;
            }
            else if (length < 26) {
                results = SecurityPasswordValidationResults.WDS_PW_TooShort;
            }
            else {
                results = SecurityPasswordValidationResults.WDS_PW_TooLong;
            }
        }
        else {
            // Any model other than WPA2 or WEP, including WFS_Invalid, gives BadPasswordType.
            results = SecurityPasswordValidationResults.WDS_PW_BadPasswordType;
        }
        
        return results;
    }
    
    public void disableAllSecurity(ISecurityChangedHandler handler) {
        // The three disable wrappers differ only in their flags: all security passes (true, true),
        // WiFi passes (true, false) and home network passes (false, true).
        this.disableSecurity(true, true, handler);
    }

    public void disableWiFiSecurity(ISecurityChangedHandler handler) {
        this.disableSecurity(true, false, handler);
    }

    public void disableHomeNetworkSecurity(ISecurityChangedHandler handler) {
        this.disableSecurity(false, true, handler);
    }

    public void enableAllSecurity(String password, ISecurityChangedHandler handler) {
        // The enable wrappers use the same flag pairs and pass the password through without
        // validating it first.
        this.enableSecurity(true, true, password, handler);
    }

    public void enableWiFiSecurity(String password, ISecurityChangedHandler handler) {
        this.enableSecurity(true, false, password, handler);
    }

    public void enableHomeNetworkSecurity(String password, ISecurityChangedHandler handler) {
        this.enableSecurity(false, true, password, handler);
    }

    public void clearAllCachedSecurityInfo() {
        // Clears up to three cached password entries in the SDK database; nothing is posted to the
        // device.
        WearableSDK sdk = (WearableSDK)WearableSDK.getInstance();
        // The WiFi password keyed by this device's MAC is cleared first.
        sdk.getDB().setWifiPassword(this.getMAC(), null);
        String mac = getMAC();
        if (mac != null) {
            // The home network entry keyed by device name and MAC is cleared only when getMAC()
            // returns non-null.
            sdk.getDB().setHomeNetworkPassword(this.getName(), this.getMAC(), null, null);
        }
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr != null) {
            // When settings are loaded, the home network entry keyed by the manager's SSID and MAC
            // address is cleared too.
            sdk.getDB().setHomeNetworkPassword(mgr.getSSID(), mgr.getMACAddress(), null, null);
        }
    }
    
    /**
     * Same rule as requiresRestartForWiFiChannelChange: true when no manager is loaded or its
     * version code is below 9999.
     */
    private boolean requiresRestartForWiFiSecurityChange() {
        ISettingsManager mgr = this.getDeviceSettings();
        if (mgr == null || mgr.getVersionCode() < 9999) { // firmware below version 9999 needs a restart
            return true;
        }
        
        return false;
    }

}
