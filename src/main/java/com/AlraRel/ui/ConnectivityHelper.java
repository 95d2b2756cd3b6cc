/*
 * Watches the connection to the current wearable device for one activity and drives its reconnect
 * and recovery dialogs. The activity forwards onPause and onResume. From the device state and the
 * application's background flag, onResume either resumes through resumeInternal, waits for the SDK
 * service binding behind a connecting dialog, re-reads settings with a SettingsTask, or returns to
 * StartActivity. SDK disconnect callbacks reach connectionStatusChanged, which retries when
 * expectNetworkToDie was called and otherwise shows the connection-lost dialog. resumeInternal
 * registers the helper, caches USB mode and card presence, and starts device monitoring, so
 * deviceStateChanged can report changes to the IConnectivityHandler.
 */
package com.AlraRel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.activities.StartActivity;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IDeviceMonitorHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;

public class ConnectivityHelper implements IConnectionNotificationHandler, ISettingsTaskHandler, IDeviceMonitorHandler
{
	/**
	 * Extra key that goToAlraRelPicker puts, with value "1", on the intent to StartActivity; the
	 * Dismiss path of the connection-lost dialog leaves it out.
	 */
	public final static String SHOW_AP_LIST = "SHOW_AP_LIST";
	private IAlraRelApplication _application = null;
	private IConnectivityHandler _handler = null;
	private Activity _activity = null;
	private AlertDialog _connectionLostBox = null;
	private SettingsTask _settingsTask = null;
	private ProgressDialog _connectingBox = null;
	/**
	 * While true, a disconnect leads to retry() instead of the lost dialog, and failed attempts
	 * are retried; it is cleared on success or after giving up.
	 */
	private volatile boolean _networkLossExpected = false;
	private volatile int _retryCount = 0;
	/**
	 * True from retry() calling connect until the next connectionStatusChanged, which is then
	 * treated as that attempt's result; it also keeps retry() from starting a second attempt.
	 */
	private volatile boolean _doingRetry = false;
	/**
	 * These two hold the last seen USB mode and card presence, so deviceStateChanged fires handler
	 * calls only on a change.
	 */
	private volatile boolean _inUSBMode = false;
	private volatile boolean _hasCard = false;
	
	/**
	 * All three arguments are required and the exception names the null one; the constructor does
	 * not register the helper, so onResume or reInit must do that.
	 */
	public ConnectivityHelper( IAlraRelApplication app, IConnectivityHandler handler, Activity parent )
	{
		if ( app == null )
		{
			throw new IllegalArgumentException( "app" );
		}
		
		if ( handler  == null)
		{
			throw new IllegalArgumentException( "handler" );
		}
		
		if ( parent == null )
		{
			throw new IllegalArgumentException( "parent" );
		}
		
		_application = app;
		_handler = handler;
		_activity = parent;
	}
	
	private Application getApplication()
	{
		return (Application)_application;
	}
	
	/**
	 * Connected callbacks outside a retry are ignored; only the retry path and a real device loss
	 * act.
	 */
	@Override
	public void connectionStatusChanged( boolean isConnectedToDevice, boolean isTimeout, boolean isAuthError )
	{
		if ( _doingRetry )
		{
			_doingRetry = false;
			
			if ( isConnectedToDevice )
			{
				// worked
				_networkLossExpected = false;
				_retryCount = 0;
				hideConnectingDialog();
				resumeInternal( true );
			}
			else
			{
				hideConnectingDialog();
				
				// A failed retry without an expected loss (for example one started from the Retry
				// button) gives up at once.
				if ( _networkLossExpected )
				{
					++_retryCount;
					
					// Trace with the loss expected: failures raise the count to 1, 2 and 3, each
					// starting another retry, and the fourth failure reaches 4 and falls through,
					// so four connect attempts are made in all.
					if ( _retryCount < 4 )
					{
						retry();
						return;
					}
				}
				
				_retryCount = 0;
				_networkLossExpected = false;
				
				// Game over
				showConnectionLostMessage();
			}
		}
		else
		{
			// A drop during a firmware update is not treated as a loss.
			Device device = WearableSDK.getInstance().getCurrentDevice();
			if ( device != null && !device.isConnected() && !_application.isUpdatingFirmware() )
			{
				_handler.disconnected();
				
				if ( _networkLossExpected )
				{
					retry();
				}
				else if ( _connectionLostBox == null )
				{
					showConnectionLostMessage();
				}
			}
		}
	}
	
