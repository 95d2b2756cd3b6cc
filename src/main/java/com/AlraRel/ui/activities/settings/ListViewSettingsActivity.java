package com.AlraRel.ui.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.IClientSettingsManager;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.AlraRel.ui.activities.MainActivity;

/**
 * Implments activity to allow user to control list view settings.
 */
public class ListViewSettingsActivity extends PreferenceActivity implements IConnectivityHandler {

	//######################################
	//# MEMBERS
	//######################################
	
	/** Settings manager. */
	private IClientSettingsManager _settings = null;
	
	/** Connectivity helper. */
	private ConnectivityHelper _connectivity = null;
	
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
        addPreferencesFromResource(R.xml.settings_list_view);
        
        // save our current activity
		((IAlraRelApplication)getApplication()).setCurrentActivity(this);

		// create connectivity helper
		_connectivity = new ConnectivityHelper((IAlraRelApplication)getApplication(),this,this);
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
		// The application's reference to this activity is cleared before the collection request,
		// so this activity is no longer held through it.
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
		// onStop() cleared the application's current activity, so it is set again when the
		// activity comes back into view.
		app.setCurrentActivity(this);
	} // End onRestart()
    
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onPause()
	 */
	@Override
	protected void onPause() {
		// remove connectivity events
		if(_connectivity != null) _connectivity.onPause();
		
		// Connectivity events are detached before the base class pauses, so no connectivity
		// callback reaches a paused screen.
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onResume()
	 */
	@Override
	protected void onResume() {
		// The preference setup is not done here. _settings is only assigned in resumeCore(), and
		// every update method reads it, so they run from there.
		super.onResume();
		
		// activate connectivity events
		if(_connectivity != null) _connectivity.onResume();
	}
	
	/* (non-Javadoc)
	 * @see com.AlraRel.ui.IConnectivityHandler#disconnected()
	 */
	@Override
	public void disconnected() {
	} // End disconnected()
	
	/*
     * (non-Javadoc)
     * @see com.AlraRel.ui.IConnectivityHandler#enteredUSBMode()
     */
	@Override
	public void enteredUSBMode() {
	} // End enteredUSBMode()
	
	/*
     * (non-Javadoc)
     * @see com.AlraRel.ui.IConnectivityHandler#exitUSBMode()
     */
	@Override
	public void exitUSBMode() {
	} // End exitUSBMode()
	
	/* (non-Javadoc)
	 * @see com.AlraRel.ui.IConnectivityHandler#cardRemoved()
	 */
	@Override
	public void cardRemoved() {
	} // End cardRemoved()
	
	/* (non-Javadoc)
	 * @see com.AlraRel.ui.IConnectivityHandler#cardInserted()
	 */
	@Override
	public void cardInserted() {
	} // End cardInserted()
	
	/* (non-Javadoc)
	 * @see com.AlraRel.ui.IConnectivityHandler#resumeCore(boolean)
	 */
	@Override
	public void resumeCore(boolean reconnection) {
		// get the core
		IAlraRelApplication core = (IAlraRelApplication)getApplication();
		
		// save settings
		_settings = core.getClientSettings();
		
		// setup buttons
    	updateSort();
    	// These must follow the _settings assignment above. Each one dereferences _settings, and
    	// it is still null before that line.
    	updateSortDirection();
    	updateFoldersFirst();
    	updateHideExtensions();
    } // End resumeCore()
	
    //######################################
  	//# ACTION HANDLERS
  	//######################################

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button is handled here. Any other item goes to the base class.
		switch (item.getItemId()) {
			// user is requesting to go to the home screen
			case android.R.id.home:
				// return to root
				goToRoot();
								
				// event handled
				return true;
				
			// let the base class handle it
			default:
				return super.onOptionsItemSelected(item);
		}
	} // End onOptionsItemSelected()
	
	//######################################
  	//# PRIVATE METHODS
  	//######################################
	
	/**
	 * Navigate to the root of the filesystem.
	 */
	private void goToRoot() {
		// get core
		IAlraRelApplication core = (IAlraRelApplication)getApplication();
		
		// pop-down all directories, our main activity always keeps at least root around so we can't pop-down
		// everything
		while(!core.getCurrentDirectory().getPath().equals("/")) core.popCurrentDirectory();
		
	    // load main activity at root
		Intent mainIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes the activities above an existing MainActivity in the task, this one
		// included, so no new copy is stacked on top.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(mainIntent);
	} // End goToRoot()
	
	//######################################
  	//# SETTING METHODS
  	//######################################
	
	/**
	 * Update the sort settings.
	 */
	private void updateSort() {
		// get our display setting preference
        final ListPreference pref = (ListPreference)findPreference("sortPref");

        // do we have a valid preference?
        if(pref != null) {
	        // a valid preference is required
	        int id = getSortedResourceId(_settings.getSorted());
	    	// The summary shows the readable label for the stored key. For example, "size" shows
	    	// settingsListSortSize.
	    	pref.setSummary(id);
	    	pref.setValue(_settings.getSorted());
	    	// The stored setting is also the default, so the list opens on the current choice.
	    	pref.setDefaultValue(_settings.getSorted());
	    	
	    	// add an event for when the button is clicked
	    	pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    		// triggered when value has changed
	    		@Override
	    		public boolean onPreferenceChange(Preference preference, Object newValue) {
	    			// ListPreference values are strings, so the cast holds. The setting is stored
	    			// before the summary is refreshed.
	    			_settings.setSorted((String)newValue);
	    			pref.setSummary(getSortedResourceId((String)newValue));
	    			
	    			// Returning true lets the preference accept and keep the new value.
	    			return true;
	    		} // End onPreferenceChange
	    	});
        } else Log.e("AlraRel","SettingsListViewActivity::updateSort() - Can't find sortPref");
    } // End updateSort()
	
	/**
	 * Update the sort direction settings.
	 */
	private void updateSortDirection() {
		// get our display setting preference
        final ListPreference pref = (ListPreference)findPreference("sortDirectionPref");

        // do we have a valid preference?
        if(pref != null) {
	        // a valid preference is required
	    	int id = getSortedDirectionResourceId(_settings.getSortAscending());
	    	pref.setSummary(id);
	    	// The boolean maps onto the list's two entry values, "ascending" and "descending".
	    	pref.setValue(_settings.getSortAscending() ? "ascending" : "descending");
	    	pref.setDefaultValue(_settings.getSortAscending() ? "ascending" : "descending");
	    	
	    	// add an event for when the button is clicked
	    	pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    		// triggered when value has changed
	    		@Override
	    		public boolean onPreferenceChange(Preference preference, Object newValue) {
	    			// Only an exact "ascending" counts as ascending. Any other value, including an
	    			// empty string, is stored as descending.
	    			_settings.setSortAscending(((String)newValue).compareTo("ascending") == 0);
	    			// The summary is read back from the settings, so it shows what was actually
	    			// stored.
	    			pref.setSummary(getSortedDirectionResourceId(_settings.getSortAscending()));
	    			
	    			return true;
	    		} // End onPreferenceChange
	    	});
        } else Log.e("AlraRel","SettingsListViewActivity::updateSortDirection() - Can't find sortDirectionPref");
    } // End updateSortDirection()
	
	/**
	 * Update the folders first display settings.
	 */
	private void updateFoldersFirst() {
		// get our display setting preference
        // CheckBoxPreference is the way to go when javadocs fail us...
        final CheckBoxPreference pref = (CheckBoxPreference)findPreference("foldersPref");

        // do we have a valid preference?
        if(pref != null) {
	        // a valid preference is required
	    	pref.setChecked(_settings.getFoldersFirst());
	    	
	    	// add an event for when the button is clicked
	    	pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    		// triggered when value has changed
	    		@Override
	    		public boolean onPreferenceChange(Preference preference, Object newValue) {
	    			// This flips the stored flag instead of reading newValue. It stays correct
	    			// only while the checkbox and the setting start in step, which the
	    			// setChecked() call above ensures.
	    			_settings.setFoldersFirst(!_settings.getFoldersFirst());
	    			pref.setChecked(_settings.getFoldersFirst());
	    			
	    			return true;
	    		} // End onPreferenceChange
	    	});
        } else Log.e("AlraRel","SettingsListViewActivity::updateFoldersFirst() - Can't find foldersPref");
    } // End updateFoldersFirst()
	
	/**
	 * Update the hide extension settings.
	 */
	private void updateHideExtensions() {
		// get our display setting preference
        // CheckBoxPreference is the way to go when javadocs fail us...
        final CheckBoxPreference pref = (CheckBoxPreference)findPreference("extensionsPref");

        // do we have a valid preference?
        if(pref != null) {
	        // a valid preference is required
	    	pref.setChecked(_settings.getHideExtensions());
	    	
	    	// add an event for when the button is clicked
	    	pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    		// triggered when value has changed
	    		@Override
	    		public boolean onPreferenceChange(Preference preference, Object newValue) {
	    			// Like folders-first, this flips the stored flag and ignores newValue. It
	    			// relies on the setChecked() call above to keep the two in step.
	    			_settings.setHideExtensions(!_settings.getHideExtensions());
	    			pref.setChecked(_settings.getHideExtensions());
	    			
	    			return true;
	    		} // End onPreferenceChange
	    	});
        } else Log.e("AlraRel","SettingsListViewActivity::updateHideExtensions() - Can't find extensionsPref");
    } // End updateHideExtensions()
	
	/**
	 * Get the text for the passed in sort type.
	 * @param type Sort type.
	 * @return ID for type matching string.
	 */
	private int getSortedResourceId(String type) {
		// "name", "date" and "size" get their own labels. Every other string, empty included,
		// falls through to the extension label. A null type throws NullPointerException.
		return type.compareTo("name") == 0 ? R.string.settingsListSortName :
			   type.compareTo("date") == 0 ? R.string.settingsListSortDate :
			   type.compareTo("size") == 0 ? R.string.settingsListSortSize :
			   R.string.settingsListSortExtension;
    } // End getSortedResourceId()
	
	/**
	 * Get the text for the passed in sort direction type.
	 * @param ascending Sort order.
	 * @return ID for direction matching string.
	 */
	private int getSortedDirectionResourceId(boolean ascending) {
		// true gives the ascending label and false gives the descending one.
		return ascending ? R.string.settingsListSortDirectionAscending : R.string.settingsListSOrtDirectionDescending;
    } // End getSortedDirectionResourceId()
}
