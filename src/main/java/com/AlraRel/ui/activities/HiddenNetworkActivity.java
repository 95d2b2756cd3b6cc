package com.AlraRel.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.lorberia.sdk.data.WiFiSecurityModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HiddenNetworkActivity extends Activity implements IConnectivityHandler
{	
	/* Private data members */
	private ConnectivityHelper _connectivity = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.hidden_network);
		
		IAlraRelApplication app = (IAlraRelApplication)this.getApplication();
		app.setCurrentActivity(this);

		Log.d("AlraRel", "HiddenNetworkActivity::onCreate() - Initialized.");
		
		_connectivity = new ConnectivityHelper((IAlraRelApplication)getApplication(), this, this);
		
		// Initially disable the security password editing
		getPassword().setEnabled(false);
		getPasswordLabel().setEnabled(false);			
		getShowPasswordCheck().setEnabled(false);
		
		// Hide them initially
		getPassword().setVisibility(View.INVISIBLE);
		getPasswordLabel().setVisibility(View.INVISIBLE);
		getShowPasswordCheck().setVisibility(View.INVISIBLE);
	
		// Handle the show password event
		CompoundButton.OnCheckedChangeListener showPassword = new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked == true)
				{   
				    getPassword().setInputType(InputType.TYPE_CLASS_TEXT);
				} 
				else 
				{
				    getPassword().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}				
			}
		};
		
		// Attach the show password handler
		getShowPasswordCheck().setOnCheckedChangeListener(showPassword);
		
		// Handle the validate/save on click of the save button
		View.OnClickListener buttonClick = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Validate the fields
				if (validate())
				{
					// Save the result
					save();
				}				
			}
		};
		
		// Add the click listener
		getSaveButton().setOnClickListener(buttonClick);
		
		// Handle the security options checked handling to enable/disable the password
		RadioGroup.OnCheckedChangeListener group = new RadioGroup.OnCheckedChangeListener() 
		{
		     public void onCheckedChanged(RadioGroup group, int checkedId) 
		     {
		         // Enable/disable based on radio id
		         switch (getSecurityType())
		         {
		         case WFS_WEP:
		         case WFS_WPA2:
		        		getPassword().setEnabled(true);
		        		getPasswordLabel().setEnabled(true);			
		        		getShowPasswordCheck().setEnabled(true);
		        		
		        		getPassword().setVisibility(View.VISIBLE);
		        		getPasswordLabel().setVisibility(View.VISIBLE);
		        		getShowPasswordCheck().setVisibility(View.VISIBLE);
		        		break;
		         default:
			        	getPassword().setEnabled(false);
			    		getPasswordLabel().setEnabled(false);			
			    		getShowPasswordCheck().setEnabled(false);
			    		
		        		getPassword().setVisibility(View.INVISIBLE);
		        		getPasswordLabel().setVisibility(View.INVISIBLE);
		        		getShowPasswordCheck().setVisibility(View.INVISIBLE);
		        		break;		         
		         }
		         
		     }
		 };
		
		// Attach the security option select handler	
		getSecurityOptions().setOnCheckedChangeListener(group);

		
    }    
	public void onStop()
	{
		/* Remove the current activity from the application instance */
		IAlraRelApplication app = (IAlraRelApplication)this.getApplication();
		/* Only this screen's own registration is cleared; the next screen may already hold it */
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		
		/* Invoke the garbage collector before stopping */
		System.gc();
	
		super.onStop();
	}
	
	public void onRestart()
	{
		super.onRestart();
		
		IAlraRelApplication app = (IAlraRelApplication)this.getApplication();
		app.setCurrentActivity(this);
	}
	
	/*
	 * Retrieves the SSID name field
	 */
	private TextView getSSIDName()
	{
		return (TextView)this.findViewById(R.id.ssidName);
	}

	/*
	 * Retrieves the save button
	 */
	private Button getSaveButton()
	{
		return (Button)this.findViewById(R.id.saveButton);
	}

	/*
	 * Retrieves the security options
	 */
	private RadioGroup getSecurityOptions()
	{
		return (RadioGroup)this.findViewById(R.id.securityGroup);
	}


	/*
	 * Retrieves the security password label
	 */
	private TextView getPasswordLabel()
	{
		return (TextView)this.findViewById(R.id.passwordLabel);
	}
	
	/*
	 * Retrieves the security password (if applicable)
	 */
	private TextView getPassword()
	{
		return (TextView)this.findViewById(R.id.passwordText);
	}

	private CheckBox getShowPasswordCheck()
	{
		return (CheckBox)this.findViewById(R.id.showPasswordBox);
	}
	
	public void resumeCore(boolean fromRetry)
	{
		// Not used
	}	
	public void disconnected()
	{
		// Not used
	}
	public void enteredUSBMode()
	{
		// Not used
	}
	public void exitUSBMode()
	{
		// Not used
	}
	public void cardRemoved()
	{
		// Not used
	}
	public void cardInserted()
	{
		// Not used
	}
	
	public void onResume()
	{
		super.onResume();
		
		if (_connectivity != null)
		{
			_connectivity.onResume();
		}
	}
	
	public void onPause()
	{
		super.onPause();
		
		if (_connectivity != null)
		{
			_connectivity.onPause();
		}
	}
	
	/*
	 * Invoked when an item on the action bar is selected
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
	    switch (item.getItemId()) 
	    {
	    case android.R.id.home:    	
	    	this.onBackPressed();	    	
	    	break;
	    default:
	    	handled = super.onOptionsItemSelected(item);
	    }
	    
	    return handled;
	}

	
	
	// Validation code //////////////////////////////
	/*
	 * Validates the SSID
	 */
	private boolean validateSSID()
	{
		String newSSID = getSSIDName().getText().toString();
		int length = newSSID.length();
		return (length < 1 || length > 32) ? false : true;
	}
	
	/*
	 * Retrieves the security type associated with the UI
	 */
	private WiFiSecurityModel getSecurityType()
	{
		WiFiSecurityModel security = WiFiSecurityModel.WFS_Invalid;
        switch (getSecurityOptions().getCheckedRadioButtonId())
        {
        case R.id.radio0:
        	security = WiFiSecurityModel.WFS_None;
        	break;
        case R.id.radio1:
        	security = WiFiSecurityModel.WFS_WPA2;
        	break;
        case R.id.radio2:
        	security = WiFiSecurityModel.WFS_WEP;
        	break;
        }
        
        return security;
	}
	
	/*
	 * Validates the password
	 */
	private boolean isValidPassword(String pass)
	{
		switch (getSecurityType())
        {
        case WFS_None:
        	return true;
        case WFS_WPA2:
        	return isValidWpaPassword(pass);
        case WFS_WEP:
        	return isValidWepPassword(pass);
        default:
        	return true;
        }
	}
	

	/*
	 * Validates the wpa password
	 * 
	 *	- WPA: 8 - 63 bytes inclusive
	 */
	private boolean isValidWpaPassword(String pass)
	{
		if (pass == null)
		{
			return false;
		}
		
		// Length between 8 and 63 inclusive
		int length = pass.length();
		if (length > 63 || length < 8)
		{
			return false;
		}
		
		return true;
	}
	
	/*
	 * Validates the wep password
	 * 
	 *	- WEP: 40 bits  -> 5   bytes
	 *         104 bits -> 13  bytes
	 *         64 bits  -> 10  hex
	 *         128 bits -> 26  hex 
	 */
	private boolean isValidWepPassword(String pass)
	{
		if (pass == null)
		{
			return false;
		}
		
		// Check the length
		int length = pass.length();
		if (length == 13 || length == 5)
		{
			// Make sure all chars are between 0x01 and 0x7F
			for (int i = 0; i < length; i++)
			{
				char c = pass.charAt(i);
				if (c < '\u0001' || c > '\u007F')
				{
					return false;
				}
			}			
		}
		else if (length == 26 || length == 10)
		{			
			for (int i = 0; i < length; i++)
			{
				char c = pass.charAt(i);
				switch (c)
				{
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case 'a':
				case 'A':
				case 'b':
				case 'B':
				case 'c':
				case 'C':
				case 'd':
				case 'D':
				case 'e':
				case 'E':
				case 'f':
				case 'F':
					continue;
				default:
					return false;
				}
			}			
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	/*
	 * Validates user input and returns whether or not the results are valid
	 */
	public boolean validate()
	{
		boolean valid = true;
		if (validateSSID() == false)
		{	
			AlertDialog ad = new AlertDialog.Builder(this).create();
	        ad.setCancelable(false); // This blocks the 'BACK' button
	        ad.setIcon(android.R.drawable.ic_dialog_alert);
	        ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworkAddHidden));
	        ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralBadName));
	        ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                dialog.dismiss();
	            }
	        });
	        
	        // Display, catching the Bad Handle/Activity is Null exception
	        try
	        {
	        	ad.show();
	        }
	        catch (WindowManager.BadTokenException ex)
	        {
	        	Log.e("AlraRel", "HiddenNetworkActivity::validate() - Bad window handle showing dialog -->" + ex);
	        }
	        
	        valid = false;
		}
		else if (isValidPassword(getPassword().getText().toString()) == false)
		{	
			AlertDialog ad = new AlertDialog.Builder(this).create();
	        ad.setCancelable(false); // This blocks the 'BACK' button
	        ad.setIcon(android.R.drawable.ic_dialog_alert);
	        ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworkAddHidden));
	        if (getSecurityType() == WiFiSecurityModel.WFS_WEP)
	        {
	        	ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeBadEncryptionPassWEP));
	        }
	        else
	        {
	        	ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeBadEncryptionPassWPA));	        	
	        }
	        ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                dialog.dismiss();
	            }
	        });
	        
	        // Display, catching the Bad Handle/Activity is Null exception
	        try
	        {
	        	ad.show();
	        }
	        catch (WindowManager.BadTokenException ex)
	        {
	        	Log.e("AlraRel", "HiddenNetworkActivity::validate() - Bad window handle showing dialog -->" + ex);
	        }
	        
	        valid = false;
		}
		
		
		return valid;
	}
	
	/*
	 * Saves the validated results
	 */
	public void save()
	{
		// Set the result data
		Intent intent = this.getIntent();
		String ssid = getSSIDName().getText().toString();
		byte[] rawBytes;
		try
		{
			rawBytes = ssid.getBytes("ISO-8859-15");
			String unencodedString = URLDecoder.decode(ssid, "ISO-8859-15");
			ssid = unencodedString;
		}
		catch (UnsupportedEncodingException e1)
		{
			Log.e("WearableSDK", "HiddenNetworkActivity::save() - Error encoding ssid --> " + e1.toString());
			return;
		}
			
        int sec = 0;
        WiFiSecurityModel security = getSecurityType();
        switch (security)
        {
        case WFS_None:
        	sec = 0;
        	break;
        case WFS_WPA2:
        	sec = 2;
        	break;
        case WFS_WEP:
        	sec = 1;
        	break;
        }
		intent.putExtra("RESULT_SSID", ssid);
		intent.putExtra("RESULT_SSID_RAW", rawBytes);
		intent.putExtra("RESULT_SNR", 0);
		intent.putExtra("RESULT_CONNECTED", false);
        intent.putExtra("RESULT_SECURITY", sec);
        if (security == WiFiSecurityModel.WFS_WPA2 || security == WiFiSecurityModel.WFS_WEP)
        {
        	intent.putExtra("RESULT_PASSWORD", getPassword().getText().toString());        	
        }
        
        setResult(Activity.RESULT_OK, getIntent());		
        
        // Return to the previous screen
        finish();
	}
		
}
