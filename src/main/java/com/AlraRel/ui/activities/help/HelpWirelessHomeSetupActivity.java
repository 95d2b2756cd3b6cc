/*
 * Displays the home-setup help page, with its title and text body from string resources. While the
 * page is shown, the application's current-activity registration points at it. The registration is
 * set in onCreate and onRestart and cleared in onStop only if still held by this screen.
 */
package com.AlraRel.ui.activities.help;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

public class HelpWirelessHomeSetupActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_wireless_home_setup);

        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        app.setCurrentActivity(this);
        Log.d("AlraRel", "HelpWirelessHomeSetupActivity::onCreate() - Initialized.");

        setTitle(R.string.helpWirelessOperationHomeSetup);
        // getViewText repeats findViewById on each call; a layout without this id yields null and
        // these calls throw.
        getViewText().setFocusable(false);
        getViewText().setText(R.string.helpWirelessHomeSetupText);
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
        // Restores the registration that onStop dropped while another screen covered this one.
        app.setCurrentActivity(this);
    }


    private TextView getViewText(){
        return ((TextView) findViewById(R.id.helpWirelessHomeSetupText));
    }
}
