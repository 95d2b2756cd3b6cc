/*
 * Client-side bridge to the background transfer service: it binds to the service over AIDL,
 * forwards queue and control requests tagged with this proxy's app code, and turns the service's
 * state broadcasts into handler callbacks. The constructor does its setup in order: on API 21+ it
 * routes the process over Wi-Fi, then registers the broadcast receiver, marks binding in progress
 * and starts the bind, which completes later in onServiceConnected. Service-facing methods go
 * through getBackgroundTransferService, which rebinds when needed and may return null, so those
 * methods fall back to false or -1. Bulk operations and item fetches run on their own threads and
 * report through handler callbacks. The handler list is shared between the receiver and callers
 * and is locked on every access; disconnect undoes the receiver, network callback and binding.
 */
package com.lorberia.sdk.impl;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageUtils;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.VideoMetadataTag;
import com.lorberia.sdk.data.background.BackgroundTransferItem;
import com.lorberia.sdk.data.background.IBackgroundTransferItemHandler;
import com.lorberia.sdk.data.background.IBackgroundTransferNotificationHandler;
import com.lorberia.sdk.services.BackgroundTransferService;
import com.lorberia.sdk.services.aidl.BackgroundTransferServiceInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Proxy object that can make calls to the Background
 * Transfer service.
 * @hide
 */
public class BackgroundTransferProxy {
	
	/**
	 * Written on the binder callback in onServiceConnected and cleared in onServiceDisconnected;
	 * volatile so the worker threads started by getItemRequest and the *All methods read the
	 * latest value. It stays null until a bind completes, which is why every caller null-checks
	 * what getBackgroundTransferService returns.
	 */
	private volatile BackgroundTransferServiceInterface
	    _serviceInterface = null;
	/**
	 * Replaced by each bindService call after the previous connection is unbound; disconnect
	 * unbinds whichever one is current.
	 */
	private ServiceConnection _serviceConnection = null;
	/**
	 * True from the constructor until onServiceConnected runs, bindService reports failure, or
	 * waitForServiceConnection gives up; volatile because the waiting thread polls it while the
	 * main thread clears it.
	 */
	private volatile boolean  _isBinding         = false;
	
	/**
	 * Created and registered with the application context in registerTransferBroadcast; disconnect
	 * unregisters it.
	 */
	private BroadcastReceiver         _transferReciever = null;
	/**
	 * Read by the receiver on the main thread and changed by addHandler and removeHandler from any
	 * thread, so every access locks on the list itself; that keeps a callback loop from running
	 * while the list is being changed.
	 */
	private List<IBackgroundTransferNotificationHandler>
	                                  _handlers = new ArrayList<IBackgroundTransferNotificationHandler>();
	/**
	 * Sent with every queued item and every per-app query, and compared with an image item's app
	 * code so this proxy only answers thumbnail requests for its own transfers.
	 */
	private String                    _appCode  = null;
	/**
	 * Only read when an IMAGE_ITEM broadcast arrives; while false such broadcasts are ignored.
	 */
	private boolean                   _supportImages = false;
	/**
	 * Parses EXIF DateTime values of the form "yyyy:MM:dd HH:mm:ss" in queueCopyToDevice;
	 * Locale.US keeps the digits ASCII whatever the device locale is.
	 */
	private SimpleDateFormat          _formatter     = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
	/**
	 * Turns a capture date into a file name with dashes and an underscore in place of colons and
	 * spaces, so a time of 14:22:05 appears as 14-22-05 in the name.
	 */
	private SimpleDateFormat          _fileFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
	/**
	 * Kept so disconnect can unregister it; null on API levels below 21 and after disconnect.
	 */
	private ConnectivityManager.NetworkCallback _networkCallback = null;
	
	/**
	 * Constructor
	 * @param appCode The app code to use. Only
	 * results of actions with this app code
	 * will be shown.
	 * @param supportImages Should we support
	 * images in the notification items or
	 * not?
	 */
	public BackgroundTransferProxy(String appCode, boolean supportImages) {
		
		// Stored before the receiver is registered, because image broadcasts are filtered against
		// this code.
		_appCode = appCode;
		
		// NetworkRequest and NetworkCallback exist only from API 21, so older devices skip the
		// Wi-Fi binding entirely.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// Bind the process to a wifi network
			// as soon as one becomes available.
			final ConnectivityManager connectionManager = (ConnectivityManager)this.getAppObject().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkRequest.Builder builder = new NetworkRequest.Builder();
	        // Only networks with the Wi-Fi transport match, so onAvailable is called for Wi-Fi
	        // networks alone.
	        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
	        _networkCallback = new ConnectivityManager.NetworkCallback() {
	            @Override
	            public void onAvailable(Network network) {
	                // Logged at error level, so it shows up in filtered logs.
	                Log.e("WearableSDK", "BackgroundTransferProxy::onCreate::onAvailable() - NETWORK FOUND: " + network);
	                // API 23 added the instance method bindProcessToNetwork; API 21 and 22 use the
	                // static setProcessDefaultNetwork. Either way, new sockets opened by this
	                // process go over the given network, and when several become available the
	                // last onAvailable call decides.
	                if (android.os.Build.VERSION.SDK_INT >= 23) {
	                    connectionManager.bindProcessToNetwork(network);
	                } else if (android.os.Build.VERSION.SDK_INT >= 21) {
	                    ConnectivityManager.setProcessDefaultNetwork(network);
	                }
	            }
	        };
	        // The callback stays registered until disconnect unregisters it, so every later Wi-Fi
	        // network that appears rebinds the process.
	        connectionManager.registerNetworkCallback(builder.build(), _networkCallback);
		}
		
		// Create the listener.
		registerTransferBroadcast();
        
		// Connect with the service
        _isBinding = true;
        // Set only after the receiver is registered, so an image broadcast that arrives before
        // this line sees the default false.
        _supportImages = supportImages;
        
