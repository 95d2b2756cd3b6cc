/*
 * Shows the connected wearable's settings screen: a header with the device's SSID, a battery entry
 * with an icon, links to device sub-screens and, unless restricted to device entries, app-level
 * links. onCreate asks the SDK to refresh the device settings, and the refresh callback copies the
 * battery fields into the current device's settings before calling resumeCore. resumeCore fills
 * every entry and starts two timers. A one-shot battery poll re-requests settings every 10 seconds
 * and reschedules itself from its own callbacks, and a charging timer steps _chargingState to
 * animate the charging icon. onPause clears the volatile flags _shouldCareAboutSettings and
 * _shouldUpdateBattery, so late callbacks and timer ticks leave the screen alone.
 */
package com.AlraRel.ui.activities.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.ImageView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.AlraRel.ui.activities.help.HelpActivity;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.BatteryState;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.ISettingsRefreshHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * resumeCore is the IConnectivityHandler entry point, and the settings-refresh callbacks here also
 * call it directly; the other connectivity callbacks do nothing.
 */
public class DeviceSettingsActivity extends PreferenceActivity implements IConnectivityHandler {
	/**
	 * Intent extra key; only the exact string "1" puts the screen in device-only mode.
	 */
	public static final String SHOW_APP_SETTINGS = "SHOW_APP_SETTINGS";
	
	private ConnectivityHelper _connectivity = null;
	/**
	 * Charging animation frame, 0 to 3; the charging tick wraps it from 4 back to 0, and it is
	 * reset to 0 when the device stops charging.
	 */
	private int _chargingState = 0;
	private Timer _batteryTimer = null;
	private Timer _chargingTimer = null;
	/**
	 * False until a refresh result has run resumeCore; after that, poll results redraw only the
	 * battery entry instead of rebuilding the whole screen.
	 */
	private boolean _batterySettingsOnly = false;
	/**
	 * Battery state read just before each poll request, compared with the polled state to decide
	 * whether the battery entry needs redrawing.
	 */
	private BatteryState _lastBatteryState = BatteryState.BS_Unknown;
	/**
	 * Volatile because SDK callback and timer threads read these flags while the UI thread writes
	 * them.
	 */
	private volatile boolean _shouldCareAboutSettings = false;
	private volatile boolean _shouldUpdateBattery = false;
	/**
	 * Set from the SHOW_APP_SETTINGS extra; when true, resumeCore removes the app, link and more
	 * groups instead of filling them.
	 */
	private boolean _isDeviceOnly = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before any findPreference call in the update methods, or each lookup returns
		// null and only logs an error.
		addPreferencesFromResource(R.xml.device_settings);

		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		app.setCurrentActivity(this);
		
