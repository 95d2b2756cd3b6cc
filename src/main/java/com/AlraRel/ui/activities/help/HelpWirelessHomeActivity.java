/*
 * Shows the home wireless help submenu from a preference XML resource and opens the setup or
 * operation help page when the matching entry is tapped. It sits one level under the wireless help
 * menu and follows the same lifecycle pattern. onCreate and onRestart register it as the
 * application's current activity, and onStop clears the registration only if no newer screen has
 * taken it. onResume rebinds both click listeners.
 */
package com.AlraRel.ui.activities.help;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

public class HelpWirelessHomeActivity extends PreferenceActivity {
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // updateSetup and updateOperation look up setupPref and operationPref in this resource.
        addPreferencesFromResource(R.xml.help_wireless_home);

        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        app.setCurrentActivity(this);
    }

    @Override
    public void onStop(){
        // Clear the reference to ensure no leaks, unless a child screen has registered since.
        IAlraRelApplication app = (IAlraRelApplication)this.getApplication();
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
        // Example: back from the setup page, this screen restarts and registers first; the setup
        // page stops afterwards, finds this screen as current and leaves it set.
        app.setCurrentActivity(this);
    }


    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume; setOnPreferenceClickListener replaces any earlier listener, so
        // repeated resumes leave exactly one per entry.
        updateSetup();
        updateOperation();
    }

    private void updateSetup(){
        Preference pref = findPreference("setupPref");
        if(pref != null){
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference pref){
                    switchToWirelessHomeSetupHelp();
                    return true;
                }
            });
        }
        else {
            // With no such key the entry is left without a click action and only an error is
            // logged.
            Log.e("AlraRel", "HelpWirelessHomeActivity::updateSetup() - Can't find setupPref");
        }
    }

    private void switchToWirelessHomeSetupHelp(){
        Log.d("AlraRel", "HelpWirelessHomeActivity::switchToWirelessHomeSetupHelp() - " +
                               "Switching to Wireless Operation-->Home-->Setup help view.");
        Intent intent = new Intent();
        intent.setClass(this, HelpWirelessHomeSetupActivity.class);
        // Request code 0 is the same for every child page started from these help menus.
        startActivityForResult(intent, 0);
    }

    private void updateOperation(){
        Preference pref = findPreference("operationPref");
        if(pref != null){
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference pref){
                    switchToWirelessHomeOperationHelp();
                    return true;
                }
            });
        }
        else {
            Log.e("AlraRel", "HelpWirelessHomeActivity::updateOperation() - Can't find operationPref");
        }
    }

    private void switchToWirelessHomeOperationHelp(){
        Log.d("AlraRel", "HelpWirelessHomeActivity::switchToWirelessHomeHelp() - " +
                      "Switching to Wireless Operation-->Home-->Operation help view.");
        Intent intent = new Intent();
        intent.setClass(this, HelpWirelessHomeOperationActivity.class);
        startActivityForResult(intent, 0);
    }
}
