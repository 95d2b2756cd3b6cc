/*
 * Creates a directory on the device in the background and reports the result to a handler.
 * doInBackground pauses automatic backup and fails with a card issue when the first card is
 * missing, unmounted or read-only. Otherwise it asks the hardware manager to create _path and
 * waits two seconds after a success. onPostExecute or onCancelled resumes backup, and
 * onPostExecute then calls createDirectorySuccessful or createDirectoryFailed.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.WearableSDK;

public final class CreateDirectoryTask extends AsyncTask<Device, Void, Boolean> implements IProgressUpdate {
	ICreateDirectoryTaskHandler _handler = null;
	String _path = null;
	boolean _cardIssue = false;
	/**
	 * Set on the background thread by pauseBackup and read on the UI thread by restartBackup. If
	 * the task is cancelled before doInBackground starts, the flag is still false and
	 * finishSDKOperation is skipped.
	 */
	private volatile boolean _backupPaused = false;
	
	
	public CreateDirectoryTask(ICreateDirectoryTaskHandler handler, String path) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		}
		if (path == null) {
			throw new IllegalArgumentException("path");
		}
		_handler = handler;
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
	
	
	private synchronized void fireSuccess() {
		if (_handler != null) {
			_handler.createDirectorySuccessful(_path);
		}
	}
	
	
	private synchronized void fireFail() {
		if (_handler != null) {
			_handler.createDirectoryFailed(_cardIssue, _path);
		}
	}
	
	
	@Override
	protected Boolean doInBackground(Device... devices) {
		pauseBackup();
		Boolean result = false;
		try {
            Device device = devices[0];
            if (device != null) {
            	ISettingsManager settings = device.getDeviceSettings();
            	if (settings != null) {
    				// If settings is null these checks are skipped and the create is tried anyway;
    				// an early false here still reaches createDirectoryFailed with cardIssue true.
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
	            result = device.getHardwareManager().doCreateDirectory(_path, this);
	            if (result) {
	            	Log.d("WearableSDK", "CreateDirectoryTask::doInBackground() - Directory create returned: OK");
	    			// Wait a small amount of time for directory to be completely created on the device
	            	try {
	            		// An interrupted sleep is only logged, and the result stays true.
	            		Thread.sleep(2000);
	            	} catch (InterruptedException exc) {
	            		Log.d("WearableSDK", "CreateDirectoryTask::doInBackground() - Thread interrupted when waiting for directory creation to settle.");
	            	}
	    		} else {
	    			Log.d("WearableSDK", "CreateDirectoryTask::doInBackground() - Directory create returned: error.");
	    		}
               
            }
		} catch (Exception exc) {
			// Any exception from the device calls becomes a failed result, so
			// createDirectoryFailed receives cardIssue false.
			Log.e("WearableSDK", "CreateDirectoryTask::doInBackground() - Exception while trying to create directory: "+exc.toString());
			result = false;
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
