/*
 * Status of one backup transfer, holding its source, destination and size plus state flags. A new
 * item starts queued, with every other flag false. match treats two statuses as the same transfer
 * when source, destination and size agree, and ignores the flags.
 */
package com.lorberia.sdk.data;

import com.lorberia.sdk.IAutoBackupItemStatus;

public class AutoBackupItemStatus implements IAutoBackupItemStatus {
    private String _source;
    private String _dest;
    private long _size;

    private boolean _isCompleted;
    private boolean _isError;
    private boolean _isQueued;
    private boolean _isSkipped;
    private boolean _isInProgress;


    public AutoBackupItemStatus(String source, String  dest, long size)
    {
        _source = source;
        _dest = dest;
        _size = size;

        _isCompleted = false;
        _isError = false;
        _isQueued = true;
        _isSkipped = false;
        _isInProgress = false;
    }

    /**
     * Null never matches; source and dest are compared with equals on the other status's values,
     * and sizes must be exactly equal.
     */
    public boolean match(IAutoBackupItemStatus status)
    {
        if (status == null) {
            return false;
        }

        if (!status.getSource().equals(_source)) {
            return false;
        }
        if (!status.getDest().equals(_dest)) {
            return false;
        }
        if (status.getSize() != _size) {
            return false;
        }

        return  true;
    }


    public String getSource()
    {
        return _source;
    }

    public String getDest()
    {
        return  _dest;
    }

    public long getSize()
    {
        return _size;
    }

    public boolean isError()
    {
        return _isError;
    }

    public boolean isSkipped()
    {
        return _isSkipped;
    }

    public boolean isQueued()
    {
        return _isQueued;
    }

    public boolean isInProgress()
    {
        return _isInProgress;
    }

    public boolean isCompleted()
    {
        return _isCompleted;
    }

}
