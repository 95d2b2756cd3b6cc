package com.lorberia.sdk.tasks;

/**
* IContactRestoreTaskHandler provides stubs for interaction with a ContactRestoreTask. An object interested in performing ContactRestoreTask operations implements this interface.
*
*/
public interface IContactRestoreTaskHandler
{
    /**
     * Progress and success both carry error counts, so a success may still include errors.
     */
    public abstract void contactRestoreProgress(int total, int totalDone, int totalErrors);
    public abstract void contactRestoreSuccessful(int total, int totalDone, int totalErrors);
	public abstract void contactRestoreFailed();
}
