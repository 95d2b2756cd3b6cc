package com.AlraRel.ui.activities.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

/**
 * Implements EULA for the AlraRel application.
 */
public class LocalEULASettingsActivity extends Activity {

	//######################################
	//# INITIALIZATION
	//######################################
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before getViewText(), because findViewById() has nothing to find
        // until then.
        setContentView(R.layout.local_settings_eula);
        
        // save our current activity
		((IAlraRelApplication)getApplication()).setCurrentActivity(this);
        
        Log.d("AlraRel","LocalEULASettingsActivity::onCreate() - Initialized.");
        
        setTitle(R.string.settingsEULATitle);
        // The text view is made non-focusable, so the EULA is only displayed.
        getViewText().setFocusable(false);
        getViewText().setText(R.string.eulaText);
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
		// The reference to this activity is dropped before the collection request.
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
		// onStop() cleared the current activity, so it is registered again when the screen
		// returns.
		app.setCurrentActivity(this);
	} // End onRestart()
	
    //######################################
  	//# PRIVATE METHODS
  	//######################################
	
    /**
     * Get the EULA text view.
     * @return Text view part.
     */
    private TextView getViewText() { return (TextView)findViewById(R.id.eulaText); }
}
