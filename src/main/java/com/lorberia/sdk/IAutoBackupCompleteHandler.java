/*
 * Callback that reports whether an auto backup operation succeeded.
 */
package com.lorberia.sdk;

public interface IAutoBackupCompleteHandler
{
	void autoBackupOperationComplete(boolean succeeded);

};
