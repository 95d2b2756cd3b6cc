package com.AlraRel.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.LastDevice;
import com.AlraRel.ui.activities.settings.DeviceSettingsActivity;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.APModeDevice;
import com.lorberia.sdk.data.CardFormat;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;

import java.util.List;
import java.util.Locale;

/**
 * The Class StartActivity.
 */
public class StartActivity extends Activity implements ISettingsTaskHandler, IFileListTaskHandler,            IConnectionNotificationHandler, IDeviceNotificationHandler {
	// Task for loading the settings from the client device. 
	/** The settings task. */
	private SettingsTask _settingsTask = null;
	
	// Task for loading the file list for the file explorer. 
	/** The file list task. */
	private FileListTask _fileListTask = null;
	
	/** The cancelled. */
	private boolean _cancelled = false;
	
	// The alert box to show the message of connection failed. 
	/** The connection failed box. */
	private AlertDialog _connectionFailedBox;
	
	/** The connection failed bad password box. */
	private AlertDialog _connectionFailedBadPasswordBox;
	
	
	/** The just set password. */
	private boolean _justSetPassword = false;
	
	/** The okay for settings. */
	private boolean _okayForSettings = false;
	
	/** The needs to pick a device. */
	private boolean _needsToPickADevice = false;
	
	/** The waiting for result. */
	private boolean _waitingForResult = false;
	
	/** The load file count. */
	private int _loadFileCount = 0;
	
	/**
	 * true while an AP password prompt or its bad-password follow-up is open.
	 */
	private boolean _showingAlert = false;
	
	/**
	 * This is static, so permission requests happen once per process and not once per activity
	 * instance.
	 */
	private static boolean _permissionsCovered = false;
	
	/**
	 * Counts reconnects during a settings load. At 5 the attempt gives up.
	 */
	private int _connectRetryFlag = 0;
	
	private String[] _permissions = { 
		    "android.permission.INTERNET",
		    "android.permission.ACCESS_NETWORK_STATE",
		    "android.permission.WRITE_EXTERNAL_STORAGE",
		    "android.permission.ACCESS_WIFI_STATE",
		    "android.permission.CHANGE_WIFI_STATE",
		    "android.permission.CHANGE_WIFI_MULTICAST_STATE",
		    "android.permission.WAKE_LOCK",
		    "android.permission.RECEIVE_BOOT_COMPLETED",
		    "android.permission.KILL_BACKGROUND_PROCESSES",
		    "android.permission.READ_EXTERNAL_STORAGE",
		    "android.permission.ACCESS_FINE_LOCATION",
		    "android.permission.ACCESS_COARSE_LOCATION"
		};
		
		private String[] _permissions2 = {
		    "android.permission.CHANGE_NETWORK_STATE",
		    "android.permission.WRITE_SETTINGS"
		};
		
		/**
		 * Index into _permissions of the next permission to check. It is never reset, so checking
		 * resumes where it stopped.
		 */
		private int _currentPermission = 0;
	
