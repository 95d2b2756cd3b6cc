package com.lorberia.sdk.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorberia.sdk.R;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.LocalizedStrings;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.services.aidl.ConnectivityInterface;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Connectivity service of the SDK. While searching it reports the devices it sees, both their
 * access points from Wi-Fi scans ("D" entries) and the devices on the home network found by
 * network service discovery ("S" entries), in the WIFI_UPDATE broadcast that ConnectivityProxy
 * parses. It joins a device's access point through WifiManager, reports the outcome in the
 * CONNECTION_UPDATE broadcast, and shows the "Connected to" notification while joined, whose
 * action sends CONNECTION_KILLED. Clients drive it through the binder returned by onBind.
 */
public class Connectivity extends Service
{
	// the version of the binder api, ConnectivityProxy expects 1
	public static final int API_VERSION = 1;

	// Devices serve WebDAV over plain HTTP (port 80 in AP mode), so on the home network they are
	// looked for among the announced HTTP services. Only services whose instance name starts with
	// the label of the root DNS name ("alrarel." gives "alrarel", compared ignoring case) are
	// reported, under their service name, which is the device name the picker shows and merges
	// with the SSID of the same device.
	private static final String SERVICE_TYPE = "_http._tcp";

	// how often the search scans and reports again while it runs
	private static final long SEARCH_INTERVAL = 5000;

	// how long connect waits for the phone to join the device, and how often it looks
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int CONNECT_POLL_INTERVAL = 500;

	// how often connect tries to resolve the root DNS name once joined, 500 ms apart
	private static final int DNS_TRIES = 6;

	// below the numbers the background transfer notifications start at
	private static final int NOTIFY_ID = 43;

	// system services
	private WifiManager _wifiManager = null;
	private ConnectivityManager _connectivityManager = null;
	private NsdManager _nsdManager = null;
	private Handler _handler = null;

	// the name the devices answer to
	private volatile String _rootDNSName = WearableConstants.ROOT_DNS_NAME;

	// search state
	private volatile boolean _isSearching = false;
	private volatile boolean _isBonjourRunning = false;
	private NsdManager.DiscoveryListener _discoveryListener = null;
	private final ArrayList<BonjourResult> _bonjourResults = new ArrayList<BonjourResult>();

	// connection state
	private final Object _connectLock = new Object();
	private volatile String _selectedSSID = null;
	private volatile String _selectedPassword = null;
	private volatile int _previousNetworkId = -1;
	private volatile int _deviceNetworkId = -1;
	private volatile String _connectedBSSID = null;
	private volatile boolean _cancelled = false;
	private volatile boolean _authError = false;
	private volatile boolean _dnsResolved = false;

