package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.data.Device;

/**
* An AsyncTask that reads a device's settings from the hardware manager. Upon completion, success or fail, it calls the supplied handler.
* 
 * <p><pre>
 * <h2>Usage</h2>
 * The following code sample demonstrated how to read a connected device's settings.
 * <p>
 * <pre>
 * GetSettingsTask t = new GetSettingsTask(this, null);
 * t.execute(_device);
 *
 *   ....
 * 
 *  // At this point, the settingsGetSuccessful (or settingsGetFailed) callback is made and the device settings can be retrieved.
 * </pre></p>
 */
public final class GetSettingsTask extends AsyncTask <Device, Void, String>
{
    private IGetSettingsTaskHandler	_handler 	= null;
    
    /**
     * Passed unchanged to getSettings and may be null.
     */
    private String					_extra	= null;

    public GetSettingsTask(IGetSettingsTaskHandler handler, String extraParams)
    {
        if (handler == null)
            throw new IllegalArgumentException("handler");

        _handler 	= handler;
        _extra	= extraParams;
    }
    
    @Override
    protected void onPostExecute(String settings) 
    {
        // Null means failure. It comes from a missing device or hardware manager, or from
        // getSettings itself.
        if (settings != null)
        	fireSuccess(settings);
        else
        	fireFail();
    }
    
    private synchronized void fireSuccess(String settings)
    {
        if (_handler != null)
        	_handler.settingsGetSuccessful(settings);
    }
    private synchronized void fireFail()
    {
        if (_handler != null)
        	_handler.settingsGetFailed();
    }
    
    @Override
    protected String doInBackground(Device ... params) 
    {
        // Only the first device is used, and calling execute() with no arguments throws here.
        Device device = params[0];
        
        if ((device == null) || (device.getHardwareManager() == null))
            return null;

        // Call api.
        return device.getHardwareManager().getSettings(_extra);
    }
    
}
