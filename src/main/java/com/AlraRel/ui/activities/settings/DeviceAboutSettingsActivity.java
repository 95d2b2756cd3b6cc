/*
 * Shows facts about the current device on a preference screen: model, MAC-based serial, firmware
 * and app versions, the last device error and a license text, plus a row that opens the card
 * details screen. onCreate loads the layout, registers the activity with the application, builds a
 * ConnectivityHelper and starts a LicenseTask whose outcome comes back through licenseSuccess or
 * licenseFailed. resumeCore caches the device settings in _settings and refreshes each row. The
 * license callbacks post their work to the UI thread, and a failure takes the null-license path,
 * which removes the whole license group.
 */
package com.AlraRel.ui.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.ILicenseTaskHandler;
import com.lorberia.sdk.tasks.LicenseTask;

import java.util.Locale;

public class DeviceAboutSettingsActivity extends PreferenceActivity implements
        IConnectivityHandler, ILicenseTaskHandler
{
	// ---- members ----
	//
	// _connectivity
	// the connectivity helper for this activity.
	private ISettingsManager _settings = null;
	private ConnectivityHelper _connectivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.device_about_settings);

		// inject a reference for ourselves into the application object.
		((IAlraRelApplication) getApplication()).setCurrentActivity(this);

		// Create a connectivity helper so that we can watch for connectivity changes.
		_connectivity = new ConnectivityHelper((IAlraRelApplication) getApplication(), this, this);

        // The activity is the task's handler, so the result reaches licenseSuccess or
        // licenseFailed below. The task is started only in onCreate, not on restart or resume.
        LicenseTask licenseTask = new LicenseTask(this, "");
        licenseTask.execute(WearableSDK.getInstance().getCurrentDevice());
    }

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
	 * onCreate is skipped when a stopped activity returns, so the registration that onStop may
	 * have cleared is restored here.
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
	 * _settings is assigned first because updateStorageHeader, updateModel, updateSerial and
	 * updateFirmwareVersion read it, while updateLastError and updateAppVersion fetch their own
	 * data. wasDisconnected is ignored and every row is refreshed on each call.
	 */
	public void resumeCore(boolean wasDisconnected)
	{
        _settings = WearableSDK.getInstance().getCurrentDevice().getDeviceSettings();

        updateStorageHeader();
        updateStorage();
        updateModel();
        updateSerial();
        updateFirmwareVersion();
        updateLastError();
        updateAppVersion();

        ProgressBar bar = (ProgressBar) this.findViewById(R.id.progressBar);

        // The bar is looked up in the activity's view tree and left alone when absent;
        // licenseSuccess hides it once a license arrives.
        if (bar != null)
        {
            bar.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
        }
    }

	// Private helpers
	public void updateStorageHeader()
	{
        PreferenceCategory cat = (PreferenceCategory) findPreference("deviceGroup");

		if (cat != null)
			cat.setTitle(_settings.getSSID());
		else
			Log.e("AlraRel", "DeviceAboutSettingsActivity::updateStorageHeader() - Can't find deviceGroup");
	}
	private void updateStorage()
	{
        Preference pref = findPreference("storagePref");
		if (pref != null)
		{
            // Clicking the storage row opens the card details screen; returning true reports the
            // click as handled.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					switchToStorage();
                    return true;
				}
            });
            pref.setSelectable(true);
        }
		else
			Log.e("AlraRel", "DeviceAboutSettingsActivity::updateStorage() - Can't find storagePref");
	}
	private void switchToStorage()
	{
		Log.d("AlraRel",
                "DeviceAboutSettingsActivity::switchToStorage() - Switching to about storage settings view.");
		Intent intent = new Intent();
		// The card screen reads its card from the SDK itself, so the intent carries no extras.
		intent.setClass(this, DeviceAboutCardSettingsActivity.class);
		startActivityForResult(intent, 0);
	}
	private void updateModel()
	{
		Preference pref = findPreference("modelPref");
		if (pref != null)
		{
            DeviceTypes model = _settings.getModel();
			String title;
			// Maps the SDK model to a display name. DT_WFD_128K and DT_WFD_256K share the A02S
			// label, DT_WFD_V2 shows A03S, and any model without a case shows the none label.
			switch (model)
			{
			case DT_A01:
                    title = this.getResources().getString(R.string.deviceSettingsHardwareA01);
                break;
            case DT_A02:
                    title = this.getResources().getString(R.string.deviceSettingsHardwareA02);
                break;
            case DT_WFD_128K:
            case DT_WFD_256K:
                title = this.getResources().getString(R.string.deviceSettingsHardwareA02S);
                break;
            case DT_WFD_V2:
                title = this.getResources().getString(R.string.deviceSettingsHardwareA03S);
                break;
			default:
				title = this.getResources().getString(R.string.deviceSettingsHardwareNone);
				break;
			}
			pref.setSummary(title);
		}
		else
			Log.e("AlraRel", "DeviceAboutSettingsActivity::updateModel() - Can't find modelPref");
	}
	private void updateSerial()
	{
		Preference pref = findPreference("serialPref");
		// The MAC text is upper-cased with Locale.US so the result does not depend on the phone's
		// language; for example "ab" becomes "AB".
		if (pref != null)
            pref.setSummary(_settings.getMACAddress().toUpperCase(Locale.US));
		else
			Log.e("AlraRel", "DeviceAboutSettingsActivity::updateSerial() - Can't find serialPref");
	}
	private void updateFirmwareVersion()
	{
		Preference pref = findPreference("firmwareVersionPref");
		// Joins name and code, so a version name of 1.2 with code 34 reads "1.2 (34)".
		if (pref != null)
            pref.setSummary(_settings.getVersionName() + " (" + _settings.getVersionCode() + ")");
		else
			Log.e("AlraRel", "DeviceAboutSettingsActivity::updateFirmwareVersion() - Can't find firmwareVersionPref");
	}
	private void updateLastError()
	{
		Preference pref = findPreference("lastErrorPref");
		if (pref != null)
		{
            Device device = WearableSDK.getInstance().getCurrentDevice();

            // The error is shown only when the device, its last error and that error's description
            // all exist. In any other case the row is removed from modelGroup, and later calls no
            // longer find it and only log.
            if (device != null && device.getDeviceSettings().getLastError() != null &&
                    device.getDeviceSettings().getLastError().getDescription() != null)
                pref.setSummary(device.getDeviceSettings().getLastError().extendedString());
            else
			{
				PreferenceGroup px = (PreferenceGroup) findPreference("modelGroup");
				if (px != null)
					px.removePreference(pref);
			}
		}
		else
			Log.e("AlraRel", "DeviceAboutSettingsActivity::updateLastError() - Can't find lastErrorPref");
	}
	private void updateAppVersion()
	{
		Preference pref = findPreference("appVersionPref");
		if (pref != null)
		{
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            pref.setSummary(app.getAppVersionName() + " (" + app.getAppVersionCode() + ")");
        }
		else
			Log.e("AlraRel", "DeviceAboutSettingsActivity::updateAppVersion() - Can't find appVersionPref");
	}

	@Override
    public void licenseSuccess(final String license)
	{
		// Shift this to the UI thread.
		this.runOnUiThread(new Runnable()
        {
			public void run()
			{
				Preference pref = findPreference("licensePref");
				if (pref != null)
				{
					// A null license, which is also what licenseFailed passes, removes the whole
					// licenseGroup from prefScreen rather than showing an empty row.
					if (license == null)
					{
						PreferenceGroup px = (PreferenceGroup) findPreference("licenseGroup");
						if (px != null)
						{
							PreferenceScreen screen = (PreferenceScreen) findPreference("prefScreen");
							screen.removePreference(px);
						}
					}
					else
					{
						// The progress bar is hidden only when a license arrives; the null path
						// leaves it as it is.
						ProgressBar bar = (ProgressBar) DeviceAboutSettingsActivity.this.findViewById(R.id.progressBar);
						if (bar != null)
							bar.setVisibility(View.GONE);

						// The title is cleared so the row shows just the license text as its
						// summary.
						pref.setTitle(null);
						pref.setSummary(license);
                    }
				}
				else
					Log.e("AlraRel", "DeviceAboutSettingsActivity::licenseSuccess() - Can't find licensePref");
			}
        });
    }

	@Override
	public void licenseFailed()
	{
		// A failure is handled exactly like a null license, so the license group is removed.
		licenseSuccess(null);
	}
}