	@Override
	public void onCreate()
	{
		super.onCreate();

		_wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		_connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		_nsdManager = (NsdManager)getSystemService(Context.NSD_SERVICE);
		_handler = new Handler(Looper.getMainLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(_wifiReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		stopSearching();
		unregisterReceiver(_wifiReceiver);
		cancelNotification();

		super.onDestroy();
	}

	// scan results come in, a join fails authentication, or the link to the device drops
	private final BroadcastReceiver _wifiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
			{
				if (_isSearching)
					broadcastWifiUpdate();
			}
			else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action))
			{
				if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING)
					_authError = true;
			}
			else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
			{
				// Leaving on purpose clears _connectedBSSID first, so only an unexpected loss is
				// reported.
				String bssid = _connectedBSSID;
				if (bssid != null && !isConnectedTo(bssid))
				{
					Log.d("WearableSDK", "Connectivity::onReceive() - Lost the device network.");
					_connectedBSSID = null;
					cancelNotification();
					broadcastConnectionUpdate(false, false, false);
				}
			}
		}
	};

	/////////////////////////////////////////////////////////////////////////
	//  Broadcasts

	// tell the proxies how a connect ended
	private void broadcastConnectionUpdate(boolean connected, boolean timeout, boolean authError)
	{
		Intent intent = new Intent(WearableConstants.CONNECTIVITY_BROADCAST);
		intent.putExtra(WearableConstants.CONNECTIVITY_BROADCAST_CONNECTED, connected);
		intent.putExtra(WearableConstants.CONNECTIVITY_BROADCAST_TIMEOUT, timeout);
		intent.putExtra(WearableConstants.CONNECTIVITY_BROADCAST_AUTH_ERROR, authError);
		sendBroadcast(intent);
	}

	// send every device seen right now: "D\t<ssid>\t<bssid>\t<level>\t<security>" for each
	// device access point in the last scan, "S\t<name>\t<address>\t<port>" for each device found
	// on the home network
	private void broadcastWifiUpdate()
	{
		ArrayList<String> data = new ArrayList<String>();

		List<ScanResult> scan_results = _wifiManager.getScanResults();
		if (scan_results != null)
		{
			for (ScanResult result : scan_results)
			{
				if (result.SSID != null && result.SSID.length() > 0 && isDeviceBSSID(result.BSSID))
				{
					data.add("D\t" + result.SSID + "\t" + result.BSSID + "\t" + result.level + "\t" + securityModel(result.capabilities).name());
				}
			}
		}

		synchronized (_bonjourResults)
		{
			for (BonjourResult result : _bonjourResults)
			{
				data.add("S\t" + result.getName() + "\t" + result.getAddress() + "\t" + result.getPort());
			}
		}

		Intent intent = new Intent(WearableConstants.CONNECTIVITY_WIFI_BROADCAST);
		intent.putStringArrayListExtra(WearableConstants.CONNECTIVITY_WIFI_BROADCAST_DATA, data);
		sendBroadcast(intent);
	}

	/////////////////////////////////////////////////////////////////////////
	//  Searching

	// scan and report again every SEARCH_INTERVAL while searching, since the proxy ages the
	// devices it does not see in a report
	private final Runnable _searchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (_isSearching)
			{
				_wifiManager.startScan();
				broadcastWifiUpdate();
				_handler.postDelayed(this, SEARCH_INTERVAL);
			}
		}
	};

	private synchronized void startSearching()
	{
		if (_isSearching)
			return;

		_isSearching = true;

		_discoveryListener = new NsdManager.DiscoveryListener()
		{
			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode)
			{
				Log.e("WearableSDK", "Connectivity::onStartDiscoveryFailed() - Error: " + errorCode);
				synchronized (Connectivity.this)
				{
					if (_discoveryListener == this)
						_discoveryListener = null;
				}
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode)
			{
				Log.e("WearableSDK", "Connectivity::onStopDiscoveryFailed() - Error: " + errorCode);
			}

			@Override
			public void onDiscoveryStarted(String serviceType)
			{
				_isBonjourRunning = true;
			}

			@Override
			public void onDiscoveryStopped(String serviceType)
			{
			}

			@Override
			public void onServiceFound(NsdServiceInfo serviceInfo)
			{
				if (matchesRootName(serviceInfo.getServiceName()))
				{
					// a listener serves a single resolve, so each service gets its own
					_nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener()
					{
						@Override
						public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
						{
							Log.e("WearableSDK", "Connectivity::onResolveFailed() - " + serviceInfo.getServiceName() + " error: " + errorCode);
							if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && _isSearching)
							{
								// older platforms run one resolve at a time, so try again shortly
								final NsdServiceInfo info = serviceInfo;
								final NsdManager.ResolveListener listener = this;
								_handler.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										if (_isSearching)
											_nsdManager.resolveService(info, listener);
									}
								}, CONNECT_POLL_INTERVAL);
							}
						}

						@Override
						public void onServiceResolved(NsdServiceInfo serviceInfo)
						{
							if (_isSearching && serviceInfo.getHost() != null)
							{
								synchronized (_bonjourResults)
								{
									removeBonjourResult(serviceInfo.getServiceName());
									_bonjourResults.add(new BonjourResult(serviceInfo.getServiceName(), serviceInfo.getHost().getHostAddress(), serviceInfo.getPort()));
								}
								broadcastWifiUpdate();
							}
						}
					});
				}
			}

			@Override
			public void onServiceLost(NsdServiceInfo serviceInfo)
			{
				boolean removed;
				synchronized (_bonjourResults)
				{
					removed = removeBonjourResult(serviceInfo.getServiceName());
				}

				if (removed && _isSearching)
					broadcastWifiUpdate();
			}
		};
		_nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, _discoveryListener);

		_handler.post(_searchRunnable);
	}

	private synchronized void stopSearching()
	{
		_isSearching = false;
		_isBonjourRunning = false;
		_handler.removeCallbacks(_searchRunnable);

		if (_discoveryListener != null)
		{
			try
			{
				_nsdManager.stopServiceDiscovery(_discoveryListener);
			}
			catch (IllegalArgumentException e)
			{
				Log.e("WearableSDK", "Connectivity::stopSearching() - Discovery was not running: " + e);
			}
			_discoveryListener = null;
		}

		// the next search finds the devices afresh
		synchronized (_bonjourResults)
		{
			_bonjourResults.clear();
		}
	}

	// does an announced service name belong to a device, e.g. "AlraRel-1A2B" for "alrarel."
	private boolean matchesRootName(String serviceName)
	{
		String label = _rootDNSName;
		if (label.endsWith("."))
			label = label.substring(0, label.length() - 1);

		return serviceName != null && serviceName.toLowerCase(Locale.US).startsWith(label.toLowerCase(Locale.US));
	}

	// caller holds _bonjourResults
	private boolean removeBonjourResult(String name)
	{
		for (int i = 0; i < _bonjourResults.size(); i++)
		{
			if (_bonjourResults.get(i).getName().equals(name))
			{
				_bonjourResults.remove(i);
				return true;
			}
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////////
	//  Wi-Fi helpers

	private static boolean isDeviceBSSID(String bssid)
	{
		if (bssid == null)
			return false;

		String upper = bssid.toUpperCase(Locale.US);
		return upper.startsWith(WearableConstants.AP_MAC_DIRECT_PATTERN) || upper.startsWith(WearableConstants.AP_MAC_HOME_PATTERN);
	}

	private static WiFiSecurityModel securityModel(String capabilities)
	{
		if (capabilities == null)
			return WiFiSecurityModel.WFS_None;
		if (capabilities.contains("WEP"))
			return WiFiSecurityModel.WFS_WEP;
		if (capabilities.contains("WPA") || capabilities.contains("RSN"))
			return WiFiSecurityModel.WFS_WPA2;
		return WiFiSecurityModel.WFS_None;
	}

	// the security the last scan saw for this SSID
	private WiFiSecurityModel securityModelOf(String ssid)
	{
		List<ScanResult> scan_results = _wifiManager.getScanResults();
		if (scan_results != null)
		{
			for (ScanResult result : scan_results)
			{
				if (ssid.equals(result.SSID))
					return securityModel(result.capabilities);
			}
		}
		return WiFiSecurityModel.WFS_None;
	}

	private WifiConfiguration createConfiguration(String ssid, String password)
	{
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";

		if (password == null || password.length() == 0)
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		else if (securityModelOf(ssid) == WiFiSecurityModel.WFS_WEP)
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
		}
		else
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + password + "\"";
		}

		return config;
	}

	// is the phone associated with this SSID
	private boolean isJoined(String ssid)
	{
		WifiInfo info = _wifiManager.getConnectionInfo();
		if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED || info.getSSID() == null)
			return false;

		String current = info.getSSID();
		if (current.length() > 1 && current.startsWith("\"") && current.endsWith("\""))
			current = current.substring(1, current.length() - 1);

		return ssid.equals(current);
	}

	// is the phone associated with this access point, or with any device when mac is null
	private boolean isConnectedTo(String mac)
	{
		WifiInfo info = _wifiManager.getConnectionInfo();
		if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED)
			return false;

		String bssid = info.getBSSID();
		if (mac == null)
			return isDeviceBSSID(bssid);

		return bssid != null && bssid.equalsIgnoreCase(mac);
	}

	/////////////////////////////////////////////////////////////////////////
	//  Connecting

	private void connectToSelectedNetwork(boolean saveExternalNetwork)
	{
		synchronized (_connectLock)
		{
			_cancelled = false;
			_authError = false;
			_dnsResolved = false;

			String ssid = _selectedSSID;
			if (ssid == null)
			{
				broadcastConnectionUpdate(false, false, false);
				return;
			}

			// remember the network we are leaving, unless it is a device itself
			WifiInfo info = _wifiManager.getConnectionInfo();
			if (saveExternalNetwork && info != null && info.getNetworkId() != -1 && !isDeviceBSSID(info.getBSSID()))
				_previousNetworkId = info.getNetworkId();

			// switching networks is no loss of the link
			_connectedBSSID = null;
			cancelNotification();

			if (!isJoined(ssid))
			{
				if (_deviceNetworkId != -1)
					_wifiManager.removeNetwork(_deviceNetworkId);

				_deviceNetworkId = _wifiManager.addNetwork(createConfiguration(ssid, _selectedPassword));
				if (_deviceNetworkId == -1 || !_wifiManager.enableNetwork(_deviceNetworkId, true))
				{
					Log.e("WearableSDK", "Connectivity::connect() - Could not set up the network for " + ssid);
					broadcastConnectionUpdate(false, false, false);
					return;
				}
				_wifiManager.reconnect();
			}

			// wait for the phone to join, counting the waits since the clock may not run
			for (int waited = 0; !isJoined(ssid); waited += CONNECT_POLL_INTERVAL)
			{
				if (_cancelled)
					return;

				if (_authError)
				{
					broadcastConnectionUpdate(false, false, true);
					return;
				}

				if (waited >= CONNECT_TIMEOUT)
				{
					broadcastConnectionUpdate(false, true, false);
					return;
				}

				try
				{
					Thread.sleep(CONNECT_POLL_INTERVAL);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}

			// the device's DNS answers to the root name once the link is up; waitForDNS tells
			// whether it did
			for (int i = 0; i < DNS_TRIES && !_cancelled; i++)
			{
				try
				{
					InetAddress.getByName(_rootDNSName);
					_dnsResolved = true;
					break;
				}
				catch (UnknownHostException e)
				{
					try
					{
						Thread.sleep(CONNECT_POLL_INTERVAL);
					}
					catch (InterruptedException ie)
					{
						return;
					}
				}
			}

			if (_cancelled)
				return;

			_connectedBSSID = _wifiManager.getConnectionInfo().getBSSID();
			showNotification(ssid, _connectedBSSID);
			broadcastConnectionUpdate(true, false, false);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	//  Notification

	// get the localized string if the app set one, else the SDK's own text
	private String localizedString(LocalizedStrings id, int defaultId)
	{
		String key = "WearableLocalizedKey" + id.name();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String value = (pref != null) ? pref.getString(key, null) : null;

		return (value != null) ? value : getString(defaultId);
	}

	// the icon of the model the access point belongs to
	private static int notificationIcon(String bssid)
	{
		long value;
		try
		{
			value = Long.parseLong(bssid.replace(":", ""), 16);
		}
		catch (RuntimeException e)
		{
			return R.drawable.notify_a01;
		}

		if (value >= WearableConstants.AP_MAC_A02S_STARTING_VALUE && value <= WearableConstants.AP_MAC_A02S_ENDING_VALUE)
			return R.drawable.notify_a02s;
		if ((value >= WearableConstants.AP_MAC_A03S_STARTING_VALUE && value <= WearableConstants.AP_MAC_A03S_ENDING_VALUE)
			|| (value >= WearableConstants.AP_MAC_A03S_2_STARTING_VALUE && value <= WearableConstants.AP_MAC_A03S_2_ENDING_VALUE))
			return R.drawable.notify_a03s;
		if (value >= WearableConstants.AP_MAC_A02_STARTING_VALUE && value <= WearableConstants.AP_MAC_A02_ENDING_VALUE)
			return R.drawable.notify_a02;
		return R.drawable.notify_a01;
	}

	private void showNotification(String ssid, String bssid)
	{
		Intent killed_intent = new Intent(WearableConstants.CONNECTIVITY_KILLED);
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, killed_intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(localizedString(LocalizedStrings.LS_WiFi_ConnectLine1, R.string.wifiServiceNotificationLine1) + " " + ssid)
			.setContentText(localizedString(LocalizedStrings.LS_WiFi_ConnectLine2, R.string.wifiServiceNotificationLine2))
			.setSmallIcon(notificationIcon(bssid))
			.setOngoing(true)
			.setContentIntent(contentIntent);

		NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		notify.notify(NOTIFY_ID, builder.build());
	}

	private void cancelNotification()
	{
		NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		notify.cancel(NOTIFY_ID);
	}

	/////////////////////////////////////////////////////////////////////////
	//  Binder Implementation

	private final ConnectivityInterface.Stub _binder = new ConnectivityInterface.Stub()
	{
		@Override
		public int APIVersion() throws RemoteException
		{
			return API_VERSION;
		}

		@Override
		public void setRootDNSName(String name) throws RemoteException
		{
			if (name != null)
				_rootDNSName = name;
		}

		@Override
		public boolean isWifiEnabled() throws RemoteException
		{
			return _wifiManager.isWifiEnabled();
		}

		@Override
		public boolean enableWifi() throws RemoteException
		{
			return _wifiManager.setWifiEnabled(true);
		}

		@Override
		public boolean disableWifi() throws RemoteException
		{
			return _wifiManager.setWifiEnabled(false);
		}

		@Override
		public boolean revertWifi() throws RemoteException
		{
			// false when there is no network to go back to, the callers then drop the device
			// network instead
			int previous = _previousNetworkId;
			if (previous == -1)
				return false;

			_previousNetworkId = -1;
			_connectedBSSID = null;
			cancelNotification();

			boolean result = _wifiManager.enableNetwork(previous, true);
			_wifiManager.reconnect();
			return result;
		}

		@Override
		public boolean isConnected() throws RemoteException
		{
			// the phone has a Wi-Fi link, to a device or to the home network
			NetworkInfo wifi = _connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return wifi != null && wifi.isConnected();
		}

		@Override
		public boolean isConnectedToDevice(String mac) throws RemoteException
		{
			return isConnectedTo(mac);
		}

		@Override
		public void disableCurrentDeviceNetwork() throws RemoteException
		{
			// forget the device network we added, or the device we are on
			int id = _deviceNetworkId;
			if (id == -1 && isConnectedTo(null))
				id = _wifiManager.getConnectionInfo().getNetworkId();

			_deviceNetworkId = -1;
			_connectedBSSID = null;
			cancelNotification();

			if (id != -1)
				_wifiManager.removeNetwork(id);
		}

		@Override
		public void cancel() throws RemoteException
		{
			// a running connect stops waiting and reports nothing
			_cancelled = true;
		}

		@Override
		public void selectNetwork(String ssid, String password) throws RemoteException
		{
			_selectedSSID = ssid;
			_selectedPassword = password;
		}

		@Override
		public void connect(boolean saveExternalNetwork) throws RemoteException
		{
			connectToSelectedNetwork(saveExternalNetwork);
		}

		@Override
		public int getChannel() throws RemoteException
		{
			WifiInfo info = _wifiManager.getConnectionInfo();
			if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED)
				return -1;

			int frequency = info.getFrequency();
			if (frequency == 2484)
				return 14;
			if (frequency >= 2412 && frequency < 2484)
				return (frequency - 2407) / 5;
			if (frequency >= 5000 && frequency < 5900)
				return (frequency - 5000) / 5;
			return -1;
		}

		@Override
		public boolean waitForDNS() throws RemoteException
		{
			return _dnsResolved;
		}

		@Override
		public boolean isBonjourRunning(boolean b) throws RemoteException
		{
			// Discovery runs and the phone is on a home network where devices can answer it. The
			// callers always pass true; b is not used.
			return _isBonjourRunning && isConnected() && !isConnectedTo(null);
		}

		@Override
		public void startSearchingForDevices() throws RemoteException
		{
			startSearching();
		}

		@Override
		public void stopSearchingForDevices() throws RemoteException
		{
			stopSearching();
		}
	};

	/////////////////////////////////////////////////////////////////////////
	//  Required Service Methods

	// return the binder for our connection
	@Override
	public IBinder onBind(Intent intent)
	{
		return _binder;
	}
}
