package com.AlraRel.ui.activities.help;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

/**
 * Activity that shows the Battery Charging help text.
 */
public class HelpBatteryChargingActivity extends Activity
{
	/**
	 * Fired when the activity is initially being created. It loads the layout and fills in 
	 * the title and help text.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before getViewText(), which looks the text view up in this layout and gets
		// null without it.
		setContentView(R.layout.help_battery_charging);
		((IAlraRelApplication) getApplication()).setCurrentActivity(this);
		 
		Log.d("AlraRel", "HelpBatteryChargingActivity::onCreate() - Initialized.");
		
		// Fill in the title and help text.
		setTitle(R.string.helpBatteryCharging);
		// The help text is display-only, so it is kept from taking focus.
		getViewText().setFocusable(false);
		getViewText().setText(R.string.helpBatteryChargingText);
	}
	
	/**
	 * Fired when the activity is stopped; we must remove all the references to this activity so that
	 * it can be properly garbage collected.
	 */
	@Override
	public void onStop()
	{
		final IAlraRelApplication app = (IAlraRelApplication) getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		System.gc();
		super.onStop();
	}

	/**
	 * Fired when the activity is required to start again.
	 */
	@Override
	public void onRestart()
	{
		super.onRestart();
		final IAlraRelApplication app = (IAlraRelApplication) getApplication();
		app.setCurrentActivity(this);
	}
	
	/** 
	 * The view holding the help text. 
	 **/
	private TextView getViewText()
	{
		// The view is looked up on every call, and the id must exist in help_battery_charging.
		return (TextView)findViewById(R.id.helpBatteryChargingText);
	}
}
