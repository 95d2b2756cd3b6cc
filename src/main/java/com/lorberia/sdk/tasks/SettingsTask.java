package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.HardwareManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

//   ==================================================================================
//   c l a s s   S E T T I N G S   T A S K
//   ==================================================================================

/**
 The SettingsTask class launches the thread to get the settings of the device.

 @see ISettingsTaskHandler
 
 */
public final class SettingsTask extends AsyncTask<Device, Void, ISettingsManager> implements ICancellableTask {
    //   ------------------------------------------------------------------------------
    //   n o n p u b l i c   m e m b e r s
    //   ------------------------------------------------------------------------------
    /**
     A pointer to the settings task handler object.
     @see ISettingsTaskHandler
     */
    private ISettingsTaskHandler _handler = null;

    private String _address = null;
    private int _port;

    private boolean _updateState = false;

    //   ------------------------------------------------------------------------------
    //   p u b l i c   m e t h o d s
    //   ------------------------------------------------------------------------------
    /**
     Create an instance of the SettingsTask object.

     @param address      Address of the device being queried.
     @param port         Port on the device to contact.
     @param updateState  Is this due to a firmware state change?
     @param handler      Handler to notify when done.

     @throws IllegalArgumentException if handler is null or address is null.
     */
    public SettingsTask(String address, int port, boolean updateState, ISettingsTaskHandler handler) {
        super();
        if (handler == null) { throw new IllegalArgumentException("handler"); }
        if (address == null) { throw new IllegalArgumentException("address"); }

        _handler = handler;
        _address = address;
        _port = port;
        _updateState = updateState;
    }

    public static void testConnectivity(String address, AsyncTask<?,?,?> task) {
        int count = 0;
        while (true) {
            try {
                InetAddress addr = InetAddress.getByName(address);
                boolean reachable = addr.isReachable(100);
                if (reachable) {
                    break;
                }
            } catch (UnknownHostException e) {
                Log.e("WearableSDK", "SettingsTask::testConnectivity() - Cannot resolve --> " + e);
            } catch (IOException e) {
                Log.e("WearableSDK", "SettingsTask::testConnectivity() - Cannot resolve --> " + e);
            }

            if (++count > 20) {
                Log.e("WearableSDK", "SettingsTask::testConnectivity() - Cannot resolve...tried 20 times");
                break;
            }

            try {
                if (task == null || !task.isCancelled()) {
                    Thread.sleep(100);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                Log.e("WearableSDK", "SettingsTask::testConnectivity() - Cannot resolve --> " + e);
            }
        }
    }

    //   ------------------------------------------------------------------------------
    //   p r o t e c t e d   m e t h o d s
    //   ------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(ISettingsManager result) {
        if (result != null) {
            fireSuccess(result);
        } else {
            fireFail();
        }
    }

    private synchronized void fireSuccess(ISettingsManager settings) {
        if (_handler != null) {
            _handler.settingsSuccessful(settings);
        }
    }

    private synchronized void fireFail() {
        if (_handler != null) {
            _handler.settingsFailed();
        }
    }

    protected ISettingsManager doInBackground(Device... params) {
        ISettingsManager result;

        testConnectivity(_address, this);

        if (isCancelled()) {
            result = null;
        } else {
            Device device = params[0];
            IHardwareManager manager = null;

            if (device != null) {
                manager = device.getHardwareManager();
            }
            if (manager == null) {
                manager = new HardwareManager(_address, _port);
            }
            manager.setAddress(_address);
            manager.setPort(_port);

            ISettingsManager original = null;
            if (device != null) {
                original = device.getDeviceSettings();
            }
            result = manager.getSettings(_updateState);
            if (original != null && result != null && !original.getMACAddress().equalsIgnoreCase(result.getMACAddress())) {
                Log.d("WearableSDK", "SettingsTask::doInBackground() - Settings are from the wrong device.");
                result = null;
            }

            if (result != null) {
                Log.d("WearableSDK", "SettingsTask::doInBackground() - Settings Returned: OK");
            } else {
                Log.d("WearableSDK", "SettingsTask::doInBackground() - Settings Returned: error.");
            }
        }

        return result;
    }
}
