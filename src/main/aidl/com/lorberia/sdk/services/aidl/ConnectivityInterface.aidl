package com.lorberia.sdk.services.aidl;

interface ConnectivityInterface {
    int APIVersion();
    void setRootDNSName(String name);
    boolean isWifiEnabled();
    boolean enableWifi();
    boolean disableWifi();
    boolean revertWifi();
    boolean isConnected();
    boolean isConnectedToDevice(String mac);
    void disableCurrentDeviceNetwork();
    void cancel();
    void selectNetwork(String ssid, String password);
    void connect(boolean saveExternalNetwork);
    int getChannel();
    boolean waitForDNS();
    boolean isBonjourRunning(boolean b);
    void startSearchingForDevices();
    void stopSearchingForDevices();
}