		// Refresh the device settings; once they arrive, the battery state is copied over
		// and the whole screen is filled in.
		this._shouldCareAboutSettings = true;
		Device device = WearableSDK.getInstance().getCurrentDevice();
		device.refreshDeviceSettings(new ISettingsRefreshHandler() {
			@Override
			public void settingsRefreshed(final Device device, final ISettingsManager settings) {
				// Results that arrive after onPause are dropped by the flag check, and the rest is
				// posted to the UI thread because it changes preferences and views.
				if (DeviceSettingsActivity.this._shouldCareAboutSettings && device != null) {
					DeviceSettingsActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (device.getDeviceSettings() != null) {
								// The update methods all read the battery through
								// getCurrentDevice().getDeviceSettings(), so the refreshed values
								// must be written into that object to be displayed.
								device.getDeviceSettings().getBattery().setBatteryState(settings.getBattery().getBatteryState());
								device.getDeviceSettings().getBattery().setVoltage(settings.getBattery().getVoltage());
							}
							// Set before resumeCore so that later poll results take the lighter
							// redraw path rather than the full rebuild.
							DeviceSettingsActivity.this._batterySettingsOnly = true;
							DeviceSettingsActivity.this.resumeCore(false);
						}
					});
				}
			}
			
			@Override
			public void settingsRefreshError(Device device, 
					SettingsRefreshErrors settingsRefreshErrors) {
				// Don't really need to do anything here.
			}
		});

		_connectivity = new ConnectivityHelper((IAlraRelApplication)getApplication(), this, this);
		
		// With no extras, or any value other than "1", _isDeviceOnly keeps its default of false
		// and the full screen is shown.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String sas = b.getString(SHOW_APP_SETTINGS);
			this._isDeviceOnly = sas != null && sas.equals("1");
		}
	}
	
	@Override
	public void onStop() {
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		System.gc();
		super.onStop();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// onStop may have cleared the application's current activity, so a restarted screen
		// registers itself again.
		app.setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		// Clearing both flags first makes any refresh callback, poll or animation tick already
		// queued on the UI thread return without touching the screen.
		this._shouldCareAboutSettings = false;
		this._shouldUpdateBattery = false;
		
		if (_connectivity != null) {
			_connectivity.onPause();
		}
		
		// The timers are cancelled and nulled so the next resumeCore starts fresh ones rather than
		// leaving old tasks running.
		if (this._batteryTimer != null) {
			this._batteryTimer.cancel();
			this._batteryTimer = null;
		}
		if (this._chargingTimer != null) {
			this._chargingTimer.cancel();
			this._chargingTimer = null;
		}
		
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (_connectivity != null) {
			_connectivity.onResume();
		}
	}
	
	////////////// Connectivity Handler //////////////
	@Override
	public void disconnected() {
		// Don't need to do anything here.
	}

	@Override
	public void enteredUSBMode() {
		// Don't need to do anything here.
	}

	@Override
	public void exitUSBMode() {
		// Don't need to do anything here.
	}

	@Override
	public void cardRemoved() {
		// Don't need to do anything here.
	}

	@Override
	public void cardInserted() {
		// Don't need to do anything here.
	}
	
	@Override
	public void resumeCore(boolean fromReconnect) {
		// Both flags are set before the timers start, because startBatteryTimer returns early and
		// the charging tick stops its loop while _shouldUpdateBattery is false.
		this._shouldCareAboutSettings = true;
		this._shouldUpdateBattery = true;
		updateHeader();
		updateBattery();
		updateGeneral();
		updateConnectivity();
		updateAbout();
		updateCopyUrl();
		// Device-only mode detaches the three groups from the root screen; once one is removed,
		// findPreference returns null for it, so a repeated resumeCore skips that removal.
		if (this._isDeviceOnly) {
			PreferenceCategory pc = (PreferenceCategory)findPreference("appGroup");
			if (pc != null) {
				PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen");
				ps.removePreference(pc);
			}
			pc = (PreferenceCategory)findPreference("linkGroup");
			if (pc != null) {
				PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen");
				ps.removePreference(pc);
			}
			pc = (PreferenceCategory)findPreference("moreGroup");
			if (pc != null) {
				PreferenceScreen ps = (PreferenceScreen)findPreference("prefScreen");
				ps.removePreference(pc);
			}
		} else {
			// Each filler sets a fresh click listener or summary, so running resumeCore more than
			// once replaces rather than stacks them.
			updateAdvanced();
			updateHelp();
			updateAppVersion();
			updateBuy();
			updateTwitter();
			updateFacebook();
			updateEULA();
		}
		
		// startBatteryTimer cancels any earlier battery timer first, so repeated resumeCore calls
		// leave only one pending poll.
		startBatteryTimer();
		updateChargingTimer();
	}
	
	// Update methods
	public void updateHeader() {
		PreferenceCategory pc = (PreferenceCategory)findPreference("deviceGroup");
		if (pc != null) {
			// The group title becomes the device's SSID; this line assumes a current device with
			// settings is present.
			ISettingsManager sm = WearableSDK.getInstance().getCurrentDevice().getDeviceSettings();
			pc.setTitle(sm.getSSID());
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateHeader() - Can't find deviceGroup");
		}
		
	}
	
	// Polls the device's battery state every 10 seconds while the battery display is active.
	private void startBatteryTimer() {
		// No polling while paused, which also ends the self-rescheduling chain when a callback
		// arrives after onPause.
		if (!this._shouldUpdateBattery)
			return;

		final Device device = WearableSDK.getInstance().getCurrentDevice();
		// Only devices whose battery reports a state are polled; otherwise no timer is created and
		// the entry keeps whatever updateBattery last drew.
		if (device != null && device.getDeviceSettings() != null && device.getDeviceSettings().getBattery().hasBatteryState()) {
			// Each call schedules a single one-shot task, so polling only continues because each
			// refresh result or refresh error calls this method again.
			if (this._batteryTimer != null) {
				this._batteryTimer.cancel();
			}
			this._batteryTimer = new Timer();
			_batteryTimer.schedule(new TimerTask() {
				public void run() {
					DeviceSettingsActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							if (!DeviceSettingsActivity.this._shouldUpdateBattery)
								return;

							// Recorded on the UI thread just before the request, so the result can
							// be compared with the state shown before this poll.
							DeviceSettingsActivity.this._lastBatteryState = device.getDeviceSettings().getBattery().getBatteryState();
							device.refreshDeviceSettings(new ISettingsRefreshHandler() {
								@Override
								public void settingsRefreshed(final Device device, final ISettingsManager settings) {
									if (DeviceSettingsActivity.this._shouldCareAboutSettings && device != null) {
										DeviceSettingsActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (device.getDeviceSettings() != null) {
													device.getDeviceSettings().getBattery().setBatteryState(settings.getBattery().getBatteryState());
													device.getDeviceSettings().getBattery().setVoltage(settings.getBattery().getVoltage());									
												}
												if (DeviceSettingsActivity.this._batterySettingsOnly) {
													// Example: last state High and polled state Charging
													// makes updateChargingTimer start the animation and
													// updateBattery redraw; a later poll returning
													// Medium sets _chargingState to 0 before the redraw;
													// an unchanged state skips both.
													if (settings.getBattery().getBatteryState() != DeviceSettingsActivity.this._lastBatteryState) {
														if (settings.getBattery().getBatteryState() != BatteryState.BS_Charging) {
															DeviceSettingsActivity.this._chargingState = 0;
														} else {
															DeviceSettingsActivity.this.updateChargingTimer();
														}
														DeviceSettingsActivity.this.updateBattery();
													}
													// Schedule the next poll.
													DeviceSettingsActivity.this.startBatteryTimer();
												} else {
													// resumeCore rebuilds the screen and itself calls
													// startBatteryTimer, so this branch needs no
													// separate reschedule.
													DeviceSettingsActivity.this._batterySettingsOnly = true;
													DeviceSettingsActivity.this.resumeCore(false);
												}
											}
										});
									}
								}

								@Override
								public void settingsRefreshError(Device device, 
										SettingsRefreshErrors settingsRefreshErrors) {
									// Schedule the next poll anyway.
									DeviceSettingsActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											DeviceSettingsActivity.this.startBatteryTimer();
										}
									});
								}
							});
						}
					});
				}
			}, 10000);
		}
	}
	
	/**
	 * While the device reports Charging, each call schedules one tick that advances
	 * _chargingState, redraws the battery entry, and calls this method again, forming a loop.
	 * Frame 3 is held for 700 ms and the others for 300 ms: 0, 1 and 2 show 300 ms each and 3
	 * shows 700 ms, giving a 1600 ms cycle.
	 */
	private void updateChargingTimer() {
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null && device.getDeviceSettings() != null && device.getDeviceSettings().getBattery().getBatteryState() == BatteryState.BS_Charging) {
			if (this._chargingState == 3) {
				if (this._chargingTimer != null) {
					this._chargingTimer.cancel();
					this._chargingTimer = null;
				}
				// Any earlier charging timer is cancelled first, so only one tick is ever pending.
				this._chargingTimer = new Timer();
				_chargingTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The frame is advanced on the timer thread, while the redraw and the next
						// scheduling are posted to the UI thread.
						DeviceSettingsActivity.this._chargingState++;
						if (DeviceSettingsActivity.this._chargingState == 4) {
							// Cycling through...
							DeviceSettingsActivity.this._chargingState = 0;
						}
						DeviceSettingsActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// After onPause the flag is false, so the tick neither redraws nor
								// reschedules and the animation loop ends.
								if (DeviceSettingsActivity.this._shouldUpdateBattery) {
									DeviceSettingsActivity.this.updateBattery();
									DeviceSettingsActivity.this.updateChargingTimer();
								}
							}
						});
					}					
				}, 700);
			} else {
				if (this._chargingTimer != null) {
					this._chargingTimer.cancel();
					this._chargingTimer = null;
				}
				this._chargingTimer = new Timer();
				_chargingTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						DeviceSettingsActivity.this._chargingState++;
						if (DeviceSettingsActivity.this._chargingState == 4) {
							// Cycling through...
							DeviceSettingsActivity.this._chargingState = 0;
						}
						DeviceSettingsActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (DeviceSettingsActivity.this._shouldUpdateBattery) {
									DeviceSettingsActivity.this.updateBattery();
									DeviceSettingsActivity.this.updateChargingTimer();
								}
							}
						});
					}					
				}, 300);
			}
		} else {
			// Not charging: stop the charging animation.
			if (this._chargingTimer != null) {
				// _chargingState is reset only when a charging timer existed; otherwise it keeps
				// its value.
				this._chargingTimer.cancel();
				this._chargingTimer = null;
				this._chargingState = 0;
			}
		}
	}
	
	/**
	 * Redraws the battery icon and summary from the current device's battery state; with no device
	 * or settings, the entry is greyed out, disabled and blanked instead.
	 */
	private void updateBattery() {
		Preference pref = findPreference("batteryPref");
		if (pref != null) {
			Device device = WearableSDK.getInstance().getCurrentDevice();
			if (device != null && device.getDeviceSettings() != null) {
				// The image view may not be in the view tree yet when this runs; in that case a
				// thread waits 1 ms and posts another attempt to the UI thread, and this repeats
				// for as long as _shouldUpdateBattery stays true.
				ImageView iv = (ImageView)findViewById(R.id.batteryImage);
				if (iv != null) {
					iv.setImageResource(batteryStatusToResource());
				} else {
					// The image view isn't there yet; retry asynchronously.
					Thread nt = new Thread() {
						public void run() {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								Log.e("WearableSDK", "DeviceSettingsActivity::updateBattery() --> Exception " + e.toString());
							}
							DeviceSettingsActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									if (DeviceSettingsActivity.this._shouldUpdateBattery)
										updateBattery();
								}
							});
						}
					};
					nt.start();
				}
				
				// Enable prefs
				pref.setEnabled(true);
				pref.setSelectable(true);

				BatteryState bs = device.getDeviceSettings().getBattery().getBatteryState();
				// An unknown state removes the entry from deviceGroup; later calls then find no
				// batteryPref and only log an error.
				if (bs == BatteryState.BS_Unknown) {
					PreferenceCategory pc = (PreferenceCategory)findPreference("deviceGroup");
					pc.removePreference(pref);
				} else {
					switch (bs) {
					case BS_Charged:
						pref.setSummary(getString(R.string.batteryCharged));
						break;
					case BS_Charging:
						pref.setSummary(getString(R.string.batteryCharging));
						break;
					case BS_High:
						pref.setSummary(getString(R.string.batteryHigh));
						break;
					case BS_Medium:
						pref.setSummary(getString(R.string.batteryMedium));
						break;
					case BS_Low:
						pref.setSummary(getString(R.string.batteryLow));
						break;
					case BS_Critical:
						pref.setSummary(getString(R.string.batteryCritical));
						break;
					default:
						// A single space keeps the summary line visually blank for states with no
						// text.
						pref.setSummary(" ");
					}
				}
			} else {
				// Only on Honeycomb (API 11) and later.
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					ImageView iv = (ImageView)findViewById(R.id.batteryImage);
					if (iv != null) {
						iv.setImageResource(R.drawable.battery_grey);
					}
				}
				
				// Disable prefs.
				pref.setEnabled(false);
				pref.setSelectable(false);
				
				// Set to empty, so it doesn't show.
				pref.setSummary(" ");
			}
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateBattery() - Can't find batteryPref");
		}
		
	}
	
	private void updateGeneral() {
		Preference pref = findPreference("generalPref");
		if (pref != null) {
			// Each of these navigation entries opens its sub-screen through startActivityForResult
			// with request code 0.
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					switchToDeviceGeneral();
					return true;
				}
			});
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateGeneral() - Can't find generalPref");
		}
	}
	private void switchToDeviceGeneral() {
		Log.d("AlraRel", "DeviceSettingsActivity::switchToDeviceGeneral() - Switching to Device-->General settings view.");
		Intent k = new Intent();
		k.setClass(this, DeviceGeneralSettingsActivity.class);
        startActivityForResult(k, 0);
	}
	
	private void updateConnectivity() {
		Preference pref = findPreference("connectivityPref");
		if (pref != null) {
			Device device = WearableSDK.getInstance().getCurrentDevice();
			// Devices whose settings report a version code below 574 lose the connectivity entry
			// entirely rather than having it disabled.
			if (device.getDeviceSettings().getVersionCode() < 574) {
				PreferenceCategory pc = (PreferenceCategory)findPreference("deviceGroup");
				pc.removePreference(pref);
			} else {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						switchToDeviceConnectivity();
						return true;
					}
				});
			}
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateConnectivity() - Can't find connectivityPref");
		}
	}
	private void switchToDeviceConnectivity() {
		Log.d("AlraRel", "DeviceSettingsActivity::switchToDeviceConnectivity() - Switching to Device-->Connectivity settings view.");
		Intent k = new Intent();
		k.setClass(this, DeviceConnectivitySettingsActivity.class);
        startActivityForResult(k, 0);
	}

	private void updateAbout() {
		Preference pref = findPreference("aboutPref");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					switchToDeviceAbout();
					return true;
				}
			});
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateAbout() - Can't find aboutPref");
		}
	}	
	private void switchToDeviceAbout() {
		Log.d("AlraRel", "DeviceSettingsActivity::switchToDeviceAbout() - Switching to Device-->About settings view.");
		Intent k = new Intent();
		k.setClass(this, DeviceAboutSettingsActivity.class);
        startActivityForResult(k, 0);
	}	

	
	private void updateCopyUrl() {
		Preference pref = findPreference("urlPref");
		if (pref != null) {
			final Device device = WearableSDK.getInstance().getCurrentDevice();
			pref.setSummary(getResources().getString(R.string.deviceSettingsCopySummary, "http://" + device.getAddress() + "/files/"));
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					copyText("http://" + device.getAddress() + "/files/");
					return true;
				}
			});
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateReset() - Can't find urlPref");
		}
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void copyText(String text) {
		// Below API 11 the older text ClipboardManager takes the plain string; from 11 on, the
		// text is wrapped in a labelled ClipData.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
			android.content.ClipData clip = android.content.ClipData.newPlainText("AlraRel URL", text);
			clipboard.setPrimaryClip(clip);
		}
	}


	// Helper method that provides a standard implementation of the mapping from battery status to a drawable
	// resource ID used to represent that status.
	private int batteryStatusToResource() {
		// The initial charging_3 value is kept for charging frame 3 and for any state without a
		// case here, including BS_Charged. For example, Charging with _chargingState 3 matches no
		// inner case and returns charging_3. -1 is returned only when there is no device or
		// settings, which updateBattery never passes to this method.
		int result = R.drawable.charging_3;
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null && device.getDeviceSettings() != null) {
			BatteryState bs = device.getDeviceSettings().getBattery().getBatteryState();
			switch (bs) {
				case BS_Charging:
					switch (this._chargingState) {
					case 0:
						result = R.drawable.charging_0;
						break;
					case 1:
						result = R.drawable.charging_1;
						break;
					case 2:
						result = R.drawable.charging_2;
						break;
					}
					break;
				case BS_High:
					result = R.drawable.high_white;
					break;
				case BS_Medium:
					result = R.drawable.medium_white;
					break;
				case BS_Low:
					result = R.drawable.low_white;
					break;
				case BS_Critical:
					result = R.drawable.critical;
			}
		} else {
			result = -1;
		}
		return result;
	}

	private void updateAdvanced() {
		Preference pref = findPreference("advancedPref");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					switchToAdvanced();
					return true;
				}
			});
			pref.setSelectable(true);
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateAdvanced() - Can't find advancedPref");
		}
	}
	private void switchToAdvanced() {
		Log.d("AlraRel", "DeviceSettingsActivity::switchToAdvanced() - Switching to App Advanced settings view.");
		Intent k = new Intent();
		k.setClass(this, LocalAdvancedSettingsActivity.class);
        startActivityForResult(k, 0);
	}

	private void updateHelp() {
		Preference pref = findPreference("helpPref");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					switchToHelp();
					return true;
				}
			});
			pref.setSelectable(true);
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateHelp() - Can't find helpPref");
		}
	}
	private void switchToHelp() {
		Log.d("AlraRel", "DeviceSettingsActivity::switchToHelp() - Switching to Help settings view.");
		Intent k = new Intent();
		k.setClass(this, HelpActivity.class);
        startActivityForResult(k, 0);
	}

	private void updateAppVersion() {
		Preference pref = findPreference("versionPref");
		if (pref != null) {
			IAlraRelApplication sa = (IAlraRelApplication)this.getApplication();
			// The summary reads as "<version name> (<version code>)".
			pref.setSummary(sa.getAppVersionName() + " (" + sa.getAppVersionCode() + ")");
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateAppVersion() - Can't find versionPref");
		}
	}
	
	private void updateBuy() {
		Preference pref = findPreference("buyPref");
		if (pref != null) {
			IAlraRelApplication sa = (IAlraRelApplication)getApplication();
			// Connectivity is checked only when the screen is filled; offline, the buy entry is
			// removed from linkGroup for the rest of this screen's life, while the two social
			// entries below stay visible but inert.
			if (sa.hasInternetConnection()) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						switchToBuy();
						return true;
					}
				});
				pref.setSelectable(true);
			} else {
				PreferenceCategory pc = (PreferenceCategory)findPreference("linkGroup");
				if (pc != null) {
					pc.removePreference(pref);
				}
			}
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateBuy() - Can't find buyPref");
		}
	} 
	private void switchToBuy() {
		Log.d("AlraRel", "DeviceSettingsActivity::switchToBuy() - Switching to Amazon Buy link.");
		
		// ACTION_VIEW hands the store page to whichever app handles web links.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/AlraRel/dp/B00CT0BWHE/?m=A2BTQAQS9CN9ZT"));
		startActivity(browserIntent);
	}
	private void updateTwitter() {
		Preference pref = findPreference("twitterPref");
		if (pref != null) {
			IAlraRelApplication sa = (IAlraRelApplication)getApplication();
			if (sa.hasInternetConnection()) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						switchToTwitter();
						return true;
					}
				});
				pref.setSelectable(true);
			} else {
				// Offline, the listener is cleared so a click does nothing, and the next
				// resumeCore can restore it if a connection is back.
				pref.setSelectable(false);
				pref.setOnPreferenceClickListener(null);
			}
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateTwitter() - Can't find twitterPref");
		}
	}
	private void switchToTwitter() {
		Log.d("AlraRel", "DeviceSettingsActivity::switchToTwitter() - Switching to Twitter link.");
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/AlraRel"));
		startActivity(browserIntent);
	}
	private void updateFacebook() {
		Preference pref = findPreference("facebookPref");
		if (pref != null) {
			IAlraRelApplication sa = (IAlraRelApplication)getApplication();
			if (sa.hasInternetConnection()) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						switchToFacebook();
						return true;
					}
				});
				pref.setSelectable(true);
			} else {
				pref.setSelectable(false);
				pref.setOnPreferenceClickListener(null);
			}
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateFacebook() - Can't find facebookPref");
		}
	}
	private void switchToFacebook() {
		Log.d("AlraRel", "DeviceSettingsActivity::switchToFacebook() - Switching to Facebook link.");
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/alrarel"));
		startActivity(browserIntent);
	}
	private void updateEULA() {
		Preference pref = findPreference("eulaPref");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					switchToEULA();
					return true;
				}
			});
			pref.setSelectable(true);
		} else {
			Log.e("AlraRel", "DeviceSettingsActivity::updateEULA() - Can't find eulaPref");
		}
	}
	private void switchToEULA() {
		Log.d("AlraRel", "DeviceSettingsActivity::switchToEULA() - Switching to about EULA settings view.");
		Intent k = new Intent();
		// Like the other sub-screens, the licence screen is opened with request code 0.
		k.setClass(this, LocalEULASettingsActivity.class);
        startActivityForResult(k, 0);
	}
}
