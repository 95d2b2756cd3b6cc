/*
 * Listener for backup state changes, item-count progress, and per-file progress in percent and
 * bytes.
 */
package com.lorberia.sdk;

public interface IAutoBackupStateChangedHandler
{
	void autoBackupStateUpdated(IAutoBackupManager manager);
	void autoBackupProgressChanged(int completedItems, int totalItems);
	void autoBackupDetailedProgressChanged(String currentFile, float currentFilePercentage, long bytes);

};
