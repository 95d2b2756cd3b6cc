/*
 * Backs up a given set of contacts to a VCF file on a worker thread and reports the outcome to a
 * handler. doInBackground asks the ContactManager to write the file, passing this task as the
 * progress handler so the manager can report progress and ask shouldContinue whether to go on. A
 * backup is kept only when it finished uncancelled and wrote every contact; otherwise the file is
 * deleted and failure is reported.
 */
package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.LongSparseArray;

import com.lorberia.sdk.contacts.Contact;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactProgressHandler;

import java.io.File;

public final class ContactBackupTask extends AsyncTask<ContactManager, Void, Boolean> implements IContactProgressHandler
{

    private IContactBackupTaskHandler    _handler    = null;
    private Context                      _context    = null;
    private File                         _vcfFile    = null;
    private int                          _backupTotal = 0;
    private LongSparseArray<Contact> _contacts;

    public ContactBackupTask(IContactBackupTaskHandler handler, Context context, LongSparseArray<Contact> contacts)
    {
        if (handler == null)
            throw new IllegalArgumentException("handler");
        if (context == null)
            throw new IllegalArgumentException("context");
        if (contacts == null)
            throw new IllegalArgumentException("contacts");

        _handler = handler;
        _context = context;
        _contacts = contacts;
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
        // Results are dropped once the task is cancelled, so a cancelled backup notifies nobody.
        if ((_handler != null) && (isCancelled() == false))
            _handler.contactBackupSuccessful(_backupTotal, _vcfFile);
    }

    //Call the callback class (handler) and tell them it was a failure.
    synchronized private void fireFail()
    {
        if ((_handler != null) && (isCancelled() == false))
            _handler.contactBackupFailed();
    }

    @Override
    protected Boolean doInBackground(ContactManager... params)
    {
        ContactManager mgr = params[0];
        String     vcfFile = mgr.writeContactsToVCF(_context, _contacts, this);
        _backupTotal = mgr.getLastBackupTotal();
        if (vcfFile == null)
            return false;
        else
        {
            _vcfFile = new File(vcfFile);
            // A cancelled run may have left a partial file, so it is deleted before failing.
            if (isCancelled())
            {
                _vcfFile.delete();
                return false;
            }
            else if (_backupTotal < _contacts.size())
            {
                _vcfFile.delete();
                return false;
            }
        }
        return true;
    }

    @Override
    public void reportContactProgress(int phase, int currentItem, int totalItems)
    {
        if (_handler != null)
            _handler.contactBackupProgress(currentItem, totalItems);
    }

    @Override
    public boolean shouldContinue()
    {
        // Returns false after cancel(), which is the answer the manager gets when it asks whether
        // to keep going.
        return !isCancelled();
    }
}
