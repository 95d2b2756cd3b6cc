/*
 * Installs firmware on a device from either a file path or an input stream, running the transfer
 * on a background thread and reporting progress, disk-full, success and failure to the handler.
 * doInBackground pauses the automatic backup first, checks that the first card is present, mounted
 * and writable, picks the firmware type and update method from the device settings, and calls the
 * V1 or V2 update on the hardware manager with this task as the progress sink. onPostExecute or
 * onCancelled resumes the backup; on V1 devices a failed or cancelled update also starts a
 * DeleteTask for the firmware file on the device.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.InputStream;

/**
* An AsyncTask that updates the firmware on a device. The firmware image is read from an input stream or from an external file.
* 
* The firmware update uses one of two strategies based on the device's firmware update version (V1 or V2).
*
*/
public final class FirmwareUpdateTask extends AsyncTask <Device, Void, Boolean> implements IProgressUpdate
{
    private IFirmwareTaskHandler	_handler 		= null;
    /**
     * When set, this path is used and _firmwareStream is ignored; the stream is only read if the
     * file is null.
     */
    private String                  _firmwareFile   = null;
    private InputStream 			_firmwareStream	= null;
    /**
     * Total size for progress reports; -1 means unknown and suppresses every
     * firmwareUpdateProgress call.
     */
    private long					_firmwareSize	= 0;
    /**
     * Set when the card is missing, unmounted or read-only, and passed to firmwareUpdateFailed.
     */
    private boolean                 _cardIssue      = false;
    /**
     * DF2 by default, DF3 for DT_WFD_V2 models; also chooses which file backgroundDelete removes.
     */
    private int						_fwType			= 0;
    /**
     * Update method from the device features: 1 or 2 select a path in doInBackground, any other
     * value, including the default 0, ends in failure.
     */
    private int						_fwVersion		= 0;
    /**
     * Set from params[0] in doInBackground and later used by backgroundDelete as the DeleteTask
     * target.
     */
    private Device					_device;
    /**
     * Set on the worker thread in pauseBackup and read on the UI thread in restartBackup, hence
     * volatile; it makes repeated restarts after one pause resume the backup only once.
     */
    private volatile boolean        _backupPaused   = false;

    //----------------------------------------------------------------------------
    public FirmwareUpdateTask(long fwSize, IFirmwareTaskHandler handler)
    {
        if (handler == null)
            throw new IllegalArgumentException("handler");

        _firmwareSize	= fwSize;
        _handler 		= handler;
    }

    //----------------------------------------------------------------------------
    // Use external file as the firmware source.
    public void setFirmwareFile(String firmwareFile)
    {
        _firmwareFile = firmwareFile;
    }

    //----------------------------------------------------------------------------
    // Use firmware resource as the firmware source.
    public void setFirmwareStream(InputStream stream)
    {
        _firmwareStream = stream;
    }
    
    //----------------------------------------------------------------------------
    // Restart background backup; pairs with pauseBackup, once per run.
    private void restartBackup()
    {
        // If doInBackground never ran, nothing was paused, so no finishSDKOperation is sent.
        if (!_backupPaused)
            return;
        _backupPaused = false;
        // The current device is looked up again rather than using _device, so the resume goes to
        // whichever device is current when the task ends.
        Device dx = WearableSDK.getInstance().getCurrentDevice();
        if (dx != null)
        {
            AutoBackupManager man = (AutoBackupManager) dx.getAutoBackupManager();
            man.finishSDKOperation();
        }
    }

    //----------------------------------------------------------------------------
    // Pause background backup.
    private void pauseBackup()
    {
        // The flag is set even when there is no current device, so restartBackup will still
        // attempt the resume later.
        _backupPaused = true;
        Device dx = WearableSDK.getInstance().getCurrentDevice();
        if (dx != null)
        {
            AutoBackupManager man = (AutoBackupManager) dx.getAutoBackupManager();
            man.beginSDKOperation();
        }
    }

    //----------------------------------------------------------------------------
    @Override
    protected void onCancelled()
    {
        super.onCancelled();

        // Cancellation skips onPostExecute, so the backup has to be resumed here as well.
        restartBackup();
    }

