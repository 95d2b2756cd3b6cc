/*
 * Receives the list of item statuses requested through getCurrentItemStatus.
 */
package com.lorberia.sdk;

import java.util.List;

public interface IAutoBackupItemStatusHandler
{
	void autoBackupItemStatusComplete(List<IAutoBackupItemStatus> list);

};