	/**
	 * Monitoring stops and the handler is removed so no callbacks arrive while paused; the lost
	 * dialog is closed and nulled so onResume can show a fresh one, and updateBackgroundFlag sets
	 * what onResume later reads through wasInBackground.
	 */
	public void onPause()
	{
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if ( device != null )
		{
			device.endDeviceMonitoring();
		}
		WearableSDK.getInstance().getConnectivityProxy().removeHandler( this );
		
		if ( _connectionLostBox != null )
		{
			try
			{
				_connectionLostBox.dismiss();
			}
			catch ( IllegalArgumentException ex )
			{
				Log.e("AlraRel", "ConnectivityHelper::onPause() - Exception closing not connected box: " + ex.toString() );
			}
			_connectionLostBox = null;
		}
		_application.updateBackgroundFlag();
	}
	
	public void onResume()
	{
		// Runs first because onResume also re-runs itself after the service binding wait, and a
		// leftover connecting dialog would otherwise stay up.
		hideConnectingDialog();
		
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if ( device != null )
		{
			if ( !device.isConnected() )
			{
				// If we were already playing audio, treat this like a background.  Just blow away the message.
				if ( _application.wasInBackground() )
				{
					_application.clearBackgroundFlag();
					
					// The worker thread blocks until the service binds and then re-runs onResume
					// on the UI thread; the flag was cleared above, so that second pass skips this
					// background block.
					if ( WearableSDK.getInstance().getConnectivityProxy().isBinding() )
					{
						showConnectingDialog();
						new Thread( new Runnable()
						{
							public void run()
							{
								WearableSDK.getInstance().getConnectivityProxy().waitForServiceConnection();
								_activity.runOnUiThread( new Runnable() {
									public void run() { onResume(); } } );	
							}
						} ).start();
						return;
					}
					else if ( WearableSDK.getInstance().getCurrentDevice().isConnected() )
					{
						// The current device re-checks as connected, so it resumes without showing
						// the lost dialog.
						WearableSDK.getInstance().getConnectivityProxy().addHandler( this );
						
						// background object still connected
						_application.clearBackgroundFlag();
						resumeInternal( false );
						return;
					}
					else if ( !_application.wasPlayingAudio() )
					{
						// Back from the background, not connected and not playing audio: go
						// straight to the picker.
						goToAlraRelPicker();
						return;
					}
				}
				
				// Reached when not back from the background, or when audio was playing; the flags
				// are reset and the helper registered before retrying or showing the lost dialog.
				_application.setWasPlayingAudio( false );
				_application.clearBackgroundFlag();
				
				WearableSDK.getInstance().getConnectivityProxy().addHandler( this );
					
				if ( _networkLossExpected )
				{
					retry();
				}
				else
				{
					_handler.disconnected();
					showConnectionLostMessage();
				}
			}
			else if ( _application.wasInBackground() && WearableSDK.getInstance().getConnectivityProxy().isBinding() )
			{
				// Connected but still binding after a background: same wait and re-run; once
				// binding ends the next pass takes the else branch.
				showConnectingDialog();
				new Thread( new Runnable()
				{
					public void run()
					{
						WearableSDK.getInstance().getConnectivityProxy().waitForServiceConnection();
						_activity.runOnUiThread( new Runnable() {
							public void run() { onResume(); } } );	
					}
				} ).start();
				
			}
			else
			{
				// The device reports connected but the proxy does not, so it returns to the
				// picker.
				if ( !WearableSDK.getInstance().getConnectivityProxy().isConnected() )
				{
					_application.clearBackgroundFlag();
					goToAlraRelPicker();
					return;
				}
				
				if ( device.isConnectedViaHomeNetwork() && _application.wasInBackground() )
				{
					// We need to try to re-connect
					_application.clearBackgroundFlag();
					
					showConnectingDialog();
					// A home-network device back from the background re-reads its settings;
					// settingsSuccessful resumes and settingsFailed goes to the picker, both only
					// while the connecting dialog is still up.
					_settingsTask = new SettingsTask( device.getAddress(), device.getPort(), true, this );
					_settingsTask.execute( device );
				}
				else
				{
					WearableSDK.getInstance().getConnectivityProxy().addHandler( this );
					_application.clearBackgroundFlag();
					resumeInternal( false );
				}
			}
		}
		else
		{
			WearableSDK.getInstance().getConnectivityProxy();
			_application.clearBackgroundFlag();
			// No current device at all: clear the flag and show the picker.
			goToAlraRelPicker();
		}
	}
	