	/**
	 * On create.
	 *
	 * @param savedInstanceState the saved instance state
	 */
    public void onCreate(Bundle savedInstanceState)
    {
    	try {
	        IAlraRelApplication app = null;
	        
	        ((IAlraRelApplication)getApplication()).clientInit(AlraRelConstants.INIT_FLAGS_V1_CLEANUP | AlraRelConstants.INIT_FLAGS_RESET_STATE);
	
	        super.onCreate(savedInstanceState);
	
	        setContentView(R.layout.start);
	
			app = (IAlraRelApplication)getApplication();
	
	        ((IAlraRelApplication)getApplication()).setCurrentActivity(this);
			
	        Log.d("AlraRel", "StartActivity::onCreate() - Initialized.");
			
	        // Set the version label with the correct values. 
	        String version = app.getAppVersionName() + " (" + app.getAppVersionCode() + ")";
	        getVersionField().setText(version);
	
	        setTitle(R.string.app_name);
	        
	        // Setup the retry button handler. 
	        setupButtonHandlers();
	        
	        // Check our intent flags. 
	        Bundle bundle = this.getIntent().getExtras();
	        if (bundle != null)
	        {
	            String value = bundle.getString("flag");
	
	            if (value != null)
	            {
	                // Flag "2" means this activity should leave the device and not connect.
	                // onResume checks the same flag and returns early.
	                if (value.equalsIgnoreCase("2"))
	                {
	                    // This will be the case when a result from the advanced settings panel
	                    //	is sending us back (switch AlraRel menu). As such, invalidate. 
	
	                    if (WearableSDK.getInstance().getCurrentDevice() == null)
	                    {
	                        // This is a special case where our connection has gone away but we
	                        // are still calling back to go to the file preview screen.  We should
	                        // now have a good AP Mode connection available so we'll create
	                        // a new current device and assign it so we can do a disconnect routine.
	
	                        WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
	                        WifiInfo info = manager.getConnectionInfo();
	
	                        if (info != null)
	                        {
	                            String ssid = info.getSSID();
	                            // WifiManager reports an SSID in double quotes when it can be read
	                            // as UTF-8. Both ends are stripped, so "\"Stash\"" becomes
	                            // "Stash".
	                            if (ssid.startsWith("\""))
	                            {
	                            	ssid = ssid.substring(1, ssid.length() - 1); 
	                            }
	                            
	                            // Locale.US keeps the upper-casing of the BSSID the same on every
	                            // device locale. The placeholder is built with no security.
	                            APModeDevice apDevice = new APModeDevice(ssid, info.getBSSID().toUpperCase(Locale.US), info.getRssi(), WiFiSecurityModel.WFS_None);
	                            Device d = new Device(apDevice, false);
	                            // A placeholder is set only for WFD V2 or WMD devices. Any other
	                            // device falls through to the direct doDisconnect below.
	                            if (d.isWFDV2Device() == true || d.isWMDDevice() == true)
	                            {
	                                // Let's set our current device to this place holder.
	                                WearableSDK.getInstance().setCurrentDevice(d);
	
	                                Handler handler = new Handler();
	            	                // Posting to the main looper runs the disconnect after
	            	                // onCreate has returned, so finish and moveTaskToBack are not
	            	                // called in the middle of creation.
	            	                handler.postDelayed(new Runnable()
	            	                {
	            	                    public void run()
	            	                    {
	                                        // Always leave WFT SDK when done. 
	                                        doDisconnect();
	            	                    }
	            	                }, 1);
	            	                // This return skips the direct doDisconnect below, so the
	            	                // disconnect runs only once.
	            	                return;
	                            }
	                        }
	                    }
	
	                    doDisconnect();
	                    return;
	                }
	            }
	
	            // If requested show the AlraRel picker instead of going off to settings.
	            String reVal = bundle.getString("SHOW_AP_LIST");
	            if (reVal != null)
	            {
	                if (reVal.equals("1"))
	                {
	                    // Disable the screen and get the title changed.
	                    updateControls(true);
	
	                    // Kick off the Activity to retrieve an AP List.
	                    Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
	        			// Request code 1 is always the picker, 0 is device settings and 2 is
	        			// MainActivity. onActivityResult dispatches on these codes.
	        			startActivityForResult(intent, 1);
	                    return;
	                }
	            }
	        }
	        
	        // Handle any other launch intents here. 
	        Uri intentData = getIntent().getData();
	        if (intentData != null)
	        {
	        	// Set it as the data for the application. 
	        	app.setIntentFile(intentData);
	        }
	        else if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getExtras().containsKey(Intent.EXTRA_STREAM))
	        {
	            Uri uri = (Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM);
	            app.setIntentFile(uri);
	        }
	        
	        // Set default values in some of the members. 
	        _okayForSettings = false;
	        _cancelled = false;
	
	        
	        // Set controls to configuration phase
	        updateControls(true);
	        
	        // Force a selection of the network.
	        _needsToPickADevice = true;
    	} 
    	catch (Exception e) {
    		// Any exception during creation closes the activity instead of leaving a half-built
    		// screen.
    		finish();
    	}
    }
    
	/**
	 * Leaves the AlraRel. 
	 */
    private void doDisconnect()
	{
		// Nothing happens unless a current device exists or the proxy still reports a connection.
		if (WearableSDK.getInstance().getCurrentDevice() != null || WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice() == true)
		{
			// See if they want to turn off WiFi. 
			IAlraRelApplication appInst = (IAlraRelApplication)getApplication();
			boolean disable = appInst.getDisableWifiOnExitFlag(); 
			
			// The task goes to the background unless WiFi is being turned off and the user is to
			// be asked about it first.
			if (disable == false || appInst.getClientSettings().getShowWifiDisconnectMessage() == false) {  // Only go into the background if not turning off WiFi.
                moveTaskToBack(true);
			}
	                
	        // Post a message saying were leaving the SDK and return to the main screen.
	        String msg = getResources().getString(R.string.wifiServiceDisconnect);
			String name = null;
	        try { //to avoid if device has been disconnacted --> null point exception.
				Device device = WearableSDK.getInstance().getCurrentDevice();
				
				if (device != null) {
					name = device.getName();
				}
				

				// A null or empty device name is replaced with the product name, as is any failure
				// while reading it.
				if (name == null || name.length() == 0) {
		        	msg += " AlraRel";
		        } else {
		            msg += " ";
		            msg += name;
		        }
	        } catch ( Exception exp ) {
	        	msg += " " + "AlraRel";
	        }

	        

	        // Display the message. 
	        Toast toast = Toast.makeText(getApplication().getApplicationContext(), msg, Toast.LENGTH_LONG);
	        toast.show();
			
			// Set the flag in the intent to handle the on resume case properly. 
			getIntent().putExtra("flag", "3");
			
			// Disable the network.  We should still be connected to the current
			// AlraRel.
			if (WearableSDK.getInstance().getConnectivityProxy().revertWifi() == false) {
				WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
			}
			
			if (disable == true) 
			{ 
				if (appInst.getClientSettings().getShowWifiDisconnectMessage()) { 
					// Let them decide to turn off WiFi.
					showDisableWifiMessage();
					// The current device stays set and the activity stays open. The dialog's OK
					// button finishes the exit.
					return;
				} else {
                    WearableSDK.getInstance().getConnectivityProxy().disableWifi();
                }
			}

			// We're done.  Clean up...
			WearableSDK.getInstance().setCurrentDevice(null);

		     // Let the app know we are done.
			appInst.setCurrentActivity(null);
			
			finish();
		}
	}

	/**
	 * On stop.
	 */
	@Override
	public void onStop()
	{
		System.gc();  // try to elicit garbage collection.
		super.onStop();
	}

	/**
	 * On restart.
	 */
	@Override
	public void onRestart()
	{
		super.onRestart();
	}
         
	/**
	 * On back pressed.
	 */
	@Override
	public void onBackPressed()
	{
	    // Flag cancelled so that the responses do nothing. 
	    _cancelled = true;
	
	    // Cancel the various requests. 
	    if (_settingsTask != null)
	        _settingsTask.cancel(true);
	
	    if (_fileListTask != null)
	        _fileListTask.cancel(true);
	
	
	    // Dereference them. 
	    _settingsTask = null;
	    _fileListTask = null;
	
	    // Hide the connection failed box. 
	    hideConnectionFailedBox();
	    hideConnectionFailedBadPasswordBox();
	
	    // Restore the user interface labels, and resume the main view. 
	    updateControls(true);
	
	    // The device network is dropped before WiFi is reverted, and then the picker is reopened.
	    WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
	
	    WearableSDK.getInstance().getConnectivityProxy().revertWifi();
	    
	    // Go back to picker screen. 
	    Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
		startActivityForResult(intent, 1);
	}
	
	protected void requestPermission() {
		// This walks _permissions from _currentPermission. The first missing one requests the
		// whole list with code 1. When all are granted, the second list is checked and requested
		// with code 2. Because _permissionsCovered is static, the request is made at most once per
		// process. Recursion goes at most as deep as the twelve entries.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && _permissionsCovered == false) {
			if (checkSelfPermission(_permissions[_currentPermission]) != PackageManager.PERMISSION_GRANTED) {
				_permissionsCovered = true;
				requestPermissions(_permissions, 1);
			} else {
				_currentPermission++;
				if (_currentPermission < _permissions.length) {
					requestPermission();
				} else {
					if (checkSelfPermission(_permissions2[0]) != PackageManager.PERMISSION_GRANTED) {
						_permissionsCovered = true;
						requestPermissions(_permissions2, 2);
					} else if (checkSelfPermission(_permissions2[1]) != PackageManager.PERMISSION_GRANTED) {
						_permissionsCovered = true;
						requestPermissions(_permissions2, 2);
					}
				}
			}
		}
	}
	
	/**
	 * Request Permission Handler
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 chains straight into the request for the second list. Only the code 2 result
		// moves on to the picker or re-adds the listeners.
		if (_permissionsCovered) {
			if (requestCode == 1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(_permissions2, 2);
				}
			} else {
				runOnUiThread(new Runnable() {
		            public void run() {
		        		if (_needsToPickADevice == true) {
		        			// Kick off the Activity to retrieve an AP List.
		                    Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
		        			startActivityForResult(intent, 1);
		        		}
		        		else
		        		{
		        		    // We've returned here, let's get rid of this flag.
		        		    _waitingForResult = false;
		        		    
		        		    // We're good to go.  Re-add the listeners.
		        			WearableSDK.getInstance().getConnectivityProxy().addHandler(StartActivity.this);
		        			WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(StartActivity.this, true);
		        		}
		        	}
				});
			}
		}
	}
        
	/**
	 * On resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Flag "2" means a device switch is under way, so none of the work below should start.
		boolean resuming = false;  // Requesting a result with flag = 2 sets resuming = true. 
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			String value = bundle.getString("flag");
	
		    if (value != null)
		    {
		        if (value.equalsIgnoreCase("2"))
		        {
		            // This will be the case when a result from the advanced settings panel
		            // is sending us back (switch AlraRel menu). As such, invalidate.
		            resuming = true;
		        }
		    }
		}
		
		if (resuming == true) {
			// Returning here keeps a switch-device round trip from opening the picker again while
			// the disconnect is in progress.
			return; // Don't requests a result again.
		}
		
		// The order is permissions first, then the picker, then the listeners. _waitingForResult
		// stops a second picker or permission request from starting while one is still pending.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && _permissionsCovered == false && _waitingForResult == false) {
		
			// Kick off the permission requests for user application.
			_waitingForResult = true;
			
			requestPermission();
		}
		else if (_needsToPickADevice == true)
		{
		    if (_waitingForResult == false) {
		    	_waitingForResult = true;
		    	
				// Kick off the Activity to retrieve an AP List.
			    Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
				startActivityForResult(intent, 1);
			}
		}
		else
		{
	        // We're good to go.  Re-add the listeners.
		    WearableSDK.getInstance().getConnectivityProxy().addHandler(this);
		    WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(this, true);
		}
	}

	@Override
    protected void onPause() {
		// Remove our appropriate listeners if we do something else on
        // a client device.
        WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
        WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(this);

		super.onPause();
    }

	/**
	 * On create options menu.
	 *
	 * @param menu the menu
	 * @return true, if successful
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only enable options during the final stage. 
		if (_okayForSettings)
		{
			// From Honeycomb on, a device with a hardware menu key gets the flat V7 items, and any
			// other device gets an action-bar submenu. Before Honeycomb the V7 items are always
			// used.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    {   
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
		        	    // V7 Menu Approach.
		        	    createV7SettingsMenu(menu);
		        	}
				    else
				    {
				        // V11 Menu Approach.
				        createV11SettingsMenu(menu);
				    }
				}
				else {
					// V11 Menu Approach.
			        createV11SettingsMenu(menu);
				}
		    }
		    else
		    {
		        // V7 Menu Approach.
		        createV7SettingsMenu(menu);
		    }
		}
	
		// true is returned even when no items were added, so the menu is still allowed to show.
		return true;
	}
	
	/**
	 * Creates the V11 or above version of the settings menu.
	 *
	 * @param menu the menu
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void createV11SettingsMenu(Menu menu)
	{
	    // The item ids 5, 2 and 3 here and 6 and 7 in the V7 menu are all distinct.
	    SubMenu subMenu = menu.addSubMenu(Menu.FIRST, 5, 5, "");
	    if (_okayForSettings == false)
	    {
	        subMenu.setIcon(R.drawable.settings_dark);
	        subMenu.setGroupEnabled(Menu.FIRST, false);
	    }
	    else
	    {
	        subMenu.setIcon(R.drawable.settings);
	        subMenu.setGroupEnabled(Menu.FIRST, true);
	    }
	
	    // The submenu is pinned in the action bar instead of being placed in the overflow menu.
	    subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    if (_okayForSettings)
	    {
		    // Add the settings menu item to the sub-menu. 
		    MenuItem settings = subMenu.add(Menu.FIRST, 2, 3, getResources().getString(R.string.menuSettings));
		    settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
				public boolean onMenuItemClick(MenuItem item) {
		           switchToSettings();
		           return true;
				}
			});
		    settings.setIcon(R.drawable.settings);
		    
		    MenuItem disconnect = subMenu.add(Menu.FIRST, 3, 4, getResources().getString(R.string.menuSwitchAlraRel));
		    disconnect.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
				public boolean onMenuItemClick(MenuItem item) {

				    // Disable the menus.
					updateControls(true);
					
				    Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
	    			startActivityForResult(intent, 1);
		            return true;
				}
			});
		    disconnect.setIcon(R.drawable.a02_grey);
	    }
	}
	
	private void createV7SettingsMenu(Menu menu)
	{
		MenuItem settings = menu.add(Menu.FIRST, 6, 6, getResources().getString(R.string.menuSettings));
        settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
			public boolean onMenuItemClick(MenuItem item) {
               switchToSettings();
               return true;
			}
		});
        settings.setIcon(R.drawable.settings);
        
        MenuItem disconnect = menu.add(Menu.FIRST, 7, 7, getResources().getString(R.string.menuSwitchAlraRel));
        disconnect.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
			public boolean onMenuItemClick(MenuItem item) {

			    // Disable the menus.
				updateControls(true);
				
			    Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
    			startActivityForResult(intent, 1);
	            return true;
			}
		});
        disconnect.setIcon(R.drawable.a02_grey);
	}

	/**
	 * Switch to settings. OnClick handler for when user selects the settings menu item.
	 */
	private void switchToSettings()
	{
	    Log.d("AlraRel", "StartActivity::switchToSettings() - Switching to settings view.");
	
	    Intent intent = new Intent();
	    intent.setClass(StartActivity.this, DeviceSettingsActivity.class);
	    startActivityForResult(intent, 0);
	}
	
	/**
	 * Show disable wifi message.
	 */
	private void showDisableWifiMessage()
	{
	    // The dialog cannot be cancelled, so OK is the only way out, and OK always finishes the
	    // activity.
	    AlertDialog ad = new AlertDialog.Builder(this).create();
	    
	    LayoutInflater inflater = LayoutInflater.from(StartActivity.this);
	    View alertLayout = inflater.inflate(R.layout.wifi_disable_alert, null);
	    final CheckBox showAgainBox = (CheckBox)alertLayout.findViewById(R.id.dontshow);
	    
	    ad.setView(alertLayout);
	    ad.setCancelable(false);
	    ad.setCanceledOnTouchOutside(false);
	    ad.setIcon(android.R.drawable.ic_dialog_alert);
	
	    ad.setTitle(getResources().getString(R.string.disableWifiTitle));
	    ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), 
	        new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	                dialog.dismiss();
	                
	                IAlraRelApplication app = (IAlraRelApplication)getApplication();
	                
	                if (showAgainBox.isChecked() == false) {
	                	app.getClientSettings().setShowWifiDisconnectMessage(false);
	                }
	                
	                WearableSDK.getInstance().getConnectivityProxy().disableWifi();
	                WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
	                
	                app.setCurrentActivity(null);
	                
	                finish();
	            }
	        }
	    );
	    
	    // The progress and error views are hidden so that only the dialog remains on screen.
	    getConnectingProgress().setVisibility(View.GONE);
	    getConnectingText().setVisibility(View.GONE);
	    getErrorText().setVisibility(View.GONE);
	    getRetryButton().setVisibility(View.GONE);
	    
	    try {
	        // Display the alert box. 
	        ad.show();
	
	    } catch (WindowManager.BadTokenException ex) {
	        Log.e("AlraRel", "StartActivity::showDisableWifiMessage() - Bad window handle showing dialog -->" + ex);
	        
	    }
	}
	
	/** 
	 * On activity result, async event handler to customize what happens when we return from a result.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Any returned result ends the wait, so onResume will not start the picker again unless
	    // another flow does.
	    _needsToPickADevice = false;
	    _waitingForResult = false;
	    
		hideConnectionFailedBox();
		hideConnectionFailedBadPasswordBox();
		
		// Returning from device settings only clears the firmware-update flag. No reconnect is
		// attempted.
		if (requestCode == 0)
		{
		    final IAlraRelApplication appInst = (IAlraRelApplication)getApplication();
		    appInst.setUpdatingFirmware(false);
		}
	    else if (resultCode == RESULT_OK && requestCode == 1)
	    {
	        // The menu stays hidden until settingsSuccessful sets this again.
	        // invalidateOptionsMenu rebuilds the menu so the hidden state takes effect.
	        _okayForSettings = false;  // Must wait until all settings get loaded. 
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
	        
	        // If they selected an SSID, then attempt to connect to it.
	        _cancelled = false;
	        
	        // The forced password extra is read but not used.
	        if (data != null)
	            data.getStringExtra("RESULT_FORCE_PASS");

	        Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
	        IAlraRelApplication appInst = (IAlraRelApplication)getApplication();
	        
	        // A null device shows the error text and the retry button.
	        if (currentDevice == null) {
	            // We MUST have a device at this point. 
	            updateControls(false);
	        }
	        else
	        {
	            String ssid = currentDevice.getName();
	            
	            if (currentDevice.isConnected() == false) {
	                // A secure AP first tries the password saved under its MAC. The user is asked
	                // only when none is saved.
	                if (currentDevice.isAPSecure()) {
	                  	String mac = currentDevice.getMAC();
	                	String pw = appInst.getClientSettings().getWifiPassword(mac);
	                	if (pw == null) {
	                		updateControls(true);
	                		getPasswordForAP(ssid);
	                	} else
	                		switchWifi(currentDevice, pw);
	                }
	                else {
	                    switchWifi(currentDevice, null);
	                }
	                
	            }
	            else { // This device is already connected and probably coming from the splash screen and needs the password.
	                // Devices reached through the home network need their side link password
	                // checked before files load. Any other connected device reloads its settings
	                // first.
	                if (currentDevice.getDeviceSettings() != null && currentDevice.isConnectedViaHomeNetwork() == true)
	                {
	                    SecurityModel sec = currentDevice.getDeviceSettings().getSecurity();
	                    DeviceFeatures feat = currentDevice.getDeviceSettings().getFeatures();
	
	                    if ((feat.hasSecurity() == true) && (sec.homeNetworkMayRequirePassword() == true))
	                    {
	                        // We only need a password if there's an actual guess there's a password. 
	                        // It's possible the hardware has a security model implemented in a newer
	                        // firmware version or card opens, but we have stored credentials from
	                        // a previous security implementation on the card.
	                    	if (sec.hasHomeNetworkSecurityForDevice(ssid, currentDevice.getMAC()) == false)
	                        {
	                            // We need a password. 
	                            updateControls(false);
	                            
	                            getPasswordForSideLink(ssid);
	                        }
	                        else
	                        {
	                            // Same rules apply for saved passwords...
	                            String curDeviceName = currentDevice.getName();
	                            String curMAC = currentDevice.getMAC();
	                            String fetchedAuthHash = currentDevice.getDeviceSettings().getSecurity().getAuthHash();
	                            String expectedAuthHash = SecurityModel.generateAuthHash(curDeviceName, 
	                                currentDevice.getDeviceSettings().getSecurity().homeNetworkSecurityPasswordForDevice(curDeviceName, curMAC), true);

	                            // If there is a mismatch, then that could be an indication that the device has
	                            // recently had a factory reset and the security model has been cleared.
	                            if (fetchedAuthHash != null && fetchedAuthHash.length() > 0 && fetchedAuthHash.equals(expectedAuthHash) == false)
	                            {
	                                updateControls(false);
	                                getPasswordForSideLink(ssid);
	                            }
	                            else
	                            {
	                            	// Important. 
	    		                	currentDevice.getHardwareManager().setDeviceSettings(currentDevice.getDeviceSettings());

	    		                	// Save the last device name in settings. 
	    		                	LastDevice lastDevice = new LastDevice(currentDevice);
	    		                	appInst.getClientSettings().setLastDevice(lastDevice);
	                                
	                                // Otherwise, we should be good to start the file picking engine. 
		    	                    _loadFileCount = 0;
		    	                    loadFileList();
	                            }
	                        }
	                    } 
                        else
                        {
                        	// Important. 
		                	currentDevice.getHardwareManager().setDeviceSettings(currentDevice.getDeviceSettings());

		                	// Save the last device name in settings. 
		                	LastDevice lastDevice = new LastDevice(currentDevice);
		                	appInst.getClientSettings().setLastDevice(lastDevice);
                            
                            // Otherwise, we should be good to start the file picking engine. 
    	                    _loadFileCount = 0;
    	                    loadFileList();
                        }
	                }
	                else {
	                    // Kick off SettingsTask
	                    loadSettings();
	                }
	            }
	        }
	    }
	    else if (requestCode == 1)
	    {
		    // The picker was left without a choice, so the activity exits. WiFi is turned off if
		    // configured, otherwise it is reverted when still connected, and then the activity
		    // finishes.
		    final IAlraRelApplication appInst = (IAlraRelApplication)getApplication();
		    boolean disable = appInst.getDisableWifiOnExitFlag();
		    
		    if (disable == true) 
			{ 
	    		if (appInst.getClientSettings().getShowWifiDisconnectMessage()) { 
	    			// Let them decide to turn off WiFi.
	    			showDisableWifiMessage();
	    			return;
	    		} else {
	                WearableSDK.getInstance().getConnectivityProxy().disableWifi();
	            }
			} else if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice()) {
				// Set WiFi back to how we found it. 
	            WearableSDK.getInstance().getConnectivityProxy().revertWifi();
	        }
		    
	        WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
	
	        finish();
	    }
	    else if (requestCode == 2)
	    {
		    // Returning from MainActivity always reopens the picker.
		    Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
			startActivityForResult(intent, 1);
	    }
	}
	
	/**
	 * Asks for the home network password of the side link.
	 *
	 * @param ssid the ssid
	 */
	private void getPasswordForSideLink(final String ssid)
	{
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    LayoutInflater inflater = LayoutInflater.from(StartActivity.this);
	    View passwordLayout = inflater.inflate(R.layout.wifi_password_alert, null);
	    final CheckBox showPasswordBox = (CheckBox)passwordLayout.findViewById(R.id.showPassword);
	    final CheckBox rememberPasswordBox = (CheckBox)passwordLayout.findViewById(R.id.savePassword);
	    final EditText input = (EditText)passwordLayout.findViewById(R.id.passwordField);

	    alert.setView(passwordLayout);
	    showPasswordBox.setText(R.string.showPassword);
	    rememberPasswordBox.setChecked(true);

	    alert.setTitle(R.string.homeNetworkPasswordTitle);
	    alert.setMessage(getResources().getString(R.string.homeNetworkPasswordMessage) + " (" + ssid + ")");
	    
    	input.setHint(R.string.password);
    	input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	
    	showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
				if (isChecked)
					input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				else 
					input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
    	});

	    alert.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		dialog.dismiss();
		    
            	String password = input.getText().toString();
            	
            	// The side link password is always checked against the WPA rules, whatever the
            	// AP's own security type.
            	if (SecurityModel.validateWPAPassword(password) == true)
	            {
	            	Device device = WearableSDK.getInstance().getCurrentDevice();
	            	
		               // Now that we have a good password, we should go ahead and re-authenticate
		                // the user to the existing name.
		                String mac = device.getMAC();
		                String name = device.getName();
		                String fetchedAuthHash = device.getDeviceSettings().getSecurity().getAuthHash();
		                String expectedAuthHash = SecurityModel.generateAuthHash(name, password, true);
	
		                // If there is a mismatch, then that could be an indication that the device has
		                // recently had a factory reset and the security model has been cleared.
		                if (fetchedAuthHash != null && fetchedAuthHash.length() > 0 && fetchedAuthHash.equals(expectedAuthHash) == false)
		                    getPasswordForSideLink(name);
		                else 
		                {
		                    device.getDeviceSettings().getSecurity().setHomeNetworkSecurityForDevice(name, mac, password);
		                	// This flag makes a following settings failure show the bad-password
		                	// box instead of the lost-connection box.
		                	_justSetPassword = true;
		                	loadSettings();
		                }
	            }
	            else
	            {
	                // Show the message about WiFi security not matching up.
	                showBadSideLinkPassword(ssid);
	            }
	    	}
    	});
	    
	    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
		    	Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
	        	if (currentDevice != null)
	        	{
	        		// Clearing the device before reopening the picker makes the picker start with
	        		// no current device.
	        		WearableSDK.getInstance().setCurrentDevice(null);
	        	}
	            
	        	dialog.dismiss();
	        	
		        // Cancel the reconnection loop and go back to picking AirStashes.
	        	Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
    			startActivityForResult(intent, 1);
	    	}
    	});
	    
	    alert.show();
	}
	
	/**
	 * Shows the bad side link password failure.
	 *
	 * @param ssid the ssid
	 */
	private void showBadSideLinkPassword(final String ssid)
	{
	    AlertDialog ad = new AlertDialog.Builder(this).create();
	    ad.setCancelable(false);
	    ad.setIcon(android.R.drawable.ic_dialog_alert);
	
	    ad.setTitle(getResources().getString(R.string.deviceSettingsConnectivityHomeBadPassTitle));
	    ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordBadMessageWPA));
	    
	    ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), 
	        new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	                dialog.dismiss();
	                getPasswordForSideLink(ssid);
	            }
	        }
	    );
	    
	    try {
	        // Display the alert box. 
	        ad.show();
	
	    } catch (WindowManager.BadTokenException ex) {
	        Log.e("AlraRel", "StartActivity::showBadSideLinkPassword() - Bad window handle showing dialog -->" + ex);
	        
	    }
	}
	
	/**
	 * Asks for the AP password on demand and switches to the device's network with it. 
	 *
	 * @param ssid the ssid
	 */
	private void getPasswordForAP(final String ssid)
	{
	    final IAlraRelApplication appInst = (IAlraRelApplication)getApplication();
	    // This guard keeps password prompts from stacking. The cancel button, a valid password and
	    // the bad-password OK button each clear it.
	    if (_showingAlert == false) 
	    {
	    	_showingAlert = true;
	    	
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
		    LayoutInflater inflater = LayoutInflater.from(StartActivity.this);
		    View passwordLayout = inflater.inflate(R.layout.wifi_password_alert, null);
		    final CheckBox showPasswordBox = (CheckBox)passwordLayout.findViewById(R.id.showPassword);
		    final CheckBox rememberPasswordBox = (CheckBox)passwordLayout.findViewById(R.id.savePassword);
		    final EditText input = (EditText)passwordLayout.findViewById(R.id.passwordField);
		    
		    alert.setView(passwordLayout);
		    showPasswordBox.setText(R.string.showPassword);
		    rememberPasswordBox.setChecked(true);
		 		    
	    	alert.setTitle(R.string.deviceSettingsGeneralPasswordMessage);
	    	alert.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordMessage) + " (" + ssid + ")");
	    	
	    	input.setHint(R.string.password);
	    	input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    	
	    	showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
					if (isChecked)
						input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					else 
						input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
	    	});
	
		    alert.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		dialog.dismiss();
			    
	            	String password = input.getText().toString();
	            	Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
	            	WiFiSecurityModel model = currentDevice.getSecurityType();
	            	
	            	// The password is validated against the AP's security type, which is either
	            	// WEP or WPA.
	            	if (SecurityModel.validateWiFiSecurity(model, password) == true)
		            {
	            		// In case we dismissed the wrong password window. 
	            		_showingAlert = false; 
	            		
	            		// Save it if they checked the box. 
	            		if (rememberPasswordBox.isChecked() == true)
	            		{
	            			String mac = currentDevice.getMAC();
	            			appInst.getClientSettings().setWifiPassword(mac, password);
	            		}
	            		
			            // Set the flag. 
	                	_justSetPassword = true;

	                    // We're good...set the device and give it a go.
	                	switchWifi(currentDevice, password);
		            }
		            else
		            {
		                // Show the message about WiFi security not matching up.
		                showBadPassword(ssid);  // WPA or WEP
		            }
		    	}
	    	});
		    
		    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	public void onCancel(DialogInterface dialog) {
		    		_showingAlert = false;
		    	}
		    });
		    
		    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		_showingAlert = false;
		    		
				   	Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
		        	if (currentDevice != null)
		        	{
		        		WearableSDK.getInstance().setCurrentDevice(null);
		        	}
		            
		        	dialog.dismiss();
		        	
			        // Cancel the reconnection loop and go back to picking AirStashes.
			    	Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
					startActivityForResult(intent, 1);
		    	}
	    	});
		    
		    alert.show();
	    }
	}
	
	/**
	 * Shows the bad WiFi password failure of a wrong WEP/WPA password.
	 *
	 * @param ssid the ssid
	 */
	private void showBadPassword(final String ssid)
	{
	    AlertDialog ad = new AlertDialog.Builder(this).create();
	    ad.setCancelable(false);
	    ad.setIcon(android.R.drawable.ic_dialog_alert);
	
	    ad.setTitle(getResources().getString(R.string.deviceSettingsGeneralPasswordTitle));
	    Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
	    WiFiSecurityModel model = currentDevice.getSecurityType();
	    // Only WEP gets the WEP message. Every other type gets the WPA text.
	    if (model == WiFiSecurityModel.WFS_WEP) {
	    	ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordBadMessageWEP));
	    } else {
	    	ad.setMessage(getResources().getString(R.string.deviceSettingsGeneralPasswordBadMessageWPA));
	    }
	    
	    ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), 
	        new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	                dialog.dismiss();
	                // The guard must be cleared before prompting again, or getPasswordForAP would
	                // do nothing.
	                _showingAlert = false;
	                
	                getPasswordForAP(ssid);
	            }
	        }
	    );
	        
	    try {
	        // Display the alert box. 
	        ad.show();
	
	    } catch (WindowManager.BadTokenException ex) {
	        Log.e("AlraRel", "StartActivity::showBadWEPPassword() - Bad window handle showing dialog -->" + ex);
	        
	    }
	}
	
	
	/**
	 * Switch wifi. 
	 *
	 * @param device the device
	 * @param password the password
	 */
	private void switchWifi(Device device, String password)
	{
		// Each new connection starts with a fresh reconnect budget for connectionStatusChanged.
		_connectRetryFlag = 0;

        WearableSDK.getInstance().getConnectivityProxy().selectDevice(device, password);
        WearableSDK.getInstance().getConnectivityProxy().connect(true);
        
        IAlraRelApplication client = (IAlraRelApplication)getApplication();
        // File data kept by the app is reset for the newly selected device.
        client.resetFileData();
        
        updateControls(true);
	}

	/**
	 * Gets the version field. 
	 *
	 * @return the version field
	 */
	private TextView getVersionField()
	{
	    return (TextView)findViewById(R.id.versionLabel);
	}
	
	/**
	 * Gets the error text. 
	 *
	 * @return the error text
	 */
	private TextView getErrorText()
	{
	    return (TextView)findViewById(R.id.connectionErrorLabel);
	}

	/**
	 * Gets the retry button. 
	 *
	 * @return the retry button
	 */
	private Button getRetryButton()
	{
	    return (Button)findViewById(R.id.retryButton);
	}
	
	/**
	 * Gets the connecting text.  Usually reads "Connecting..."
	 *
	 * @return the connecting text
	 */
	private TextView getConnectingText()
	{
	    return (TextView)findViewById(R.id.connectingLabel);
	}
	
	/**
	 * Gets the connecting progress bar. 
	 *
	 * @return the connecting progress
	 */
	private ProgressBar getConnectingProgress()
	{
	    return (ProgressBar)findViewById(R.id.connectingProgress);
	}
	
	/**
	 * Setup button handlers.
	 */
	private void setupButtonHandlers()
	{
	    getRetryButton().setOnClickListener( new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	           // The retry button replays the picker's success path with no intent data, reusing
	           // whatever device is still current.
	           onActivityResult(1, RESULT_OK, null);
	        }
	    });
	}

	/**
	 * Initiates loading the settings. 
	 */
	@SuppressLint("NewApi")
	private void loadSettings()
	{
	    // Only load if the loading was not cancelled. 
	    if (_cancelled == false)
	    {
	        // Update the state of the UI. 
	    	updateControls(true);
	
	        // Start the settings task. 
	        Device device = WearableSDK.getInstance().getCurrentDevice();
	        // With plain execute, API 11 and later run the settings task serially on the single
	        // default background thread. The file list task below is put on the thread pool
	        // instead.
	        _settingsTask = new SettingsTask(device.getAddress(), device.getPort(), true, this);
	        _settingsTask.execute(device);
	    }
	}
	
	/**
	 * Initiates the loading of the initial file list.
	 */
	private void loadFileList()
	{
	    // Only load if the loading was not cancelled. 
	    if (_cancelled == false)
	    {
	        // Get the UI in order. 
	        getConnectingText().setText(R.string.loadingFoldersData);
	        
	        // Start the file loading task/service. 
	        _fileListTask = new FileListTask(this, "/", true, true);
	        // From Honeycomb on, the thread pool lets the listing run in parallel with other
	        // AsyncTasks instead of queuing behind them.
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        	_fileListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WearableSDK.getInstance().getCurrentDevice());
	        else
	        	_fileListTask.execute(WearableSDK.getInstance().getCurrentDevice());
	    }
	}

	/**
	 * Invoked when the SettingsTask completes successfully. 
	 */
	public void settingsSuccessful(ISettingsManager settings)
	{
	    // Make sure this variable is not set. 
	    _justSetPassword = false;
	
	    // Dereference the task. 
	    _settingsTask = null;
	
	    // Flag that the user may click settings after it is all loaded. 
	    _okayForSettings = true;
	
	    Device device = WearableSDK.getInstance().getCurrentDevice();
	    
	    IAlraRelApplication appInst = (IAlraRelApplication)getApplication();
	    
	    // Check if password is even needed or not. 
	    if (device.getDeviceSettings() != null && device.isConnectedViaHomeNetwork() == true)
	    {
	        String curDeviceName = device.getName();
	        SecurityModel sec = device.getDeviceSettings().getSecurity();
	        DeviceFeatures feat = device.getDeviceSettings().getFeatures();
	
	        if ((feat.hasSecurity() == true) && (sec.homeNetworkMayRequirePassword() == true))
	        {
	            // We only need a password if there's an actual guess there's a password. 
	            // It's possible the hardware has a security model implemented in a newer
	            // firmware version or card opens, but we have stored credentials from
	            // a previous security implementation on the card.
	        	if (sec.hasHomeNetworkSecurityForDevice(curDeviceName, device.getMAC()) == false)
	            {
	                // We need a password. 
	                updateControls(false);
	                
	                getPasswordForSideLink(curDeviceName);
	                return;
	            }
	            else
	            {
	                String curMAC = device.getMAC();
	                String fetchedAuthHash = device.getDeviceSettings().getSecurity().getAuthHash();
	                String expectedAuthHash = SecurityModel.generateAuthHash(curDeviceName, 
	                    device.getDeviceSettings().getSecurity().homeNetworkSecurityPasswordForDevice(curDeviceName, curMAC), true);
	    
	                // If there is a mismatch, then that could be an indication that the device has
	                // recently had a factory reset and the security model has been cleared.
	                if (fetchedAuthHash != null && fetchedAuthHash.length() > 0 && fetchedAuthHash.equals(expectedAuthHash) == false)
	                {
	                    updateControls(false);
	                    getPasswordForSideLink(curDeviceName);
	                    return;
	                }
	            }
	        }
	    }
	    
	    // Important. 
    	device.getHardwareManager().setDeviceSettings(settings);
    	
    	// Save the last device name in settings. 
    	LastDevice lastDevice = new LastDevice(device);
    	appInst.getClientSettings().setLastDevice(lastDevice);
    	
	    // Everything is fine, load the file list.
	    _loadFileCount = 0;
	    loadFileList();
	}

	/**
	 * Invoked when the SettingsTask fails. 
	 */
	public void settingsFailed()
	{
	    _settingsTask = null;
	
	    // While the device still reports connected, every failure starts another load. No count
	    // limits this path, unlike the connect and file-list retries.
	    if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice() == true)
	    {
	    	Log.e("WearableSDK", "StartActivity::settingsFailed() - Settings Request Failed, yet device is connected..retrying.");
	    	loadSettings();
	    	return;
	    }
	
	    // Nothing was returned in the settings task.  We won't
	    // be able to reliably change the WiFi password here...flag for bad password.
	    if (_justSetPassword == true)
	    {
	        showConnectionFailedBadPasswordBox();
	    }
	    else
	    {
	        showConnectionFailedMessage();
	    }
	}
	
	/**
	 * Shows the connection failed message dialog box. 
	 */
	private void showConnectionFailedMessage()
	{
	    // Only one failure box exists at a time. The reference is cleared by either button or by
	    // hideConnectionFailedBox, which allows the next one.
	    if (_connectionFailedBox == null)
	    {
	        _connectionFailedBox = new AlertDialog.Builder(this).create();
	        _connectionFailedBox.setCancelable(false);
	        _connectionFailedBox.setCanceledOnTouchOutside(false);
	        _connectionFailedBox.setIcon(android.R.drawable.ic_dialog_alert);
	        
	        _connectionFailedBox.setTitle(getResources().getString(R.string.connectionLostTitle));
	        _connectionFailedBox.setMessage(getResources().getString(R.string.connectionLostMessage));
	        _connectionFailedBox.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), 
	            new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    dialog.dismiss();
	                    
	                    _connectionFailedBox = null;
	                    // On retry, a dropped link is reconnected with a fresh retry count. A link
	                    // that is still up just reloads settings.
	                    if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice() == false) {
	                    	_connectRetryFlag = 0;
	                    	
	                    	updateControls(true);
	                        
	                        WearableSDK.getInstance().getConnectivityProxy().connect(false);

	                    } else {
	                    	loadSettings();
	                    }
	                }
	            }
	        );

	        _connectionFailedBox.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dismiss), 
	            new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    dialog.dismiss();
	                    
	                    _connectionFailedBox = null;
	                    IAlraRelApplication appInst = (IAlraRelApplication)getApplication();
	                    
	                    // Disable the network.  On the main screen we should
	                    // still be connected to the current AlraRel.
	                    WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
	                    
	                    // Flag that the WiFi settings message should be shown.
	                    appInst.getClientSettings().setShowWifiSettingsMessage(true);
	                    
	                    // Disable the screen and get the title changed.
	                    updateControls(true);
	                    
	                    // Go back to picker screen. 
	                	Intent intent = new Intent(getBaseContext(), AlraRelPickerActivity.class);
	        			startActivityForResult(intent, 1);
	                }
	            }
	        );
	        
	        try {
	            // Display the alert box. 
	            _connectionFailedBox.show();
	
	        } catch (WindowManager.BadTokenException ex) {
	            Log.e("AlraRel", "StartActivity::showConnectionFailedMessage() - Bad window handle showing dialog -->" + ex);
	                
	        }
	    }
	}
	
	/**
	 * Hides the connection failed box. 
	 */
	private void hideConnectionFailedBox()
	{
	    if (_connectionFailedBox != null)
	    {
	        // dismiss can throw IllegalArgumentException once the window is detached. The
	        // reference is cleared either way.
	        try {
	            _connectionFailedBox.dismiss();
	        } catch (IllegalArgumentException e) {
	            Log.e("AlraRel", "MainActivity::hideConnectionFailedBox() - Exception closing loading update progress box: " + e.toString());
	        }
	        
	        _connectionFailedBox = null;
	    }
	}
	
	/**
	 * Hides the connection failed bad password box. 
	 */
	private void hideConnectionFailedBadPasswordBox()
	{
	    if (_connectionFailedBadPasswordBox != null)
	    {
	        try {
	            _connectionFailedBadPasswordBox.dismiss();
	        } catch (IllegalArgumentException e) {
	            Log.e("AlraRel", "MainActivity::hideConnectionFailedBadPasswordBox() - Exception closing loading update progress box: " + e.toString());
	        }
	        
	        _connectionFailedBadPasswordBox = null;
	    }
	}
	
	/**
	 * Shows the connection failed bad password message dialog box. 
	 */
	private void showConnectionFailedBadPasswordBox()
	{
	    if (_connectionFailedBadPasswordBox == null)
	    {
	        _connectionFailedBadPasswordBox = new AlertDialog.Builder(this).create();
	        _connectionFailedBadPasswordBox.setCancelable(false);
	        _connectionFailedBadPasswordBox.setIcon(android.R.drawable.ic_dialog_alert);
	        
	        _connectionFailedBadPasswordBox.setTitle(getResources().getString(R.string.connectionErrorBadPasswordTitle));
	        _connectionFailedBadPasswordBox.setMessage(getResources().getString(R.string.connectionErrorBadPasswordMessage));
	        _connectionFailedBadPasswordBox.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), 
	            new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    dialog.dismiss();
	                    
	                    _connectionFailedBadPasswordBox = null;
	                    
	                    // The bad-password OK button asks for the AP password again, using the
	                    // current device name.
	                    String ssid = WearableSDK.getInstance().getCurrentDevice().getName();
	                    getPasswordForAP(ssid);
	                }
	            }
	        );
	
	        try {
	            // Display the alert box. 
	            _connectionFailedBadPasswordBox.show();
	
	        } catch (WindowManager.BadTokenException ex) {
	            Log.e("AlraRel", "StartActivity::showConnectionFailedBadPasswordBox() - Bad window handle showing dialog -->" + ex);
	            
	        }
	    }
	}
	
	//////////////////////////////////////////////////////////////////////
	//  Our list services handlers and methods. 
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Event to handle when a file list was found in the cache. 
	 * 
	 * @param entries A list of file entries.
	 * @param isCurrent The entries are current or are cached.
	 */
	public void fileListCachedEntries(final List<FileEntry> entries, boolean isCurrent)
	{
	    // Nothing to do here, we are waiting for the response or failure.
	}
	
	/**
	 * Event to handle if the retrieval of a file list was successful or not.
	 */
	@SuppressLint("NewApi")
	public void fileListSuccessful(final List<FileEntry> entries, boolean isCurrent)
	{
	    try {
	        // Dereference the task.
	        _fileListTask = null;
	
	        Device device = WearableSDK.getInstance().getCurrentDevice();
	
	        IAlraRelApplication client = (IAlraRelApplication)getApplication();
	        
	        // See if the card has a problem.
	        String errorMessage = isCardStatusOK(device.getHardwareManager());
	        if (errorMessage == null)
	        {
	            // Proceed to the final activity. 
	            if (device.getHardwareManager() != null && client.getClientSettings() != null && device.getDeviceSettings() != null)
	            {
	                // Switch to the file picker interface
	                Intent intent = new Intent();
	                intent.setClass(StartActivity.this, MainActivity.class);
	                startActivityForResult(intent, 2);
	                return;
	            }
	            else
	            {
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
	            	
	                // This is a failed retrieval condition.  Disable the WiFi network and stand by.
	                showConnectionFailedMessage();
	                // The error text is cleared because the failure box carries the message.
	                getErrorText().setText("");
	                updateControls(false);  // just enable...no files is a valid state for the card. 
	                return;
	            }
	        }
	        else
	        {
	            // This is a failed retrieval condition.  Disable the WiFi network and stand by.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
	        	
	            getErrorText().setText(errorMessage);
	            updateControls(false);  // just enable...no files is a valid state for the card. 
	        }
	    }
	    catch (Exception e)
	    {
	        // An exception is only logged, and the screen is left in its current state.
	        Log.e("AlraRel", "StartActivity::fileListSuccessful() - Exception processing file list -->" + e);
	    }
	}
	
	/**
	 * Event to handle if the retrieval of a file list failed.
	 */
	@SuppressLint("NewApi")
	public void fileListFailed(boolean isCurrent)
	{
	    try {
	        // Dereference the task. 
	        _fileListTask = null;
	
	        // See if the card has a problem.
	        Device device = WearableSDK.getInstance().getCurrentDevice();
	        String errorMessage = isCardStatusOK(device.getHardwareManager());
	        // A card error is shown right away and is not retried. Only a failure with no card
	        // error uses the retry budget.
	        if (errorMessage != null)
	        {
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();

	            // This is a failed retrieval condition.  Allow the user to make the selections in settings. 
	            getErrorText().setText(errorMessage);
	        }
	        else
	        {
	            // Missed attempt...try again up to 5 times.
	            _loadFileCount++;
	            // The counter is raised before the test, so a first failure followed by five more
	            // retries gives six attempts in all. The sixth failure falls through to the
	            // connection failed box.
	            if (_loadFileCount <= 5)
	            {
	                Log.e("AlraRel", "StartActivity::fileListFailed() - MISSED ATTEMPT...RETRYING " + _loadFileCount + " of 5");
	                loadFileList();
	                return;
	            }
	            else
	            {
	                // This is a failed retrieval condition.  Disable the WiFi network and stand by.
	                showConnectionFailedMessage();
	            }
	        }
	
	
	        // Update the UI. 
	        updateControls(false);
	        return;
	    }
	    catch (Exception e)
	    {
	        Log.e("AlraRel", "StartActivity::fileListFailed() - Exception processing file list failure -->" + e);
	    }
	}
	
	/**
	 * Checks the card status and returns it as an error if one exists.
	 * 
	 * @param mgr The AlraRel hardware manager.
	 * @return A string representing the user friendly error message to display if any.  (Maybe null if no error.)
	 */
	private String isCardStatusOK(IHardwareManager mgr)
	{
		String errorMessage = null;
		ISettingsManager settings = mgr.getDeviceSettings();
		
		// The card check runs only when the settings report a version code of 648 or higher and a
		// known card count. A count of -1 means unknown. Below 648, or with an unknown count, null
		// comes back and the caller treats the card as fine.
		if ((settings.getVersionCode() >= AlraRelConstants.BUILD_SUPPORTS_CARD_STATUS) && (settings.getNumberOfCards() != -1)) {
		    if (settings.getNumberOfCards() == 0) {
		        if (settings.getUSBMode() == true) {
		            // Handle the USB Mounted message
		            errorMessage = getString(R.string.cardCheckSDUSB);
		        }
		        else {
		            errorMessage = getString(R.string.cardCheckNoSD);
		        }
		    }
		    else {
		        // Only the first card is inspected, even when more than one is reported.
		        CardInfo info = settings.getCard(0);
		        switch (info.getStatus()) {
		            case CS_Mounted:  // Card is mounted, check if root is empty. 
		                // An empty root is detected only by a null cached listing for "/". An
		                // empty but non-null list passes as a good card.
		                List<FileEntry> cached = FileListTask.cachedFileEntriesForPath("/");
		                if (cached == null)
		                    errorMessage = getString(R.string.cardCheckEmpty);
		                
		                break;
		                
		            case CS_Unsupported: // Quick enough to check the card capacity / format.
		                if (info.getFormat() == CardFormat.CF_Unknown)
		                {
		                    errorMessage = getString(R.string.cardCheckUnknownFormat);
		                    break;
		                }
		
		                String str = getString(R.string.cardCheckBadFormat);
		                // The format name from the card comes first, so the message reads as that
		                // name followed by the bad-format text.
		                errorMessage = info.stringForFormat() + " " + str;
		                break;
		                
		            case CS_FSError:
		                errorMessage = getString(R.string.cardCheckFormatError);
		                break;
		                
		            default:  // Advise the user of the state of their SD card. 
		                errorMessage = getString(R.string.cardCheckError);
		                break;
		        }
		    }
		}
		
		return errorMessage;
	}
	
	public void updateControls(boolean showingActivity)
	{
	    // This resets the progress label, which loadFileList then overwrites. true shows progress
	    // and hides the error text and retry button. false does the reverse.
	    getConnectingText().setText(R.string.connecting);
	    getConnectingText().setVisibility(showingActivity ? View.VISIBLE : View.GONE);
	    getConnectingProgress().setVisibility(showingActivity ? View.VISIBLE : View.GONE);
	    
	    getErrorText().setVisibility(showingActivity ? View.GONE : View.VISIBLE);
	    getRetryButton().setVisibility(showingActivity ? View.GONE : View.VISIBLE);
	}
	

	//////////////////////////////////////////////////////////////////////
	//  Our device/connection services handlers and methods. 
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Event to handle when the device List Gets Updated
	 */
	@Override
	public void deviceListChanged(SmartDeviceList list) {
		// Ignore here. 
	}
	
	/**
	 * Event to handle when the device connection status changes.
	 */
	@Override
	public void connectionStatusChanged(boolean isConnected, boolean isTimeout, boolean isAuthError) 
	{
		if (isConnected == true)
		{
			// A non-null task means a settings load is already running, so a repeated connected
			// event must not start a second one.
			if (_settingsTask == null) {
				// If DNS is not waited for, give the connection a moment before loading settings. 
				if (WearableSDK.getInstance().getConnectivityProxy().waitForDNS() == false) {
					// When the proxy will not wait for DNS, loading is delayed by 500 ms to give
					// the new link time to settle.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
			        {
			            public void run()
			            {
			            	loadSettings();
			            }
			        }, 500);
				} else 
					loadSettings();
			}
		}
		else
		{
			// A live settings task here means the link dropped while settings were loading. That
			// case is counted as a connect retry rather than treated as a fresh failure.
			if (_settingsTask != null) {
				// Retry the connection up to 5 times. 
				_connectRetryFlag++;
				// The counter is raised before the comparison, so disconnects one to four each
				// trigger a reconnect. The fifth gives up, drops the device network and reports a
				// settings failure. switchWifi and the retry dialog reset the count to 0.
				if (_connectRetryFlag < 5) {
					WearableSDK.getInstance().getConnectivityProxy().connect(true); // retry connection
				}
				else {
					WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
					settingsFailed();
				}
			} else if ((isTimeout == true) && (isAuthError == false)) {
	            // We may have returned from settings a connection issue didn't get reported in the device status.
	            settingsFailed();
			} else if (isAuthError == true) {
				// If we're authing, then we need to send up a password screen. 
				Device device = WearableSDK.getInstance().getCurrentDevice();
				// The progress view is shown before the AP password prompt, which getPasswordForAP
				// suppresses while a prompt is already open.
				updateControls(true);
				getPasswordForAP(device.getName());
			}
		}
	}
}
