/*
 * Lets the user pick a wearable device from a scanned list and connect to it, optionally forcing a
 * direct link, or open its device settings. On resume a background thread waits for the SDK's
 * connectivity service, makes sure Wi-Fi is on and then, once location permission is held,
 * registers the activity as device-list and connection handler; a timer drops and re-adds those
 * handlers every 45 seconds. Scan results and connection changes arrive through deviceListChanged
 * and connectionStatusChanged and are posted to the UI thread to refresh the adapter and status
 * text. Several dialogs share the _shouldShowHelpDialog flag so the picker help appears after any
 * settings or Wi-Fi prompt rather than alongside it. onPause tears down the timer, handlers and
 * dialogs.
 */
package com.AlraRel.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.BadTokenException;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.IClientSettingsManager;
import com.AlraRel.ui.AlraRelListAdapter;
import com.AlraRel.ui.activities.settings.DeviceSettingsActivity;
import com.AlraRel.ui.activities.settings.LocalSettingsActivity;
import com.AlraRel.ui.dialogs.SettingsWarningDialog;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.IInternetCheckTaskHandler;
import com.lorberia.sdk.tasks.InternetCheckTask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both the device-list handler and the connection-status handler for the connectivity
 * proxy; it registers itself while resumed and removes itself in onPause and during each scan
 * restart.
 */
public class AlraRelPickerActivity extends Activity implements IDeviceNotificationHandler, IConnectionNotificationHandler
{
    public final static  String RESULT_FORCE_PASS = "RESULT_FORCE_PASS";
    /**
     * Backs the device list; it is seeded in onCreate with the last used device and refilled from
     * each scan through updateAlraRelAPs.
     */
    private AlraRelListAdapter _adapter;
    /**
     * Pending request to show the picker help; volatile because it is written on the background
     * thread started in onResume and read on the UI thread.
     */
    private volatile boolean _shouldShowHelpDialog = false;

    /**
     * Dialog references are kept so onPause can dismiss whatever is open; each is set back to null
     * when its dialog closes, which lets the next call create a fresh one.
     */
    private AlertDialog _wifiDialog = null;
    private AlertDialog _helpDialog = null;
    private AlertDialog _directLinkWarningDialog = null;
    private SettingsWarningDialog _wifiSettingsWarningDialog = null;
    /**
     * Periodic scan restarter; null when no scan is active, and resetScan checks for null to tell
     * whether the activity was paused meanwhile.
     */
    private Timer _restartTimer;

    @Override 
    public void onCreate(Bundle state) 
    {
        super.onCreate(state);

        setContentView(R.layout.alrarel_picker);
        Log.d("AlraRel", "AlraRelPickerActivity::onCreate() - Initialized.");

        IAlraRelApplication app = (IAlraRelApplication)getApplication();
        // Registers this activity as the app's current view context; onStop clears it and
        // onRestart sets it again.
        app.setCurrentActivity(this); 
        IClientSettingsManager clientSettings = app.getClientSettings();

        // Without client settings the adapter starts with no last device.
        if (clientSettings != null)
            _adapter = new AlraRelListAdapter(this, clientSettings.getLastDevice());
        else
            _adapter = new AlraRelListAdapter(this, null);
        getListView().setAdapter(_adapter);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        // Show the picker help popup only if enabled and not already connected to a device
        if (app.getClientSettings().getShowDevicePickerPopup() && !WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice())
            _shouldShowHelpDialog = true;

        // The connectivity warning takes priority: the help flag is cleared here and the warning's
        // buttons show the help once it is dismissed.
        if (app.needToWarnAboutConnectivitySettings())
        {
            _shouldShowHelpDialog = false;
            showSettingsWarning();
        }
    }

    @Override
    public void onStop() 
    {
        // Tell the app object we no longer have a view context
        final IAlraRelApplication app = (IAlraRelApplication)getApplication();
        // Only this screen's own registration is cleared; the next screen may already hold it.
        if (app.getCurrentActivity() == this)
            app.setCurrentActivity(null);
        System.gc();

        super.onStop();
    }
    
    @Override    
    public void onRestart()
    {
        super.onRestart();

        IAlraRelApplication app = (IAlraRelApplication)getApplication();
        // onCreate does not run again on a restart, so the registration cleared in onStop is
        // restored here.
        app.setCurrentActivity(this);
    }

