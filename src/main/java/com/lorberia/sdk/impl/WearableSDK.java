/*
 * Acts as the process-wide entry point of the SDK: the constructor publishes the object as the
 * static instance, and init then builds the database, the connectivity and background-transfer
 * proxies, the caches and the local file manager, once per instance. Getters hand those shared
 * objects to callers, while volatile flags and the current device hold runtime state. Settings
 * such as automatic firmware update and localized string overrides live in the application's
 * default shared preferences. terminate disconnects the current device and both proxies but leaves
 * the init flag set.
 */
package com.lorberia.sdk.impl;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorberia.sdk.IAPConnectionKilledHandler;
import com.lorberia.sdk.ILocalFileManager;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.R;
import com.lorberia.sdk.data.BlobCache;
import com.lorberia.sdk.data.DBManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.LocalizedStrings;
import com.lorberia.sdk.tasks.IInternetCheckTaskHandler;
import com.lorberia.sdk.tasks.InternetCheckTask;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class WearableSDK implements IWearableSDK, IInternetCheckTaskHandler
{
	/**
	 * Overwritten by every constructor call, so getInstance returns the most recently built
	 * object, or null before any exists.
	 */
	private static IWearableSDK _instance = null;
	private Application _application = null;
	private ConnectivityProxy _connectivityProxy = null;
	private BackgroundTransferProxy _backgroundTransferProxy = null;
	private IAPConnectionKilledHandler _killedHandler = null;
	private DBManager _db = null;
	private LocalFileManager _localManager = null;
	private Device _currentDevice = null;
	private ImageCache _imageCache = null;
	private BlobCache _blobCache = null;

	/**
	 * Volatile so that a write made on one thread is seen by reads on other threads without
	 * locking.
	 */
	private volatile boolean _initCalled = false;
	private volatile boolean _hasInternet = false;
	private volatile boolean _reportErrors = false;
	private volatile boolean _forceFWUpdate = false;
	private volatile boolean _sendPropFindBody = false;
	
	public WearableSDK()
	{
		_instance = this;
	}

	/**
	 * Falls back to the placeholder text on any exception, which covers a null instance or an
	 * application that init has not yet set.
	 */
	public static String getSDKVersion()
	{
		String ret = "Using Wearable SDK (Unknown Version)";
		try
		{
			ret = WearableSDK.getInstance().getApplication().getResources().getString(R.string.sdkVersion);
		}
		catch (Exception e) {
			// Failed to read string resource
		}
		return ret;
	}

	public static WearableSDK getInstance()
	{
		return (WearableSDK) _instance;
	}	
	
	/**
	 * Uses decimal units of 1000, not 1024: 999 gives "999B", 1500 gives "1.5KB", 2500000 gives
	 * "2.5MB" and 3000000000 gives "3.000GB". The default locale chooses the decimal separator.
	 */
	public static String formatSize(long size)
	{
		String result;
		int OneK = 1000;
		
		if(size < OneK)
		{
			result = String.format(Locale.getDefault(), "%dB", size);
		}
		else
		{
			float tempValue = (float)size;
			String sizeString;

			if(size < Math.pow(OneK,2))
			{
				tempValue /= OneK;
				sizeString = "KB";
			}
			else if(size < Math.pow(OneK,3))
			{
				tempValue /= Math.pow(OneK,2);
				sizeString = "MB";
			}
			else
			{
				tempValue /= Math.pow(OneK,3);
				sizeString = "GB";
				// Gigabyte values are shown with three decimals
				return String.format(Locale.getDefault(), "%.3f%s", tempValue, sizeString);
			}			
			result = String.format(Locale.getDefault(), "%.1f%s", tempValue, sizeString);									
		} 
        
        return result; 
	}

	/**
	 * Always scales to megabytes whatever the size: 1500000 gives "1.5MB", or "1.5" when addUnits
	 * is false.
	 */
	public static String formatSizeMB(long size, boolean addUnits)
	{
		int OneK = 1000;
		float tempValue = (float)size;
		tempValue /= Math.pow(OneK,2);
		String sizeString = "MB";
		String result;
		if (addUnits)
			result = String.format(Locale.getDefault(), "%.1f%s", tempValue, sizeString);
		else 
			result = String.format(Locale.getDefault(), "%.1f", tempValue);
		return result; 
	}

	/**
	 * Shifts the instant by the default zone's offset so that its UTC fields read as local wall
	 * time. The GMT steps add nothing, because GMT has a zero raw offset and no daylight time.
	 * With a default zone at +1h outside daylight time, 12:00 UTC becomes 13:00 UTC. The daylight
	 * check runs on the already shifted time.
	 */
	public static Date getDateInTimeZone(Date currentDate)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentDate.getTime());
		TimeZone fromTimeZone = TimeZone.getTimeZone("GMT");
		TimeZone toTimeZone = TimeZone.getDefault();
		calendar.setTimeZone(fromTimeZone);
		calendar.add(Calendar.MILLISECOND, fromTimeZone.getRawOffset() * -1);
		if (fromTimeZone.inDaylightTime(calendar.getTime()))
			calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getDSTSavings() * -1);
		calendar.add(Calendar.MILLISECOND, toTimeZone.getRawOffset());
		if (toTimeZone.inDaylightTime(calendar.getTime()))
			calendar.add(Calendar.MILLISECOND, toTimeZone.getDSTSavings());
		return calendar.getTime();
	}

    /**
     * Keeps the handler so that init can pass it to a proxy created later, and forwards it at once
     * if a proxy already exists.
     */
    @Override
    public void setConnectionKilledHandler(IAPConnectionKilledHandler handler)
    {
        _killedHandler = handler;
        if ( _connectivityProxy != null )
        {
            _connectivityProxy.setKilledHandler(handler);
        }
    }

	/**
	 * Passing null through setCurrentDevice disconnects the device first. Fields and the init flag
	 * are left as they are, so a later init call is skipped.
	 */
	@Override
	public void terminate()
	{
		if(_currentDevice != null)
		{
			setCurrentDevice(null);
		}
		if ( _connectivityProxy != null )
		{
			_connectivityProxy.disconnect();
		}
		if ( _backgroundTransferProxy != null )
		{
			_backgroundTransferProxy.disconnect();
		}
	}

	/**
	 * Drops cached images and blobs; both caches are null until init has run.
	 */
	@Override
	public void lowMemory()
	{
		Log.d("WearableSDK", "WearableSDK::onLowMemory() - LOW MEMORY WARNING!!");	
		if(getCurrentDevice() != null)
		{
		}
		if (_imageCache != null)
			_imageCache.clear();
		if (_blobCache != null)
			_blobCache.clear();	
	}
		
	/**
	 * The flag is set only at the end, after every component is built. The connectivity proxy must
	 * exist before the stored killed handler is applied to it, and the database must exist before
	 * the clear option is checked.
	 */
	@Override
	public void init(Application application, int options)
	{
		Log.d("WearableSDK", "WearableSDK::init() - Setting up SDK for client use...");
	
		if(_initCalled)
		{
			Log.e("WearableSDK", "WearableSDK::init() - SDK init called more than once...skipping...");
			return;
		}
		
		_application = application;
		
		_localManager = new LocalFileManager();
		
		if ( _connectivityProxy != null ) _connectivityProxy.disconnect();
		if ( _backgroundTransferProxy != null ) _backgroundTransferProxy.disconnect();

		
		// If the database cannot be opened, its file is deleted and opening is retried once; a
		// second failure ends the process rather than continuing without a database.
		try
		{
			_db = new DBManager(_application.getApplicationContext());
		}
		catch(SQLiteException E)
		{
			Log.e("WearableSDK", "WearableSDK::init() - SQLException while trying to init DB...reseting db");
			_application.deleteDatabase("WearableSDK");
			
			try
			{
				_db = new DBManager(_application.getApplicationContext());
			}
			catch(SQLiteException E2)
			{
				Log.e("WearableSDK", "WearableSDK::init() - SQLException after performing DB reset");
				
				Log.e("WearableSDK", "WearableSDK::init() - Cannot load DB...Killing process.");
				
				Process.killProcess(Process.myPid());
			}
		}
	
		_connectivityProxy = new ConnectivityProxy();
		
		_connectivityProxy.setKilledHandler(_killedHandler);

		_backgroundTransferProxy = new BackgroundTransferProxy("com.sandisk.connect.BackgroundTransferService.action.NOTIFY", false);

		_imageCache = new ImageCache(_application.getApplicationContext().getCacheDir());
		// The image cache is emptied on every init that gets this far.
		_imageCache.clear();
		_blobCache = new BlobCache(_application.getApplicationContext());

		// Option flag 2 requests a cleared database
		if((options & 2) != 0)
		{
			_db.clearDB();
		}
				
		// The result arrives later through internetCheckComplete; until then hasInternetConnection
		// returns false.
		InternetCheckTask task = new InternetCheckTask(this);
		task.execute(_application.getApplicationContext());		
		
		_initCalled = true;
		
		Log.d("WearableSDK", "WearableSDK::init() - SDK ready for client use.");
	}

    @Override
	public Application getApplication()
	{
		return _application;
	}

   	
	@Override
	public ImageCache getImageCache() 
	{ 
		return _imageCache; 
	}

	@Override
	public BlobCache getBlobCache() 
	{ 
		return _blobCache; 
	}

	@Override
	public ConnectivityProxy getConnectivityProxy()
	{
		return _connectivityProxy;
	}

	BackgroundTransferProxy getBackgroundTransferProxy()
	{
		return _backgroundTransferProxy;
	}

	public DBManager getDB()
	{
		return _db;
	}

	@Override
	public boolean reportFirmwareErrors()
	{
		return _reportErrors;
	}

	@Override
	public void setReportFirmwareErrors(boolean report)
	{
		_reportErrors = report;
	}

	public boolean getSendPropFindBody()
	{
		return _sendPropFindBody;
	}

	public void setSendPropFindBody(boolean send)
	{
		_sendPropFindBody = send;
	}
	
	@Override
	public Device getCurrentDevice()
	{
		return _currentDevice;
	}
	
	@Override
	public void setCurrentDevice(Device item)
	{
		// Only a different device causes the old one to be disconnected. Setting the same object
		// again keeps its connection, and passing null disconnects the current one.
		if(_currentDevice != null && _currentDevice != item)
		{
			_currentDevice.disconnect();
		}
		
		_currentDevice = item;		
	}
	
	@Override
	public boolean hasInternetConnection()
	{
		return _hasInternet;
	}

	@Override
	public void internetCheckComplete(boolean status)
	{
		_hasInternet = status;
	}

    @Override
	public ILocalFileManager getLocalFileManager()
	{
		return _localManager;
	}

	/**
	 * Defaults to true when the setting was never stored. Reads the preferences through the static
	 * instance, so init must have set the application.
	 */
	@Override
	public boolean automaticallyUpdateFirmware()
	{
		String key = "WearableAutoUpdate";
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());

		return prefs.getBoolean(key, true);
	}

	/**
	 * apply writes the preference without blocking. Enabling the setting also starts the current
	 * device's automatic update at once with a null argument, while disabling it leaves the device
	 * alone.
	 */
	@Override
	public void setAutomaticallyUpdateFirmware(boolean value)
	{
		String key = "WearableAutoUpdate";	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
		
		if(value)
		{
			Log.d("WearableSDK", "WearableSDK::setAutomaticallyUpdateFirmware() - Automatic Firmware Update app setting enabled");
			
			if ( _currentDevice != null )
			{
				_currentDevice.automaticallyUpdateFirmware(null);
			}			
		}
		else
		{
			Log.d("WearableSDK", "WearableSDK::setAutomaticallyUpdateFirmware() - Automatic Firmware Update app setting disabled");
		}
	}

	public boolean getForceFWUpdate()
	{
		return _forceFWUpdate;
	}

	public void setForceFWUpdate(boolean force)
	{
		_forceFWUpdate = force;
	}

	/**
	 * Stored per enum constant under a prefixed key, for example
	 * WearableLocalizedKeyLS_Backup_ErrorState, which localizedString reads back.
	 */
	@Override
	public void setLocalizedString(LocalizedStrings id, String value)
	{
		String key = "WearableLocalizedKey" + id.name();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_application);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * Returns a stored override when present, otherwise the built-in English text. The progress
	 * and verify strings keep two %s placeholders for the caller to fill.
	 */
	@Override
	public String localizedString(LocalizedStrings id)
	{
		String key = "WearableLocalizedKey" + id.name();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_application);

		if ( null != prefs )
		{

			switch ( id )
			{
				case LS_WiFi_ConnectLine1:
					return prefs.getString( key, "Connected to" );
				case LS_WiFi_ConnectLine2:
					return prefs.getString( key, "Select to disconnect" );
				case LS_Backup_ProgressState:
					return prefs.getString( key, "Backing up %s / %s" );
				case LS_Backup_VerifyState:
					return prefs.getString( key, "Verifying %s / %s" );
				case LS_Backup_PausedTransferState:
					return prefs.getString( key, "Backup paused" );
				case LS_Backup_PausedVerifyState:
					return prefs.getString( key, "Verify paused" );
				case LS_Backup_CompleteState:
					return prefs.getString( key, "Backup complete" );
				case LS_Backup_ErrorState:
					return prefs.getString( key, "Backup error" );
				case LS_Backup_PausingTransferState:
					return prefs.getString( key, "Backup pausing..." );
				case LS_Backup_PausingVerifyState:
					return prefs.getString( key, "Verify pausing..." );
			}
		}
		else
		{
			switch ( id )
			{
				case LS_WiFi_ConnectLine1:
					return "Connected to";
				case LS_WiFi_ConnectLine2:
					return "Select to disconnect";
				case LS_Backup_ProgressState:
					return "Backing up %s / %s";
				case LS_Backup_VerifyState:
					return "Verifying %s / %s";
				case LS_Backup_PausedTransferState:
					return "Backup paused";
				case LS_Backup_PausedVerifyState:
					return "Verify paused";
				case LS_Backup_CompleteState:
					return "Backup complete";
				case LS_Backup_ErrorState:
					return "Backup error";
				case LS_Backup_PausingTransferState:
					return "Backup pausing...";
				case LS_Backup_PausingVerifyState:
					return "Verify pausing...";
			}
		}

		// Reached for any id that neither switch lists.
		return "";
	}	

}
