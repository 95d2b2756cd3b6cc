/*
 * Shows and edits the current wearable device's general settings: its network name (SSID), whether
 * WiFi security is on, its WiFi password, and its power-save timeout. resumeCore reads the
 * device's settings manager into _settings and then binds each preference from it, so it must run
 * before any preference listener or helper that reads _settings. Each change goes through an
 * asynchronous device call behind a non-cancelable progress dialog. Its callbacks post to the UI
 * thread and end in doSettingsSavedSuccess, or in an alert that can retry the same call.
 * ConnectivityHelper gets the pause and resume events and is told when the access point network is
 * expected to drop.
 */
package com.AlraRel.ui.activities.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.IClientSettingsManager;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkSecurityModel;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler;
import com.lorberia.sdk.settings.ISSIDChangedHandler;
import com.lorberia.sdk.settings.ISecurityChangedHandler;

/**
 * Implements IConnectivityHandler so the helper can report connection events to this screen; only
 * resumeCore does any work, and the other event handlers are empty.
 */
public class DeviceGeneralSettingsActivity extends PreferenceActivity implements IConnectivityHandler
{
	/**
	 * Created in onCreate and given the pause and resume events; the change methods call
	 * expectNetworkToDie on it before operations that can take down the access point network.
	 */
	private ConnectivityHelper _connectivity = null;
	/**
	 * Null until resumeCore assigns it; the update methods, getCurrentPassword,
	 * hasPasswordChanged, displayWifiPasswordBox and several callbacks read it, so none of them
	 * may run before resumeCore.
	 */
	private ISettingsManager _settings = null;
	
	/**
	 * Non-null only while the progress dialog is up; show and hide use null as the "not showing"
	 * marker, so repeated show calls never stack dialogs.
	 */
	private ProgressDialog _savingSettingsBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The preferences are only inflated here; values and listeners are attached later in
		// resumeCore, once device settings can be read.
		addPreferencesFromResource(R.xml.device_general_settings);
		
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Registers this screen with the application; onStop clears the registration and onRestart
		// sets it again.
		app.setCurrentActivity(this);

