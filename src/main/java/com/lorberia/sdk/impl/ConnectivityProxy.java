/*
 * Acts as the app-side proxy to a separately bound Connectivity service reached over AIDL. It
 * passes Wi-Fi and connection calls to that service, turns the service's broadcasts into callbacks
 * on registered handlers, and rebuilds a shared SmartDeviceList from each Wi-Fi scan broadcast.
 * The constructor registers a Wi-Fi network callback on Lollipop and later, registers the
 * broadcast receiver, and starts binding; disconnect undoes all three. Each service wrapper goes
 * through getConnectivityService, which starts a rebind when needed and can return null while the
 * bind is still pending, so wrappers then fall back to false or -1. Both handler lists are guarded
 * by synchronizing on the lists themselves.
 */
package com.lorberia.sdk.impl;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lorberia.sdk.IAPConnectionKilledHandler;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.APModeDevice;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkDevice;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.services.Connectivity;
import com.lorberia.sdk.services.aidl.ConnectivityInterface;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityProxy
{

	/**
	 * Connection-status listeners, called from the receiver on each CONNECTION_UPDATE broadcast;
	 * adding, removing and iterating all lock on this list.
	 */
	private List<IConnectionNotificationHandler> _handlers              = new ArrayList<IConnectionNotificationHandler>();
	/**
	 * Device-list listeners; adding the first one starts the service's device search and removing
	 * the last one stops it.
	 */
	private List<IDeviceNotificationHandler>     _apHandlers            = new ArrayList<IDeviceNotificationHandler>();
	/**
	 * True from the start of bindService until onServiceConnected finishes or the bind fails;
	 * volatile because waitForServiceConnection polls it from other threads while the connection
	 * callback writes it.
	 */
	private volatile boolean                     _isBinding             = false;
	/**
	 * Kept so disconnect can unregister the same receiver instance.
	 */
	private BroadcastReceiver                    _connectivityReciever  = null;
	/**
	 * The current binding; each bindService unbinds the previous one before replacing it.
	 */
	private ServiceConnection                    _serviceConnection     = null;
	/**
	 * Binder proxy, null until onServiceConnected and again after onServiceDisconnected; every
	 * wrapper treats null as service unavailable.
	 */
	private volatile ConnectivityInterface       _serviceInterface      = null;
	/**
	 * Optional; when it is null, a CONNECTION_KILLED broadcast is only logged.
	 */
	private IAPConnectionKilledHandler           _killedHandler         = null;
	/**
	 * A single list instance handed to every device handler and refreshed in place from scan
	 * results.
	 */
	private SmartDeviceList                      _smartDeviceList       = new SmartDeviceList(this);
	/**
	 * Non-null only on Lollipop and later while the callback is registered; disconnect sets it to
	 * null, so a second disconnect skips unregistering it.
	 */
	private ConnectivityManager.NetworkCallback  _networkCallback       = null;

	public void setKilledHandler(IAPConnectionKilledHandler handler)
	{
		_killedHandler = handler;
	}

    // ------------------------------- Data Connection Methods ----------------------------

	public ConnectivityProxy()
	{
		// Only Wi-Fi transports match the request, so every time a Wi-Fi network becomes available
		// the whole process is pinned to it, and sockets the process opens afterwards use that
		// network.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			final ConnectivityManager connection_manager = (ConnectivityManager)getAppObject().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder request = new NetworkRequest.Builder();
			request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			_networkCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					Log.e("WearableSDK","Connectivity::onCreate::onAvailable() - NETWORK FOUND: "+network);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						// Marshmallow and later use bindProcessToNetwork; Lollipop only has the
						// older static setProcessDefaultNetwork, which the next branch calls.
						connection_manager.bindProcessToNetwork(network);
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						ConnectivityManager.setProcessDefaultNetwork(network);
					}
				}
			};
			connection_manager.registerNetworkCallback(request.build(), _networkCallback);
		}

		// The receiver is registered before binding starts, so broadcasts are already heard when
		// the service comes up.
		registerConnectivityBroadcast();
		bindService();
	}

	/**
	 * Polls every 100 ms until _isBinding clears. onServiceConnected runs on the main thread, so
	 * calling this on the main thread would never return. An interrupt ends the wait by clearing
	 * the flag, which also lets the next bindService start a fresh bind.
	 */
	public void waitForServiceConnection()
	{
		while (_isBinding)
		{
			try
			{
				Log.i("WearableSDK", "ConnectivityProxy::waitForServiceConnection() - Waiting for Connectivity Service to bind...");
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				_isBinding = false;
			}
		}
	}

    /**
     * Undoes the constructor in order: receiver, network callback, then the service binding. Only
     * the unbind is wrapped in a try, so call this once per proxy; unregistering the same receiver
     * twice throws.
     */
    public void disconnect()
    {
		getAppObject().unregisterReceiver(_connectivityReciever);
		if (_networkCallback != null)
		{
			ConnectivityManager connection_manager = (ConnectivityManager)getAppObject().getSystemService(Context.CONNECTIVITY_SERVICE);
			connection_manager.unregisterNetworkCallback(_networkCallback);
			_networkCallback = null;
		}
		try
		{
			if(_serviceConnection != null)
			{
				getAppObject().unbindService(_serviceConnection);
			}
		}
		catch (RuntimeException ex)
		{
			Log.e("WearableSDK", "ConnectivityProxy::disconnect() - Error unbinding connectivity service --> " + ex);
		}
    }

	public boolean isBinding()
	{
		return _isBinding;
	}

	//
	// IConnectionNotificationHandler Methods
	//
	// ----------------------------------------------------------------------------------------------------------

	public void addHandler(IConnectionNotificationHandler handler)
	{
		// A null handler is ignored, and a handler that is already registered is not added twice,
		// so each one gets exactly one callback per broadcast.
		if(handler != null)
		{
			synchronized(_handlers)
			{
				if(!_handlers.contains(handler))
				{
					_handlers.add(handler);
				}
			}
		}
	}

	/**
	 * Removing a null or unregistered handler does nothing.
	 */
	public void removeHandler(IConnectionNotificationHandler handler)
	{
		if(handler != null)
		{
			synchronized(_handlers)
			{
				if(_handlers.contains(handler))
				{
					_handlers.remove(handler);
				}
			}
		}
	}

    //
	// IDeviceNotificationHandler Methods
	//
	// ----------------------------------------------------------------------------------------------------------


	public void addDeviceListHandler(IDeviceNotificationHandler handler)
	{
		// Defaults to reset true: the first handler starts from an empty device list and an empty
		// home-network cache.
		addDeviceListHandler(handler, true);
	}

	/**
	 * Under the _apHandlers lock, a new handler first makes sure Wi-Fi is on. If it is now the
	 * only handler, the search starts, after an optional reset. The handler then gets the current
	 * list at once. Example: adding A (size 1, so reset and start), adding B (size 2, callback
	 * only), removing A, then removing B (list empty, so the search stops).
	 */
	public void addDeviceListHandler(IDeviceNotificationHandler handler, boolean reset)
	{
		if (handler != null)
		{
			synchronized (_apHandlers)
			{
				if (!_apHandlers.contains(handler))
				{
					_apHandlers.add(handler);

					// isWifiEnabled also returns false when the service is unreachable, so
					// enableWifi is attempted in that case too; its failure is only logged.
					if(!isWifiEnabled()){
						enableWifi();
					}

					if (_apHandlers.size() == 1)
					{
						if( reset ){
							_smartDeviceList.reset();
							HomeNetworkDevice.clearHomeNetworkCache();
						}
						startSearchingForDevices();
					}

					handler.deviceListChanged(_smartDeviceList);
				}
			}
		}
	}

	/**
	 * The search is stopped only when the last handler leaves; removing other handlers leaves it
	 * running.
	 */
	public void removeDeviceListHandler(IDeviceNotificationHandler handler)
	{
		if (handler != null)
		{
			synchronized (_apHandlers)
			{
				if (_apHandlers.contains(handler))
				{
					_apHandlers.remove(handler);
					if( _apHandlers.isEmpty() )
					{
						stopSearchingForDevices();
					}
				}
			}
		}
	}

	/**
	 * Returns false both when Wi-Fi is off and when the service is unbound or the call fails, so
	 * callers cannot tell the two apart; exceptions are logged, not rethrown.
	 */
	public boolean isWifiEnabled()
	{
		boolean result = false;

		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				result = connectivity_interface.isWifiEnabled();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::isWifiEnabled() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::isWifiEnabled() - Exception talking with connectivity service: " + e);
		}

		return result;
	}

	public boolean enableWifi()
	{
		boolean result = false;

		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				result = connectivity_interface.enableWifi();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::enableWifi() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::enableWifi() - Exception talking with connectivity service: " + e);
		}

		return result;
	}

	public boolean disableWifi()
	{
		boolean result = false;

		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				result = connectivity_interface.disableWifi();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::disableWifi() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::disableWifi() - Exception talking with connectivity service: " + e);
		}

		return result;
	}

	/**
	 * Same contract as the other Wi-Fi wrappers: false on any failure or when no service is bound.
	 */
	public boolean revertWifi()
	{
		boolean result = false;

		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				result = connectivity_interface.revertWifi();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::revertWifi() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::revertWifi() - Exception talking with connectivity service: " + e);
		}

		return result;
	}

	public boolean isConnected()
	{
		boolean result = false;

		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				result = connectivity_interface.isConnected();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::isConnected() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::isConnected() - Exception talking with connectivity service: " + e);
		}

		return result;
	}

	/**
	 * Passes a null MAC straight through to the service's isConnectedToDevice.
	 */
	public boolean isConnectedToDevice()
	{
		return isConnectedToDevice(null);
	}

	public boolean isConnectedToDevice(String mac)
	{
		boolean result = false;

		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				result = connectivity_interface.isConnectedToDevice(mac);
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::isConnectedToDevice() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::isConnectedToDevice() - Exception talking with connectivity service: " + e);
		}

		return result;
	}

	/**
	 * Fire-and-forget: when no service is bound, nothing happens and nothing is reported.
	 */
	public void disableCurrentDeviceNetwork()
	{
		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				connectivity_interface.disableCurrentDeviceNetwork();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::isConnectedToDevice() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::isConnectedToDevice() - Exception talking with connectivity service: " + e);
		}
	}

	public void cancel()
	{
		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				connectivity_interface.cancel();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::cancelConnection() - Remote exception talking with connectivity service: " + e);
		}
		catch (Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::cancelConnection() - Exception talking with connectivity service: " + e);
		}
	}

	/**
	 * If no password is passed and the device's access point is secured, the password stored under
	 * the device's MAC in the SDK database is used, and it may still be null. The device name is
	 * sent as the network name. A null device throws inside the try and is only logged.
	 */
	public void selectDevice(Device device, String password)
	{
		try
		{
			if(password == null && device.isAPSecure())
			{
				WearableSDK owner  = WearableSDK.getInstance();
				password = owner.getDB().getWifiPassword(device.getMAC());
			}

			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				connectivity_interface.selectNetwork(device.getName(), password);
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::selectNetwork() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::selectNetwork() - Exception talking with connectivity service: " + e);
		}
	}

	/**
	 * Runs the remote connect on a new thread so the caller is not blocked while it runs; the
	 * method returns at once and no result or exception reaches the caller.
	 */
	public void connect(final boolean saveExternalNetwork)
	{
		Thread connect_thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ConnectivityInterface connectivity_interface = getConnectivityService();
					if (connectivity_interface != null)
					{
						connectivity_interface.connect(saveExternalNetwork);
					}
				}
				catch (RemoteException e)
				{
					Log.e("WearableSDK", "ConnectivityProxy::connect() - Remote exception talking with connectivity service: " + e);
				}
				catch (Exception e)
				{
					Log.e("WearableSDK", "ConnectivityProxy::connect() - Exception talking with connectivity service: " + e);
				}
			}
		});
		connect_thread.start();
	}

	/**
	 * -1 means no channel could be read, either because no service is bound or because the call
	 * failed.
	 */
	public int getChannel()
	{
		int channel = -1;

		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				channel = connectivity_interface.getChannel();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::getChannel() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::getChannel() - Exception talking with connectivity service: " + e);
		}

		return channel;
	}

	public boolean waitForDNS()
	{
		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				return connectivity_interface.waitForDNS();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::getChannel() - Remote exception talking with connectivity service: " + e);
		}
		catch (Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::getChannel() - Exception talking with connectivity service: " + e);
		}

		return false;
	}

	/**
	 * -1 is returned whenever the service cannot be asked, keeping it apart from any real version
	 * number.
	 */
	public int getAPIVersion()
	{
		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if(connectivity_interface != null)
			{
				return connectivity_interface.APIVersion();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::getAPIVersion() - Remote exception talking with connectivity service: " + e);
		}
		catch(Exception e)
		{
			Log.e("WearableSDK","ConnectivityProxy::getAPIVersion() - Exception talking with connectivity service: "+e);
		}
		return -1;
	}


    /**
     * Asks the service through isBonjourRunning(true); false also stands for an unreachable
     * service. The WIFI_UPDATE handling passes this flag into every access-point Device it builds.
     */
    public boolean shouldWaitForHomeNetwork()
    {
        try
        {
            ConnectivityInterface connectivity_interface = getConnectivityService();
            if(connectivity_interface != null)
            {
                return connectivity_interface.isBonjourRunning(true);
            }
        }
        catch (RemoteException e)
        {
            Log.e("WearableSDK", "ConnectivityProxy::shouldWaitForSideLink() - Remove exception talking with connectivity service: " + e);
        }
        catch(Exception e)
        {
            Log.e("WearableSDK","ConnectivityProxy::shouldWaitForSideLink() - Exception talking with connectivity service: "+e);
        }
        return false;
    }


	/**
	 * Called only when the first device handler is added.
	 */
	private void startSearchingForDevices()
	{
		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				connectivity_interface.startSearchingForDevices();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::startSearchingForDevices() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::startSearchingForDevices() - Exception talking with connectivity service: " + e);
		}
	}

	/**
	 * Called only when the last device handler is removed.
	 */
	private void stopSearchingForDevices()
	{
		try
		{
			ConnectivityInterface connectivity_interface = getConnectivityService();
			if (connectivity_interface != null)
			{
				connectivity_interface.stopSearchingForDevices();
			}
		}
		catch (RemoteException e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::stopSearchingForDevices() - Remote exception talking with connectivity service: " + e);
		}
		catch ( Exception e)
		{
			Log.e("WearableSDK", "ConnectivityProxy::stopSearchingForDevices() - Exception talking with connectivity service: " + e);
		}
	}

	//
	// Internal Misc Methods
	//
	// ----------------------------------------------------------------------------------------------------------

	private void registerConnectivityBroadcast()
	{
		// The receiver handles exactly these three actions and dispatches on the action string.
		IntentFilter connectivity_filter = new IntentFilter();
		connectivity_filter.addAction("com.lorberia.sdk.services.Connectivity.action.CONNECTION_UPDATE");
		connectivity_filter.addAction("com.lorberia.sdk.services.Connectivity.action.WIFI_UPDATE");
		connectivity_filter.addAction("com.lorberia.sdk.services.Connectivity.action.CONNECTION_KILLED");
		_connectivityReciever = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				//
				// Parse the broadcast message and if it was for us get the notification data
				//
				if (intent.getAction().equals("com.lorberia.sdk.services.Connectivity.action.CONNECTION_UPDATE"))
				{
					// Each flag defaults to false when the service leaves out that extra.
					boolean is_connected = intent.getBooleanExtra("com.lorberia.sdk.services.Connectivity.CONNECTED", false);
					boolean is_timeout = intent.getBooleanExtra("com.lorberia.sdk.services.Connectivity.CONNECTION_TIMEOUT", false);
					boolean is_wifi_auth_failure = intent.getBooleanExtra("com.lorberia.sdk.services.Connectivity.AUTH_ERROR", false);
					// Holding the list lock keeps add and remove from changing the list mid-loop.
					// Because the try surrounds the whole loop, a RuntimeException from one
					// handler also skips every handler after it.
					synchronized (_handlers)
					{
						try
						{
							for (IConnectionNotificationHandler handler : _handlers)
							{
								handler.connectionStatusChanged(is_connected, is_timeout, is_wifi_auth_failure);
							}
						}
						catch (RuntimeException e)
						{
							Log.e("WearableSDK", "ConnectivityProxy::registerConnectivityBroadcast() - Runtime Exception sending connection status changed notification.");
							Log.e("WearableSDK", e.toString());
						}
					}
				}
				else if (intent.getAction().equals("com.lorberia.sdk.services.Connectivity.action.CONNECTION_KILLED"))
				{
					Log.d("WearableSDK", "ConnectivityProxy::registerConnectivityBroadcast() - User clicked on disconnect notification.");
					if(_killedHandler != null)
					{
						_killedHandler.userDisconnectedAPModeDevice();
					}
				}
				else if (intent.getAction().equals("com.lorberia.sdk.services.Connectivity.action.WIFI_UPDATE"))
				{

					// Built fresh for each scan broadcast; the list holds only what this broadcast
					// reported.
					final ArrayList<Device> items = new ArrayList<Device>();

					// Given to every HomeNetworkDevice built below, which can run it later. It
					// re-imports the captured items list, marks the device list changed and
					// notifies all device handlers again.
					final Runnable finishedBlock = new Runnable()
					{
						public void run()
						{
							_smartDeviceList.importScanResults(items);
							_smartDeviceList.forceChanged();

							synchronized (_apHandlers)
							{
								for (IDeviceNotificationHandler handler : _apHandlers)
								{
									handler.deviceListChanged(_smartDeviceList);
								}
							}
						}
					};

					// When the extra is missing, nothing is imported and no handler is notified.
					ArrayList<String> data_strings = intent.getStringArrayListExtra("com.lorberia.sdk.services.Connectivity.WIFI_DATA");
					if (data_strings != null)
					{
						// Asked once per broadcast rather than once per record, since it is a
						// remote call.
						boolean is_sta_connected = shouldWaitForHomeNetwork();
						for (String data_string : data_strings)
						{
							try
							{
								// Each record is tab-separated. A record whose first field starts
								// with D is an access point: D, SSID, MAC, level, security-model
								// name. One starting with S is a network service: S, name,
								// address, and an optional port. Other record types are silently
								// skipped.
								String parts[] = data_string.split("\t");

								// An empty first field makes charAt throw; the catch below then
								// skips only this record.
								if (parts[0].charAt(0) == 'D')
								{
									String ssid = parts[1];
									String mac = parts[2];
									// Example: a D record with SSID Cam and level -60 becomes an
									// APModeDevice at level -60. An unknown security-model name
									// makes valueOf throw, and the record is dropped.
									int wifi_level = Integer.parseInt(parts[3]);
									WiFiSecurityModel security_model = WiFiSecurityModel.valueOf(parts[4]);
									final APModeDevice data = new APModeDevice(ssid, mac, wifi_level, security_model);

									// Match up with an existing Device object
									boolean items_matched = false;
									// Access points are grouped by SSID, so two D records that
									// both name Cam give one Device that holds two APModeDevice
									// entries.
									for (Device device_item : items)
									{
										if (device_item.getName().equals(parts[1]))
										{
											device_item.addApModeDevice(data, is_sta_connected);
											items_matched = true;
											break;
										}
									}

									if (!items_matched)
									{
										items.add(new Device(data, is_sta_connected));
									}
								}
								else if (parts[0].charAt(0) == 'S')
								{
									// Only items added earlier in this same broadcast are
									// searched, so the match depends on the order of the records.
									boolean items_matched = false;
									// Loopback and unspecified addresses are ignored
									if (parts[2].equals("127.0.0.1") || parts[2].equals("0.0.0.0"))
									{
										// Marked as matched so that no Device is created for a
										// loopback or unspecified address.
										items_matched = true;
									}
									else
									{
										for (Device device_item : items)
										{
											if (device_item.getName().equals(parts[1]))
											{
												// A four-field record carries its own port; a
												// three-field record defaults to port 80. Example:
												// S, Cam, an address, 8080 gives port 8080, while
												// the same record without the port gives 80.
												if (parts.length == 4)
												{
													int port = Integer.parseInt(parts[3]);
													device_item.addHomeNetworkDevice(new HomeNetworkDevice(parts[1], parts[2], port, finishedBlock), 16);
												}
												else
												{
													device_item.addHomeNetworkDevice(new HomeNetworkDevice(parts[1], parts[2], 80, finishedBlock), 16);
												}

												items_matched = true;
												break;
											}
										}
									}

									// Reached when no earlier item has this name; the record then
									// starts a new Device built from the home-network entry alone.
									if (!items_matched)
									{
										if (parts.length == 4)
										{
											int port = Integer.parseInt(parts[3]);
											items.add(new Device(new HomeNetworkDevice(parts[1], parts[2], port, finishedBlock)));
										}
										else
										{
											items.add(new Device(new HomeNetworkDevice(parts[1], parts[2], 80, finishedBlock)));
										}
									}
								}
							}
							catch (Exception e)
							{
								// A record that is too short, has a non-numeric level or port, or
								// names an unknown security model is dropped; the other records in
								// the broadcast are still used.
								Log.e("WearableSDK", "ConnectivityProxy::registerConnectivityBroadcast::onReceive() - Exception parsing data from Connectivity Service: " + e);
							}
						}

						// The list is imported and all handlers are notified once per broadcast,
						// after every record has been parsed.
						_smartDeviceList.importScanResults(items);
						synchronized (_apHandlers)
						{
							for (IDeviceNotificationHandler handler : _apHandlers)
							{
								handler.deviceListChanged(_smartDeviceList);
							}
						}
					}
				}
				else
				{
					Log.e("WearableSDK", "ConnectivityProxy::registerConnectivityBroadcast() - Connectivity service is sending information that we are not handling.");
				}
			}
		};
		// Only a sender holding the app's broadcast permission, the Connectivity service, is heard.
		getAppObject().registerReceiver(_connectivityReciever, connectivity_filter,
				getAppObject().getPackageName() + WearableConstants.BROADCAST_PERMISSION, null);
	}

	/**
	 * The Application is fetched from the WearableSDK singleton on every call rather than being
	 * stored.
	 */
	private Application getAppObject()
	{
		return WearableSDK.getInstance().getApplication();
	}

    /**
     * While a bind is pending, this method does nothing, so repeated getConnectivityService calls
     * during that time do not start more binds. Any earlier connection is unbound first so that
     * only one binding is held at a time.
     */
    private void bindService()
    {
        if (!_isBinding)
        {
			_isBinding = true;
        	try
        	{
				//
				// Unbind from the service
				//
				try
				{
					if(_serviceConnection != null)
					{
						getAppObject().unbindService(_serviceConnection);
					}
				}
				catch (RuntimeException ex)
				{
					Log.e("WearableSDK", "ConnectivityProxy::bindService() - Error unbinding connectivity service --> " + ex);
				}

				//
				// Create the service connection
				//
	            _serviceConnection = new ServiceConnection()
	            {
		            @Override
		            public void onServiceConnected(ComponentName className, IBinder service)
		            {
						Log.d("WearableSDK", "ConnectivityProxy::bindService() - Connectivity Service bound.");
						// Wraps the raw binder in the AIDL interface that every wrapper call goes
						// through.
						_serviceInterface = ConnectivityInterface.Stub.asInterface(service);

			            //
			            // Do the ritual, check the version, set the root DNS name
			            //
						try
						{
							// Right after connecting, the root DNS name is set to a fixed constant
							// and the API version is read. A version other than the expected 1 is
							// only logged, and a failure here does not undo the connection.
							_serviceInterface.setRootDNSName("alrarel.");
							int version = _serviceInterface.APIVersion();
							Log.d("WearableSDK", "ConnectivityProxy::bindService() - Version: " + version);
							Log.d("WearableSDK", "ConnectivityProxy::bindService() - Expected Version: 1");
						}
						catch (RemoteException e)
						{
							Log.e("WearableSDK", "ConnectivityProxy::bindService::onServiceConnected() - Remote exception talking with connectivity service: " + e);
						}
						catch (Exception e)
						{
							Log.e("WearableSDK", "ConnectivityProxy::bindService::onServiceConnected() - Exception talking with connectivity service: " + e);
						}

			            // Cleared only after the setup calls, so waitForServiceConnection returns
			            // only once the root name has been sent or that attempt has failed.
			            _isBinding = false;
		            }

		            @Override
		            public void onServiceDisconnected(ComponentName name)
		            {
						Log.d("WearableSDK", "ConnectivityProxy::bindService() - Connectivity Service unbound.");
						// _isBinding is already false at this point, so the next wrapper call sees
						// the null interface and starts a new bind through getConnectivityService.
						_serviceInterface = null;
		            }
	            };

				//
				// Bind to the service
				//
				Intent bind_intent;
				// Android rejects implicit intents for binding to services from Lollipop on, so
				// there the action is resolved to an explicit component.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					bind_intent = getExplicitServiceIntent();
				}
				else
				{
					bind_intent = new Intent("com.lorberia.sdk.services.Connectivity");
				}

				// A false return means no binding exists, so the flag is cleared and a later call
				// can retry.
				if(!getAppObject().bindService(bind_intent, _serviceConnection, Context.BIND_AUTO_CREATE))
	            {
					Log.e("WearableSDK", "ConnectivityProxy::bindService() - Error binding connectivity service");
					_isBinding = false;
	            }
            }
        	catch(Exception e)
        	{
        		Log.e("WearableSDK","ConnectivityProxy::bindService() - Error binding connectivity service --> "+e);
				_isBinding = false;
        	}
        }
    }

	/**
	 * When several services answer the action, the first one resolved is used; when none do, null
	 * is returned.
	 */
	private Intent getExplicitServiceIntent()
	{
		PackageManager pm = getAppObject().getPackageManager();
		Intent implicitIntent = new Intent("com.lorberia.sdk.services.Connectivity");
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		if(resolveInfo == null || resolveInfo.size() == 0)
		{
			return null;
		}
		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);
		Intent explicitIntent = new Intent();
		explicitIntent.setComponent(component);
		return explicitIntent;
	}

	/**
	 * Passes Integer.MAX_VALUE so that no running service is left out of the scan, then compares
	 * each class name with the Connectivity class.
	 */
	private boolean isConnectivityServiceRunning()
	{
		ActivityManager manager = (ActivityManager) getAppObject().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (Connectivity.class.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

    	/**
    	 * Starts a rebind when the interface is null or the service is not listed as running; the
    	 * second bindService call is a no-op while the first is pending. Binding is asynchronous,
    	 * so this call returns the interface as it is now, which may be null or the previous
    	 * proxy, and callers fall back to their defaults.
    	 */
    	private ConnectivityInterface getConnectivityService()
    	{
		if (_serviceInterface == null)
		{
			bindService();
		}

		if (!isConnectivityServiceRunning())
		{
			bindService();
		}

        return _serviceInterface;
    	}
}
