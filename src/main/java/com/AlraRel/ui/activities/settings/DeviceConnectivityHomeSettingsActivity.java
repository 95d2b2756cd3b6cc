/*
 * Settings screen for the wearable's home network: it shows the device's home-network status,
 * toggles home-network security, adds a network picked in another screen to the device's preferred
 * list and deletes listed networks. Each resume calls resumeCore, which refetches device settings
 * from the WearableSDK singleton, turns on home-network mode if it is off, and rebuilds every
 * preference from those settings. Device requests answer through handler callbacks, which post to
 * the UI thread before touching dialogs or preferences. Successful adds and removes call
 * reloadPreferences, which re-runs resumeCore. The fields _network and _password carry the picked
 * network and its password across the chain of dialogs that ends in doSaveNetwork.
 */
package com.AlraRel.ui.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.IClientSettingsManager;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.AlraRel.ui.activities.NetworkPickerActivity;
import com.AlraRel.ui.activities.help.HelpWirelessHomeSetupActivity;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.data.HomeNetworkSecurityModel;
import com.lorberia.sdk.data.HomeNetworkStatus;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IHomeNetworkAddHandler;
import com.lorberia.sdk.settings.IHomeNetworkChangedHandler;
import com.lorberia.sdk.settings.IHomeNetworkConnectHandler;
import com.lorberia.sdk.settings.IHomeNetworkListHandler;
import com.lorberia.sdk.settings.IHomeNetworkRemoveHandler;
import com.lorberia.sdk.settings.ISecurityChangedHandler;

import java.util.List;

/**
 * The deprecation warning is suppressed because the whole screen is built on PreferenceActivity's
 * resource-based preference APIs, which the platform marks deprecated.
 */
@SuppressWarnings("deprecation")
public class DeviceConnectivityHomeSettingsActivity extends PreferenceActivity implements IConnectivityHandler
{
	/**
	 * Number of preference slots, keyed preferred0Pref to preferred19Pref, that the
	 * preferred-network list is drawn into; networks past index 19 in the device's list get no
	 * row.
	 */
	private static final int MAX_PREFERRED_NETWORKS = 20;

	/**
	 * Device settings, refetched by each resumeCore; the update methods all read it, so they must
	 * run after resumeCore has set it.
	 */
	private ISettingsManager _settings = null;
	/**
	 * Created in onCreate and paused or resumed with the activity, and also around home-network
	 * changes that drop the current link.
	 */
	private ConnectivityHelper _connectivity = null;
	/**
	 * Network chosen in the picker, built in onActivityResult and read by the password dialogs;
	 * each result dialog clears it to null when dismissed.
	 */
	private HomeNetworkInfo _network = null;
	/**
	 * Recomputed by updateConnectionFlag each time the preferred list is drawn; true when any
	 * listed network reports itself connected, so saveNetwork asks before switching.
	 */
	private boolean _needsConnectionLostWarning = false;
	/**
	 * Non-null only while the connecting spinner is up; the null check in showConnectingBox keeps
	 * a second call from stacking another spinner.
	 */
	private ProgressDialog _connectingBox = null;
	/**
	 * Password for _network, taken from the picker result or typed into getPassword, and passed to
	 * addHomeNetwork; it stays null for open networks when the picker sent none.
	 */
	private String _password = null;
	/**
	 * Spinner shown while a security change is pending on the device; both security callbacks hide
	 * it.
	 */
	private ProgressDialog _savingSettingsBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Loads the preference tree whose keys (mainGroup, securePref, statusPref,
		// preferredCategory and others) the update methods look up. It is loaded only here, so a
		// preference removed later is not restored by later resumes.
		addPreferencesFromResource(R.xml.device_connectivity_home_settings);

		// Register this activity with the application object so that other classes can send messages to the UI
		IAlraRelApplication app = (IAlraRelApplication) getApplication();
		app.setCurrentActivity(this);

		// This activity implements IConnectivityHandler, so it is handed to the helper both as the
		// screen and as the receiver of the interface's callbacks, resumeCore among them.
		_connectivity = new ConnectivityHelper((IAlraRelApplication) getApplication(), this, this);
	}

	@Override
	public void onStop()
	{
		// Clear the activity from the application object so that other classes cannot send messages
		IAlraRelApplication app = (IAlraRelApplication) getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);

		// Only asks the runtime for a collection as the screen leaves view; the runtime may ignore
		// the request.
		System.gc();
		super.onStop();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();

