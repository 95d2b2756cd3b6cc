package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.WearableSDK;

/**
 * Task that checks the device's first card, then copies one file entry on the device with WebDAV
 * COPY to the folder newName under /files, and reports the outcome through copySuccessful or
 * copyFailed on the handler.
 */
public final class CopyTask extends AsyncTask<Device, Void, Boolean> implements IProgressUpdate {

	private ICopyTaskHandler _handler = null;
	private FileEntry _entry = null;
	private String _newName = null;
	private boolean _cardIssue = false;
	private volatile boolean _backupPaused = false;
	
	/**
	 * All three arguments are required. A null argument throws IllegalArgumentException carrying
	 * the argument's name.
	 */
	public CopyTask(ICopyTaskHandler handler, FileEntry entry, String newName) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		} else if (entry == null) {
			throw new IllegalArgumentException("entry");
		} else if (newName == null) {
			throw new IllegalArgumentException("newName");
		}
		_handler = handler;
		_entry = entry;
		_newName = newName;
	}

	
	/**
	 * Pairs with pauseBackup. AsyncTask calls exactly one of onCancelled or onPostExecute, so each
	 * beginSDKOperation gets one finishSDKOperation.
	 */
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
			_handler.copySuccessful(_entry);
		}
	}
	
	
	private synchronized void fireFail() {
		if (_handler != null) {
			_handler.copyFailed(_cardIssue, _entry);
		}
	}
	
	
	@Override
	protected Boolean doInBackground(Device... devices) {
		pauseBackup();
		Boolean result = false;
		// Only the first device is used, so execute must be given at least one argument.
		Device device = devices[0];
		String url = _entry.getFullUrl(false, false);
		String filename = _entry.getDisplayName() +_entry.getExtension();
		// This failure leaves _cardIssue false, so the handler sees it as a non-card failure.
		if (url.startsWith("/")) {
			return false;
		}
		int rootIdx = url.indexOf("/files/");
		String destination = url.substring(0, rootIdx);
		destination += "/files" + _newName + filename;
		if (device != null) {
			ISettingsManager settings = device.getDeviceSettings();
			if (settings != null) {
				// No card, or a first card that is unmounted or read-only, sets _cardIssue. If
				// settings is null the checks are skipped and the copy is tried.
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
			result = copyImage(device, url, destination);
		}
		return result;
	}
	
	
	/**
	 * A full or read-only card answering the copy sets _cardIssue through diskFull.
	 */
	private boolean copyImage(Device device, String url, String destination) {
		return device.getHardwareManager().doCopy(url, _entry.isDirectory(), destination, this);
	}
	
	
	@Override
	public void diskFull() {
		_cardIssue = true;
	}
	
	
	@Override
	public void updateProgress(long value) {
		// A copy on the device reports no progress.
	}
	
}
