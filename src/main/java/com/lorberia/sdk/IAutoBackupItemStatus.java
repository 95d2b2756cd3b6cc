/*
 * Read-only status of one backup item: state flags, source, destination and size.
 */
package com.lorberia.sdk;

public interface IAutoBackupItemStatus
{
	boolean isInProgress();
	boolean isCompleted();
	boolean isSkipped();
	boolean isError();
	boolean isQueued();

	String getSource();
	String getDest();
	long getSize();

};
