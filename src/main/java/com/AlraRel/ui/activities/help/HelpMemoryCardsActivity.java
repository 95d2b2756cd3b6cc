package com.AlraRel.ui.activities.help;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

/**
 * Activity that shows the Memory Cards help text.
 */
public class HelpMemoryCardsActivity extends Activity
{
	/**
	 * Fired when the activity is initially being created. It loads the layout and fills in 
	 * the title and help text.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before getViewText(), which searches this layout for the text view.
		setContentView(R.layout.help_memory_cards);
		((IAlraRelApplication) getApplication()).setCurrentActivity(this);
		 
		Log.d("AlraRel", "HelpMemoryCardsActivity::onCreate() - Initialized.");
		
		// Fill in the title and help text.
		setTitle(R.string.helpMemoryCards);
		// The help text is shown for reading only, so it is made non-focusable.
		getViewText().setFocusable(false);
		getViewText().setText(R.string.helpMemoryCardsText);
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
		// The view is found on every call, and the id must exist in help_memory_cards.
		return (TextView)findViewById(R.id.helpMemoryCardsText);
	}
}
