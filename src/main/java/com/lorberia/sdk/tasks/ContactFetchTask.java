/*
 * Loads contact data through a ContactManager on a worker thread and reports how many contacts
 * were loaded. doInBackground runs the fetch with this task as progress handler, then counts the
 * contacts by summing the sizes of every list in the manager's contact map; the handler receives
 * that total, or nothing when the task was cancelled.
 */
package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorberia.sdk.contacts.Contact;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactProgressHandler;

import java.util.ArrayList;

public final class ContactFetchTask extends AsyncTask<ContactManager, Void, Boolean> implements IContactProgressHandler
{
    private IContactFetchTaskHandler _handler    = null;
    private Context                  _context    = null;
    private int                      _totalItems = 0;

    public ContactFetchTask(IContactFetchTaskHandler handler, Context context)
    {
        if (handler == null)
            throw new IllegalArgumentException("handler");
        if (context == null)
            throw new IllegalArgumentException("context");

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
        if ((_handler != null) && (isCancelled() == false))
            _handler.contactFetchSuccessful(_totalItems);
    }

    //Call the callback class (handler) and tell them it was a failure.
    synchronized private void fireFail()
    {
        if ((_handler != null) && (isCancelled() == false))
            _handler.contactFetchFailed();
    }

    @Override
    protected Boolean doInBackground(ContactManager... params)
    {
        ContactManager mgr = params[0];
        mgr.doFetchContacts(_context, this);
        if (isCancelled() == false)
        {
            // Counting is skipped after cancellation, leaving the total at zero. For example,
            // lists of 3 and 2 contacts give a total of 5.
            _totalItems = 0;
            
            for (ArrayList<Contact> contactList : mgr.getContactData().values())
            	_totalItems += contactList.size();
        }
        // Returns true on every path, so the failure callback is never reached from this method.
        return true;
    }

    @Override
    public void reportContactProgress(int phase, int currentItem, int totalItems)
    {
        if (_handler != null)
            _handler.contactFetchProgress(currentItem, totalItems);
    }

    @Override
    public boolean shouldContinue()
    {
        return !isCancelled();
    }

}
