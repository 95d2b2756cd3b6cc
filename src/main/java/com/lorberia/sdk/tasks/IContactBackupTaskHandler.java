package com.lorberia.sdk.tasks;

import java.io.File;

/**
* IContactBackupTaskHandler provides stubs for interaction with a ContactBackupTask. An object interested in performing ContactBackupTask operations implements this interface.
 * 
 */
public interface IContactBackupTaskHandler
{
    /**
     * Progress gives total and done counts. Success gives the count and the written vCard file.
     */
    public abstract void contactBackupProgress(int total, int done);
    public abstract void contactBackupSuccessful(int count, File vcfFile);
    public abstract void contactBackupFailed();
}
