package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.R;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;

//   ==================================================================================
//   c l a s s   L I C E N S E   T A S K
//   ==================================================================================
/**
 The LicenseTask class launches the thread to get the license from the device.

 @see ILicenseTaskHandler
 
 */
public final class LicenseTask extends AsyncTask<Device, Void, Boolean> {
    //   ------------------------------------------------------------------------------
    //   n o n p u b l i c   m e m b e r s
    //   ------------------------------------------------------------------------------
    /**
     A pointer to the license task handler object.
     @see ILicenseTaskHandler
     */
    private ILicenseTaskHandler _handler = null;

    /**
     License Information
     */
    private String _license = "";
    private String _appText = "";


    //   ------------------------------------------------------------------------------
    //   p u b l i c   m e t h o d s
    //   ------------------------------------------------------------------------------
    /**
     Create an instance of the LicenseTask object.

     @param handler  Handler to notify when done.
     @param appText  Text specific to the calling application.

     @throws IllegalArgumentException if handler is null.
     */
    public LicenseTask(ILicenseTaskHandler handler, String appText) {
        super();
        if (handler == null) { throw new IllegalArgumentException("handler"); }

        _license = WearableSDK.getInstance().getApplication().getResources().getString(R.string.sdkLicenseFull);
        _license += "\n";
        _license += WearableSDK.getSDKVersion();
        _license += "\n";
        if (appText != null)
        {
            _appText = appText;
            _license += "\n";
            _license += _appText;
        }

        _handler = handler;
        _handler.licenseSuccess(_license);
    }


    //   ------------------------------------------------------------------------------
    //   p r o t e c t e d   m e t h o d s
    //   ------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            fireSuccess();
        } else {
            fireFail();
        }
    }

    private synchronized void fireSuccess() {
        if (_handler != null) {
            _handler.licenseSuccess(_license);
        }
    }

    private synchronized void fireFail() {
        if (_handler != null) {
            _handler.licenseFailed();
        }
    }

    protected Boolean doInBackground(Device... params) {
        Boolean result = true;
        Device device = params[0];

        if (device == null) {
            result = false;
        } else {
            // get the license
            String license = device.getHardwareManager().doGetLicenseText();
            if (license != null) {
                // put the license together
                _license = WearableSDK.getInstance().getApplication().getResources().getString(R.string.sdkLicenseFull);

                // add the SDK version
                _license += "\n";
                _license += WearableSDK.getSDKVersion();
                _license += "\n";
                // append the firmware license to the sdk license text
                _license += "\n";
                _license += license;

                if (_appText != null && _appText.length() > 0) {
                    // append the application specific text to the license
                    _license += "\n\n";
                    _license += _appText;
                }

                // done with it
                result = true;
                Log.d("WearableSDK", "LicenseTask::doInBackground() - License text downloaded.");
            } else {
                result = false;
                Log.d("WearableSDK", "LicenseTask::doInBackground() - License text download error.");
            }
        }

        return result;
    }
}
