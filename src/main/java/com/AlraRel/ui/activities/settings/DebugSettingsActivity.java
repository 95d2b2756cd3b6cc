/*
 * Binds the debug settings screen's preferences to the application's client settings. Each switch
 * is loaded from the stored value on resume and writes the new value back when toggled. Two plain
 * entries turn debug mode off or open the backup screen for a suitable connected device.
 * resumeCore runs every update method in turn from onResume, so the screen is re-synced from
 * settings each time it returns to the front. Like the help screens, it registers itself as the
 * application's current activity in onCreate and onRestart and clears that in onStop only if still
 * current.
 */
package com.AlraRel.ui.activities.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.backup.BackupActivity;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.impl.WearableSDK;

public class DebugSettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Every update method looks its key up in this resource; a key missing from it leads only
        // to an error log.
        addPreferencesFromResource(R.xml.settings_debug);

        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Registers this screen with the application object; onStop undoes this only while the
        // registration is still this screen's.
        app.setCurrentActivity(this);
    }

    @Override
    public void onStop(){
        // Clear the reference to ensure no leaks.
        IAlraRelApplication app = (IAlraRelApplication)this.getApplication();
        // Only this screen's own registration is cleared; the next screen may already hold it.
        if (app.getCurrentActivity() == this)
            app.setCurrentActivity(null);

        // Force a garbage collect
        System.gc();
        super.onStop();
    }

    @Override
    public void onRestart(){
        super.onRestart();
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Restores the registration that onStop cleared while another screen covered this one.
        app.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume-time binding makes the switches show the stored settings again each time the
        // screen returns, including values changed while it was hidden.
        resumeCore(false);
    }

    public void disconnected(){
    }

    /**
     * Rebinds every entry in a fixed order. Each update method finds its preference, sets its
     * state from the client settings and replaces its listener, so calling this more than once is
     * harmless. updateExtraLogging is also called from the logging switch's listener.
     */
    public void resumeCore(boolean fromReconnect){
        updateDisable();
        updateLogging();
        updateExtraLogging();
        updateVideoHud();
        updateVideoHW();
        updateVideoHWA();
        updateBackup();
    }


    @SuppressLint("NewApi")
    private void updateDisable(){
        // Binds the entry that turns debug mode off; it is a plain preference, not a switch, so
        // there is no API-level split.
        Preference pref = findPreference("disablePref");
        if(pref != null){
            // The title is re-applied unchanged and the entry is forced enabled and selectable
            // whatever the XML says.
            pref.setTitle(pref.getTitle());
            pref.setEnabled(true);
            pref.setSelectable(true);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference pref){
                    IAlraRelApplication app = (IAlraRelApplication) getApplication();
                    // Turns debug mode off in the client settings, then onBackPressed leaves this
                    // screen as the back key would.
                    app.getClientSettings().setDebugMode(false);

                    onBackPressed();

                    return true;
                }
            });
        }
        else {
            Log.e("AlraRel", "DebugActivity::updateDisable() - Can't find disablePref");
        }
    }

    @SuppressLint("NewApi")
    private void updateBackup(){
        // Binds the entry that opens backup; whether anything opens is decided at tap time from
        // the SDK's current device, not at bind time.
        Preference pref = findPreference("backupPref");
        if(pref != null){
            pref.setTitle(pref.getTitle());
            pref.setEnabled(true);
            pref.setSelectable(true);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference pref){
                    // we check for WFDv2, display an activity.
                    if(WearableSDK.getInstance().getCurrentDevice() == null){
                        // No current device in the SDK singleton: only a long toast is shown and
                        // nothing is started.
                        Toast.makeText(DebugSettingsActivity.this, "Backup Requires a device", Toast.LENGTH_LONG).show();
                    } else {
                        Device device = WearableSDK.getInstance().getCurrentDevice();
                        // Backup opens only when the device's settings report model DT_WFD_V2.
                        // Example: a connected device of another model gets the second toast and
                        // no BackupActivity.
                        if (device.getDeviceSettings().getModel() ==  DeviceTypes.DT_WFD_V2)
                        {
                            Intent intent = new Intent();
                            intent.setClass(DebugSettingsActivity.this, BackupActivity.class);
                            startActivityForResult(intent, 0);
                        } else
                        {
                            Toast.makeText(DebugSettingsActivity.this, "Backup Requires a WFDv2 device", Toast.LENGTH_LONG).show();
                        }
                    }
                    // True in all three branches, so the tap counts as handled even when only a
                    // toast appears.
                    return true;
                }
            });
        }
        else {
            Log.e("AlraRel", "DebugActivity::updateBackup() - Can't find backupPref");
        }
    }


    // Switch:
    // True: Attempt to use hardware acceleration
    // False: Don't use hardware acceleration
    private void updateVideoHW(){
        // On API 21 and up the platform SwitchPreference is used; below it, the app's own
        // com.AlraRel.ui.SwitchPreference. Each cast must match the class the settings XML
        // inflates for that API level, or the cast throws ClassCastException. Both branches bind
        // the same setting.
        if (Build.VERSION.SDK_INT >= 21) {
            // A missing key gives null, which the cast lets through to the null check below.
            SwitchPreference pref = (SwitchPreference) findPreference("videoHWPref");
            if (pref != null) {
                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                // setChecked only mirrors the stored value on screen; the change listener below
                // runs for user toggles, not for this call.
                pref.setChecked(app.getClientSettings().isVideoHW());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        // The switch passes its new state as a Boolean, unboxed here.
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        app.getClientSettings().setVideoHW(isChecked);
                        // Returning true accepts the change so the switch keeps its new position;
                        // false would leave it unchanged.
                        return true;
                    }
                });
            } else {
                // Without the key the switch is left untouched and only an error is logged; the
                // other entries are still bound by resumeCore.
                Log.e("AlraRel", "DebugActivity::updateVideoHW() - Can't find videoHWPref");
            }
        }
        else {
            // Same binding as the branch above, through the app's own SwitchPreference class.
            com.AlraRel.ui.SwitchPreference pref = (com.AlraRel.ui.SwitchPreference) findPreference("videoHWPref");
            if(pref != null){
                IAlraRelApplication app = (IAlraRelApplication)getApplication();
                pref.setChecked(app.getClientSettings().isVideoHW());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        app.getClientSettings().setVideoHW(isChecked);
                        return true;
                    }
                });
            }
            else {
                Log.e("AlraRel", "DebugActivity::updateVideoHW() - Can't find videoHWPref");
            }
        }
    }


    /**
     * Binds videoHWAPref to the client setting read by isVideoHWA and written by setVideoHWA, with
     * the same API-level split and listener shape as updateVideoHW.
     */
    private void updateVideoHWA(){
        if (Build.VERSION.SDK_INT >= 21) {
            SwitchPreference pref = (SwitchPreference) findPreference("videoHWAPref");
            if (pref != null) {
                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                // Reloaded from the client settings on every resume.
                pref.setChecked(app.getClientSettings().isVideoHWA());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        // Each toggle is handed to the client settings at once, not held until the
                        // screen closes.
                        app.getClientSettings().setVideoHWA(isChecked);
                        return true;
                    }
                });
            } else {
                Log.e("AlraRel", "DebugActivity::updateVideoHWA() - Can't find videoHWAPref");
            }
        }
        else {
            com.AlraRel.ui.SwitchPreference pref = (com.AlraRel.ui.SwitchPreference) findPreference("videoHWAPref");
            if(pref != null){
                IAlraRelApplication app = (IAlraRelApplication)getApplication();
                pref.setChecked(app.getClientSettings().isVideoHWA());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        app.getClientSettings().setVideoHWA(isChecked);
                        return true;
                    }
                });
            }
            else {
                Log.e("AlraRel", "DebugActivity::updateVideoHW() - Can't find videoHWAPref");
            }
        }
    }


    /**
     * Binds videoHudPref to the HUD client setting in the same way; no other switch depends on it.
     */
    private void updateVideoHud(){
        if (Build.VERSION.SDK_INT >= 21) {
            SwitchPreference pref = (SwitchPreference) findPreference("videoHudPref");
            if (pref != null) {
                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                pref.setChecked(app.getClientSettings().isVideoHUD());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        app.getClientSettings().setVideoHUD(isChecked);
                        return true;
                    }
                });
            } else {
                Log.e("AlraRel", "DebugActivity::updateVideoHud() - Can't find videoHudPref");
            }
        }
        else {
            // Pre-21 branch for the HUD switch, with the same steps as the branch above.
            com.AlraRel.ui.SwitchPreference pref = (com.AlraRel.ui.SwitchPreference) findPreference("videoHudPref");
            if(pref != null){
                IAlraRelApplication app = (IAlraRelApplication)getApplication();
                pref.setChecked(app.getClientSettings().isVideoHUD());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        app.getClientSettings().setVideoHUD(isChecked);
                        return true;
                    }
                });
            }
            else {
                Log.e("AlraRel", "DebugActivity::updateVideoHud() - Can't find videoHudPref");
            }
        }
    }


    /**
     * Binds the logging switch; unlike the other switches, its listener also refreshes the
     * extra-logging switch, whose enabled state depends on this setting.
     */
    @SuppressLint("NewApi")
    private void updateLogging(){
        if (Build.VERSION.SDK_INT >= 21) {
            SwitchPreference pref = (SwitchPreference) findPreference("loggingPref");
            if (pref != null) {
                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                pref.setChecked(app.getClientSettings().isLogging());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        app.getClientSettings().setLogging(isChecked);
                        // Called after setLogging so it reads the new value. Example: switching
                        // logging off stores false, then updateExtraLogging disables the
                        // extra-logging switch at once instead of at the next resume.
                        updateExtraLogging();
                        return true;
                    }
                });
            } else {
                Log.e("AlraRel", "DebugActivity::updateLogging() - Can't find loggingPref");
            }
        }
        else {
            // Pre-21 lookup of the logging switch through the app's own SwitchPreference class.
            com.AlraRel.ui.SwitchPreference pref = (com.AlraRel.ui.SwitchPreference) findPreference("loggingPref");
            if(pref != null){
                IAlraRelApplication app = (IAlraRelApplication)getApplication();
                pref.setChecked(app.getClientSettings().isLogging());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        app.getClientSettings().setLogging(isChecked);
                        // Same refresh as in the API 21 branch; both branches must stay in step.
                        updateExtraLogging();
                        return true;
                    }
                });
            }
            else {
                Log.e("AlraRel", "DebugActivity::updateLogging() - Can't find loggingPref");
            }
        }
    }


    /**
     * Refreshes the extra-logging switch from the client settings; it runs from resumeCore and
     * again on each logging change, rebinding its listener each time.
     */
    @SuppressLint("NewApi")
    private void updateExtraLogging(){
        if (Build.VERSION.SDK_INT >= 21) {
            SwitchPreference pref = (SwitchPreference) findPreference("extraLoggingPref");
            if (pref != null) {
                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                // Enabled only while logging is on, but the checked value is still loaded from
                // isExtraLogging. A stored true therefore stays visible, greyed out, when logging
                // is off. Example: logging false and extra true give a switch that is disabled but
                // checked.
                if (app.getClientSettings().isLogging()) {
                    pref.setEnabled(true);
                } else {
                    pref.setEnabled(false);
                }
                pref.setChecked(app.getClientSettings().isExtraLogging());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        // Stores only the extra flag; the logging setting is not touched.
                        app.getClientSettings().setExtraLogging(isChecked);
                        return true;
                    }
                });
            } else {
                Log.e("AlraRel", "DebugActivity::updateExtraLogging() - Can't find extraLoggingPref");
            }
        }
        else {
            com.AlraRel.ui.SwitchPreference pref = (com.AlraRel.ui.SwitchPreference) findPreference("extraLoggingPref");
            if(pref != null){
                IAlraRelApplication app = (IAlraRelApplication)getApplication();
                // Same enabled rule as the API 21 branch.
                if (app.getClientSettings().isLogging()) {
                    pref.setEnabled(true);
                } else {
                    pref.setEnabled(false);
                }
                pref.setChecked(app.getClientSettings().isExtraLogging());

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        boolean isChecked = (Boolean) newValue;
                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                        app.getClientSettings().setExtraLogging(isChecked);
                        return true;
                    }
                });
            }
            else {
                Log.e("AlraRel", "DebugActivity::updateExtraLogging() - Can't find extraLoggingPref");
            }
        }
    }
}
