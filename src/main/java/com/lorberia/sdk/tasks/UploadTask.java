package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HeadData;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;

/**
 *  This class will be used internally in the SDK to upload a file to
 *  the desired WiFi device. Can be canceled, and note that this will be
 *  destructive as the SDK will remove the partial file just uploaded to the
 *  device.
 *
 *  The use of pause() / resume() will allow pauses and resumes of the
 *  upload.
 */
public final class UploadTask extends AsyncTask<Device, Void, Boolean>
implements IProgressUpdate {

	// Our handler for callbacks on progress of upload task
	IUploadTaskHandler _handler = null;
	
	// Hold our local path as a string
	String _localPath = null;
	
	// Hold our target path as a string
	String _targetPath = null;
	
	// Hold whether we should reload settings when we complete the upload
	boolean _reloadSettings = false;
	
	// Set to true if we are reporting the device to be full
	boolean _diskFull = false;
	
	// The target name we will use as the name of the file on the device.
	String _targetName = null;
	
	// Keep track of the device we uploaded to in order to delete the file on failure
	Device _device = null;
	
	// Helper flag to indicate there is something wrong with the device's SD card
	boolean _cardIssue = false;
	
	// flag to indicate if we have deleted the partial file
	volatile boolean _deletedPartialFile = false;

	// Pause support
	volatile boolean _isPaused = false;
	
	// Set the offset at which we should continue an upload
	volatile long _offset = 0;
	
	// Indicates that we are in the process of attempting to get a resume point
	// from a paused task
	volatile boolean _isGettingResumePoint = false;
	
	// Number of attempts made so far to get a resume point
	volatile int _resumePointRetryCount = 0;
	
	// Set by pauseBackup() and cleared by the restartBackup() call that lifts that pause
	private volatile boolean _backupPaused = false;

	/**
	 * Constructor to create the UploadTask
	 * 
	 * @param handler
	 * 				The progress handler for upload events
	 * @param localPath
	 * 				The local path where the local file is
	 * @param targetPath
	 * 				The target path on the device
	 * 				NOTE: The name of the file on the device will be the same as the
	 * 						name of the file in the localPath
	 * @param reloadSettings
	 * 				If the settings should be reloaded on the device once the task
	 * 				is completed.  This is a convenience parameter as well as it
	 * 				is sort of an important feature we recommend always reloading.
	 * @throws IllegalArgumentException
	 */
	public UploadTask(IUploadTaskHandler handler, String localPath, 
			String targetPath, boolean reloadSettings) {
		// Best practice for parameter checking
		//
		if(handler == null)
			throw new IllegalArgumentException("handler");
		
		// This constructor leaves _targetName null, so a failed upload deletes the device file by
		// the base name of localPath.
		if(localPath == null)
			throw new IllegalArgumentException("localPath");
		
		if(targetPath == null)
			throw new IllegalArgumentException("targetPath");
		
		// Save reference to handler
		//
		this._handler = handler;
		
		// Save our local path information
		//
		this._localPath = localPath;
		
		// Save our target path information
		//
		this._targetPath = targetPath;
		
		// Save the reload setting boolean information
		//
		this._reloadSettings = reloadSettings;
	}
	
	/**
	 * Constructor to create the UploadTask
	 * 
	 * @param handler
	 * 				The progress handler for upload events
	 * @param localPath
	 * 				The local path where the local file is
	 * @param targetPath
	 * 				The target path on the device
	 * @param targetName
	 * 				The target name of the file to upload (base name, no path info)
	 * @param reloadSettings
	 * 				If the settings should be reloaded on the device once the task
	 * 				is completed.  This is a convenience parameter as well as it
	 * 				is sort of an important feature we recommend always reloading.
	 * @throws IllegalArgumentException
	 */
	public UploadTask(IUploadTaskHandler handler, String localPath, 
			String targetPath, boolean reloadSettings, String targetName) {
		// Best practice for parameter checking
		//
		if(handler == null)
			throw new IllegalArgumentException("handler");
		
		if(localPath == null)
			throw new IllegalArgumentException("localPath");
		
		if(targetPath == null)
			throw new IllegalArgumentException("targetPath");
		
		if(targetName == null)
			throw new IllegalArgumentException("targetName");
		
		// Save reference to handler
		//
		this._handler = handler;
		
		// Save our local path information
		//
		this._localPath = localPath;
		
		// Save our target path information
		//
		this._targetPath = targetPath;
		
		// Save our target name information
		//
		this._targetName = targetName;
		
		// Save the reload setting boolean information
		//
		this._reloadSettings = reloadSettings;
	}
	
	/**
	 * Pauses an upload task - must call resume before the upload will start again.
	 */
	public void pause() {
		// Set before cancel(true) so the broken upload in doInBackground sees the pause, keeps the
		// partial file and looks for a resume point instead of deleting it.
		this._isPaused = true;
		
		// While this is true, canResume() reports true and resume() blocks until doInBackground
		// has asked the device how much was written. Only a running task asks, so a task not yet
		// started or already finished has no resume point to wait for.
		this._isGettingResumePoint = this.getStatus() == Status.RUNNING;
		this._resumePointRetryCount = 0; // Zero out, so we will be 0 when going into the loop
		
		// Cancelling interrupts the running transfer; _isPaused is already set, so onCancelled
		// keeps the partial file.
		this.cancel(true);
	}
	
	/**
	 * Checks if the paused upload can be resumed. if no call recieved to pause
	 * and an offset is set, it will NOT resume.
	 * 
	 * @return true if an upload task can be resumed, false otherwise.
	 */
	public boolean canResume() {
		// A pause can only be resumed once some bytes are known to be on the device (offset above
		// 0), or while that offset is still being fetched.
		return(
				( this._isPaused &&
					this._offset > 0
				) ||
				( this._isGettingResumePoint )
				
			);
	}
	
	/**
	 * Cancels a paused upload.
	 */
	public void cancelPausedUpload() {
		// Only a paused task is handled here; a running upload is stopped with cancel(), whose
		// onCancelled deletes the partial file itself.
		if(this._isPaused) {
			this._isPaused = false;
			
			this._offset = 0;
			
			this._isGettingResumePoint = false; // negate and force deletion
			// 9999 is past the retry limit of 10, so a doInBackground still looking for a resume
			// point leaves its loop.
			this._resumePointRetryCount = 9999;
			
			// The delete talks to the device and sleeps, so it runs on its own thread rather than
			// the caller's.
			new Thread(new Runnable() {
				@Override public void run() {
					deletePartialFile();
				}
			}).start();
		}
	}
	
	/**
	 * A convenience function to resume a task that was paused previously.
	 * 
	 * @return The new task to wait for onPostExecute on the handler to be called.
	 */
	public UploadTask resume() {
		// The returned task, not this one, reports completion to the handler. Returns null when
		// there is nothing to resume.
		if(this.canResume()) {
			//
			// If we are still getting a resume point, wait until we have one.
			//
			while(this._isGettingResumePoint) {
				// Polls every 250 ms on the calling thread, so this blocks until doInBackground or
				// cancelPausedUpload() clears the flag.
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			//
			// If we are supposed to be resuming, do so.
			//
			if(this.canResume()) {
				//
				// if we have already started the async task, we cannot recreate it so
				// we must create a new one.
				//
				// A task built without a target name is resumed the same way.
				UploadTask newTask = this._targetName == null ?
						new UploadTask(this._handler, this._localPath, this._targetPath, this._reloadSettings) :
						new UploadTask(this._handler, this._localPath, this._targetPath, this._reloadSettings, this._targetName);
				
				// This will function as our seek offset and our upload size
				//
				newTask._offset = this._offset;
				
				// Execute
				//
				newTask.execute(WearableSDK.getInstance().getCurrentDevice());
				
				// No longer paused, if someone calls pause again it will be a hard pause
				//
				this._isPaused = false;
				
				// Return the new UploadTask that will be used to notify the handler of
				// onPostExecute
				//
				return newTask;
			}
		}
		
		// Nothing to resume: clear the pause state and stop any resume-point loop still running,
		// without deleting the partial file.
		this._isPaused = false;
		
		// Unset this before we return
		//
		this._isGettingResumePoint = false;
		this._resumePointRetryCount = 9999;
		
		return null;
	}
	
	/**
	 * Lets the device's auto backup run again; pauseBackup() is the opening half. Called from
	 * onPostExecute, from onCancelled of a paused task and from every exit of deletePartialFile().
	 */
	private void restartBackup() {
		if (!_backupPaused) {
			return;
		}
		_backupPaused = false;
		// Get our device information
		Device device = WearableSDK.getInstance().getCurrentDevice();
		// With no current device there is no backup manager to tell, so nothing happens.
		if(device != null) {
			AutoBackupManager autoBackupManager = (AutoBackupManager)device.getAutoBackupManager();
			autoBackupManager.finishSDKOperation();
		}
	}
	
	/**
	 * Holds off the device's auto backup while the upload runs.
	 */
	private void pauseBackup() {
		_backupPaused = true;
		// Get our device information
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if(device != null) {
			AutoBackupManager autoBackupManager = (AutoBackupManager)device.getAutoBackupManager();
			autoBackupManager.beginSDKOperation();
		}
	}
	
	/**
	 *  Tell the handler that the upload has completed and whether it has
	 *  succeeded or failed.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// Restarted on every completion, whether or not the handler is told.
		this.restartBackup();

		// If we have been paused, inform no callbacks
		//
		if(!this._isPaused) {
			// Inform success or failed to handler
			//
			if(result)
				this.fireSuccess();
			else
				this.fireFail();
		}
	}
	
	/**
	 *  Fire off the success notification to listeners.
	 *  Note that this method is also always synchronized so we dont have two
	 *  threads calling fire at the same time.
	 */
	private synchronized void fireSuccess() {
		if(this._handler != null)
			this._handler.uploadSuccess(this._localPath);
	}
	
	/**
	 *  Fire off the failed notification to all listeners.
	 *  Note that this method is always synchronized so we do not have two
	 *  threads calling fire at the same time.
	 */
	private synchronized void fireFail() {
		if(this._handler != null) {
			// A full disk reported during the transfer takes precedence over the card flag.
			if(this._diskFull)
				this._handler.uploadFailedDiskFull(this._localPath);
			else
				this._handler.uploadFailed(this._cardIssue, this._localPath);
		}
	}
	
	/**
	 *  Getting cancelled: unless the task was paused, issue a delete on the
	 *  device so the partial file is no longer there.
	 */
	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute once cancel() was requested, so a
		// cancelled task sends no success or fail callback.
		super.onCancelled();
		
		// If we have been paused, keep the partial file
		//
		if(!this._isPaused) {
			// onCancelled runs on the UI thread, so the device delete is moved to its own thread.
			new Thread(new Runnable() {
				@Override public void run() {
					deletePartialFile();
				}
			}).start();
		}
		else {
			// A paused task is done with the device; a resumed upload holds off the backup itself.
			this.restartBackup();
		}
	}
		
	/**
	 *  Upload the file to the device. The result is a Boolean indicating
	 *  if the transfer was successful, reported to the handler in
	 *  onPostExecute.
	 */
	@Override
	protected Boolean doInBackground(Device... params) {
		Boolean result = false;
		
		// Get the device we are working with
		//
		this._device = params[0];
		
		// Balanced by restartBackup(); the early returns below still reach onPostExecute, which
		// restarts it.
		this.pauseBackup();
		
		// Check whether we have a known device, if not we cannot perform
		// operations and must indicate failure, note that this is
		// typically never the case as CurrentDevice can only be called if
		// we have a device, but an unexpected action such as disconnect should
		// do the trick here.
		//
		if(this._device != null) {
			
        	// Get the card information off the device, if no card or bad card
        	// return boolean flag to indicate failure.
        	//
        	ISettingsManager deviceSettings = this._device.getDeviceSettings();
        	// With no settings available the card check is skipped and the upload is attempted
        	// anyway.
        	if(deviceSettings != null) {
	        	// Only the first card is checked. No card, an unmounted card or a read-only card
	        	// fails the task with _cardIssue set, which fireFail passes to the handler.
	        	if(deviceSettings.getNumberOfCards() == 0) {
	        		this._cardIssue = true;
	        		return false;
	        	}
	        	else {
	        		if(deviceSettings.getCard(0).getStatus() != CardStatus.CS_Mounted ||
	        			deviceSettings.getCard(0).isReadOnly())	{
	        			
	        			this._cardIssue = true;
	        			return false;
	        		}
	        	}
        	}

			
			// Transfer the file
			//
			result = this._device.getHardwareManager().uploadFile(
						this._localPath, this._targetPath, this._targetName,
						this._offset,
						this);
			
			// A false result covers both a real failure and a transfer broken by pause()'s
			// cancel(true); _isPaused tells the two apart.
			if(result) {
				Log.d("WearableSDK", "UploadTask::doInBackground() - File uploaded.");
				
				// Refresh the settings
				//
				if(this._reloadSettings)
					this._device.getHardwareManager().getSettings();
			}
			else {
				// File upload failed, delete the partial file which will make
				// it no longer display in the StorageExplorer
				//
				if(!this._isPaused)
					new Thread(new Runnable() {
						@Override public void run() {
							deletePartialFile();
						}
					}).start();
				else {
					// Get a resume point
					//
					while(this._isGettingResumePoint && this._resumePointRetryCount++ < 10) {
						// Asks the device up to 10 times for the size already written; no answer
						// or a size of -1 counts as a miss. Setting the count to 9999 ends the
						// loop, here on success or from resume() and cancelPausedUpload().
						// The file asked for is the one uploadFile wrote: the target path ends in a
						// slash, and without a target name the local file's name is used.
						HeadData headData = this._device.getHardwareManager().getHeadInfo(
								(this._targetPath.endsWith("/") ? this._targetPath : this._targetPath + "/") +
								(this._targetName != null ? this._targetName : new File(this._localPath).getName()));
						if(headData != null) {
							if(headData.getSize() != -1) {
								this._offset = headData.getSize();
								this._isGettingResumePoint = false;
								this._resumePointRetryCount = 9999; // Negate
							}
						}
					}
					// Cleared even after 10 misses so resume() stops waiting; canResume() then
					// depends on the offset being above 0.
					this._isGettingResumePoint = false; // We are done now no matter what
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reached from onCancelled, a failed upload and cancelPausedUpload(); _deletedPartialFile
	 * keeps the device delete to a single attempt.
	 */
	private void deletePartialFile() {
		// The early exit still restarts the backup so it is not left held off.
		if(this._deletedPartialFile || this._device == null || this._device.getHardwareManager() == null) {
			this.restartBackup();
			
			return;
		}
		
		this._deletedPartialFile = true;

		// Failed transaction delete the file
		//
		Log.d("WearableSDK", "UploadTask::doInBackground() - File upload error.");

		try {
			// An interrupt only cuts this wait short; the delete still goes ahead.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Log.d("WearableSDK", "UploadTask::doInBackground() - " +
					"Thread interrupted waiting to delete partial file.");
		}

		// Make sure that the path is ended by slash
		if(!this._targetPath.endsWith("/"))
			this._targetPath += "/";

		// Delete based on whether or not we have a _targetName
		//
		if(this._targetName == null) {
			// Delete file from device, on failed transfer, using the
			// local file's name
			//
			File f = new File(this._localPath);
			// _targetPath now ends in a slash, so "/photos" and "clip.mp4" give
			// "/files/photos/clip.mp4". The added slash stays in _targetPath.
			if (!this._device.getHardwareManager().doDelete("/files" + this._targetPath +
					f.getName(), false, true, null)) {

				Log.d("WearableSDK", "UploadTask::doInBackground() - " +
						"Error deleting partial file: " + this._targetPath);
			}
		}
		else {
			// Delete file from device, on failed transfer, using the
			// target name
			//
			if(!this._device.getHardwareManager().doDelete("/files" + this._targetPath +
					this._targetName, false, true, null)) {

				Log.d("WearableSDK", "UploadTask::doInBackground() - " +
						"Error deleting partial file: " + this._targetPath);
			}
		}

		// Refresh the settings
		//
		if(this._reloadSettings)
			this._device.getHardwareManager().getSettings();
		
		this.restartBackup();
	}
	
	/**
	 *  Report a progress update directly to the upload handler.
	 */
	@Override
	public void updateProgress(long bytesTransferred) {
		if(this._handler != null)
			this._handler.uploadUpdate(bytesTransferred);
	}
	
	/**
	 * Sets a flag to report back instead to the handler that we have encountered
	 * a full disk at some point.
	 */
	@Override
	public void diskFull() {
		Log.d("WearableSDK", "UploadTask::diskFull() - " +
				"Device reporting disk is full.");
		
		// Only recorded here; it decides which failure callback fireFail() uses.
		this._diskFull = true;
	}
	
}