		// Register this activity with the application object so that other classes can send messages to the UI
		IAlraRelApplication app = (IAlraRelApplication) getApplication();
		// onCreate does not run again on a restart, so the registration cleared in onStop is
		// restored here.
		app.setCurrentActivity(this);
	}

	@Override
	protected void onPause()
	{
		// The helper is paused before the platform pause so no connectivity callback reaches a
		// screen that is going into the background.
		if (_connectivity != null)
			_connectivity.onPause();

		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The helper resumes before resumeCore so the connection is live when the settings are
		// read. Android delivers onActivityResult before onResume, so after the picker returns,
		// its dialogs are already up when this refresh runs.
		if (_connectivity != null)
			_connectivity.onResume();

		resumeCore(false);
	}

	/**
	 * This hook and the four after it have empty bodies, so these connectivity and card events
	 * leave the screen as it is.
	 */
	@Override
	public void disconnected()
	{
		// Hook to disable UI elements when the connectivity proxy disconnects
	}

	@Override
	public void enteredUSBMode()
	{
		// Hook to disable UI elements when the connectivity proxy is connected to a USB host
	}

	@Override
	public void exitUSBMode()
	{
		// Hook to enable UI elements when the connectivity proxy is no longer connected to a USB host
	}

	@Override
	public void cardInserted()
	{
		// Hook to enable UI elements when a card is inserted into the wearable
	}

	@Override
	public void cardRemoved()
	{
		// Hook to disable UI elements when a card is removed from the wearable
	}

	@Override
	public void resumeCore(boolean isReconnect)
	{
		// Settings are refetched on every call, so values the device changed since the last resume
		// are picked up. Both calls below read this field, so it must be assigned first.
		_settings = WearableSDK.getInstance().getCurrentDevice().getDeviceSettings();
		// Runs before updateCore so home-network mode is already requested when the rows,
		// including the enabled state of the preferred-network rows, are drawn.
		enableSideLinkIfNeeded();
		updateCore();
	}

	private void hideSavingSettingsDialog()
	{
		if (_savingSettingsBox != null)
		{
			// dismiss throws IllegalArgumentException when the dialog's window is no longer
			// attached, for example after the activity has gone; the error is logged and the field
			// is still cleared.
			try
			{
				_savingSettingsBox.dismiss();
			}
			catch (IllegalArgumentException iae)
			{
				Log.e("AlraRel",
						"DeviceConnectivityHomeSettingsActivity::hideSavingSettingsDialog() - Exception closing loading update progress box: "
								+ iae.toString());
			}

			// Clearing the field lets the next showSavingSettingsDialog create a fresh spinner.
			_savingSettingsBox = null;
		}
	}

	private void showSavingSettingsDialog()
	{
		// Repeated calls while a save is pending reuse the spinner on screen instead of opening a
		// second one.
		if (_savingSettingsBox == null)
		{
			try
			{
				// If show throws, the assignment never happens and the field stays null, so a
				// later call tries again.
				_savingSettingsBox = ProgressDialog.show(this, getResources().getString(R.string.pleaseWait), getResources().getString(R.string.settingsSaving), true);
				// The spinner cannot be dismissed by the user; only the success or error callback
				// removes it through hideSavingSettingsDialog.
				_savingSettingsBox.setCancelable(false);
				_savingSettingsBox.setCanceledOnTouchOutside(false);
			}
			catch (WindowManager.BadTokenException ex)
			{
				Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showSavingSettingsDialog() - Bad window handle showing dialog -->" + ex);
			}
		}
	}

	private void enableSideLinkIfNeeded()
	{
		// Runs only while the device reports home-network mode off; once on, resumes skip this
		// block.
		if (_settings.getHomeNetworkMode() == false)
		{
			// Enabling the mode changes the device's network link, so the helper is paused first
			// to keep it from treating the change as an ordinary disconnect.
			_connectivity.onPause();

			Device device = WearableSDK.getInstance().getCurrentDevice();
			device.enableHomeNetworkMode(new IHomeNetworkChangedHandler()
			{
				@Override
				public void homeNetworkChanged(Device device, boolean restart)
				{
					// This should fire a connectionLost
					_connectivity.expectNetworkToDie();

					// Re-init the connectivity proxy and resume
					_connectivity.reInit();
					_connectivity.onResume();
				}

				@Override
				public void homeNetworkChangeError(Device device, HomeNetworkChangedErrors error)
				{
					// Do nothing
				}
			});
		}
	}

	private void updateCore()
	{
		// Sections are rebuilt in this order on every resume; updatePreferredNetworks only sends a
		// request, and its rows appear later when the device answers.
		updateHeader();
		updateHelp();
		updateSecurity();
		updateSecurityMessage();
		updateStatus();
		updateNetwork();
		updatePreferredNetworks();
		updateMessage();
	}

	public void updateHeader()
	{
		// The main group's title shows the device SSID.
		PreferenceCategory cat = (PreferenceCategory) findPreference("mainGroup");

		if (cat != null)
			cat.setTitle(_settings.getSSID());
		else
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::updateHeader() - Can't find mainGroup");
	}

	private void updateHelp()
	{
		Preference pref = findPreference("helpPref");

		if (pref != null)
		{
			// The listener is attached again on each resume, replacing the one set before.
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					switchToHomeNetworkHelp();

					return true;
				}
			});
			pref.setSelectable(true);
		}
		else
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::updateHelp() - Can't find helpPref");
	}

	private void switchToHomeNetworkHelp()
	{
		Log.d("AlraRel", "DeviceConnectivityHomeSettingsActivity::switchToHomeNetworkHelp() - Switching to home network help view.");

		Intent intent = new Intent();
		intent.setClass(this, HelpWirelessHomeSetupActivity.class);
		// Request code 0 is not handled in onActivityResult, which only reacts to code 1, so
		// returning from help just triggers the normal onResume refresh.
		startActivityForResult(intent, 0);
	}

	/**
	 * Turns on home-network security on the device with the given password; the spinner stays up
	 * until one of the two callbacks runs.
	 */
	private void saveWithPassword(final String password)
	{
		showSavingSettingsDialog();

		Device device = WearableSDK.getInstance().getCurrentDevice();

		// When the phone is not on the home network, the security change drops its current link to
		// the device, so the helper is told to treat that loss as expected.
		if (device.isConnectedViaHomeNetwork() == false)
			_connectivity.expectNetworkToDie();

		device.enableHomeNetworkSecurity(password, new ISecurityChangedHandler()
		{
			@Override
			public void securityChanged(Device device, final boolean restart)
			{
				// Callbacks from the device are posted to the UI thread because dialogs and
				// preferences may only be touched there.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The second argument is false, so the message depends only on whether the
						// device reports a restart.
						doSettingsSavedSuccess(restart, false);
					}
				});
			}

			@Override
			public void securityChangeError(Device device, SecurityChangedErrors error)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						hideSavingSettingsDialog();
						AlertDialog ad = new AlertDialog.Builder(DeviceConnectivityHomeSettingsActivity.this).create();
						ad.setCancelable(false);
						ad.setCanceledOnTouchOutside(false);
						ad.setIcon(android.R.drawable.ic_dialog_alert);
						ad.setTitle(getResources().getString(R.string.settingsSave));
						ad.setMessage(getResources().getString(R.string.settingsSaveError));
						ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Retry reruns the whole save with the same password captured from
								// the first call, showing the spinner again.
								saveWithPassword(password);
							}
						});
						ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Re-reads the switch from device settings so it again shows
								// security as off after the user gives up turning it on.
								updateSecurity();
							}
						});

						try
						{
							ad.show();
						}
						catch (WindowManager.BadTokenException ex)
						{
							Log.e("AlraRel", "AlraRelPickerActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
						}
					}
				});
			}
		});
	}

	/**
	 * Turns off home-network security, with the same spinner, expected-loss handling and retry
	 * dialog as saveWithPassword.
	 */
	private void disableSecurity()
	{
		showSavingSettingsDialog();

		Device device = WearableSDK.getInstance().getCurrentDevice();

		if (device.isConnectedViaHomeNetwork() == false)
			_connectivity.expectNetworkToDie();

		device.disableHomeNetworkSecurity(new ISecurityChangedHandler()
		{
			@Override
			public void securityChanged(Device device, final boolean restart)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						doSettingsSavedSuccess(restart, false);

						// After success the switch is redrawn from the device settings so it
						// matches what the device now holds.
						updateSecurity();
					}
				});
			}

			@Override
			public void securityChangeError(Device device, SecurityChangedErrors error)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						hideSavingSettingsDialog();
						AlertDialog ad = new AlertDialog.Builder(DeviceConnectivityHomeSettingsActivity.this).create();
						ad.setCancelable(false);
						ad.setCanceledOnTouchOutside(false);
						ad.setIcon(android.R.drawable.ic_dialog_alert);
						ad.setTitle(getResources().getString(R.string.settingsSave));
						ad.setMessage(getResources().getString(R.string.settingsSaveError));
						ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Retry starts the disable request again from the beginning.
								disableSecurity();
							}
						});
						ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								updateSecurity();
							}
						});

						try
						{
							ad.show();
						}
						catch (WindowManager.BadTokenException ex)
						{
							Log.e("AlraRel", "AlraRelPickerActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex);
						}
					}
				});
			}
		});
	}

	private void updateSecurity()
	{
		// From API 21 the platform SwitchPreference is used; below that, the app's own
		// com.AlraRel.ui.SwitchPreference. The XML behind securePref must declare the class
		// matching the running API level, or the cast throws ClassCastException. Both branches
		// otherwise apply the same rules.
		if (Build.VERSION.SDK_INT >= 21)
		{
			final SwitchPreference pref = (SwitchPreference) findPreference("securePref");

			if (pref != null)
			{
				// Both branches use one rule: the switch stays only when the device reports a
				// security feature and its WiFi security model is not WFS_None; otherwise the
				// switch is removed from mainGroup.
				SecurityModel model = _settings.getSecurity();

				if (_settings.getFeatures().hasSecurity() && model.getWiFiSecurityModel() != WiFiSecurityModel.WFS_None)
				{
					// Checked only when the home-network security setting is SLS_All; any other
					// value shows the switch off.
					pref.setChecked(model.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All ? true : false);

					// setChecked runs before this listener is attached, and only user toggles go
					// through onPreferenceChange, so drawing the switch does not start a device
					// request.
					pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						@Override
						public boolean onPreferenceChange(Preference pref, Object newValue)
						{
							// The new value is checked already, so if it's true then this is an "on" event
							boolean isChecked = (Boolean) newValue;

							// Turning on uses a stored password when getCurrentPassword finds one
							// and otherwise asks the user; turning off goes straight to
							// disableSecurity.
							if (isChecked)
							{
								// Turn on side-link security
								String password = getCurrentPassword();

								// If we have a password then use it to turn on security, otherwise show the dialog...
								if (password != null)
									saveWithPassword(password);
								else
									displayWifiPasswordBox();
							}
							else
							{
								// Turn off side-link security
								disableSecurity();
							}

							// Returning true lets the switch show the new state at once while the
							// device request is still pending; the failure dialog's cancel button
							// redraws it from the device settings.
							return true;
						}
					});
				}
				else
				{
					PreferenceCategory cat = (PreferenceCategory) findPreference("mainGroup");

					if (cat != null)
						cat.removePreference(pref);
				}
			}
			else
				Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::updateSecurity() - Can't find securePref");
		}
		else
		{
			final com.AlraRel.ui.SwitchPreference pref = (com.AlraRel.ui.SwitchPreference) findPreference("securePref");

			if (pref != null)
			{
				// Same rule as the branch above, applied to the app's own switch class on older
				// API levels.
				SecurityModel model = _settings.getSecurity();

				if (_settings.getFeatures().hasSecurity() && model.getWiFiSecurityModel() != WiFiSecurityModel.WFS_None)
				{
					pref.setChecked(model.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All ? true : false);

					pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						@Override
						public boolean onPreferenceChange(Preference pref, Object newValue)
						{
							// The new value is checked already, so if it's true then this is an "on" event
							boolean isChecked = (Boolean) newValue;

							if (isChecked)
							{
								// Turn on side-link security
								String password = getCurrentPassword();

								// If we have a password then use it to turn on security, otherwise show the dialog...
								if (password != null)
									saveWithPassword(password);
								else
									displayWifiPasswordBox();
							}
							else
							{
								// Turn off side-link security
								disableSecurity();
							}

							// As in the other branch, the switch keeps the new state until a
							// failure path redraws it.
							return true;
						}
					});
				}
				else
				{
					PreferenceCategory cat = (PreferenceCategory) findPreference("mainGroup");

					if (cat != null)
						cat.removePreference(pref);
				}
			}
			else
				Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::updateSecurity() - Can't find securePref");
		}
	}

	/**
	 * Looks up a stored password for the current device, trying two sources in order and returning
	 * null when neither applies.
	 */
	private String getCurrentPassword()
	{
		String password = null;
		IAlraRelApplication app = (IAlraRelApplication) getApplication();
		SecurityModel model = _settings.getSecurity();

		// Check wi-fi password
		if (model.getWiFiSecurityModel() != WiFiSecurityModel.WFS_None)
			password = app.getClientSettings().getWifiPassword(_settings.getMACAddress());

		// Check side-link password
		if ((password == null) && _settings.getFeatures().hasSecurity() && (model.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All))
			password = app.getClientSettings().getSideLinkPassword(_settings.getSSID(), _settings.getMACAddress(), "owner");

		return password;
	}

	private void updateSecurityMessage()
	{
		Preference pref = findPreference("secureMessagePref");

		if (pref != null)
		{
			// The explanatory message is removed under the same condition that removes the
			// security switch, so it only appears alongside the switch.
			if (_settings.getFeatures().hasSecurity() == false || _settings.getSecurity().getWiFiSecurityModel() == WiFiSecurityModel.WFS_None)
			{
				PreferenceCategory cat = (PreferenceCategory) findPreference("mainGroup");
				cat.removePreference(pref);
			}
		}
		else
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::updateSecurityMessage() - Can't find secureMessagePref");
	}

	private void updateMessage()
	{
		Preference pref = findPreference("messagePref");

		if (pref != null)
		{
			Device device = WearableSDK.getInstance().getCurrentDevice();

			// The message row in the status category remains only while the phone reaches the
			// device over the home network.
			if (device.isConnectedViaHomeNetwork() == false)
			{
				PreferenceCategory cat = (PreferenceCategory) findPreference("statusCategory");
				cat.removePreference(pref);
			}
		}
		else
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::updateMessage() - Can't find messagePref");
	}

	private void updateStatus()
	{
		Preference pref = findPreference("statusPref");

		if (pref != null)
		{
			// Three outcomes: no status gives the none summary; otherwise the summary is formatted
			// with the device SSID and the home network's SSID, in the connected or disconnected
			// wording chosen by isConnected.
			HomeNetworkStatus status = _settings.getHomeNetworkStatus();

			if (status == null)
			{
				pref.setSummary(R.string.deviceSettingsConnectivityHomeStatusNone);
			}
			else
			{
				if (status.isConnected() == false)
					pref.setSummary(getResources().getString(R.string.deviceSettingsConnectivityHomeStatusDisconnected, _settings.getSSID(), status.getSSID()));
				else
					pref.setSummary(getResources().getString(R.string.deviceSettingsConnectivityHomeStatusConnected, _settings.getSSID(), status.getSSID()));
			}
		}
		else
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::updateStatus() - Can't find statusPref");
	}

	private void updateNetwork()
	{
		Preference pref = findPreference("networkPref");

		if (pref != null)
		{
			pref.setSummary(R.string.deviceSettingsConnectivityHomeNetworkSummary);

			Device device = WearableSDK.getInstance().getCurrentDevice();
			// While the phone is on the home network the whole network category is removed, so the
			// picker cannot be opened; otherwise tapping the row opens the picker.
			if (device.isConnectedViaHomeNetwork())
			{
				Preference group = findPreference("networkCategoryPref");

				if (group != null)
					getPreferenceScreen().removePreference(group);
			}
			else
			{
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						switchToNetworkPicker();

						return true;
					}
				});
				pref.setSelectable(true);
				pref.setEnabled(true);
			}
		}
		else
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::updateNetwork() - Can't find networkPref");
	}

	private void updatePreferredNetworks()
	{
		final PreferenceCategory cat = (PreferenceCategory) findPreference("preferredCategory");

		if (cat != null)
		{
			Device device = WearableSDK.getInstance().getCurrentDevice();
			// When the phone is on the home network the preferred list is removed and no request
			// is sent.
			if (device.isConnectedViaHomeNetwork())
			{
				getPreferenceScreen().removePreference(cat);
			}
			else
			{
        		// The device answers asynchronously; the rows are built in the reply, not here.
        		device.requestHomeNetworkList(new IHomeNetworkListHandler()
        		{
        			@Override
        			public void homeNetworkListResults(final Device device, final List<HomeNetworkInfo> networks)
        			{
        				runOnUiThread(new Runnable()
        				{
        					public void run()
        					{
        						// The category is looked up again because the screen may have
        						// changed while the request was pending; if it has been removed,
        						// nothing is redrawn.
        						PreferenceCategory cat = (PreferenceCategory) findPreference("preferredCategory");

        						if (cat != null)
        						{
        							// Old rows are cleared before drawing so a shorter list does
        							// not leave stale entries behind.
        							cat.removeAll();
        	        				// Connection state is checked again at reply time. After this
        	        				// removal the loop below still runs, but
        	        				// updatePreferredNetwork no longer finds the category and only
        	        				// recomputes the connection flag.
        	        				if (device.isConnectedViaHomeNetwork())
        							{
        	        					getPreferenceScreen().removePreference(cat);
        							}

        							// Each of the 20 slots either gets a row for the network at
        							// its index or loses any row with its key.
        							for (int i = 0; i < MAX_PREFERRED_NETWORKS; i++)
        								updatePreferredNetwork("preferred" + i + "Pref", networks, i);
        						}
        					}
        				});
        			}

					@Override
					public void homeNetworkListError(Device device, HomeNetworkListErrors error)
					{
						// Do nothing
					}
        		});
			}
		}
	}

	/**
	 * Draws or removes the row for one slot. Example: with 3 networks, offsets 0 to 2 add rows and
	 * keys preferred3Pref to preferred19Pref are looked up and removed if present.
	 */
	private void updatePreferredNetwork(String key, List<HomeNetworkInfo> networks, int offset)
	{
		PreferenceCategory cat = (PreferenceCategory) findPreference("preferredCategory");
		Preference pref;

		if ((networks != null) && (networks.size() > offset))
		{
			pref = new Preference(this);
			pref.setKey(key);
			final HomeNetworkInfo ap = networks.get(offset);
			pref.setTitle(ap.getName());
			pref.setSummary(R.string.deviceSettingsConnectivityHomeTapToDelete);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				// Holds this row's own network, which shadows the activity's _network, so a tap
				// deletes the network shown in the row and not the one picked in the picker.
				HomeNetworkInfo _network = ap;

				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					showDeleteNetworkBox(_network);

					return true;
				}
			});
			// Rows can be tapped only while the device reports home-network mode on.
			pref.setEnabled(_settings.getHomeNetworkMode());

			if (cat != null)
				cat.addPreference(pref);
		}
		else
		{
			pref = findPreference(key);

			if ((cat != null) && (pref != null))
				cat.removePreference(pref);
		}

		// Runs once per slot, 20 times in each redraw, always over the same list, so the flag ends
		// up the same as after a single call.
		updateConnectionFlag(networks);
	}

	private void saveNetwork(HomeNetworkInfo ap)
	{
		// With a network already connected, saving will switch away from it, so the user is asked
		// first; otherwise the save starts at once.
		if (_needsConnectionLostWarning)
			showConnectWarningBox(ap);
		else
			doSaveNetwork(ap);
	}

	/**
	 * Saving takes two steps: add the network to the device's list, then connect the device to it.
	 * The connecting spinner stays up through both.
	 */
	private void doSaveNetwork(final HomeNetworkInfo network)
	{
		showConnectingBox(network);

		Device device = WearableSDK.getInstance().getCurrentDevice();

		// _password may be null here when the picker gave none for an open network.
		device.addHomeNetwork(network, _password, new IHomeNetworkAddHandler()
		{
			@Override
			public void homeNetworkAdded(final Device device, final HomeNetworkInfo network)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Log.d("AlraRel", "DeviceConnectivityHomeSettingsActivity::savePreferredNetworkSuccess() - Reloading settings.");
						// The list is redrawn so the new entry appears before the connect request
						// is sent.
						reloadPreferences();
						// Connecting moves the device to another network and drops the current
						// link, so the helper is paused first.
						if (_connectivity != null)
							_connectivity.onPause();

						device.connectToHomeNetwork(network, new IHomeNetworkConnectHandler()
						{
							@Override
							public void homeNetworkConnected(Device device)
							{
								Log.d("AlraRel", "DeviceConnectivityHomeSettingsActivity::connectPreferredNetworkSuccess() - Connected to preferred network: " + network.getName());
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										hideConnectingBox();
										showConnectionCompleteBox(network);
									}
								});
							}

							@Override
							public void homeNetworkConnectError(Device device, HomeNetworkConnectErrors error)
							{
								Log.d("AlraRel", "DeviceConnectivityHomeSettingsActivity::connectPreferredNetworkFailure() - Error connecting to preferred network: " + network.getName());
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										hideConnectingBox();
										// If the proxy still reaches the device, the connect
										// really failed; if the link is gone, the device has
										// likely moved to the new network, so the success box is
										// shown instead.
										if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice())
											showConnectionErrorBox(network);
										else
											showConnectionCompleteBox(network);
									}
								});
							}
						});
					}
				});
			}

			@Override
			public void homeNetworkAddError(Device device, HomeNetworkAddErrors error)
			{
				// A full list gets its own dialog; every other add error shows the generic save
				// error. Both branches also redraw the list.
				if (error == HomeNetworkAddErrors.ERR_HNA_ListFull)
				{
					Log.d("AlraRel", "DeviceConnectivityHomeSettingsActivity::savePreferredNetworkFull() - Reloading settings.");
					// reloadPreferences posts itself to the UI thread, so it can be called
					// directly from this callback.
					reloadPreferences();

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							hideConnectingBox();
							showFullNetworkBox();
						}
					});
				}
				else
				{
					Log.d("AlraRel", "DeviceConnectivityHomeSettingsActivity::savePreferredNetworkFailure() - Reloading settings.");
					reloadPreferences();

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							hideConnectingBox();
							showSaveErrorBox();
						}
					});
				}
			}
		});
	}

	private void removeNetwork(HomeNetworkInfo ap)
	{
		Device device = WearableSDK.getInstance().getCurrentDevice();

		// Both outcomes just redraw the list from the device, so a failed delete leaves the row in
		// place without an error dialog.
		device.removeHomeNetwork(ap, new IHomeNetworkRemoveHandler()
		{
			@Override
			public void homeNetworkRemoved(Device device, HomeNetworkInfo network)
			{
				Log.d("AlraRel", "DeviceConnectivityHomeSettingsActivity::deletePreferredNetworkSuccess() - Reloading settings.");
				reloadPreferences();
			}

			@Override
			public void homeNetworkRemoveError(Device device, HomeNetworkRemoveErrors error)
			{
				Log.d("AlraRel", "DeviceConnectivityHomeSettingsActivity::deletePreferredNetworksFailed() - Reloading settings.");
				reloadPreferences();
			}
		});
	}

	private void reloadPreferences()
	{
		// Posted to the UI thread because callers include device callbacks. The rows are cleared
		// first, then resumeCore refetches settings and redraws every section, the preferred list
		// included.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				PreferenceCategory cat = (PreferenceCategory) findPreference("preferredCategory");

				if (cat != null)
					cat.removeAll();

				resumeCore(false);
			}
		});
	}

	private void switchToNetworkPicker()
	{
		Log.d("AlraRel", "DeviceConnectivityHomeSettingsActivity::switchToNetworkPicker() - Switching to network picker.");

		Intent intent = new Intent();
		intent.setClass(this, NetworkPickerActivity.class);
		// Request code 1 is the one onActivityResult handles.
		startActivityForResult(intent, 1);
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful picker result is handled; a cancelled picker or the help screen's
		// result is ignored.
		if ((resultCode == RESULT_OK) && (requestCode == 1))
		{
			String ssid = data.getStringExtra("RESULT_SSID");
			byte[] ssidRaw = data.getByteArrayExtra("RESULT_SSID_RAW");
			// Missing extras fall back to 0 and false; a missing security extra therefore maps to
			// WFS_None below.
			int snr = data.getIntExtra("RESULT_SNR", 0);
			boolean connected = data.getBooleanExtra("RESULT_CONNECTED", false);
			int securityRaw = data.getIntExtra("RESULT_SECURITY", 0);
			_password = data.getStringExtra("RESULT_PASSWORD");
			WiFiSecurityModel security = WiFiSecurityModel.WFS_Invalid;

			// Picker codes map as 0 to WFS_None, 1 to WFS_WEP and 2 to WFS_WPA2; any other value
			// stays WFS_Invalid and leads to the not-supported dialog.
			switch (securityRaw)
			{
				case 0:
					security = WiFiSecurityModel.WFS_None;
					break;

				case 1:
					security = WiFiSecurityModel.WFS_WEP;
					break;

				case 2:
					security = WiFiSecurityModel.WFS_WPA2;
					break;

				default:
					break;
			}

			// Built even for unsupported security so the dialog can show the network's name.
			_network = new HomeNetworkInfo(ssid, ssidRaw, snr, connected, security);

			if (security == WiFiSecurityModel.WFS_Invalid)
			{
				showSecurityNotSupportedBox();
			}
			else
			{
				// Open networks and networks with a non-empty password from the picker are saved
				// directly. Example: code 2 with an empty password string opens getPassword
				// instead.
				if ((security == WiFiSecurityModel.WFS_None) || ((_password != null) && (_password.length() != 0)))
				{
					saveNetwork(_network);
				}
				else
					getPassword();
			}
		}
	}

	private void getPassword()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View passwordLayout = factory.inflate(R.layout.wifi_password_alert, null);
		final CheckBox showPasswordBox = (CheckBox) passwordLayout.findViewById(R.id.showPassword);
		final CheckBox rememberPasswordBox = (CheckBox) passwordLayout.findViewById(R.id.savePassword);
		final EditText input = (EditText) passwordLayout.findViewById(R.id.passwordField);
		alert.setView(passwordLayout);
		showPasswordBox.setText(R.string.showPassword);
		// The remember-password box is hidden, so a password typed here is only used for this
		// save.
		rememberPasswordBox.setVisibility(View.GONE);

		alert.setTitle(R.string.deviceSettingsConnectivityHomePassTitle);
		if (_network.getSecurity() == WiFiSecurityModel.WFS_WEP)
			alert.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeMessageWEPNetwork) + " (" + _network.getName() + ")");
		else
			alert.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeMessageWPANetwork) + " (" + _network.getName() + ")");
		input.setHint(R.string.password);
		// Input starts masked; the show-password box switches between plain text and the masked
		// variation.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
			{
				if (isChecked)
					input.setInputType(InputType.TYPE_CLASS_TEXT);
				else
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});

		alert.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The typed value is checked against the network's security type; a failure opens
				// showBadPassword, whose OK button reopens this dialog, so the loop continues
				// until a valid value or cancel.
				dialog.dismiss();
				String value = input.getText().toString();
				WiFiSecurityModel security = _network.getSecurity();

				if (SecurityModel.validateWiFiSecurity(security, value) == false)
				{
					showBadPassword();
				}
				else
				{
					_password = value;
					saveNetwork(_network);
				}
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				// Cancel drops the picked network, ending the save.
				_network = null;
			}
		});

		try
		{
			alert.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::getPassword() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showSecurityNotSupportedBox()
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeBadSecurityTitle));
		ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeBadSecurityMessage, _network.getName()));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Each result dialog from here on clears _network when dismissed, ending the save
				// flow.
				_network = null;
			}
		});

		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showFullNetworkBox()
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworksFullTitle));
		ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworksFullMessage));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				_network = null;
			}
		});

		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showSaveErrorBox()
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworksErrorTitle));
		ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworksErrorMessage));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				_network = null;
			}
		});

		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showConnectionCompleteBox(HomeNetworkInfo network)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworksCompleteTitle));
		// The message names the network the device was told to join.
		ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworksCompleteMessage, network.getName()));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				_network = null;
			}
		});

		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showConnectionCompleteBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showConnectionErrorBox(HomeNetworkInfo network)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworksConnectionErrorTitle));
		ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeNetworksConnectionErrorMessage, network.getName()));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				_network = null;
			}
		});

		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showConnectionCompleteBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showDeleteNetworkBox(final HomeNetworkInfo network)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeDeleteConnectionTitle));
		ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeDeleteConnectionMessage, network.getName()));
		// Yes sends the remove request to the device; No leaves the list unchanged.
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				removeNetwork(network);
			}
		});
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener()
		{
			@Override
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
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showConnectWarningBox(final HomeNetworkInfo network)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeLostConnectionTitle));
		ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeLostConnectionMessage, network.getName()));
		// Yes proceeds with the save that will drop the current connection; No only closes the
		// dialog.
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				doSaveNetwork(network);
			}
		});
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener()
		{
			@Override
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
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showBadPassword()
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeBadPassTitle));
		// The hint matches the network's security type: WEP text for WEP, WPA text for all others.
		if (_network.getSecurity() == WiFiSecurityModel.WFS_WEP)
			ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeBadEncryptionPassWEP));
		else
			ad.setMessage(getResources().getString(R.string.deviceSettingsConnectivityHomeBadEncryptionPassWPA));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// OK reopens the password prompt for the same network.
				getPassword();
			}
		});

		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showBadWEPPassword() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showConnectingBox(HomeNetworkInfo network)
	{
		if (_connectingBox == null)
		{
			_connectingBox = new ProgressDialog(this);
			_connectingBox.setTitle(R.string.pleaseWait);
			// The message is formatted with the network's name.
			_connectingBox.setMessage(getResources().getString(R.string.connectingToNetwork, network.getName()));
			_connectingBox.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_connectingBox.setCancelable(false);
			_connectingBox.setCanceledOnTouchOutside(false);

			try
			{
				_connectingBox.show();
			}
			catch (WindowManager.BadTokenException ex)
			{
				Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showConnectingBox() - Bad window handle showing dialog -->" + ex);
			}

			// Add Flag to keep the screen & device awake
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void hideConnectingBox()
	{
		if (_connectingBox != null)
		{
			try
			{
				// Clear flag keeping screen on
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				_connectingBox.dismiss();
			}
			catch (IllegalArgumentException iae)
			{
				Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::hideConnectingBox() - Exception closing connecting progress box: " + iae.toString());
			}

			_connectingBox = null;
		}
	}

	private void updateConnectionFlag(List<HomeNetworkInfo> networks)
	{
		// Starts false and becomes true at the first connected network; a null or empty list
		// leaves it false. Example: [A not connected, B connected] gives true.
		_needsConnectionLostWarning = false;

		if ((networks == null) || (networks.size() == 0))
		{
			// No connection
		}
		else
		{
			for (HomeNetworkInfo network : networks)
			{
				if (network.isConnected())
				{
					_needsConnectionLostWarning = true;
					break;
				}
			}
		}
	}

	/**
	 * Treats the password as changed when it does not validate as the WPA password already
	 * recorded for the device SSID.
	 */
	private boolean hasPasswordChanged(String password)
	{
	    SecurityModel security = _settings.getSecurity();

		return !security.validateWPAPassword(password, _settings.getSSID());
	}

	/**
	 * Asks for the device's WiFi password before turning security on, prefilled with the password
	 * stored for the device's MAC address.
	 */
	private void displayWifiPasswordBox()
	{
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    LayoutInflater factory = LayoutInflater.from(this);
	    View passwordLayout = factory.inflate(R.layout.wifi_password_alert, null);
		final CheckBox showPasswordBox = (CheckBox) passwordLayout.findViewById(R.id.showPassword);
		final EditText input = (EditText) passwordLayout.findViewById(R.id.passwordField);
		CheckBox saveBox = (CheckBox) passwordLayout.findViewById(R.id.savePassword);
		saveBox.setVisibility(View.GONE);
		alert.setView(passwordLayout);
		showPasswordBox.setText(R.string.showPassword);

	    alert.setTitle(R.string.deviceSettingsGeneralPasswordTitle);
	    alert.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordMessage) + " (" + _settings.getSSID() + ")");
	    input.setHint(R.string.password);
	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

	    IAlraRelApplication app = (IAlraRelApplication) WearableSDK.getInstance().getApplication();
		String password = app.getClientSettings().getWifiPassword(WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getMACAddress());
	    input.setText(password);

		alert.setCancelable(false);

	    showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
			{
				if (isChecked)
					input.setInputType(InputType.TYPE_CLASS_TEXT);
				else
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});

		// A value that fails the format check for the device's WiFi security model gets an error
		// box whose OK reopens this prompt.
		alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = input.getText().toString();

				if (SecurityModel.validateWiFiSecurity(_settings.getSecurity().getWiFiSecurityModel(), value) == false)
				{
					AlertDialog ad = new AlertDialog.Builder(DeviceConnectivityHomeSettingsActivity.this).create();
					ad.setCancelable(false);
					ad.setCanceledOnTouchOutside(false);
					ad.setIcon(android.R.drawable.ic_dialog_alert);
					ad.setTitle(getResources().getString(R.string.deviceSettingsGeneralPasswordTitle));
					if (_settings.getSecurity().getWiFiSecurityModel() == WiFiSecurityModel.WFS_WEP)
						ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordBadMessageWEP));
					else
						ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordBadMessageWPA));
					ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							displayWifiPasswordBox();
						}
					});

					try
					{
						ad.show();
					}
					catch (WindowManager.BadTokenException ex)
					{
						Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::displayWifiPasswordBox() - Bad window handle showing dialog -->" + ex);
					}
				}
				else
				{
					dialog.dismiss();
					// A valid value that differs from the recorded one needs confirmation first; a
					// matching value goes straight to saveWithPassword.
					if (hasPasswordChanged(value))
						displayPasswordChangedBox(value);
					else
						saveWithPassword(value);
				}
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				// Cancel turns security off on the device, so the switch the user just turned on
				// ends up off again.
				disableSecurity();
			}
		});

		AlertDialog ad = alert.show();
		// The flags are set on the shown dialog as well, so neither back nor a touch outside can
		// close it without a choice.
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
	}

	private void displayPasswordChangedBox(final String password)
	{
		AlertDialog ad = new AlertDialog.Builder(DeviceConnectivityHomeSettingsActivity.this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setTitle(getResources().getString(R.string.deviceSettingsGeneralPasswordCheckTitle));
		ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordCheckMessage));
		// Re-enter reopens the prompt; the other button records the new password without sending
		// it to the device here.
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.deviceSettingsGeneralPasswordCheckReEnterButton), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				displayWifiPasswordBox();
			}
		});
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.deviceSettingsGeneralPasswordCheckChangeButton), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				SecurityModel security = _settings.getSecurity();
				Device device = WearableSDK.getInstance().getCurrentDevice();

				// The new password is recorded in four places: the device's cache for AP mode, the
				// security model for this SSID and MAC, and the stored WiFi and owner passwords in
				// client settings.
				device.saveCachedPasswordForAPMode(password);
				security.setHomeNetworkSecurityForDevice(_settings.getSSID(), _settings.getMACAddress(), password);
				IAlraRelApplication app = (IAlraRelApplication) WearableSDK.getInstance().getApplication();
				app.getClientSettings().setWifiPassword(_settings.getMACAddress(), password);
				app.getClientSettings().setSideLinkPassword(_settings.getSSID(), _settings.getMACAddress(), "owner", security.getAuthHash(), password,
						false);
			}
		});

		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::displayPasswordChangedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void showMessageBox(int icon, int title, int message, DialogInterface.OnClickListener listener)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(icon);
		ad.setTitle(getResources().getString(title));
		ad.setMessage(getResources().getString(message));
		// With no listener, OK only closes the box; a given listener replaces that and must
		// dismiss the dialog itself.
		if (listener == null)
		{
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}
		else
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), listener);

		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceConnectivityHomeSettingsActivity::showMessageBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	private void doSettingsSavedSuccess(final boolean restart, final boolean wifi)
	{
		hideSavingSettingsDialog();

		// Message choice: wifi and restart give the WiFi update text, restart alone gives the
		// complete text, and anything else gives the no-restart text.
		int message = R.string.settingsSaveWiFiUpdate;

		if (wifi && restart)
			message = R.string.settingsSaveWiFiUpdate;
		else if (restart)
			message = R.string.settingsSaveComplete;
		else
			message = R.string.settingsSaveCompleteNoRestart;

		showMessageBox(android.R.drawable.ic_dialog_info, R.string.settingsSave, message, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				IAlraRelApplication app = (IAlraRelApplication) getApplication();

				// Only when both flags are set, the stored WiFi password for the device's MAC
				// address is cleared, each lookup on the way being null-checked.
				if (wifi && restart)
				{
					IClientSettingsManager ss = app.getClientSettings();
					if (ss != null)
					{
						Device device = WearableSDK.getInstance().getCurrentDevice();
						if (device != null)
						{
							ISettingsManager set = device.getDeviceSettings();
							if (set != null)
							{
								String macAddress = set.getMACAddress();
								if (macAddress != null)
									ss.setWifiPassword(macAddress, null);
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
