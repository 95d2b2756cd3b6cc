package com.lorberia.sdk.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.R;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.CardFormat;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageUtils;
import com.lorberia.sdk.data.LocalizedStrings;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.background.AuthData;
import com.lorberia.sdk.data.background.BackgroundDataManager;
import com.lorberia.sdk.data.background.BackgroundServiceState;
import com.lorberia.sdk.data.background.BackgroundTransferItem;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.services.aidl.BackgroundTransferServiceInterface;
import com.lorberia.sdk.tasks.background.BackgroundDeleteTask;
import com.lorberia.sdk.tasks.background.BackgroundDownloadTask;
import com.lorberia.sdk.tasks.background.BackgroundHeadTask;
import com.lorberia.sdk.tasks.background.BackgroundPropFindTask;
import com.lorberia.sdk.tasks.background.BackgroundSettingsTask;
import com.lorberia.sdk.tasks.background.BackgroundUploadTask;
import com.lorberia.sdk.tasks.background.BackgroundVerifyTask;
import com.lorberia.sdk.tasks.background.IBackgroundDeleteTaskHandler;
import com.lorberia.sdk.tasks.background.IBackgroundDownloadTaskHandler;
import com.lorberia.sdk.tasks.background.IBackgroundHeadTaskHandler;
import com.lorberia.sdk.tasks.background.IBackgroundPropFindTaskHandler;
import com.lorberia.sdk.tasks.background.IBackgroundSettingsTaskHandler;
import com.lorberia.sdk.tasks.background.IBackgroundUploadTaskHandler;
import com.lorberia.sdk.tasks.background.IBackgroundVerifyTaskHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Background transfer service that owns the transfer database, runs one transfer at a time through
 * HEAD, upload or download, and optional verify tasks, and reports progress through notifications
 * and broadcasts. Clients drive it through the binder returned by onBind.
 */
