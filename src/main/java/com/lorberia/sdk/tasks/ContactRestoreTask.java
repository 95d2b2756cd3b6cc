/*
 * Restores contacts from a VCF file through a ContactManager and reports the counts to a handler.
 * doInBackground runs the restore with this task as progress handler, then copies the manager's
 * total, restored and skipped counts; onPostExecute sends those counts on success or a failure
 * notice otherwise. Unlike the backup and fetch tasks, the callbacks here do not check for
 * cancellation.
 */
package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactProgressHandler;

import java.io.File;

public final class ContactRestoreTask extends AsyncTask<ContactManager, Void, Boolean> implements IContactProgressHandler
{
    private IContactRestoreTaskHandler         _handler       = null;
    private File                               _vcfFile       = null;
    private Context                            _context       = null;
    private int                                _totalItems    = 0;
    private int                                _skippedItems  = 0;
    private int                                _restoredItems = 0;

    public ContactRestoreTask(IContactRestoreTaskHandler handler, Context context, File vcfFile)
    {
        if (handler == null)
            throw new IllegalArgumentException("handler");
        if (context == null)
            throw new IllegalArgumentException("context");
        if (vcfFile == null)
            throw new IllegalArgumentException("vcfFile");

        _vcfFile = vcfFile;
        _handler = handler;
        _context = context;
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
            _handler.contactRestoreSuccessful(_totalItems, _restoredItems, _skippedItems);
    }

    //Call the callback class (handler) and tell them it was a failure.
    synchronized private void fireFail()
    {
        if (_handler != null)
            _handler.contactRestoreFailed();
    }

    @Override
    protected Boolean doInBackground(ContactManager... params)
    {
        ContactManager mgr = params[0];
        
        boolean restoreSuccessful = mgr.doContactRestore(_context, _vcfFile, this);	//Do the work and record the result
        if(restoreSuccessful) //If we successfully restored the contacts, store all the data
        {
        	// Counts are copied only after a successful restore; on failure they stay zero, though
        	// they are not reported then anyway.
        	_totalItems = mgr.getRestoredTotal();
        	_restoredItems = mgr.getRestoredRestored();
        	_skippedItems = mgr.getRestoredSkipped();
        }
        return restoreSuccessful;
    }

    @Override
    public void reportContactProgress(int phase, int currentItem, int totalItems)
    {
        // Unlike the other contact tasks, the phase is passed through to the handler along with
        // the item counts.
        if (_handler != null)
            _handler.contactRestoreProgress(phase, currentItem, totalItems);
    }

    @Override
    public boolean shouldContinue()
    {
        // Returns false after cancel(), which the manager can check to stop the restore early.
        return !isCancelled();
    }
}
