package com.AlraRel.ui.activities.help;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

/**
 * Activity wrapper for the preferences to allow the storage of this in the framework.
 */
public class HelpBrowserActivity extends PreferenceActivity
{
	/**
	 * Fired when the activity is initially being created. It loads the help items from 
	 * the XML preferences file.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onResume looks up the keys directPref and homePref, so both must exist in this resource.
		// If one is missing, it is only logged and its item gets no click handler.
		addPreferencesFromResource(R.xml.help_browser);
		((IAlraRelApplication) getApplication()).setCurrentActivity(this);
	}
	
	/**
	 * Fired when the activity is stopped; we must remove all the references to this activity so that
	 * it can be properly garbage collected.
	 */
	@Override
	public void onStop()
	{
		final IAlraRelApplication app = (IAlraRelApplication) getApplication();
		// A child screen started from here may already have registered itself; the registration
		// is cleared only while it still holds this screen.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		// Runs once the application no longer points at this activity, and before the framework's
		// onStop.
		System.gc();
		super.onStop();
	}
	
	/**
	 * Fired when the activity is required to start again.
	 */
	@Override
	public void onRestart()
	{
		// onCreate is not called again when a stopped activity restarts, so the current-activity
		// registration cleared in onStop is restored here.
		super.onRestart();
		final IAlraRelApplication app = (IAlraRelApplication) getApplication();
		app.setCurrentActivity(this);
	}
	
	/**
	 * Fired when the application is being interrupted (e.g. an incoming phone call).
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Fired when the application is being resumed after being interrupted. 
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Update parts of the view, in case they changed.
		updateDirect();
		// Both listeners are attached again on every resume, and each setter replaces the previous
		// listener.
		updateHome();
	}
	
	/** 
	 * Updates the state of the Direct help item.
	 */
	private void updateDirect()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("directPref");
		if (pref != null)
		{
			// Returning true consumes the click, so no default preference action follows.
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToBrowserDirectHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpBrowserActivity::updateDirect() - Can't find " +
											   "directPref");
	}
	
	/**
	 * Switch the view to the Direct help screen.
	 */
	private void switchToBrowserDirectHelp()
	{
		Log.d("AlraRel", "HelpBrowserActivity::switchToBrowserDirectHelp() - " +
										   "Switching to Browser Access -->Direct help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpBrowserDirectActivity.class);
		// Both browser sub-screens share request code 0.
		startActivityForResult(intent, 0);
	}
	
	/** 
	 * Updates the state of the Home help item.
	 */
	private void updateHome()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("homePref");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToBrowserHomeHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpBrowserActivity::updateHome() - Can't find " +
											   "homePref");
	}
	
	/**
	 * Switch the view to the Home help screen.
	 */
	private void switchToBrowserHomeHelp()
	{
		Log.d("AlraRel", "HelpBrowserActivity::switchToBrowserHomeHelp() - " +
									       "Switching to Browser Access-->Home help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpBrowserHomeActivity.class);
		startActivityForResult(intent, 0);
	}
}
