package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.data.Device;

import java.util.Map;

//   ==================================================================================
//   c l a s s   P O S T   S E T T I N G S   T A S K
//   ==================================================================================

/**
 The PostSettingsTask class launches the thread to post the updated settings to
 the device.

 @see IPostSettingsTaskHandler
 
 */
public final class PostSettingsTask extends AsyncTask<Device, Void, String> {
    //   ------------------------------------------------------------------------------
    //   n o n p u b l i c   m e m b e r s
    //   ------------------------------------------------------------------------------
    /**
     A pointer to the post settings task handler object.
     @see IPostSettingsTaskHandler
     */
    private IPostSettingsTaskHandler _handler = null;

    /**
     The map with the post data.
     */
    Map<String, Object> _postData = null;

    private boolean _postRestart = false;


    //   ------------------------------------------------------------------------------
    //   p u b l i c   m e t h o d s
    //   ------------------------------------------------------------------------------
    /**
     Create an instance of this object.

     @param handler  Handler to notify when done.
     @param values   The settings values to post.
     @param postRestart Last post, do a restart

     @throws IllegalArgumentException if handler is null.
     @throws IllegalArgumentException if values is null.
     */
    public PostSettingsTask(IPostSettingsTaskHandler handler, Map<String, Object> values, boolean postRestart) {
        super();
        if (handler == null) { throw new IllegalArgumentException("handler"); }
        if (values == null) { throw new IllegalArgumentException("values"); }

        _handler = handler;
        _postData = values;
        _postRestart = postRestart;
    }


    //   ------------------------------------------------------------------------------
    //   p r o t e c t e d   m e t h o d s
    //   ------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            fireSuccess(result);
        } else {
            fireFail();
        }
    }

    private synchronized void fireSuccess(String serverResult) {
        if (_handler != null) {
            _handler.settingsPostSuccessful(serverResult);
        }
    }

    private synchronized void fireFail() {
        if (_handler != null) {
            _handler.settingsPostFailed();
        }
    }

    protected String doInBackground(Device... params) {
        String result = null;
        Device device = params[0];

        if (device != null && device.getHardwareManager() != null) {
            result = device.getHardwareManager().postSettings(_postData, _postRestart);
        }

        return result;
    }
}
