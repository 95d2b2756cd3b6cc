/*
 * Deletes a file or folder on the device in the background, with automatic backup paused for the
 * run. The handler constructor deletes a FileEntry and reports deleteSuccessful or deleteFailed,
 * optionally asking the device to reload its settings afterwards. The path constructor deletes a
 * raw path with no handler, so no callback fires. Both modes first check that the first card
 * exists, is mounted and is writable, setting _cardIssue and failing otherwise.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.WearableSDK;

/**
 * Class DeleteTask performs a delete operation in the background (asynchronously)
 */
public final class DeleteTask extends AsyncTask<Device, Void, Boolean> implements IProgressUpdate {
	IDeleteTaskHandler _handler = null;
	FileEntry _entry = null;
	/**
	 * When true, getSettings is requested after the delete whether it succeeded or failed.
	 */
	boolean _reloadSettings = false;
	/**
	 * Non-null only in path mode; doInBackground picks its branch by this field, not by _entry.
	 */
	String _path = null;
	boolean _cardIssue = false;
	private volatile boolean _backupPaused = false;
	
	
	/**
	 * Constructor
	 * @param handler object that will handle callbacks for this class
	 * @param entry the file entry to be deleted
	 * @param reloadSettings if true a request will be sent to reload the device settings after the delete
	 */
	public DeleteTask(IDeleteTaskHandler handler, FileEntry entry, boolean reloadSettings) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		}
		if (entry == null) {
			throw new IllegalArgumentException("entry");
		}
		_handler = handler;
		_entry = entry;
		_reloadSettings = reloadSettings;
		_path = null;
	}
	
	
	/**
	 * Path mode: _handler and _entry stay null, so fireSuccess and fireFail do nothing and
	 * doInBackground must take the _path branch.
	 */
	public DeleteTask(String path) {
		_handler = null;
		_entry = null;
		_reloadSettings = false;
		_path = path;
	}
	
	
	private void restartBackup() {
		if (!_backupPaused) {
			return;
		}
		_backupPaused = false;
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null) {
			AutoBackupManager backupManager = (AutoBackupManager)device.getAutoBackupManager();
			backupManager.finishSDKOperation();
		}
	}
	
	
	private void pauseBackup() {
		_backupPaused = true;
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null) {
			AutoBackupManager backupManager = (AutoBackupManager)device.getAutoBackupManager();
			backupManager.beginSDKOperation();
		}
	}
	
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// AsyncTask calls onCancelled instead of onPostExecute after a cancel; without this call
		// the backup manager would stay paused.
		restartBackup();
	}
	
	
	@Override
	protected void onPostExecute(Boolean result) {
		restartBackup();
		
		if (result.booleanValue()) {
			fireSuccess();
		} else {
			fireFail();
		}
	}
	
	/**
	 * Fires the deleteSuccessful callback on the handler object
	 */
	private synchronized void fireSuccess() {
		if (_handler != null) {
			_handler.deleteSuccessful(_entry);
		}
	}
	
	/**
	 * Fires the deleteFailed callback on the handler object
	 */
	private synchronized void fireFail() {
		if (_handler != null) {
			_handler.deleteFailed(_cardIssue, _entry);
		}
	}
	
	
	@Override
	protected Boolean doInBackground(Device... devices) {
		pauseBackup();
		Boolean result = false;
		Device device = devices[0];
        if (device != null) {
            ISettingsManager settings = device.getDeviceSettings();
            // A null settings object skips the card checks, and the delete is tried anyway.
            if (settings != null) {
				if (settings.getNumberOfCards() == 0) {
					_cardIssue = true;
					return false;
				} else {
					if (settings.getCard(0).getStatus() != CardStatus.CS_Mounted ||
						settings.getCard(0).isReadOnly()) {
						_cardIssue = true;
						return false;
					}
				}
        	}
            
            if (_path != null) {
            	// The result is set true whatever doDelete returns.
            	device.getHardwareManager().doDelete(_path, false, true, this);
            	result = true;
            } else {
	            result = device.getHardwareManager().doDelete(_entry.getFullUrl(false, false), _entry.isDirectory(), false, this);
				if (result) { 
					String mac = "";
					String serial = "";
					if (settings != null) {
						mac = settings.getMACAddress();
						CardInfo card = settings.getCard(0);
						if (card != null) {
							serial = card.getSerial();
						}
					}
					
					try {
            			// A half-second pause runs after a successful delete and before any
            			// settings reload; an interrupt just ends it early.
            			Thread.sleep(500);
            		} catch (InterruptedException exc) {
            			
            		}
            		
	            	Log.d("WearableSDK", "DeleteTask::doInBackground() - File delete returned: OK");
	            	
					if (_reloadSettings) {
						device.getHardwareManager().getSettings();
					}
				} else {
					Log.d("WearableSDK", "DeleteTask::doInBackground() - File delete returned: error.");
					if (_reloadSettings) {
						device.getHardwareManager().getSettings();
					}
				}
    		} 
        }
		
		return result;
	}
	
	
	@Override
	public void diskFull() {
		// no need to implement here
	}
	
	
	@Override
	public void updateProgress(long bytesSent) {
		// no need to implement here
	}
	
}
