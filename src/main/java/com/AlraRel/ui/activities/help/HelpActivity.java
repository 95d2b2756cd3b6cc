package com.AlraRel.ui.activities.help;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

/**
 * Activity wrapper for the preferences to allow the storage of this in the framework.
 */
public class HelpActivity extends PreferenceActivity
{
	/** The "More help" item, kept so that it can be shown again after being removed. */
	private Preference morePref;

	/**
	 * Fired when the activity is initially being created. It loads the help items from 
	 * the XML preferences file.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// The framework's onCreate must run before preferences are inflated. The application
		// records this as its current activity only after the screen is built.
		super.onCreate(savedInstanceState);
		// onResume looks items up by the keys wirelessPref, memoryPref, batteryPref, usbPref,
		// browserPref, resetPref and morePref, so these must exist in this resource. If one is
		// missing, its update method logs an error and that item gets no click handler.
		addPreferencesFromResource(R.xml.help_main);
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
		// Runs once the application's current-activity reference no longer points at this screen,
		// and before the framework's onStop.
		System.gc();
		super.onStop();
	}
	
	/**
	 * Fired when the activity is required to start again.
	 */
	@Override
	public void onRestart()
	{
		// onCreate does not run again when a stopped activity restarts, so the registration
		// cleared in onStop is restored here.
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
		updateWireless();
		// Listeners are attached again on every resume, and each setter replaces the earlier
		// listener, so repeating this is harmless. Each call is independent, and a missing key
		// affects only its own item.
		updateMemory();
		updateBatteryCharging();
		updateUSBOperation();
		updateBrowserAccess();
		updateResetToInitial();
		updateMoreHelp();
	}
	
	/** 
	 * Updates the state of the Wireless Operation help item.
	 */
	private void updateWireless()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("wirelessPref");
		if (pref != null)
		{
			// Returning true marks the click as handled, so the preference's default click
			// handling does not also run.
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToWirelessHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpActivity::updateWireless() - Can't find " +
											   "wirelessPref");
	}
	
	/**
	 * Switch the view to the Wireless Operation help screen.
	 */
	private void switchToWirelessHelp()
	{
		Log.d("AlraRel", "HelpActivity::switchToWirelessHelp() - Switching to " +
									       "Wireless Operation help view.");
		// An explicit class target sends the intent straight to this package's own activity, with
		// no intent filter involved.
		final Intent intent = new Intent();
		intent.setClass(this, HelpWirelessActivity.class);
		// Every help screen started from this list uses request code 0.
		startActivityForResult(intent, 0);
	}
	
	/** 
	 * Updates the state of the Memory Cards help item.
	 */
	private void updateMemory()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("memoryPref");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToMemoryHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpActivity::updateMemory() - Can't find " +
											   "memoryPref");
	}
	
	/**
	 * Switch the view to the Memory Cards help screen.
	 */
	private void switchToMemoryHelp()
	{
		Log.d("AlraRel", "HelpActivity::switchToMemoryHelp() - Switching to " +
									       "Memory Cards help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpMemoryCardsActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/** 
	 * Updates the state of the Battery Charging help item.
	 */
	private void updateBatteryCharging()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("batteryPref");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToBatteryHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpActivity::updateBatteryCharging() - Can't find " +
											   "batteryPref");
	}
	
	/**
	 * Switch the view to the Battery Charging help screen.
	 */
	private void switchToBatteryHelp()
	{
		Log.d("AlraRel", "HelpActivity::switchToBatteryHelp() - Switching to " +
									       "Battery Charging help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpBatteryChargingActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/** 
	 * Updates the state of the USB Operation help item.
	 */
	private void updateUSBOperation()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("usbPref");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToUSBOperationHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpActivity::updateUSBOperation() - Can't find " +
											   "usbPref");
	}
	
	/**
	 * Switch the view to the USB Operation help screen.
	 */
	private void switchToUSBOperationHelp()
	{
		Log.d("AlraRel", "HelpActivity::switchToUSBOperationHelp() - Switching to " +
									       "USB Operation help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpUSBOperationActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/** 
	 * Updates the state of the Browser Access help item.
	 */
	private void updateBrowserAccess()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("browserPref");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToBrowserAccessHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpActivity::updateBrowserAccess() - Can't find " +
											   "browserPref");
	}
	
	/**
	 * Switch the view to the Browser Access help screen.
	 */
	private void switchToBrowserAccessHelp()
	{
		Log.d("AlraRel", "HelpActivity::switchToBrowserAccessHelp() - Switching to " +
									       "Browser Access help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpBrowserActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/** 
	 * Updates the state of the Reset to Initial Settings help item.
	 */
	private void updateResetToInitial()
	{
		// Retrieve the preference.
		final Preference pref = findPreference("resetPref");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  	  {
				  								  @Override
				  								  public boolean onPreferenceClick(Preference pref)
				  								  {
				  									  switchToResetToInitialHelp();
				  									  return true;
				  								  }
										  	  });
		}
		else
			Log.e("AlraRel", "HelpActivity::updateResetToInitial() - Can't find " +
											   "resetPref");
	}
	
	/**
	 * Switch the view to the Reset to Initial Settings help screen.
	 */
	private void switchToResetToInitialHelp()
	{
		Log.d("AlraRel", "HelpActivity::switchToResetToInitialHelp() - Switching to " +
									       "Reset To Initial Settings help view.");
		final Intent intent = new Intent();
		intent.setClass(this, HelpResetActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/** 
	 * Updates the "More help" item to move to the system's help website. It removes the item
	 * if no Internet connection is available.
	 */
	private void updateMoreHelp()
	{
		// Retrieve the preference.
		if (morePref == null)
			morePref = findPreference("morePref");
		final Preference pref = morePref;
		if (pref != null)
		{
			final IAlraRelApplication app = (IAlraRelApplication) getApplication();
			// The connection is checked on each resume. Without one, the item is removed from the
			// screen rather than left without a handler.
			if (app.hasInternetConnection())
			{
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
										  		  {
												  	 @Override
					  								 public boolean onPreferenceClick(Preference preference)
					  								 {
					  									switchToUpdateMoreHelp();
					  									return true;
					  								 }
										  	  	  });
				// The item is made clickable only on the branch where a connection is present.
				pref.setSelectable(true);
				getPreferenceScreen().addPreference(pref);
			}
			else
				getPreferenceScreen().removePreference(pref);
		}
		else
			Log.e("AlraRel", "HelpActivity::updateMoreHelp() - Can't find " +
											   "morePref");
	}
	
	/**
	 * Opens the support forums in the browser, where more help is available.
	 */
	private void switchToUpdateMoreHelp()
	{
		// ACTION_VIEW on an http URI passes the link to whichever installed app handles web links.
		// startActivity throws ActivityNotFoundException if no such app exists.
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/forums"));
		startActivity(browserIntent);
	}
}
