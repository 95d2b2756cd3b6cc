/*
 * Builds a warning dialog from the wifi_settings_warning layout, with no title bar, and tracks a
 * "show again" flag that a check image toggles. The constructor sets up the window, swaps in a
 * different second message on Android M and later, and wires the toggle. Callers attach their own
 * click listeners to the views returned by getCancelText and getConnectText, and read showAgain()
 * once the user has acted.
 */
package com.AlraRel.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.AlraRel.R;

//-----------------------------------------------------------------------------

public class SettingsWarningDialog extends Dialog
{
	//-------------------------------------------------------------------------

	public SettingsWarningDialog(Activity parent, boolean showAgain)
	{
		super(parent);

		// requestWindowFeature has to run before setContentView, because Android rejects window
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_settings_warning);
		// The back key cannot dismiss the dialog, so the caller must dismiss it from its own
		// button listeners.
		setCancelable(false);

		// A transparent window background hides the default dialog frame, so only the layout's own
		// drawing shows.
		int  cx = parent.getResources().getColor(android.R.color.transparent);
		getWindow().setBackgroundDrawable(new ColorDrawable(cx));

		// For M and later show a different second message

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{ ((TextView) findViewById(R.id.messageText2)).setText(R.string.wifiSettingsWarningMessage2M);
		}

		// Make check button show the correct initial state and
		// toggle on clicking

		_showAgain = showAgain;

		// The starting image mirrors the flag passed in.
		if (showAgain)
			getCheckView().setImageResource(R.drawable.checked);
		else
			getCheckView().setImageResource(R.drawable.unchecked);

		getCheckView().setEnabled(true);

		getCheckView().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{ _showAgain = !_showAgain;

					// The flag flips before the image is chosen, so the image always shows the new
					// value: a click on a checked box sets false and shows unchecked.
					if (_showAgain)
						getCheckView().setImageResource(R.drawable.checked);
					else
						getCheckView().setImageResource(R.drawable.unchecked);
				}
			}
		);
	}

	//-------------------------------------------------------------------------
	// "Show Again" was checked

	public boolean showAgain()
	{
		// Returns the constructor value, changed by each click since then.
		return _showAgain;
	}

	//-------------------------------------------------------------------------
	// "CANCEL" button

	public TextView getCancelText()
	{
		return (TextView)findViewById(R.id.cancelText2);
	}

	//-------------------------------------------------------------------------
	// "CONNECT" button

	public TextView getConnectText()
	{
		return (TextView)findViewById(R.id.connectText2);
	}

	//-------------------------------------------------------------------------

	private ImageView getCheckView()
	{
		// Looks the view up on each call instead of caching it.
		return (ImageView)findViewById(R.id.checkView);
	}

	//-------------------------------------------------------------------------

	private boolean _showAgain = false;

	//-------------------------------------------------------------------------

};

//-----------------------------------------------------------------------------
