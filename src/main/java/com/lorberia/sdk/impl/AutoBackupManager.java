/*
 * Backs up the phone's gallery photos and videos to the first card of the current wearable device,
 * tracked as a state machine in _backupState whose changes go to registered state handlers. A
 * start runs a chain of preparation steps: create the folders on the card, list the files already
 * there, scan the gallery, prune and compare database records, pick unique target names, check
 * free space, and queue copies on the background transfer proxy. The proxy then calls back through
 * the notification methods, which count completions, catch errors or a changed device, and record
 * summary figures in shared preferences. The preparation steps run across worker threads,
 * main-looper posts and task callbacks, and join by polling shared fields until earlier steps fill
 * them in.
 */
package com.lorberia.sdk.impl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupItemStatus;
import com.lorberia.sdk.IAutoBackupItemStatusHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IAutoBackupStateChangedHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.AutoBackupErrorState;
import com.lorberia.sdk.data.AutoBackupItemStatus;
import com.lorberia.sdk.data.AutoBackupState;
import com.lorberia.sdk.data.BackupItem;
import com.lorberia.sdk.data.BatteryState;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.DBManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.background.BackgroundTransferItem;
import com.lorberia.sdk.data.background.IBackgroundTransferItemHandler;
import com.lorberia.sdk.data.background.IBackgroundTransferNotificationHandler;
import com.lorberia.sdk.data.gallery.GalleryManager;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.GalleryTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.IGalleryTaskHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AutoBackupManager implements IAutoBackupManager, Parcelable, IBackgroundTransferNotificationHandler {
	/**
	 * Builds target file names for gallery-backed items from their creation date. Locale.US keeps
	 * the digits and separators the same on every phone. A name made this way has no characters
	 * that need escaping in a path.
	 */
	private static final SimpleDateFormat defaultFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
	
	/**
	 * State-change listeners. Each add or remove locks the list, and every notification walks a
	 * snapshot copy, so a listener may unregister itself inside its callback.
	 */
	private final ArrayList<IAutoBackupStateChangedHandler> _handlers = new ArrayList<IAutoBackupStateChangedHandler>(); 
	/**
	 * Completion listeners. They are fired with true when a backup finishes or finds nothing to
	 * do, and they are guarded by locking the list itself.
	 */
	private final ArrayList<IAutoBackupCompleteHandler> _completionHandlers = new ArrayList<IAutoBackupCompleteHandler>(); 
	
	/**
	 * Files already on the card under the target folder and its video and photo subfolders. Each
	 * is keyed by the hashCode of its display name joined to its lower-cased extension. The field
	 * stays null until every listing has finished, and doPreparePhase3 polls for that.
	 */
	private HashMap<Integer, FileEntry> _remoteDirItems = null;
	/**
	 * Backup records loaded from the database for this device MAC, card serial and target path.
	 * Phase 3 prunes them, phase 4 matches assets against them, and they are dropped once target
	 * names are chosen.
	 */
	private ArrayList<BackupItem> _internalData = null;
	/**
	 * Gallery entries found by the phase 2 scan. Phase 4 drains the list from the front. While it
	 * is null, phase 4 treats the scan as not finished yet.
	 */
	private ArrayList<FileEntry> _assetsToProcess = null;
	/**
	 * Assets chosen to be copied. After a run finishes, the photo, video and size figures are
	 * summed from this list. On recovery it is rebuilt from placeholder entries.
	 */
	private ArrayList<FileEntry> _assetsToBackup = null;
	/**
	 * Records whose file on the card is missing or has a different length. Phase 6 deletes them
	 * from the database.
	 */
	private ArrayList<BackupItem> _itemsToRemove = null;
	/**
	 * Maps each asset's backing gallery item ID to the file name chosen in phase 5. saveBackupData
	 * and the queuing loop both read it.
	 */
	private SparseArray<String> _targetNames = null;
	/**
	 * Last known battery state. updateBatteryState acts only when a new, known value differs from
	 * this one.
	 */
	private BatteryState _lastKnownBatteryState = BatteryState.BS_Unknown;
	/**
	 * Number of beginSDKOperation calls not yet matched by finishSDKOperation. While it is above
	 * zero, a start parks the backup in ABS_SDKPaused.
	 */
	private int _sdkPauseCount = 0;
	/**
	 * Placeholder statuses for every asset about to be queued. While queuing runs,
	 * getCurrentItemStatus can report items the proxy has not returned yet. The field is cleared
	 * once the final commit is done.
	 */
	private ArrayList<IAutoBackupItemStatus> _tempItemStatus;
	
	/**
	 * Partial wake lock held from doPrepare until preparation ends. Every exit path of the chain
	 * releases it and sets it to null.
	 */
	private PowerManager.WakeLock _prepareWakeLock = null;
	
	// Serialization Data
	private AutoBackupState _backupState;
	private AutoBackupErrorState _backupErrorState;
	/**
	 * _completedItems and _totalItems are progress counters. _totalItems is set in phase 5 or
	 * counted during recovery, and copyToComplete raises _completedItems.
	 */
	private int _completedItems;
	private int _totalItems;
	/**
	 * MAC address captured during preparation. Together with _cardID and _targetPath it keys the
	 * backup records, and isBackingUpToCorrectDevice compares it with the live MAC.
	 */
	private String _deviceID;
	/**
	 * Holds the value from getCurrentWiFiSSID at preparation time. It is compared with the live
	 * value while transfers run.
	 */
	private String _deviceSSID;
	private String _targetURL;
	private String _password;
	private String _cardID;
	/**
	 * When true, a later resume or restart reruns the full preparation instead of resuming the
	 * transfers already queued. Queuing clears it, and so do the outcomes complete and no-space.
	 */
	private boolean _needToPrepare;
	/**
	 * When true, each queued copy carries a 192 by 192 centre-cropped thumbnail of the asset.
	 */
	private boolean _sendImages;
	
	/**
	 * Base folder on the card. Non-empty _videosPath and _photosPath are joined under it with a
	 * single slash, and an empty subfolder sends that media type to the base folder.
	 */
	private String _targetPath;
	private String _photosPath;
	private String _videosPath;
	/**
	 * Automatic backup flag, kept apart from the state. startBackup and queueBackupStart need it,
	 * but startBackupOnce does not check it.
	 */
	private boolean _isAutomaticEnabled;
	private boolean _includePhotos;
	private boolean _includeVideos;
	
	/**
	 * Starts out Disabled. If a device is current at construction time, then after 2000 ms on the
	 * main looper it loads the saved paths and options for card 0 from the database, keyed by MAC
	 * and card serial. A saved enabled flag moves it to Stopped. recoverBackupState runs either
	 * way, and its later queueBackupStart does nothing unless automatic backup is on.
	 */
	public AutoBackupManager() {
		_backupState = AutoBackupState.ABS_Disabled;
		_backupErrorState = AutoBackupErrorState.ABES_None;
		_targetPath = null;
		_isAutomaticEnabled = false;
		_sendImages = false;
		_includePhotos = true;
		_includeVideos = true;
		
		IWearableSDK sdk = WearableSDK.getInstance();
		Device currentDevice = sdk.getCurrentDevice();
		if (currentDevice != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					WearableSDK sdk = WearableSDK.getInstance();
					Device currentDevice = sdk.getCurrentDevice();
					if (currentDevice != null) {
						ISettingsManager settings = currentDevice.getDeviceSettings();
						if ((settings != null) && (settings.getNumberOfCards() > 0)) {
							CardInfo info = settings.getCard(0);
							if (info != null) {
								DBManager db = sdk.getDB();
								
								_targetPath = db.autoBackupTargetFor(settings.getMACAddress(), info.getSerial());
								_videosPath = db.autoBackupTargetVideosFor(settings.getMACAddress(), info.getSerial());
								_photosPath = db.autoBackupTargetPhotosFor(settings.getMACAddress(), info.getSerial());
								_includePhotos = db.autoBackupPhotosFor(settings.getMACAddress(), info.getSerial());
								_includeVideos = db.autoBackupVideosFor(settings.getMACAddress(), info.getSerial());
								
								if (db.autoBackupEnabledFor(settings.getMACAddress(), info.getSerial())) {
									_isAutomaticEnabled = true;
									_backupState = AutoBackupState.ABS_Stopped;
									_backupErrorState = AutoBackupErrorState.ABES_None;
									
									notifyBackupStateChange();
								}
								
								recoverBackupState();
							}
						}
					}
				}
			}, 2000);
		}
	}
	
	/**
	 * Rebuilds an instance from a parcel written by writeToParcel. No delayed database load
	 * happens here. _includePhotos and _includeVideos are not part of the parcel, so they keep
	 * Java's default of false.
	 */
	public AutoBackupManager(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public void getCurrentItemStatus(final IAutoBackupItemStatusHandler handler) {
		if (handler != null) {
			Log.d("WearableSDK", "AutoBackupManager::getCurrentItemStatus() - Fetching current item status");
			
			final BackgroundTransferProxy proxy = getBTP();
			proxy.getItemRequest(true, new IBackgroundTransferItemHandler() {
				@Override
				public void itemsChanged(List<BackgroundTransferItem> items) {
					switch(_backupState) {
					default:
						{
							if (items == null) {
								Log.d("WearableSDK", "AutoBackupManager::getCurrentItemStatus() - BTS did not return any status");
								handler.autoBackupItemStatusComplete(null);
							} else {
								ArrayList<IAutoBackupItemStatus> results = new ArrayList<IAutoBackupItemStatus>();
								for (BackgroundTransferItem transferItem : items) {
									results.add(transferItem);
								}
								
								// Placeholders exist only while phase 6 is queuing. Each one that
								// match finds in no proxy item is appended. For example, 40
								// placeholders against 25 matching proxy items give 25 proxy items
								// plus 15 placeholders, 40 in all.
								List<IAutoBackupItemStatus> temp = _tempItemStatus;
								if (temp != null) {
									List<IAutoBackupItemStatus> real = new ArrayList<IAutoBackupItemStatus>(results);
									for (IAutoBackupItemStatus status : temp) {
										boolean shouldAdd = true;
										for (IAutoBackupItemStatus transferItem : real) {
											// Only AutoBackupItemStatus entries can be tested. Any
											// other kind of status leaves shouldAdd true and is
											// appended.
											if (status instanceof AutoBackupItemStatus) {
												AutoBackupItemStatus backupStatus = (AutoBackupItemStatus)status;
												if (backupStatus.match(transferItem)) {
													shouldAdd = false;
												}
											}
										}
										
										if (shouldAdd) {
											results.add(status);
										}
									}
								}
								
								Log.d("WearableSDK", "AutoBackupManager::getCurrentItemStatus() - Fetched " + results.size() + " item status.");
								handler.autoBackupItemStatusComplete(results);
							}
						}
						break;
					case ABS_Complete:
					case ABS_Disabled:
					case ABS_Error:
					case ABS_Finishing:
					case ABS_NoSpace:
					case ABS_NoSpaceAndroid:
					case ABS_Prepare:
					case ABS_Stopping:
					case ABS_Stopped:
						{
							Log.d("WearableSDK", "AutoBackupManager::getCurrentItemStatus() - Backup state does not have any status");
							handler.autoBackupItemStatusComplete(null);
						}
						break;
					}
				}});
		}
	}
	
	/**
	 * Rebuilds progress after the app restarts, using the items the proxy still holds. No items
	 * for this device MAC means a fresh start is queued. All of them completed means the run is
	 * finished: the summary is recorded, the proxy is cleared and a new cycle is queued. Otherwise
	 * it goes back to Running and resumes the transfers.
	 */
	private void recoverBackupState() {
		Log.d("WearableSDK", "AutoBackupManager::recoverBackupState() - Determining existing backup state (if any)");
		
		final BackgroundTransferProxy proxy = getBTP();
		proxy.getItemRequest(true, new IBackgroundTransferItemHandler() {
			@Override
			public void itemsChanged(List<BackgroundTransferItem> items) {
				// Preparation may have begun during the constructor's delay or while the proxy was
				// answering. Skipping here keeps that run from being overwritten.
				if (_backupState != AutoBackupState.ABS_Prepare) {
					if ((items == null) || (items.size() == 0)) {
						Log.d("WearableSDK", "AutoBackupManager::recoverBackupState() - No backup state to restore.");
						
						// queueBackupStart is posted to the main looper, so it runs there after
						// this callback returns.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								queueBackupStart();
							}});
					} else {
						Log.d("WearableSDK", "AutoBackupManager::recoverBackupState() - Existing backup state found.  Restoring...");
						_totalItems = 0;
						_completedItems = 0;
						
						Device device = WearableSDK.getInstance().getCurrentDevice();
						ISettingsManager settings = device.getDeviceSettings();
						if (settings != null) {
							_deviceID = settings.getMACAddress();
							_deviceSSID = getCurrentWiFiSSID();
							
							if (settings.getNumberOfCards() > 0) {
								CardInfo info = settings.getCard(0);
								// The card serial is taken only if card 0 is mounted and writable.
								// If not, _cardID keeps whatever value it had before.
								if ((info.getStatus() == CardStatus.CS_Mounted) && (info.isReadOnly() == false)) {
									_cardID = info.getSerial();
								}
							}
							
							// The home-network password is looked up by the device's name and MAC.
							_password = settings.getSecurity().homeNetworkSecurityPasswordForDevice(device.getName(), _deviceID);
							_targetURL = _targetPath;
						}
						
						// Placeholders are built only when no asset list exists. A list restored
						// from a parcel is kept as it is.
						boolean needAssets = false;
						if (_assetsToBackup == null) {
							needAssets = true;
						}
						
						if (needAssets == true) {
							_assetsToBackup = new ArrayList<FileEntry>();
						}
						
						for (BackgroundTransferItem transferItem : items) {
							// We cannot re-validate the entry on app restart
							// However we do have the saved source URL
							// Dummy that up and use that
							if (needAssets == true) {
								// Placeholder entries carry only the saved source URL. They are
								// added before the device filter below, so items belonging to
								// other devices get placeholders too.
								FileEntry entry = new FileEntry();
								entry.setFullUrl("__LOCAL__", transferItem.getSource(), false, true);
								_assetsToBackup.add(entry);
							}
							
							// Items are counted only when their serial equals the current MAC,
							// with case ignored through Locale.US upper-casing. For example,
							// "aa:bb" and "AA:BB" count as the same.
							if (!(transferItem.getSerial().toUpperCase(Locale.US).equals(device.getDeviceSettings().getMACAddress().toUpperCase(Locale.US)))) {
								continue;
							}
							
							if (transferItem.isCompleted()) {
								_completedItems++;
							}
							
							_totalItems++;
						}
						
						// When every proxy item belonged to another device, this is handled
						// exactly like having no saved state.
						if (_totalItems == 0) {
							Log.d("WearableSDK", "AutoBackupManager::recoverBackupState() - No backup state to restore.");
							
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									queueBackupStart();
								}});
						} else {
							Log.d("WearableSDK", "AutoBackupManager::recoverBackupState() - Backup state: " + _totalItems + " total items of which " + _completedItems + " are completed.");
							if (_backupState != AutoBackupState.ABS_Prepare) {
								// Example: 10 items with 10 completed gives Complete. 10 items
								// with 7 completed gives Running, and the progress callback then
								// reports 8 of 10.
								if (_completedItems == _totalItems) {
									Log.d("WearableSDK", "AutoBackupManager::recoverBackupState() - Backup completed while app was killed.");
									
									_backupState = AutoBackupState.ABS_Complete;
									_backupErrorState = AutoBackupErrorState.ABES_None;
									
									notifyBackupStateChange();
									
									// Update Shared Preferences Data
									int photoTemp = 0;
									int videoTemp = 0;
									long sizeTemp = 0;
									// Each entry adds its content length to the size. It counts as
									// a video when isSupportedVideo is true and as a photo
									// otherwise.
									if (_assetsToBackup != null) {
										for (FileEntry entry : _assetsToBackup) {
											sizeTemp += entry.getContentLength();
											if (entry.isSupportedVideo()) {
												videoTemp++;
											} else {
												photoTemp++;
											}
										}
									}
									
									// Final copies are needed for the anonymous callback. The
									// counts are taken before _assetsToBackup is set to null.
									final int photos = photoTemp;
									final int videos = videoTemp;
									final long size = sizeTemp;
									
									_assetsToBackup = null;
									
									// The proxy is emptied first. Only after that are the summary
									// written, the completion handlers fired and the next cycle
									// queued.
									getBTP().removeAll(new IBackgroundTransferOperationCompleteHandler() {
										@Override
										public void operationCompleted() {
											Application app = WearableSDK.getInstance().getApplication();
											if (app != null) {
												SharedPreferences.Editor editor = app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).edit();
												editor.putInt("AutoBackup_photos", photos);
												editor.putInt("AutoBackup_videos", videos);
												editor.putLong("AutoBackup_size", size);
												editor.putLong("AutoBackup_date", new Date().getTime());
												editor.apply();
											}
											
											fireCompletionHandlers(true);
											
											Handler handler = new Handler(Looper.getMainLooper());
											handler.post(new Runnable() {
												@Override
												public void run() {
													queueBackupStart();
												}});
										}});
								} else {
									if (_backupState != AutoBackupState.ABS_Prepare) {
										Log.d("WearableSDK", "AutoBackupManager::recoverBackupState() - Backup still running.");
										
										_backupState = AutoBackupState.ABS_Running;
										_backupErrorState = AutoBackupErrorState.ABES_None;
										notifyBackupStateChange();
										
										notifyBackupStateProgressChange();
										
										// Registers this object again so stateUpdate,
										// copyToComplete and progressUpdate get the proxy's
										// callbacks after the restart.
										getBTP().addHandler(AutoBackupManager.this);
										getBTP().resumeAll(null);
									}
								}
							}
						}
					}
				}
			}});
	}
	
	/**
	 * Fires while holding the list's lock but walks a copy. A handler that removes itself on the
	 * same thread re-enters the lock and does not disturb the loop.
	 */
	private void fireCompletionHandlers(boolean result) {
		synchronized(_completionHandlers) {
			for (IAutoBackupCompleteHandler listener : new ArrayList<IAutoBackupCompleteHandler>(_completionHandlers)) {
				listener.autoBackupOperationComplete(result);
			}
		}
	}
	
	/**
	 * Schedules an automatic run, but only when automatic backup is on, the state is not Disabled,
	 * and the state is Stopped or Complete. The connection fields are reset and the state moves to
	 * Waiting. Because Waiting is not Stopped or Complete, repeated calls do nothing until
	 * startBackup runs 12500 ms later.
	 */
	private void queueBackupStart() {
		if ((isAutoSyncEnabled() == false) || (isEnabled() == false)) {
			return;
		}
		
		if ((_backupState == AutoBackupState.ABS_Stopped) || (_backupState == AutoBackupState.ABS_Complete)) {
			_totalItems = 0;
			_completedItems = 0;
			_deviceID = null;
			_deviceSSID = null;
			_targetURL = null;
			_password = null;
			_cardID = null;
			
			_backupState = AutoBackupState.ABS_Waiting;
			_backupErrorState = AutoBackupErrorState.ABES_None;
			// In the Waiting state _totalItems is 0, so listeners are told item 1 of 0.
			notifyBackupStateProgressChange();
			
			Log.d("WearableSDK", "AutoBackupManager::queueBackupStart() - Queuing backup start in 12.5 seconds");
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startBackup();
				}
			}, 12500);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_needToPrepare ? 1 : 0);
		dest.writeInt(_sendImages ? 1 : 0);
		
		dest.writeString(_backupState.name());
		dest.writeString(_backupErrorState.name());
		dest.writeString(_targetPath);
		dest.writeString(_videosPath);
		dest.writeString(_photosPath);
		
		dest.writeInt(_completedItems);
		dest.writeInt(_totalItems);
		dest.writeString(_deviceID);
		dest.writeString(_deviceSSID);
		dest.writeString(_cardID);
		dest.writeString(_password);
		dest.writeString(_targetURL);
		dest.writeInt(_isAutomaticEnabled ? 1 : 0);
		dest.writeString(_lastKnownBatteryState.name());
		dest.writeInt(_sdkPauseCount);
		
		dest.writeTypedList(_itemsToRemove);
		dest.writeTypedList(_assetsToProcess);
		dest.writeTypedList(_assetsToBackup);
		dest.writeTypedList(_internalData);
		
		// The map is written as a count followed by key and value pairs. A null map is written as
		// count 0 and comes back as an empty map.
		if (_remoteDirItems == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(_remoteDirItems.size());
			for (Map.Entry<Integer, FileEntry> entry : _remoteDirItems.entrySet()) {
				dest.writeInt(entry.getKey());
				dest.writeParcelable(entry.getValue(), flags);
			}
		}
	}

	private void readFromParcel(Parcel in) {
		_needToPrepare = in.readInt() == 1 ? true : false;
		_sendImages = in.readInt() == 1 ? true : false;
		
		// valueOf expects the exact names written by name(). An unknown name throws
		// IllegalArgumentException.
		_backupState = AutoBackupState.valueOf(in.readString());
		_backupErrorState = AutoBackupErrorState.valueOf(in.readString());
		_targetPath = in.readString();
		_videosPath = in.readString();
		_photosPath = in.readString();
		
		_completedItems = in.readInt();
		_totalItems = in.readInt();
		_deviceID = in.readString();
		_deviceSSID = in.readString();
		_cardID = in.readString();
		_password = in.readString();
		_targetURL = in.readString();
		_isAutomaticEnabled = in.readInt() == 1 ? true : false;
		_lastKnownBatteryState = BatteryState.valueOf(in.readString());
		_sdkPauseCount = in.readInt();
		
		// All lists and the map come back non-null, unlike a new instance. Checks that use null to
		// mean "not ready yet" therefore see them as present.
		_remoteDirItems = new HashMap<Integer, FileEntry>();
		_itemsToRemove = new ArrayList<BackupItem>();
		_assetsToProcess = new ArrayList<FileEntry>();
		_assetsToBackup = new ArrayList<FileEntry>();
		_internalData = new ArrayList<BackupItem>();
		
		in.readTypedList(_itemsToRemove, BackupItem.CREATOR); 
		in.readTypedList(_assetsToProcess, FileEntry.CREATOR);
		in.readTypedList(_assetsToBackup, FileEntry.CREATOR);
		in.readTypedList(_internalData, BackupItem.CREATOR); 
		
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			Integer key = in.readInt();
			FileEntry value = in.readParcelable(FileEntry.class.getClassLoader());

			_remoteDirItems.put(key, value);
		}
	}
	
	public static final Parcelable.Creator<AutoBackupManager> CREATOR = new Parcelable.Creator<AutoBackupManager>() {
		@Override
		public AutoBackupManager createFromParcel(Parcel in) {
			return new AutoBackupManager(in);
		}
		
		@Override
		public AutoBackupManager[] newArray(int size) {
			return new AutoBackupManager[size];
		}
	};

	@Override
	public void addBackupStateChangedHandler(IAutoBackupStateChangedHandler handler) {
		// Duplicates and null are ignored. A newly added handler gets the current state and
		// progress straight away, and so does every other registered handler.
		if (handler != null && (_handlers.contains(handler) == false)) {
			Log.d("WearableSDK", "AutoBackupManager::addBackupStateChangedHandler() - Adding notification delegate " + handler.toString());
			
			synchronized(_handlers) {
				_handlers.add(handler);
			}
			
			notifyBackupStateChange();
			notifyBackupStateProgressChange();
		}
	}

	@Override
	public void removeBackupStateChangedHandler(IAutoBackupStateChangedHandler handler) {
		if (handler != null && _handlers.contains(handler)) {
			Log.d("WearableSDK", "AutoBackupManager::removeBackupStateChangeHandler() - Removing notification delegate " + handler.toString());
			
			synchronized(_handlers) {
				_handlers.remove(handler);
			}
		}
	}
	
	private void notifyBackupStateProgressChange() {
		for (IAutoBackupStateChangedHandler listener : handlersSnapshot()) {
			// Reports the number of the item in progress, not the count of finished items. For
			// example, 3 completed of 10 is reported as 4 of 10.
			listener.autoBackupProgressChanged(_completedItems + 1, _totalItems);
		}
	}
	
	private void notifyBackupStateChange() {
		for (IAutoBackupStateChangedHandler listener : handlersSnapshot()) {
			listener.autoBackupStateUpdated(this);
		}
	}
	
	/**
	 * Copies the list while holding its lock. Callbacks that add or remove handlers then cannot
	 * disturb the iteration that is running.
	 */
	private ArrayList<IAutoBackupStateChangedHandler> handlersSnapshot() {
		synchronized(_handlers) {
			return new ArrayList<IAutoBackupStateChangedHandler>(_handlers);
		}
	}
	
	private void notifyDetailedProgressChanged(final String displayName, final float progress, final long bytes) {
		for (IAutoBackupStateChangedHandler listener : handlersSnapshot()) {
			listener.autoBackupDetailedProgressChanged(displayName, progress, bytes);
		}
	}

	@Override
	public boolean getSendImages() {
		return _sendImages;
	}

	@Override
	public void setSendImages(boolean images) {
		_sendImages = images;
		// The proxy is told as well, so its own image support follows this setting.
		getBTP().setSupportImages(_sendImages);
	}
	
	/**
	 * Gives -1 when there is no application or no stored value. doPrepare writes -1 at the start
	 * of every preparation, so -1 is also seen while a run is in progress.
	 */
	@Override
	public int getLastCompletedPhotos() {
		Application app = WearableSDK.getInstance().getApplication();
		if (app != null) {
			return app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).getInt("AutoBackup_photos", -1);
		}
		
		return -1;
	}

	@Override
	public int getLastCompletedVideos() {
		Application app = WearableSDK.getInstance().getApplication();
		if (app != null) {
			return app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).getInt("AutoBackup_videos", -1);
		}
		
		return -1;
	}

	@Override
	public long getLastCompletedSize() {
		Application app = WearableSDK.getInstance().getApplication();
		if (app != null) {
			return app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).getLong("AutoBackup_size", -1);
		}
		
		return -1;
	}

	@Override
	public Date getLastCompletedTime() {
		Application app = WearableSDK.getInstance().getApplication();
		if (app != null) {
			long date = app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).getLong("AutoBackup_date", -1);
			// A stored -1, or no stored value, gives null instead of a date.
			return (date == -1) ? null : new Date(date);
		}
		
		return null;
	}
	
	@Override
	public boolean isAutoSyncEnabled() {
		return _isAutomaticEnabled;
	}
	
	@Override
	public boolean isEnabled() {
		// Every state except ABS_Disabled counts as enabled, including Error and NoSpace.
		return (_backupState == AutoBackupState.ABS_Disabled) ? false : true;
	}
	
	/**
	 * Waiting, Pausing and Stopping are not treated as running. The option and path setters are
	 * therefore allowed in those states.
	 */
	public boolean isRunning() {
		switch(_backupState) {
		case ABS_BatteryPaused:
		case ABS_Finishing:
		case ABS_Paused:
		case ABS_Prepare:
		case ABS_Running:
		case ABS_SDKPaused:
			return true;
		case ABS_Complete:
		case ABS_Disabled:
		case ABS_Error:
		case ABS_NoSpace:
		case ABS_NoSpaceAndroid:
		case ABS_Pausing:
		case ABS_Stopped:
		case ABS_Stopping:
		case ABS_Waiting:
		default:
			return false;
		}
	}
	
	@Override
	public AutoBackupState getBackupState() {
		return _backupState;
	}
	
	@Override
	public AutoBackupErrorState getBackupErrorState() {
		return _backupErrorState;
	}
	
	private BackgroundTransferProxy getBTP() {
		// Fetched again from the SDK singleton on each call, never cached.
		return WearableSDK.getInstance().getBackgroundTransferProxy();
	}
	
	@Override
	public String getTargetPath() {
		return _targetPath;
	}
	
	@Override
	public String getVideosPath() {
		return _videosPath;
	}
	
	@Override
	public String getPhotosPath() {
		return _photosPath;
	}
	
	@Override
	public boolean getOptionIncludePhotos() {
		return _includePhotos;
	}
		
	@Override
	public boolean getOptionIncludeVideos() {
		return _includeVideos;
	}
	
	@Override
	public int getTotalItems() {
		return _totalItems;
	}
	
	@Override
	public int getCompletedItems() {
		return _completedItems;
	}
	
	@Override
	public void addCompletionHandler(IAutoBackupCompleteHandler handler) {
		// Null handlers and duplicates are ignored.
		if (handler != null) {
			synchronized(_completionHandlers) {
				if (_completionHandlers.contains(handler) == false) {
					_completionHandlers.add(handler);
				}
			}
		}
	}
	
	@Override
	public void removeCompletionHandler(IAutoBackupCompleteHandler handler) {
		if (handler != null) {
			synchronized(_completionHandlers) {
				if (_completionHandlers.contains(handler)) {
					_completionHandlers.remove(handler);
				}
			}
		}
	}
	
	@Override
	public void removeAllCompletionHandlers() {
		synchronized(_completionHandlers) {
			_completionHandlers.clear();
		}
	}
	
	@Override
	public void updateBackupOptions(boolean includePhotos, boolean includeVideos, IAutoBackupCompleteHandler handler) {
		if (isRunning() == true) {
			if (handler != null) {
				handler.autoBackupOperationComplete(false);
			}
		} else {
			Device device = WearableSDK.getInstance().getCurrentDevice();
			if (device.getDeviceSettings().getNumberOfCards() > 0) {
				CardInfo info = device.getDeviceSettings().getCard(0);
				
				DBManager db = WearableSDK.getInstance().getDB();

				Log.d("WearableSDK", "AutoBackupManager::updateBackupOptions() - Changing options to:");
				Log.d("WearableSDK", "AutoBackupManager::updateBackupOptions() - Include Photos: " + includePhotos);
				Log.d("WearableSDK", "AutoBackupManager::updateBackupOptions() - Include Videos: " + includeVideos);
				
				db.updateAutoBackupInfoFor(device.getDeviceSettings().getMACAddress(), info.getSerial(), (_backupState == AutoBackupState.ABS_Disabled) ? false : true, _targetPath, _videosPath, _photosPath, includePhotos, includeVideos);
				_includeVideos = includeVideos;
				_includePhotos = includePhotos;
				
				Log.d("WearableSDK", "AutoBackupManager::updateBackupOptions() - Options changed to:");
				Log.d("WearableSDK", "AutoBackupManager::updateBackupOptions() - Include Photos: " + includePhotos);
				Log.d("WearableSDK", "AutoBackupManager::updateBackupOptions() - Include Videos: " + includeVideos);
				
				if (handler != null) {
					handler.autoBackupOperationComplete(true);
				}
			} else {
				if (handler != null) {
					handler.autoBackupOperationComplete(false);
				}
			}
		}
	}
	
	@Override
	public void updateTargetPath(String targetPath, IAutoBackupCompleteHandler handler) {
		// Empty subfolders send both videos and photos into the target folder itself.
		updateTargetPath(targetPath, "", "", handler);
	}
	
	@Override
	public void updateTargetPath(String targetPath, String videosPath, String photosPath, IAutoBackupCompleteHandler handler) {
		if (isRunning() == true) {
			if (handler != null) {
				handler.autoBackupOperationComplete(false);
			}
		} else {
			// A null subfolder becomes "", meaning no subfolder. A null target becomes "/", the
			// card root.
			if (videosPath == null) {
				videosPath = "";
			}
			
			if (photosPath == null) {
				photosPath = "";
			}
			
			if (targetPath == null) {
				targetPath = "/";
			}
			
			Device device = WearableSDK.getInstance().getCurrentDevice();
			if (device.getDeviceSettings().getNumberOfCards() > 0) {
				CardInfo info = device.getDeviceSettings().getCard(0);
				
				DBManager db = WearableSDK.getInstance().getDB();

				Log.d("WearableSDK", "AutoBackupManager::updateTargetPath() - Changing target path to " + targetPath);
				Log.d("WearableSDK", "AutoBackupManager::updateTargetPath() - Changing target path (videos) to " + videosPath);
				Log.d("WearableSDK", "AutoBackupManager::updateTargetPath() - Changing target path (photos) to " + photosPath);
				
				db.updateAutoBackupInfoFor(device.getDeviceSettings().getMACAddress(), info.getSerial(), (_backupState == AutoBackupState.ABS_Disabled) ? false : true, targetPath, videosPath, photosPath, _includePhotos, _includeVideos);
				_targetPath = targetPath;
				_videosPath = videosPath;
				_photosPath = photosPath;
				
				Log.d("WearableSDK", "AutoBackupManager::updateTargetPath() - Target path changed to " + _targetPath);
				Log.d("WearableSDK", "AutoBackupManager::updateTargetPath() - Target path (videos) changed to " + _videosPath);
				Log.d("WearableSDK", "AutoBackupManager::updateTargetPath() - Target path (photos) changed to " + _photosPath);
				if (handler != null) {
					handler.autoBackupOperationComplete(true);
				}
			} else {
				if (handler != null) {
					handler.autoBackupOperationComplete(false);
				}
			}
		}
	}
	
	@Override
	public void enableAutoBackup(String targetPath, IAutoBackupCompleteHandler handler) {
		enableAutoBackup(targetPath, "", "", handler);
	}
	
	@Override
	public void enableAutoBackup(String targetPath, String videosPath, String photosPath, IAutoBackupCompleteHandler handler) {
		if (isRunning() == true) {
			if (handler != null) {
				handler.autoBackupOperationComplete(false);
			}
		} else {
			if (targetPath == null) {
				targetPath = "/";
			}
			
			Device device = WearableSDK.getInstance().getCurrentDevice();
			if (device.getDeviceSettings().getNumberOfCards() > 0) {
				CardInfo info = device.getDeviceSettings().getCard(0);
				
				DBManager db = WearableSDK.getInstance().getDB();

				Log.d("WearableSDK", "AutoBackupManager::enableAutoBackup() - Enabling auto backup to " + targetPath);
				Log.d("WearableSDK", "AutoBackupManager::enableAutoBackup() - Enabling auto backup (videos) to " + videosPath);
				Log.d("WearableSDK", "AutoBackupManager::enableAutoBackup() - Enabling auto backup (photos) to " + photosPath);
				
				db.updateAutoBackupInfoFor(device.getDeviceSettings().getMACAddress(), info.getSerial(), true, targetPath, videosPath, photosPath, _includePhotos, _includeVideos);
				_targetPath = targetPath;
				_videosPath = videosPath;
				_photosPath = photosPath;
				
				_isAutomaticEnabled = true;
				
				// Change to Stopped State if disabled
				if (_backupState == AutoBackupState.ABS_Disabled) {
					_backupState = AutoBackupState.ABS_Stopped;
					_backupErrorState = AutoBackupErrorState.ABES_None;
				}
				
				notifyBackupStateChange();
				
				Log.d("WearableSDK", "AutoBackupManager::enableAutoBackup() - Enabled auto backup to " + _targetPath);
				Log.d("WearableSDK", "AutoBackupManager::enableAutoBackup() - Enabled auto backup (videos) to " + _videosPath);
				Log.d("WearableSDK", "AutoBackupManager::enableAutoBackup() - Enabled auto backup (photos) to " + _photosPath);
				if (handler != null) {
					handler.autoBackupOperationComplete(true);
				}
			} else {
				if (handler != null) {
					handler.autoBackupOperationComplete(false);
				}
			}
		}
	}

	@Override
	public void disableAutoBackup(final IAutoBackupCompleteHandler handler) {
		if (_isAutomaticEnabled == false) {
			if (handler != null) {
				handler.autoBackupOperationComplete(true);
			}
		} else {
			Log.d("WearableSDK", "AutoBackupManager::disableAutoBackup() - Disabling...");
			
			stopBackup(new IAutoBackupCompleteHandler() {
				@Override
				public void autoBackupOperationComplete(boolean success) {
					if (success) {
						Device device = WearableSDK.getInstance().getCurrentDevice();
						if (device.getDeviceSettings().getNumberOfCards() > 0) {
							CardInfo info = device.getDeviceSettings().getCard(0);
							
							DBManager db = WearableSDK.getInstance().getDB();
							db.updateAutoBackupInfoFor(device.getDeviceSettings().getMACAddress(), info.getSerial(), false, _targetPath, _videosPath, _photosPath, _includePhotos, _includeVideos);
							
							_isAutomaticEnabled = false;
							_backupState = AutoBackupState.ABS_Disabled;
							_backupErrorState = AutoBackupErrorState.ABES_None;
							notifyBackupStateChange();
							
							Log.d("WearableSDK", "AutoBackupManager::disableAutoBackup() - Disabled.");
						}
						
						getBTP().removeAll(new IBackgroundTransferOperationCompleteHandler() {
							@Override
							public void operationCompleted() {
							}});
					}
					
					if (handler != null) {
						handler.autoBackupOperationComplete(success);
					}
				}});
		}
	}
	
	/**
	 * Only BS_Critical blocks a start. When the device does not report a battery state, there is
	 * enough battery.
	 */
	private boolean hasEnoughBattery() {
		boolean result = true;
	
		Log.d("WearableSDK", "AutoBackupManager::hasEnoughBattery() - Checking battery state...");
		
		final Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device.getDeviceSettings().getBattery().hasBatteryState()) {
			if (device.getDeviceSettings().getBattery().getBatteryState() == BatteryState.BS_Critical) {
				Log.d("WearableSDK", "AutoBackupManager::hasEnoughBattery() - Battery State Low");
				result = false;
			} else {
				Log.d("WearableSDK", "AutoBackupManager::hasEnoughBattery() - Battery State OK");
				result = true;
			}
		} else {
			Log.d("WearableSDK", "AutoBackupManager::hasEnoughBattery() - Battery State unknown...will continue");
			result = true;
		}
		
		return result;	
	}
	
	/**
	 * Starts must wait while any SDK operation counted by beginSDKOperation is still open.
	 */
	private boolean shouldWaitForOtherTasks() {
		boolean result = false;
	
		Log.d("WearableSDK", "AutoBackupManager::shouldWaitForOtherTasks() - Checking for other tasks...");
		
		if (_sdkPauseCount > 0) {
			Log.d("WearableSDK", "AutoBackupManager::shouldWaitForOtherTasks() - SDK Tasks in progress...waiting.");
			result = true;
		}
		
		return result;	
	}

	@Override
	public void startBackupOnce() {
		if ((_backupState == AutoBackupState.ABS_Running) || (_backupState == AutoBackupState.ABS_Pausing) || (_backupState == AutoBackupState.ABS_Prepare) || (_backupState == AutoBackupState.ABS_SDKPaused) || (_backupState == AutoBackupState.ABS_BatteryPaused)) {
			// Do nothing
		} else if (_backupState == AutoBackupState.ABS_Paused) {
			resumeBackup();
		} else {
			Device device = WearableSDK.getInstance().getCurrentDevice();
			if (device == null) {
				return;
			}
			
			_totalItems = 0;
			_completedItems = 0;
			_deviceID = null;
			_deviceSSID = null;
			_targetURL = null;
			_password = null;
			_cardID = null;
			
			if (device.getAutoBackupManager() != this) {
				return;
			}
			
			Log.d("WearableSDK", "AutoBackupManager::startBackupOnce() - Starting...");
			
			// Even when blocked, _needToPrepare is set. The later restart from updateBatteryState
			// or maybeRestartBackup then runs preparation from the start.
			if (hasEnoughBattery() == false) {
				_backupState = AutoBackupState.ABS_BatteryPaused;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				Log.d("WearableSDK", "AutoBackupManager::startBackupOnce() - Can't Start - Battery too low");
				_needToPrepare = true;
			} else if (shouldWaitForOtherTasks() == true) {
				_backupState = AutoBackupState.ABS_SDKPaused;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				Log.d("WearableSDK", "AutoBackupManager::startBackupOnce() - Can't Start - SDK performing other tasks");
				_needToPrepare = true;
			} else {
				_needToPrepare = true;
				
				_backupState = AutoBackupState.ABS_Prepare;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				// Do preparation so we know what there is to backup
				doPrepare();
				
				Log.d("WearableSDK", "AutoBackupManager::startBackupOnce() - Started.");
			}
		}
	}
	
	@Override
	public void startBackup() {
		if ((_backupState == AutoBackupState.ABS_Running) || (_backupState == AutoBackupState.ABS_Pausing) || (_backupState == AutoBackupState.ABS_Prepare) || (_backupState == AutoBackupState.ABS_BatteryPaused)) {
			// Do nothing
		} else if (_backupState == AutoBackupState.ABS_Paused) {
			resumeBackup();
		} else {		
			Device device = WearableSDK.getInstance().getCurrentDevice();
			if (device == null) {
				return;
			}
			
			_totalItems = 0;
			_completedItems = 0;
			_deviceID = null;
			_deviceSSID = null;
			_targetURL = null;
			_password = null;
			_cardID = null;
			
			if (device.getAutoBackupManager() != this) {
				return;
			}
			
			boolean enabled = isEnabled();
			if ((enabled == false) || (_isAutomaticEnabled == false)) {
				Log.d("WearableSDK", "AutoBackupManager::startBackup() - Start called but was not enabled.");
				return;
			}
			
			Log.d("WearableSDK", "AutoBackupManager::startBackup() - Starting...");
			
			if (hasEnoughBattery() == false) {
				_backupState = AutoBackupState.ABS_BatteryPaused;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				Log.d("WearableSDK", "AutoBackupManager::startBackup() - Can't Start - Battery too low");
				_needToPrepare = true;
			} else if (shouldWaitForOtherTasks() == true) {
				_backupState = AutoBackupState.ABS_SDKPaused;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				Log.d("WearableSDK", "AutoBackupManager::startBackup() - Can't Start - SDK performing other tasks");
				_needToPrepare = true;
			} else {
				_needToPrepare = true;
				
				_backupState = AutoBackupState.ABS_Prepare;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				// Do preparation so we know what there is to backup
				doPrepare();
				
				Log.d("WearableSDK", "AutoBackupManager::startBackup() - Started.");
			}
		}
	}

	@Override
	public void pauseBackup(final IAutoBackupCompleteHandler handler) {
		if (_backupState == AutoBackupState.ABS_Running) {
			Log.d("WearableSDK", "AutoBackupManager::pauseBackup() - Pausing...");
			
			_backupState = AutoBackupState.ABS_Pausing;
			_backupErrorState = AutoBackupErrorState.ABES_None;
			notifyBackupStateChange();
			getBTP().pauseAll(new IBackgroundTransferOperationCompleteHandler() {
				@Override
				public void operationCompleted() {
					_backupState = AutoBackupState.ABS_Paused;
					_backupErrorState = AutoBackupErrorState.ABES_None;
					notifyBackupStateChange();
					
					Log.d("WearableSDK", "AutoBackupManager::pauseBackup() - Paused.");
					
					if (handler != null) {
						handler.autoBackupOperationComplete(true);
					}
				}});
		} else if (_backupState == AutoBackupState.ABS_Prepare) {
			Log.d("WearableSDK", "AutoBackupManager::pauseBackup() - Pausing...");
			
			_backupState = AutoBackupState.ABS_Pausing;
			_backupErrorState = AutoBackupErrorState.ABES_None;
			notifyBackupStateChange();
			
			// Still preparing: drop anything queued and fall back to stopped
			getBTP().removeAll(new IBackgroundTransferOperationCompleteHandler() {
				@Override
				public void operationCompleted() {
					_needToPrepare = true;
					_backupState = AutoBackupState.ABS_Stopped;
					_backupErrorState = AutoBackupErrorState.ABES_None;
					notifyBackupStateChange();
					
					Log.d("WearableSDK", "AutoBackupManager::pauseBackup() - Paused.");
					
					if (handler != null) {
						handler.autoBackupOperationComplete(true);
					}
				}});
		} else {
			Log.d("WearableSDK", "AutoBackupManager::pauseBackup() - Pause called but nothing to pause.");
			if (handler != null) {
				handler.autoBackupOperationComplete(false);
			}
		}
	}
	
	@Override
	public void resumeBackup() {
		if (_backupState == AutoBackupState.ABS_Paused) {
			Log.d("WearableSDK", "AutoBackupManager::resumeBackup() - Resuming...");
						
			if (_needToPrepare) {
				_backupState = AutoBackupState.ABS_Prepare;
				_backupErrorState = AutoBackupErrorState.ABES_None;
			} else {
				_backupState = AutoBackupState.ABS_Running;
				_backupErrorState = AutoBackupErrorState.ABES_None;
			}
			notifyBackupStateChange();
			
			if (_needToPrepare) {
				// Do preparation so we know what there is to backup
				doPrepare();
			} else {
				// Just resume
				getBTP().resumeAll(null);
			}
			
			Log.d("WearableSDK", "AutoBackupManager::resumeBackup() - Resumed.");
		} else {
			Log.d("WearableSDK", "AutoBackupManager::resumeBackup() - Resume called but nothing to resume.");
		}
	}

	@Override
	public void stopBackup(final IAutoBackupCompleteHandler handler) {
		if ((_backupState == AutoBackupState.ABS_Stopping) || (_backupState == AutoBackupState.ABS_Stopped) || (_backupState == AutoBackupState.ABS_Complete) || (_backupState == AutoBackupState.ABS_Disabled)) {
			Log.d("WearableSDK", "AutoBackupManager::stopBackup() - Stop called but nothing to stop");
			if (handler != null) {
				handler.autoBackupOperationComplete(true);
			}
		} else {
			Log.d("WearableSDK", "AutoBackupManager::stopBackup() - Stopping...");
			
			_backupState = AutoBackupState.ABS_Stopping;
			_backupErrorState = AutoBackupErrorState.ABES_None;
			notifyBackupStateChange();
			
			getBTP().removeAll(new IBackgroundTransferOperationCompleteHandler() {
				@Override
				public void operationCompleted() {
					_backupState = AutoBackupState.ABS_Stopped;
					_backupErrorState = AutoBackupErrorState.ABES_None;
					notifyBackupStateChange();
					
					Log.d("WearableSDK", "AutoBackupManager::stopBackup() - Stopped.");
					
					if (handler != null) {
						handler.autoBackupOperationComplete(true);
					}
				}});
		}		
	}
	
	/**
	 * Returns the BSSID of the current Wi-Fi connection, or null when the SDK, application, Wi-Fi
	 * service or connection info is missing. The value serves as the network fingerprint kept in
	 * _deviceSSID.
	 */
	private String getCurrentWiFiSSID() {
		if ((WearableSDK.getInstance() != null) && (WearableSDK.getInstance().getApplication() != null)) {
			WifiManager wifiManager = (WifiManager) WearableSDK.getInstance().getApplication().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo wi = wifiManager.getConnectionInfo();
				if (wi != null) {
					return wi.getBSSID();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Removes the last path component but keeps the slash before it. "/DCIM/Backup" gives
	 * "/DCIM/". A path ending in a slash, such as "/DCIM/", or one with no slash comes back
	 * unchanged. Null gives "".
	 */
	private String removeLastPathComponent(String path) {
		if (path == null) {
			path = "";
		}
		
		String lp = lastPathComponent(path);
		if (lp.length() < path.length()) {
			path = path.substring(0, path.length()-lp.length());
		}
		
		return path;
	}
	
	/**
	 * "/a/b.jpg" gives "b.jpg". A path with no slash, or one ending in a slash, comes back whole,
	 * so the caller above leaves it unchanged.
	 */
	private String lastPathComponent(String path) {
		if (path == null) {
			path = "";
		}
		
		int index = path.lastIndexOf('/');
		if ((index == -1) || (index + 1 >= path.length())) {
			return path;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	/**
	 * Entry point of preparation. The caller is expected to have set Prepare already. It takes a
	 * fresh partial wake lock, then on a new thread resets the summary values to -1, clears the
	 * connection fields and the remote and recorded data, and starts folder creation.
	 */
	private void doPrepare() {
		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Starting.");
		
		// Acquire a Wake Lock
		PowerManager mgr = (PowerManager)WearableSDK.getInstance().getApplication().getSystemService(Context.POWER_SERVICE);
		// Any lock left by an earlier preparation is released first, so only one lock is held.
		if (_prepareWakeLock != null) {
			_prepareWakeLock.release();
			_prepareWakeLock = null;
		}
		
		_prepareWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WearableAutoBackupSDK Lock");
		_prepareWakeLock.acquire();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Application app = WearableSDK.getInstance().getApplication();
				if (app != null) {
					SharedPreferences.Editor editor = app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).edit();
					editor.putInt("AutoBackup_photos", -1);
					editor.putInt("AutoBackup_videos", -1);
					editor.putLong("AutoBackup_size", -1);
					editor.putLong("AutoBackup_date", -1);
					editor.apply();
				}
				
				_totalItems = 0;
				_completedItems = 0;
				_deviceID = null;
				_deviceSSID = null;
				_targetURL = null;
				_password = null;
				_cardID = null;
				// Setting these to null makes phase 3 wait for the new listing instead of using an
				// older one.
				_remoteDirItems = null;
				_internalData = null;
				
				final Device device = WearableSDK.getInstance().getCurrentDevice();
						
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Creating Backup Folder Structure: " + getTargetPath());
				createFolderStructure(device);
			}}).start();
	}
	
	/**
	 * Creates the parent of the target folder first, then the target folder, then moves on to the
	 * videos subfolder. A failure at either level is taken to mean the folder already exists, so
	 * both outcomes continue the chain.
	 */
	private void createFolderStructure(final Device device) {
		CreateDirectoryTask task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
			@Override
			public void createDirectorySuccessful(String fullURL) {
				CreateDirectoryTask task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
					@Override
					public void createDirectorySuccessful(String fullURL) {
						Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Complete (Created): Backup Folder: " + getTargetPath());						
						createFolderStructureVideos(device);
					}

					@Override
					public void createDirectoryFailed(boolean filesystemFixed, String fullURL) {
						Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Complete (Error - Probably already exists): Backup Folder: " + getTargetPath());						
						createFolderStructureVideos(device);
					}}, getTargetPath());
				task.execute(device);
			}

			@Override
			public void createDirectoryFailed(boolean filesystemFixed, String fullURL) {
				CreateDirectoryTask task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
					@Override
					public void createDirectorySuccessful(String fullURL) {
						Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Complete (Created): Backup Folder: " + getTargetPath());						
						createFolderStructureVideos(device);
					}

					@Override
					public void createDirectoryFailed(boolean filesystemFixed, String fullURL) {
						Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Complete (Error - Probably already exists): Backup Folder: " + getTargetPath());						
						createFolderStructureVideos(device);
					}}, getTargetPath());
				task.execute(device);
			}}, removeLastPathComponent(getTargetPath()));
		task.execute(device);
	}
	
	/**
	 * Example: target "/Backup" and videos "Videos" give "/Backup/Videos", and "/Backup/" gives
	 * the same result. An empty or null subfolder skips straight to the photos step.
	 */
	private void createFolderStructureVideos(final Device device) {
		if ((_videosPath == null) || (_videosPath.isEmpty())) {
			createFolderStructurePhotos(device);
		} else {
			String path = getTargetPath();
			if (path.endsWith("/") == false) {
				path += "/";
			}
			path += _videosPath;
			
			CreateDirectoryTask task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
				@Override
				public void createDirectorySuccessful(String fullURL) {
					Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Complete (Created): Backup Folder: " + fullURL);						
					createFolderStructurePhotos(device);
				}

				@Override
				public void createDirectoryFailed(boolean filesystemFixed, String fullURL) {
					Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Complete (Error - Probably already exists): Backup Folder: " + fullURL);						
					createFolderStructurePhotos(device);
				}}, path);
			task.execute(device);
		}
	}
	
	/**
	 * Same join as the videos step. Either outcome goes on to doPreparePhase1.
	 */
	private void createFolderStructurePhotos(final Device device) {
		if ((_photosPath == null) || (_photosPath.isEmpty())) {
			doPreparePhase1();
		} else {
			String path = getTargetPath();
			if (path.endsWith("/") == false) {
				path += "/";
			}
			path += _photosPath;
			
			CreateDirectoryTask task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
				@Override
				public void createDirectorySuccessful(String fullURL) {
					Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Complete (Created): Backup Folder: " + fullURL);						
					doPreparePhase1();
				}

				@Override
				public void createDirectoryFailed(boolean filesystemFixed, String fullURL) {
					Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Complete (Error - Probably already exists): Backup Folder: " + fullURL);						
					doPreparePhase1();
				}}, path);
			task.execute(device);
		}
	}
	
	/**
	 * Starts three parts that run at the same time. One lists the target folder and then its
	 * subfolders, and publishes the combined map. One scans the gallery through phase 2. One
	 * empties the proxy, collects device, card and password details, and then calls phase 3.
	 * Phases 3 and 4 wait on the shared fields to join the results.
	 */
	private void doPreparePhase1() {
		final Device device = WearableSDK.getInstance().getCurrentDevice();
		
		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 2 Starting.");
				
		FileListTask task = new FileListTask(new IFileListTaskHandler() {
			@Override
			public void fileListCachedEntries(List<FileEntry> entries, boolean movingToSubFolder) {
			}
			
			@Override
			public void fileListSuccessful(List<FileEntry> entries, boolean movingToSubFolder) {
				// Only files are kept. Two names whose hash codes are equal share a key, and the
				// later entry replaces the earlier one. The same applies to files with the same
				// name in a subfolder.
				HashMap<Integer, FileEntry> results = new HashMap<Integer, FileEntry>();
		      	for (FileEntry entry : entries) {
		      		if (entry.isDirectory() == false) {
			      		String ext = entry.getExtension().toLowerCase(Locale.US);
		      			String name = entry.getDisplayName() + ext;
		      			results.put(name.hashCode(), entry);
		      		}
		      	}
		      	
		      	Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 2 Complete - " + entries.size() + " items.");
		      	fetchVideos(device, results);
			}
			
			@Override
			public void fileListFailed(boolean movingToSubFolder) {
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 2 Failed.");
				// An Error state ends the wait loops in phases 3 and 4, because they stop once the
				// state is no longer Prepare.
				_backupState = AutoBackupState.ABS_Error;
				_backupErrorState = AutoBackupErrorState.ABES_TargetPathReadError;
				notifyBackupStateChange();
				return;
			}
		}, getTargetPath(), false, false);
		
		// The gallery scan starts straight after the listing is launched. It does not wait for the
		// listing to finish.
		task.execute(device);
		
		// Step 3: Get the local gallery items //
		doPreparePhase2();
		
		// Clear any queued transfers, then gather the connection settings
		getBTP().removeAll(new IBackgroundTransferOperationCompleteHandler() {
			@Override
			public void operationCompleted() {
				// These fields are filled only after the proxy has been emptied, so transfers left
				// from an earlier run do not remain queued.
				final Device device = WearableSDK.getInstance().getCurrentDevice();
				if (device != null) {
					ISettingsManager settings = device.getDeviceSettings();
					if (settings != null) {
						_deviceID = settings.getMACAddress();
						_deviceSSID = getCurrentWiFiSSID();
						
						if (settings.getNumberOfCards() > 0) {
							CardInfo info = settings.getCard(0);
							if ((info.getStatus() == CardStatus.CS_Mounted) && (info.isReadOnly() == false)) {
								_cardID = info.getSerial();
							}
						}
						
						_password = settings.getSecurity().homeNetworkSecurityPasswordForDevice(device.getName(), _deviceID);
						_targetURL = _targetPath;
					}
				}
				
				// Errors are checked in priority order: device, then card, then target. For
				// example, a card that is present but read-only leaves _cardID null and gives
				// ABES_NoCard.
				if ((_deviceID == null) || (_cardID == null) || (_targetURL == null)) {
					Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Failed.");
					
					_backupState = AutoBackupState.ABS_Error;
					if (_deviceID == null) {
						_backupErrorState = AutoBackupErrorState.ABES_NoDevice;
					} else if (_cardID == null) {
						_backupErrorState = AutoBackupErrorState.ABES_NoCard;
					} else {
						_backupErrorState = AutoBackupErrorState.ABES_NoTargetPath;
					}
					
					notifyBackupStateChange();
					
					if (_prepareWakeLock != null) {
						_prepareWakeLock.release();
						_prepareWakeLock = null;
					}
					
					return;
				}
				
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 1 Complete.");
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Target URL: " + _targetURL);
				
				// Null subfolders become "" here so the URL building in phase 6 treats them as
				// none.
				if (_videosPath == null) {
					_videosPath = "";
				}
				
				if (_photosPath == null) {
					_photosPath = "";
				}				
				
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Videos Sub URL: " + _videosPath);
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Photos Sub URL: " + _photosPath);
				
				// Step 4: Throw out targets that we already have backed up //
				doPreparePhase3();
			}});
	}
	
	/**
	 * Adds the video subfolder's files to the same map, then moves on to photos. With no video
	 * subfolder it goes straight to photos.
	 */
	private void fetchVideos(final Device device, final HashMap<Integer, FileEntry> results) {
		if ((_videosPath == null) || (_videosPath.isEmpty())) {
			fetchPhotos(device, results);
		} else {
			String path = getTargetPath();
			if (path.endsWith("/") == false) {
				path += "/";
			}
			path += _videosPath;
			
			FileListTask task = new FileListTask(new IFileListTaskHandler() {
				@Override
				public void fileListCachedEntries(List<FileEntry> entries, boolean movingToSubFolder) {
				}

				@Override
				public void fileListSuccessful(List<FileEntry> entries, boolean movingToSubFolder) {
					for (FileEntry entry : entries) {
			      		if (entry.isDirectory() == false) {
				      		String ext = entry.getExtension().toLowerCase(Locale.US);
			      			String name = entry.getDisplayName() + ext;
			      			results.put(name.hashCode(), entry);
			      		}
			      	}
			      	
			      	Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 2 Complete - " + entries.size() + " items.");
					fetchPhotos(device, results);
				}

				@Override
				public void fileListFailed(boolean movingToSubFolder) {
					Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 2 Failed.");
					_backupState = AutoBackupState.ABS_Error;
					_backupErrorState = AutoBackupErrorState.ABES_TargetPathReadError;
					notifyBackupStateChange();
					return;
				}}, path, false, false);
				
			task.execute(device);
		}
	}
	
	private void fetchPhotos(final Device device, final HashMap<Integer, FileEntry> results) {
		if ((_photosPath == null) || (_photosPath.isEmpty())) {
			// _remoteDirItems is set only after the last listing. Phase 3, which polls this field,
			// therefore never sees a map that is only partly filled.
			_remoteDirItems = results;
		} else {
			String path = getTargetPath();
			if (path.endsWith("/") == false) {
				path += "/";
			}
			path += _photosPath;
			
			FileListTask task = new FileListTask(new IFileListTaskHandler() {
				@Override
				public void fileListCachedEntries(List<FileEntry> entries, boolean movingToSubFolder) {
				}

				@Override
				public void fileListSuccessful(List<FileEntry> entries, boolean movingToSubFolder) {
					for (FileEntry entry : entries) {
			      		if (entry.isDirectory() == false) {
				      		String ext = entry.getExtension().toLowerCase(Locale.US);
			      			String name = entry.getDisplayName() + ext;
			      			results.put(name.hashCode(), entry);
			      		}
			      	}
			      	
			      	Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 2 Complete - " + entries.size() + " items.");
					_remoteDirItems = results;
				}

				@Override
				public void fileListFailed(boolean movingToSubFolder) {
					Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 2 Failed.");
					_backupState = AutoBackupState.ABS_Error;
					_backupErrorState = AutoBackupErrorState.ABES_TargetPathReadError;
					notifyBackupStateChange();
					return;
				}}, path, false, false);
				
			task.execute(device);
		}
	}
	
	/**
	 * Stops if preparation was interrupted. Otherwise the gallery task is created and run on the
	 * main looper, asked for photos and videos according to the include options. An empty result
	 * finishes the run as Complete with zero totals.
	 */
	private void doPreparePhase2() {
		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 3 Starting.");
				
		if (_backupState != AutoBackupState.ABS_Prepare) {
			if (_prepareWakeLock != null) {
				_prepareWakeLock.release();
				_prepareWakeLock = null;
			}
			
			return;
		}
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {				
				GalleryTask task = new GalleryTask(_includePhotos, _includeVideos, new IGalleryTaskHandler() {
					@Override
					public void gallaryItems(GalleryManager galleryManager) {
						if (galleryManager == null) {
							Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 3 Complete - Nothing to Backup.");
							
							Application app = WearableSDK.getInstance().getApplication();
							if (app != null) {
								SharedPreferences.Editor editor = app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).edit();
								editor.putInt("AutoBackup_photos", 0);
								editor.putInt("AutoBackup_videos", 0);
								editor.putLong("AutoBackup_size", 0);
								editor.putLong("AutoBackup_date", new Date().getTime());
								editor.apply();
							}
							
							// Nothing was found to back up, so a later resume does not need
							// another preparation.
							_needToPrepare = false;
							
							_backupState = AutoBackupState.ABS_Complete;
							_backupErrorState = AutoBackupErrorState.ABES_None;
							notifyBackupStateChange();
							
							if (_prepareWakeLock != null) {
								_prepareWakeLock.release();
								_prepareWakeLock = null;
							}
							
							fireCompletionHandlers(true);
						} else {
							// Setting this field releases phase 4's wait loop.
							_assetsToProcess = galleryManager.itemsToFileEntries();
							_assetsToBackup = new ArrayList<FileEntry>();
							
					      	if (_assetsToProcess.size() == 0) {
					      		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 3 Complete - Nothing to Backup.");
								
								Application app = WearableSDK.getInstance().getApplication();
								if (app != null) {
									SharedPreferences.Editor editor = app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).edit();
									editor.putInt("AutoBackup_photos", 0);
									editor.putInt("AutoBackup_videos", 0);
									editor.putLong("AutoBackup_size", 0);
									editor.putLong("AutoBackup_date", new Date().getTime());
									editor.apply();
								}
								
								_needToPrepare = false;
										
								_backupState = AutoBackupState.ABS_Complete;
								_backupErrorState = AutoBackupErrorState.ABES_None;
								notifyBackupStateChange();
								
								if (_prepareWakeLock != null) {
									_prepareWakeLock.release();
									_prepareWakeLock = null;
								}
								
								fireCompletionHandlers(true);
					      	} else {
					      		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 3 Complete - " + _assetsToProcess.size() + " assets to process.");
					      	}
						}
					}});
				
				task.execute((Void)null);
			}});
	}
	
	private FileEntry entryForTarget(String target) {
		// Matches by hashCode only, using the same key that the listings use.
		return _remoteDirItems.get(target.hashCode());
	}
	
	/**
	 * On its own thread: loads the recorded backups, waits for the card listing, and prunes
	 * records whose file is gone or has a different length. Example: a record of 2048 bytes
	 * against 1024 bytes on the card is pruned. Phase 4 then runs on the same thread.
	 */
	private void doPreparePhase3() {
		if (_backupState != AutoBackupState.ABS_Prepare) {
			if (_prepareWakeLock != null) {
				_prepareWakeLock.release();
				_prepareWakeLock = null;
			}
			
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Step 4: Throw out targets that we already have backed up //
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 4 Starting - Pruning missing items.");
				
				DBManager db = WearableSDK.getInstance().getDB();
				
				_internalData = db.autoBackupItemsFor(_deviceID, _cardID, _targetPath);
				_itemsToRemove = new ArrayList<BackupItem>();
				
		      	if (_remoteDirItems == null) {
		      		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 4 Waiting for Step 2 to complete.");
		      		
		      		// Wait for Step 2
					while ((_remoteDirItems == null) && (_backupState == AutoBackupState.ABS_Prepare)) {
						try {
							Thread.sleep(250, 0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
		      	}
		      	
		      	if (_backupState != AutoBackupState.ABS_Prepare) {
		      		if (_prepareWakeLock != null) {
						_prepareWakeLock.release();
						_prepareWakeLock = null;
					}
					
					return;
				}
		      	
		      	if (_internalData == null) {
		      		_internalData = new ArrayList<BackupItem>();
		      	}
		      	
				FileEntry entry = null;
				for (BackupItem backupItem : _internalData) {
					entry = entryForTarget(backupItem.getAssetTargetName());
					if (entry == null) {
						_itemsToRemove.add(backupItem);
					} else {
						if (entry.getContentLength() != backupItem.getAssetSize()) {
							_itemsToRemove.add(backupItem);
						}
					}
				}
				
				// With these records gone, phase 4 finds no record for their asset URLs, so those
				// assets are copied again.
				_internalData.removeAll(_itemsToRemove);
				
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 4 Complete.");
				
				// Step 5: (1 Thread Only) determine which items to backup //
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 5 Starting - Determining items to backup.");
				doPreparePhase4();
			}}).start();
	}
	
	private BackupItem findItemForURL(String url) {
		// Linear search by source URL that returns the first match.
		for (BackupItem item : _internalData) {
			if (item.getAssetURL().equals(url)) {
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * An asset is skipped only when all three hold: a record exists for its URL, the recorded
	 * backup time is at or after the asset's last-modified time, and the card holds the recorded
	 * name at the same length. An asset modified after its backup time is copied again.
	 */
	private boolean shouldBackupAsset(FileEntry asset) {
		boolean backup = true;
		
		BackupItem item = findItemForURL(asset.getFullUrl(false, false));
		if (item != null) {
			Date date = asset.getLastModifiedDate();
			if (item.getBackupDateAsLong() >= date.getTime()) {
				FileEntry targetItem = entryForTarget(item.getAssetTargetName());
				if ((targetItem != null) && (targetItem.getContentLength() == asset.getContentLength())) {
					backup = false;
				}
			}
		}
		
		return backup;
	}
	
	/**
	 * Waits for the gallery scan, then drains _assetsToProcess from the front and keeps the assets
	 * that need backing up. The state is checked again before each asset is kept, so a stop
	 * part-way through ends the loop.
	 */
	private void doPreparePhase4() {
		if (_backupState == AutoBackupState.ABS_Prepare) {
			if (_assetsToProcess == null) {
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 4 Waiting for Step 3 to complete.");
				
				// Wait for Step 3
				while ((_assetsToProcess == null) && (_backupState == AutoBackupState.ABS_Prepare)) {
					try {
						Thread.sleep(250, 0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (_backupState != AutoBackupState.ABS_Prepare) {
					if (_prepareWakeLock != null) {
						_prepareWakeLock.release();
						_prepareWakeLock = null;
					}
					
					return;
				}
			}
			
			while (_assetsToProcess.size() > 0) {
				FileEntry asset = _assetsToProcess.get(0);
				_assetsToProcess.remove(asset);
				
				if (shouldBackupAsset(asset) == true) {
					if (_backupState != AutoBackupState.ABS_Prepare) {
						if (_prepareWakeLock != null) {
							_prepareWakeLock.release();
							_prepareWakeLock = null;
						}
						
						return;
					}
					
					if (_assetsToBackup == null) {
						if (_prepareWakeLock != null) {
							_prepareWakeLock.release();
							_prepareWakeLock = null;
						}
						
						return;
					}
					
					_assetsToBackup.add(asset);
				}
			}
			
			// Setting this to null makes the next preparation's phase 4 wait for a new scan
			// result.
			_assetsToProcess = null;
			doPreparePhase5();
		} else {
			if (_prepareWakeLock != null) {
				_prepareWakeLock.release();
				_prepareWakeLock = null;
			}
		}
	}
	
	/**
	 * A name chosen earlier in this run is refused. A recorded backup with this name is reusable
	 * only for the same asset URL. Otherwise any file of that name on the card, matched by hash,
	 * blocks the name. Example: "x.jpg" recorded for this same URL can be chosen again even though
	 * it is on the card.
	 */
	private boolean canUseName(String name, String fullURL, List<String> usedNames) {
		for (String usedName : usedNames) {
			if (usedName.equals(name)) {
				return false;
			}
		}
		
		for (BackupItem backupItem : _internalData) {
			if (backupItem.getAssetTargetName().equals(name)) {
				// A name already used for the same asset may be reused
				return backupItem.getAssetURL().equals(fullURL) ? true : false;
			}
		}
		
		if (_remoteDirItems.containsKey(name.hashCode())) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Gallery-backed items are named by creation date and other items by display name, with the
	 * lower-cased extension added. On a collision, _1, _2 and so on go before the extension until
	 * canUseName accepts the name.
	 */
	private String findSafeTargetName(FileEntry item, List<String> usedNames) {
		String targetName = null;
		String ext = item.getExtension().toLowerCase(Locale.US);
		if (item.isBackedByGalleryItem()) {
			targetName = defaultFormatter.format(item.getCreationDate()) + ext;
		} else {
			targetName = item.getDisplayName() + ext;
		}
		
		int counter = 0;
		while (canUseName(targetName, item.getFullUrl(false, false), usedNames) == false) {
			counter++;
			if (item.isBackedByGalleryItem()) {
				targetName = defaultFormatter.format(item.getCreationDate()) + "_" + counter + ext;
			} else {
				targetName = item.getDisplayName() + "_" + counter + ext;
			}
		}
		
		return targetName;
	}
	
	/**
	 * When there are assets, it sets the total, picks a unique name for each, sums their sizes and
	 * checks card 0's free space. Free space equal to the required size is not enough: 500 free
	 * against 500 required gives NoSpace. With no assets, the run finishes as Complete with zero
	 * totals and the completion handlers fire.
	 */
	private void doPreparePhase5() {
		if (_backupState != AutoBackupState.ABS_Prepare) {
			if (_prepareWakeLock != null) {
				_prepareWakeLock.release();
				_prepareWakeLock = null;
			}
			
			return;
		}
		
		if (_assetsToBackup.size() > 0) {
			Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 5 Complete - Backing up " + _assetsToBackup.size() + " items.");
			_totalItems = _assetsToBackup.size();
			
			_targetNames = new SparseArray<String>();
			
			Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Starting Step 6 - Calculate Target Names");
			String candidateName = null;
			ArrayList<String> usedNames = new ArrayList<String>();
			long requiredSpace = 0;
			for (FileEntry item : _assetsToBackup) {
				candidateName = findSafeTargetName(item, usedNames);
				// Every pick is added to usedNames, so two assets in this run cannot get the same
				// name.
				usedNames.add(candidateName);
				
				// Keyed by the backing gallery item ID. Every asset here needs a backing gallery
				// item, and a repeated ID replaces the earlier name.
				_targetNames.put(item.getBackingGalleryItem().getID(), candidateName);
				requiredSpace += item.getContentLength();
			}
			
			// Nothing later in the preparation reads these, so they are released here.
			_internalData = null;
			_remoteDirItems = null;
			Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 6 Complete - Calculated Target Names");
			
			Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Starting Step 7 - Checking Space");
			Device device = WearableSDK.getInstance().getCurrentDevice();
			if (device.getDeviceSettings().getNumberOfCards() > 0) {
				CardInfo info = device.getDeviceSettings().getCard(0);
				long freeSpace = info.getFree();
				if (freeSpace <= requiredSpace) {
					Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 7 - Not enough SD Card space for gallery sync - " + requiredSpace + " required vs " + freeSpace + "free");
					_needToPrepare = false;
					
					_backupState = AutoBackupState.ABS_NoSpace;
					_backupErrorState = AutoBackupErrorState.ABES_None;
					notifyBackupStateChange();
					
					if (_prepareWakeLock != null) {
						_prepareWakeLock.release();
						_prepareWakeLock = null;
					}
					
					return;
				} else {
					Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 7 Complete - Space OK - " + requiredSpace);
					doPreparePhase6();
				}
			} else {
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 7 - No SD Card for gallery sync - " + requiredSpace + " required");
				_needToPrepare = false;
				
				_backupState = AutoBackupState.ABS_NoSpace;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				if (_prepareWakeLock != null) {
					_prepareWakeLock.release();
					_prepareWakeLock = null;
				}
				
				return;
			}
		} else {
			Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 5 Complete - Nothing new to backup");
			
			Application app = WearableSDK.getInstance().getApplication();
			if (app != null) {
				SharedPreferences.Editor editor = app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).edit();
				editor.putInt("AutoBackup_photos", 0);
				editor.putInt("AutoBackup_videos", 0);
				editor.putLong("AutoBackup_size", 0);
				editor.putLong("AutoBackup_date", new Date().getTime());
				editor.apply();
			}
			
			_needToPrepare = false;
			
			_backupState = AutoBackupState.ABS_Complete;
			_backupErrorState = AutoBackupErrorState.ABES_None;
			notifyBackupStateChange();
			
			if (_prepareWakeLock != null) {
				_prepareWakeLock.release();
				_prepareWakeLock = null;
			}
			
			fireCompletionHandlers(true);
		}
	}
	
	private void saveBackupData(DBManager db, FileEntry entry) {
		// The record stores the source URL, chosen name, current time and size under the device,
		// card and target key. shouldBackupAsset compares its time in the next run.
		db.addAutoBackupItemFor(_deviceID, _cardID, _targetPath, entry.getFullUrl(false, false), _targetNames.get(entry.getBackingGalleryItem().getID()), new Date(), entry.getContentLength());
	}
	
	/**
	 * Deletes pruned records and saves records for every asset before any copy is queued. It then
	 * registers as the proxy's handler, builds the video and photo base URLs, publishes
	 * placeholder statuses, and queues copies between beginItemTransfer and commitItemTransfer
	 * calls.
	 */
	private void doPreparePhase6() {
		if (_backupState != AutoBackupState.ABS_Prepare) {
			if (_prepareWakeLock != null) {
				_prepareWakeLock.release();
				_prepareWakeLock = null;
			}
			
			return;
		}
		// Step 8: Kick off the deletion of the old entries (no need to re-save these) //
		DBManager db = WearableSDK.getInstance().getDB();
		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 8 Starting - Cleaning up internal backup DB....");
		for (BackupItem backupItem : _itemsToRemove) {
			db.deleteAutoBackupItemFor(_deviceID, _cardID, _targetPath, backupItem.getAssetURL());
		}
		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 8 Complete.");
		
		// Step 10: Add these items to the DB so we can keep track of them later //
		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Starting Step 10 - Saving Data.");
		for (FileEntry entry : _assetsToBackup) {
			saveBackupData(db, entry);
		}
		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 10 Complete - Data Saved.");
		
		// Step 9: Add the entries to the thread (keep adding) //
		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Starting Step 9 - Queuing items to background service.");
		BackgroundTransferProxy proxy = getBTP();
		
		proxy.addHandler(this);
		
		final Device device = WearableSDK.getInstance().getCurrentDevice();
		int counter = 0;
		String password = null;
		
		if (device != null) {
			ISettingsManager mgr = device.getDeviceSettings();
			if (mgr != null) {
				// Here the password is looked up by the settings' SSID and MAC.
				password = mgr.getSecurity().homeNetworkSecurityPasswordForDevice(mgr.getSSID(), mgr.getMACAddress());
			}
		}
		
		// Build the target URLs
		String videosURL = _targetURL;
		String photosURL = _targetURL;
		
		if ((_videosPath != null) && (_videosPath.isEmpty() == false)) {
			if (videosURL.endsWith("/") == false) {
				videosURL += "/";
			}
			
			videosURL += _videosPath;
		}
		
		if ((_photosPath != null) && (_photosPath.isEmpty() == false)) {
			if (photosURL.endsWith("/") == false) {
				photosURL += "/";
			}
			
			photosURL += _photosPath;
		}
		
		ArrayList<IAutoBackupItemStatus> tempState = new ArrayList<IAutoBackupItemStatus>();
		for (FileEntry entry : _assetsToBackup) {
			String fullURL = entry.getFullUrl(false, false);
			long size = 0;
			
			// The placeholder size comes from the local file and is 0 if the file is missing.
			File file = new File(fullURL);
			if (file.exists()) {
				size = file.length();
			}
			
			String targetBaseURL;
			if (entry.isSupportedVideo()) {
				targetBaseURL = videosURL;
			} else {
				targetBaseURL = photosURL;
			}
			
			final String targetName = _targetNames.get(entry.getBackingGalleryItem().getID());
			// The leading slash is removed and a trailing slash added when the base is not empty.
			// "/Backup/Movies" with "a.mp4" gives "/files/Backup/Movies/a.mp4". A base of "/"
			// becomes "", giving "/files/a.mp4".
			if (targetBaseURL.startsWith("/")) {
				targetBaseURL = targetBaseURL.substring(1);
			}
			
			if ((targetBaseURL.length() < 1) == false) {
				if (targetBaseURL.endsWith("/") == false) {
					targetBaseURL += "/";
				}
			}
			
			String destURL = String.format(Locale.US, "/files/%s%s", targetBaseURL,  targetName);
			AutoBackupItemStatus status = new AutoBackupItemStatus(fullURL, destURL, size);
			tempState.add(status);
		}
		_tempItemStatus = tempState;
		
		// Queue the transfers in batches of 25
		proxy.beginItemTransfer();
		
		for (FileEntry entry : _assetsToBackup) {
			// The state is checked before each item. A stop, pause or error commits whatever is
			// open, empties the proxy, releases the lock and ends queuing.
			if ((_backupState == AutoBackupState.ABS_Prepare) || (_backupState == AutoBackupState.ABS_Running)) {
				// Do nothing
			} else {
				proxy.commitItemTransfer();
				proxy.removeAll(new IBackgroundTransferOperationCompleteHandler() {
					@Override
					public void operationCompleted() {
						// Do nothing
					}});
				
				if (_prepareWakeLock != null) {
					_prepareWakeLock.release();
					_prepareWakeLock = null;
				}
				
				return;
			}
			
			String targetBaseURL;
			if (entry.isSupportedVideo()) {
				targetBaseURL = videosURL;
			} else {
				targetBaseURL = photosURL;
			}
			
			if (_sendImages) {
				// Copies go to the device that is current at this moment, into the video or photo
				// base URL under the chosen name. The thumbnail is passed only when _sendImages is
				// set.
				proxy.queueCopyToDevice(entry, WearableSDK.getInstance().getCurrentDevice(), targetBaseURL, _targetNames.get(entry.getBackingGalleryItem().getID()), 128, entry.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop), password);
			} else {
				proxy.queueCopyToDevice(entry, WearableSDK.getInstance().getCurrentDevice(), targetBaseURL, _targetNames.get(entry.getBackingGalleryItem().getID()), 128, null, password);
			}
			
			counter++;
			// counter is never reset, so this runs only once, after the 25th item. Example with 60
			// assets: items 1 to 25 are committed here and Running is announced, so copies begin.
			// Items 26 to 60 go in the commit after the loop.
			if (counter == 25) {
				proxy.commitItemTransfer();
				
				Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 9 - Backup Starting...not finished queuing...will continue.");
				_needToPrepare = false;	
				
				_backupState = AutoBackupState.ABS_Running;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				proxy.beginItemTransfer();
			}
		}
		
		// The final commit makes the placeholders unneeded. The state becomes Running and the wake
		// lock is released.
		proxy.commitItemTransfer();
		Log.d("WearableSDK", "AutoBackupManager::doPrepare() - Step 9 Complete - Finished Queuing.");
		
		_tempItemStatus = null;
		
		_needToPrepare = false;	
		
		_backupState = AutoBackupState.ABS_Running;
		_backupErrorState = AutoBackupErrorState.ABES_None;
		notifyBackupStateChange();
		
		if (_prepareWakeLock != null) {
			_prepareWakeLock.release();
			_prepareWakeLock = null;
		}
	}
	
	@Override
	public void itemsUpdated() {
		// Ignore
	}
	
	@Override
	public void progressUpdate(long requestHandle, String assetName, float progress, long bytes) {
		notifyDetailedProgressChanged(assetName, progress, bytes);
	}
	
	/**
	 * Maps proxy error codes to error states. -1 means no error, and any code not listed becomes
	 * ABES_TransferError.
	 */
	private void updateErrorStateWithCode(int code) {
		if (code == -1) {
			_backupErrorState = AutoBackupErrorState.ABES_None;
		} else if (code == WearableConstants.BTS_FILE_STATUS_ERROR_NO_CARD) {
			_backupErrorState = AutoBackupErrorState.ABES_TransferNoCard;
		} else if (code == WearableConstants.BTS_FILE_STATUS_ERROR_WRONG_CARD) {
			_backupErrorState = AutoBackupErrorState.ABES_TransferWrongCard;
		} else if (code == WearableConstants.BTS_FILE_STATUS_ERROR_NOT_MOUNTED) {
			_backupErrorState = AutoBackupErrorState.ABES_TransferCardNotMounted;
		} else if (code == WearableConstants.BTS_FILE_STATUS_ERROR_READ_ONLY) {
			_backupErrorState = AutoBackupErrorState.ABES_TransferCardReadOnly;
		} else if (code == WearableConstants.BTS_FILE_STATUS_ERROR_NO_SPACE_ALRAREL) {
			_backupErrorState = AutoBackupErrorState.ABES_TransferCardNoSpace;
		} else if (code == WearableConstants.BTS_FILE_STATUS_ERROR_UPLOAD_ERROR) {
			_backupErrorState = AutoBackupErrorState.ABES_TransferError;
		} else {
			_backupErrorState = AutoBackupErrorState.ABES_TransferError;
		}
	}
	
	@Override
	public void stateUpdate() {
		if (_backupState != AutoBackupState.ABS_Running) {
			// Ignore Callbacks
			return;
		}
		
		if (validateBackupState() == false) {
			return;
		}
		
		BackgroundTransferProxy proxy = getBTP();
		final int code = proxy.hasError();
		if (code != -1) {
			getBTP().removeAll(new IBackgroundTransferOperationCompleteHandler() {
				@Override
				public void operationCompleted() {
					_backupState = AutoBackupState.ABS_Error;
					updateErrorStateWithCode(code);
					
					notifyBackupStateChange();
				}});
		} else {
			int completed = proxy.completedItems();			
			if (completed == _totalItems) {
				// Don't actually know which ones are complete, so we'll just fake it
				_completedItems = completed - 1;
			
				copyToComplete(null);
			}
		}
	}
	
	@Override
	public void copyToComplete(FileEntry newEntry) {
		if (_backupState != AutoBackupState.ABS_Running) {
			// Ignore Callbacks
			return;
		}
		
		_completedItems++;
		Log.d("WearableSDK", "AutoBackupManager::copyToComplete() - Item Complete (" + _completedItems + " of " + _totalItems + ").");
		
		if (_completedItems >= _totalItems) {
			Log.d("WearableSDK", "AutoBackupManager::copyToComplete() - Backup Complete.");
			
			_backupErrorState = AutoBackupErrorState.ABES_None;
			
			// Finishing is no longer Running, so further callbacks are ignored while the delayed
			// clean-up waits.
			_backupState = AutoBackupState.ABS_Finishing;
			notifyBackupStateChange();
			notifyBackupStateChange();
			
			int photoTemp = 0;
			int videoTemp = 0;
			long sizeTemp = 0;
			if (_assetsToBackup != null) {
				for (FileEntry entry : _assetsToBackup) {
					sizeTemp += entry.getContentLength();
					if (entry.isSupportedVideo()) {
						videoTemp++;
					} else {
						photoTemp++;
					}
				}
			}
			
			// Lets not block the callback thread...go to the next run loop
			final int photos = photoTemp;
			final int videos = videoTemp;
			final long size = sizeTemp;
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getBTP().removeAll(new IBackgroundTransferOperationCompleteHandler() {
						@Override
						public void operationCompleted() {
							Application app = WearableSDK.getInstance().getApplication();
							if (app != null) {
								SharedPreferences.Editor editor = app.getSharedPreferences("AutoBackup", Context.MODE_PRIVATE).edit();
								editor.putInt("AutoBackup_photos", photos);
								editor.putInt("AutoBackup_videos", videos);
								editor.putLong("AutoBackup_size", size);
								editor.putLong("AutoBackup_date", new Date().getTime());
								editor.apply();
							}
							
							_backupErrorState = AutoBackupErrorState.ABES_None;
							
							_backupState = AutoBackupState.ABS_Complete;
							notifyBackupStateChange();
							
							_assetsToBackup = null;
							fireCompletionHandlers(true);
						}});
				}
			}, 500);
		} else {
			notifyBackupStateChange();
			
			notifyBackupStateProgressChange();
		}
	}
	
	/**
	 * Returns false at once when the device changed. The switch to Error with
	 * ABES_DeviceStateChanged happens later, once the proxy reports that it is empty.
	 */
	private boolean validateBackupState() {
		boolean valid = true;
		if (isBackingUpToCorrectDevice() == false) {
			Log.d("WearableSDK", "AutoBackupManager::validateBackupState() - Reported device changed.  Stopping.");
			getBTP().removeAll(new IBackgroundTransferOperationCompleteHandler() {
				@Override
				public void operationCompleted() {
					_backupState = AutoBackupState.ABS_Error;
					_backupErrorState = AutoBackupErrorState.ABES_DeviceStateChanged;
					
					notifyBackupStateChange();
				}});
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Checks only while running. The BSSID must match when both values are known, the MAC must
	 * match, and card 0 must exist with the serial captured during preparation. No current device,
	 * or no settings, counts as correct.
	 */
	private boolean isBackingUpToCorrectDevice() {
		boolean result = false;
		
		if (isRunning() == true) {
			String currentSSID = getCurrentWiFiSSID();
			Log.d("WearableSDK", "AutoBackupManager::isBackingUpToCorrectDevice() - Checking if still correct device (" + currentSSID + " vs expected " + _deviceSSID + ").");
			
			if ((currentSSID != null) && (_deviceSSID != null)) {
				if (currentSSID.equals(_deviceSSID) == false) {
					Log.e("WearableSDK", "SSID: " + currentSSID + " vs " + _deviceSSID);
					return result;
				}
			}
			
			if (WearableSDK.getInstance() != null) {
				final Device device = WearableSDK.getInstance().getCurrentDevice();
				if (device == null) {
					return true;
				}
				
				ISettingsManager settings = device.getDeviceSettings();
				if (settings != null) {
					if (settings.getMACAddress().equals(_deviceID) == false) {
						Log.e("WearableSDK", "MAC: " + settings.getMACAddress() + " vs " + _deviceID);
						return result;
					}
					
					if (settings.getNumberOfCards() == 0) {
						Log.e("WearableSDK", "Card missing!");
						return result;
					}
					
					CardInfo card = settings.getCard(0);
					if (card.getSerial().equals(_cardID) == false) {
						Log.e("WearableSDK", "Card: " + card.getSerial() + " vs " + _cardID);
						return result;
					}
				}
			}
		}
		
		return true;
	}

	@Override
	public void copyFromComplete(FileEntry newEntry) {
		// Ignore - we don't copy from device to phone
	}

	/**
	 * Restarts only from ABS_SDKPaused with no SDK operations open. It prepares again if
	 * _needToPrepare is set, and otherwise resumes queued transfers and reports progress.
	 */
	private void maybeRestartBackup() {
		if ((_sdkPauseCount == 0) && (_backupState == AutoBackupState.ABS_SDKPaused)) {
			Log.d("WearableSDK", "AutoBackupManager::maybeRestartBackup() - Restarting Backup.");
			
			// OK to restart, nothing is going on
			if (_needToPrepare) {
				_backupState = AutoBackupState.ABS_Prepare;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				// Do preparation so we know what there is to backup
				doPrepare();
			} else {
				_backupState = AutoBackupState.ABS_Running;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				getBTP().resumeAll(null);
				notifyBackupStateChange();
				
				notifyBackupStateProgressChange();
			}
		}
	}
	
	/**
	 * Lowers the count and sets it back to 0 if it went negative. When the count reaches 0 while
	 * SDKPaused, the restart is retried after 2000 ms, and only if no new operation started in
	 * that time. The delayed check runs outside this lock.
	 */
	public void finishSDKOperation() {
		synchronized(this) {
			Log.d("WearableSDK", "AutoBackupManager::finishSDKOperation() - SDK Operation finished.");
			
			_sdkPauseCount--;
			if (_sdkPauseCount < 0) {
				Log.e("WearableSDK", "AutoBackupManager::finishSDKOperation() - SDK Operation begin/finish mismatch - fixing.");
				_sdkPauseCount = 0;
			}
			
			if ((_sdkPauseCount == 0) && (_backupState == AutoBackupState.ABS_SDKPaused)) {
				Log.d("WearableSDK", "AutoBackupManager::finishSDKOperation() - Queuing for backup restart - 2 seconds.");
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (_sdkPauseCount == 0) {
							maybeRestartBackup();
						}
					}
				}, 2000);
			}
		}
	}
	
	/**
	 * Raises the count. Only a Running backup is paused. If every operation has finished by the
	 * time the proxy confirms the pause, the backup restarts at once. Backups in other states,
	 * including Prepare, are left unchanged.
	 */
	public void beginSDKOperation() {
		synchronized(this) {
			Log.d("WearableSDK", "AutoBackupManager::beginSDKOperation() - SDK Operation Starting.");
			
			_sdkPauseCount++;
			if (_backupState == AutoBackupState.ABS_Running) {
				Log.d("WearableSDK", "AutoBackupManager::beginSDKOperation() - Pausing Backup.");
				
				// Flip us over to pausing
				_backupState = AutoBackupState.ABS_SDKPaused;
				_backupErrorState = AutoBackupErrorState.ABES_None;
				notifyBackupStateChange();
				
				// Pause the BTS
				getBTP().pauseAll(new IBackgroundTransferOperationCompleteHandler() {
					@Override
					public void operationCompleted() {
						if (_sdkPauseCount == 0) {
							maybeRestartBackup();
						}
					}});
			}
		}
	}
	
	/**
	 * Unknown or repeated states are ignored. A Running backup that sees BS_Critical moves to
	 * BatteryPaused and pauses the proxy. A BatteryPaused backup that sees any known non-critical
	 * state prepares again or resumes, depending on _needToPrepare.
	 */
	public void updateBatteryState(BatteryState state) {
		if ((state != _lastKnownBatteryState) && (state != BatteryState.BS_Unknown)) {
			_lastKnownBatteryState = state;
			
			if (_backupState == AutoBackupState.ABS_Running) {
				// Check for change to low battery state
				if (state == BatteryState.BS_Critical) {
					// Flip us over to pausing
					_backupState = AutoBackupState.ABS_BatteryPaused;
					_backupErrorState = AutoBackupErrorState.ABES_None;
					getBTP().pauseAll(null);
					notifyBackupStateChange();
				}
			} else if (_backupState == AutoBackupState.ABS_BatteryPaused) {
				if (state != BatteryState.BS_Critical) {
					// OK to restart, nothing is going on
					if (_needToPrepare) {
						_backupState = AutoBackupState.ABS_Prepare;
						_backupErrorState = AutoBackupErrorState.ABES_None;
						notifyBackupStateChange();
						
						// Do preparation so we know what there is to backup
						doPrepare();
					} else {
						_backupState = AutoBackupState.ABS_Running;
						_backupErrorState = AutoBackupErrorState.ABES_None;
						getBTP().resumeAll(null);
						notifyBackupStateChange();
					}
				}
			}
		}
	}
}
