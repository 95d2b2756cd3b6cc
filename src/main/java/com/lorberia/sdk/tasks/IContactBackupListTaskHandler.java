package com.lorberia.sdk.tasks;

import com.lorberia.sdk.contacts.ContactBackup;

import java.util.ArrayList;

/**
* IContactBackupListTaskHandler provides stubs for interaction with a ContactBackupListTask. An object interested in performing ContactBackupListTask operations implements this interface.
 * 
 */
public interface IContactBackupListTaskHandler
{
    /**
     * Success receives the backups that were found. Failure carries no detail.
     */
    void contactBackupListSuccessful(ArrayList<ContactBackup> backups);
    void contactBackupListFailed();
}
