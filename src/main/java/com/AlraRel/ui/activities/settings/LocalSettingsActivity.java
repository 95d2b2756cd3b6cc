/*
 * Builds the app's local settings screen from an XML preference resource and, on every resume,
 * wires each known entry by key to its action. The entries open the advanced, help, EULA and legal
 * screens, open two social web pages in a browser, or show the app version. The application object
 * is told which activity is current from creation or restart until stop, and it also supplies the
 * version strings, the connectivity check and the client settings. Ten consecutive taps on the
 * version entry switch the client settings into debug mode; the tap count lives in a field that
 * each resume resets.
 */
package com.AlraRel.ui.activities.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.activities.help.HelpActivity;

/**
 * Class for App Settings activity on the device.
 */
public class LocalSettingsActivity extends PreferenceActivity {
	// Counter use for getting to the debug mode.
	private volatile int _debugCounter = 0;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call: each update method looks its entry up by key in
		// this resource and only logs an error when the key is absent.
		addPreferencesFromResource(R.xml.settings_local);
		((IAlraRelApplication) getApplication())
				.setCurrentActivity(this);
	}

	/**
	 * The application's current activity is cleared on stop while it still points here, and set
	 * again in onRestart, because onCreate does not run when a stopped activity returns. It points
	 * here from create or restart until stop.
	 */
	@Override
	public void onStop() {
		IAlraRelApplication app = (IAlraRelApplication) getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		System.gc();
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		IAlraRelApplication app = ((IAlraRelApplication) getApplication());
		app.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarting the count on every resume means the ten taps that enable debug mode must all
		// happen without the screen leaving the foreground.
		_debugCounter = 0;
		// Listeners and selectability are reapplied on every resume, so the two network-dependent
		// entries reflect connectivity when the screen returns rather than at creation.
		updateAdvanced();
		updateHelp();
		updateAppVersion();
		updateTwitter();
		updateFacebook();
		updateLegal();
		updateEULA();
	}

	/**
	 * Method for setting advanced settings.
	 */
	private void updateAdvanced() {
		Preference logOutPref = findPreference("advancedPref");
		if (logOutPref != null) {
			logOutPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							switchToAdvanced();
							// Returning true marks the click as handled, so the framework takes no
							// further default action for it.
							return true;
						}
					});
			logOutPref.setSelectable(true);
		} else {
			Log.e("AlraRel",
					"LocalSettingsActivity::updateAdvanced() - Can't find advancedPref");
		}
	}

	private void switchToAdvanced() {
		Log.d("AlraRel",
				"LocalSettingsActivity::switchToAdvanced() - Switching to App Advanced settings view.");
		Intent intent = new Intent();
		intent.setClass(LocalSettingsActivity.this,
				LocalAdvancedSettingsActivity.class);
		// All four child screens started from this class use the same request code 0.
		startActivityForResult(intent, 0);
	}
	
	private void updateHelp() {
		Preference helpPref = findPreference("helpPref");
		if (helpPref != null) {
			helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					switchToHelp();
					return true;
				}
				
			});
			helpPref.setSelectable(true);
		} else {
			Log.e("AlraRel", "LocalSettingsActivity::updateHelp() - Can't find helpPref");
		}
	}

	
	private void switchToHelp() {
		Log.d("AlraRel", "LocalSettingsActivity::switchToHelp() - Switching to Help settings view.");
		Intent intent = new Intent();
		intent.setClass(LocalSettingsActivity.this, HelpActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Method for setting app version string.
	 */
	private void updateAppVersion() {
		Preference appVersionPref = findPreference("versionPref");
		if (appVersionPref != null) {
			IAlraRelApplication app = (IAlraRelApplication) getApplication();
			// The summary shows the version name followed by the version code in parentheses.
			appVersionPref.setSummary(app.getAppVersionName() + " ("
					+ app.getAppVersionCode() + ")");
			appVersionPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							IAlraRelApplication app = (IAlraRelApplication) getApplication();
							// Taps only count while debug mode is off; once it is on, the listener
							// does nothing but consume the click.
							if (app.getClientSettings().isDebugMode() == false) {
								// Trace: the counter is 0 after resume, taps one through nine
								// raise it to 9, and the tenth tap finds 9, enables debug mode,
								// resets the counter to 0 and shows the toast; the less-than-9
								// guard keeps it from ever passing 9.
								if (_debugCounter == 9) {
									app.getClientSettings().setDebugMode(true);
									_debugCounter = 0;
									Toast.makeText(
											LocalSettingsActivity.this,
											R.string.debugEnabled,
											Toast.LENGTH_LONG).show();
								} else if (_debugCounter < 9) {
									_debugCounter++;
								}
							}
							return true;
						}
					});
		} else {
			Log.e("AlraRel",
					"LocalSettingsActivity::updateAppVersion() - Can't find versionPref");
		}

	}
	
	private void updateTwitter() {
		Preference email = findPreference("twitterPref");
		if (email != null) {
			IAlraRelApplication app = (IAlraRelApplication) getApplication();
			// Connectivity is sampled once per resume, so the entry does not change if the
			// connection comes or goes while the screen stays visible.
			if (app.hasInternetConnection()) {
				email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						switchToTwitter();
						return true;
					}
				});
				email.setSelectable(true);
			}
			else {
				// Without a connection the entry is made unselectable and any listener left from
				// an earlier resume is removed, so a tap cannot launch the browser.
				email.setSelectable(false);
				email.setOnPreferenceClickListener(null);
			}
		} else {
			Log.e("AlraRel", "LocalSettingsActivity::updateTwitter() - Can't find twitterPref");
		}		
	}
	
	private void switchToTwitter() {
		Log.d("AlraRel", "LocalSettingsActivity::switchToTwitter() - Switching to Twitter link.");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleVendor"));
		startActivity(browserIntent);
	}
	
	private void updateFacebook() {
		Preference facebook = findPreference("facebookPref");
		if (facebook != null) {
			IAlraRelApplication app = (IAlraRelApplication) getApplication();
			// Same gating as the Twitter entry: selectable with a click listener only while the
			// application reports an internet connection.
			if (app.hasInternetConnection()) {
				facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						switchToFacebook();
						return true;
					}
				});
				facebook.setSelectable(true);
			}
			else {
				facebook.setSelectable(false);
				facebook.setOnPreferenceClickListener(null);
			}
		} else {
			Log.e("AlraRel", "LocalSettingsActivity::updateFacebook() - Can't find facebookPref");
		}		
	}
	
	private void switchToFacebook() {
		Log.d("AlraRel", "LocalSettingsActivity::switchToFacebook() - Switching to Facebook link.");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplevendor"));
		startActivity(browserIntent);
	}

	private void updateEULA() {
		Preference eulaPref = findPreference("eulaPref");
		// Unlike the two social entries, the EULA and legal entries stay selectable regardless of
		// connectivity and open screens inside the app.
		if (eulaPref != null) {
			eulaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					switchToEULA();
					return true;
				}
			});
			eulaPref.setSelectable(true);
		} else {
			Log.e("AlraRel", "LocalSettingsActivity::updateEULA() - Can't find eulaPref");
		}
	}
	
	private void switchToEULA() {
		Log.d("AlraRel", "LocalSettingsActivity::switchToEULA() - Switching to about EULA settings view.");
		Intent intent = new Intent();
		intent.setClass(LocalSettingsActivity.this, LocalEULASettingsActivity.class);
		startActivityForResult(intent, 0);
	}

	private void updateLegal() {
		Preference legalPref = findPreference("legalPref");
		if (legalPref != null) {
			legalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					switchToLegal();
					return true;
				}
			});
			legalPref.setSelectable(true);
		} else {
			Log.e("AlraRel", "LocalSettingsActivity::updateLegal() - Can't find legalPref");
		}
	}
	
	private void switchToLegal() {
		Log.d("AlraRel", "LocalSettingsActivity::switchToLegal() - Switching to about Legal settings view.");
		Intent intent = new Intent();
		intent.setClass(LocalSettingsActivity.this, LocalLegalSettingsActivity.class);
		startActivityForResult(intent, 0);
	}
	
}
