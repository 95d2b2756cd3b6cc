/*
 * Tracks one device found on the home network by name, address and port, and fetches its settings
 * once through a background SettingsTask. requestSettings either takes settings from a static
 * cache shared by every instance or starts the task. The task answers through settingsSuccessful
 * or settingsFailed, which store the result, update the cache and run the optional completion
 * Runnable. The object can travel through a Parcel; writeToParcel and readFromParcel use the same
 * field order, and the Runnable is not carried over.
 */
package com.lorberia.sdk.data;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;

public class HomeNetworkDevice implements ISettingsTaskHandler, Parcelable {
    /**
     * Shared by all instances and keyed by _name.hashCode(), so two names with equal hash codes
     * share one entry; clearHomeNetworkCache empties it for every device.
     */
    private static SparseArray<ISettingsManager> _homeNetworkSettingsCache = new SparseArray<ISettingsManager>();

    public static void clearHomeNetworkCache() {
        _homeNetworkSettingsCache.clear();
    }

    // Parcelable

    public static final Parcelable.Creator<HomeNetworkDevice> CREATOR = new Parcelable.Creator<HomeNetworkDevice>() {
        @Override
        public HomeNetworkDevice createFromParcel(Parcel source) {
            return new HomeNetworkDevice(source);
        }

        @Override
        public HomeNetworkDevice[] newArray(int size) {
            return new HomeNetworkDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeString(_address);
        dest.writeInt(_port);

        dest.writeInt(_isLoadingSettings ? 1 : 0);
        dest.writeInt(_hasRequestedSettings ? 1 : 0);

        // The cast needs _settings to be a SettingsManager or null, because writeParcelable takes
        // a Parcelable; the write order here must match readFromParcel exactly.
        SettingsManager settings = (SettingsManager) _settings;
        dest.writeParcelable(settings, flags);
    }

    public HomeNetworkDevice(Parcel source) {
        readFromParcel(source);
    }

    private void readFromParcel(Parcel in) {
        _name = in.readString();
        _address = in.readString();
        _port = in.readInt();

        _isLoadingSettings = in.readInt() == 1;
        _hasRequestedSettings = in.readInt() == 1;

        _settings = (SettingsManager) in.readParcelable(SettingsManager.class.getClassLoader());
    }

    // Object Paradigm

    private String _name;
    private String _address;
    private int _port;

    /**
     * Starts true so hasMAC stays false until a task result arrives or the cache supplies
     * settings.
     */
    private boolean _isLoadingSettings = true;
    private boolean _hasRequestedSettings = false;

    private ISettingsManager _settings;
    /**
     * Never parcelled, so a device rebuilt from a Parcel has no completion callback.
     */
    private Runnable _settingsCompleteBlock;

    public HomeNetworkDevice(final String name, final String address, final int port, Runnable block) {
        _name = name;
        _address = address;
        _port = port;
        _settingsCompleteBlock = block;
    }

    public String getName() { return _name; }

    public void setName(String ssid) { _name = ssid; }

    public String getAddress() { return _address; }

    public int getPort() { return _port; }

    public boolean hasRequestedSettings() { return _hasRequestedSettings; }

    public ISettingsManager getSettings() { return _settings; }

    public void requestSettings() {
        _hasRequestedSettings = true;

        // _name must be non-null here, since its hashCode is the cache key.
        ISettingsManager cachedSettings = _homeNetworkSettingsCache.get(_name.hashCode());
        if (cachedSettings == null) {
            SettingsTask task = new SettingsTask(_address, _port, true, this);
            // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
            // several devices load settings in parallel.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Device) null);
            } else {
                task.execute((Device) null);
            }
        }
        else {
            // A cache hit finishes at once and does not run the completion Runnable.
            _isLoadingSettings = false;
            _settings = cachedSettings;
        }
    }

    public boolean hasMAC() {
        return !_isLoadingSettings && _settings != null;
    }

    public String getMAC() {
        if(_settings == null) {
            return "";
        }

        return _settings.getMACAddress();
    }

    public boolean isLoadingSettings() { return _isLoadingSettings; }

    // Settings Task Handler

    @Override
    public void settingsSuccessful(ISettingsManager settings) {
        _isLoadingSettings = false;

        // A null result while settings are already held keeps the old settings and still reports
        // completion; a null result with nothing held drops the cache entry and runs no callback.
        if(settings == null && _settings != null) {
            if(_settingsCompleteBlock != null) {
                _settingsCompleteBlock.run();
            }
        }
        else {
            _settings = settings;

            if(_settings != null) {
                _homeNetworkSettingsCache.put(_name.hashCode(), _settings);

                if(_settingsCompleteBlock != null) {
                    _settingsCompleteBlock.run();
                }
            }
            else {
                _homeNetworkSettingsCache.remove(_name.hashCode());
            }
        }
    }

    @Override
    public void settingsFailed() {
        // A failure is handled exactly like a null result.
        settingsSuccessful(null);
    }
}