	/**
	 * Pops the directory stack to "/", tries revertWifi and disables the device network only when
	 * that returns false; any exception here is logged and the navigation still happens.
	 */
	private void goToAlraRelPicker()
	{
		try
		{
			while ( !_application.getCurrentDirectory().getPath().equals( "/" ) )
			{
				_application.popCurrentDirectory();
			}
			
			if ( !WearableSDK.getInstance().getConnectivityProxy().revertWifi() )
			{
				WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
			}
		}
		catch( Exception e )
		{
			Log.d( "WearableSDK", "Exception when trying to switch to picker -->" + e.toString() );
		}
		
		Intent intent = new Intent();
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.setClass( _activity, StartActivity.class );
		intent.putExtra( SHOW_AP_LIST, "1" );
		_activity.startActivity( intent );
		_activity.finish();
	}
	
	/**
	 * fromReconnect is passed straight to resumeCore. The cached USB and card values become the
	 * baseline for deviceStateChanged; when settings is null the old values stay.
	 */
	private void resumeInternal( boolean fromReconnect )
	{
		WearableSDK.getInstance().getConnectivityProxy().addHandler( this );
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if ( device != null )
		{
			ISettingsManager settings = device.getDeviceSettings();
			if ( settings != null )
			{
				_inUSBMode = settings.getUSBMode();
				_hasCard = (settings.getNumberOfCards() > 0);
			}
			device.beginDeviceMonitoring( this );
		}
		_handler.resumeCore( fromReconnect );
	}
	
	/**
	 * Does nothing if a connecting dialog already exists. Cancel stops the proxy; back from the
	 * background it also cancels a pending SettingsTask and goes to the picker, otherwise onResume
	 * runs again. A BadTokenException is logged and the field stays set.
	 */
	private void showConnectingDialog()
	{
		if ( _connectingBox == null )
		{
			_connectingBox = new ProgressDialog( _activity );
			_connectingBox.setTitle( R.string.pleaseWait );
			_connectingBox.setMessage( _activity.getResources().getString(R.string.connecting) );
			_connectingBox.setCancelable( false );
			_connectingBox.setCanceledOnTouchOutside( false );
			_connectingBox.setButton( DialogInterface.BUTTON_NEGATIVE, 
					_activity.getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener() 
				{
	 				public void onClick(DialogInterface dialog, int which) 
					{
	 					dialog.dismiss();
	 					WearableSDK.getInstance().getConnectivityProxy().cancel();
						_connectingBox = null;
						if ( _application.wasInBackground() )
						{
							if ( _settingsTask != null )
							{
								_settingsTask.cancel( false );
								_settingsTask = null;
							}
							goToAlraRelPicker();
							_application.clearBackgroundFlag();
						}
						else
						{
							onResume();
						}
	 				}
				});
			
			try
			{
				_connectingBox.show();
			}
			catch ( WindowManager.BadTokenException ex )
			{
				Log.e("AlraRel", "ConnectivityHelper::showConnectingDialog() - Bad window handle to show dialog -->" + ex.getMessage() );
			}
		}
	}
	
	/**
	 * Does nothing without a dialog; the field is nulled even when dismiss throws, so
	 * showConnectingDialog can build a new one.
	 */
	private void hideConnectingDialog()
	{
		if ( _connectingBox != null )
		{
			try
			{
				_connectingBox.dismiss();
			}
			catch ( IllegalArgumentException e )
			{
				Log.e("AlraRel", "ConnectivityHelper::hideConnectingDialog() - Exception closing connecting progress box: " + e.toString() );
			}
			_connectingBox = null;						
		}
	}
	
