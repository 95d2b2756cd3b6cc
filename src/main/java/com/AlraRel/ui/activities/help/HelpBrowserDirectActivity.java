package com.AlraRel.ui.activities.help;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

/**
 * Activity that shows the Browser Access -> Direct help text.
 */
public class HelpBrowserDirectActivity extends Activity
{
	/**
	 * Fired when the activity is initially being created. It loads the layout and fills in 
	 * the title and help text.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout has to be set before getViewText() runs, since that method finds the text
		// view in this layout.
		setContentView(R.layout.help_browser_direct);
		((IAlraRelApplication) getApplication()).setCurrentActivity(this);
		 
		Log.d("AlraRel", "HelpBrowserDirectActivity::onCreate() - Initialized.");
		
		// Fill in the title and help text.
		setTitle(R.string.helpBrowserDirect);
		// The text is only for reading, so the view does not take focus.
		getViewText().setFocusable(false);
		getViewText().setText(R.string.helpBrowserDirectText);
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
		// This looks the view up on each call, and the id must be present in help_browser_direct.
		return (TextView)findViewById(R.id.helpBrowserDirectText);
	}
}
