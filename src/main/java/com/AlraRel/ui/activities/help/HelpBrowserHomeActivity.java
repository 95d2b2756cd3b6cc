package com.AlraRel.ui.activities.help;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;

/**
 * Activity that shows the Browser Access -> Home help text.
 */
public class HelpBrowserHomeActivity extends Activity
{
	/**
	 * Fired when the activity is initially being created. It loads the layout and fills in 
	 * the title and help text, including the device address when a device is connected.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must precede getViewText(), which finds the text view in this layout.
		setContentView(R.layout.help_browser_home);
		((IAlraRelApplication) getApplication()).setCurrentActivity(this);
		 
		Log.d("AlraRel", "HelpBrowserHomeActivity::onCreate() - Initialized.");
		
		// Fill in the title and help text.
		setTitle(R.string.helpBrowserHome);
		getViewText().setFocusable(false);
		// With no current device, or one that is not connected, the text without an address is
		// shown instead.
		final Device device = WearableSDK.getInstance().getCurrentDevice();
		if ((device != null) && (device.isConnected()))
			getViewText().setText(getResources().getString(R.string.helpBrowserHomeTextDevice, 
																"http://" + device.getHost() + "/files/"));
		else
			getViewText().setText(R.string.helpBrowserHomeTextNoDevice);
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
		return (TextView)findViewById(R.id.helpBrowserHomeText);
	}
}