	/**
	 * Retry calls retry() if the proxy is not connected to the device, otherwise it resumes as a
	 * reconnect. Dismiss pops to "/", disconnects, disables the device network, asks for the wifi
	 * settings message and returns to StartActivity.
	 */
	private void showConnectionLostMessage()
	{
		if ( _connectionLostBox == null )
		{
			_connectionLostBox = new AlertDialog.Builder( _activity ).create();
			_connectionLostBox.setCancelable( false );
			_connectionLostBox.setCanceledOnTouchOutside( false );
			_connectionLostBox.setIcon( android.R.drawable.ic_dialog_alert );
			_connectionLostBox.setTitle( _activity.getResources().getString(R.string.connectionLostTitle) );
			_connectionLostBox.setMessage( _activity.getResources().getString(R.string.connectionLostMessage) );
			_connectionLostBox.setButton( DialogInterface.BUTTON_POSITIVE, 
					_activity.getResources().getString(R.string.retry), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						_connectionLostBox = null;
						if ( !WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice() )
						{
							retry();
						}
						else
						{
							resumeInternal( true );
						}
					}
				});
			_connectionLostBox.setButton( DialogInterface.BUTTON_NEGATIVE, 
					getApplication().getApplicationContext().getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						_connectionLostBox = null;
						while ( !_application.getCurrentDirectory().getPath().equals( "/" ) )
						{
							_application.popCurrentDirectory();
						}

						WearableSDK.getInstance().getConnectivityProxy().disconnect();
						WearableSDK.getInstance().getConnectivityProxy().disableCurrentDeviceNetwork();
						_application.getClientSettings().setShowWifiSettingsMessage(true);
						
						Intent intent = new Intent();
						intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
						intent.setClass( _activity, StartActivity.class );
						_activity.startActivity( intent );
						_activity.finish();
					}
				});
			
			try
			{
				_connectionLostBox.show();
			}
			catch( WindowManager.BadTokenException ex )
			{
				Log.e("AlraRel", "ConnectivityHelper::showConnectionLostMessage() - Bad window handle showing dialog -->" + ex );
			}
		}
	}
	
	/**
	 * Call before an action known to drop the connection, so the next disconnect retries quietly.
	 */
	public void expectNetworkToDie()
	{
		_networkLossExpected = true;
	}
	
	/**
	 * Registers the helper again without any of onResume's checks.
	 */
	public void reInit()
	{
		WearableSDK.getInstance().getConnectivityProxy().addHandler( this );
	}
	
	/**
	 * The outcome of connect(false) arrives through connectionStatusChanged, which clears
	 * _doingRetry.
	 */
	private void retry()
	{
		if ( !_doingRetry )
		{
			_doingRetry = true;
			showConnectingDialog();
			WearableSDK.getInstance().getConnectivityProxy().connect( false );
		}
	}
	
	/**
	 * The UI work is posted to the UI thread; if the connecting dialog was already cancelled
	 * (field null), the result is dropped.
	 */
	@Override
	public void settingsSuccessful( ISettingsManager settings )
	{
		_settingsTask = null;
		if ( _connectingBox != null )
		{
			_activity.runOnUiThread( new Runnable() {
				public void run()
				{
					hideConnectingDialog();
					_application.clearBackgroundFlag();
					WearableSDK.getInstance().getConnectivityProxy().addHandler( ConnectivityHelper.this );
					resumeInternal( false );
				}
			});
		}
	}

	/**
	 * As in settingsSuccessful, a result arriving after Cancel is dropped; otherwise it falls back
	 * to the picker.
	 */
	@Override
	public void settingsFailed()
	{
		_settingsTask = null;		
		if ( _connectingBox != null )
		{
			_activity.runOnUiThread( new Runnable() {
				public void run() 
				{ 
					hideConnectingDialog();
					_application.clearBackgroundFlag();
					goToAlraRelPicker();
				}
			});
		}
	}

	/**
	 * USB changes fire enteredUSBMode or exitUSBMode. Card changes are tracked only outside USB
	 * mode. Example: with a card cached, USB on with 0 cards reports only enteredUSBMode; USB off
	 * with still 0 cards reports exitUSBMode and then cardRemoved in the same call.
	 */
	@Override
	public void deviceStateChanged( Device device, ISettingsManager settings )
	{
		if ( settings != null )
		{
			if ( settings.getUSBMode() != _inUSBMode )
			{
				_inUSBMode = settings.getUSBMode();
				if ( _inUSBMode )
				{
					if ( _handler != null )
					{
						_handler.enteredUSBMode();
					}
				}
				else
				{
					if ( _handler != null )
					{
						_handler.exitUSBMode();
					}
				}
			}
			
			if ( (settings.getNumberOfCards() > 0) != _hasCard && !settings.getUSBMode() )
			{
				_hasCard = (settings.getNumberOfCards() > 0);
				if ( _hasCard )
				{
					if ( _handler != null )
					{
						_handler.cardInserted();
					}
				}
				else
				{
					if ( _handler != null )
					{
						_handler.cardRemoved();
					}
				}
			}
		}
	}
	
	/**
	 * Uses the cached values, not fresh settings: true only with a current device, a card and no
	 * USB mode.
	 */
	public boolean isSDCardValid()
	{
		Device device = WearableSDK.getInstance().getCurrentDevice();
		return (device != null && _hasCard && !_inUSBMode);
	}
}
