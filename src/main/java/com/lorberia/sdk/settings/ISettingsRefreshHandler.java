package com.lorberia.sdk.settings;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;

/**
 * Receives the outcome of a settings refresh. On success a new ISettingsManager is delivered, and
 * views should switch to that instance.
 */
public interface ISettingsRefreshHandler
{
    public static enum SettingsRefreshErrors { ERR_SR_NoError, ERR_SR_ConnectionError }

    /**
     * Invoked when settings are refreshed on the caller/application context directly.
     * @param sender Device that generated this callbacks.
     * @param newSettings New settings instance that can be assigned to an associated view.
     */
    void settingsRefreshed(Device sender, ISettingsManager newSettings);

    /**
     * Invoked when settings are not refreshed on the caller/application context directly.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void settingsRefreshError(Device sender, SettingsRefreshErrors error);
}
