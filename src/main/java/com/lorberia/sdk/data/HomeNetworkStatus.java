/*
 * Holds the home network client state: SSID, IP, a status string and a connected flag derived from
 * that status. The constructor URL-decodes the SSID, and the object can be written to and rebuilt
 * from a Parcel with matching field order.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HomeNetworkStatus implements Parcelable {

    // Parcelable

    public static final Parcelable.Creator<HomeNetworkStatus> CREATOR = new Parcelable.Creator<HomeNetworkStatus>() {
        public HomeNetworkStatus createFromParcel(Parcel source) {
            return new HomeNetworkStatus(source);
        }

        public HomeNetworkStatus[] newArray(int size) {
            return new HomeNetworkStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_ssid);
        dest.writeString(_ip);
        dest.writeString(_status);
        // The boolean travels as 1 or 0, and readFromParcel treats only 1 as true.
        dest.writeInt(_connected ? 1 : 0);
    }

    public HomeNetworkStatus(Parcel source) {
        readFromParcel(source);
    }

    private void readFromParcel(Parcel in) {
        _ssid = in.readString();
        _ip = in.readString();
        _status = in.readString();
        _connected = in.readInt() == 1;
    }

    // Object Paradigm

    private String _ssid;
    private String _ip;
    private String _status;
    private boolean _connected;

    public HomeNetworkStatus(String ssid, String status, String ip) {
        // status must be non-null, because parseStatus calls a method on it.
        _connected = parseStatus(status);

        try {
            _ssid = URLDecoder.decode(ssid, "ISO-8859-15");
        } catch (UnsupportedEncodingException e) {
            Log.e("WearableSDK", "HomeNetworkStatus::HomeNetworkStatus() - Error decoding ssid from home network client xml --> " + e);
            // If the charset is unsupported, the SSID is kept exactly as received.
            _ssid = ssid;
        }

        _ip = ip;
        _status = status;
    }

    public String getSSID() {
        return _ssid;
    }

    public boolean isConnected() {
        return _connected;
    }

    public String getIP() {
        return _ip;
    }

    public String getStatus() {
        return _status;
    }

    private boolean parseStatus(String status) {
        boolean connected = false;

        // Only the word connected, in any case, counts as connected; any other text, such as an
        // error status, is false.
        if(status.equalsIgnoreCase("connected")) {
            connected = true;
        }

        return connected;
    }
}
