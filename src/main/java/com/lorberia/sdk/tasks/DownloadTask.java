/*
 * Downloads one remote file from the device to a local path in the background and reports the
 * result to a handler. doInBackground pauses automatic backup and hands the local, remote and
 * cache paths, modification time and content length to the hardware manager, with this task as
 * progress listener. onPostExecute resumes backup and calls downloadSuccess or downloadFailed with
 * the local path. hasEnoughSpace lets a caller check free local space first; the task itself does
 * not call it.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;

/**
 * DownloadTask class executes a download request in the background (asynchronously).
 */
public final class DownloadTask extends AsyncTask<Device, Void, Boolean> implements IProgressUpdate {
	private IDownloadTaskHandler _handler = null;
	private String _localPath = null;
	private String _remotePath = null;
	private String _cachePath = null;
	private long _lastModified;
	private long _contentLength;
	private volatile boolean _backupPaused = false;
	
	/**
	 * Constructor
	 */
	public DownloadTask(IDownloadTaskHandler handler, String localPath, String remotePath, String cachePath, long lastModified, long contentLength) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		} else if (localPath == null) {
			throw new IllegalArgumentException("localPath");
		} else if (remotePath == null) {
			throw new IllegalArgumentException("remotePath");
		} else if (cachePath == null) {
			throw new IllegalArgumentException("cachePath");
		}
		_handler = handler;
		_localPath = localPath;
		_remotePath = remotePath;
		_cachePath = cachePath;
		_lastModified = lastModified;
		_contentLength = contentLength;
	}
	
	
    private static long availableSpace(String root) {
        StatFs stat = new StatFs(root);
        // Both factors are widened to long before multiplying so large volumes do not overflow
        // int; for example, 4096-byte blocks times 1000 available blocks give 4096000.
        long ret = ((long)stat.getBlockSize())*(long)stat.getAvailableBlocks();
        return ret;
    }
    
    
	/**
	 * Checks if the local system has enough space to hold the downloaded file
	 * @return True if the local system has enough space to hold the downloaded file
	 */
	public boolean hasEnoughSpace() {
    	File path = new File(_localPath);
    	String parent = path.getParent();
    	// A bare file name has no parent, so "/" is measured instead.
    	if (parent == null) {
    		parent = "/";
    	}
        long sizeAvailable = availableSpace(parent);
        // The comparison is strict: a file exactly as large as the free space fails the check,
        // e.g. 4096000 bytes against 4096000 free.
        return sizeAvailable > _contentLength;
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
		// Runs instead of onPostExecute after a cancel, so backup is resumed either way.
		restartBackup();
	}
	
	
	@Override
	protected void onPostExecute(Boolean success) {
		restartBackup();
		
		if (success.booleanValue()) {
			fireSuccess();
		} else {
			fireFail();
		}
	}
	
	
	private synchronized void fireSuccess() {
		if (_handler != null) {
			_handler.downloadSuccess(_localPath);
		}
	}
	
	
	private synchronized void fireFail() {
		if (_handler != null) {
			_handler.downloadFailed(_localPath);
		}
	}


	@Override
	protected Boolean doInBackground(Device... devices) {
		pauseBackup();
		Boolean result = false;
		Device device = devices[0];
	    // A null device makes the task fail, which reaches the handler as downloadFailed.
	    if (device == null) {
	    	Log.d("WearableSDK", "DownloadTask::doInBackground() - File download error (no device).");
            result = false;
	    } else {
			result = device.getHardwareManager().downloadFile(_localPath,
															  _remotePath,
															  _cachePath,
															  _lastModified,
															  _contentLength,
															  this);
			if (result) {
				Log.d("WearableSDK", "DownloadTask::doInBackground() - File downloaded.");
            } else {
            	Log.d("WearableSDK", "DownloadTask::doInBackground() - File download error.");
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
		// Forwards the byte count directly rather than through publishProgress, so the handler
		// runs on the thread that reports progress.
		if (_handler != null) {
			_handler.downloadUpdate(bytesSent);
		}
	}

}
