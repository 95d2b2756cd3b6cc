package com.lorberia.sdk.data;

import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SettingsTask;

import java.util.ArrayList;
import java.util.List;

public class SmartDeviceList implements ISettingsTaskHandler {

    private ArrayList<Device> _results;
    private ConnectivityProxy _connectivityProxy;
    private volatile boolean _hasChanged;
    private Device _currentDevice;

    public SmartDeviceList(ConnectivityProxy proxy) {
        _hasChanged = false;
        _connectivityProxy = null;
        _currentDevice = null;
        _results = new ArrayList<Device>();
        _connectivityProxy = proxy;
    }

    public void reset() {
        synchronized(this) {
            Device connected = null;

            for (Device d : _results) {
                if (d.isConnected())
                    connected = d;
            }

            _results.clear();

            if (null != connected) {
                if (!connected.isConnectedViaHomeNetwork()) {
                    connected.setLongLife();
                    _results.add(connected);
                } else {
                    _currentDevice = connected;

                    SettingsTask task = new SettingsTask(connected.getAddress(), connected.getPort(), true, this);
                    task.execute((Device) null);
                }
            }
        }
    }

    public int size() {
        synchronized(this) {
            return _results.size();
        }
    }

    public boolean hasChanged() {
        synchronized(this) {
            return _hasChanged;
        }
    }

    public void forceChanged() {
        synchronized(this) {
            _hasChanged = true;
        }
    }

    public List<Device> getDeviceResults(boolean onlyGetSelectedMACs, IDeviceFilter filter) {
        synchronized(this) {
            ArrayList<Device> ret = new ArrayList<Device>();

            if (!onlyGetSelectedMACs) {
                if (filter == null) {
                    ret.addAll(_results);
                } else {
                    for (Device d : _results) {
                        if (filter.allowDevice(d)) {
                            ret.add(d);
                        }
                    }
                }
            } else {
                for (Device d : _results) {
                    if (d.canGetMAC()) {
                        if (filter != null) {
                            if (filter.allowDevice(d)) {
                                ret.add(d);
                            }
                        } else {
                            ret.add(d);
                        }
                    }
                }
            }

            return ret;
        }
    }

    public void importScanResults(List<Device> newResults) {
        synchronized(this) {
            Device matchingDevice;

            _hasChanged = false;

            ArrayList<Device> list = new ArrayList<Device>();

            if (_results.size() == 0 && newResults.size() == 0) {
                return;
            }

            if (_results.size() == 0) {
                _hasChanged = true;
                _results.addAll(0, newResults);

                fetchNeededHomeNetworkSettings();
            } else {
                //Go through all okay devices, and see if there's a new device that matches
                for (Device device : _results) {
                    if (null != (matchingDevice = matchingResultInList(device, newResults))) {
                        list.add(mergeResult(device, matchingDevice));

                        //remove the result from the new results
                        newResults.remove(matchingDevice);

                    } else {
                        device.reduceLife();

                        if (!device.isDead())
                            list.add(device);
                        else
                            _hasChanged = true;
                    }
                }

                //there's some new devices left
                if (newResults.size() != 0) {
                    list.addAll(newResults);
                    _hasChanged = true;
                }

                _results = list;

                //flag any changed Home Network wait states
                for (Device d : _results) {
                    _hasChanged |= d.reduceHomeNetworkWait();
                }

                fetchNeededHomeNetworkSettings();
            }
        }
    }

    private void fetchNeededHomeNetworkSettings() {
        //Go through and fetch Home Network info for any devices
        for (Device d : _results) {
            if (d.isHomeNetworkSupported()) {
                if (!d.getHomeNetworkDevice().hasRequestedSettings()) {
                    d.getHomeNetworkDevice().requestSettings();
                    _hasChanged = true;
                }
            } else if (d.isApModeSupported()) {
                //if there are no fetched settings, check if we need to fetch them
                //this will keep this device from infinitely trying to fetch the
                //settings if it doesn't have a way to fetch them
                if (d.getDeviceSettings() == null && !d.hasFetchedApModeSettings()) {

                    d.getAPModeAddress(_connectivityProxy);
                } else if (d.getDeviceSettings() != null && d.hasFetchedApModeSettings()) {
                    //settings are present while still flagged as fetched, clear the flag
                    _hasChanged = true;
                    d.clearFetchedApModeSettings();
                }
            }
        }
    }

    private Device mergeResult(Device oldResult, Device newResult) {

        if (oldResult.isHomeNetworkSupported() && newResult.isHomeNetworkSupported()) {
            //they both are still here, just update the home network info
            oldResult.renewHomeNetworkLife();
        } else if (!oldResult.isHomeNetworkSupported() && newResult.isHomeNetworkSupported()) {
            //the home network settings now exist
            _hasChanged = true;
            oldResult.addHomeNetworkDevice(newResult.getHomeNetworkDevice(), newResult.getHomeNetworkLife());
        } else if (oldResult.isHomeNetworkSupported() && !newResult.isHomeNetworkSupported()) {
            //there's no more home network info, reduce it
            oldResult.reduceHomeNetworkLife();

            //if the home network info is dead, clear it
            if (oldResult.isHomeNetworkDead()) {
                _hasChanged = true;
                oldResult.clearHomeNetworkItem();
            }
        }

        if (oldResult.isApModeSupported() && newResult.isApModeSupported()) {
            //if there are AP modes on both side, merge the new one into the old one
            oldResult.renewApModeLife();
            oldResult.addApModeDevice(newResult.getAPModeDevice(), _connectivityProxy.shouldWaitForHomeNetwork());
        } else if (!oldResult.isApModeSupported() && newResult.isApModeSupported()) {
            //if there was previously no AP Mode but there is now merge the new one into the old one
            _hasChanged = true;
            oldResult.addApModeDevice(newResult.getAPModeDevice(), _connectivityProxy.shouldWaitForHomeNetwork());
        } else if (oldResult.isApModeSupported() && !newResult.isApModeSupported()) {
            //if there was AP Mode previous but not now, reduce how long it will take us to clear to old AP Mode info
            oldResult.reduceApModeLife();

            //if it is dead, clear it
            if (oldResult.isApModeDead()) {
                _hasChanged = true;
                oldResult.clearAPModeItem();
            }
        }

        return oldResult;
    }

    private Device matchingResultInList(Device toCompareTo, List<Device> list) {
        if (list.size() != 0) {
            for (Device d : list) {
                //if both device can have MACs, match based on those
                if (d.canGetMAC() && toCompareTo.canGetMAC()) {
                    if (d.getMAC().equalsIgnoreCase(toCompareTo.getMAC())) {
                        return d;
                    }
                    //else one doesn't have a mac, match based on name
                } else {
                    if (d.getName().equals(toCompareTo.getName())) {
                        return d;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void settingsSuccessful(ISettingsManager manager) {
        ArrayList<Device> results = new ArrayList<Device>();

        if (_currentDevice != null) {
            _currentDevice.setLongLife();
            _currentDevice.getHomeNetworkDevice().settingsSuccessful(manager);
            results.add(_currentDevice);
            _currentDevice = null;
        }

        importScanResults(results);
    }

    @Override
    public void settingsFailed() {
        _currentDevice = null;
    }
}
