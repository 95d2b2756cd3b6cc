/*
 * Android preference screen for a connected wearable device's advanced network options: switching
 * the device's access-point mode on or off and choosing its WiFi channel. onCreate only loads the
 * preference XML and creates a ConnectivityHelper. resumeCore, the IConnectivityHandler callback,
 * fetches the device settings manager into _settings and then fills the header and both
 * preferences, so those update methods need _settings set first. Each change shows a blocking
 * progress dialog and sends the request to the Device with a handler. The handler's callbacks move
 * to the UI thread and show either a saved message or an error dialog offering Retry or Cancel,
 * where Cancel redraws the preference from the device's stored values.
 */
package com.AlraRel.ui.activities.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.WindowManager;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.IClientSettingsManager;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IAPChangedHandler;
import com.lorberia.sdk.settings.IWiFiChannelChangedHandler;

/**
 * Implements IConnectivityHandler so the ConnectivityHelper built in onCreate can report device
 * connection events back to this screen; of those callbacks, only resumeCore does any work here.
 */
public class DeviceConnectivityAdvancedSettingsActivity extends PreferenceActivity implements IConnectivityHandler
{
  // Connectivity pieces
  private ConnectivityHelper _connectivity = null;

  // Settings manager
  private ISettingsManager _settings = null;

  // Settings saving progress dialog
  private ProgressDialog _savingSettingsBox = null;

  /**
   * Registers this screen as the application's current activity. _settings is still null when this
   * returns; nothing that reads it may run before resumeCore.
   */
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    // The XML must be loaded before any findPreference lookup by key (mainGroup, apPref,
    // channelPref), since every update method depends on those keys.
    addPreferencesFromResource( R.xml.device_connectivity_advanced_settings );

    IAlraRelApplication app = (IAlraRelApplication)getApplication();
    app.setCurrentActivity( this );

