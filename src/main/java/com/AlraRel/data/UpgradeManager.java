package com.AlraRel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

/**
 * One-time deletion of AlraRelTemp*.tmp files at the external storage root.
 */
public class UpgradeManager
{
	// Private data
	private Context _context = null;
	
	// C'tor
	public UpgradeManager(Context context)
	{
		if (context == null) throw new IllegalArgumentException("context");
		_context = context;
	}
	
	// Method that runs the one-time v1 cleanup if it has not been performed yet
	public void runV1CleanupIfNeeded()
	{
		// Get pref and see if first time v1 cleanup has been performed or not
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		
		// Was first time?
		if (!prefs.getBoolean("AirStashFirstTimeV2", false))
		{
			// Log
			Log.d("WearableSDK", "UpgradeManager::runV1CleanupIfNeeded() - First time running app....");
			
			// Check the root of external storage for any old temp files that
			// need to be removed
			this.removeOldTempFiles();
			
			// Set flag so we don't run again
			SharedPreferences.Editor editor = prefs.edit();
			// The flag is set even when cleanup failed, because removeOldTempFiles catches its own
			// errors, so cleanup is tried only once. commit writes synchronously.
			editor.putBoolean("AirStashFirstTimeV2", true);
			editor.commit();
		}
		else
			Log.d("WearableSDK", "UpgradeManager::runV1CleanupIfNeeded() - V1 cleanup already performed.");
	}	
	
	// Internal method used to iterate the root of external storage, see if there are old
	// temp files still there, and delete them
	private void removeOldTempFiles()
	{
		// Log
		Log.d("WearableSDK", "UpgradeManager::removeOldTempFiles() - Checking for old .tmp files");
		
		// Find files
		int deletedFileCount = 0;
		
		try
		{
			File storageDir = Environment.getExternalStorageDirectory();
			// Only the top level is scanned. When listFiles returns null, nothing is deleted and
			// no count is logged.
			File[] files = storageDir.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					if (file.isFile())
					{
						// Does it start with AlraRelTemp and end with .tmp
						String name = file.getName();
						if (name.startsWith("AlraRelTemp") && name.endsWith(".tmp"))
						{
							// Now remove it
							deletedFileCount++;
							Log.d("WearableSDK", "UpgradeManager::removeOldTempFiles() - Removing v1.0 file: " + name);
							// The delete result is not checked, so the logged count is attempts,
							// not confirmed removals.
							file.delete();
						}
					}
				}
				
				Log.d("WearableSDK", "UpgradeManager::removeOldTempFiles() - Removed " + deletedFileCount + " old .tmp file(s).");
			}
		}
		catch (Exception ex)
		{
			Log.e("WearableSDK", "UpgradeManager::removeOldTempFiles() - Error removing old files --> " + ex);
		}
	}
}
