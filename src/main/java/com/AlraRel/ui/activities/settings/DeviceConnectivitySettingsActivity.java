/*
 * Shows the device connectivity preference screen loaded from XML, and registers itself with the
 * application as the current activity so that application events reach it. A ConnectivityHelper
 * built in onCreate receives the pause and resume calls, and this class also implements the
 * handler interface for its callbacks. resumeCore fills the screen: it sets the header title to
 * the device SSID, then either removes the home-network and advanced categories or makes their
 * entries open sub-screens. The current-activity registration is cleared on stop and restored on
 * restart.
 */
package com.AlraRel.ui.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;

public class DeviceConnectivitySettingsActivity extends android.preference.PreferenceActivity implements IConnectivityHandler {
    /**
     * Stays null until onCreate builds it, which is why the lifecycle methods check it before
     * forwarding.
     */
    private ConnectivityHelper _connectivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.device_connectivity_settings);

        // set the current activity (so we receive events)
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Registration comes before the helper is created, so this activity is already current
        // when the helper receives it as its handler.
        app.setCurrentActivity(this);
        this._connectivity = new ConnectivityHelper((IAlraRelApplication) getApplication(),this,this);
    }

    @Override
    public void onStop() {
        // set the current activity to null and run GC to clean it up
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Only this screen's own registration is cleared; the next screen may already hold it.
        if (app.getCurrentActivity() == this)
            app.setCurrentActivity(null);
        System.gc();
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // onStop may have cleared the registration, so it is restored when the screen becomes
        // visible again.
        app.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        if (this._connectivity != null) {
            // The helper is paused before the activity's own pause handling runs.
            this._connectivity.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this._connectivity != null) {
            // The helper resumes only after the activity itself has resumed.
            this._connectivity.onResume();
        }
    }

    /**
     * The disconnection, USB and card callbacks are empty, so this screen makes no change for
     * those events.
     */
    public void disconnected() {

    }

    public void enteredUSBMode() {

    }

    public void exitUSBMode() {

    }

    public void cardRemoved() {

    }

    public void cardInserted() {

    }

    /**
     * fromReconnect is not used, and each call rebuilds the screen the same way. If an earlier
     * call removed homeGroup, updateHeader no longer finds it and logs an error.
     */
    public void resumeCore(boolean fromReconnect) {
        updateHeader();
        updateHomeNetworks();
        updateAdvanced();
    }

    public void updateHeader() {
        android.preference.PreferenceCategory cat = (android.preference.PreferenceCategory)findPreference("homeGroup");
        if (cat != null) {
            // Uses the SDK's current device, so a device must be selected before this runs.
            ISettingsManager settings = WearableSDK.getInstance().getCurrentDevice().getDeviceSettings();
            cat.setTitle(settings.getSSID());
        }
        else {
            Log.e("AlraRel", "DeviceConnectivitySettingsActivity::updateHeader() - Can't find homeGroup");
        }
    }

    private void updateHomeNetworks() {
        android.preference.Preference pref = findPreference("homePref");
        if (pref != null) {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            // Without side-link support the whole home category is removed, including homePref.
            // Otherwise a click on homePref opens the home networks screen.
            if (!app.supportsSideLink()) {
                // remove the home networks category (this will also remove items inside of the category)
                android.preference.PreferenceCategory cat = (android.preference.PreferenceCategory)findPreference("homeGroup");
                if (cat != null) {
                    android.preference.PreferenceScreen screen = (android.preference.PreferenceScreen)findPreference("prefScreen");
                    screen.removePreference(cat);
                }
            }
            else {
                pref.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(android.preference.Preference pref) {
                        switchToHomeNetworks();
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
            }
        }
        else {
            Log.e("AlraRel", "DeviceConnectivitySettingsActivity::updateHomeNetworks() - Can't find homePref");
        }
    }

    private void switchToHomeNetworks() {
        Log.d("AlraRel", "DeviceConnectivitySettingsActivity::switchToHomeNetworks() - Switching to Device-->Connectivity-->Home Networks settings view.");
        Intent intent = new Intent();
        intent.setClass(this, DeviceConnectivityHomeSettingsActivity.class);
        // The sub-screen is started with request code 0.
        startActivityForResult(intent,0);
    }

    private boolean supportsAdvanced() {
        Device device = WearableSDK.getInstance().getCurrentDevice();
        // Either feature is enough to show the advanced entry. For example, a version code that
        // reaches only the channel-change threshold still returns true.
        return (device.getDeviceSettings().getVersionCode() >= AlraRelConstants.BUILD_SUPPORTS_WIFI_CHANNEL_CHANGE || device.getDeviceSettings().getVersionCode() >= AlraRelConstants.BUILD_SUPPORTS_AP_MODE_SWITCH);
    }

    private void updateAdvanced() {
        android.preference.Preference pref = findPreference("advancedPref");
        if (pref != null) {
            // hide advanced settings category if the device does not support the feature
            if (!supportsAdvanced()) {
                // As with the home group, removing the category also removes advancedPref from the
                // screen.
                android.preference.PreferenceCategory cat = (android.preference.PreferenceCategory)findPreference("advancedGroup");
                if (cat != null) {
                    android.preference.PreferenceScreen screen = (android.preference.PreferenceScreen)findPreference("prefScreen");
                    screen.removePreference(cat);
                }
            }
            else {
                pref.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(android.preference.Preference pref) {
                        switchToAdvanced();
                        return true;
                    }
                });
            }
        }
        else {
            Log.e("AlraRel", "DeviceConnectivitySettingsActivity::updateAdvanced() - Can't find advancedPref");
        }
    }
    
    private void switchToAdvanced() {
        Log.d("AlraRel", "DeviceConnectivitySettingsActivity::switchToAdvanced() - Switching to Device-->Connectivity-->Advanced settings view.");
        Intent intent = new Intent();
        intent.setClass(this, DeviceConnectivityAdvancedSettingsActivity.class);
        startActivityForResult(intent, 0);
    }
}