		// The activity is passed twice, once as the context and once as the IConnectivityHandler
		// that receives the helper's events.
		_connectivity = new ConnectivityHelper((IAlraRelApplication)getApplication(), this, this);
	}
	
	@Override
	public void onStop()
	{
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		// Asks the VM for a collection as the screen leaves view; the VM is free to ignore the
		// request.
		System.gc();
		
		super.onStop();
	}
	
	/**
	 * Re-registers as the current activity, because onStop cleared the registration when the
	 * screen was hidden.
	 */
	public void onRestart()
	{
		super.onRestart();
		
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		app.setCurrentActivity(this);
	}
	
	protected void onPause()
	{
		// Null check for the helper; it is normally set in onCreate, before any pause can happen.
		if (_connectivity != null)
			_connectivity.onPause();
			
		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
	
		if (_connectivity != null)
			_connectivity.onResume();
	}
	
	// IConnectivityHandler : Disconnected event
	public void disconnected() {}
		
	// IConnectivityHandler : Entered USB mode event
	public void enteredUSBMode() 
	{
		
	}
	
	// IConnectivityHandler : Exited USB mode event
	public void exitUSBMode() {}
	
	// IConnectivityHandler : SD card removed event
	public void cardRemoved() 
	{
		
	}
	
	// IConnectivityHandler : SD card added event
	public void	cardInserted() {}
	
	// IConnectivityHandler : The app is connected again after a disconnect
	public void resumeCore(boolean wasDisconnected)
	{
		// The settings manager is fetched again on every call, so after refreshSettings the
		// summaries reflect what the device now reports; wasDisconnected is not used, and
		// _settings must be assigned before the four update calls that read it.
		Device device = WearableSDK.getInstance().getCurrentDevice();
		_settings = device.getDeviceSettings(); 
		
		updateName();
		updateSecurity();
		updateChangePassword();
		updateTimeout();
	}

	//---------------------------------------------------------------------------
	private void hideSavingSettingsDialog()
	{		
		// The field is cleared even if dismiss throws, so the next showSavingSettingsDialog call
		// builds a fresh dialog instead of thinking one is still shown.
		if (_savingSettingsBox != null)
		{
			try
			{
				_savingSettingsBox.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e("AlraRel", "DeviceGeneralSettingsActivity::hideSavingSettingsDialog() - Exception closing loading update progress box: " + e.toString());	
			}

			_savingSettingsBox = null;
		}
	}

	private void showSavingSettingsDialog()
	{
		// If show throws BadTokenException the field stays null, which makes a later
		// hideSavingSettingsDialog call a no-op.
		if (_savingSettingsBox == null)
		{
			try
			{
				// The last argument makes the progress indeterminate; the dialog can't be
				// cancelled, so it stays up until a device callback hides it.
				_savingSettingsBox = ProgressDialog.show(this, getResources().getString(R.string.pleaseWait), getResources().getString(R.string.settingsSaving), true);
				_savingSettingsBox.setCancelable(false);
				_savingSettingsBox.setCanceledOnTouchOutside(false);	
			}
			catch (WindowManager.BadTokenException ex)
			{
				Log.e("AlraRel", "DeviceGeneralSettingsActivity::showSavingSettingsDialog() - Bad window handle showing dialog -->" + ex);
			}
		}
	}
	
	//---------------------------------------------------------------------------
	private void refreshSettings()
	{
		// updateChangePassword and updateTimeout can remove passwordPref and timerGroup from the
		// screen, so everything is cleared and re-inflated before resumeCore re-decides which
		// entries to show for the new security state.
		getPreferenceScreen().removeAll();
		addPreferencesFromResource(R.xml.device_general_settings);
		resumeCore(false);
	}
	
	//---------------------------------------------------------------------------
	private void changeSSIDWithPreference(final EditTextPreference pref, final String ssid, final String password)
	{
		// Used when the device needs a password to change its SSID: it sends the new name together
		// with the password, and on success stores that password in several places.
		final Device device = WearableSDK.getInstance().getCurrentDevice();
		showSavingSettingsDialog();

		// If the requested SSID differs from the device's, setSettingsAutoRestart is turned off
		// until a callback turns it back on; if it matches and the phone is not on the home
		// network, the helper is told the network will drop. Example: current "A", requested "B"
		// takes the first branch and never calls expectNetworkToDie.
		if (!device.getDeviceSettings().getSSID().equals(ssid))
		{
			device.setSettingsAutoRestart(false);
		}
		else
		{
			// Not on the home network, so tell the connectivity helper to expect the
			// access point network to go down.
			if (!device.isConnectedViaHomeNetwork())
				_connectivity.expectNetworkToDie();
		}
		
		// The handler's callbacks are posted with runOnUiThread before they touch views, dialogs
		// or preferences.
		device.changeSSID(ssid, password, new ISSIDChangedHandler()
		{
			public void SSIDChanged(final Device device, String newSsid, final boolean restart)
			{
				runOnUiThread(new Runnable() { public void run()
				{
					// After the change, the password is saved for access point mode and recorded
					// as home network security, keyed by the SSID and MAC address that the device
					// settings report after the change.
					device.setSettingsAutoRestart(true);
					device.saveCachedPasswordForAPMode(password);
					
					device.getDeviceSettings().getSecurity().setHomeNetworkSecurityForDevice(device.getDeviceSettings().getSSID(), device.getDeviceSettings().getMACAddress(), password);
					
					IAlraRelApplication app = (IAlraRelApplication)getApplication();
					// An auth hash is built from the new SSID and password and stored for user
					// "owner" along with the plain password; the WiFi password is also saved by
					// MAC address so getCurrentPassword can find it later.
					String hash = SecurityModel.generateAuthHash(device.getDeviceSettings().getSSID(), password, false);
					app.getClientSettings().setSideLinkPassword(device.getDeviceSettings().getSSID(), device.getDeviceSettings().getMACAddress(), "owner", hash, password, false);
					
					app.getClientSettings().setWifiPassword(device.getDeviceSettings().getMACAddress(), password);
					
					// The summary is read from the _settings captured in resumeCore; wifi=true
					// selects the WiFi-update message when the device reports a restart.
					pref.setSummary(_settings.getSSID());
					doSettingsSavedSuccess(restart, true);
				}});
			}
			
			// On failure, auto restart is turned back on and the progress dialog hidden; Retry
			// repeats the call with the same preference, SSID and password, and Cancel just closes
			// the alert.
			public void SSIDChangeError(final Device device, ISSIDChangedHandler.SSIDChangedErrors error)
			{
				runOnUiThread(new Runnable() { public void run()
				{
					device.setSettingsAutoRestart(true);
					hideSavingSettingsDialog();
					
					AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
					ad.setCancelable(false);
					ad.setCanceledOnTouchOutside(false);
					ad.setIcon(android.R.drawable.ic_dialog_alert);
					ad.setTitle(getResources().getString(R.string.settingsSave));
					ad.setMessage(getResources().getString(R.string.settingsSaveError));
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    		dialog.dismiss();
				    	
				    		changeSSIDWithPreference(pref, ssid, password);
				    	}
					});
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    	}
					});
					try
					{
						ad.show();
					}
					catch (WindowManager.BadTokenException ex)
					{
						Log.e("AlraRel", "DeviceGeneralSettingsActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
					}
				}});
				
			}
		});
	}
	
	//---------------------------------------------------------------------------
	private void updateName()
	{
		// namePref holds the device SSID; its summary shows the current value.
		EditTextPreference pref = (EditTextPreference)findPreference("namePref");
		if (pref != null)
		{
			pref.setSummary(_settings.getSSID());
			// Each click refills the edit field with the device's current SSID, so the dialog
			// never shows text left over from an earlier rejected edit.
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					EditText editText = ((EditTextPreference)preference).getEditText();
					editText.setText(_settings.getSSID());
					return true;
				}
			});
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@SuppressLint("InlinedApi")
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{					
					// Returning false keeps the preference's stored value; true is returned only
					// when a new, valid name starts a change or a password prompt.
					String password;
					boolean retVal = false;
					
					// Read before the comparison and may be null when no password is stored or
					// found.
					password = getCurrentPassword();
					
					// Entering the same SSID changes nothing and is rejected.
					if (_settings.getSSID().equals(newValue))
						retVal = false;
					else
					{
						Device device = WearableSDK.getInstance().getCurrentDevice();
						// Any result other than WDS_SSID_Okay shows the bad-name alert and rejects
						// the value without contacting the device.
						ISSIDChangedHandler.SSIDValidationResults validationResult = device.validateSSID((String)newValue);
						if (validationResult != ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Okay)
						{
							AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
							ad.setCancelable(false);
							ad.setCanceledOnTouchOutside(false);
							ad.setIcon(android.R.drawable.ic_dialog_alert);
							ad.setTitle(getResources().getString(R.string.deviceSettingsGeneralChangeName));
							ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralBadName));
							ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
							{
						    	public void onClick(DialogInterface dialog, int which) 
						    	{
						    		dialog.dismiss();
						    	}
							});
							try
							{
								ad.show();
							}
							catch (WindowManager.BadTokenException ex)
							{
								Log.e("AlraRel", "DeviceGeneralSettingsActivity::updateName() - Bad window handle showing dialog -->" + ex);
							}
							
							retVal = false;
						}
						else
						{
							// With a password required and known, changeSSIDWithPreference runs at
							// once; with none known, a warning leads to the password box with
							// validate and showOldPassword set; with no password required,
							// changeSSID runs.
							boolean passwordRequired = device.requiresPasswordToChangeSSID();
							
							if (passwordRequired)
							{
								if (password != null)
									changeSSIDWithPreference(pref, (String)newValue, password);
								else
								{
									AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
									ad.setCancelable(false);
									ad.setCanceledOnTouchOutside(false);
									ad.setIcon(android.R.drawable.ic_dialog_alert);
									ad.setTitle(getResources().getString(R.string.deviceSettingsGeneralChangeName));
									ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralChangedSecurityWarning));
									ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
									{
								    	public void onClick(DialogInterface dialog, int which) 
								    	{
								    		dialog.dismiss();
								    		// That password box finishes through
								    		// displayPasswordChangedBox or changeSSIDWithPassword,
								    		// not through this preference.
								    		displayWifiPasswordBox((String)newValue, true, true);
								    	}
									});
									try
									{
										ad.show();
									}
									catch (WindowManager.BadTokenException ex)
									{
										Log.e("AlraRel", "DeviceGeneralSettingsActivity::updateName() - Bad window handle showing dialog -->" + ex);
									}
								}
							}
							else
								changeSSID(pref, (String)newValue);
							
							// Set to true even when only the warning was shown and nothing has
							// been sent to the device yet.
							retVal = true;
						}
					}
					
					return retVal;
				}
			});
		}
		else
			Log.e("AlraRel", "DeviceGeneralSettingsActivity::updateName() - Can't find namePref"); 
	}
	
	//---------------------------------------------------------------------------
	private void changeSSID(final EditTextPreference pref, final String newValue)
	{
		// Same flow as changeSSIDWithPreference, but the SSID is changed without a password and
		// nothing is stored on success.
		final Device device = WearableSDK.getInstance().getCurrentDevice();
		showSavingSettingsDialog();

		if (!device.getDeviceSettings().getSSID().equals(newValue))
		{
			device.setSettingsAutoRestart(false);				
		}
		else
		{
			// Not on the home network, so tell the connectivity helper to expect the
			// access point network to go down.
			if (!device.isConnectedViaHomeNetwork())
				_connectivity.expectNetworkToDie();
		}
		
		// Callbacks hop to the UI thread; Retry on failure re-enters this method with the same
		// preference and name.
		device.changeSSID(newValue, new ISSIDChangedHandler()
		{
			public void SSIDChanged(final Device device, String ssid, final boolean restart)
			{
				runOnUiThread(new Runnable() { public void run()
				{
					device.setSettingsAutoRestart(true);					
					pref.setSummary(_settings.getSSID());
					doSettingsSavedSuccess(restart, true);
				}});
			}
			
			public void SSIDChangeError(final Device device, ISSIDChangedHandler.SSIDChangedErrors error)
			{
				runOnUiThread(new Runnable() { public void run()
				{
					device.setSettingsAutoRestart(true);					
					hideSavingSettingsDialog();
					
					AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
					ad.setCancelable(false);
					ad.setCanceledOnTouchOutside(false);
					ad.setIcon(android.R.drawable.ic_dialog_alert);
					ad.setTitle(getResources().getString(R.string.settingsSave));
					ad.setMessage(getResources().getString(R.string.settingsSaveError));
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    		dialog.dismiss();
				    	
				    		changeSSID(pref, newValue);
				    	}
					});
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    	}
					});
					try
					{
						ad.show();
					}
					catch (WindowManager.BadTokenException ex)
					{
						Log.e("AlraRel", "DeviceGeneralSettingsActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
					}
				}});
			}
		});
	}
	
	//---------------------------------------------------------------------------
	@SuppressLint("NewApi")
	private void updateSecurity()
	{
		// The two branches differ only in the preference class: from LOLLIPOP on, the platform
		// SwitchPreference is used, and before that the app's own com.AlraRel.ui.SwitchPreference;
		// the cast must match what findPreference returns for securePref.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			SwitchPreference pref = (SwitchPreference)findPreference("securePref");
			if (pref != null)
			{
				SecurityModel security = _settings.getSecurity();
				// The switch is on whenever the WiFi security model is anything other than
				// WFS_None.
				pref.setChecked(security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_None ? false : true);
				
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						final Device device = WearableSDK.getInstance().getCurrentDevice();
						
						// Turning on opens the password box for the current SSID with no
						// changed-password check and no prefill; turning off runs disableSecurity.
						// The switch moves at once because true is returned, and cancelling the
						// password box re-runs updateSecurity to reset it.
						boolean enable = ((Boolean)newValue).booleanValue();
						
						if (enable)
						{
							// If security is being turned on, then show the WiFi password display dialog
							displayWifiPasswordBox(device.getDeviceSettings().getSSID(), false, false);
						}
						else
							disableSecurity();

						return true;
					}
				});
			}
			else
				Log.e("AlraRel", "DeviceGeneralSettingsActivity::updateSecurity() - Can't find securePref"); 
		}
		else
		{
			// Same binding as the LOLLIPOP branch, using the app's own switch preference class.
			com.AlraRel.ui.SwitchPreference pref = (com.AlraRel.ui.SwitchPreference)findPreference("securePref");
			if (pref != null)
			{
				SecurityModel security = _settings.getSecurity();
				pref.setChecked(security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_None ? false : true);
				
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						final Device device = WearableSDK.getInstance().getCurrentDevice();
						
						boolean enable = ((Boolean)newValue).booleanValue();
						
						if (enable)
						{
							// If security is being turned on, then show the WiFi password display dialog
							displayWifiPasswordBox(device.getDeviceSettings().getSSID(), false, false);
						}
						else
							disableSecurity();

						return true;
					}
				});
			}
			else
				Log.e("AlraRel", "DeviceGeneralSettingsActivity::updateSecurity() - Can't find securePref"); 
		}
	}
	
	//---------------------------------------------------------------------------
	private void disableSecurity()
	{
		// Two-step chain: WiFi security is disabled first, then home network security too if the
		// device's features report security support.
		final Device device = WearableSDK.getInstance().getCurrentDevice();
		showSavingSettingsDialog();
		
		// Unlike the SSID methods, the network drop is expected whenever the phone is not on the
		// home network, with no SSID comparison.
		if (!device.isConnectedViaHomeNetwork())
			_connectivity.expectNetworkToDie();
		
		// Disable WiFi security first
		device.disableWiFiSecurity(new ISecurityChangedHandler()
		{
			public void securityChanged(final Device device, final boolean wiFiRestart)
			{
				// Example of the combined flag: wiFiRestart false and homeNetworkRestart true give
				// doSettingsSavedSuccess a restart of true.
				if (_settings.getFeatures().hasSecurity())
				{
					// Disable home network security as well
					device.disableHomeNetworkSecurity(new ISecurityChangedHandler()
					{
						public void securityChanged(Device device, final boolean homeNetworkRestart)
						{
							runOnUiThread(new Runnable() { public void run()
							{
								// The screen is rebuilt before the message so the switch and the
								// password entry follow the security state the device now reports.
								refreshSettings();
								doSettingsSavedSuccess(wiFiRestart || homeNetworkRestart, false);
							}});
						}
							
						public void securityChangeError(final Device device, ISecurityChangedHandler.SecurityChangedErrors error)
						{
							runOnUiThread(new Runnable() { public void run()
							{
								hideSavingSettingsDialog();
								
								AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
								ad.setCancelable(false);
								ad.setCanceledOnTouchOutside(false);
								ad.setIcon(android.R.drawable.ic_dialog_alert);
								ad.setTitle(getResources().getString(R.string.settingsSave));
								ad.setMessage(getResources().getString(R.string.settingsSaveError));
								ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
								{
							    	public void onClick(DialogInterface dialog, int which) 
							    	{
							    		dialog.dismiss();
							    	
							    		// Retry starts again from the WiFi step, even though that
							    		// step already succeeded.
							    		disableSecurity();
							    	}
								});
								ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
								{
							    	public void onClick(DialogInterface dialog, int which) 
							    	{
							    	}
								});
								
								try
								{
									ad.show();
								}
								catch (WindowManager.BadTokenException ex)
								{
									Log.e("AlraRel", "DeviceGeneralSettingsActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
								}
							}});

						}
					});
				}
				else
				{
					// Devices without security support finish after the WiFi step, with only its
					// restart flag.
					runOnUiThread(new Runnable() { public void run()
					{
						refreshSettings();
						doSettingsSavedSuccess(wiFiRestart, false);	
					}});
				}
			}
			
			public void securityChangeError(final Device device, ISecurityChangedHandler.SecurityChangedErrors error)
			{
				runOnUiThread(new Runnable() { public void run()
				{
					hideSavingSettingsDialog();
					
					AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
					ad.setCancelable(false);
					ad.setCanceledOnTouchOutside(false);
					ad.setIcon(android.R.drawable.ic_dialog_alert);
					ad.setTitle(getResources().getString(R.string.settingsSave));
					ad.setMessage(getResources().getString(R.string.settingsSaveError));
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    		dialog.dismiss();
				    	
				    		disableSecurity();
				    	}
					});
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    	}
					});
					
					try
					{
						ad.show();
					}
					catch (WindowManager.BadTokenException ex)
					{
						Log.e("AlraRel", "DeviceGeneralSettingsActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
					}
				}});
			}
		});
	}
	
	//---------------------------------------------------------------------------
	private void updateChangePassword()
	{
		// passwordPref is removed when there is no WiFi security; otherwise a click opens the
		// password box for the current SSID without validation or prefill.
		Preference pref = findPreference("passwordPref");
		if (pref != null)
		{
			if (_settings.getSecurity().getWiFiSecurityModel() == WiFiSecurityModel.WFS_None)
			{
				// Remove the password change preference if they don't have security
				PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen");
				// Removal uses the root screen keyed prefScreen; refreshSettings re-inflates the
				// XML to bring the entry back later.
				ps.removePreference(pref);
			}
			else
			{
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(Preference pref)
					{
						Device device = WearableSDK.getInstance().getCurrentDevice();
						displayWifiPasswordBox(device.getDeviceSettings().getSSID(), false, false);
						return true;
					}
				});
			}
		}
		else
			Log.e("AlraRel", "DeviceGeneralSettingsActivity::updateChangePassword() - Can't find passwordPref"); 
	}

	//---------------------------------------------------------------------------
	private void updateTimeout()
	{
		ListPreference pref = (ListPreference)findPreference("timerPref");
		if (pref != null)
		{
			// A timeout of -1 removes the whole timerGroup category. Only 0, 15, 30 and 60 get a
			// summary string; other values keep whatever summary the XML gave. Example: 30 sets
			// settingsTimeout30 and the value "30".
			int timeout = _settings.getTimeout();
			if (timeout != -1)
			{
				switch (timeout)
				{
					case 0:
					{
						pref.setSummary(R.string.settingsTimeout0);
						break;
					}
					case 15:
					{
						pref.setSummary(R.string.settingsTimeout15);
						break;
					}
					case 30:
					{
						pref.setSummary(R.string.settingsTimeout30);
						break;
					}
					case 60:
					{
						pref.setSummary(R.string.settingsTimeout60);
						break;
					}
					default:
						break;
				}
				
				// ListPreference stores strings, so the number is written as text here and parsed
				// back in the listener. Example: choosing "15" sends 15 to the device.
				pref.setValue(Integer.valueOf(timeout).toString());
				pref.setDefaultValue(Integer.valueOf(timeout).toString());
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{					
						int iTimeout = Integer.parseInt((String)newValue);

						changePowerSaveTimeout(pref, iTimeout);
				
						// Returning true shows the new choice at once, before the device confirms
						// it.
						return true;
					}
				});
			}
			else
			{
				PreferenceCategory cat = (PreferenceCategory)findPreference("timerGroup");
				if (cat != null)
				{
					PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen");
					ps.removePreference(cat);
				}
			}
		}
		else
			Log.e("AlraRel", "DeviceGeneralSettingsActivity::updateTimeout() - Can't find timerPref"); 
	}

	//---------------------------------------------------------------------------
	private void changePowerSaveTimeout(final ListPreference pref, final int timeout)
	{
		// The progress dialog is shown before the request, and every outcome either hides it
		// through doSettingsSavedSuccess or in the error path.
		showSavingSettingsDialog();
		
		Device device = WearableSDK.getInstance().getCurrentDevice();
		device.changePowerSaveTimeout(timeout, new IPowerSaveTimerChangedHandler()
		{
			public void powerSaveTimerChanged(Device device, final int timeout)
			{
				runOnUiThread(new Runnable() { public void run()
				{
					// The summary follows the timeout the device reports back, not the one
					// requested.
					switch (timeout)
					{
						case 0:
						{
							pref.setSummary(R.string.settingsTimeout0);
							break;
						}
						case 15:
						{
							pref.setSummary(R.string.settingsTimeout15);
							break;
						}
						case 30:
						{
							pref.setSummary(R.string.settingsTimeout30);
							break;
						}
						case 60:
						{
							pref.setSummary(R.string.settingsTimeout60);
							break;
						}
						default:
							break;
					}
					// Always reported as saved without a restart, so the
					// settingsSaveCompleteNoRestart message is shown.
					doSettingsSavedSuccess(false, false);
				}});
			}

			public void powerSaveTimerChangeError(Device device, IPowerSaveTimerChangedHandler.PowerSaveTimerChangedErrors error)
			{
				runOnUiThread(new Runnable() { public void run()
				{
					hideSavingSettingsDialog();
					
					AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
					ad.setCancelable(false);
					ad.setCanceledOnTouchOutside(false);
					ad.setIcon(android.R.drawable.ic_dialog_alert);
					ad.setTitle(getResources().getString(R.string.settingsSave));
					ad.setMessage(getResources().getString(R.string.settingsSaveError));
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    		dialog.dismiss();
				    	
				    		// Retry sends the originally requested timeout, since this error
				    		// callback gets no timeout of its own.
				    		changePowerSaveTimeout(pref, timeout);
				    	}
					});
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    	}
					});
					
					try
					{
						ad.show();
					}
					catch (WindowManager.BadTokenException ex)
					{
						Log.e("AlraRel", "DeviceGeneralSettingsActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
					}
				}});
			}
		});
	}
	
	//---------------------------------------------------------------------------
	private void displayWifiPasswordBox(final String ssid, final boolean validate, final boolean showOldPassword)
	{
		// Builds the password prompt from wifi_password_alert; the save-password checkbox is
		// hidden, and the show-password checkbox switches the field between plain and masked text.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		LayoutInflater factory = LayoutInflater.from(this);
		
		int layout;
		
		layout = R.layout.wifi_password_alert;
		final View passwordLayout = factory.inflate(layout, null);
		
		final CheckBox showPasswordBox = (CheckBox)passwordLayout.findViewById(R.id.showPassword);
		final EditText input = (EditText) passwordLayout.findViewById(R.id.passwordField);
		final CheckBox savePasswordBox = (CheckBox)passwordLayout.findViewById(R.id.savePassword);
		savePasswordBox.setVisibility(View.GONE);
		
		alert.setView(passwordLayout);
		
		showPasswordBox.setText(R.string.showPassword);
		
		alert.setTitle(R.string.deviceSettingsGeneralPasswordTitle);
		// The message shows the SSID from _settings in parentheses, not the ssid argument.
		// Example: argument "B" while the device is still "A" shows "(A)".
		alert.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordMessage) + " (" + _settings.getSSID() + ")");

		input.setHint(R.string.password);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// With showOldPassword the field is prefilled from getCurrentPassword; otherwise it starts
		// empty.
		String oldPassword = "";
		if (showOldPassword)
			oldPassword = getCurrentPassword();
		input.setText(oldPassword);		
		
		alert.setCancelable(false);

		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton checkbox, boolean checked) 
			{
				if (checked)
					input.setInputType(InputType.TYPE_CLASS_TEXT);
				else
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});	

		alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				String value = input.getText().toString();

				WiFiSecurityModel securityModel;
				
				// The device's version code picks the model: below BUILD_SUPPORTS_WPA2 the
				// password is checked as WEP, otherwise as WPA2, and the error text follows the
				// same choice.
				if (_settings.getVersionCode() < AlraRelConstants.BUILD_SUPPORTS_WPA2)
					securityModel = WiFiSecurityModel.WFS_WEP;
				else
					securityModel = WiFiSecurityModel.WFS_WPA2;
				
				// An invalid password shows an alert whose OK reopens this box with the same
				// arguments; the typed text is not carried over.
				if (!SecurityModel.validateWiFiSecurity(securityModel, value))
				{
					AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
					ad.setCancelable(false);
					ad.setCanceledOnTouchOutside(false);
					ad.setIcon(android.R.drawable.ic_dialog_alert);
					ad.setTitle(getResources().getString(R.string.deviceSettingsGeneralPasswordTitle));
					
					if (securityModel == WiFiSecurityModel.WFS_WEP)
						ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordBadMessageWEP));
					else
						ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordBadMessageWPA));
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    		dialog.dismiss();
				    		
				    		displayWifiPasswordBox(ssid, validate, showOldPassword);
				    	}
					});
					
					try
					{
						ad.show();
					}
					catch (WindowManager.BadTokenException ex)
					{
						Log.e("AlraRel", "DeviceGeneralSettingsActivity::displayWifiPasswordBox() - Bad window handle showing dialog -->" + ex);
					}
				}
				else
				{
					// A valid password goes to the changed-password confirmation only when
					// validate is set and hasPasswordChanged says it no longer matches; otherwise
					// it is applied directly.
					dialog.dismiss();
				
					if (validate && hasPasswordChanged(value))
						displayPasswordChangedBox(ssid, value);
					else
						changeSSIDWithPassword(ssid, value);
				}
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Cancelling re-runs updateName() and updateSecurity() so the name summary, the
				// security switch and their listeners reflect the device again.
				dialog.dismiss();
				updateName();
				updateSecurity();
			}
		});

		// show returns the dialog, and the touch-outside flag can only be set on the dialog
		// itself, so both flags are set after showing.
		AlertDialog ad = alert.show();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);		
	}

	//---------------------------------------------------------------------------
	private void displayPasswordChangedBox(final String ssid, final String password)
	{
		// Asks the user to confirm a password that differs from the current one: the positive
		// button reopens the prompt with the old password filled in, and the negative button
		// applies the new password.
		AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setTitle(getResources().getString(R.string.deviceSettingsGeneralPasswordCheckTitle));
		ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordCheckMessage));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.deviceSettingsGeneralPasswordCheckReEnterButton), new DialogInterface.OnClickListener() 
		{
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		dialog.dismiss();
	    		displayWifiPasswordBox(ssid, true, true);
	    	}
		});
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.deviceSettingsGeneralPasswordCheckChangeButton), new DialogInterface.OnClickListener() 
		{
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		dialog.dismiss();
	    		changeSSIDWithPassword(ssid, password);
	    	}
		});
		
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceGeneralSettingsActivity::displayPasswordChangedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	//---------------------------------------------------------------------------
	private void changeSSIDWithPassword(final String ssid, final String password)
	{
		// Enables all security with the password first, then changes the SSID if the device's SSID
		// still differs from the requested one. Example: current "A", requested "A" runs only the
		// security step; requested "B" runs both.
		showSavingSettingsDialog();

		final Device device = WearableSDK.getInstance().getCurrentDevice();
		// Auto restart is turned off only when the SSIDs differ, and is turned back on before the
		// SSID call or in the error paths.
		if (!device.getDeviceSettings().getSSID().equals(ssid))
		{
			device.setSettingsAutoRestart(false);			
		}
		else
		{
			// Not on the home network, so tell the connectivity helper to expect the
			// access point network to go down.
			if (!device.isConnectedViaHomeNetwork())
				_connectivity.expectNetworkToDie();
		}
		
		device.enableAllSecurity(password, new ISecurityChangedHandler()
		{
			public void securityChanged(final Device device, boolean wiFiRestart)
			{
				// If the SSID is unchanged, only the security had to be changed.
				if (device.getDeviceSettings().getSSID().equals(ssid))
				{
					runOnUiThread(new Runnable() { public void run()
					{
						refreshSettings();
						doSettingsSavedSuccess(wiFiRestart, false);
					}});
				}
				else
				{
					device.setSettingsAutoRestart(true);
					device.changeSSID(ssid, password, new ISSIDChangedHandler()
					{
						public void SSIDChanged(final Device device, String ssid, final boolean restart)
						{
							runOnUiThread(new Runnable() { public void run()
							{
								refreshSettings();
								doSettingsSavedSuccess(restart, true);
							}});
						}
						
						// Auto restart is reset on the callback's own thread before the alert is
						// posted to the UI thread.
						public void SSIDChangeError(final Device device, ISSIDChangedHandler.SSIDChangedErrors error)
						{
							device.setSettingsAutoRestart(true);
							runOnUiThread(new Runnable() { public void run()
							{
								hideSavingSettingsDialog();
								
								AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
								ad.setCancelable(false);
								ad.setCanceledOnTouchOutside(false);
								ad.setIcon(android.R.drawable.ic_dialog_alert);
								ad.setTitle(getResources().getString(R.string.settingsSave));
								ad.setMessage(getResources().getString(R.string.settingsSaveError));
								ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
								{
							    	public void onClick(DialogInterface dialog, int which) 
							    	{
							    		dialog.dismiss();
							    	
							    		// Retry re-runs the whole chain, including the security
							    		// step that already succeeded.
							    		changeSSIDWithPassword(ssid, password);
							    	}
								});
								ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
								{
							    	public void onClick(DialogInterface dialog, int which) 
							    	{
							    	}
								});
								
								try
								{
									ad.show();
								}
								catch (WindowManager.BadTokenException ex)
								{
									Log.e("AlraRel", "DeviceGeneralSettingsActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
								}
							}});
						}
					});
				}
			}
			
			// A failure in the security step turns auto restart back on and offers Retry of the
			// whole chain; Cancel re-runs updateName and updateSecurity so the name and switch
			// show the device's real state again.
			public void securityChangeError(final Device device, ISecurityChangedHandler.SecurityChangedErrors error)
			{
				device.setSettingsAutoRestart(true);
				runOnUiThread(new Runnable() { public void run()
				{
					hideSavingSettingsDialog();
					
					AlertDialog ad = new AlertDialog.Builder(DeviceGeneralSettingsActivity.this).create();
					ad.setCancelable(false);
					ad.setCanceledOnTouchOutside(false);
					ad.setIcon(android.R.drawable.ic_dialog_alert);
					ad.setTitle(getResources().getString(R.string.settingsSave));
					ad.setMessage(getResources().getString(R.string.settingsSaveError));
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    		dialog.dismiss();
				    	
				    		changeSSIDWithPassword(ssid, password);
				    	}
					});
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{
				    	public void onClick(DialogInterface dialog, int which) 
				    	{
				    		updateName();
				    		updateSecurity();
				    	}
					});
					
					try
					{
						ad.show();
					}
					catch (WindowManager.BadTokenException ex)
					{
						Log.e("AlraRel", "DeviceGeneralSettingsActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
					}
				}});
			}
		});		
	}
	
	//---------------------------------------------------------------------------
	private String getCurrentPassword()
	{
		// The stored WiFi password by MAC address is tried first, and only when WiFi security is
		// on; otherwise, if the device supports security and home network security is SLS_All, the
		// "owner" side-link password is used. The result is null when neither applies.
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		String password = null;
		
		SecurityModel security = _settings.getSecurity();
		
		if (security.getWiFiSecurityModel() != WiFiSecurityModel.WFS_None)
		{
			// First try and grab the password we have stored.
			password = app.getClientSettings().getWifiPassword(_settings.getMACAddress());
		}
	
		// If there's no password and the device supports security, try and find a password on the home network.
		if (password == null && _settings.getFeatures().hasSecurity())
		{
			HomeNetworkSecurityModel homeSecurity = security.getHomeNetworkSecuritySettings();
			if (homeSecurity == HomeNetworkSecurityModel.SLS_All)
				password = app.getClientSettings().getSideLinkPassword(_settings.getSSID(), _settings.getMACAddress(), "owner");
		}
			 
		return password;
	}
	
	//---------------------------------------------------------------------------
	private boolean hasPasswordChanged(String password)
	{
		// True when validateWPAPassword rejects the password for the current SSID;
		// displayWifiPasswordBox uses it only when validate is set.
		SecurityModel security = _settings.getSecurity();
		return !security.validateWPAPassword(password, _settings.getSSID());
	}

	//---------------------------------------------------------------------------
	private void showMessageBox(int icon, int title, int message, DialogInterface.OnClickListener listener)
	{
		// A non-cancelable alert with a single OK button; a null listener just dismisses it, while
		// a supplied listener must dismiss the dialog itself.
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(icon);
		ad.setTitle(getResources().getString(title));
		ad.setMessage(getResources().getString(message));
		if (listener == null)
		{
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
			{
		    	public void onClick(DialogInterface dialog, int which) 
		    	{
		    		dialog.dismiss();
		    	}
			});
		}
		else
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), listener);
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceGeneralSettingsActivity::showMessageBox() - Bad window handle showing dialog -->" + ex);
		}
	}
    
	//---------------------------------------------------------------------------
	private void doSettingsSavedSuccess(final boolean restart, final boolean wifi)
	{
		// Message choice: wifi and restart give settingsSaveWiFiUpdate, restart alone gives
		// settingsSaveComplete, and anything else gives settingsSaveCompleteNoRestart. Example:
		// disableSecurity with a restart passes wifi=false and gets settingsSaveComplete.
		hideSavingSettingsDialog();
		
		int message;
		if (wifi && restart)
			message = R.string.settingsSaveWiFiUpdate;
		else if (restart)
			message = R.string.settingsSaveComplete;
		else
			message = R.string.settingsSaveCompleteNoRestart;
		
		showMessageBox(android.R.drawable.ic_dialog_info, R.string.settingsSave, message, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
	    		dialog.dismiss();
	    		
				IAlraRelApplication app = (IAlraRelApplication)getApplication();

	    		// The WiFi settings changed, so clear the WiFi password stored for this device.
	    		if (wifi && restart)
	    		{
	    			Device device;
	    			IClientSettingsManager clientSettings = app.getClientSettings();
	    			// The stored password is cleared only after OK is tapped, and each link from
	    			// client settings to device, settings manager and MAC address is null-checked
	    			// before use.
	    			if (clientSettings != null)
	    			{
		    			if ((device = WearableSDK.getInstance().getCurrentDevice()) != null)
		    			{
		    				ISettingsManager settings = device.getDeviceSettings();
		    				if (settings != null)
		    				{
		    					String macAddr = settings.getMACAddress(); 
		    					if (macAddr != null)
		    						clientSettings.setWifiPassword(macAddr, null);
		    				}
		    			}
	    			}
	    		}
	    		
	    		if (restart)
	    		{
	    		}
			}
		});
	}

}
