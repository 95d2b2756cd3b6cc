package com.AlraRel.ui.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.NetworkListAdapter;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler;

import java.util.List;

//***************************************************************************
// Network Picker screen is invoked and handled here
//***************************************************************************
public class NetworkPickerActivity extends ListActivity implements IHomeNetworkScanHandler {

	/**
	 * Wait before retrying a failed scan: 5 * 1000 = 5000 ms.
	 */
	public static final int AP_REFRESH_INTERVAL_FIRST = 5 * 1000; // mS

	private NetworkListAdapter _adapter;

	private final Handler _handler = new Handler(Looper.getMainLooper());

	private boolean _resumed = false;

	private final Runnable _retryScan = new Runnable() {
		public void run() {
			if (_resumed) {
				scanForNetworks();
			}
		}
	};

	/**
	 * Result extra keys. onActivityResult reads these same keys back from the hidden network
	 * entry, so both sides must use the same names.
	 */
	public static final String RESULT_SSID = "RESULT_SSID";
	public static final String RESULT_SSID_RAW = "RESULT_SSID_RAW";
	public static final String RESULT_SNR = "RESULT_SNR";
	public static final String RESULT_CONNECTED = "RESULT_CONNECTED";
	public static final String RESULT_SECURITY = "RESULT_SECURITY";
	public static final String RESULT_PASSWORD = "RESULT_PASSWORD";

	//***************************************************************************
	// Called when the network picker is invoked
	//***************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_picker);
		((IAlraRelApplication)getApplication()).setCurrentActivity(this);
		
		Log.d("AlraRel", "NetworkPickerActivity::onCreate() - Initialized.");

		_adapter = new NetworkListAdapter(this);
		setListAdapter(_adapter);
		
		// Register this activity for context menu
		registerForContextMenu(getListView());
	}

	//***************************************************************************
	// Called when the network picker is Stopped From Active Mode
	//***************************************************************************
	@Override
	public void onStop() {
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		System.gc();
		super.onStop();
	}

	//***************************************************************************
	// Called when the network picker is ReActivated or Restated
	//***************************************************************************
	@Override
	public void onRestart() {
		super.onRestart();
		
		IAlraRelApplication app = ((IAlraRelApplication)getApplication());
		
		// Restores the current-activity registration that onStop clears, so the application points
		// at this screen again once it is visible.
		app.setCurrentActivity(this);
	}
	
	//***************************************************************************
	// Called when the network picker is Resumed
	//***************************************************************************
	@Override
	public void onResume() {
		super.onResume();
		_adapter.notifyDataSetChanged(); // just in case

		// A scan starts on every resume and ends in onPause, so the device scans only while this
		// screen is in front.
		_resumed = true;
		scanForNetworks();
	}

	//***************************************************************************
	// Called when the network picker is Paused
	//***************************************************************************
	@Override
	public void onPause() {
		super.onPause();
		_resumed = false;
		_handler.removeCallbacks(_retryScan);

		Device d = WearableSDK.getInstance().getCurrentDevice();

		d.endHomeNetworkScan();
	}

	//***************************************************************************
	// Called when wifi networks have to be scanned
	//***************************************************************************
	private void scanForNetworks() {
		Device d = WearableSDK.getInstance().getCurrentDevice();

		// Results and errors come back through homeNetworkScanResults and homeNetworkScanError on
		// this activity.
		d.beginHomeNetworkScan(this);
	}

	//***************************************************************************
	// Called when wifi has been selected from the list of AP presented to the User
	//***************************************************************************
	public void onSelected(HomeNetworkInfo ap, String password) { 

		// The result is written into the intent that started this activity, so its original extras
		// are returned along with the new ones.
		Intent result = getIntent();
		
		// Copy the critical information about the selected AP to the Intent data
		result.putExtra(RESULT_SSID, ap.getName());
		result.putExtra(RESULT_SSID_RAW, ap.getNameRaw());
		result.putExtra(RESULT_SNR, ap.getSignalStrength());
		result.putExtra(RESULT_CONNECTED, ap.isConnected());
		
		// Security is passed as 0 = none, 1 = WEP, 2 = WPA2
		switch (ap.getSecurity()) {
		// WFS_Invalid is sent as 0, the same as no security. Any other model leaves
		// RESULT_SECURITY as it was on the intent.
		case WFS_None:
			result.putExtra(RESULT_SECURITY, 0);
			break;
		case WFS_WEP:
			result.putExtra(RESULT_SECURITY, 1);
			break;
		case WFS_WPA2:
			result.putExtra(RESULT_SECURITY, 2);
			break;
		case WFS_Invalid:
			result.putExtra(RESULT_SECURITY, 0);
			break;
		default:
			break;
		}
		result.putExtra(RESULT_PASSWORD, password);
		     
		setResult(Activity.RESULT_OK, getIntent());
		
		finish();
	}

	//***************************************************************************
	// Called if the user is selecting to manually enter the AP credentials for a hidden AP
	//***************************************************************************
	public void onSelectOtherNetwork() {
		
		Intent intent = new Intent();
		intent.setClass(this, HiddenNetworkActivity.class);
		// Request code 1 is the one onActivityResult matches for the hidden network entry.
		startActivityForResult(intent, 1);	
	}

	//***************************************************************************
	// Called as a call-back when the hidden network entry activity returns back to the picker
	//***************************************************************************
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		switch (requestCode) {
		case 1:
			// A cancelled entry leaves the picker open and sets no result.
			if (resultCode == Activity.RESULT_OK) {
				// Retrieve the hidden AP information from the intent 
				String ssid = data.getStringExtra(RESULT_SSID);
				byte[] ssidRaw = data.getByteArrayExtra(RESULT_SSID_RAW);
				int snr = data.getIntExtra(RESULT_SNR, 0);
				boolean connected = data.getBooleanExtra(RESULT_CONNECTED, false);
				int security = data.getIntExtra(RESULT_SECURITY, 0);
				WiFiSecurityModel sec = WiFiSecurityModel.WFS_None;
				// This is the reverse of the mapping in onSelected. Unknown codes fall back to
				// WFS_None.
				switch (security) {
				case 0:
					sec = WiFiSecurityModel.WFS_None;
					break;
				case 1:
					sec = WiFiSecurityModel.WFS_WEP;
					break;
				case 2:
					sec = WiFiSecurityModel.WFS_WPA2;
					break;
				default:
					sec = WiFiSecurityModel.WFS_None;
					break;
				}
				String password = data.getStringExtra(RESULT_PASSWORD);
				
				// Wrapping the entered values in a HomeNetworkInfo sends a hidden network through
				// the same onSelected path as a listed one.
				HomeNetworkInfo network = new HomeNetworkInfo(ssid, ssidRaw, snr, connected, sec);
				
				onSelected(network, password);
			}
			break;
		}
	}
	
	//***************************************************************************
	// Called as a callback when the available wifi scan results are ready
	//***************************************************************************
	@Override
	public void homeNetworkScanResults(final Device d, final List<HomeNetworkInfo> list) {
		// The adapter is updated only on the UI thread, whichever thread delivers the scan
		// results.
		runOnUiThread(new Runnable() {
			public void run() {
				_adapter.updateNetworks(list);
			}
		});
	}

	//***************************************************************************
	// Called when there are errors during AP scanning
	//***************************************************************************
	@Override
	public void homeNetworkScanError(Device d, HomeNetworkScanErrors e) {
		// After an error the scan restarts once the wait ends, provided this screen is still in
		// front.
		_handler.postDelayed(_retryScan, AP_REFRESH_INTERVAL_FIRST);
	}
}