    //----------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Boolean result)
    {
        // Backup is resumed first on both the success and failure paths.
        restartBackup();

        if (result)
            fireSuccess();
        else
            fireFail();
    }
    //----------------------------------------------------------------------------
    private synchronized void fireSuccess()
    {
        if (_handler != null)
        {
            // Created in onPostExecute on the UI thread, so the delayed Runnable runs on that
            // thread too.
            Handler h = new Handler();

            // Reports the full size as progress before the delay, unless the size is unknown.
            if (_firmwareSize != -1)
                _handler.firmwareUpdateProgress(_firmwareSize, _firmwareSize);

            if (isCancelled() == false)
            {
                // Success is announced 2000 ms later; cancellation is checked both now and when
                // the delay ends, and a cancelled task deletes the firmware file instead of
                // reporting success.
                h.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isCancelled() == false)
                    		_handler.firmwareUpdateSuccess();
                    	else
                    		backgroundDelete();
                    }
                }, 2000);
            }
            else
                backgroundDelete();
        }
    }
    //----------------------------------------------------------------------------
    private void backgroundDelete()
    {
    	// Only V1 updates leave a firmware file to remove; V2 and unknown methods do nothing. The
    	// file name comes from _fwType and the delete runs as its own DeleteTask on _device.
    	if (_fwVersion == 1)
    	{
	    	String fwFilename = null;
	    	switch (_fwType)
	    	{
	    	case WearableConstants.FIRMWARE_TYPE_DF2:
	    		fwFilename = "/files/AIRST.DF2";
	    		break;
	    		
	    	case WearableConstants.FIRMWARE_TYPE_DF3:
	    		fwFilename = "/files/wfd.df3";
	    		break;
	    	}
	    	    	
	    	if (fwFilename != null)
	    	{
	        	DeleteTask dt = new DeleteTask(fwFilename);
	        	dt.execute(_device);
	    	}
    	}
    }
    //----------------------------------------------------------------------------
    private synchronized void fireFail()
    {
    	// Card-issue failures return before _fwVersion is read, so it is still 0 here and nothing
    	// is deleted.
    	backgroundDelete();

        if (_handler != null)
        	_handler.firmwareUpdateFailed(_cardIssue);
    }
    //----------------------------------------------------------------------------
    @Override
    protected Boolean doInBackground(Device ... params)
    {
    	// Pause the background backup.
    	pauseBackup();
        
    	// Only the first device is used; type and version start from DF2 and 0 before the settings
    	// are read.
    	_device = params[0];
    	_fwType = WearableConstants.FIRMWARE_TYPE_DF2;
    	_fwVersion = 0;
    	
        if (_device != null)
        {
            ISettingsManager settings = _device.getDeviceSettings();
        	if (settings != null)
        	{
        		// Card checks use the first card only: no card, a card not in CS_Mounted, or a
        		// read-only card fail with _cardIssue set. With null settings these checks are
        		// skipped and _fwVersion stays 0, which fails below.
        		if (settings.getNumberOfCards() == 0)
        		{
        			_cardIssue = true;
        			return false;
        		}
        		else if ((settings.getCard(0).getStatus() != CardStatus.CS_Mounted) ||
        				(settings.getCard(0).isReadOnly()))
        		{
        			_cardIssue = true;
        			return false;
        		}
        		else
        		{
        			if (settings.getModel() == DeviceTypes.DT_WFD_V2)
        				_fwType = WearableConstants.FIRMWARE_TYPE_DF3;
        			
        			_fwVersion = settings.getFeatures().getFWUpdateVersion();
        		}
        	}
        	
        	if (_fwVersion == 1)
        	{
	            // A set file path takes precedence; otherwise the stream is sent with the type.
	            // Passing this lets the driver call updateProgress, diskFull and isCancelled
	            // during the transfer.
	            if (_firmwareFile == null)
	            {
	                // Update via internal firmware.
	                if (_device.getHardwareManager().updateFirmware(_fwType, _firmwareStream, this) == true)
	                {
	                    Log.d("WearableSDK", "FirmwareUpdateTask::doInBackground() - V1 Method - Firmware updated via internal firmware.");

	                    // Refresh the file list to get the new truth.
	                    _device.getHardwareManager().doGetFileList("/");
	                    
	                    return true;
	                }

	                Log.d("WearableSDK", "FirmwareUpdateTask::doInBackground() - V1 Method - Firmware update error via internal firmware.");
	                
	                backgroundDelete();
	                return false;
	            }

	            // Update via external file
	            if (_device.getHardwareManager().updateFirmware(_fwType, _firmwareFile, this) == true)
	            {
	                Log.d("WearableSDK", "FirmwareUpdateTask::doInBackground() - V1 Method - Firmware updated via external file.");

	                // Refresh the file list to get the new truth.
                    _device.getHardwareManager().doGetFileList("/");

                    return true;
	            }

	            Log.d("WearableSDK", "FirmwareUpdateTask::doInBackground() - V1 Method - Firmware update error via external file.");
	            
	            backgroundDelete();
	            return false;
        	}
        	else if (_fwVersion == 2)
        	{
	            // V2 takes no firmware type, and its failures delete nothing, because
	            // backgroundDelete ignores version 2.
	            if (_firmwareFile == null)
	            {
	                // Update via internal firmware.
	                if (_device.getHardwareManager().updateFirmwareV2(_firmwareStream, this) == true)
	                {
	                    Log.d("WearableSDK", "FirmwareUpdateTask::doInBackground() - V2 Method - Firmware updated via internal firmware.");

	                    // Refresh the file list to get the new truth.
	                    _device.getHardwareManager().doGetFileList("/");
	                    
	                    return true;
	                }

	                Log.d("WearableSDK", "FirmwareUpdateTask::doInBackground() - V2 Method - Firmware update error via internal firmware.");
	                
	                return false;
	            }

	            // Update via external file
	            if (_device.getHardwareManager().updateFirmwareV2(_firmwareFile, this) == true)
	            {
	                Log.d("WearableSDK", "FirmwareUpdateTask::doInBackground() - V2 Method - Firmware updated via external file.");

	                // Refresh the file list to get the new truth.
                    _device.getHardwareManager().doGetFileList("/");
                    return true;
	            }

	            Log.d("WearableSDK", "FirmwareUpdateTask::doInBackground() - V2 Method - Firmware update error via external file.");
	            return false;
        	}
        }

        // Reached with a null device or a version other than 1 or 2; _cardIssue stays false, so
        // the failure is reported as not card related.
        return false;
    }
    //----------------------------------------------------------------------------
    @Override
    public void updateProgress(long value)
    {
        if (_handler != null)
        {
            // Values are passed through with the total; nothing is reported when the size is -1.
            if (_firmwareSize != -1)
                _handler.firmwareUpdateProgress(value, _firmwareSize);
        }
    }
    //----------------------------------------------------------------------------
    @Override
    public void diskFull()
    {
        // Forwarded directly to the handler on whatever thread the hardware manager calls it from.
        if (_handler != null)
            _handler.firmwareUpdateDiskFull();
    }

    //----------------------------------------------------------------------------
}
