/*
 * Sends settings changes to a device: renaming its network with new passwords, switching home
 * network mode and starting a home network scan. Each public operation checks the saved settings
 * from getDeviceSettings() and the caller's input, reports the first problem to the caller's
 * handler, and otherwise builds a key/value map that a PostSettingsTask posts for this device. The
 * task's callback compares the device's reply with two exact status strings. On a match it updates
 * the saved settings and local database and reports success. Scan state lives in fields: a
 * non-null scan handler marks a scan in progress, and runnables posted on a Handler drive its
 * start, restart and timeout timing.
 */
package com.lorberia.sdk.data;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.PBKDF2.PBKDF2;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IHomeNetworkChangedHandler;
import com.lorberia.sdk.settings.IHomeNetworkChangedHandler.HomeNetworkChangedErrors;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler.HomeNetworkScanErrors;
import com.lorberia.sdk.settings.ISSIDChangedHandler;
import com.lorberia.sdk.settings.ISSIDChangedHandler.SSIDChangedErrors;
import com.lorberia.sdk.settings.ISSIDChangedHandler.SSIDValidationResults;
import com.lorberia.sdk.settings.ISecurityChangedHandler.SecurityPasswordValidationResults;
import com.lorberia.sdk.tasks.IPostSettingsTaskHandler;
import com.lorberia.sdk.tasks.PostSettingsTask;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class Device implements Parcelable {

	/**
	 * Replies are compared with equals, so any other text, including the same status with extra
	 * whitespace, is handled as a save error.
	 */
	private static String DEVICE_SETTINGS_SAVE_OK = "<status>ok</status>";
	/**
	 * A reply carrying the pending-restart attribute is also a success, but changeSSID then waits
	 * for the connection before reporting.
	 */
	private static String DEVICE_SETTINGS_SAVE_OK_RESTART = "<status restart=\"pending\">ok</status>";

	/**
	 * Non-null while a scan is starting or running; isScanningForHomeNetworks() reads only this
	 * field, so it must be cleared when a scan ends or later scans are refused.
	 */
	private IHomeNetworkScanHandler _homeNetworkScanHandler = null;
	/**
	 * Holds the result reported by pauseBackup, so the scan's end can tell whether a backup was
	 * actually paused. It is volatile because that result arrives through a callback.
	 */
	private volatile boolean _didPauseBackup = false;

	/**
	 * Runs the three scan runnables below after fixed delays; the timer methods post to it without
	 * a null check, so it must be set before a scan succeeds.
	 */
	private Handler _handler = null;
	private Runnable _homeNetworkScanStartRunnable = null;
	private Runnable _homeNetworkScanTimeoutRunnable = null;
	private Runnable _homeNetworkScanRestartRunnable = null;

	/**
	 * One password is routed to whichever protections are currently on, using the saved security
	 * settings. With both on, the same text becomes both the WiFi and home network password; with
	 * neither on, both are null. The four-argument overload then does the validation.
	 */
	public void changeSSID( String newSSID, final String password, final ISSIDChangedHandler handler ) {
		
		// make sure saved settings exist
		ISettingsManager settings = getDeviceSettings();
		WearableSDK wearablesdk = (WearableSDK)WearableSDK.getInstance();
		if( settings == null || wearablesdk == null ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_SDKError );
			}
			return;
		}
		
		// Reads the current security, not the requested one, so this overload cannot switch a
		// network from open to secured.
		SecurityModel security = settings.getSecurity();
		
		final String wifiPassword;
		final String networkPassword;
		
		if( security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All ) {
			networkPassword = password;
		}
		else {
			networkPassword = null;
		}
		
		if( security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WPA2 ||
				security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WEP ) {
			wifiPassword = password;
		}
		else {
			wifiPassword = null;
		}
		
		// call real change
		changeSSID( newSSID, wifiPassword, networkPassword, handler );
	}	

	/**
	 * Returns true when no saved settings exist or the version code is below 9999, for example
	 * 669. The result is only used for an SSID change answered with the plain ok status.
	 */
	private boolean requiresRestartForSSIDChange() {
		ISettingsManager settings = getDeviceSettings();
		
		if( settings == null || settings.getVersionCode() < 9999 ) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Checks run in a fixed order and the first failure ends the call: home network password, WiFi
	 * password, then the SSID itself. A password must be present exactly when its protection is
	 * on. An unneeded password gives ERR_SSID_ExtraPassword rather than being ignored.
	 */
	public void changeSSID( String newSSID, final String newWifiPassword, final String newNetworkPassword,
					final ISSIDChangedHandler handler ) {

		// make sure saved settings exist
		ISettingsManager settings = getDeviceSettings();
		WearableSDK wearablesdk = (WearableSDK)WearableSDK.getInstance();
		if( settings == null || wearablesdk == null ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_SDKError );
			}
			return;
		}
		
		SecurityModel security = settings.getSecurity();
		// WPA2 and WEP are the only models counted as secured WiFi; any other model means no WiFi
		// password may be supplied.
		final boolean wifiSecurity = ( security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WPA2 ||
				security.getWiFiSecurityModel() == WiFiSecurityModel.WFS_WEP );
		final boolean homeSecurity = ( security.getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All );
		
		// validate passwords
		if( homeSecurity ) {
			if( newNetworkPassword == null ) {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_RequiresPassword );
				}
				return;
			}
			if( validateSecurityPassword(newNetworkPassword) != SecurityPasswordValidationResults.WDS_PW_Okay ) {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_InvalidPassword );
				}
				return;
			}
		}
		else if( newNetworkPassword != null ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_ExtraPassword );
			}
			return;
		}
		if( wifiSecurity ) {
			if( newWifiPassword == null ) {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_RequiresPassword );
				}
				return;
			}
			if( validateSecurityPassword(newWifiPassword) != SecurityPasswordValidationResults.WDS_PW_Okay ) {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_InvalidPassword );
				}
				return;
			}
		}
		else if( newWifiPassword != null ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_ExtraPassword );
			}
			return;
		}
		
		// validate new ssid
		if( newSSID == null ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_NoSSID );
			}
			return;
		}
		if( validateSSID(newSSID) != SSIDValidationResults.WDS_SSID_Okay ) {
			if( handler != null ) {
				handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_BadSSID );
			}
			return;
		}

		final String ssid = newSSID;

		// Computed now, before posting, so the reply callback reports the value for the settings
		// as they were before the change.
		final boolean needsRestart = requiresRestartForSSIDChange();
		
		// post data
		final Map<String,Object> data = new HashMap<String,Object>();
		Log.d( "WearableSDK", String.format("Device::changeSSID() - Attempting to change SSID to %s", newSSID) );
		try {
			// The SSID is re-read from its UTF-8 bytes one byte per character, so "é" (two UTF-8
			// bytes) becomes a two-character string. If the encoding is unsupported, no "ssid"
			// entry is added and the post still goes ahead.
			data.put( "ssid", new String( newSSID.getBytes( "UTF-8" ), "ISO-8859-15" ) );
		}
		catch( UnsupportedEncodingException e ) {
			Log.e( "WearableSDK", "Device::changeSSID() - Error encoding ssid (" + newSSID + ") --> " + e );
		}

		// WiFi security
		if( wifiSecurity ) {
			Log.d( "WearableSDK", "Device::changeSSID() - Will update WiFi security" );
			// The security type posted comes from requiredPasswordType(), not from the
			// wifiSecurity check above. A type other than WEP or WPA2 ends the call here with
			// ERR_SSID_InvalidSecurityType, before anything is posted.
			WiFiSecurityModel wifiSecurityModel = requiredPasswordType();
			if( wifiSecurityModel == WiFiSecurityModel.WFS_WEP ) {
				data.put( "security", "wep" );
				// A 10- or 26-character WEP key is taken as hex and converted to bytes, which
				// ISO-8859-1 maps one-to-one to characters. Any other length is posted as typed.
				if( newWifiPassword.length() == 26 || newWifiPassword.length() == 10) {
					try {
						byte bytes[] = hexStringToByteArray( newWifiPassword );
						data.put( "password", new String( bytes, "ISO-8859-1" ) );
					}
					catch( UnsupportedEncodingException e ) {
						Log.e( "WearableSDK", "Device::changeSSID() - Error encoding wep password --> " + e );
					}
				}
				else {
					data.put( "password", newWifiPassword );
				}
			}
			else if( wifiSecurityModel == WiFiSecurityModel.WFS_WPA2 ) {
				data.put( "security", "wpa" );
				// A WPA2 key is derived from the password with the SSID as salt and posted as raw
				// bytes. If generateKey returns null, the post is sent with no "password" entry.
				byte[] pw = PBKDF2.generateKey(newWifiPassword, newSSID);
				if( pw != null ) {
					data.put( "password", pw );
				}
			}
			else {
				if( handler != null ) {
					handler.SSIDChangeError( this, SSIDChangedErrors.ERR_SSID_InvalidSecurityType );
				}
				return;
			}
		}
		
		// Home network security
		if( homeSecurity ) {
			Log.d( "WearableSDK", "Device::changeSSID() - Will update Home network security" );
			data.put( "auth", "all" );
			data.put( "authowner", "owner" );
			// The posted hash is generated with the flag false. The hash stored after success
			// (below) uses true, so the two values come from different calls.
			data.put( "authhash", SecurityModel.generateAuthHash(newSSID, newNetworkPassword, false) );
		}

		// Only after the device accepts the change are the SSID, name, stored passwords and hashes
		// updated locally. A failed or unexpected reply leaves the saved settings untouched.
		PostSettingsTask worker = new PostSettingsTask( new IPostSettingsTaskHandler() {
			
			@Override
			public void settingsPostSuccessful( String response ) {
				if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK) ) {
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					WearableSDK wearablesdk = (WearableSDK)WearableSDK.getInstance();
					
					// update ssid and router name
					settings.setSSID( ssid );
					setName( ssid );

					// update WiFi security
					if( wifiSecurity ) {
						// The plain WiFi password is saved under this device's MAC, and a hash of
						// SSID plus password goes into the saved security settings.
						wearablesdk.getDB().setWifiPassword( getMAC(), newWifiPassword );
						settings.getSecurity().setWiFiAuthHash( SecurityModel.generateWiFiHash(newSSID, newWifiPassword) );
						settings.getSecurity().setWiFiSecurity( requiredPasswordType() );
						Log.d( "WearableSDK", "Device::changeSSID() - Updated WiFi security" );
					}
					
					// update Home network security
					if( homeSecurity ) {
						String authhash = SecurityModel.generateAuthHash( newSSID, newNetworkPassword, true );
						wearablesdk.getDB().setHomeNetworkPassword( newSSID, settings.getMACAddress(), authhash, newNetworkPassword );
						settings.getSecurity().setAuthHash( authhash );
						settings.getSecurity().setHomeNetworkSecurity( HomeNetworkSecurityModel.SLS_All );
						Log.d( "WearableSDK", "Device::changeSSID() - Updated Home Network security" );
					}

					if( handler != null ) {
						// needsRestart was fixed before the post, so a plain ok reply can still
						// tell the caller a restart is needed.
						handler.SSIDChanged( Device.this, ssid, needsRestart );
					}
				}
				else if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK_RESTART) ) {
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					WearableSDK wearablesdk = (WearableSDK)WearableSDK.getInstance();
					
					// update ssid and router name
					settings.setSSID( ssid );
					setName( ssid );

					// update WiFi security
					if( wifiSecurity ) {
						wearablesdk.getDB().setWifiPassword( getMAC(), newWifiPassword );
						settings.getSecurity().setWiFiAuthHash( SecurityModel.generateWiFiHash(newSSID, newWifiPassword) );
						settings.getSecurity().setWiFiSecurity( requiredPasswordType() );
						Log.d( "WearableSDK", "Device::changeSSID() - Updated WiFi security" );
					}
					
					// update Home network security
					if( homeSecurity ) {
						String authhash = SecurityModel.generateAuthHash( newSSID, newNetworkPassword, true );
						wearablesdk.getDB().setHomeNetworkPassword( newSSID, settings.getMACAddress(), authhash, newNetworkPassword );
						settings.getSecurity().setAuthHash( authhash );
						settings.getSecurity().setHomeNetworkSecurity( HomeNetworkSecurityModel.SLS_All );
						Log.d( "WearableSDK", "Device::changeSSID() - Updated Home Network security" );
					}
					
					// Over the home network the change is reported at once as needing no restart;
					// otherwise the connection is polled below.
					if( Device.this.isConnectedViaHomeNetwork() ) {
						if( handler != null ) {
							handler.SSIDChanged( Device.this, ssid, false );
						}
					}
					else {
						// when not connected via the home network, check the connection
						// up to three times, 5 seconds apart, before reporting a restart.
						
						final Handler retryHandler = new Handler();
						// Three checks run at 5, 10 and 15 seconds after the reply. The first that
						// finds this device connected reports no restart. If the third also fails,
						// the change is reported as needing a restart.
						retryHandler.postDelayed( new Runnable() {
							
							@Override
							public void run() {
								if( WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice( Device.this.getMAC() ) ) {
									if( handler != null ) {
										handler.SSIDChanged( Device.this, ssid, false );
									}
								}
								else {
									retryHandler.postDelayed( new Runnable() {

										@Override
										public void run() {
											if( WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice( Device.this.getMAC() ) ) {
												if( handler != null ) {
													handler.SSIDChanged( Device.this, ssid, false );
												}
											}
											else {
												retryHandler.postDelayed( new Runnable() {

													@Override
													public void run() {
														if( WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice( Device.this.getMAC() ) ) {
															if( handler != null ) {
																handler.SSIDChanged( Device.this, ssid, false );
															}
														}
														else {
															if( handler != null ) {
																handler.SSIDChanged( Device.this, ssid, true );
															}
														}
													}
													
												}, 5000 );	
											}
										}
										
									}, 5000 );
								}
							}
						}, 5000 );
					}
				}
				else {
					// Any reply other than the two ok statuses, including null, is logged and
					// reported as ERR_SSID_SaveError.
					Log.d( "WearableSDK", String.format("Device::changeSSID() - Error changing ssid to %s --> response: %s", newSSID, response) );
					
					// wifi security
					if( wifiSecurity ) {
						Log.d( "WearableSDK", String.format("Device::changeSSID() - Error updating WiFi security --> response: %s", response) );
					}
					
					// home network security
					if( homeSecurity ) {
						Log.d( "WearableSDK", String.format("Device::changeSSID() - Error updating Home network security --> response: %s", response) );
					}
					
					if( handler != null ) {
						handler.SSIDChangeError( Device.this, SSIDChangedErrors.ERR_SSID_SaveError );
					}
				}
			}
			
			@Override
			public void settingsPostFailed() {
				Log.d( "WearableSDK", String.format("Device::changeSSID() - Error changing ssid to %s.", newSSID) );
				
				// wifi security
				if( wifiSecurity ) {
					Log.d( "WearableSDK", "Device::changeSSID() - Error updating WiFi security" );
				}
				
				// home network security
				if( homeSecurity ) {
					Log.d( "WearableSDK", "Device::changeSSID() - Error updating Home network security" );
				}

				if( handler != null ) {
					handler.SSIDChangeError( Device.this, SSIDChangedErrors.ERR_SSID_SaveError );
				}
			}
		}, data, shouldPostRestart() );
		worker.execute( this );
	}
	

	
	public void enableHomeNetworkMode( IHomeNetworkChangedHandler handler ) {
		changeHomeNetworkMode( true, handler );
	}
	
	public void disableHomeNetworkMode( IHomeNetworkChangedHandler handler ) {
		changeHomeNetworkMode( false, handler );
	}
	
	/**
	 * Refuses the change without settings or below version code 669. Asking for the mode already
	 * saved gives ERR_HN_AlreadyConnected, even when disabling. Nothing is posted in those cases.
	 */
	private void changeHomeNetworkMode( final boolean enable, final IHomeNetworkChangedHandler handler ) {
		ISettingsManager settings = getDeviceSettings();
		if( settings == null ) {
			if( handler != null ) {
				handler.homeNetworkChangeError( this, HomeNetworkChangedErrors.ERR_HN_NotSupported );
			}
			return;
		}
		if( settings.getVersionCode() < 669 ) {
			if( handler != null ) {
				handler.homeNetworkChangeError( this, HomeNetworkChangedErrors.ERR_HN_NotSupported );
			}
			return;
		}
		if( settings.getHomeNetworkMode() == enable ) {
			if( handler != null ) {
				handler.homeNetworkChangeError( this, HomeNetworkChangedErrors.ERR_HN_AlreadyConnected );
			}
			return;
		}
		Map<String,Object> data = new HashMap<String,Object>();
		final String value = enable ? "true" : "false";
		// The mode is posted as the text "true" or "false" under "sidelinken".
		data.put( "sidelinken", value );
		Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Attempting to set Home network mode to %s", value) );
		PostSettingsTask worker = new PostSettingsTask( new IPostSettingsTaskHandler() {
			
			@Override
			public void settingsPostSuccessful(String response) {
				if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK) ) {
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					settings.setHomeNetworkMode( enable );
					Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Home Network Mode Changed to: %s --> response: %s", value, response) );
					if( handler != null ) {
						handler.homeNetworkChanged( Device.this, enable );
					}
				}
				else if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK_RESTART) ) {
					SettingsManager settings = (SettingsManager)getDeviceSettings();
					settings.setHomeNetworkMode( enable );
					Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Home Network Mode Changed to: %s --> response: %s", value, response) );
					if( handler != null ) {
						handler.homeNetworkChanged( Device.this, enable );
					}
				}
				else {
					Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Home Network Mode NOT changed to: %s --> response %s", value, response) );
					if( handler != null ) {
						handler.homeNetworkChangeError( Device.this, HomeNetworkChangedErrors.ERR_HN_SaveError );
					}
				}
			}
			
			@Override
			public void settingsPostFailed() {
				Log.d( "WearableSDK", String.format("Device::changeHomeNetworkMode() - Home Network Mode NOT changed to: %s POST Error", value) );
				if( handler != null ) {
					handler.homeNetworkChangeError( Device.this, HomeNetworkChangedErrors.ERR_HN_SaveError );
				}
			}
		}, data, shouldPostRestart() );
		worker.execute( this );
	}

	/**
	 * With a null handler the call returns silently, since results and errors can only be reported
	 * through it. The checks run in order: saved settings, version code at least 669, home network
	 * mode on, no scan already in progress.
	 */
	public void beginHomeNetworkScan( final IHomeNetworkScanHandler handler ) {
		if( handler == null ) {
			return;
		}
		
		// check firmware version
		ISettingsManager settings = getDeviceSettings();
		if( settings == null ) {
			if( handler != null ) {
				handler.homeNetworkScanError( this, HomeNetworkScanErrors.ERR_HNS_NotSupported );
			}
			return;
		}
		if( settings.getVersionCode() < 669 ) {
			if( handler != null ) {
				handler.homeNetworkScanError( this, HomeNetworkScanErrors.ERR_HNS_NotSupported );
			}
			return;
		}
		
		// check home network mode setting
		if( settings.getHomeNetworkMode() != true ) {
			if( handler != null ) {
				handler.homeNetworkScanError( this, HomeNetworkScanErrors.ERR_HNS_NotEnabled );
			}
			return;
		}
		
		// Are we already scanning for home networks?
		if( isScanningForHomeNetworks() ) {
			if( handler != null ) {
				handler.homeNetworkScanError( this, HomeNetworkScanErrors.ERR_HNS_AlreadyScanning );
			}
			return;
		}
		
		// Do not auto backup during home network scan
		IAutoBackupManager autoBackup = getAutoBackupManager();
		if( autoBackup != null ) {
			// The scan starts only once pauseBackup calls back, and it starts whether or not the
			// pause succeeded; the outcome is kept in _didPauseBackup.
			autoBackup.pauseBackup( new IAutoBackupCompleteHandler() {
				
				@Override
				public void autoBackupOperationComplete( boolean success ) {
					_didPauseBackup = success;
					beginHomeNetworkScanInternal( handler );
				}
			});
		}
		else {
			beginHomeNetworkScanInternal( handler );
		}
	}
	
	private void beginHomeNetworkScanInternal( final IHomeNetworkScanHandler handler ) {
		
		// Set before posting, so isScanningForHomeNetworks() reports true while the start request
		// is in flight. Every start failure ends the scan, which clears it so a later scan is not
		// refused and resumes a backup paused for the scan.
		_homeNetworkScanHandler = handler;
		
		// post scan command
		Map<String,Object> data = new HashMap<String,Object>();
		data.put( "group", "scan" );
		Log.d( "WearableSDK", "Device::beginHomeNetworkScan() - Attempting to start Home Network Scan" );
		// Posted with the restart flag false, unlike the other settings posts, which use
		// shouldPostRestart().
		PostSettingsTask worker = new PostSettingsTask(  new IPostSettingsTaskHandler() {
			
			@Override
			public void settingsPostSuccessful(String response) {
				if( response != null && response.equals(DEVICE_SETTINGS_SAVE_OK) ) {
					Log.d( "WearableSDK", String.format("Device::beginHomeNetworkScan() - Home Network Scan started --> response: %s", response) );
					// On the plain ok reply the first poll is scheduled 4 seconds out and the
					// overall timeout 30 seconds out. Both run on _handler.
					startHomeNetworkScanTimer( false );
					startHomeNetworkScanTimeoutTimer();
				}
				else {
					Log.d( "WearableSDK", String.format("Device::beginHomeNetworkScan() - Home Network Scan NOT started --> response: %s", response) );
					endHomeNetworkScan();
					handler.homeNetworkScanError( Device.this, HomeNetworkScanErrors.ERR_HNS_StartError );
				}
			}
			
			@Override
			public void settingsPostFailed() {
				Log.d( "WearableSDK", "Device::beginHomeNetworkScan() - Home Network Scan NOT started POST error" );
				endHomeNetworkScan();
				handler.homeNetworkScanError( Device.this, HomeNetworkScanErrors.ERR_HNS_StartError );
			}
		}, data, false );
		worker.execute( this );
	}
	
	
	/**
	 * Waits 5 seconds before running the restart runnable; a repeated call posts it again, so
	 * several runs can be pending.
	 */
	private void startHomeNetworkRestartTimer() {
		_handler.postDelayed( _homeNetworkScanRestartRunnable, 5000 );
	}
	
	private void startHomeNetworkScanTimer( boolean extendedDelay ) {
		// The extended delay doubles the wait, so false gives 4000 ms and true gives 8000 ms.
		_handler.postDelayed( _homeNetworkScanStartRunnable, extendedDelay ? 4000 * 2 : 4000 );
	}
	
	/**
	 * Public, so it can be called outside a scan; each call posts another timeout run 30 seconds
	 * out.
	 */
	public void startHomeNetworkScanTimeoutTimer() {
		_handler.postDelayed( _homeNetworkScanTimeoutRunnable, 30000 );	
	}
	
	/**
	 * True from the moment the scan start is posted until the scan handler field is cleared, so it
	 * also covers a start request still awaiting the device's reply.
	 */
	public boolean isScanningForHomeNetworks() {
		if( _homeNetworkScanHandler != null ) {
			return true;
		}
		return false;
	}

}