        // Bind.
		bindService();
        
	}
	
	private static SharedPreferences getSharedPreferences() {
		
		// All persisted settings read here come from the SDK application's private "ConnectPrefs"
		// file.
		return WearableSDK.getInstance().getApplication().getSharedPreferences("ConnectPrefs", Context.MODE_PRIVATE);
		
	}
	
	private static File getDownloadsDirectory() {
		
		// Gives null when no folder has been stored or reading fails; the exception is swallowed,
		// so the CopyFrom branch of the receiver then just skips its list refresh.
		String strDownloads = null;
		
		try {
			strDownloads = getSharedPreferences().getString("DownloadsFolder", null);
		} catch (Exception ex) {}
		
		return (strDownloads != null ? new File(strDownloads) : null);
		
	}
	
	/**
	 * Set whether or not to support
	 * image thumbnails in notifications
	 * or not.
	 * @param supportImages Should we support images
	 * or not?
	 */
	public void setSupportImages(boolean supportImages) {
		// Read on the main thread by the receiver the next time an IMAGE_ITEM broadcast arrives.
		_supportImages = supportImages;
	}
	
	/**
	 * Waits for the service connection
	 * to happen. This is a blocking
	 * operation and should only be called
	 * on non-UI threads!
	 */
	public void waitForServiceConnection() {
		
		// Polls every 100 ms and stops after 100 polls, so the wait lasts about 10 seconds at
		// most; an interrupt ends it early. When it stops this way it clears _isBinding itself, so
		// isBinding reports false even though the bind may still complete later.
		int count = 0;
		
		while (_isBinding) {
			count++;
			
			try {
				Log.i("WearableBTS", "BackgroundTransferProxy::waitForServiceConnection() - Waiting for background transfer service to bind...");
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				_isBinding = false;
			}
			
			if (count >= 100) {
				// We will wait here at most 10 seconds.
				_isBinding = false;
				break;
			} else {
				continue;
			}
			
		}
		
	}
	
	/**
	 * Disconnects the listener objects
	 * for when we are no longer interested
	 * in being told information.
	 */
	public void disconnect() {
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
		// registered, so a second disconnect call stops here before the unbind below.
		WearableSDK.getInstance().getApplication().unregisterReceiver(_transferReciever);
		if (_networkCallback != null) {
			((ConnectivityManager)this.getAppObject().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(_networkCallback);
			_networkCallback = null;
		}
		
		try {
			// unbindService throws when the connection is not bound, so the error is caught and
			// logged; _serviceConnection keeps its value afterwards.
			if (_serviceConnection != null) {
				WearableSDK.getInstance().getApplication().unbindService(_serviceConnection);
			}
		} catch (RuntimeException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::disconnect() - Error unbinding background transfer service --> " + ex);
		}
		
	}
	
	/**
	 * Is the background transfer
	 * service still binding or
	 * not?
	 * @return True if the service
	 * is still in the binding process,
	 * false otherwise.
	 */
	public boolean isBinding() {
		return _isBinding;
	}
	
	/**
	 * Splits on "/" and rejoins every component but the last, each followed by "/". For example
	 * "/DCIM/100/IMG.JPG" gives "", "DCIM", "100", "IMG.JPG", and the result is "/DCIM/100/". A
	 * path with no "/" gives "". String.split drops trailing empty strings, so "/a/b/" becomes
	 * "/a/". The result always ends in "/" unless it is empty, which the receiver relies on when
	 * comparing folders.
	 */
	private String removeFileName(String path) {
		
		String   fileComps[] = path.split("/");
		String   result      = "";
		
		for (int x = 0; x < (fileComps.length - 1); x++) {
			result = result + fileComps[x];
			result = result + "/";
		}
		
		return result;
		
	}
	
	private Bitmap imageForItem(BackgroundTransferItem item) {
		
		Bitmap result;
		
		try {
			
			// The cache code is built by the queue methods as "<cache path>****<last-modified
			// millis>****<MAC or __LOCAL__>"; exactly three parts are required, and parts[1] is
			// the modification time used as the thumbnail key's query.
			String[] parts = item.getCacheCode().split(Pattern.quote("****"));
			if (parts.length != 3) { result = null; }
			else {
				
				// Same 192x192 size suffix used by makeThumbnail, queueCopyToDevice and the
				// thumbnail move in the receiver, so all of them address the same cache entry.
				String cacheUrlSize = "&H=192&W=192";
				// For a copy from the device the key starts from the device source path. Otherwise
				// the first six characters of the old destination are dropped, which turns a
				// "/files/DCIM/x" destination, as queueCopyToDevice builds it, into "/DCIM/x", the
				// form queueCopyToDevice used for the cache key.
				String cacheUrl     = (item.isCopyFromDevice() ? 
									   item.getSource() :
									   item.getOldDest().substring(6));
				
				cacheUrl += "?q=" + parts[1];
				
				result = null;
				// The full key looks like "/DCIM/x?q=1000&H=192&W=192"; the second argument
				// selects which cache side is looked up, based on the copy direction.
				if (WearableSDK.getInstance().getImageCache().hasImage(cacheUrl + cacheUrlSize, item.isCopyToDevice()))
				{
					result = WearableSDK.getInstance().getImageCache().getImage(cacheUrl + cacheUrlSize, item.isCopyToDevice());
				}
				
			}
			
		} catch (Exception ex) {
			// Any failure, including a malformed cache code, gives null, and the caller then sends
			// nothing to the service.
			result = null;
		} catch (Error er) {
			// Errors such as OutOfMemoryError while loading the bitmap are caught too, so a
			// thumbnail failure never ends the broadcast callback.
			result = null;
		}
		
		return result;
		
	}
	
	private void registerTransferBroadcast() {
		
		// The filter accepts a single action. The extras then pick the branch, checked in this
		// order: IMAGE_ITEM, STATE, DIRECTION (a finished copy), PROGRESS, and anything else
		// counts as a generic items update.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorberia.sdk.servics.BackgroundTransferService.action.STATE_CHANGED");
		_transferReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				
				// Runs on the main thread, like any receiver registered without a handler, so the
				// handler callbacks below also run there.
				if (intent.getAction().equals("com.lorberia.sdk.servics.BackgroundTransferService.action.STATE_CHANGED")) {
					
					// Let everyone know the state has changed.
					if (intent.hasExtra("com.lorberia.sdk.services.BackgroundTransferService.action.IMAGE_ITEM")) {
						
						// We have to deliver an image.
						if (_supportImages) {
							// The service asks for a thumbnail for one of its items; it is
							// answered only when images are enabled and the item belongs to this
							// app code.
							BackgroundTransferItem item = (BackgroundTransferItem)intent.getParcelableExtra("com.lorberia.sdk.services.BackgroundTransferService.action.IMAGE_ITEM");
							if (item.getAppCode().equals(_appCode)) {
								try {
									Bitmap bmp = imageForItem(item);
									if (bmp != null) {
										// Looking up the service may start a rebind; if none is
										// bound yet, the thumbnail is simply not delivered.
										BackgroundTransferServiceInterface service = getBackgroundTransferService();
										if (service != null) {
											// The bitmap goes back to the service keyed by the
											// item key.
											service.notificationThumbnail(item.getKey(), bmp);
										}
									}
								} catch (RemoteException ex) {
									Log.e("WearableBTS", "BackgroundTransferProxy::onReceive() - Remote exception talking with background transfer service: " + ex);
								} catch (Exception ex) {
									Log.e("WearableBTS", "BackgroundTransferProxy::onReceive() - Exception talking with background transfer service: " + ex);
								}
							}
						}
						
					} else if (intent.hasExtra("com.lorberia.sdk.servics.BackgroundTransferService.action.STATE")) {
						// A STATE extra only tells handlers to re-query state; nothing is read
						// from the intent.
						synchronized (_handlers) {
							for(IBackgroundTransferNotificationHandler obj : _handlers) {
								obj.stateUpdate();
							}
						}
					} else if (intent.hasExtra("com.lorberia.sdk.services.BackgroundTransferService.action.DIRECTION")) {
						
						// Obtain the status.
						FileEntry    ent  = intent.getParcelableExtra("com.lorberia.sdk.services.BackgroundTransferService.action.ENTRY");
						// A missing DIRECTION value counts as true, the copy-to-device direction.
						boolean      dir  = intent.getBooleanExtra("com.lorberia.sdk.services.BackgroundTransferService.action.DIRECTION", true);
						// The entry's previous path, used to find the thumbnail under its old key;
						// null means the path did not change.
						String       os   = intent.getStringExtra("com.lorberia.sdk.services.BackgroundTransferService.action.OLD_SRC");
						// The query value of the old thumbnail key; when present, the cached
						// thumbnail is moved to the entry's new key.
						String       ec   = intent.getStringExtra("com.lorberia.sdk.services.BackgroundTransferService.action.IMAGE_CACHE");
						
						// A completion without an entry still reaches handlers, as
						// copyToComplete(null) in the else branch.
						if (ent != null) {
							
							if (ec != null) {
								// We changed the file system on the device,
								// we need to move the thumbnail 
								// over to the new spot.
								String cacheUrlSize = "&H=192&W=192";
								// Worked example: path "/DCIM/a.jpg", modified at 1000 ms, old
								// source null and old query "900". The new key is
								// "/DCIM/a.jpg?q=1000&H=192&W=192" and the old key is
								// "/DCIM/a.jpg?q=900&H=192&W=192".
								String cacheUrl     = ent.getPath();
								
								cacheUrl += "?q=" + ent.getLastModifiedDate().getTime();
								
								String newCache = cacheUrl + cacheUrlSize;
								cacheUrl = (os != null ? os : ent.getPath());
								cacheUrl += "?q=" + ec;
								String oldCache = cacheUrl + cacheUrlSize;
								
								// Move the thumbnail.
								if (WearableSDK.getInstance().getCurrentDevice() != null) {
									// The move is skipped when no device is current.
									WearableSDK.getInstance().getImageCache().switchImage(oldCache, newCache, ent);
								}
								
							}
							
							// Create video metadata if necessary.
							if (ent.isSupportedVideo()) {
								// Generate and store video metadata.
								String contentURL  = (dir ? ent.getFullUrl(false, true) : ent.getPath());
								// For a copy to the device, the video is read remotely through the
								// URL from getFullUrl(false, true), so isLocal is false; for a
								// copy from the device, the local path is opened directly.
								VideoMetadataTag tag = getVideoMetadataTag(!dir, contentURL, ent);
								if (tag != null) {
									
									// Store it.
									WearableSDK.getInstance().getDB().setVideoMetadataIntoCache(ent, tag, 192, 192);
									
								}
							}
							
							// True means the file went to the device, so the device folder listing
							// is updated; false means it came to the phone, so the downloads
							// listing is updated.
							if (dir) {
								
								// We copied a file in the CopyTo direction.
								// We need to add the visual file entry to the current device.
								if (WearableSDK.getInstance().getCurrentDevice() != null) {
									
									// Add them to the current device.
									String dest = removeFileName(ent.getPath()); 
									
									// The entry we copied over will have a name different from what's on the device,
									// so we can't just add/remove, we have to do it by URL.
									IHardwareManager hw = WearableSDK.getInstance().getCurrentDevice().getHardwareManager();
									// Lists the folder holding the copied file, for example
									// "/DCIM/100/" for "/DCIM/100/a.jpg", and swaps the new entry
									// into that returned list.
									List<FileEntry> list = hw.doGetFileList(dest);
									FileEntry match = null;
									for(FileEntry e : list) {
										
										// Entries are matched by full URL rather than by object,
										// so a stale entry for the same file is found even though
										// it is a different instance.
										if (e.getFullUrl(false, false).equals(ent.getFullUrl(false, false))) {
											match = e;
											break;
										}
										
									}
									
									if (match != null) {
										// Only the first match is removed, then the new entry is
										// appended, so the file appears once with its new details.
										list.remove(match);
									}
									
									list.add(ent);
									
									// Inform all of our handlers.
									synchronized (_handlers) {
										for(IBackgroundTransferNotificationHandler obj : _handlers) {
											obj.copyToComplete(ent);
										}
									}
									
								}
								
							} else {
								
								// We copied a file in the CopyFrom direction.
								File downloads = getDownloadsDirectory();
								// With no downloads folder stored, nothing is refreshed and
								// CopyFrom handlers are not called.
								String localAbsPath = (downloads != null ? downloads.getAbsolutePath() : null);
								
								if (localAbsPath != null) {
									
									// removeFileName output ends in "/", so the downloads path
									// needs one too for the equality test below.
									if (!(localAbsPath.endsWith("/"))) {
										localAbsPath += "/";
									}
									
									String compare = removeFileName(ent.getPath());
									// Only files that land directly in the downloads folder, not
									// in a subfolder of it, update the local list and reach
									// copyFromComplete.
									if (localAbsPath.equals(compare)) {
										
										// We should refresh our list and add this item to our list...
										FileEntry local = new FileEntry();
										
										// Set the path and root folder.
										local.setFullUrl("__LOCAL__", localAbsPath, false, true);
										
										// Get the list of files in the top folder.
										List<FileEntry> list = WearableSDK.getInstance().getLocalFileManager().getLocalFiles(local);
										
										// The entry we copied over will have a name different from what's on the device,
										// so we can't just add/remove, we have to do it by URL.
										FileEntry match = null;
										for(FileEntry e : list) {
											
											if (e.getFullUrl(false, false).equals(ent.getFullUrl(false, false))) {
												match = e;
												break;
											}
											
										}
										
										if (match != null) {
											list.remove(match);
										}
										
										// As in the device branch, any stale entry with the same
										// URL was removed first, so the file appears once.
										list.add(ent);
										
										// Inform all of our handlers.
										synchronized (_handlers) {
											for(IBackgroundTransferNotificationHandler obj : _handlers) {
												obj.copyFromComplete(ent);
											}
										}
										
									}
									
								}
								
							}
							
						} else {
							
							// Inform all of our handlers.
							synchronized (_handlers) {
								for(IBackgroundTransferNotificationHandler obj : _handlers) {
									obj.copyToComplete(null);
								}
							}
							
						}
						
					} else if (intent.hasExtra("com.lorberia.sdk.services.BackgroundTransferService.action.PROGRESS")) {
						
						// Obtain the status.
						float  progress = intent.getFloatExtra("com.lorberia.sdk.services.BackgroundTransferService.action.PROGRESS", 0f);
						long   bytes    = intent.getLongExtra("com.lorberia.sdk.services.BackgroundTransferService.action.PROGRESS_BYTES", 0);
						long   key      = intent.getLongExtra("com.lorberia.sdk.services.BackgroundTransferService.action.KEY", -1);
						String name     = intent.getStringExtra("com.lorberia.sdk.services.BackgroundTransferService.action.NAME");
						
						// A progress broadcast without a key (default -1) or a name is dropped, so
						// handlers never see an unidentified item.
						if ((key == -1)||(name == null)) { return; }
						
						synchronized (_handlers) {
							for(IBackgroundTransferNotificationHandler obj : _handlers) {
								obj.progressUpdate(key, name, progress, bytes);
							}
						}
						
					} else {
						// An intent with none of the known extras is treated as a general change
						// in the item list.
						synchronized (_handlers) {
							for(IBackgroundTransferNotificationHandler obj : _handlers) {
								obj.itemsUpdated();
							}
						}
					}
					
				} else {
					Log.e("WearableBTS", "BackgroundTransferProxy::registerTransferBroadcast() - Background transfer service is sending information that we are not handling.");
				}
				
			}
		};
		
		// Actually do the registering of the broadcast reviever at the app level. Only a sender
		// holding the app's broadcast permission, the background transfer service, is heard.
		WearableSDK.getInstance().getApplication().registerReceiver(_transferReciever, filter,
				WearableSDK.getInstance().getApplication().getPackageName() + WearableConstants.BROADCAST_PERMISSION, null);
		
	}
	
	/**
	 * Extracts metadata for the specified video clip, if 
	 * possible, otherwise NULL is returned.
	 * @param isLocal Is the video clip in question local on the 
	 * phone or not?
	 * @param pathOrURL The full path or URL to the file.
	 * @param ent The FileEntry of the video clip.
	 * @return A VideoMetadataTag with the information, or NULL otherwise.
	 */
	@SuppressLint("NewApi")
	private VideoMetadataTag getVideoMetadataTag(boolean isLocal, String pathOrURL, FileEntry ent) {
		
		VideoMetadataTag result;
		
		// MediaMetadataRetriever is public only from API 10 (GINGERBREAD_MR1), so older devices
		// never get video metadata.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) { result = null; }
		else {
		
			MediaMetadataRetriever mediaMeta = null;
			FileInputStream fileInputStream  = null;
			try {
				
				mediaMeta = new MediaMetadataRetriever();
				// Remote videos are opened by URL; from API 14 the overload with a header map
				// (empty here) is used, and older levels use the single-argument form.
				if (!isLocal) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mediaMeta.setDataSource(pathOrURL, new HashMap<String, String>());
					} else {
						mediaMeta.setDataSource(pathOrURL);
					}
				} else {
					File orig = new File(pathOrURL);
					// A missing local file returns null at once; the finally block still runs and
					// releases the retriever.
					if (!orig.exists()) { return null; }
					
					fileInputStream = new FileInputStream(orig);			
					// Opening the file ourselves and passing its descriptor reads the local file
					// directly instead of through a path string.
					mediaMeta.setDataSource(fileInputStream.getFD());
				}
				
				long duration = 0;
				long bitrate  = 0;
				// The duration is in milliseconds and the bitrate in bits per second; either can
				// be absent, in which case it stays 0.
				String durationStr = mediaMeta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					String bitrateStr = mediaMeta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
					if (bitrateStr != null) bitrate = Long.parseLong(bitrateStr);
				}
				if (durationStr   != null) duration = Long.parseLong(durationStr);
				if (duration      != 0L   ) {
					if (bitrate  == 0L) {
						// Estimate the bitrate from the file size and duration.
						bitrate = ((ent.getContentLength()) * 8 * 1000) / (duration);
					}
				}
				
				// Both values must be nonzero; a clip with no readable duration gives null,
				// because the bitrate estimate would divide by zero.
				if ((bitrate != 0L)&&(duration != 0L)) {
					result = new VideoMetadataTag(ent.getPath(), bitrate, duration);
				} else {
					if (fileInputStream != null) { fileInputStream.close(); }
					result = null;
				}
				
			} catch (Exception e) {
				Log.e("WearableBTS", "BackgroundTransferProxy::getVideoMetadataTag() - Error extracting metadata from " + pathOrURL);
				Log.e("WearableBTS", "BackgroundTransferProxy::getVideoMetadataTag() - Exception: " + e);
				result = null;
			} finally {
				// The retriever is released and the stream closed on every path, including the
				// early return and exceptions; close errors are ignored.
				if (mediaMeta != null) { try { mediaMeta.release(); } catch (Exception ex) {} }
				if (fileInputStream != null) { try { fileInputStream.close(); } catch (Exception ex) {} }
			}
			
		}
		
		return result;
		
	}
	
	private Bitmap makeThumbnail(Bitmap source) {
		
		Bitmap result = source;
		
		// An image that is already 192x192 comes back unchanged; any other size is center-cropped
		// to 192x192.
		if ((result.getWidth() != 192)||(result.getHeight() != 192)) {
			try 
			{
				// Make it less resource intensive.
				result = ImageUtils.processAndRecycleImage(source, ThumbnailScaleType.TST_CenterCrop, 192, 192);
			}
			catch (OutOfMemoryError oef)
			{
				// On failure the original source is returned, so the caller still caches an image,
				// just not resized.
				Log.e("WearableBTS", "BackgroundTransferProxy::makeThumbnail() - Out of memory trying to down sample thumbnail from BTS service.");
			}
			catch (Exception ex)
			{
				Log.e("WearableBTS", "BackgroundTransferProxy::makeThumbnail() - Exception trying to down sample thumbnail from BTS servic: " + ex);
			}
		}
		
		return result;
		
	}
	
	private BackgroundTransferServiceInterface getBackgroundTransferService()
	{
		
		// Rebinds when nothing is bound, and again when BackgroundTransferService is missing from
		// the running-service list. Binding completes later, so the value returned right after a
		// rebind can still be null or the old interface.
		if (_serviceInterface == null) {
			bindService();
		}
		
		if (!isBackgroundTransferServiceRunning()) {
			bindService();
		}
		
		return _serviceInterface;
		
	}
	
	private void bindService() {
		
		// Any failure while binding is logged and swallowed; callers see it only as a null
		// service.
		try 
		{	
			
			// Try to unbind.
			try {
				if (_serviceConnection != null) {
					WearableSDK.getInstance().getApplication().unbindService(_serviceConnection);
				}
			} catch (RuntimeException ex) {
				Log.e("WearableBTS", "BackgroundTransferProxy::bindService() - Error unbinding background transfer service --> " + ex);
			}
			
			_serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					Log.d("WearableBTS", "BackgroundTransferProxy::bindService() - Background Transfer Service bound.");
					// asInterface wraps the binder in a proxy, or returns the local object when
					// the service runs in this process.
					_serviceInterface = BackgroundTransferServiceInterface.Stub.asInterface(service);
					
					// Query the version to make sure everything is OK.
					try {
						// The version is only logged against the expected value 1; a mismatch does
						// not stop the connection.
						int version = _serviceInterface.APIVersion();
						Log.d("WearableBTS", "BackgroundTransferProxy::bindService() - Version: " + version);
						Log.d("WearableBTS", "BackgroundTransferProxy::bindService() - Expected Version: 1");
					} catch (RemoteException ex) {
						Log.e("WearableBTS", "BackgroundTransferProxy::bindService::onServiceConnected() - Remote exception talking with background transfer service: " + ex);
					} catch (Exception ex) {
						Log.e("WearableBTS", "BackgroundTransferProxy::bindService::onServiceConnected() - Exception talking with background transfer service: " + ex);
					}
					
					// Mark the fact we aren't binding anymore.
					_isBinding = false;
				}
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					Log.d("WearableBTS", "BackgroundTransferProxy::bindService() - Background Transfer Service unbound.");
					// With the interface cleared, the next getBackgroundTransferService call
					// rebinds.
					_serviceInterface = null;
				}
			};
			
			Intent iap = null;
			// From API 21 bindService rejects implicit service intents, so the component is
			// resolved first. If none resolves, the intent is null, bindService throws, and the
			// outer catch logs it.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				// Newer versions require an explicit service intent.
				iap = getExplicitServiceIntent();
			} else {
				iap = new Intent("com.lorberia.sdk.services.BackgroundTransferService");
			}
			
			// A false return means no matching service could be bound; _isBinding is cleared so
			// waiting threads stop polling.
			if (!WearableSDK.getInstance().getApplication().bindService(iap, _serviceConnection, Context.BIND_AUTO_CREATE))
			{
				Log.e("WearableBTS", "BackgroundTransferProxy::bindService() - Error binding background transfer service");
				_isBinding = false;
			}
			
		}
		catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::bindService() - Error binding background transfer service --> " + ex);
		}
		
	}
	
	private Application getAppObject() {
		return WearableSDK.getInstance().getApplication();
	}
	
	
	/**
	 * Asks PackageManager which services answer the action and builds an explicit intent for the
	 * first match; null when no package provides one.
	 */
	private Intent getExplicitServiceIntent() {
		
		PackageManager pm = this.getAppObject().getPackageManager();
		Intent implicitIntent = new Intent("com.lorberia.sdk.services.BackgroundTransferService");
		List<ResolveInfo>resInfos=pm.queryIntentServices(implicitIntent, 0);
		
		Intent iapIntent = null;
		if ((resInfos == null)||(resInfos.size() == 0))
        {
       	    iapIntent = null;
        } else {
            // When several installed packages declare the action, the first result from
            // queryIntentServices is used.
            ResolveInfo serviceInfo = resInfos.get(0);
            String packageName = serviceInfo.serviceInfo.packageName; 
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            iapIntent = new Intent();
            iapIntent.setComponent(component);
       }
		
		return iapIntent;
		
	}

	/**
	 * Add a handler to get notifications of events
	 * from the Background Transfer service
	 * @param handler The handler to use for notifications
	 */
	public void addHandler(IBackgroundTransferNotificationHandler handler) {
		
		// Null handlers are ignored, and a handler already in the list (by equals) is not added
		// twice, so each one gets each callback once.
		if (handler != null) {
			synchronized (_handlers) {
				if (!_handlers.contains(handler)) { _handlers.add(handler); }
			}
		}
	}

	/**
	 * Removes a specified handler that has previously
	 * been added to the handler notification list.
	 * @param handler The handler to remove from the notification list.
	 */
	public void removeHandler(IBackgroundTransferNotificationHandler handler) {
		
		// Null or unknown handlers are ignored.
		if (handler != null) {
			synchronized (_handlers) {
				if (_handlers.contains(handler)) {
					_handlers.remove(handler);
				}
			}
		}
	}
	
	private boolean isBackgroundTransferServiceRunning() {
		
		// Matches by class name only. getRunningServices is deprecated and, from Android 8.0, only
		// reports the caller's own services.
		ActivityManager manager = (ActivityManager) WearableSDK.getInstance().getApplication().getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (BackgroundTransferService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    
		return false;
		
	}
	
	/**
	 * Gets the API version of the background transfer
	 * service we are connected to.
	 * @return The API version or -1 if something
	 * went wrong.
	 */
	public int getAPIVersion() {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				// Returns -1 when no service is bound yet or the call fails.
				return service.APIVersion();
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::getAPIVersion() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::getAPIVersion() - Exception talking with background trasnfer service: " + ex);
		}
		
		return -1;
		
	}

	/**
	 * Begins a series of item transfers.
	 * @return True if the service acknowledges
	 * the request, false if we could not connect
	 * or if the service is down.
	 */
	public boolean beginItemTransfer() {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				// Returns false when no service is bound yet or the call fails.
				return service.beginItemTransfer();
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::beginItemTransfer() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::beginItemTransfer() - Exception talking with background trasnfer service: " + ex);
		}
		
		return false;
		
	}

	/**
	 * Adds a copy from device request to the transfer list. 
	 * @param entry The FileEntry to use for the copy
	 * @param device The device the FileEntry belongs to.
	 * @param destPath Where the file should be copied
	 * to.
	 * @param flags The flags to use with the copy request.
	 * @return True if the service acknowledges the request,
	 * false if we could not connect or if the service is down.
	 */
	public boolean queueCopyFromDevice(FileEntry entry, Device device, String destPath, int flags) {
		
		// Fails early, without contacting the service, when the device has no settings or no first
		// card; only card 0 is used.
		ISettingsManager settings = device.getDeviceSettings();
		if (settings == null) { return false; }
		
		CardInfo cInfo = settings.getCard(0);
		if (cInfo == null) { return false; }
		
		// A port below 1, such as 0 or -1, is replaced by 80.
		int port = device.getPort(); 
		if (port < 1) { port = 80; }
		
		BackgroundTransferItem bti = BackgroundTransferItem.CreateCopyFromRequest(
			    device.getMAC(),
			    device.getName(),
			    device.getHost(),
			    port,
			    cInfo.getSerial(),
			    cInfo.getLabel(),
			    entry.getPath(),
			    entry.getContentLength(),
			    entry.getLastModifiedDate(),
			    destPath,
			    entry.getVideoDuration(),
			    flags
			);
		
		String user = null;
		String pass = null;
		// Credentials are sent only when the device's security settings say the home network may
		// need a password; the password comes from the device's SSID and MAC.
		if (settings.getSecurity().homeNetworkMayRequirePassword()) {
			user = "owner";
			pass = settings.getSecurity().homeNetworkSecurityPasswordForDevice(settings.getSSID(), settings.getMACAddress());
		}
		
		// Add it to the queue.
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				// The cache code "<cache path>****<last-modified millis>****<device MAC>" is what
				// imageForItem later splits into three parts to rebuild the thumbnail key.
				return service.addItem(bti, user, pass, _appCode, WearableSDK.getInstance().getImageCache().getCachePath().getAbsolutePath() + "****" + entry.getLastModifiedDate().getTime() + "****" + device.getMAC());
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::queueCopyFromAlraRel() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::queueCopyFromAlraRel() - Exception talking with background trasnfer service: " + ex);
		}
		
		return false;
		
	}


	/**
	 * Queues a copy from the phone to the device. It normalizes the destination folder, picks the
	 * target name (date-based when the rename flag is set, otherwise nameOverride or the entry's
	 * own name), caches an optional thumbnail under the key imageForItem will rebuild, and hands
	 * the item to the service. It returns false when settings or card 0 are missing, no service is
	 * bound, or the call fails.
	 */
	public boolean queueCopyToDevice(FileEntry entry, Device device, String destPath, String nameOverride, int flags, Bitmap image, String password) {

		ISettingsManager settings = device.getDeviceSettings();
		if (settings == null) { return false; }
		
		CardInfo cInfo = settings.getCard(0);
		if (cInfo == null) { return false; }
		
		int port = device.getPort(); 
		if (port < 1) { port = 80; }
		
		// Create the destination URL
		String dest;
		String cachePath;
		// Normalizes the folder to no leading slash and one trailing slash: "/DCIM/100" becomes
		// "DCIM/100/", "/" becomes "", and "" stays empty, so the formats below never produce
		// "//".
		if (destPath.startsWith("/")) {
			destPath = destPath.substring(1);
		}
		if ((destPath.length() < 1)||(destPath.endsWith("/"))) {
			// We good.
		} else {
			 destPath += "/";
		}
		
		// Firmware at or above the resume-capable build gets the PUT-resume flag added to whatever
		// flags the caller passed.
		if (settings.getVersionCode() >= WearableConstants.BUILD_SUPPORTS_HTTP_PUT_RESUME) {
			flags |= WearableConstants.BTS_FLAGS_SUPPORTS_PUT_RESUME;
		}
		
		// With the rename flag the file is named after the EXIF DateTime, then the file's
		// modification time, then its own name; nameOverride is ignored in this branch.
		if ((flags & WearableConstants.BTS_FLAGS_TARGET_RENAME) == WearableConstants.BTS_FLAGS_TARGET_RENAME) {
			
			// Name the file by the date it was taken.
			Date date = null;
			
			try
			{
				// The entry's full URL is treated as a local file path for reading EXIF.
				ExifInterface exif = new ExifInterface(entry.getFullUrl(false, false));
				String dateVal = exif.getAttribute(ExifInterface.TAG_DATETIME);
				if (dateVal != null) {
					// Missing, unreadable or unparsable EXIF leaves date null, so the
					// modification-time fallback runs.
					date = _formatter.parse(dateVal);
				}
			} catch (IOException ex) {
			} catch (ParseException pex) {
			} catch (Exception ex) {
			}
			
			if (date == null) {
				File thisFile = new File(entry.getFullUrl(false, false));
				// A file that does not exist leaves date null, so the entry's own name is used.
				if (thisFile.exists()) {
					date = new Date(thisFile.lastModified());
				}
			}
			
			if (date == null) {
				
				// The device path always gets the "/files/" prefix; the cache path gets just "/"
				// and the folder, which is why imageForItem drops six characters from the old
				// destination.
				dest = String.format(Locale.US, "/files/%s%s", destPath, (entry.getDisplayName() + entry.getExtension()));
				cachePath = "/" + destPath + entry.getDisplayName() + entry.getExtension();
			
			} else {
				
				// The name is the formatted date plus the entry's extension, so files taken at
				// different seconds get different names.
				String fileName = _fileFormatter.format(date) + entry.getExtension();
				dest = String.format(Locale.US, "/files/%s%s", destPath, fileName);
				cachePath = "/" + destPath + fileName;
				
			}
			
		} else {
			// Without the rename flag, a non-null nameOverride replaces the entry's display name
			// and extension.
			if (nameOverride != null) {
				dest = String.format(Locale.US, "/files/%s%s", destPath, nameOverride);
				cachePath = "/" + destPath + nameOverride;
			} else {
				dest = String.format(Locale.US, "/files/%s%s", destPath, (entry.getDisplayName() + entry.getExtension()));
				cachePath = "/" + destPath + entry.getDisplayName() + entry.getExtension();
			}
		}
		
		// Save the bitmap in our image cache.
		if (image != null)
		{
			try
			{
				// The thumbnail is reduced to 192x192 and stored under the cache path plus "?q="
				// and the entry's modification time plus the size suffix, the same key
				// imageForItem builds when the service later asks for the image.
				image = makeThumbnail(image);
				String cacheUrlSize = "&H=192&W=192";
				cachePath += "?q=" + entry.getLastModifiedDate().getTime();
				WearableSDK.getInstance().getImageCache().setImage(cachePath + cacheUrlSize, image, entry);
				entry.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop);
			}
			catch (IllegalStateException ex)
			{
				// A bitmap in an unusable state is only logged; the transfer is still queued
				// without a cached thumbnail.
				Log.d("WearableBTS", "BackgroundTransferProxy::queueCopyToAlraRel() - Illegal bitmap state: " + ex);
			}
		}
		
		// Create the transfer item.
		BackgroundTransferItem bti = BackgroundTransferItem.CreateCopyToRequest(
			    device.getMAC(),
			    device.getName(),
			    device.getAddress(),
			    port,
			    cInfo.getSerial(),
			    cInfo.getLabel(),
			    entry.getFullUrl(false, false),
			    dest,
			    0L,
			    flags
			);
		
		String user = null;
		String pass = null;
		// Unlike queueCopyFromDevice, the password comes from the caller rather than from the
		// security settings.
		if (settings.getSecurity().homeNetworkMayRequirePassword()) {
			user = "owner";
			pass = password;
		}
		
		// Add it to the queue.
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			// A null item from CreateCopyToRequest counts as failure, so false is returned.
			if ((service != null)&&(bti != null)) {
				// "__LOCAL__" takes the MAC's place in the cache code because the source file is
				// on the phone.
				return service.addItem(bti, user, pass, _appCode, WearableSDK.getInstance().getImageCache().getCachePath().getAbsolutePath() + "****" + entry.getLastModifiedDate().getTime() + "****__LOCAL__");
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::queueCopyToAlraRel() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::queueCopyToAlraRel() - Exception talking with background transfer service: " + ex);
		}
		
		return false;
		
	}

	/**
	 * Returns false when no service is bound yet or the call fails.
	 */
	public boolean commitItemTransfer() {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				return service.commitItemTransfer();
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::commitItemTransfer() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::commitItemTransfer() - Exception talking with background transfer service: " + ex);
		}
		
		return false;
		
	}

	/**
	 * Asks about this app code only; -1 means the service could not be reached, not an error
	 * count.
	 */
	public int hasError() {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				return service.hasError(_appCode);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::hasError() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::hasError() - Exception talking with background transfer service: " + ex);
		}
		
		return -1;
		
	}

	/**
	 * Counts for this app code only; -1 means the service could not be reached.
	 */
	public int completedItems() {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				return service.completedItems(_appCode);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::completedItems() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::completedItems() - Exception talking with background transfer service: " + ex);
		}
		
		return -1;
		
	}

	/**
	 * Counts for this app code only; -1 means the service could not be reached.
	 */
	public int totalItems() {

		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				return service.totalItems(_appCode);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::totalItems() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::totalItems() - Exception talking with background transfer service: " + ex);
		}
		
		return -1;
		
	}

	/**
	 * Fetches the items on a new thread and always returns true at once, so the result arrives
	 * only through the handler, called on that worker thread. Any failure hands the handler an
	 * empty list, so it is never left waiting.
	 */
	public boolean getItemRequest(final boolean includeCompleted, final IBackgroundTransferItemHandler handler) {
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				try
				{
					ArrayList<BackgroundTransferItem> items = new ArrayList<BackgroundTransferItem>();
					BackgroundTransferServiceInterface service = getBackgroundTransferService();
					if (service != null) {
						
						// Start the request.
						int fetchId = service.beginFetch(_appCode, includeCompleted);
						// -1 means the service started no fetch; the handler then gets an empty
						// list.
						if (fetchId != -1) {
							BackgroundTransferItem it = service.fetch(fetchId);
							while(it != null) {
								
								// Add the item.
								items.add(it);
								
								// Continue.
								it = service.fetch(fetchId);
							}
							service.endFetch(fetchId);
						}
						
					}

					// Tell the handler.
					handler.itemsChanged(items);
					
				} catch (RemoteException ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::getItems() - Remote exception talking with background transfer service: " + ex);
					handler.itemsChanged(new ArrayList<BackgroundTransferItem>());
				} catch (Exception ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::getItems() - Exception talking with background transfer service: " + ex);
					handler.itemsChanged(new ArrayList<BackgroundTransferItem>());
				}
				
				
			}
		});
		thread.start();
		
		return true;
		
	}

	public boolean cancel(BackgroundTransferItem item) {
		
		// A null item returns false without contacting the service.
		if (item == null) { return false; }
		return cancel(item.getKey());
		
	}
	
	public boolean cancel(long key) {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				// Returns false when no service is bound yet or the call fails.
				return service.cancel(key);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::cancel() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::cancel() - Exception talking with background transfer service: " + ex);
		}
		
		return false;
		
	}
	
	/**
	 * Cancels this app's items on a new thread and returns at once; operationCompleted runs in the
	 * finally block on that thread, even after a failure, and a null handler is allowed.
	 */
	public void cancelAll(final IBackgroundTransferOperationCompleteHandler handler) {
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					Log.d("WearableBTS", "BackgroundTransferProxy::cancelAll() - Cancelling all transfer items");
					BackgroundTransferServiceInterface service = getBackgroundTransferService();
					if (service != null) {
						service.cancelAll(_appCode);
					}
				} catch (RemoteException ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::cancelAll() - Remote exception talking with background transfer service: " + ex);
				} catch (Exception ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::cancelAll() - Exception talking with background transfer service: " + ex);
				} finally {
					if (handler != null) {
						handler.operationCompleted();
					}
				}
			}
		});
		t.start();
		
	}

	public boolean retry(long key) {

		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				// Returns false when no service is bound yet or the call fails.
				return service.retry(key);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::retry() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::retry() - Exception talking with background transfer service: " + ex);
		}
		
		return false;
		
	}

	/**
	 * Retries this app's items on a new thread; the handler, if any, is told on that thread when
	 * the attempt ends, whether or not it succeeded.
	 */
	public void retryAll(final IBackgroundTransferOperationCompleteHandler handler) {
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					BackgroundTransferServiceInterface service = getBackgroundTransferService();
					if (service != null) {
						service.retryAll(_appCode);
					}
				} catch (RemoteException ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::retryAll() - Remote exception talking with background transfer service: " + ex);
				} catch (Exception ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::retryAll() - Exception talking with background transfer service: " + ex);
				} finally {
					if (handler != null) {
						handler.operationCompleted();
					}
				}
			}
		});
		t.start();

	}

	public boolean pause(long key) {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				// Returns false when no service is bound yet or the call fails.
				return service.pause(key);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::pause() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::pause() - Exception talking with background transfer service: " + ex);
		}
		
		return false;
		
	}

	/**
	 * Pauses this app's items on a new thread; operationCompleted runs in finally, so it also
	 * follows a failure.
	 */
	public void pauseAll(final IBackgroundTransferOperationCompleteHandler handler) {
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					BackgroundTransferServiceInterface service = getBackgroundTransferService();
					if (service != null) {
						service.pauseAll(_appCode);
					}
				} catch (RemoteException ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::pauseAll() - Remote exception talking with background transfer service: " + ex);
				} catch (Exception ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::pauseAll() - Exception talking with background transfer service: " + ex);
				} finally {
					if (handler != null) {
						handler.operationCompleted();
					}
				}
			}
		});
		t.start();
		
	}

	public boolean resume(long key) {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				// Returns false when no service is bound yet or the call fails.
				return service.resume(key);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::resume() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::resume() - Exception talking with background transfer service: " + ex);
		}
		
		return false;
		
	}

	/**
	 * Resumes this app's items on a new thread; the optional handler is told on that thread once
	 * the call ends, whatever the outcome.
	 */
	public void resumeAll(final IBackgroundTransferOperationCompleteHandler handler) {
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					BackgroundTransferServiceInterface service = getBackgroundTransferService();
					if (service != null) {
						service.resumeAll(_appCode);
					}
				} catch (RemoteException ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::resumeAll() - Remote exception talking with background transfer service: " + ex);
				} catch (Exception ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::resumeAll() - Exception talking with background transfer service: " + ex);
				} finally {
					if (handler != null) {
						handler.operationCompleted();
					}
				}
			}
		});
		t.start();
		
	}

	public boolean hide(long key) {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				// Returns false when no service is bound yet or the call fails.
				return service.hide(key);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::hide() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::hide() - Exception talking with background transfer service: " + ex);
		}
		
		return false;
		
	}

	/**
	 * Hides this app's items on a new thread; operationCompleted runs in finally even after a
	 * failure.
	 */
	public void hideAll(final IBackgroundTransferOperationCompleteHandler handler) {
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					BackgroundTransferServiceInterface service = getBackgroundTransferService();
					if (service != null) {
						service.hideAll(_appCode);
					}
				} catch (RemoteException ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::hideAll() - Remote exception talking with background transfer service: " + ex);
				} catch (Exception ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::hideAll() - Exception talking with background transfer service: " + ex);
				} finally {
					if (handler != null) {
						handler.operationCompleted();
					}
				}
			}
		});
		t.start();
		
	}

	public boolean remove(long key) {
		
		try
		{
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				// Returns false when no service is bound yet or the call fails.
				return service.remove(key);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::remove() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::remove() - Exception talking with background transfer service: " + ex);
		}
		
		return false;
		
	}

	/**
	 * Removes this app's items on a new thread and returns at once; the handler's completion call
	 * runs in finally on that thread.
	 */
	public void removeAll(final IBackgroundTransferOperationCompleteHandler handler) {
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					Log.d("WearableBTS", "BackgroundTransferProxy::removeAll() - Removing all transfer items");
					BackgroundTransferServiceInterface service = getBackgroundTransferService();
					if (service != null) {
						service.removeAll(_appCode);
					}
				} catch (RemoteException ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::removeAll() - Remote exception talking with background transfer service: " + ex);
				} catch (Exception ex) {
					Log.e("WearableBTS", "BackgroundTransferProxy::removeAll() - Exception talking with background transfer service: " + ex);
				} finally {
					if (handler != null) {
						handler.operationCompleted();
					}
				}
			}
		});
		t.start();
		
	}

	/**
	 * Passes a discovered device's card serial, host and port to the service; it gives no result,
	 * and failures are only logged.
	 */
	public void foundDevice(String serial, String host, int port) {
		
		try
		{			
			BackgroundTransferServiceInterface service = getBackgroundTransferService();
			if (service != null) {
				service.foundDevice(serial, host, port);
			}
		} catch (RemoteException ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::foundDevice() - Remote exception talking with background transfer service: " + ex);
		} catch (Exception ex) {
			Log.e("WearableBTS", "BackgroundTransferProxy::foundDevice() - Exception talking with background transfer service: " + ex);
		}
		
	}

}
