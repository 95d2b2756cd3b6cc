package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a
 * set power save timer is completed.
 */
public interface IPowerSaveTimerChangedHandler
{
    /**
     * WDS_PST_* values are validation results for a proposed timer value. They are separate from
     * the ERR_PST_* codes that are delivered asynchronously to powerSaveTimerChangeError.
     */
    public static enum PowerSaveTimerValidationResults { WDS_PST_Okay, WDS_PST_NotSupported,
                                                         WDS_PST_NegativeValue }

    public static enum PowerSaveTimerChangedErrors { ERR_PST_NoError, ERR_PST_NotSupported,
                                                     ERR_PST_InvalidValue, ERR_PST_SaveError }

    /**
     * Invoked when a set power save timer successfully completes.
     * @param sender	Device that generated this callbacks.
     * @param timeout	New value for the power save timer.
     */
    void powerSaveTimerChanged(Device sender, int timeout);

    /**
     * Invoked when a set power save timer does not successfully complete.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void powerSaveTimerChangeError(Device sender, PowerSaveTimerChangedErrors error);
}
