package com.AlraRel.ui.activities.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.lorberia.sdk.impl.WearableSDK;

/**
 * Implements legal information for the AlraRel application.
 */
public class LocalLegalSettingsActivity extends Activity {

	//######################################
	//# INITIALIZATION
	//######################################
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before getViewText() looks up the text view.
        setContentView(R.layout.local_settings_legal);
        
        // save our current activity
		((IAlraRelApplication)getApplication()).setCurrentActivity(this);
        
        Log.d("AlraRel","LocalLegalSettingsActivity::onCreate() - Initialized.");
        
        setTitle(R.string.settingsLegalTitle);
        getViewText().setFocusable(false);
        
        // setup license
        String license = getString(R.string.legalText);
        // Every "{SDK_VERSION}" in the legal text is replaced with the SDK's version string. Text
        // without the placeholder is left unchanged.
        license = license.replace("{SDK_VERSION}",WearableSDK.getSDKVersion());
        getViewText().setText(license);
    } // End onCreate()
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {    	
		// remove our current activity on shut-down
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		System.gc();
		
		super.onStop();
	} // End onStop()
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// onStop() cleared the current activity, so it is set again when this screen returns.
		app.setCurrentActivity(this);
	} // End onRestart()
	
    //######################################
  	//# PRIVATE METHODS
  	//######################################
	
    /**
     * Get the legal text view.
     * @return Text view part.
     */
    private TextView getViewText() { return (TextView)findViewById(R.id.legalText); }
}
