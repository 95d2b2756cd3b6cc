/*
 * Shows the top wireless help menu from a preference XML resource and opens one of two child help
 * pages when an entry is tapped. onCreate and onRestart register this screen as the application's
 * current activity. onStop clears that registration only while this screen still holds it. That
 * way, handing over to a child and coming back leaves the registration with whichever screen is
 * visible. onResume binds the click listeners each time the screen comes to the front.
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

public class HelpWirelessActivity extends PreferenceActivity {
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Inflates the menu entries here; findPreference in the update methods returns null for
        // any key this resource lacks.
        addPreferencesFromResource(R.xml.help_wireless);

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
        // Re-registers when coming back from a child page: the child's onStop runs after this,
        // finds this screen as current and leaves the registration alone.
        app.setCurrentActivity(this);
    }


    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding in onResume runs on every return to the screen; each setter call replaces the
        // earlier listener, so listeners never pile up.
        updateDirect();
        updateHome();
    }

    private void updateDirect(){
        Preference pref = findPreference("directPref");
        if(pref != null){
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference pref){
                    switchToWirelessDirectHelp();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
        else {
            // A missing key only logs; the entry then stays on screen with no click action.
            Log.e("AlraRel", "HelpActivity::updateDirect() - Can't find directPref");
        }
    }

    private void switchToWirelessDirectHelp(){
        Log.d("AlraRel", "HelpActivity::switchToWirelessDirectHelp() - " +
                          "Switching to Wireless Operation-->Direct help view.");
        Intent intent = new Intent();
        intent.setClass(this, HelpWirelessDirectActivity.class);
        startActivityForResult(intent, 0);
    }


    private void updateHome(){
        Preference pref = findPreference("homePref");
        if(pref != null){
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference pref){
                    switchToWirelessHomeHelp();
                    return true;
                }
            });
        }
        else {
            Log.e("AlraRel", "HelpActivity::updateHome() - Can't find homePref");
        }
    }

    private void switchToWirelessHomeHelp(){
        Log.d("AlraRel", "HelpActivity::switchToWirelessHomeHelp() - " +
                          "Switching to Wireless Operation-->Home help view.");
        Intent intent = new Intent();
        intent.setClass(this, HelpWirelessHomeActivity.class);
        startActivityForResult(intent, 0);
    }

}