    // Setup the connectivity helper
    _connectivity = new ConnectivityHelper( (IAlraRelApplication)getApplication(), this, this );
  }

  @Override
  public void onStop()
  {
    IAlraRelApplication app = (IAlraRelApplication)getApplication();
    // Only this screen's own registration is cleared; the next screen may already hold it.
    if ( app.getCurrentActivity() == this )
      app.setCurrentActivity( null );
    System.gc();

    // The application pointer is released before the platform's stop handling, so a screen started
    // on top of this one keeps its own registration.
    super.onStop();
  }

  /**
   * onCreate does not run again when a stopped activity comes back, so the registration cleared in
   * onStop is restored here.
   */
  @Override
  public void onRestart()
  {
    super.onRestart();

    IAlraRelApplication app = (IAlraRelApplication)getApplication();
    app.setCurrentActivity( this );
  }

  /**
   * The helper is paused before the platform's pause handling, mirroring onResume, which forwards
   * to the helper only after super.onResume.
   */
  @Override
  protected void onPause()
  {
    if ( _connectivity != null )
      _connectivity.onPause();
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if ( _connectivity != null )
      _connectivity.onResume();
  }

  /**
   * Disconnect, USB mode and card events need no reaction on this screen, so these handlers are
   * deliberately empty.
   */
  @Override
  public void disconnected()
  {
  }

  @Override
  public void enteredUSBMode()
  {
  }

  @Override
  public void exitUSBMode()
  {
  }

  @Override
  public void cardRemoved()
  {
  }

  @Override
  public void cardInserted()
  {
  }

  /**
   * The same refresh runs whether or not this follows a reconnect. _settings must be assigned
   * before the three update calls, because each of them reads it.
   */
  @Override
  public void resumeCore( boolean fromReconnect )
  {
    // Get our settings manager
    _settings = WearableSDK.getInstance().getCurrentDevice().getDeviceSettings();

    updateHeader();
    updateApMode();
    updateWiFiChannel();
  }

  /**
   * Hides saving settings progress dialog
   */
  private void hideSavingSettingsDialog()
  {
    // dismiss can throw IllegalArgumentException when the dialog's window is no longer attached.
    // The error is logged, and the field is cleared either way, so the next show builds a fresh
    // dialog.
    if ( _savingSettingsBox != null )
    {
      try
      {
        _savingSettingsBox.dismiss();
      }
      catch( IllegalArgumentException e )
      {
        Log.e( "AlraRel", "DeviceConnectivityAdvancedSettingsActivity::hideSavingSettingsDialog() - Exception closing loading update progress box: " + e.toString() );
      }
      _savingSettingsBox = null;
    }
  }

  /**
   * Creates and shows settings saving progress dialog
   */
  private void showSavingSettingsDialog()
  {
    // The null guard makes a second call a no-op while a dialog is already up. If show throws
    // BadTokenException because the activity window is gone, the assignment never happens and the
    // field stays null.
    if ( _savingSettingsBox == null )
    {
      try
      {
        _savingSettingsBox = ProgressDialog.show( this, getResources().getString( R.string.pleaseWait ), getResources().getString( R.string.settingsSaving ), true );
        // The user cannot close the dialog while the device request is pending; only
        // hideSavingSettingsDialog removes it, on success or on error.
        _savingSettingsBox.setCancelable( false );
        _savingSettingsBox.setCanceledOnTouchOutside( false );
      }
      catch( WindowManager.BadTokenException ex )
      {
        Log.e( "AlraRel", "DeviceConnectivityAdvancedSettingsActivity::showSavingSettingsDialog() - Bad window handle showing dialog -->" + ex );
      }
    }
  }

  /**
   * Uses the device SSID from _settings as the category title, so this must run after resumeCore
   * has fetched the settings manager.
   */
  public void updateHeader()
  {
    // Set our title
    PreferenceCategory cat = (PreferenceCategory)findPreference( "mainGroup" );
    if ( cat != null )
      cat.setTitle( _settings.getSSID() );
    else
      Log.e( "AlraRel", "DeviceConnectivityAdvancedSettingsActivity::updateHeader() - Can't find mainGroup" );
  }

  private boolean supportsAPMode()
  {
    // Firmware whose version code equals the constant counts as supported, because the comparison
    // is inclusive.
    return ( _settings.getVersionCode() >= AlraRelConstants.BUILD_SUPPORTS_AP_MODE_SWITCH );
  }

  private boolean supportsWiFiChannel()
  {
    // Same inclusive version test as supportsAPMode, against the WiFi channel threshold.
    return ( _settings.getVersionCode() >= AlraRelConstants.BUILD_SUPPORTS_WIFI_CHANNEL_CHANGE );
  }

  /**
   * Shows the progress dialog before sending the request so the screen is blocked until one of the
   * two handler callbacks arrives. Both callbacks go through runOnUiThread before touching any
   * dialog.
   */
  private void disableAP()
  {
    final Device device = WearableSDK.getInstance().getCurrentDevice();

    showSavingSettingsDialog();

    device.disableAP(new IAPChangedHandler()
    {
      @Override
      public void APChanged( final Device device, final boolean restart )
      {
        runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            // wifi is false here, so the success message depends only on restart, and the stored
            // WiFi password is left alone.
            boolean wifi = false;
            doSettingsSavedSuccess( restart, wifi );
          }
        } );
      }

      @Override
      public void APChangeError( Device device, APChangedErrors apChangedErrors )
      {
        runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            // Hide the update progress dialog
            hideSavingSettingsDialog();

            AlertDialog ad = new AlertDialog.Builder( DeviceConnectivityAdvancedSettingsActivity.this ).create();
            ad.setCancelable( false );
            ad.setCanceledOnTouchOutside( false );
            ad.setIcon( android.R.drawable.ic_dialog_alert );
            ad.setTitle( getResources().getString( R.string.settingsSave ) );
            ad.setMessage( getResources().getString( R.string.settingsSaveError ) );
            // Retry calls disableAP again. hideSavingSettingsDialog has already cleared the field,
            // so a new progress dialog appears and the request is resent.
            ad.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.retry ), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                dialog.dismiss();

                // Bring up our progress dialog and try again
                disableAP();
              }
            } );
            // Cancel rebuilds the switch through updateApMode, which sets it back to
            // _settings.getAPMode(), undoing the toggle the user made.
            ad.setButton( DialogInterface.BUTTON_NEGATIVE, getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                updateApMode();
              }
            } );

            try
            {
              ad.show();
            }
            catch( WindowManager.BadTokenException ex )
            {
              Log.e( "AlraRel", "AlraRelPickerActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex );
            }
          }
        } );
      }
    } );
  }

  /**
   * Same flow as disableAP but asks the device to turn AP mode on; its Retry button calls enableAP
   * and its Cancel resyncs the switch.
   */
  private void enableAP()
  {
    final Device device = WearableSDK.getInstance().getCurrentDevice();

    showSavingSettingsDialog();

    device.enableAP(new IAPChangedHandler()
    {
      @Override
      public void APChanged( final Device device, final boolean restart )
      {
        runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            // As in disableAP, wifi is false, so only restart decides which saved message is
            // shown.
            boolean wifi = false;
            doSettingsSavedSuccess( restart, wifi );
          }
        } );
      }

      @Override
      public void APChangeError( Device device, APChangedErrors apChangedErrors )
      {
        runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            // Hide the update progress dialog
            hideSavingSettingsDialog();

            AlertDialog ad = new AlertDialog.Builder( DeviceConnectivityAdvancedSettingsActivity.this ).create();
            ad.setCancelable( false );
            ad.setCanceledOnTouchOutside( false );
            ad.setIcon( android.R.drawable.ic_dialog_alert );
            ad.setTitle( getResources().getString( R.string.settingsSave ) );
            ad.setMessage( getResources().getString( R.string.settingsSaveError ) );
            ad.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.retry ), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                // Closing this dialog before calling enableAP avoids stacking the error dialog
                // under the new progress dialog.
                dialog.dismiss();

                // Bring up our progress dialog and try again
                enableAP();
              }
            } );
            ad.setButton( DialogInterface.BUTTON_NEGATIVE, getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                updateApMode();
              }
            } );

            try
            {
              ad.show();
            }
            catch( WindowManager.BadTokenException ex )
            {
              Log.e( "AlraRel", "AlraRelPickerActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex );
            }
          }
        } );
      }
    } );
  }

  /**
   * Lollipop and later cast apPref to the platform SwitchPreference; older releases cast it to the
   * app's own com.AlraRel.ui.SwitchPreference. Apart from that cast, the two branches run the same
   * steps.
   */
  @SuppressLint( "NewApi" )
  private void updateApMode()
  {
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
    {
      // Setup our AP mode preference
      SwitchPreference pref = (SwitchPreference)findPreference( "apPref" );
      if ( pref != null )
      {
        // Check to see if the version of the firmware supports AP Mode
        if ( !supportsAPMode() )
        {
          PreferenceCategory cat = (PreferenceCategory)findPreference( "mainGroup" );
          if ( cat != null )
            cat.removePreference( pref );
        }
        else
        {
          // Set the current status
          pref.setChecked( _settings.getAPMode() );

          // Set the change handler
          pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
          {
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue )
            {
              // Only a value that differs from the device's current AP mode sends a request. For
              // example, if the device reports true and the user turns the switch off, false
              // differs from true and disableAP runs. Returning true lets the switch show the new
              // state at once; a failed save's Cancel puts it back.
              boolean isChecked = (Boolean)newValue;
              if ( isChecked != _settings.getAPMode() )
              {
                if ( isChecked == true )
                  enableAP();
                else
                  disableAP();
              }

              return true;
            }
          } );

          // Enable or disable it based on if we are connected via the home network
          Device device = WearableSDK.getInstance().getCurrentDevice();
          // The switch can be used only while the device is reached through the home network;
          // otherwise it stays visible but disabled.
          if ( device.isConnectedViaHomeNetwork() == true )
            pref.setEnabled( true );
          else
            pref.setEnabled( false );
        }
      }
      else
        Log.e( "AlraRel", "DeviceConnectivityAdvancedSettingsActivity::updateApMode() - Can't find apPref" );
    }
    else
    {
      // Setup our AP mode preference
      com.AlraRel.ui.SwitchPreference pref = (com.AlraRel.ui.SwitchPreference)findPreference( "apPref" );
      // Same steps as the Lollipop branch, using the app's own SwitchPreference class for older
      // platform releases.
      if ( pref != null )
      {
        // Check to see if the version of the firmware supports AP Mode
        if ( !supportsAPMode() )
        {
          PreferenceCategory cat = (PreferenceCategory)findPreference( "mainGroup" );
          if ( cat != null )
            cat.removePreference( pref );
        }
        else
        {
          // Set the current status
          pref.setChecked( _settings.getAPMode() );

          // Set the change handler
          pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
          {
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue )
            {
              boolean isChecked = (Boolean)newValue;
              if ( isChecked != _settings.getAPMode() )
              {
                // Same decision as the Lollipop branch: a request is sent only when the new state
                // differs from the device's AP mode.
                if ( isChecked == true )
                  enableAP();
                else
                  disableAP();
              }

              return true;
            }
          } );

          // Enable or disable it based on if we are connected via the home network
          Device device = WearableSDK.getInstance().getCurrentDevice();
          if ( device.isConnectedViaHomeNetwork() == true )
            pref.setEnabled( true );
          else
            pref.setEnabled( false );
        }
      }
      else
        Log.e( "AlraRel", "DeviceConnectivityAdvancedSettingsActivity::updateApMode() - Can't find apPref" );
    }
  }

  private void changeWiFiChannel( final int channel )
  {
    // The progress dialog goes up before the helper is warned or the request is sent, so the
    // screen is blocked for the whole change.
    showSavingSettingsDialog();
    final Device device = WearableSDK.getInstance().getCurrentDevice();

    // When the device is not reached through the home network, the helper is told to expect the
    // network to drop before the request goes out. Over the home network no such warning is given.
    if(!device.isConnectedViaHomeNetwork())
      _connectivity.expectNetworkToDie();

    device.changeWiFiChannel(channel, false, new IWiFiChannelChangedHandler()
    {
      @Override
      public void wifiChannelChanged( final Device device, final int channel, final boolean restart )
      {
        runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            boolean wifi = false;
            // wifi is false, so the password-clearing path in doSettingsSavedSuccess is not taken
            // after a channel change.
            doSettingsSavedSuccess( restart, wifi );
          }
        } );
      }

      @Override
      public void wifiChannelChangeError( Device device, WiFiChannelChangedErrors wiFiChannelChangedErrors )
      {
        runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            // Hide the update progress dialog
            hideSavingSettingsDialog();

            AlertDialog ad = new AlertDialog.Builder( DeviceConnectivityAdvancedSettingsActivity.this ).create();
            ad.setCancelable( false );
            ad.setCanceledOnTouchOutside( false );
            ad.setIcon( android.R.drawable.ic_dialog_alert );
            ad.setTitle( getResources().getString( R.string.settingsSave ) );
            ad.setMessage( getResources().getString( R.string.settingsSaveError ) );
            ad.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.retry ), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                dialog.dismiss();

                // Bring up our progress dialog and try again
                changeWiFiChannel(channel);
              }
            } );
            ad.setButton( DialogInterface.BUTTON_NEGATIVE, getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                // Cancel rereads the channel from _settings, which resets the list value and
                // summary to what the device reports.
                updateWiFiChannel();
              }
            } );

            try
            {
              ad.show();
            }
            catch( WindowManager.BadTokenException ex )
            {
              Log.e( "AlraRel", "AlraRelPickerActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->" + ex );
            }
          }
        } );
      }
    } );
  }

  private void updateWiFiChannel()
  {
    // Setup our WiFi channel preference
    ListPreference pref = (ListPreference)findPreference( "channelPref" );
    if ( pref != null )
    {
      // Check to see if the version of the firmware supports changing the WiFi Channel
      if ( !supportsWiFiChannel() )
      {
        PreferenceCategory cat = (PreferenceCategory)findPreference( "mainGroup" );
        if ( cat != null )
          cat.removePreference( pref );
      }
      else
      {
          // Channel 0 is shown with the default summary. Any other value is shown as the channel
          // label plus the number; for example, 6 gives the label followed by " 6", and the list
          // value becomes "6".
          int channel = _settings.getWiFiChannel();
        // Set the current status
        if ( channel == 0 )
          pref.setSummary( R.string.settingsDefault );
        else
          pref.setSummary( getResources().getString( R.string.settingsChannel ) + " " + Integer.valueOf( channel ).toString() );

        pref.setValue( Integer.valueOf( channel ).toString() );

        // Set the change handler
        pref.setDefaultValue(Integer.valueOf(channel).toString());
        pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
        {
          @Override
          public boolean onPreferenceChange( Preference preference, Object newValue )
          {
            boolean updateValue = true;
            // List entry values are numeric strings. For example, "6" is applied at once, while
            // "13" exceeds 11 and opens the warning dialog first.
            int channel = Integer.parseInt((String)newValue);

            // Channels above 11 are only applied after the user confirms a warning
            if(channel > 11)
            {
              AlertDialog ad = new AlertDialog.Builder( DeviceConnectivityAdvancedSettingsActivity.this ).create();
              // Unlike the error dialogs, this warning can be dismissed with back; doing so leaves
              // the channel unchanged.
              ad.setCancelable(true);
              ad.setIcon(android.R.drawable.ic_dialog_alert);
              ad.setTitle( getResources().getString( R.string.settingsChannel ) );
              ad.setMessage( getResources().getString( R.string.settingsChannelWarning ) );
              ad.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.okay ), new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                  dialog.dismiss();

                  // Update the WiFi Channel
                  changeWiFiChannel(channel);
                  // Because the listener returned false, the list did not store the choice itself.
                  // setValue stores it here directly, without running this listener again.
                  pref.setValue( Integer.valueOf( channel ).toString() );

                  // Update our UI
                  if ( channel == 0 )
                    pref.setSummary( R.string.settingsDefault );
                  else
                    pref.setSummary( getResources().getString( R.string.settingsChannel ) + " " + Integer.valueOf( channel ).toString() );
                }
              } );
              ad.setButton( DialogInterface.BUTTON_NEGATIVE, getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                  // Cancel only closes the dialog. The list still shows its previous entry because
                  // the listener returned false.
                  dialog.dismiss();
                }
              } );

              try
              {
                ad.show();
              }
              catch( WindowManager.BadTokenException ex )
              {
                Log.e( "AlraRel", "DeviceConnectivityAdvancedSettingsActivity::updateWiFiChannel() - Bad window handle showing dialog -->" + ex );
              }

              // Returning false keeps the list on its previous entry until the user confirms. The
              // positive button then changes the channel, the summary and the stored value.
              updateValue = false;
            }
            else
            {
              // Update the WiFi Channel
              changeWiFiChannel(channel);

              // Update our UI
              if ( channel == 0 )
                pref.setSummary( R.string.settingsDefault );
              else
                pref.setSummary( getResources().getString( R.string.settingsChannel ) + " " + Integer.valueOf( channel ).toString() );
            }

            // Returns true for channels 11 and below, including 0, and false for higher ones,
            // which wait for the warning's OK button.
            return updateValue;
          }
        } );
      }
    }
    else
      Log.e( "AlraRel", "DeviceConnectivityAdvancedSettingsActivity::updateWiFiChannel() - Can't find channelPref" );
  }

  /**
   * Shows a message dialog
   *
   * @param icon     Drawable ID icon to show
   * @param title    String resource Id to use for the title
   * @param message  String resource Id to use for the message
   * @param listener Button click handler to use
   */
  private void showMessageBox( int icon, int title, int message, final DialogInterface.OnClickListener listener )
  {
    AlertDialog ad = new AlertDialog.Builder( this ).create();
    // The dialog cannot be cancelled, so the OK button is the only way out, and a caller's
    // listener runs whenever the dialog was shown.
    ad.setCancelable( false );
    ad.setCanceledOnTouchOutside( false );
    ad.setIcon( icon );
    ad.setTitle( getResources().getString( title ) );
    ad.setMessage( getResources().getString( message ) );
    // A null listener gets a plain OK that only dismisses. A caller that passes its own listener
    // must dismiss the dialog itself, as doSettingsSavedSuccess does.
    if ( listener == null )
    {
      ad.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.okay ), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick( DialogInterface dialog, int which )
        {
          dialog.dismiss();
        }
      } );
    }
    else
      ad.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.okay ), listener );

    try
    {
      ad.show();
    }
    catch( WindowManager.BadTokenException ex )
    {
      // If the activity window is gone, the message is logged and not shown, and the caller's
      // listener never runs.
      Log.e( "AlraRel", "DeviceConnectivityHomeSettingsActivity::showMessageBox() - Bad window handle showing dialog -->" + ex );
    }
  }

  /**
   * Shows settings saved message
   */
  private void doSettingsSavedSuccess( final boolean restart, final boolean wifi )
  {
    // Hide the update progress dialog
    hideSavingSettingsDialog();

    // Show our settings saved message
    int message = wifi && restart ? R.string.settingsSaveWiFiUpdate : restart ? R.string.settingsSaveComplete : R.string.settingsSaveCompleteNoRestart;
    // The message chosen above works like this: wifi and restart both true gives the WiFi update
    // text; restart alone gives the complete text; restart false gives the no-restart text
    // whatever wifi is.
    showMessageBox( android.R.drawable.ic_dialog_info, R.string.settingsSave, message, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick( DialogInterface dialog, int which )
      {
        dialog.dismiss();

        IAlraRelApplication app = (IAlraRelApplication)getApplication();

        // Is this a big enough restart that we need to remove the saved password from storage?
        if ( wifi && restart )
        {
          // Only when wifi and restart are both true is the saved WiFi password cleared, keyed by
          // the device MAC address. A null client settings, device, settings manager or MAC
          // address at any step skips the clearing.
          IClientSettingsManager clientSettings = app.getClientSettings();

          if ( clientSettings != null )
          {
            Device device = WearableSDK.getInstance().getCurrentDevice();
            if ( device != null )
            {
              ISettingsManager mgr = device.getDeviceSettings();
              if ( mgr != null )
              {
                String mac = mgr.getMACAddress();
                if ( mac != null )
                  clientSettings.setWifiPassword( mac, null );
              }
            }
          }
        }

        if ( restart )
        {
        }
      }
    } );
  }
}
