package com.AlraRel.ui.activities.help;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

/**
 * Activity that shows the Reset -> Changed help text.
 */
public class HelpResetChangedActivity extends Activity
{
	/**
	 * Fired when the activity is initially being created. It loads the layout and fills in 
	 * the title and help text.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getViewText() finds the text view inside this layout, so the layout must be set first.
		setContentView(R.layout.help_reset_changed);
		((IAlraRelApplication) getApplication()).setCurrentActivity(this);
		 
		Log.d("AlraRel", "HelpResetChangedActivity::onCreate() - Initialized.");
		
		// Fill in the title and help text.
		setTitle(R.string.helpResetChanged);
		// The text is for reading only, so the view is not focusable.
		getViewText().setFocusable(false);
		getViewText().setText(R.string.helpResetChangedText);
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
		// The view is looked up on each call, and the id must be present in help_reset_changed.
		return (TextView)findViewById(R.id.helpResetChangedText);
	}
}
