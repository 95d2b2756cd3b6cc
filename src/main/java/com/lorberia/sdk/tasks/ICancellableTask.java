package com.lorberia.sdk.tasks;

/**
* ICancellableTask provides stubs for interaction with a cancellable SDK task. A task that can be cancelled would normally implement this method in order that the UI thread can determine if the task has been cancelled by any other thread.
 * 
 */
public interface ICancellableTask 
{
    /**
     * The signature matches AsyncTask.isCancelled, so AsyncTask subclasses satisfy it with no
     * extra code.
     */
    public boolean isCancelled();
}
