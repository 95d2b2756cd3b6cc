/*
 * Lists the contact backups stored on a device for one contact name and hands them to a handler.
 * doInBackground fetches the file list of the folder named after the contact, keeps contact-backup
 * entries whose display name starts with "Backup_", parses the rest of the name as a timestamp and
 * pairs each entry with its parsed Date. onPostExecute then reports the collected list on success,
 * or failure when the file list could not be fetched.
 */
package com.lorberia.sdk.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.contacts.ContactBackup;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class ContactBackupListTask extends AsyncTask<Device, Void, Boolean>
{
    IContactBackupListTaskHandler _handler = null;
    ArrayList<ContactBackup>      _backups = null;
    private String _contactName;

    public ContactBackupListTask(IContactBackupListTaskHandler handler,String contactName)
    {
        if (handler == null)
            throw new IllegalArgumentException("handler");
        // An empty name is rejected as well, since it would turn the listing path into just "//".
        if (contactName == null || contactName.length() == 0)
            throw new IllegalArgumentException("contactName");
        
        _contactName = contactName;
        _handler = handler;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (result)
            fireSuccess();
        else
            fireFail();
    }

    //Call the callback class (handler) and tell them it was a success.
    synchronized private void fireSuccess()
    {
        if (_handler != null)
            _handler.contactBackupListSuccessful(_backups);
    }

    //Call the callback class (handler) and tell them it was a failure.
    synchronized private void fireFail()
    {
        if (_handler != null)
            _handler.contactBackupListFailed();
    }

    @SuppressLint("SimpleDateFormat")	//For the SimpleDateFormat
    @Override
    protected Boolean doInBackground(Device... params)
    {
        // The device must be passed as the first execute() argument, because it is used without a
        // null check.
        Device device    = params[0];
        String contactsPath = "/" + _contactName + "/";
        _backups         = new ArrayList<ContactBackup>();

        ArrayList<FileEntry> entries = device.getHardwareManager().doGetFileList(contactsPath);
        if (entries != null)
        {
            Log.d("WearableSDK", "ContactBackupListTask::doInBackground() - Contact backup list returned: OK");
            for (FileEntry entry : entries)
            {
                if (entry.isContactBackup() && entry.getDisplayName().startsWith("Backup_"))
                {
                    try
                    {
                        // Strips the 7-character "Backup_" prefix, so the remaining text must
                        // match the pattern below; parse reads from the start and ignores anything
                        // after a complete stamp.
                        String file = entry.getDisplayName().substring("Backup_".length());
                        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                        Date time = date.parse(file);
                        if (time != null)
                            _backups.add(new ContactBackup(entry, time));
                    }
                    catch (Exception ex)
                    {
                        // A name that does not parse skips only that entry; the listing as a whole
                        // still counts as successful.
                        Log.d("WearableSDK", "ContactBackupListTask::doInBackground() - Contact backup list date parse error: " + ex.getMessage());
                    }
                }
            }
            // Success even when no entry qualified, in which case the handler gets an empty list.
            return true;
        }
        else
        {
            Log.d("WearableSDK", "ContactBackupListTask::doInBackground() - Contact backup list returned: error.");
            return false;
        }
    }
}
