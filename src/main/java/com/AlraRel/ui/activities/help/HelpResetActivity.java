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
public class HelpResetActivity extends PreferenceActivity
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
		// onResume looks up the keys notChangedPref, changedPref and doResetPref, so each must
		// exist in this resource. If one is missing, it is only logged and its item receives no
		// click handler.
		addPreferencesFromResource(R.xml.help_reset);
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
		// Called once the application no longer refers to this activity, and before the framework's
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
		// The registration cleared in onStop is restored here, because onCreate does not run again
		// when a stopped activity restarts.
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
		updateNotChanged();
		// Listeners are set again on every resume. Each setter replaces the previous listener, so
		// repeated resumes leave exactly one handler per item.
		updateChanged();
		updateDoReset();
	}
	
	/** 
	 * Updates the state of the Not Changed help item.
	 */
	private void updateNotChanged()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("notChangedPref");
		if (pref != null)
		{
			// Returning true consumes the click, so the preference's default handling is skipped.
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToResetNotChangedHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpResetActivity::updateNotChanged() - Can't find " +
											   "notChangedPref");
	}
	
	/**
	 * Switch the view to the Not Changed help screen.
	 */
	private void switchToResetNotChangedHelp()
	{
		Log.d("AlraRel", "HelpResetActivity::switchToResetNotChangedHelp() - " +
										   "Switching to Reset-->Not Changed help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpResetNotChangedActivity.class);
		// All three reset sub-screens are started with request code 0.
		startActivityForResult(intent, 0);
	}
	
	/** 
	 * Updates the state of the Changed help item.
	 */
	private void updateChanged()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("changedPref");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToResetChangedHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpResetActivity::updateChanged() - Can't find " +
											   "changedPref");
	}
	
	/**
	 * Switch the view to the Changed help screen.
	 */
	private void switchToResetChangedHelp()
	{
		Log.d("AlraRel", "HelpResetActivity::switchToResetChangedHelp() - " +
										   "Switching to Reset-->Changed help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpResetChangedActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/** 
	 * Updates the state of the Do Reset help item.
	 */
	private void updateDoReset()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("doResetPref");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToResetDoResetHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpResetActivity::updateDoReset() - Can't find " +
											   "doResetPref");
	}
	
	/**
	 * Switch the view to the Do Reset help screen.
	 */
	private void switchToResetDoResetHelp()
	{
		Log.d("AlraRel", "HelpResetActivity::switchToResetDoResetHelp() - " +
										   "Switching to Reset-->Reset help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpResetDoActivity.class);
		startActivityForResult(intent, 0);
	}
}
