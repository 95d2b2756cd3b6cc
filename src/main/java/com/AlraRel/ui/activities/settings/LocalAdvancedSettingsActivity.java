package com.AlraRel.ui.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.WindowManager;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.lorberia.sdk.tasks.CacheTask;
import com.lorberia.sdk.tasks.ICacheTaskHandler;

/**
 * Implements advanced settings actions.
 */
public class LocalAdvancedSettingsActivity extends PreferenceActivity implements ICacheTaskHandler {

	//######################################
	//# MEMBERS
	//######################################
	
	/** Current cache size. */
	private volatile long _cacheSize;
	
	/** Progress box used to indicate clearing cache. */
	private ProgressDialog _clearingCacheDialog = null;
	
	//######################################
	//# INITIALIZATION
	//######################################
	
    /* (non-Javadoc)
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // load our preferences declaration xml
        addPreferencesFromResource(R.xml.settings_local_advanced);
        
        // save our current activity
		((IAlraRelApplication)getApplication()).setCurrentActivity(this);
		
		// look-up cache size
        _cacheSize = -1;
		// _cacheSize stays -1 until the cacheSize() callback delivers the result, and
		// updateCache() shows a placeholder summary while it is -1. Here the task is given false
		// for the lookup, while the clear-cache click passes true.
		CacheTask task = new CacheTask(false,this);
		task.execute(new Context[]{getApplicationContext()});
    } // End onCreate()
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {    	
		// remove our current activity on shut-down
		final IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		// The application's reference to this activity is cleared before the collection request.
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
		// onStop() cleared the current activity, so it is registered again on restart.
		app.setCurrentActivity(this);
	} // End onRestart()
    
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// setup buttons
		updateReset();
		// All setup reruns on every resume, which replaces the click listeners. Once updateDebug()
		// has removed the debug group, later passes find nothing to remove.
		updateForgetPasswords();
		updateCache();
		updateCacheClear();
		updateDebug();
	} // End onResume()
	
	//######################################
  	//# SETTING METHODS
  	//######################################
	
	/**
	 * Update the reset preference.
	 */
	private void updateReset() {
		// get our reset option preference
        final Preference pref = findPreference("resetPref");

        // do we have a valid preference?
        if(pref != null) {
	    	// a valid preference is required
        	final IAlraRelApplication app = (IAlraRelApplication)getApplication();
	    	
	    	// add an event for when the button is clicked
	    	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    		@Override
	    		public boolean onPreferenceClick(Preference pref) {
	    			// reset all messages to default
	    			app.getClientSettings().setShowDevicePickerPopup(true);
	    			// Every optional message is turned back on so it shows again.
	    			app.getClientSettings().setShowDirectLinkConnectionWarning(true);
	    			app.getClientSettings().setShowWifiConnectMessage(true);
	    			app.getClientSettings().setShowWifiDisconnectMessage(true);
	    			app.getClientSettings().setShowWifiSettingsMessage(true);
	    			// The stored last device is cleared here as well, the same as with "forget
	    			// passwords".
	    			app.getClientSettings().clearLastDevice();
	    			
	    			// let user know
	    			showSettingsReset();
	    			
	    			return true;
	    		} // End onPreferenceClick()
	    	});
        } else Log.e("AlraRel","LocalAdvancedSettingsActivity::updateReset() - Can't find resetPref");
    } // End updateReset()
	
	/**
	 *	Show message letting user know settings have been reset.
	 */
	private void showSettingsReset() {
		// create the dialog
        AlertDialog ad = new AlertDialog.Builder(this).create();
        // The dialog can't be cancelled, so only the OK button closes it.
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setTitle(getResources().getString(R.string.settingsResetTitle));
        ad.setMessage(getResources().getString(R.string.settingsResetMessage));
        
        ad.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {  
	    	// user clicked on okay button
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();      		
	    	} // End onClick()
	    });
    		
        // display the dialog
        try { ad.show(); }
        catch(WindowManager.BadTokenException ex) { Log.e("AlraRel","LocalAdvancedSettingsActivity::showSettingsReset() - Bad window handle showing dialog -->" + ex); }
	} // End showSettingsReset()
	
	/**
	 * Update the forget passwords preference.
	 */
	private void updateForgetPasswords() {
		// get our forget option preference
        final Preference pref = findPreference("forgetPref");

        // do we have a valid preference?
        if(pref != null) {
	    	// a valid preference is required
	    	final IAlraRelApplication app = (IAlraRelApplication)getApplication();
	    	
	    	// add an event for when the button is clicked
	    	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    		@Override
	    		public boolean onPreferenceClick(Preference pref) {
	    			// remove last active device and password
	    			app.getClientSettings().clearLastDevice();
	    			app.getClientSettings().clearAllPasswords();
	    			
	    			// let user know
	    			showPasswordsForget();
	    			
	    			return true;
	    		} // End onPreferenceClick()
	    	});
        } else Log.e("AlraRel","LocalAdvancedSettingsActivity::updateForgetPasswords() - Can't find forgetPref");
    } // End updateForgetPasswords()
	
	/**
	 *	Show message letting user know passwords have been removed.
	 */
	private void showPasswordsForget() {
		// create the dialog
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setTitle(getResources().getString(R.string.settingsForgetTitle));
        ad.setMessage(getResources().getString(R.string.settingsForgetMessage));
        
        ad.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {  
	    	// user clicked on okay button
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();      		
	    	} // End onClick()
	    });
    		
        // display the dialog
        try { ad.show(); }
        catch(WindowManager.BadTokenException ex) { Log.e("AlraRel","LocalAdvancedSettingsActivity::showPasswordsForget() - Bad window handle showing dialog -->" + ex); }
	} // End showPasswordsForget()
	
	/**
	 * Update the cache preferences.
	 */
	private void updateCache() {
		// get our cache option preference
        final Preference pref = findPreference("cachePref");

        // do we have a valid preference?
        if(pref != null) {
	        // -1 means no size has arrived yet, so the generic summary is shown instead of a
	        // formatted size.
	        if(_cacheSize == -1) pref.setSummary(R.string.settingsCacheClearSummary);
	        else pref.setSummary(AlraRelApplication.formatSize(_cacheSize));
        } else Log.e("AlraRel","LocalAdvancedSettingsActivity::updateCache() - Can't find cachePref");
    } // End updateCache()
	
	/**
	 * Update the clear cache preference.
	 */
	private void updateCacheClear() {
		// get our cache option preference
        final Preference pref = findPreference("cacheClearPref");

        // do we have a valid preference?
        if(pref != null) {
	    	// add an event for when the button is clicked
	    	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    		@Override
	    		public boolean onPreferenceClick(Preference pref) {
	    			// let user know we're clearing cache
	    			showClearingCacheDialog();
	    			
	    			// queue up async task to clear cache
	    			CacheTask task = new CacheTask(true,LocalAdvancedSettingsActivity.this);
	    			// The progress dialog shown above stays up until cacheCleared() hides it.
	    			task.execute(new Context[]{getApplicationContext()});
	    			
	    			return true;
	    		} // End onPreferenceClick()
	    	});
        } else Log.e("AlraRel","LocalAdvancedSettingsActivity::updateCacheClear() - Can't find cacheClearPref");
    } // End updateCacheClear()
	
	/**
	 *	Show the dialog that is presented to user while we're clearing the cache.
	 */
	private void showClearingCacheDialog() {
		// create the progress dialog
        if(_clearingCacheDialog == null) {
			// A dialog is only built while the field is null, so at most one is showing.
			// hideClearingCacheDialog() resets the field so the next clear builds a fresh one.
			_clearingCacheDialog = new ProgressDialog(this);
			_clearingCacheDialog.setTitle(R.string.pleaseWait);
			_clearingCacheDialog.setMessage(getResources().getString(R.string.settingsCacheClearing));
			// Back and outside touches can't close it. Only hideClearingCacheDialog() removes it.
			_clearingCacheDialog.setCancelable(false);
			_clearingCacheDialog.setCanceledOnTouchOutside(false);
	        
	        // display the dialog
	        try { _clearingCacheDialog.show(); }
	        catch( WindowManager.BadTokenException ex ) { Log.e("AlraRel","LocalAdvancedSettingsActivity::showClearingCacheDialog() - Bad window handle showing dialog -->" + ex); }
	    	catch( NullPointerException ex ) { Log.e("AlraRel","LocalAdvancedSettingsActivity::showClearingCacheDialog() - Error setting dialog format -->" + ex); }
		}
	} // End showClearingCacheDialog()
	
	/**
	 *	Hide the dialog that is presented to user while we're clearing the cache.
	 */
	private void hideClearingCacheDialog() {
		// close out progress dialog
		if(_clearingCacheDialog != null) {
			// dismiss() can throw IllegalArgumentException when the dialog's window is no longer
			// attached. The error is logged and the field below is still cleared.
			try { _clearingCacheDialog.dismiss(); }
			catch( IllegalArgumentException e ) {
				Log.e("AlraRel","LocalAdvancedSettingsActivity::hideClearingCacheDialog() - Exception closing clearing cache progress box: " + e.toString()); 
			}
			
			// Clearing the field lets showClearingCacheDialog() create a new dialog next time.
			_clearingCacheDialog = null;
		}
	} // End hideClearingCacheDialog()
	
	/**
	 * Show the dialog the cache has been cleared.
	 */
	private void showCacheCleared() {
		// create the dialog
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setTitle(getResources().getString(R.string.settingsCacheClear));
        ad.setMessage(getResources().getString(R.string.settingsCacheClearedMessage));
        
        ad.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {  
	    	// user clicked on okay button
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();      		
	    	} // End onClick()
	    });
    		
        // display the dialog
        try { ad.show(); }
        catch(WindowManager.BadTokenException ex) { Log.e("AlraRel","LocalAdvancedSettingsActivity::showCacheCleared() - Bad window handle showing dialog -->" + ex); }
	} // End showCacheCleared()
	
	//######################################
  	//# CALLBACKS
  	//######################################

	/*
	 * (non-Javadoc)
	 * @see com.lorberia.sdk.tasks.ICacheTaskHandler#cacheSize(long)
	 */
	@Override
	public void cacheSize(long length) {
		// The field is volatile and written before the post, so updateCache() on the UI thread
		// sees this value. Preference views are only changed inside runOnUiThread.
		_cacheSize = length;
		
		// update cache summary
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateCache();
			} // End run()
		});    	
	} // End cacheSize()
	
	/*
	 * (non-Javadoc)
	 * @see com.lorberia.sdk.tasks.ICacheTaskHandler#cacheCleared()
	 */
	@Override
	public void cacheCleared() {
		// A cleared cache counts as size 0, so the summary shows the formatted zero size, not the
		// placeholder.
		_cacheSize = 0;
		
		// let user know cache has been cleared
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The summary is refreshed first. The progress dialog is then closed before the
				// confirmation opens, so the two never overlap.
				updateCache();
				hideClearingCacheDialog();
				showCacheCleared();
			} // End run()
		});
	} // End cacheCleared()
	
	//######################################
  	//# DEBUG METHODS
  	//######################################

	/**
	 * Enable the debug settings entry in debug mode, otherwise remove the debug group.
	 */
	public void updateDebug() {
		// With debug mode off, the whole debug category is removed rather than only disabled.
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		
    	// if not in debug mode we hide the screen
    	if(app.getClientSettings().isDebugMode()) {
	        // get our debug preference
	        final Preference pref = findPreference("debugPref");
	
	        // do we have a valid preference?
	        if(pref != null) {
	        	 // add an event for when the button is clicked
	        	 pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        	        @Override
	        	        public boolean onPreferenceClick(Preference preference) {
	                		// display debug settings
	        	        	switchToDebug();
	        	        	return true;
	        	        } // End onPreferenceClick()
	        	 });         
	        	 // The entry is made selectable only in debug mode, once its click listener is
	        	 // attached.
	        	 pref.setSelectable(true);
	        } else Log.e("AlraRel","LocalAdvancedSettingsActivity::updateDebug() - Can't find debugPref");
    	} else {
    		// debug mode isn't shown, so remove the whole group containing it
	        final PreferenceCategory pref = (PreferenceCategory)findPreference("debugGroup");

	        // do we have a valid preference?
	        if(pref != null) {
	        	// After removal, findPreference("debugGroup") returns null, so repeated calls from
	        	// onResume() do nothing.
	        	getPreferenceScreen().removePreference(pref);
	        } 
    	}
    } // End updateDebug()
	
	/**
	 * Navigate to the debug settings screen.
	 */
	private void switchToDebug() {
		Log.d("AlraRel","LocalAdvancedSettingsActivity::switchToDebug() - Switching to debug settings view.");
		
		Intent intent = new Intent();
        intent.setClass(this,DebugSettingsActivity.class);
        startActivityForResult(intent,0);
	} // End switchToDebug()
}
