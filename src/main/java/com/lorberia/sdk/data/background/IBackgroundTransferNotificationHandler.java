/*
 * Callbacks reporting finished copies in either direction, item list updates, per-item progress
 * and state changes.
 */
package com.lorberia.sdk.data.background;

import com.lorberia.sdk.data.FileEntry;

public interface IBackgroundTransferNotificationHandler
{
    public void copyFromComplete(FileEntry entry);

    public void copyToComplete(FileEntry entry);

    public void itemsUpdated();

    public void progressUpdate(long itemKey, String source, float percent, long bytes);

    public void stateUpdate();
}
