/*
 * Declares the control and status interface of an automatic backup service. It covers setup and
 * removal; start, stop, pause and resume; target paths and photo and video options; status
 * getters; and registration of state-change and completion listeners. Operations that take an
 * IAutoBackupCompleteHandler report their outcome through it. Item status arrives through a
 * separate handler rather than as a return value. Because the interface extends Parcelable, an
 * implementation can be passed in a Bundle or an Intent.
 */
package com.lorberia.sdk;

import android.os.Parcelable;

import com.lorberia.sdk.data.AutoBackupErrorState;
import com.lorberia.sdk.data.AutoBackupState;

import java.util.Date;

public interface IAutoBackupManager extends Parcelable
{
	// Set up auto backup
	void enableAutoBackup(String targetPath, IAutoBackupCompleteHandler handler);
	/**
	 * Takes a separate folder for each kind of media, instead of the single target of the overload
	 * above.
	 */
	void enableAutoBackup(String photosPath, String videosPath, String otherPath, IAutoBackupCompleteHandler handler);

	// Enable/disable auto sync
	void setSendImages(boolean sendImages);
	boolean isAutoSyncEnabled();

	// Remove auto backup
	void disableAutoBackup(IAutoBackupCompleteHandler handler);

	// Start/stop a backup
	void startBackup();
	void startBackupOnce();
	void stopBackup(IAutoBackupCompleteHandler handler);

	// Pause/restart backup in progress
	void pauseBackup(IAutoBackupCompleteHandler handler);
	void resumeBackup();

	// Update backup settings
	void updateTargetPath(String targetPath, IAutoBackupCompleteHandler handler);
	/**
	 * Mirrors the two enableAutoBackup forms, one with a single target and one with per-kind
	 * folders.
	 */
	void updateTargetPath(String photosPath, String videosPath, String otherPath, IAutoBackupCompleteHandler handler);
	void updateBackupOptions(boolean includePhotos, boolean includeVideos, IAutoBackupCompleteHandler handler);
	boolean getOptionIncludePhotos();
	boolean getOptionIncludeVideos();

	// Status fields

	String getPhotosPath();
	String getVideosPath();
	String getTargetPath();

	boolean isEnabled();
	AutoBackupState getBackupState();
	AutoBackupErrorState getBackupErrorState();
	boolean getSendImages();
	Date getLastCompletedTime();
	long getLastCompletedSize();
	int getLastCompletedPhotos();
	int getLastCompletedVideos();
	int getTotalItems();
	/**
	 * Returns nothing itself; the status list is delivered later to the handler.
	 */
	void getCurrentItemStatus(IAutoBackupItemStatusHandler handler);
	int getCompletedItems();

	// State change notification

	void addBackupStateChangedHandler(IAutoBackupStateChangedHandler handler);
	void removeBackupStateChangedHandler(IAutoBackupStateChangedHandler handler);

	void addCompletionHandler(IAutoBackupCompleteHandler handler);
	void removeCompletionHandler(IAutoBackupCompleteHandler handler);
	void removeAllCompletionHandlers();

};