    @Override
    public void onResume() 
    {
    	super.onResume();

    	// Run this in a thread so the UI comes up while we wait for the service
    	new Thread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
        		// Wait until the connectivity service is connected before using it.
        		WearableSDK.getInstance().getConnectivityProxy().waitForServiceConnection();
                
        		// Log the connectivity service version in use
        		int api = WearableSDK.getInstance().getConnectivityProxy().getAPIVersion();
        		Log.d("AlraRel", "AlraRelPickerActivity::onResume() - Using Connectivity service version: " + api);

        		// Runs before the scan on this same thread; it may clear _shouldShowHelpDialog
        		// first so doGetWifi does not show the help over a Wi-Fi prompt.
        		checkForAndEnableWiFi();      
                startWiFiScan();
    		}
    	}).start();

        // Meanwhile on the UI thread the adapter is given no scan list until the first
        // deviceListChanged call.
        _adapter.updateAlraRelAPs(null);

        IAlraRelApplication app = (IAlraRelApplication)getApplication();

        // Status text is the current SSID on the first line and the app's version name with its
        // code in brackets on the second; connectionStatusChanged rebuilds the same text.
        String text = getCurrentWifiName() + "\n" + app.getAppVersionName() + " (" + app.getAppVersionCode() + ")";
        getVersionText().setText(text);

        // Run an internet connection check in the background.
        InternetCheckTask task = new InternetCheckTask((IInternetCheckTaskHandler)app);
        // The app object itself receives the check result, so the cast expects it to implement
        // IInternetCheckTaskHandler.
        task.execute(getApplicationContext());
    }

    /**
     * Called from the onResume background thread. On API 23 and later without coarse location, the
     * scan is deferred: both location permissions are requested with code 74565 and
     * onRequestPermissionsResult starts the scan if they are granted.
     */
    private void startWiFiScan()
    {
        // Marshmallow and later use the run-time permission model; Wifi scans need the location permission.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            {
                String[] perms = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
                requestPermissions(perms, 74565);
            }
            else
                doGetWifi();
        }
        else
            doGetWifi();
    }

    /**
     * Starts receiving scan results by registering this activity with the connectivity proxy,
     * shows any pending help, and starts the 45-second restart timer. It runs on the onResume
     * background thread or, after a permission prompt, on the UI thread.
     */
    private void doGetWifi()
    {
        WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(this, true);
        WearableSDK.getInstance().getConnectivityProxy().addHandler(this);

        if (_shouldShowHelpDialog)
            showHelpDialog();

        // Replacing an existing timer keeps a repeated call from leaving two timers restarting the
        // scan.
        if (_restartTimer != null)
        {
            _restartTimer.cancel();
            _restartTimer.purge();
            _restartTimer = null;
        }

        // Devices that are "disappearing" are problematic to handle unless we do this.
        // Here we re-register the handlers every 45 seconds to restart the scan.
        _restartTimer = new Timer();
        TimerTask task = new TimerTask() 
        {
            @Override
            public void run() 
            {
                resetScan();
            }
        };
        // First restart after 45 s, then every 45 s; handlers are reset at roughly 45 s, 90 s and
        // 135 s after the scan starts, each reset itself taking about a second.
        _restartTimer.schedule(task, 45000, 45000);
    }

    /**
     * Runs on the timer's thread. Handlers are removed, then re-added after a one-second pause
     * with false as the second argument instead of the true used on first registration.
     */
    private void resetScan()
    {
        WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(this);
        WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
        
        // wait for a second just to be sure
        try
        {
            Thread.sleep(1000);
        } catch (InterruptedException e1)
        {
            // An interrupted sleep ends the restart with the handlers left removed.
            return;
        }

        // onPause nulls the timer before removing the handlers, so if the activity paused during
        // the sleep the handlers stay unregistered.
        if (_restartTimer != null)
        {
            // now restart scanning
            WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(this, false);
            WearableSDK.getInstance().getConnectivityProxy().addHandler(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the location request made in startWiFiScan is handled here.
        if (requestCode == 74565)
        {
            boolean perms = true;

            // Every requested permission must be granted; the loop stops at the first denial. An
            // empty result array leaves perms true.
            for (int i = 0; i < grantResults.length && perms == true; i++)
            {
                if (grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED)
                    perms = false;
            }

            // On denial no handlers are registered and no restart timer runs, so the list receives
            // no scan results.
            if (perms == false)
                return;

            // now we can safely do the wifi-scan
            doGetWifi();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancelling and nulling the timer first makes any resetScan already in progress skip its
        // re-registration.
        if (_restartTimer != null)
        {
            _restartTimer.cancel();
            _restartTimer.purge();
            _restartTimer = null;
        }

        WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(this);
        WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);

        // Stop these dialogs since the view is leaving.
        if (_wifiDialog != null)
        {
            _wifiDialog.dismiss();
            _wifiDialog = null;
        }
        
        if (_helpDialog != null)
        {
            _helpDialog.dismiss();
            _helpDialog = null;
        }

        if (_directLinkWarningDialog != null)
        {
            _directLinkWarningDialog.dismiss();
            _directLinkWarningDialog = null;
        }

        if (_wifiSettingsWarningDialog != null)
        {
            _wifiSettingsWarningDialog.dismiss();
            _wifiSettingsWarningDialog = null;
        }
    }
    
    /**
     * Looked up on each call rather than cached.
     */
    private ListView getListView() 
    {
        return (ListView)findViewById(R.id.deviceList);
    }
    
    private TextView getVersionText()
    {
        return (TextView)findViewById(R.id.versionText);
    }
    
    /**
     * NewApi is suppressed because setShowAsAction is only called behind the Honeycomb version
     * check.
     */
    @SuppressLint("NewApi") 
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // A single item (group 1, id 1, order 2) whose own click listener opens the local settings
        // screen.
        MenuItem item = menu.add(1, 1, 2, getResources().getString(R.string.menuSettings));
        item.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() 
            {
               public boolean onMenuItemClick(MenuItem item) 
               {
                   switchToLocalSettings();
                   return true;
               }
            }
        );
        item.setIcon(R.drawable.settings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return true;
    }

    private void switchToLocalSettings() 
    {
        Log.d("AlraRel", "AlraRelPickerActivity::switchToLocalSettings() - Switching to local settings view.");
        Intent intent = new Intent();
        intent.setClass(this, LocalSettingsActivity.class);
        // Request code 0 gets no special handling in onActivityResult and goes straight to the
        // superclass.
        startActivityForResult(intent, 0);
    }
    
    /**
     * Item ids 1 to 6 built here are the cases in onContextItemSelected, and each appears only
     * when the device supports it. For example, a connected device with home-network and AP-mode
     * support and device settings gets items 1, 2, 4 and 6, plus 3 unless its home address is
     * excluded.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        if (v.getId() == R.id.deviceList) 
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            Device ap = (Device)_adapter.getItem(info.position);
            if (ap != null)
            {
                IAlraRelApplication app = (IAlraRelApplication)getApplication();
                
                menu.setHeaderTitle(ap.getName());
                if (ap.isHomeNetworkSupported())
                    menu.add(0, 1, 1, R.string.alraRelPickerConnectSide);
                if (ap.isApModeSupported())
                    menu.add(0, 2, 2, R.string.alraRelPickerConnectDirect);
                // The browser entry is left out when the home address equals "alrarel.".
                if ((ap.isHomeNetworkSupported() || ap.isConnected()) && !ap.getHomeAddress().equals("alrarel."))
                    menu.add(0, 3, 3, String.format(getString(R.string.alraRelPickerConnectBrowser), ap.getHomeAddress()));
                // A connected device offers disconnect; an unconnected one offers forget only if a
                // stored credential exists, matching the two values case 5 wipes.
                if (ap.isConnected())
                    menu.add(0, 4, 4, R.string.alraRelPickerDisconnect);
                else
                {
                // show "forget" option?
                    if (app.getClientSettings().getWifiPassword(ap.getMAC()) != null || app.getClientSettings().getSideLinkPassword(ap.getName(), ap.getMAC(), "owner") != null)
                        menu.add(0, 5, 5, R.string.alraRelPickerForget);
                }

                if (ap.getDeviceSettings() != null)
                    menu.add(0, 6, 6, R.string.alraRelPickerSettings);
            }
        }
    }

    /**
     * The device is found from the long-pressed row position; the method returns true even when no
     * device exists at that row.
     */
    public boolean onContextItemSelected(MenuItem item) 
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Device ap = (Device)_adapter.getItem(info.position);
        if (ap != null)
        {
            switch (item.getItemId()) 
            {
                    case 1:
                        onSelected(ap, false);
                        break;
                        
                    case 2:
                        onSelected(ap, true);
                        break;
                        
                    case 3:
                        // The browser opens the device's address on port 80, while the menu label
                        // shows its home address.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ap.getAddress() + ":80/"));
                        startActivity(browserIntent);
                        break;
                        
                    case 4:
                        // Disconnect!
                        if (ap.isConnectedViaHomeNetwork())
                            ap.disconnect();
                        else
                        {
                            WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
                        	WearableSDK.getInstance().getConnectivityProxy().revertWifi();
                        }
                        // Clearing the current device before notifying lets the adapter redraw its
                        // rows from the new state.
                        WearableSDK.getInstance().setCurrentDevice(null);
                		_adapter.notifyDataSetChanged();
                        break;
                        
                    case 5:
                        // Forget!
                        IAlraRelApplication app = (IAlraRelApplication)getApplication();
                        // wipe the home side link SSID/password
                        app.getClientSettings().setWifiPassword(ap.getMAC(), null);
                        // wipe the AP mode password
                        app.getClientSettings().setSideLinkPassword(ap.getName(), ap.getMAC(), "owner", null, null, false);
                        break;
                        
                    case 6:
                        // Connect (over the home network if supported) and go into device settings.
                        if (ap.isHomeNetworkSupported())
                        {
                            // The two branches differ only in the flag passed to connect, which
                            // equals isHomeNetworkSupported; the completion callbacks take no
                            // action.
                            ap.connect(true, new IDeviceConnectionCompleteHandler()
                            {
								@Override
								public void connectionSuccess()
								{
								}

								@Override
								public void connectionFailed()
								{
								}
                            });
                        }
                        else
                        {
                            ap.connect(false, new IDeviceConnectionCompleteHandler()
                            {
								@Override
								public void connectionSuccess()
								{
								}

								@Override
								public void connectionFailed()
								{
								}
                            });
                        }

                        // As in onSelected, the firmware check flag is cleared when the chosen
                        // device differs by name from the current one or there is none; re-picking
                        // the same device leaves the flag unchanged.
                        app = (IAlraRelApplication)getApplication();
                		Device oldAp = WearableSDK.getInstance().getCurrentDevice();
                		if (oldAp != null)
                		{
                		    if (!oldAp.getName().equals(ap.getName()))
                		        app.setFirmwareCheck(false);
                		}
                		else
                			app.setFirmwareCheck(false);

                		WearableSDK.getInstance().setCurrentDevice(ap);
                		
                		// Credentials are verified only for a connected home-network device with
                		// settings; other devices go straight into settings.
                		if (ap.isConnected() && ap.getDeviceSettings() != null && ap.isConnectedViaHomeNetwork())
                		{
	        				// get the security model for checking the credentials
	        				SecurityModel security = ap.getDeviceSettings().getSecurity();
	        				
	                		String ssid = ap.getName();
	
	        				// If the device may require a password and we have none stored for it,
	        				// prompt the user for the password.
	                		DeviceFeatures features = ap.getDeviceSettings().getFeatures();
	                		if (features.hasSecurity() && security.homeNetworkMayRequirePassword())
	                		{
		                		if (!security.hasHomeNetworkSecurityForDevice(ssid, ap.getMAC()))
		        				{
		        		        	// The break leaves the switch, so settings are opened later by
		        		        	// the password dialog instead of below.
		        		        	getPasswordForSideLink(ssid);
		        		        	break;
		        				}
		                		else
		                		{
			                		String mac = ap.getMAC();
			        				// we know we have a password, so do the auth hash check
			        				String hash = ap.getDeviceSettings().getSecurity().getAuthHash();
			        				String myHash = SecurityModel.generateAuthHash(ssid, ap.getDeviceSettings().getSecurity().homeNetworkSecurityPasswordForDevice(ssid, mac), true);
			        				
			        	        	// A null or empty auth hash from the device accepts the stored
			        	        	// password; only a differing non-empty hash forces a new
			        	        	// prompt. For example, a device hash H1 against a
			        	        	// stored-password hash H2 with H1 not equal to H2 re-prompts.
			        	        	if (hash != null && hash.length() > 0 && !hash.equals(myHash))
				        			{
			        					// The stored password doesn't match the auth hash, so ask for it again.
			        		    		getPasswordForSideLink(ssid);
			        		    		break;
				        			}
		                		}
	                		}
        				}
                		
                		// The device's settings are handed to its hardware manager before the
                		// settings screen opens.
                		ap.getHardwareManager().setDeviceSettings(ap.getDeviceSettings());

                        // proceed into settings now
                        Intent intent = new Intent();
                        intent.putExtra("SHOW_APP_SETTINGS", "1");
                        intent.setClass(this, DeviceSettingsActivity.class);
                        // Request code 6 makes onActivityResult clear the current device when the
                        // settings screen closes.
                        startActivityForResult(intent, 6);
                        break;
                        
                    // Unknown ids fall back to a normal selection without forcing a direct link.
                    default: onSelected(ap, false);
                        break;
            }
        }
        
        return true;
    }

    /**
     * Prompts for the home-network password of the current device and, once it passes WPA
     * validation and matches the device's auth hash, stores it and opens device settings. Wrong or
     * invalid entries lead back to this same prompt, so the loop ends only on success or cancel.
     */
    private void getPasswordForSideLink(final String ssid)
    {
    	// Pop a message box to allow user to set the network password.
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

        View passwordLayout = LayoutInflater.from(this).inflate(R.layout.wifi_password_alert, null);
    	final CheckBox showPasswordBox = (CheckBox)passwordLayout.findViewById(R.id.showPassword);
   		final CheckBox rememberPasswordBox = (CheckBox)passwordLayout.findViewById(R.id.savePassword);

   		final EditText input = (EditText)passwordLayout.findViewById(R.id.passwordField);
    	alert.setView(passwordLayout);

    	showPasswordBox.setText(R.string.showPassword);
    	rememberPasswordBox.setChecked(true);

    	alert.setTitle(R.string.homeNetworkPasswordTitle);
    	alert.setMessage(getResources().getString(R.string.homeNetworkPasswordMessage) + " (" + ssid + ")");

    	input.setHint(R.string.password);
    	// Starts masked; the show-password box switches between the masked and visible password
    	// variations and keeps the no-suggestions flag either way.
    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    	showPasswordBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
    	{
    		@Override
    		public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) 
    		{
    			if (isChecked)
    				input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    			else
    				input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    		}
    	});

    	alert.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    			dialog.dismiss();

    			Editable value = input.getText();	    			
    			String p = value.toString();    			
    			// Invalid passwords go to an error dialog whose OK reopens this prompt.
    			if (SecurityModel.validateWPAPassword(p))
    			{
    				// Check the password against the device's auth hash; if it doesn't
    				// match, prompt for the password again.
    				Device device = WearableSDK.getInstance().getCurrentDevice();
    				// The device is WearableSDK's current device, which case 6 set before
    				// prompting; these locals shadow the ssid parameter.
    				String mac = device.getMAC();
    				String ssid = device.getName();
    				
    				String hash = device.getDeviceSettings().getSecurity().getAuthHash();
    				String myHash = SecurityModel.generateAuthHash(ssid, p, true);
    	        	// Same rule as in case 6: a missing or empty device hash accepts the password,
    	        	// and a mismatch prompts again.
    	        	if (hash != null && hash.length() > 0 && !hash.equals(myHash))
        			{
    	        		getPasswordForSideLink(ssid);
        			}
    	        	else
    	        	{
	        			// The password is saved under this ssid and MAC, and settings then open
	        			// with request code 6 as in case 6.
	        			device.getDeviceSettings().getSecurity().setHomeNetworkSecurityForDevice(ssid, mac, p);
	        			
                        // proceed into settings now
                        Intent intent = new Intent();
                        intent.putExtra("SHOW_APP_SETTINGS", "1");
                        intent.setClass(AlraRelPickerActivity.this, DeviceSettingsActivity.class);
                        startActivityForResult(intent, 6);
    	        	}
    			}
    			else
    				showBadSideLinkPassword(ssid);
    		}
    	});

    	alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    			// canceled.
    			dialog.dismiss();
    		}
    	});

    	alert.show();
    }

    /**
     * Non-cancelable error dialog whose only exit is OK, which reopens the password prompt for the
     * same ssid. A BadTokenException from a window that is no longer valid is logged instead of
     * thrown.
     */
    private void showBadSideLinkPassword(final String ssid)
    {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(R.string.homeNetworkPasswordBadTitle));
        ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordBadMessageWPA));
        ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
                getPasswordForSideLink(ssid);
            }
        });

        try
        {
        	ad.show();
        }
        catch (BadTokenException ex)
        {
        	Log.e("AlraRel", "AlraRelPickerActivity::showBadSideLinkPassword() - Bad window handle showing dialog -->" + ex);
        }
    	
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// are we returning from device settings?
		if (requestCode == 6)
		{
			// Returning from device settings always clears the current device; when the device or
			// its settings is missing, the only difference is that the superclass call is skipped.
			Device device = WearableSDK.getInstance().getCurrentDevice();
			if (device == null || device.getDeviceSettings() == null)
    		{
    			// failed to connect to device, abort.
				if (device != null)
					WearableSDK.getInstance().setCurrentDevice(null);    				
				return;
    		}
			else
			{
		    	WearableSDK.getInstance().setCurrentDevice(null);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Runs on the UI thread, from the Wi-Fi prompt's OK or directly when that prompt is turned
     * off. checkForAndEnableWiFi sets the exit flag back to false when Wi-Fi was already on.
     */
    private void doWifiEnable()
    {
        IAlraRelApplication app = (IAlraRelApplication)getApplication();

        // since we're doing this, we'll want to ensure we disable WIFI on exit.
        app.setDisableWifiOnExitFlag(true);

        // Close if Wifi couldn't be enabled
        if (!WearableSDK.getInstance().getConnectivityProxy().enableWifi())
            finish();
    }

    /**
     * Can be called from any thread: it clears the pending flag at once, then builds and shows the
     * dialog on the UI thread. The show-again box starts checked, and unchecking it before OK
     * turns the help off in client settings. The extra help checkbox is hidden and the dialog
     * closes only through OK.
     */
    public void showHelpDialog()
    {
    	_shouldShowHelpDialog = false;
        runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
		        _helpDialog = new AlertDialog.Builder(AlraRelPickerActivity.this).create();

                View alertLayout = LayoutInflater.from(AlraRelPickerActivity.this).inflate(R.layout.popup_alert, null);
		        final CheckBox showAgainBox = (CheckBox)alertLayout.findViewById(R.id.dontshow);
                final CheckBox helpMeBox = (CheckBox)alertLayout.findViewById(R.id.helpMe);
                showAgainBox.setText(R.string.showAgain);
		        showAgainBox.setChecked(true);

		        _helpDialog.setView(alertLayout);

		        helpMeBox.setVisibility(View.GONE);

		        _helpDialog.setCancelable(false);
		        _helpDialog.setCanceledOnTouchOutside(false);
		        _helpDialog.setIcon(android.R.drawable.ic_dialog_info);
		        _helpDialog.setTitle(getResources().getString(R.string.pickerHelpTitle));
		        _helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay),
		            new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                	dialog.dismiss();
		                	_helpDialog = null;
		                    IAlraRelApplication app = (IAlraRelApplication)getApplication();
		                    if (!showAgainBox.isChecked())
		                        app.getClientSettings().setShowDevicePickerPopup(false);
		                }
		            }
		        );

		        try
		        {
			        _helpDialog.show();
		        }
		        catch (BadTokenException ex)
		        {
		        	Log.e("AlraRel", "AlraRelPickerActivity::showHelpDialog() - Bad window handle showing dialog -->" + ex);
		        }
			}
        });
    }

    /**
     * Called only from onCreate. Both buttons save the dialog's show-again choice, close it and
     * then show the picker help if it is enabled and no device is connected; the connect button
     * also opens the system Wi-Fi IP settings first.
     */
    @SuppressLint("NewApi") 
    private void showSettingsWarning()
    {
    	// Only show this if it isn't already showing and the user hasn't turned it off.
    	if (_wifiSettingsWarningDialog == null)
    	{
    		final IAlraRelApplication app = (IAlraRelApplication)getApplication();
    		if (app.getClientSettings().getShowWifiSettingsMessage())
    		{
    			_wifiSettingsWarningDialog = new SettingsWarningDialog(this, true);
    			_wifiSettingsWarningDialog.getCancelText().setOnClickListener(new View.OnClickListener()
    	        {
    	            @Override
    				public void onClick(View v)
    	            {
    	                // just close the dialog
    		        	app.getClientSettings().setShowWifiSettingsMessage(_wifiSettingsWarningDialog.showAgain());
    	                _wifiSettingsWarningDialog.dismiss();
    	                _wifiSettingsWarningDialog = null;
    	                // This dialog will always show before any help dialog if it's included
    	    	        if (app.getClientSettings().getShowDevicePickerPopup() && !WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice())
    	    	        	showHelpDialog();
    		        }
    	        });

    			_wifiSettingsWarningDialog.getConnectText().setOnClickListener(new View.OnClickListener()
    	        {
    	            @Override
    				public void onClick(View v)
    	            {
    		        	app.getClientSettings().setShowWifiSettingsMessage(_wifiSettingsWarningDialog.showAgain());
    	                _wifiSettingsWarningDialog.dismiss();
    	                _wifiSettingsWarningDialog = null;

    	                Intent i = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
    	                startActivity(i);

    	                // This dialog will always show before any help dialog if it's included
    	    	        if (app.getClientSettings().getShowDevicePickerPopup() && !WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice())
    	    	        	showHelpDialog();
    		        }
    	        });
    	        try
    	        {
    	        	_wifiSettingsWarningDialog.show();
    	        }
    	        catch (BadTokenException ex)
    	        {
    	        	Log.e("AlraRel", "AlraRelPickerActivity::showSettingsWarning() - Bad window handle showing dialog -->" + ex);
    	        }
    		}
    	}
    }

    /**
     * Runs on the onResume background thread up to runOnUiThread; the posted code runs on the UI
     * thread.
     */
    private void checkForAndEnableWiFi()
    {
    	// Remember whether the help dialog should be shown once Wifi has been handled.
    	final boolean showHelpAfter = _shouldShowHelpDialog;

        final IAlraRelApplication app = (IAlraRelApplication)getApplication();
        // When the Wi-Fi prompt may appear, the flag is cleared now so doGetWifi, which runs next
        // on this thread, does not show help over it; the UI code restores it from showHelpAfter.
        if (app.getClientSettings().getShowWifiConnectMessage())
			_shouldShowHelpDialog = false;
        runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
                // For example, pending help with Wi-Fi already on shows the help at once, while
                // pending help with Wi-Fi off and the prompt enabled shows it only after the
                // prompt's OK.
                if (WearableSDK.getInstance().getConnectivityProxy().isWifiEnabled())
                {
		        	// Don't disable the wifi when we exit
		            app.setDisableWifiOnExitFlag(false);
		            _shouldShowHelpDialog = showHelpAfter;
		            if (_shouldShowHelpDialog)
		            	showHelpDialog();
                }
                else
                {
                	// Okay, WiFi is off. Ask the user to turn on WiFi, or enable it directly.
                	if (app.getClientSettings().getShowWifiConnectMessage())
                		showWifiConnectionMessage(showHelpAfter);
                	else
                	{
                        // With the prompt turned off, Wi-Fi is enabled without asking.
                        doWifiEnable();
                        _shouldShowHelpDialog = showHelpAfter;
                        if (_shouldShowHelpDialog)
                        	showHelpDialog();
                	}
                }
			}
        });
    }

    /**
     * OK stores the show-again choice, enables Wi-Fi and shows help if it was pending. Touching
     * outside cannot cancel the dialog, so the cancel path runs only on other cancel actions.
     */
    private void showWifiConnectionMessage(final boolean showHelpAfter)
    {
    	_wifiDialog = new AlertDialog.Builder(this).create();

        View alertLayout = LayoutInflater.from(this).inflate(R.layout.wifi_enable_alert, null);
        final CheckBox showAgainBox = (CheckBox)alertLayout.findViewById(R.id.dontshow);

        _wifiDialog.setView(alertLayout);

        _wifiDialog.setCanceledOnTouchOutside(false);
        _wifiDialog.setIcon(android.R.drawable.ic_dialog_alert);
        _wifiDialog.setTitle(getResources().getString(R.string.enableWifiTitle));
        _wifiDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay),
            new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.dismiss();
                	_wifiDialog = null;
                    IAlraRelApplication app = (IAlraRelApplication)getApplication();
                    if (!showAgainBox.isChecked())
                        app.getClientSettings().setShowWifiConnectMessage(false);

                    doWifiEnable();
                    if (showHelpAfter)
                    	showHelpDialog();
                }
            }
        );
        
        _wifiDialog.setOnCancelListener(new OnCancelListener()
        {
            /**
             * This implementation of
             * {@link DialogInterface.OnCancelListener
             * #onCancel(DialogInterface)} closes this activity.
             * 
             */
			@Override
            public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				_wifiDialog = null;
                finish();
            }
        });

		try
		{	        
			_wifiDialog.show();
	    }
        catch (BadTokenException ex)
        {
        	Log.e("AlraRel", "AlraRelPickerActivity::showWifiConnectionMessage() - Bad window handle showing dialog -->" + ex);
        }
    }
    
    /**
     * Shown by onSelected when the picked device is not connected, and only one instance exists at
     * a time. OK records the show-again choice and then finishes the picker, which is how the
     * selection ends in that case.
     */
    private void showDirectLinkConnectionWarning()
    {
    	if (_directLinkWarningDialog == null)
    	{
    		_directLinkWarningDialog = new AlertDialog.Builder(this).create();

        	View alertLayout = LayoutInflater.from(this).inflate(R.layout.direct_link_connection_alert, null);
	        final CheckBox showAgainBox = (CheckBox)alertLayout.findViewById(R.id.dontshow);
	        showAgainBox.setChecked(true);

    		_directLinkWarningDialog.setView(alertLayout);
    		_directLinkWarningDialog.setCancelable(false);
    		_directLinkWarningDialog.setCanceledOnTouchOutside(false);
    		_directLinkWarningDialog.setIcon(android.R.drawable.ic_dialog_alert);
    		_directLinkWarningDialog.setTitle(getResources().getString(R.string.directConnectWarningTitle));
    		_directLinkWarningDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay),
    				new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which) 
    					{
                            if (!showAgainBox.isChecked())
                            {
        	                    IAlraRelApplication app = (IAlraRelApplication)getApplication();
                                app.getClientSettings().setShowDirectLinkConnectionWarning(false);
                            }
                    		dialog.dismiss();
                        	_directLinkWarningDialog = null;
    						finish();
    					}
    				}
    		);

    		try
    		{	        
    			_directLinkWarningDialog.show();
		    }
	        catch (BadTokenException ex)
	        {
	        	Log.e("AlraRel", "AlraRelPickerActivity::showDirectLinkConnectionWarning() - Bad window handle showing dialog -->" + ex);
	        }
    	}
    }
    
    /**
     * Completes a selection: sets result OK with the starting intent and tears down the previous
     * device if a different one was current. It then makes the new device current and may start a
     * home-network connection. It closes the picker now or after the direct-link warning.
     */
    public void onSelected(final Device ap, final boolean forceDirectLink)
    {
        setResult(RESULT_OK, getIntent());

        IAlraRelApplication app = (IAlraRelApplication)getApplication();
		Device oldAp = WearableSDK.getInstance().getCurrentDevice();
		if (oldAp != null)
		{
		    // When the device changes by name, the old device's monitoring ends and its link is
		    // closed the same way as the disconnect menu item.
		    if (!oldAp.getName().equals(ap.getName()))
		    {
		        app.setFirmwareCheck(false);

				oldAp.endDeviceMonitoring();
                if (oldAp.isConnectedViaHomeNetwork())
                    oldAp.disconnect();
                else
                {
		            WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
		            WearableSDK.getInstance().getConnectivityProxy().revertWifi();
                }
		    }
		}
		else
			app.setFirmwareCheck(false);

		WearableSDK.getInstance().setCurrentDevice(null);
		// The current device is cleared before being set, even when ap is already current. Inside
		// the following branch forceDirectLink is false, so connect always receives true; forcing
		// a direct link or picking a device without home-network support skips the connect call.
		WearableSDK.getInstance().setCurrentDevice(ap);

		// Only attempt side link connection if they wanted to
        if (ap.isHomeNetworkSupported() && !forceDirectLink)
        	ap.connect(!(forceDirectLink), new IDeviceConnectionCompleteHandler()
        	{
				@Override
				public void connectionSuccess()
				{
				}

				@Override
				public void connectionFailed()
				{
				}
        	});

        // isConnected is read right after the connect call; if the device is not connected and the
        // warning is enabled, finishing waits for the warning's OK.
        if (app.getClientSettings().getShowDirectLinkConnectionWarning() && !ap.isConnected())
        	showDirectLinkConnectionWarning();
        else
        	finish();
    }

	/**
	 * Scan callbacks are applied to the adapter on the UI thread.
	 */
	@Override
	public void deviceListChanged(final SmartDeviceList smartList)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		    	// There has been a change in devices. Letting our adapter know is enough to handle it.
		    	_adapter.updateAlraRelAPs(smartList);
			}
		});
	}

	/**
	 * The three status flags are not used; every change rebuilds the status text and redraws the
	 * list on the UI thread.
	 */
	@Override
	public void connectionStatusChanged(boolean isConnectedToDevice, boolean isTimeout, boolean isAuthError)
	{
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                String text = getCurrentWifiName() + "\n" + app.getAppVersionName() + " (" + app.getAppVersionCode() + ")";
                getVersionText().setText(text);

                _adapter.notifyDataSetChanged();
            }
        });
	}

    /**
     * Reads the SSID of the current Wi-Fi connection. It falls back to the R.string.none text when
     * the manager, the connection info or the SSID is missing, or when the SSID is empty or equal
     * to "0x".
     */
    private String getCurrentWifiName()
    {
    	String name;

        WifiManager wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr == null)
            name = getResources().getString(R.string.none);
        else
        {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo == null)
            	name = getResources().getString(R.string.none);
            else
            {
            	name = wifiInfo.getSSID();
            	// Android reports a UTF-8 SSID inside double quotes, so a quoted Home becomes
            	// Home; an unquoted value is returned as it is.
            	if (name == null || name.length() == 0 || name.equals("0x"))
            		name = getResources().getString(R.string.none);
            	else
            	{
            		// strip the surrounding quotes
            		if (name.startsWith("\"") && name.endsWith("\""))
            			name = name.substring(1, name.length() - 1);
            	}
            }
        }

    	return name;
    }
}
