/*
 * Shows details of the current device's first storage card as summaries on a preference screen.
 * onCreate loads the preference layout, registers the activity with the application and builds a
 * ConnectivityHelper, to which onPause and onResume forward. resumeCore reads card 0 from the
 * device settings into _card, then fills each row through one update helper per preference. Every
 * helper except the header one reads _card, so they only work after resumeCore has assigned it. A
 * missing preference is only logged.
 */
package com.AlraRel.ui.activities.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;

public class DeviceAboutCardSettingsActivity extends PreferenceActivity implements IConnectivityHandler
{
	// ---- members ----
	//
	// _connectivity
	// the connectivity helper for this activity.
	private CardInfo _card = null;
	private ConnectivityHelper _connectivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be loaded before any findPreference lookup; without it each update
		// helper finds nothing and only logs.
		addPreferencesFromResource(R.xml.device_about_card_settings);
		
		// inject a reference for ourselves into the application object.
		((IAlraRelApplication) getApplication()).setCurrentActivity(this);

		// Create a connectivity helper so that we can watch for connectivity changes.
		_connectivity = new ConnectivityHelper((IAlraRelApplication) getApplication(), this, this);
	}
	
	/**
	 * Paired with onRestart: after this runs, the application may hold no current activity until
	 * another screen registers or this one restarts.
	 */
	public void onStop()
	{
		// remove this acitvity from the application so that we don't leak the context.
		IAlraRelApplication app = (IAlraRelApplication) getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		// Kick the gc to collect.
		System.gc();
		super.onStop();
	}
	
	/**
	 * onCreate does not run again when a stopped activity comes back, so this re-registers the
	 * screen that onStop may have cleared from the application.
	 */
	public void onRestart()
	{
		super.onRestart();
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        app.setCurrentActivity(this);
	}
	
	@Override
	protected void onPause()
	{
		if (_connectivity != null)
			_connectivity.onPause();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (_connectivity != null)
			_connectivity.onResume();
	}

	// IConnectivityHandler overrides - not used
	public void disconnected()
	{
	}

	public void enteredUSBMode()
	{
	}

	public void exitUSBMode()
	{
	}

	public void cardRemoved()
	{
	}
	public void cardInserted()
	{
	}
	/**
	 * Re-reads the card on every call, so the rows show the card as it is at that moment, and
	 * wasDisconnected is ignored. _card has to be assigned first because every helper but
	 * updateStorageHeader dereferences it.
	 */
	public void resumeCore(boolean wasDisconnected)
	{
        Device device = WearableSDK.getInstance().getCurrentDevice();

        // Only index 0 is read; no other card is shown on this screen.
        _card = device.getDeviceSettings().getCard(0);
        updateStorageHeader();
        updateCapacity();
        updateFree();
        updateUsed();
        updateFormat();
        updateReadOnly();
        updateStatus();
        updateLabel();
        updateSerial();
	}

	// Private helpers
	public void updateStorageHeader()
	{
		// The card group's title comes from the device SSID, fetched again from the SDK rather
		// than taken from _card.
		PreferenceCategory cat = (PreferenceCategory) findPreference("capacityGroup");
		if (cat != null)
		{
            Device device = WearableSDK.getInstance().getCurrentDevice();

            cat.setTitle(device.getDeviceSettings().getSSID());
        }
        else
			Log.e("AlraRel", "DeviceAboutCardSettingsActivity::updateStorageHeader() - Can't find capacityGroup");
	}
	private void updateCapacity()
	{
		Preference pref = findPreference("capacityPref");
		if (pref != null)
            pref.setSummary(AlraRelApplication.formatSize(_card.getTotal()));
		else
			Log.e("AlraRel", "DeviceAboutCardSettingsActivity::updateCapacity() - Can't find capacityPref");
	}
	private void updateFree()
	{
		Preference pref = findPreference("freePref");
		if (pref != null)
            pref.setSummary(AlraRelApplication.formatSize(_card.getFree()));
		else
			Log.e("AlraRel", "DeviceAboutCardSettingsActivity::updateFree() - Can't find freePref");
	}
	private void updateUsed()
	{
		Preference pref = findPreference("usedPref");
		if (pref != null)
            pref.setSummary(AlraRelApplication.formatSize(_card.getUsed()));
		else
			Log.e("AlraRel", "DeviceAboutCardSettingsActivity::updateUsed() - Can't find usedPref");
	}
	private void updateFormat()
	{
		Preference pref = findPreference("formatPref");
		if (pref != null)
		{
			// A null format string falls back to the localized unknown-format text, so this helper
			// never sets a null summary.
			String summary = _card.stringForFormat();
			if (summary == null)
				summary = this.getString(R.string.deviceSettingsAboutCardFormatUnknown);
			pref.setSummary(summary);
		}
		else
			Log.e("AlraRel", "DeviceAboutCardSettingsActivity::updateFormat() - Can't find formatPref");
	}
	private void updateReadOnly()
	{
		Preference pref = findPreference("readOnlyPref");
		if (pref != null)
		{
			// Yes or No is shown only when the card reports a read-only flag at all; otherwise the
			// row is taken out of formatGroup. Once removed, findPreference no longer finds it, so
			// a later resumeCore call goes to the logging branch.
			if (_card.hasReadOnlyFlag())
				pref.setSummary(_card.isReadOnly() ? this.getResources().getString(R.string.yes)
						: this.getResources().getString(R.string.no));
			else
			{
				PreferenceCategory cat = (PreferenceCategory) findPreference("formatGroup");
				if (cat != null)
					cat.removePreference(pref);
			}
		}
		else
			Log.e("AlraRel", "DeviceAboutCardSettingsActivity::updateStatus() - Can't find readOnlyPref");
	}
	private void updateStatus()
	{
		Preference pref = findPreference("statusPref");
		// setSummary receives a string resource id here, not text; resourceIdForStatus picks it.
		if (pref != null)
            pref.setSummary(resourceIdForStatus(_card.getStatus()));
		else
			Log.e("AlraRel", "DeviceAboutCardSettingsActivity::updateStatus() - Can't find statusPref");
	}
	private void updateLabel()
	{
		Preference pref = findPreference("labelPref");
		if (pref != null)
            pref.setSummary(_card.getLabel());
		else
			Log.e("AlraRel", "DeviceAboutCardSettingsActivity::updateLabel() - Can't find labelPref");
	}
	private void updateSerial()
	{
		Preference pref = findPreference("serialPref");
		if (pref != null)
            pref.setSummary(_card.getSerial());
		else
			Log.e("AlraRel", "DeviceAboutCardSettingsActivity::updateSerial() - Can't find serialPref");
	}
	// Helpers
	private int resourceIdForStatus(CardStatus status)
	{
		int value;
		// Maps each card status to a string resource id. For example, CS_FSError gives
		// deviceSettingsAboutCardStatusFSError, and any status outside the five listed cases gets
		// deviceSettingsAboutCardStatusUnknown.
		switch (status)
		{
		case CS_Mounted:
			value = R.string.deviceSettingsAboutCardStatusMounted;
			break;
		case CS_Unformatted:
			value = R.string.deviceSettingsAboutCardStatusUnformatted;
			break;
		case CS_FSError:
			value = R.string.deviceSettingsAboutCardStatusFSError;
			break;
		case CS_Error:
			value = R.string.deviceSettingsAboutCardStatusError;
			break;
		case CS_Unsupported:
			value = R.string.deviceSettingsAboutCardStatusUnsupported;
			break;
        default:
			value = R.string.deviceSettingsAboutCardStatusUnknown;
			break;
		}
		return value;
	}
}