public class BackgroundTransferService
	extends Service
	implements	IBackgroundDeleteTaskHandler,
				IBackgroundSettingsTaskHandler,
				IBackgroundUploadTaskHandler,
				IBackgroundDownloadTaskHandler,
				IBackgroundHeadTaskHandler,
				IBackgroundVerifyTaskHandler,
				IBackgroundPropFindTaskHandler
{
	// the version of the binder api
	public static final int API_VERSION = 1;
	
	// debug flags
	public static final boolean CRAZY_LOGGING = false;
	
	// the data manager for our transfers
	private BackgroundDataManager _db = null;
	
	// the state
	private volatile BackgroundServiceState _serviceState = BackgroundServiceState.BSS_Starting;
	
	// various libs we need
	private MediaScannerConnection _mediaScanner = null;
	
	// the in progres tasts
	private ArrayList<BackgroundUploadTask> _uploadTasks = null;
	private ArrayList<BackgroundDownloadTask> _downloadTasks = null;
	private ArrayList<BackgroundVerifyTask> _verifyTasks = null;
	
	// notification builders info
	private static final int NOTIFY_ID = 44;
	/**
	 * Builders are keyed by the short notification number. _builderMap maps an item key to that
	 * number, and both must be kept in step.
	 */
	private SparseArray<Notification.Builder> _builders = null;
	private Map<Long, Integer> _builderMap = null;
	
	// items being fetches
	private SparseArray<ArrayList<BackgroundTransferItem>> _itemsToFetch = null;
	
	// datbase stuff
	public static final String DB_NAME = "BTS";
	public static final int DB_VERSION = 1;
	
	// adding state
	private volatile boolean _isAdding = false;
	
	// wake lock
	private PowerManager.WakeLock _cpuWakeLock = null;
	
	// the Wi-Fi network callback, registered in onCreate
	private ConnectivityManager.NetworkCallback _networkCallback = null;
	
	// get the available disk space given a root
	@SuppressWarnings("deprecation")
	private static long getAvailableSpaceInBytes(String root)
	{
		// Stays 0 when StatFs rejects the path, so the download space check then fails for any
		// item that still has bytes to copy.
		long availableSpace = 0;
		try
		{
			StatFs stats = new StatFs(root);
			// Both StatFs values are ints, so one is widened to long before multiplying. For
			// example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which does not fit in an
			// int.
			availableSpace = stats.getAvailableBlocks() * (long)stats.getBlockSize();
		}
		catch (IllegalArgumentException e)
		{
		}
		
		return availableSpace;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// create the db manager
		_db = new BackgroundDataManager(this, DB_NAME, DB_VERSION);
		
		// create the various states
		_itemsToFetch = new SparseArray<ArrayList<BackgroundTransferItem>>();
		_builders = new SparseArray<Notification.Builder>();
		_builderMap = new HashMap<Long, Integer>();
		
		// create the in progress collections
		_uploadTasks = new ArrayList<BackgroundUploadTask>();
		_downloadTasks = new ArrayList<BackgroundDownloadTask>();
		_verifyTasks = new ArrayList<BackgroundVerifyTask>();
		
		// create our media scanner
		_mediaScanner = new MediaScannerConnection(this, null);
		
		// setup our wake locks
		PowerManager powerMan = (PowerManager)getSystemService(Context.POWER_SERVICE);
		_cpuWakeLock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WearableBTS Lock");
		
		// if we are Lolipop or higher...
		if (Build.VERSION.SDK_INT >= 21)
		{
			// Each Wi-Fi network that becomes available is bound as the process default, so this
			// process's sockets go over Wi-Fi instead of another default network.
			final ConnectivityManager connection_manager =
	            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkRequest.Builder request = new NetworkRequest.Builder();
	        request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

	        _networkCallback = new ConnectivityManager.NetworkCallback(){
					@Override
					public void onAvailable(Network network)
					{
						Log.e("WearableSDK", "BackgroundTransferService::onCreate::onAvailable() - NETWORK FOUND: " + network);
						
						// bindProcessToNetwork exists from API 23. setProcessDefaultNetwork is its
						// API 21 to 22 counterpart.
						if (Build.VERSION.SDK_INT >= 23)
							connection_manager.bindProcessToNetwork(network);
						else if (Build.VERSION.SDK_INT >= 21)
                            ConnectivityManager.setProcessDefaultNetwork(network);
					}
				};
	        connection_manager.registerNetworkCallback(request.build(), _networkCallback);
		}

		advanceState();
	}
	
	@Override
	public void onDestroy()
	{
		if (_networkCallback != null)
		{
			((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(_networkCallback);
			_networkCallback = null;
		}
		
    	if (_mediaScanner != null)
    	{
    		_mediaScanner.disconnect();
    		_mediaScanner = null;
    	}
    	
    	super.onDestroy();
	}

	// send out a msg to the app that we changed state
	private void broadcastStateChanged()
	{
		Intent intent = new Intent("com.lorberia.sdk.servics.BackgroundTransferService.action.STATE_CHANGED");
		intent.putExtra("com.lorberia.sdk.servics.BackgroundTransferService.action.STATE", _serviceState.toString());
		sendBroadcast(intent);
	}
	
	// broadcast that a file just progressed
	private void broadcastProgressChanged(BackgroundTransferItem item, long bytes)
	{
		float percent = (float)bytes / (float)item.getSize();
		Intent intent = new Intent("com.lorberia.sdk.servics.BackgroundTransferService.action.STATE_CHANGED");
		intent.putExtra("com.lorberia.sdk.services.BackgroundTransferService.action.PROGRESS", percent);
		intent.putExtra("com.lorberia.sdk.services.BackgroundTransferService.action.PROGRESS_BYTES", bytes);
		intent.putExtra("com.lorberia.sdk.services.BackgroundTransferService.action.KEY", item.getKey());
		intent.putExtra("com.lorberia.sdk.services.BackgroundTransferService.action.NAME", item.getShortName());
		sendBroadcast(intent);
	}

	// request that the app send us a bitmap for this item
	private void broadcastImageRequest(BackgroundTransferItem item)
	{
		Intent intent = new Intent("com.lorberia.sdk.servics.BackgroundTransferService.action.STATE_CHANGED");
		intent.putExtra("com.lorberia.sdk.services.BackgroundTransferService.action.IMAGE_ITEM", item);
		sendBroadcast(intent);
	}

	// broadcast that a file just completed
	private void broadcastTransferComplete(BackgroundTransferItem item, FileEntry newEntry)
	{
		Intent intent = new Intent("com.lorberia.sdk.servics.BackgroundTransferService.action.STATE_CHANGED");
		intent.putExtra("com.lorberia.sdk.services.BackgroundTransferService.action.DIRECTION", item.isCopyToDevice());
		
		if (newEntry != null)
			intent.putExtra("com.lorberia.sdk.services.BackgroundTransferService.action.ENTRY", newEntry);
		
		File file = new File(item.getOldDest());
		String url = file.getAbsolutePath();
		FileEntry oldEntry = new FileEntry();
		oldEntry.setFullUrl("__LOCAL__", url, false, true);
		String oldSrc = oldEntry.getPath();
		intent.putExtra("com.lorberia.sdk.services.BackgroundTransferService.action.OLD_SRC", oldSrc);
		
		if (item.isCopyToDevice())
		{
			// The cache code is three fields joined by "****". Pattern.quote is needed because "*"
			// is a regex metacharacter. The rebuild below reads parts[0] to parts[2], so
			// copy-to-device items need a code with exactly three fields.
			String[] parts = item.getCacheCode().split(Pattern.quote("****"));
			if (parts.length == 3)
				intent.putExtra("com.lorberia.sdk.services.BackgroundTransferService.action.IMAGE_CACHE", parts[1]);
			
			// The broadcast carries the old middle field as IMAGE_CACHE and is sent before the
			// field is replaced.
			sendBroadcast(intent);
			
			if (parts.length != 3)
				return;
			
			if (newEntry != null)
				parts[1] = "" + newEntry.getLastModifiedDate().getTime();
			else
				parts[1] = "" + new Date().getTime();
			
			// The middle field becomes a millisecond timestamp: the new entry's modified time, or
			// the current time when there is no entry. For example, "a****1000****b" becomes
			// "a****<ms>****b", and the updated item is then saved.
			String newCode = parts[0];
			newCode += "****";
			newCode += parts[1];
			newCode += "****";
			newCode += parts[2];
			item.setAppCodes(item.getAppCode(), newCode);
			
			synchronized (this)
			{
				_db.updateTask(_db.getWritableDatabase(), item);
			}
		}
		else
			sendBroadcast(intent);
	}
	
	// get the short key we use for each particular item, since
	// low long or integer to not work
	private int getShortKeyForNotifications(BackgroundTransferItem item)
	{
		// An item with no builder yet gets the lowest number at or above NOTIFY_ID that no other
		// item uses. For example, with 44 and 45 taken, the result is 46. The number is recorded
		// only by createNotificationBuilderForItem, so until then repeated calls can return
		// different values.
		int result = 0;
		
		long key = item.getKey();
		if (!_builderMap.containsKey(key))
		{
			// create a set of the builder numbers
			Collection<Integer> keys = _builderMap.values();
			
			// start them at our unique ID, add 
			result = NOTIFY_ID;
			boolean match = true;
			do
			{
				match = true;
				for (Integer k : keys)
				{
					if (k == result)
					{
						// we need a new unique number
						result += 1;
						
						// we need to check again
						match = false;
						
						// excape the loop and check again
						break;
					}
				}
			}
			while (!match);
			
		}
		else
			result = _builderMap.get(key);
		
		// An item already in _builderMap always gets the number it was given, so notify and cancel
		// calls for that item hit the same notification.
		return result;
	}
	
	// create a notification builder and cache it
	private Notification.Builder createNotificationBuilderForItem(BackgroundTransferItem item)
	{
		// get the unique keys
		int shortKey = getShortKeyForNotifications(item);
		
		// create it and add it to our cache
		Notification.Builder result = new Notification.Builder(this);
		_builders.put(shortKey, result);
		_builderMap.put(item.getKey(), shortKey);
		
		return result;
	}
	
	// get the notification builder or null
	private Notification.Builder getNotificationBuilderForItem(BackgroundTransferItem item)
	{
		// get the unique keys
		int shortKey = getShortKeyForNotifications(item);

		// get it or null
		return _builders.get(shortKey);
	}
	
	// empty our the notifications for this item
	private void clearNotificationBuilderForItem(BackgroundTransferItem item)
	{
		// get the unique keys
		int shortKey = getShortKeyForNotifications(item);

		// erase it
		_builders.remove(shortKey);
		_builderMap.remove(item.getKey());
	}
	
	// erase all our stored builders
	private void clearAllNotificationBuilders()
	{
		_builders.clear();
		_builderMap.clear();
	}
	
	// get the localized string if there is one
	private String localizedString(LocalizedStrings id)
	{
		// The preference key is "WearableLocalizedKey" plus the enum name, for example
		// "WearableLocalizedKeyLS_Backup_ProgressState". The English defaults are used when the
		// key is not set, and any other id gives "".
		String key = "WearableLocalizedKey" + id.name();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref != null)
        {
			switch (id)
	    	{
		    	case LS_Backup_ProgressState:
			        return pref.getString(key, "Backing up %s / %s");
			        
		    	case LS_Backup_VerifyState:
			        return pref.getString(key, "Verifying %s / %s");
			        
		    	case LS_Backup_CompleteState:
			        return pref.getString(key, "Backup complete");
			        
		    	case LS_Backup_ErrorState:
			        return pref.getString(key, "Backup error");
			        
		    	case LS_Backup_PausingTransferState:
			        return pref.getString(key, "Backup pausing...");
			        
		    	case LS_Backup_PausingVerifyState:
			        return pref.getString(key, "Verify pausing...");
			        
		    	case LS_Backup_PausedTransferState:
			        return pref.getString(key, "Backup paused");
			        
		    	case LS_Backup_PausedVerifyState:
			        return pref.getString(key, "Verify paused");
			        
				default:
					break;
	    	}
        }
		else
		{
	    	switch (id)
	    	{
		    	case LS_Backup_ProgressState:
			        return "Backing up %s / %s";
			        
		    	case LS_Backup_VerifyState:
			        return "Verifying %s / %s";
			        
		    	case LS_Backup_CompleteState:
			        return "Backup complete";
			        
		    	case LS_Backup_ErrorState:
			        return "Backup error";
			        
		    	case LS_Backup_PausingTransferState:
			        return "Backup pausing...";
			        
		    	case LS_Backup_PausingVerifyState:
			        return "Verify pausing...";
			        
		    	case LS_Backup_PausedTransferState:
			        return "Backup paused";
			        
		    	case LS_Backup_PausedVerifyState:
			        return "Verify paused";
			        
				default:
					break;
	    	}
		}
		
		return "";
	}
	
	@SuppressLint("InlinedApi")
	private void createTransferNotification(BackgroundTransferItem item)
	{
		NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE); 
		Notification.Builder builder = createNotificationBuilderForItem(item);

		String title = item.getShortName();
		String progress;
		if (item.isVerify())
			progress = String.format(localizedString(LocalizedStrings.LS_Backup_VerifyState), WearableSDK.formatSize(0), WearableSDK.formatSize(item.getSize()));
		else
			progress = String.format(localizedString(LocalizedStrings.LS_Backup_ProgressState), WearableSDK.formatSize(0), WearableSDK.formatSize(item.getSize()));
		
		Intent notificationIntent = new Intent();

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.setAction(item.getAppCode());
		// The short key is used as the request code so each item gets its own PendingIntent
		// instead of sharing one. The action carries the app code.
		PendingIntent contentIntent = PendingIntent.getActivity(this, getShortKeyForNotifications(item), notificationIntent, 0);
		
		builder.setContentTitle(title).setContentText(progress).setLargeIcon((Bitmap)null).setSmallIcon(R.drawable.notify_transfer);

		// Starts at 0 of 100. The progress callbacks fill in real values, and the app is then
		// asked for a thumbnail.
		builder.setProgress(100, 0, false);
		builder.setAutoCancel(false);
		
		builder.setContentIntent(contentIntent);
			
		notify.notify(getShortKeyForNotifications(item), builder.build());
		
		// ask the app for the bitmap for this item
		broadcastImageRequest(item);
	}

	// add an image to the transfer progress if possible
	private void addImageToNotification(long key, Bitmap image)
	{
		if (image != null)
		{
			synchronized (this)
			{
				// A thumbnail is applied only while the item still has a builder, that is, while
				// its notification is active.
				BackgroundTransferItem item = _db.findItem(key);
				if (item != null)
				{
					Notification.Builder builder = getNotificationBuilderForItem(item);
					if (builder != null)
					{
						NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
						
				        DisplayMetrics metrics = getResources().getDisplayMetrics();
				        int dpScaling = metrics.densityDpi;
				        switch (dpScaling)
				        {
						case 120:
					        image = ImageUtils.processAndRecycleImage(image, ThumbnailScaleType.TST_CenterCrop, 48, 48);
							break;
							
						case 160:
					        image = ImageUtils.processAndRecycleImage(image, ThumbnailScaleType.TST_CenterCrop, 64, 64);
							break;
							
						case 240:
					        image = ImageUtils.processAndRecycleImage(image, ThumbnailScaleType.TST_CenterCrop, 96, 96);
							break;
							
						case 320:
					        image = ImageUtils.processAndRecycleImage(image, ThumbnailScaleType.TST_CenterCrop, 128, 128);
							break;
							
						case 480:
					        image = ImageUtils.processAndRecycleImage(image, ThumbnailScaleType.TST_CenterCrop, 192, 192);
							break;
				        }

				        image = ImageUtils.processAndRecycleImage(image, ThumbnailScaleType.TST_CenterCrop, 192, 192);
						builder.setLargeIcon(image);
						
						// show the updated notification
						notify.notify(getShortKeyForNotifications(item), builder.build());
					}
				}
			}
		}
	}
	
	private void transferVerifyingNotification(BackgroundTransferItem item)
	{
		Notification.Builder builder = getNotificationBuilderForItem(item);
		if (builder != null)
		{
			NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

			String progress = String.format(localizedString(LocalizedStrings.LS_Backup_VerifyState), WearableSDK.formatSize(0), WearableSDK.formatSize(item.getSize()));
			builder.setContentText(progress);

			builder.setProgress(100, 0, false);
			builder.setAutoCancel(false);
			
			// show the updated notification
			notify.notify(getShortKeyForNotifications(item), builder.build());
		}
	}
	
	@SuppressWarnings("deprecation")
	private void transferCompleteNotification(BackgroundTransferItem item)
	{
		Notification.Builder builder = getNotificationBuilderForItem(item);
		if (builder != null)
		{
			NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

			builder.setContentText(localizedString(LocalizedStrings.LS_Backup_CompleteState));

			builder.setProgress(0, 0, false);
			builder.setAutoCancel(true);
			
	        // The content intent is replaced with an empty one, so tapping a finished notification
	        // does not use the item's app code.
	        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT); 
	        builder.setContentIntent(contentIntent);
	        
			// show the updated notification
			notify.notify(getShortKeyForNotifications(item), builder.build());
			
			// clean up the notifications
			clearNotificationBuilderForItem(item);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void transferErrorNotification(BackgroundTransferItem item)
	{
		Notification.Builder builder = getNotificationBuilderForItem(item);
		if (builder != null)
		{
			NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

			builder.setContentText(localizedString(LocalizedStrings.LS_Backup_ErrorState));

			builder.setProgress(0, 0, false);
			builder.setAutoCancel(true);
			builder.setOngoing(false);
			builder.setOnlyAlertOnce(true);
			
			// show the updated notification
			notify.notify(getShortKeyForNotifications(item), builder.build());

			// clean up the notifications
			clearNotificationBuilderForItem(item);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void transferPausedNotification(BackgroundTransferItem item)
	{
		Notification.Builder builder = getNotificationBuilderForItem(item);
		if (builder != null)
		{
			NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

			if (item.isPauseCompletedVerify())
				builder.setContentText(localizedString(LocalizedStrings.LS_Backup_PausedVerifyState));
			else
				builder.setContentText(localizedString(LocalizedStrings.LS_Backup_PausedTransferState));

			builder.setProgress(0, 0, false);
			builder.setAutoCancel(true);
			
			// show the updated notification
			notify.notify(getShortKeyForNotifications(item), builder.build());

			// clean up the notifications
			clearNotificationBuilderForItem(item);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void transferPausingNotification(BackgroundTransferItem item)
	{
		Notification.Builder builder = getNotificationBuilderForItem(item);
		if (builder != null)
		{
			NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

			if (item.isPausingVerify())
				builder.setContentText(localizedString(LocalizedStrings.LS_Backup_PausingVerifyState));
			else
				builder.setContentText(localizedString(LocalizedStrings.LS_Backup_PausingTransferState));

			// The builder is kept, so the paused or error notification can update the same
			// notification when the task calls back.
			builder.setProgress(0, 0, false);
			builder.setAutoCancel(true);
			
			// show the updated notification
			notify.notify(getShortKeyForNotifications(item), builder.build());
		}
	}
	
	private void cancelTransferNotification(BackgroundTransferItem item)
	{
		NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		notify.cancel(getShortKeyForNotifications(item));
		
		// clean up the notifications
		clearNotificationBuilderForItem(item);
	}
	
	private void cancelAllTransferNotifications()
	{
		NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		// Only numbers from NOTIFY_ID up to 9999 are cancelled. A short key at or above 10000
		// would survive this sweep.
		for (int i = NOTIFY_ID; i < 10000; ++i)
			notify.cancel(i);
		
		// clean up the notifications
		clearAllNotificationBuilders();
	}
	
	// go to the next valid state, depending on if there is work to do
	// NOTE: this is wildly recursive, so be careful!
	private void advanceState()
	{
		switch (_serviceState)
		{
			case BSS_Starting:
			{
				// we are starting up, re-start any transfers
				recoverFromPreviousSession();
				
				_serviceState = BackgroundServiceState.BSS_Idle;
				
				// recursively advance into what we really need to do
				advanceState();
		        break;
			}
			
			// Active is set first, so any advanceState call made while this branch runs, or while
			// a settings check is still out, lands in the default case and only broadcasts. The
			// state returns to Idle only when processInitTasks found nothing to start. Otherwise
			// the settings callback sets Idle later and advances again.
			case BSS_Idle:
			{
				// idling, check for new work to do, switch to active for us while we advance
				_serviceState = BackgroundServiceState.BSS_Active;
				
				// back to idle only once the init tasks are done and the queue was processed
				if (processInitTasks())
				{
					// process our work
					if (processQueuedTasks())
					{
						_serviceState = BackgroundServiceState.BSS_Idle;
					}
				}
				
				// trigger to whoever as it happened
		        broadcastStateChanged();
		        break;
			}
			
			default:
			    broadcastStateChanged();
				break;
		}
	}
	
	// process the queued tasks
	private boolean processQueuedTasks()
	{
		// first, if we have any active transfers, we can't setup any new transfers
		synchronized (this)
		{
			List<BackgroundTransferItem> progressTasks = _db.inProgressItems();
			// A new item is started only when nothing is in progress, and the loop starts at most
			// one, so transfers run strictly one at a time.
			if (progressTasks.size() < 1)
			{
				// we haven't started a job yet
				int numCurrentTransfers = progressTasks.size();
				
				// get any items waiting to go
				List<BackgroundTransferItem> queuedTasks = _db.queuedItems();
				// The wake lock is acquired when a transfer was just started and released only on
				// a pass where nothing was in progress and nothing was queued. While a transfer
				// runs, this block is skipped and the lock is left as it is.
				while (numCurrentTransfers < 1 && !queuedTasks.isEmpty())
				{
					// get the front of the list
					BackgroundTransferItem item = queuedTasks.remove(0);
					
					// start it
					transferItem(item);
					
					// another transfer is going
					numCurrentTransfers++;
				}
				
				// check for the wake stuff
				if (_cpuWakeLock.isHeld() && numCurrentTransfers == 0)
				    _cpuWakeLock.release();
				else
					if (!_cpuWakeLock.isHeld() && numCurrentTransfers > 0)
						_cpuWakeLock.acquire();
			}
		}
		
		// we attempted this bit of work
		return true;
	}
	
	@SuppressLint("NewApi")
	private boolean processInitTasks()
	{
		// Returns false as soon as one settings task is launched, so only one device check runs
		// per pass. Init items before that one that have no host or a zero port are parked as
		// waiting-for-device. Items after it stay in init for the next pass.
		boolean result = false;
		synchronized (this)
		{
			// get any tasks that we need to initialize
			List<BackgroundTransferItem> initTasks = _db.initItems();

			// start a settings check for the first task with a server and stop there
			for (BackgroundTransferItem task : initTasks)
			{
				// make sure this task has a sever before creating the task!
				if (task.getHost() != null &&
					task.getPort() != 0)
				{
					// hit the castle for the disk size and state
					BackgroundSettingsTask settingsTask = new BackgroundSettingsTask(this);
					settingsTask.execute(task);
					return result;
				}
				else
				{
					// we have to wait until a device presents itself
					task.makeWaitingForDevice();
					_db.updateTask(_db.getWritableDatabase(), task);
				}
			}
			
			// if we are here, then we are done with all the init tasks, so we can start doing work again!
			result = true;
		}
		
		return result;
	}
	
	// cancel a task in progress and return true, or just return true
	private boolean cancelInProgressTask(BackgroundTransferItem item)
	{
		if (item.isInProgress())
		{
			// try to cancel this individual task
			AsyncTask<?, ?, ?> task = findTaskForItem(item);
			if (task != null)
			{
				task.cancel(true);
				
				cancelTransferNotification(item);
			}
			
			
		}
		
		// Always returns true. A task is cancelled only when the item is in progress and its task
		// is still in a list.
		return true;
	}
	
	// find the task we are working on by looking at the copy direction
	private AsyncTask<?, ?, ?> findTaskForItem(BackgroundTransferItem item)
	{
		// Copy-to-device items are searched in both the upload and verify lists, since either task
		// can be running for that item.
		if (item.isCopyToDevice())
		{
			for (BackgroundUploadTask task : _uploadTasks)
			{
				if (task.getItemKey() == item.getKey())
					return task;
			}
			
			for (BackgroundVerifyTask task : _verifyTasks)
			{
				if (task.getItemKey() == item.getKey())
					return task;
			}
		}
		else
		{
			for (BackgroundDownloadTask task : _downloadTasks)
			{
				if (task.getItemKey() == item.getKey())
					return task;
			}
		}
		
		return null;
	}
	
	// reduce the image target and update the item
	private void reduceImageTarget(BackgroundTransferItem item)
	{
		// the dest is the current file
		String path = item.getDest();
		String newPath = com.lorberia.sdk.data.background.ImageUtils.reduceBitmap(path);
		
		// The original is deleted and the reduced file renamed over its path, so dest keeps
		// pointing at the image.
		File oldFile = new File(path);
		oldFile.delete();
	
		File newFile = new File(newPath);
		newFile.renameTo(oldFile);
	}
	
	// add the item to the gallary
	private void addImageToGallery(BackgroundTransferItem item)
	{
		// A scan is requested only once the scanner has connected. The connection is started in
		// recoverFromPreviousSession.
		if (_mediaScanner.isConnected())
			_mediaScanner.scanFile(item.getDest(), null);
	}
	
	// restart any uncompleted tasks
	private void recoverFromPreviousSession()
	{
		synchronized (this)
		{
			// get all the queued items and reset them too
			ArrayList<BackgroundTransferItem> items = _db.queuedItems();
			// Queued items go back to init so the device and space checks run again. In-progress
			// items also have their partial targets deleted, so they restart from zero.
			for (BackgroundTransferItem transfer : items)
			{
				transfer.makeInit();
				_db.updateTask(_db.getWritableDatabase(), transfer);
			}
			
			// mark every in progress task as init again and delete targets, so we can start from scratch
			for (BackgroundTransferItem transfer : _db.inProgressItems())
			{
				// we never know, so clean it up
				deleteItemTarget(transfer);
				
				// re-queue for the next go round
				transfer.makeInit();
				_db.updateTask(_db.getWritableDatabase(), transfer);
			}
			
			// now clean up the auth table too, if possible
			_db.cleanupAuthTable(_db.getWritableDatabase());
		}
		
		// and startup our idle stuff
		_mediaScanner.connect();
	}
	
	// deletes files from the target
	private void deleteItemTarget(BackgroundTransferItem item)
	{
		BackgroundDeleteTask task = new BackgroundDeleteTask(this, false);
		task.execute(item);
	}
	
	// delete from the source
	private void deleteItemSource(BackgroundTransferItem item)
	{
		BackgroundDeleteTask task = new BackgroundDeleteTask(this, true);
		task.execute(item);
	}
	
	// start transfering this item
	private void transferItem(BackgroundTransferItem item)
	{
		// transfering!
		item.makeInProgress();
		
		// update the db
		Log.d("WearableBTS", "BackgroundTransferService::transferItem() - Starting: " + item.getDest());
		// The in-progress state is saved before the HEAD task starts, so a HEAD callback that
		// re-reads the item sees it as in progress.
		_db.updateTask(_db.getWritableDatabase(), item);
		Log.d("WearableBTS", "BackgroundTransferService::transferItem() - DB Updated: " + item.getDest());
		
		// send to who we need to talk to
		if (item.isCopyToDevice())
			transferItemToAlraRel(item);
		else
			transferItemFromAlraRel(item);
	}
	

	
	// goes to a device to get the size
	private void transferItemToAlraRel(BackgroundTransferItem item)
	{
		BackgroundHeadTask headTask = new BackgroundHeadTask(this, false);
		headTask.execute(item);
	}
	
	// checks the item on the device before downloading it
	private void transferItemFromAlraRel(BackgroundTransferItem item)
	{
		BackgroundHeadTask headTask = new BackgroundHeadTask(this, true);
		headTask.execute(item);
	}
	
	// start verifying this item
	private void verifyItem(BackgroundTransferItem item, boolean resume)
	{
		BackgroundVerifyTask verifyTask;
		// On resume, the verify task starts from the copied size instead of from zero.
		if (resume)
			verifyTask = new BackgroundVerifyTask(BackgroundTransferService.this, item.getCopiedSize());
		else
			verifyTask = new BackgroundVerifyTask(BackgroundTransferService.this);
		
		_verifyTasks.add(verifyTask);
		verifyTask.execute(item);
	}
	
	// HEAD request for this item successfully finished
	@Override
	public void headSuccess(BackgroundTransferItem item, long size, String eTag, Date modified)
	{
		// try to find the item in the db
		synchronized (this)
		{
			// The item may have been cancelled, removed or paused while the HEAD request ran. In
			// that case no transfer is started and the queue moves on.
			BackgroundTransferItem current = _db.findItem(item.getKey());
			if (current == null)
			{
				_serviceState = BackgroundServiceState.BSS_Idle;
				advanceState();
			}
			else if (!current.isInProgress())
			{
				_serviceState = BackgroundServiceState.BSS_Idle;
				advanceState();
			}
			else
			{
				// force a broadcast, it needs to be done!
		        broadcastStateChanged();
		        
				// For uploads, size is the remote size. Resume applies only when the remote file
				// is smaller than the source.
				if (item.isCopyToDevice())
				{
					// should we resume, and do we have data to copy?
					if (item.shouldResume() &&
						size < item.getSize())
					{
						// create the upload task, which will pick up here
						BackgroundUploadTask uploadTask = new BackgroundUploadTask(this, size);
						_uploadTasks.add(uploadTask);
						uploadTask.execute(item);
					}
					else
					{
						// we do not want to resume, if we are copying to a device, then we just push and overwrite
						if (item.shouldOverwriteTarget())
						{
							// create the upload task, which will pick up here
							BackgroundUploadTask uploadTask = new BackgroundUploadTask(this);
							_uploadTasks.add(uploadTask);
							uploadTask.execute(item);
						}
						else
						{
							// do we have the same file and we have been transfered before? then skip
							if (item.getSize() == size && didTransferBefore(item))
							{
								// we are skipping this
								item.makeSkipped();
								_db.updateTask(_db.getWritableDatabase(), item);
								
								// move on to the next item
						        _serviceState = BackgroundServiceState.BSS_Idle;
								advanceState();
							}
							else
							{
								// we need to update our destination
								if (incrementItemTarget(item))
								{
									// rerun this task again with the new file name!
									_db.updateTask(_db.getWritableDatabase(), item);
									// The renamed item goes through HEAD again, so this repeats
									// until a name is found that needs no rename or the upload
									// starts.
									transferItemToAlraRel(item);
								}
								else
								{
									// create the upload task, which will pick up here
									BackgroundUploadTask uploadTask = new BackgroundUploadTask(this);
									_uploadTasks.add(uploadTask);
									uploadTask.execute(item);
								}
							}
						}
					}
				}
				else
				{
					// should we resume to start at a different file position?
					File file = new File(item.getDest());
					// For downloads, resume starts at the local file length, and only when the
					// remote file is larger than that.
					if (file.exists())
					{
						// A local file that is not resumed and not overwritten is either skipped
						// as already done or renamed with an increment, the same way as for
						// uploads.
						long localSize = file.length();
						if (item.shouldResume() &&
							size > localSize)
						{
							// create the download task, which will pick up here
							BackgroundDownloadTask downloadTask = new BackgroundDownloadTask(this, localSize);
							_downloadTasks.add(downloadTask);
							downloadTask.execute(item);
						}
						else
						{
							// we do not want to resume, then we just pull and overwrite
							if (item.shouldOverwriteTarget())
							{
								// create the download task, which will pick up here
								BackgroundDownloadTask downloadTask = new BackgroundDownloadTask(this);
								_downloadTasks.add(downloadTask);
								downloadTask.execute(item);
							}
							else
							{
								// do we have the same file and we have been transfered before? then skip
								if (item.getSize() == size && didTransferBefore(item))
								{
									// we are skipping this
									item.makeSkipped();
									_db.updateTask(_db.getWritableDatabase(), item);
									
									// move on to the next item
	    					        _serviceState = BackgroundServiceState.BSS_Idle;
									advanceState();
								}
								else
								{
									// we need to update our destination
									if (incrementItemTarget(item))
									{
										// rerun this task again with the new file name!
										_db.updateTask(_db.getWritableDatabase(), item);
										transferItemFromAlraRel(item);
									}
									else
									{
										// create the download task, which will pick up here
										BackgroundDownloadTask downloadTask = new BackgroundDownloadTask(this);
										_downloadTasks.add(downloadTask);
										downloadTask.execute(item);
									}
								}
							}
						}
					}
					else
					{
						// create the download task, which will pick up here
						BackgroundDownloadTask downloadTask = new BackgroundDownloadTask(this);
						_downloadTasks.add(downloadTask);
						downloadTask.execute(item);
					}
				}
			}
		}
	}
	
	// add a number to the current target
	private boolean incrementItemTarget(BackgroundTransferItem item)
	{
		// Appends or bumps a numeric suffix on the file name, keeping the extension. For example,
		// "dir/photo.jpg" becomes "dir/photo_1.jpg", "dir/photo_1.jpg" becomes "dir/photo_2.jpg",
		// and "dir/my_photo.jpg" becomes "dir/my_photo_1.jpg" because "photo" does not parse as a
		// number.
		boolean result = false;
		
		// String.split drops trailing empty strings, so a dest of "/" gives no parts and is the
		// case where this returns false.
		String[] parts = item.getDest().split("/");
		if (parts != null &&
			parts.length != 0)
		{
			// the last part is what we are really interested in
			String name = parts[parts.length - 1];
			
			// the underscore is searched in the full name, extension included
			int underscoreIdx = name.lastIndexOf('_');
			
			// is there an ext?
			String ext = null;
			int extIndex = name.lastIndexOf('.');
			if (extIndex != -1)
			{
				ext = name.substring(extIndex);
				name = name.substring(0, extIndex);
			}

			// are we at the root yet?
			if (underscoreIdx == -1)
				name += "_1";
			else
			{
				// A suffix that fails to parse leaves the name without a bump here, since "_1"
				// was already appended.
				int counter = 0;
				boolean parsed = false;
				String indexText = name.substring(underscoreIdx + 1);
				try
				{
					counter = Integer.parseInt(indexText);
					parsed = true;
				}
				catch (NumberFormatException e)
				{
					// we couldn't parse it?!?
					name += "_1";
				}
				
				if (parsed)
				{
					counter += 1;
					
					name = name.substring(0, underscoreIdx);
					name += "_";
					name += counter;
				}
			}
			
			// finalize the name
			if (ext != null)
				name += ext;
			
			// finally, move the name to the current path
			String dest = "";
			// Rebuilds the directory part with "/" separators, then appends the new file name.
			for (int i = 0; i < parts.length - 1; ++i)
			{
				dest += parts[i];
				dest += "/";
			}
			
			dest += name;
			
			// done
			item.setNewDest(dest);
			result = true;
		}

		return result;
	}
	
	// did this item transfer sometime before
	private boolean didTransferBefore(BackgroundTransferItem item)
	{
		// Matches earlier records with the same serial, card serial, source, size and dest,
		// excluding this item's own key. Only a completed or completed-hidden record in the same
		// direction with an identical modified date counts.
		boolean result = false;
		synchronized (this)
		{
			// see if this was transfered before
			List<BackgroundTransferItem> items = _db.findItemsWithoutKey(item.getSerial(), item.getCardSerial(), item.getSource(), item.getSize(), item.getDest());
			for (BackgroundTransferItem transfer : items)
			{
				// is it an upload or download
				if (transfer.getDirection() == item.getDirection())
				{
					// we have a match
					if (transfer.isCompleted() ||
						transfer.isCompletedHidden())
					{
						// compare the dates
						if (item.getModifiedDate().compareTo(transfer.getModifiedDate()) == 0)
						{
							// this can be skipped, we already did it, woot!
							result = true;
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	// HEAD request for this item failed
	@Override
	public void headFailed(BackgroundTransferItem item)
	{
		// try to find the item in the db
		synchronized (this)
		{
			BackgroundTransferItem current = _db.findItem(item.getKey());
			if (current == null)
			{
				advanceState();
			}
			else if (!current.isInProgress())
			{
				advanceState();
			}
			else
			{
				// A failed HEAD on upload still pushes the file. On download, the item goes to
				// error and the queue moves on.
				if (item.isCopyToDevice())
				{
					// no need to check, if we are copying to a device, then we just push
					BackgroundUploadTask uploadTask = new BackgroundUploadTask(this);
					_uploadTasks.add(uploadTask);
					uploadTask.execute(item);
				}
				else
				{
					// the file to download is not there
					current.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_SOURCE_MISSING);
					_db.updateTask(_db.getWritableDatabase(), current);
					advanceState();
				}
			}
		}
	}
	
	// gets the auth info for this item
	@Override
	public AuthData authForItem(BackgroundTransferItem item)
	{
		synchronized (this)
		{
			return _db.getAuthData(item);
		}
	}

	// delete succeeded, update the initial request
	@Override
	public void deleteSuccess(BackgroundTransferItem item)
	{
	}
	
	// delete failed, update the initial request
	@Override
	public void deleteFailed(BackgroundTransferItem item)
	{
	}
	
	// settings succeeded, update the initial request
	@Override
	public void settingsSuccess(BackgroundTransferItem item, ISettingsManager settings)
	{
		// update the device state, adding the new size and free disk space
		synchronized (this)
		{
			// get any tasks that we need to initialize
			List<BackgroundTransferItem> initTasks = _db.initItems();

			// we need to gather the amount of space already in use by this device
			long preUsedSpaceAlraRel = getCommitedAlraRelSpace();
			// The committed totals cover in-progress and queued items. Each item accepted below
			// adds its full size, so later items in the same pass see less room. For example, with
			// 10 GB free on the card and 3 GB already committed, a 5 GB item passes and leaves 2
			// GB for the next one.
			long preUsedSpaceDevice = getCommitedDeviceSpace();
			
			for (BackgroundTransferItem task : initTasks)
			{
				// update any tasks for this serial
				if (task.getSerial().equals(item.getSerial()))
				{
					// can we handle this?
					if (settings.getNumberOfCards() == 0)
					{
						task.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NO_CARD);
						_db.updateTask(_db.getWritableDatabase(), task);
						continue;
					}
					
					// get the card info
					CardInfo card = settings.getCard(0);
					if (card == null)
					{
						task.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NO_CARD);
						_db.updateTask(_db.getWritableDatabase(), task);
						continue;
					}

					// are we on the same card?
					if (!task.getCardSerial().equals(card.getSerial()))
					{
						task.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_WRONG_CARD);
						_db.updateTask(_db.getWritableDatabase(), task);
						continue;
					}

					// is this card good to go?
					if (card.getStatus() != CardStatus.CS_Mounted)
					{
						task.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NOT_MOUNTED);
						_db.updateTask(_db.getWritableDatabase(), task);
						continue;
					}
					
					// upload or download
					if (task.isCopyToDevice())
					{
						// are we writing to a read only card?
						if (card.hasReadOnlyFlag() &&
							card.isReadOnly())
						{
							task.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_READ_ONLY);
							_db.updateTask(_db.getWritableDatabase(), task);
							continue;
						}

						// can we fit this on the device at all?
						if (!isSizeOkayForCard(card, task.getSize()))
						{
							task.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_FILE_TOO_BIG);
							_db.updateTask(_db.getWritableDatabase(), task);
							continue;
						}
						
						// do we have enough space for this item?
						long free = card.getFree();
						// Only the bytes still to copy must fit (size minus copied size), but the
						// full size is added to the budget once the item is accepted.
						free -= preUsedSpaceAlraRel;
						if (free < task.getSize() - task.getCopiedSize())
						{
							task.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NO_SPACE_ALRAREL);
							_db.updateTask(_db.getWritableDatabase(), task);
							continue;
						}
						
						// add to our space in this loop so if can budget the calls
						preUsedSpaceAlraRel += task.getSize();
					}
					else
					{
						// get the path to the dest
						File file = new File(task.getDest());
						String parentPath = file.getParent();
						if (parentPath == null) parentPath = "/";
						
						long free = getAvailableSpaceInBytes(parentPath);
						
						// is the free space ok for this transaction?
						free -= preUsedSpaceDevice;
						if (free < task.getSize() - task.getCopiedSize())
						{
							task.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NO_SPACE_PHONE);
							_db.updateTask(_db.getWritableDatabase(), task);
							continue;
						}

						// add to our space in this loop so if can budget the calls
						preUsedSpaceDevice += task.getSize();
					}
					
					// ok, good to go!
					task.makeQueued();
					_db.updateTask(_db.getWritableDatabase(), task);
				}
			}
		}

		_serviceState = BackgroundServiceState.BSS_Idle;
		advanceState();
	}
	
	// get the number of bytes already commited to this card
	private long getCommitedAlraRelSpace()
	{
		// Sums full item sizes, not remaining bytes, for copy-to-device items that are in progress
		// or queued.
		long result = 0;
		
		synchronized (this)
		{
			// check progress
			List<BackgroundTransferItem> current = _db.inProgressItems();
			for (BackgroundTransferItem task : current)
			{
				// incoming data happens in progress, so it takes up room right away
				if (task.isCopyToDevice())
					result += task.getSize();
			}
			
			// check what is next in line
			List<BackgroundTransferItem> queued = _db.queuedItems();
			for (BackgroundTransferItem task : queued)
			{
				// incoming data happens in progress, so it takes up room right away
				if (task.isCopyToDevice())
					result += task.getSize();
			}
		}
		
		return result;
	}
	
	// get the number of bytes already commited to this device
	private long getCommitedDeviceSpace()
	{
		long result = 0;
		
		synchronized (this)
		{
			// check progress
			List<BackgroundTransferItem> current = _db.inProgressItems();
			for (BackgroundTransferItem task : current)
			{
				// outging data happens in progress, so it takes up room right away
				if (task.isCopyFromDevice())
					result += task.getSize();
			}

			// check what is next in line
			List<BackgroundTransferItem> queued = _db.queuedItems();
			for (BackgroundTransferItem task : queued)
			{
				// outging data happens in progress, so it takes up room right away
				if (task.isCopyFromDevice())
					result += task.getSize();
			}
		}
		
		return result;
	}
	
	// DOES NOT CHECK FOR PHYSICAL SIZE, CHECKS FOR FORMAT LIMITS
	private boolean isSizeOkayForCard(CardInfo card, long size)
	{
		// Only the per-file limit of the card's format is checked, not free space. exFAT and any
		// format other than FAT16 or FAT32 leave maxSize at 0 and always pass.
		boolean okay = true;
		
		// check to see if we are small enough to fit on this disk at all, if ex fat then we don't have to worry
		if (card.getFormat() != CardFormat.CF_EXFAT)
		{
			long maxSize = 0;
			if (card.getFormat() == CardFormat.CF_FAT16)
				maxSize = 2048L * 1024 * 1024; // 2GB
			else if (card.getFormat() == CardFormat.CF_FAT32)
				maxSize = ((long)4 * 1024 * 1024 * 1024) - 2; // 4GB - 2
			
			// FAT16 allows up to 2 * 1024^3 = 2,147,483,648 bytes and FAT32 up to 4 * 1024^3 - 2 =
			// 4,294,967,294 bytes. A size equal to the limit passes.
			if (maxSize != 0 &&
				size > maxSize)
				okay = false;
		}
		
		return okay;
	}

	// settings failed to connect to the device
	@Override
	public void settingsFailed(BackgroundTransferItem item)
	{
		// failed, so the device is not good to go!
		makeWaitingForDevice(item, true);

		_serviceState = BackgroundServiceState.BSS_Idle;
		advanceState();
	}
	
	/**
	 * With others set, every init item with the same serial also waits for the device, since they
	 * share the unreachable device.
	 */
	private void makeWaitingForDevice(BackgroundTransferItem item, boolean others)
	{
		// the item waits for a device to show up
		item.makeWaitingForDevice();
		synchronized (this)
		{
			_db.updateTask(_db.getWritableDatabase(), item);
		}

		// update everything else
		if (others)
		{
			synchronized (this)
			{
				// get any tasks that we need to initialize
				List<BackgroundTransferItem> initTasks = _db.initItems();
				for (BackgroundTransferItem task : initTasks)
				{
					// update any tasks for this serial
					if (task.getSerial().equals(item.getSerial()))
					{
						task.makeWaitingForDevice();
						_db.updateTask(_db.getWritableDatabase(), task);
					}
				}
			}
		}
	}

	// download of file succeeded
	@Override
	public void downloadSuccess(BackgroundTransferItem item)
	{
		
		synchronized (this)
		{
			// get the task we really finished
			AsyncTask<?, ?, ?> task = findTaskForItem(item);
			if (task != null)
				_downloadTasks.remove(task);
			
			// we are done
			item.makeCompleted();
			_db.updateTask(_db.getWritableDatabase(), item);
		}
		
		// Post-processing runs outside the lock, after the completed state is saved.
		if (item.shouldResizeImageTarget())
			reduceImageTarget(item);
		
		if (item.shouldAddToGallery())
			addImageToGallery(item);
		
		if (item.shouldDeleteSource())
			deleteItemSource(item);
		
		// notify done!
		transferCompleteNotification(item);
		
		// describe the local file for the app
		File file = new File(item.getDest());
		// Describes the downloaded local file for the app, using its modified time for both the
		// modified and created dates.
		String url = file.getAbsolutePath();
		FileEntry newEntry = new FileEntry();
		newEntry.setFullUrl("__LOCAL__", url, false, true);
		newEntry.setLastModifiedDate(file.lastModified());
		newEntry.setCreationDate(file.lastModified());
		newEntry.setContentLength(file.length());
		newEntry.setContentType(FileEntry.getMimeType(url));

		broadcastTransferComplete(item, newEntry);
		
		// trigger
        _serviceState = BackgroundServiceState.BSS_Idle;
		advanceState();
	}
	
	// download of file failed
	@Override
	public void downloadFailed(BackgroundTransferItem item, boolean wasCancelled)
	{
		// The task is removed from _downloadTasks before the outcome is handled, so
		// findTaskForItem no longer returns it.
		synchronized (this)
		{
			// get the task we really finished, it is interesting because it has the size of what was trasnfered
			AsyncTask<?, ?, ?> task = findTaskForItem(item);
			if (task != null)
				_downloadTasks.remove(task);
			
			// are we in an error?
			if (item.isError())
			{
				checkWhyTransferFailed(item);
				return;
			}
			
			// are we cancelled? some cancels need a real cancel, others are a pause to save the state before cancelling the task
			if (wasCancelled)
			{
				// find the item in question in case it was removed from the db
				BackgroundTransferItem found = _db.findItem(item.getKey());
				// The item is re-read from the database: a null result means it was already
				// removed, and the stored pausing flag decides between a pause and a cancel.
				if (found != null)
				{
					// was the item just cancelled or paused?
					if (!found.isPausingTransfer())
					{
						// cancelling, so clean up!
    					cancelTransferNotification(found);
    					
    					// delete the file
    					deleteItemTarget(found);
    					
    					// remove this from the db
    					_db.deleteTask(_db.getWritableDatabase(), found);
					}
					else
					{
						// pausing
						found.setCopiedSize(((BackgroundDownloadTask)task).getTransferredSize());
						// The bytes already written are recorded as the copied size so a later
						// resume can start from them.
						found.makePauseCompletedTransfer();
						_db.updateTask(_db.getWritableDatabase(), found);
						
						// notification to let the user know
						transferPausedNotification(found);
					}
				}
			}
		}
		
		// trigger
        _serviceState = BackgroundServiceState.BSS_Idle;
		advanceState();
	}
	
	// we are currently downloading a file
	@Override
	public void downloadProgress(BackgroundTransferItem item, final long bytes)
	{
		// update the notification progress, or create the notification
		Notification.Builder builder = getNotificationBuilderForItem(item);
		if (builder != null)
		{
			NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
			
			float percent = (float)bytes / (float)item.getSize();
			// The percent is scaled to the 0 to 100 range used by setProgress. For example, 25 MB
			// of 100 MB gives 0.25 and a value of 25.
			int progressValue = (int)((double)percent * 100);
			
			String progress = String.format(localizedString(LocalizedStrings.LS_Backup_ProgressState), WearableSDK.formatSize(bytes), WearableSDK.formatSize(item.getSize()));
			builder.setContentText(progress);

			builder.setProgress(100, progressValue, false);
			
			// show the updated notification
			notify.notify(getShortKeyForNotifications(item), builder.build());
		}
		else
		{
			createTransferNotification(item);
		}
		
		broadcastProgressChanged(item, bytes);
	}
	
	// verify of file succeeded
	@Override
	public void verifySuccess(BackgroundTransferItem item)
	{
		// we are done with the transfer for one particular item
		synchronized (this)
		{
			// get the task we really finished
			AsyncTask<?, ?, ?> task = findTaskForItem(item);
			if (task != null)
				_verifyTasks.remove(task);
			
			// we are done
			item.makeCompleted();
			_db.updateTask(_db.getWritableDatabase(), item);
		}
		
		// continue
		if (item.shouldDeleteSource())
			deleteItemSource(item);
		
		// complete
		transferCompleteNotification(item);
		broadcastStateChanged();
		
		// get the prop find
		BackgroundPropFindTask task = new BackgroundPropFindTask(this, false);
		// A successful verify is followed by a PROPFIND. Its callback sends the completion
		// broadcast and advances the queue.
		task.execute(item);
	}
	
	// verify of file failed
	@Override
	public void verifyFailed(BackgroundTransferItem item, boolean wasCancelled)
	{
		synchronized (this)
		{
			// get the task we really finished, it is interesting because it has the size of what was trasnfered
			AsyncTask<?, ?, ?> task = findTaskForItem(item);
			if (task != null)
				_verifyTasks.remove(task);
			
			// are we in an error?
			if (item.isError())
			{
				// Status 111 is kept as it is and the target is deleted without asking the device.
				// Any other error is diagnosed, and the diagnosis advances the state.
				if (item.getStatus() == WearableConstants.BTS_FILE_STATUS_ERROR_VERIFY_ERROR)
				{
					// keep the error
					_db.updateTask(_db.getWritableDatabase(), item);
					
					// notify
					transferErrorNotification(item);
					
					// delete the file
					deleteItemTarget(item);
				}
				else
				{
					// find out why the transfer failed
					checkWhyTransferFailed(item);
					return;
				}
			}

			
			// are we cancelled? some cancels need a real cancel, others are a pause to save the state before cancelling the task
			if (wasCancelled)
			{
    			// find the item in question in case it was removed from the db
    			BackgroundTransferItem found = _db.findItem(item.getKey());
    			if (found != null)
    			{
    				// was the item just cancelled or paused?
    				if (!found.isPausingVerify())
    				{
    					// cancelling, so clean up!
    					cancelTransferNotification(found);
    					
    					// remove this item from the db
    					_db.deleteTask(_db.getWritableDatabase(), found);
    				}
    				else if (task != null)
					{
    					// pausing
    					found.makePauseCompletedVerify();
    					found.setCopiedSize(((BackgroundVerifyTask)task).getTransferredSize());
    					_db.updateTask(_db.getWritableDatabase(), found);
    					
    					// notification to let the user know
    					transferPausedNotification(found);
					}
    			}
			}
		}
		
		// trigger
        _serviceState = BackgroundServiceState.BSS_Idle;
		advanceState();
	}
	
	// we are currently verifying a file
	@Override
	public void verifyProgress(BackgroundTransferItem item, long bytes)
	{
		// update the notification progress, or create the notification
		Notification.Builder builder = getNotificationBuilderForItem(item);
		if (builder != null)
		{
			NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
			
			float percent = (float)bytes / (float)item.getSize();
			int progressValue = (int)((double)percent * 100);
			
			String progress = String.format(localizedString(LocalizedStrings.LS_Backup_VerifyState), WearableSDK.formatSize(bytes), WearableSDK.formatSize(item.getSize()));
			builder.setContentText(progress);

			builder.setProgress(100, progressValue, false);
			
			// show the updated notification
			notify.notify(getShortKeyForNotifications(item), builder.build());
		}
		else
		{
			createTransferNotification(item);
		}
		
		broadcastProgressChanged(item, bytes);
	}
	
	// upload of file succeeded
	@Override
	public void uploadSuccess(BackgroundTransferItem item)
	{
		// we are done with the transfer for one particular item
		synchronized (this)
		{
			// get the task we really finished
			AsyncTask<?, ?, ?> task = findTaskForItem(item);
			if (task != null)
				_uploadTasks.remove(task);
			
			// should we verify?
			if (item.shouldVerify())
			{
				// With verify on, completion is deferred. The verify task's callback finishes the
				// item, so this method returns without advancing the queue.
				item.makeVerify();
				_db.updateTask(_db.getWritableDatabase(), item);
				
				// notify something is happening
				transferVerifyingNotification(item);
				broadcastStateChanged();
				
				// continue validating, setup a new verify task
				verifyItem(item, false);
				return;
			}
		}
		
		// continue
		transferCompleteNotification(item);
		broadcastStateChanged();

		synchronized (this)
		{
			// final update
			item.makeCompleted();
			_db.updateTask(_db.getWritableDatabase(), item);
		}
		
		if (item.shouldDeleteSource())
			deleteItemSource(item);
		
		// trigger
		broadcastTransferComplete(item, null);

		_serviceState = BackgroundServiceState.BSS_Idle;
		advanceState();
	}
	
	// upload of file failed
	@Override
	public void uploadFailed(BackgroundTransferItem item, boolean wasCancelled)
	{
		synchronized (this)
		{
			// get the task we really finished, it is interesting because it has the size of what was trasnfered
			AsyncTask<?, ?, ?> task = findTaskForItem(item);
			if (task != null)
				_uploadTasks.remove(task);
			
			// are we in an error?
			if (item.isError())
			{
				// find out why the transfer failed
				checkWhyTransferFailed(item);
				return;
			}
			
			// are we cancelled? some cancels need a real cancel, others are a pause to save the state before cancelling the task
			if (wasCancelled)
			{
				// find the item in question in case it was removed from the db
				BackgroundTransferItem found = _db.findItem(item.getKey());
				if (found != null)
				{
					// was the item just cancelled or paused?
					if (!found.isPausingTransfer())
					{
						// cancelling, so clean up!
    					cancelTransferNotification(found);
    					
    					// we need to delete the item from the remote target
    					deleteItemTarget(found);
    					
    					// delete the item from the db
    					_db.deleteTask(_db.getWritableDatabase(), found);
					}
					else if (task != null)
					{
						// pausing
						found.makePauseCompletedTransfer();
						found.setCopiedSize(((BackgroundUploadTask)task).getTransferredSize());
						_db.updateTask(_db.getWritableDatabase(), found);
						
						// notification to let the user know
						transferPausedNotification(found);
					}
				}
			}
		}
		
		// trigger
        _serviceState = BackgroundServiceState.BSS_Idle;
		advanceState();
	}
	
	// we are currently uploading a file
	@Override
	public void uploadProgress(final BackgroundTransferItem item, final long bytes)
	{
		// ensure that this runs on the main thread!!
		
		new Handler(getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// update the notification progress, or create the notification
				Notification.Builder builder = getNotificationBuilderForItem(item);
				if (builder != null)
				{
					NotificationManager notify = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
					
					float percent = (float)bytes / (float)item.getSize();
					int progressValue = (int)((double)percent * 100);
					
					String progress = String.format(localizedString(LocalizedStrings.LS_Backup_ProgressState), WearableSDK.formatSize(bytes), WearableSDK.formatSize(item.getSize()));
					builder.setContentText(progress);

					builder.setProgress(100, progressValue, false);
					
					// show the updated notification
					notify.notify(getShortKeyForNotifications(item), builder.build());
				}
				else
				{
					createTransferNotification(item);
				}
			}
		});
	
		
		// Sent right away on the calling thread, while the notification update above is posted to
		// the main looper and runs later.
		broadcastProgressChanged(item, bytes);
	}
	
	// we completed the prop find on this item
	@Override
	public void propFindSuccess(BackgroundTransferItem item, FileEntry entry)
	{
		// we are done with the transfer for one particular item
		synchronized (this)
		{
			// final update
			item.makeCompleted();
			// The item is marked completed here even though verifySuccess already did so, so this
			// path also finishes an item on its own.
			_db.updateTask(_db.getWritableDatabase(), item);
		}
		
		// continue
		if (item.shouldDeleteSource())
			deleteItemSource(item);
		
		// trigger
		broadcastTransferComplete(item, entry);

		_serviceState = BackgroundServiceState.BSS_Idle;
		advanceState();
	}
	
	// we failed the prop find on this item
	@Override
	public void propFindFailed(BackgroundTransferItem item)
	{
		Log.e("Wearable", "-->PROPFIND FAILED FOR:" + item.getDest());
        _serviceState = BackgroundServiceState.BSS_Idle;
		advanceState();
	}

	/**
	 * Asks the device again through a settings task to find the error status for a failed
	 * transfer. Either outcome shows the error notification, returns queued items for the same
	 * serial to init so they are re-checked, adds the resume flag to the item, and sets Idle
	 * before advancing.
	 */
	private void checkWhyTransferFailed(final BackgroundTransferItem item)
	{
		BackgroundSettingsTask task = new BackgroundSettingsTask(new IBackgroundSettingsTaskHandler()
		{
			@Override
			public void settingsSuccess(BackgroundTransferItem item, ISettingsManager settings)
			{
				// we reached the device, so we need to see why the transfer failed
				synchronized (BackgroundTransferService.this)
				{
					if (settings.getNumberOfCards() == 0)
					{
						item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NO_CARD);
						_db.updateTask(_db.getWritableDatabase(), item);
					}
					else
					{
    					// get the card info
    					CardInfo card = settings.getCard(0);
    					if (card == null)
    					{
    						item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NO_CARD);
    						_db.updateTask(_db.getWritableDatabase(), item);
    					}
    					else
    					{
        					// are we on the same card?
        					if (!item.getCardSerial().equals(card.getSerial()))
        					{
        						item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_WRONG_CARD);
        						_db.updateTask(_db.getWritableDatabase(), item);
        					}
        					else
        					{
            					// is this card good to go?
            					if (card.getStatus() != CardStatus.CS_Mounted)
            					{
            						item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NOT_MOUNTED);
    								_db.updateTask(_db.getWritableDatabase(), item);
            					}
            					else
            					{
            						// upload or download
            						if (item.isCopyToDevice())
            						{
                						// are we writing to a read only card?
                    					if (card.hasReadOnlyFlag() &&
                    						card.isReadOnly())
            							{
            								item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_READ_ONLY);
            	    						_db.updateTask(_db.getWritableDatabase(), item);
            							}
                    					else
                    					{
            	    						// can we fit this on the device at all?
                    						if (!isSizeOkayForCard(card, item.getSize()))
                    						{
            									item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_FILE_TOO_BIG);
            		    						_db.updateTask(_db.getWritableDatabase(), item);
                								
            	    							// delete the partial target
                								deleteItemTarget(item);
                    						}
                    						else
                    						{
                        						// do we have enough space for this item?
                        						long free = card.getFree();
                        						if (free < item.getSize() - item.getCopiedSize())
                        						{
                        							item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NO_SPACE_ALRAREL);
                									_db.updateTask(_db.getWritableDatabase(), item);
                									deleteItemTarget(item);
                        						}
                        						else
                        						{
                        							deleteItemTarget(item);
                        							_db.updateTask(_db.getWritableDatabase(), item);
                        						}
                    						}
                    					}
            						}
            						else
            						{
                						// get the path to the dest
                						File file = new File(item.getDest());
                						String parentPath = file.getParent();
                						if (parentPath == null) parentPath = "/";
                						
                						long free = getAvailableSpaceInBytes(parentPath);
                						
                						// is the free space ok for this transaction?
                						if (free < item.getSize() - item.getCopiedSize())
                						{
                							item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NO_SPACE_PHONE);
                							_db.updateTask(_db.getWritableDatabase(), item);

                							deleteItemTarget(item);
                						}
            						}
            					}
        					}
    					}
					}
					
					// notify
					transferErrorNotification(item);
					
					// the queued items for the same device go back to init
					List<BackgroundTransferItem> items = _db.queuedItems();
					// Queued items on the same device go back to init, so the next pass re-runs
					// the settings and space checks for them.
					for (BackgroundTransferItem transfer : items)
					{
						if (transfer.getSerial().equals(item.getSerial()))
						{
					        transfer.makeInit();
					        _db.updateTask(_db.getWritableDatabase(), transfer);;
						}
					}

					// mark the item to resume once the app asks for it
		        	item.addResumeFlag();
					_db.updateTask(_db.getWritableDatabase(), item);
				}

				// Runs after every settings result, so the queue always moves on after diagnosing.
				_serviceState = BackgroundServiceState.BSS_Idle;
				advanceState();
			}

			@Override
			public void settingsFailed(BackgroundTransferItem item)
			{
				// the device could not be reached
				synchronized (BackgroundTransferService.this)
				{
					// keep the error and put the error status return to the caller
					_db.updateTask(_db.getWritableDatabase(), item);

					// notify
					transferErrorNotification(item);
					
					// the queued items for the same device go back to init
					List<BackgroundTransferItem> items = _db.queuedItems();
					for (BackgroundTransferItem transfer : items)
					{
						if (transfer.getSerial().equals(item.getSerial()))
						{
					        transfer.makeInit();
					        _db.updateTask(_db.getWritableDatabase(), transfer);
						}
					}
				}
				
				// mark the item to resume once the app asks for it
	        	item.addResumeFlag();
				
				// we have to wait until a device presents itself
				makeWaitingForDevice(item, true);
				
		        _serviceState = BackgroundServiceState.BSS_Idle;
				advanceState();
			}
		});
		
		task.execute(item);
	}

	
	
	
	
	
	
	
	
	
	
	
	
	
    /////////////////////////////////////////////////////////////////////////
    //  Binder Implementation
	
	// stub for the service
	private final BackgroundTransferServiceInterface.Stub _binder =
		new BackgroundTransferServiceInterface.Stub()
	{
		// CONSTANTS
		
		@Override
		public int APIVersion() throws RemoteException
		{
			return API_VERSION;
		}
		
		// FETCH HANDLING
		
		@Override
		public int beginFetch(String appCode, boolean includeCompleted) throws RemoteException
		{
			// Picks the lowest unused fetch id starting at 1 and stores a snapshot list under it.
			synchronized (BackgroundTransferService.this)
			{
    			// start with the first index
    			int id = 1;
    			
    			// iterate until we have an id we can use
    			while (_itemsToFetch.indexOfKey(id) >= 0) id += 1;
    			
    			// do the fetch for this app and pull down the items
    			ArrayList<BackgroundTransferItem> items;
    			if (includeCompleted)
    				items = _db.allItems(appCode);
    			else
    				items = _db.nonCompletedItems(appCode);
    			_itemsToFetch.put(id, items);
    			
    			// return the fetch ID
    			return id;
			}
		}

		@Override
		public BackgroundTransferItem fetch(int id) throws RemoteException
		{
			// Hands out items from the front of the snapshot. Null means the list is used up or
			// the id is unknown.
			BackgroundTransferItem result = null;
			synchronized (BackgroundTransferService.this)
			{
				// pull out the items from the ID
				ArrayList<BackgroundTransferItem> items = _itemsToFetch.get(id);
				if (items != null &&
					items.size() > 0)
					result = items.remove(0);
				
				// if this is null, we are done
				return result;
			}
		}

		@Override
		public void endFetch(int id) throws RemoteException
		{
			// Frees the snapshot. Until this is called, the id stays taken and the list stays
			// held.
			synchronized (BackgroundTransferService.this)
			{
    			// remove all the items associated with this id 
    			_itemsToFetch.delete(id);
			}
		}

		// ADDING ITEMS
		
		@Override
		public boolean beginItemTransfer() throws RemoteException
		{
			// Only one add batch can be open at a time. A second begin returns false until
			// commitItemTransfer closes the first.
			boolean result = true;
			
			synchronized (BackgroundTransferService.this)
			{
				if (_isAdding)
					result = false;
				else
					_isAdding = true;
			}
			
			return result;
		}
		
		@Override
		public boolean addItem(BackgroundTransferItem item,
							   String user, String pass,
							   String appCode, String cacheCode) throws RemoteException
		{
			// Items are rejected outside a begin/commit batch. Auth data is stored only when both
			// the user and the password are given.
			boolean result = true;
			
			if (!_isAdding)
				result = false;
			else
			{
				// create the auth if we need to
				AuthData data = null;
				if (user != null &&
					pass != null) 
					data = new AuthData(item.getSerial(), user, pass);

				synchronized (BackgroundTransferService.this)
				{
					// set the added date on the item
					Date addTime = new Date();
					item.setAddedDate(addTime);
					
					// set the app copy the code, so we can copy it back later
					item.setAppCodes(appCode, cacheCode);
					
					// add the item to the db
					result = _db.addTask(_db.getWritableDatabase(), item, data);
				}
			}
			
			return result;
		}

		@Override
		public boolean commitItemTransfer() throws RemoteException
		{
			boolean result = false;
			
			// Queue processing is deferred until the batch is committed, so a partial batch is
			// never started.
			if (_isAdding)
			{
    			// start it up!
        		_isAdding = false;

        		advanceState();
        		
        		result = true;
			}
			
			return result;
		}

		// CHANGING ITEM MANAGEMENT
		
		@Override
		public boolean cancel(long itemKey) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
    			// get the item to cancel
    			BackgroundTransferItem item = _db.findItem(itemKey);
    			if (item == null)
    				return false;
    			
    			// do we really need to do anything?
    			if (!item.isCompleted() &&
    				!item.isCompletedHidden())
    			{
    				if (item.isInProgress())
    				{
    					// The row is deleted right after the cancel, so the task's failure
    					// callback finds no item and skips its own cleanup.
    					boolean cancelled = cancelInProgressTask(item);
    					_db.deleteTask(_db.getWritableDatabase(), item);
    					advanceState();
    					return cancelled;
    				}
    				else
    				{
        				// remove the item from the db
        				_db.deleteTask(_db.getWritableDatabase(), item);
    				}
    			}
    			else
    				return false;
			}

			advanceState();
			
			return true;
		}
		
		@Override
		public void cancelAll(String appCode) throws RemoteException
		{
			// find all the tasks in progress
			synchronized (BackgroundTransferService.this)
			{
				// see if we are working on anything
				ArrayList<BackgroundTransferItem> items = _db.inProgressItems();
				for (BackgroundTransferItem transfer : items)
					cancelInProgressTask(transfer);
				
    			// get the nonCompletedItems items and remove all of them since we are canceling!
				items = _db.nonCompletedItems(appCode);
    			SQLiteDatabase db = _db.getWritableDatabase();
    			db.beginTransaction();
    			
                for (BackgroundTransferItem transfer : items)
                	_db.deleteTask(db, transfer);
                
    			db.setTransactionSuccessful();
    			db.endTransaction();
    			
	            // clean up the notifications
	            cancelAllTransferNotifications();
			}
			
			advanceState();
		}
		
		@Override
		public int hasError(String appCode) throws RemoteException
		{
			// Returns the status of the first error item for the app, or -1 when there is none.
			int result = -1;
			
			synchronized (BackgroundTransferService.this)
			{
				ArrayList<BackgroundTransferItem> items = _db.errorItems(appCode);
				if (items != null &&
					items.size() > 0)
				{
					try
					{
						BackgroundTransferItem item = items.get(0);
						result = item.getStatus();
					}
					catch (Exception e)
					{
					}
				}
				
				return result;
			}
		}

		@Override
		public int completedItems(String appCode) throws RemoteException
		{
			int result = 0;

			synchronized (BackgroundTransferService.this)
			{
				ArrayList<BackgroundTransferItem> items = _db.completedItems(appCode, false);
				if (items != null)
					result = items.size();
				
				return result;
			}
		}
		
		@Override
		public int totalItems(String appCode) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
				ArrayList<BackgroundTransferItem> items = _db.allItems(appCode);
				int result = (items != null ? items.size() : 0);
				
				return result;
			}
		}
		
		@Override
		public boolean retry(long itemKey) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
    			BackgroundTransferItem item = _db.findItem(itemKey);
    			if (item == null)
    				return false;
    			
    			// do we really need to do anything?
    			if (!item.isError() &&
    				!item.isWaitingForDevice())
    				return false;
    	        
    	        // manually set it back
    	        item.makeInit();
    	        _db.updateTask(_db.getWritableDatabase(), item);;
			}
			
            advanceState();
            
            return true;
		}
		
		@Override
		public void retryAll(String appCode) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
    			ArrayList<BackgroundTransferItem> items = _db.errorItems(appCode);
    			SQLiteDatabase db = _db.getWritableDatabase();
    			db.beginTransaction();
                for (BackgroundTransferItem transfer : items)
                {
	    	        // manually set it back
	    	        transfer.makeInit();
                    _db.updateTask(db, transfer);
                }
    			db.setTransactionSuccessful();
    			db.endTransaction();
    			
    			// noDeviceItems takes no app code, so waiting-for-device items of every app go
    			// back to init here.
    			items = _db.noDeviceItems();
    			db = _db.getWritableDatabase();
    			db.beginTransaction();
				for (BackgroundTransferItem transfer : items)
                {
	    	        // manually set it back
	    	        transfer.makeInit();
                    _db.updateTask(db, transfer);
                }
    			db.setTransactionSuccessful();
    			db.endTransaction();
			}
			
			advanceState();
		}

		// this is called by the client code whenever one device with a serial shows up
		@Override
		public void foundDevice(String serial, String host, int port) throws RemoteException
		{
			boolean somethingChanged = false;
			synchronized (BackgroundTransferService.this)
			{
				// get the noDeviceItems items and update all of them!
				ArrayList<BackgroundTransferItem> items = _db.noDeviceItems();
				// With no waiting items there is nothing to update and no state change.
				if (items.size() == 0) 
	    			return;
				
    			SQLiteDatabase db = _db.getWritableDatabase();
    			db.beginTransaction();
				for (BackgroundTransferItem task : items)
				{
					// is this serial number the same?
					if (task.getSerial().equals(serial))
					{
						task.foundDevice(host, port);
						_db.updateTask(db, task);
						somethingChanged = true;
					}
				}
				
    			db.setTransactionSuccessful();
    			db.endTransaction();
			}
			
			// something changed, see if we can run any bits
			if (somethingChanged)
				advanceState();
		}
		
		@Override
		public boolean pause(long itemKey) throws RemoteException
		{
			BackgroundTransferItem item;
			synchronized (BackgroundTransferService.this)
			{
    			item = _db.findItem(itemKey);
    			if (item == null)
    				return false;
    			
    			// do we really need to do anything?
    			if (item.isError())
    				return false;
    			
    			// check if we can pause the upload, otherwise it is a no op
    			if (item.isCopyToDevice() && !item.supportsPutResume())
    				return false;
    			
    			// The task is looked up only for in-progress or verifying items, since only those
    			// have a running AsyncTask in the lists.
    			AsyncTask<?, ?, ?> task = null;
                if (item.isInProgress() ||
                	item.isVerify())
                	task = findTaskForItem(item);

                // A verifying item becomes pausing-verify and an in-progress item becomes
                // pausing-transfer. Any other item, such as a queued one, goes straight to
                // pause-completed-transfer, because no task will call back to finish the pause.
                if (item.isVerify())
                	item.makePausingVerify();
                else if (item.isInProgress())
                	item.makePausingTransfer();
                else
                	item.makePauseCompletedTransfer();
                // The pausing state is written before the task is cancelled. The cancel callback
                // re-reads the item from the database and checks isPausingTransfer or
                // isPausingVerify, so cancelling first would make it treat the pause as a cancel:
                // it would delete the target and drop the task.
                _db.updateTask(_db.getWritableDatabase(), item);

                if (task != null)
                	task.cancel(true);
			}
			
			// pause!
			transferPausingNotification(item);
			
            advanceState();
            
            return true;
		}
		
		@Override
		public void pauseAll(String appCode) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
    			ArrayList<BackgroundTransferItem> items = _db.nonCompletedItems(appCode);
    			SQLiteDatabase db = _db.getWritableDatabase();
    			db.beginTransaction();
                for (BackgroundTransferItem transfer : items)
                {
        			// do we really need to do anything?
        			if (transfer.isError())
        				continue;
        			
        			// check if we can pause the upload, otherwise it is a no op
        			if (transfer.isCopyToDevice() && !transfer.supportsPutResume())
        				continue;

        			AsyncTask<?, ?, ?> task = null;
                    if (transfer.isInProgress() ||
                    	transfer.isVerify())
                    	task = findTaskForItem(transfer);
                    
                    if (transfer.isVerify())
                    	transfer.makePausingVerify();
                    else if (transfer.isInProgress())
                    	transfer.makePausingTransfer();
                    else
                    	transfer.makePauseCompletedTransfer();
                    _db.updateTask(db, transfer);

                    if (task != null)
                    	task.cancel(true);
                    
                    transferPausingNotification(transfer);
                }
                
    			db.setTransactionSuccessful();
    			db.endTransaction();
			}
			
			advanceState();
		}

		@Override
		public boolean resume(long itemKey) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
    			BackgroundTransferItem item = _db.findItem(itemKey);
    			if (item == null)
    				return false;
    			
    			// do we really need to do anything?
    			if (item.isPauseCompletedTransfer() ||
    				item.isError())
    			{
	    	        // manually set it back
	    	        item.addResumeFlag();
	    	        item.makeInit();
	    	        _db.updateTask(_db.getWritableDatabase(), item);
    			}
    			else if (item.isPauseCompletedVerify())
    			{
    				// if we are paused at verify, then we don't want to re-copy the data again, just verify it again!
    				
    				// make sure we are defiantly on the verify step of things
    				item.makeVerify();
    				// A paused verify skips the copy and restarts verification from the copied
    				// size.
    				_db.updateTask(_db.getWritableDatabase(), item);

    				transferVerifyingNotification(item);
    				verifyItem(item, true);					
    			}
    			else
    				return false;
			}
			
			advanceState();
			return true;
		}
		
		// resume the paused transfers, the errored items and the paused verifies
		@Override
		public void resumeAll(String appCode) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
	    		// get all the paused transfer items
    			ArrayList<BackgroundTransferItem> items = _db.pausedTransferItems();
    			// pausedTransferItems takes no app code, so paused transfers of every app are
    			// resumed.
    			SQLiteDatabase db = _db.getWritableDatabase();
    			db.beginTransaction();
				for (BackgroundTransferItem transfer : items)
                {
					transfer.addResumeFlag();
	    	        // manually set it back
	    	        transfer.makeInit();
                    _db.updateTask(db, transfer);
                }
    			db.setTransactionSuccessful();
    			db.endTransaction();
    			
				// get the errored items
				items = _db.errorItems(appCode);
    			db = _db.getWritableDatabase();
    			db.beginTransaction();
				for (BackgroundTransferItem transfer : items)
                {
					transfer.addResumeFlag();
	    	        // manually set it back
	    	        transfer.makeInit();
                    _db.updateTask(db, transfer);
                }
    			db.setTransactionSuccessful();
    			db.endTransaction();
				
				// get the paused verify items
				items = _db.pausedVerifyItems(appCode);
    			db = _db.getWritableDatabase();
    			db.beginTransaction();
				for (BackgroundTransferItem transfer : items)
                {
					// make sure we are defiantly on the verify step of things
					transfer.makeVerify();
					_db.updateTask(db, transfer);
					
					transferVerifyingNotification(transfer);
					verifyItem(transfer, true);
                }
    			db.setTransactionSuccessful();
    			db.endTransaction();
			}
			
            advanceState();
		}
		
		@Override
		public boolean hide(long itemKey) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
    			BackgroundTransferItem item = _db.findItem(itemKey);
    			if (item == null)
    				return false;
    			
    			// do we really need to do anything?
    			if (item.isCompleted() ||
    				item.isSkipped())
    			{
	    	        // hide it
	    	        item.makeCompletedHidden();
	    	        _db.updateTask(_db.getWritableDatabase(), item);
    			}
    			else
    				return false;
			}
			
            advanceState();
            
            return true;
		}
		
		@Override
		public void hideAll(String appCode) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
    			ArrayList<BackgroundTransferItem> items = _db.completedItems(appCode, false);
    			SQLiteDatabase db = _db.getWritableDatabase();
    			db.beginTransaction();
                for (BackgroundTransferItem transfer : items)
                {
	    	        // hide it
	    	        transfer.makeCompletedHidden();
                    _db.updateTask(db, transfer);
                }
    			db.setTransactionSuccessful();
    			db.endTransaction();

    			// Unlike hide, which hides a skipped item, skipped items are deleted here.
    			items = _db.skippedItems(appCode);
    			db = _db.getWritableDatabase();
    			db.beginTransaction();
                for (BackgroundTransferItem transfer : items)
                {
        			// delete the item
                    _db.deleteTask(db, transfer);
                }
    			db.setTransactionSuccessful();
    			db.endTransaction();
			}
			
			advanceState();
		}

		@Override
		public boolean remove(long itemKey) throws RemoteException
		{
			boolean result = true;
			
			synchronized (BackgroundTransferService.this)
			{
    			BackgroundTransferItem item = _db.findItem(itemKey);
    			if (item == null)
    				return false;
    			
    			// do we really need to do anything?
    			if (item.isInProgress())
    			{
    				// An in-progress item is cancelled and deleted, and its result is returned
    				// directly.
    				result = cancelInProgressTask(item);
    				_db.deleteTask(_db.getWritableDatabase(), item);
    				advanceState();
    				return result;
    			}
    			else
    			{
    				// delete the item
    				_db.deleteTask(_db.getWritableDatabase(), item);
    			}
			}
			
            advanceState();
            
            return true;
		}
		
		@Override
		public void removeAll(String appCode) throws RemoteException
		{
			synchronized (BackgroundTransferService.this)
			{
    			ArrayList<BackgroundTransferItem> items = _db.allItems(appCode);
    			SQLiteDatabase db = _db.getWritableDatabase();
    			db.beginTransaction();
                for (BackgroundTransferItem transfer : items)
                {
        			// do we really need to do anything?
        			if (transfer.isInProgress())
        				cancelInProgressTask(transfer);
        			
	    	        // delete the item
                    _db.deleteTask(db, transfer);
                }
    			db.setTransactionSuccessful();
    			db.endTransaction();

    			cancelAllTransferNotifications();
			}
			
			advanceState();
		}
		
		// this is called by the app for every image it sees come back, so we add the bits to the notification thumbnail
		@Override
		public void notificationThumbnail(long itemKey, Bitmap image) throws RemoteException
		{
			// add the image to the item notification
			addImageToNotification(itemKey, image);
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
