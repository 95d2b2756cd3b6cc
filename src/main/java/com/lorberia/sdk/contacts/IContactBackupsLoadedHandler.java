/*
 * Callback for being told that contact backups have finished loading.
 */
package com.lorberia.sdk.contacts;

public interface IContactBackupsLoadedHandler
{
	public void contactBackupsLoaded();
}
