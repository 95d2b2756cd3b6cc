/*
 * Holds a device's WiFi and home network security modes together with two hashes, and supplies the
 * rules and hashing used to check passwords against them. WiFi hashes are the MD5 hex of a PBKDF2
 * key derived from password and SSID, while auth hashes are the MD5 hex of "owner:ssid:password",
 * hashed a second time for per-device home network checks. Per-device home network passwords and
 * hashes and saved WiFi passwords are read from and written to the DBManager held by the
 * WearableSDK singleton. The object travels between Android components as a Parcelable, writing
 * its four fields in a fixed order.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorberia.sdk.PBKDF2.PBKDF2;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityModel implements Parcelable {

    /**
     * Maps a nibble value 0-15 to its lowercase hex digit for bytesToHexString.
     */
    private static final String HEX_LOOKUP = "0123456789abcdef";

    private WiFiSecurityModel _wifiModel;
    private HomeNetworkSecurityModel _homeNetworkModel;
    /**
     * Compared with generateAuthHash(ssid, password, true) by the home network checks; null until
     * set or read from a parcel.
     */
    private String _authHash;
    /**
     * MD5 hex of the PBKDF2 key for the network; when null or empty, canValidateWPAPassword
     * returns false and WPA checks are skipped.
     */
    private String _wifiHash;

    public static boolean validateWPAPassword(String newPassword) {
        // Accepts 8 to 63 printable ASCII characters (codes 32-126); for example a 7-character
        // password or one containing a tab fails. A null argument throws NullPointerException
        // here.
        int length = newPassword.length();

        //Password is between 8 and 63 characters
        if (length < 8 || length > 63)
            return false;

        //Only ASCII characters 32-126
        for (int i = 0; i < newPassword.length(); i++) {
            char currentChar = newPassword.charAt(i);

            if (currentChar < 32 || currentChar > 126)
                return false;
        }

        return true;
    }

    public static boolean validateWEPPassword(String newPassword) {

        int length = newPassword.length();

        // A 13-character key may use any character from 1 to 127, while a 26-character key must be
        // all hex digits in either case; any other length, such as 10, is rejected.
        if (length == 13) {
            //Ascii values 1-127
            for (int i = 0; i < length; i++) {
                char currentChar = newPassword.charAt(i);

                if (currentChar < 1 || currentChar > 127)
                    return false;
            }
        } else if (length == 26) {
            for (int i = 0; i < length; i++) {
                char currentChar = newPassword.charAt(i);

                switch (currentChar) {
                    case 'a':
                    case 'b':
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'D':
                    case 'E':
                    case 'F':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        break;
                    default:
                        return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    public static boolean validateWiFiSecurity(WiFiSecurityModel kind, String newPassword) {

        boolean isValid = false;

        // Only WFS_None, WFS_WEP and WFS_WPA2 can yield true; WFS_Invalid and any other kind fall
        // to default and stay false.
        switch (kind) {
            case WFS_None:
                isValid = true;
                break;
            case WFS_WEP:
                isValid = validateWEPPassword(newPassword);
                break;
            case WFS_WPA2:
                isValid = validateWPAPassword(newPassword);
                break;
            default:
                //Do nothing
                break;
        }

        return isValid;
    }

    public static String generateWiFiHash(String ssid, String password) {
        String hash = null;

        try {
            // The SSID's UTF-8 bytes are re-read as ISO-8859-15 so that each byte becomes one char
            // of the salt string handed to PBKDF2.
            byte[] key = PBKDF2.generateKey(password, new String(ssid.getBytes("UTF-8"), "ISO-8859-15"));
            if (key != null) {
                MessageDigest md5;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    Log.e("WearableSDK", "SecurityModel::generateWiFiHash() - Cannot find MD5 hash algorithm-->" + e);
                    return hash;
                }

                md5.reset();
                md5.update(key);
                byte[] digest = md5.digest();
                hash = bytesToHexString(digest);
            }
        } catch (UnsupportedEncodingException exc) {
            Log.e("WearableSDK", "SecurityModel::generateWiFiHash() - Error encoding ssid (" + ssid + ") --> " + exc);
        } catch (Exception exc) {
            Log.e("WearableSDK", "SecurityModel::generateWiFiHash() - Exception generating WiFi hash --> " + exc);
        }

        // Null when PBKDF2 returns no key, MD5 is unavailable or any exception occurs; otherwise
        // 32 lowercase hex characters from the 16-byte digest.
        return hash;
    }

    public static String generateAuthHash(String ssid, String password, boolean extraMD5) {
        // For ssid "home" and password "pw" the hashed text is "owner:home:pw", encoded as
        // ISO-8859-1.
        String auth = String.format("owner:%s:%s", ssid, password);

        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("WearableSDK", "SecurityModel::generateAuthHash() - Cannot find MD5 hash algorithm-->" + e);
            return "";
        }

        try {

            md5.reset();
            md5.update(auth.getBytes("ISO-8859-1"));
            byte[] digest = md5.digest();

            String hashPass1 = bytesToHexString(digest);

            // The second pass hashes the 32-character hex text of the first digest, not its raw
            // bytes; this is the form stored and compared per device.
            if (extraMD5) {

                md5.reset();
                md5.update(hashPass1.getBytes("ISO-8859-1"));
                digest = md5.digest();
                hashPass1 = bytesToHexString(digest);
            }

            return hashPass1;
        } catch (UnsupportedEncodingException e) {
            Log.e("WearableSDK", "SecurityModel::generateAuthHash() - Cannot find MD5 hash algorithm-->" + e);
            // Both failure paths return an empty string rather than null, so callers can call
            // equals on the result.
            return "";
        }
    }

    private static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Masking before shifting drops the sign extension of negative bytes: byte -1 gives
            // (0xF0 >> 4) = 15 and 0x0F = 15, so it prints "ff"; 0x3F prints "3f".
            sb.append(HEX_LOOKUP.charAt((data[i] & 0xF0) >> 4)).append(HEX_LOOKUP.charAt((data[i] & 0x0F) >> 0));
        }
        return sb.toString();
    }

    /**
     * Starts in the WFS_Invalid and SLS_Unsupported states with both hashes null, so no WPA check
     * can run until a WiFi hash and WPA2 mode are set.
     */
    public SecurityModel() {
        _wifiModel = WiFiSecurityModel.WFS_Invalid;
        _homeNetworkModel = HomeNetworkSecurityModel.SLS_Unsupported;
    }

    public WiFiSecurityModel getWiFiSecurityModel() {
        return this._wifiModel;
    }

    public HomeNetworkSecurityModel getHomeNetworkSecuritySettings() {
        return this._homeNetworkModel;
    }

    public String getAuthHash() {
        return _authHash;
    }

    public void setAuthHash(String hash) {
        _authHash = hash;
    }

    public String getWiFiHash() {
        return _wifiHash;
    }

    public void setWiFiSecurity(WiFiSecurityModel newSecurity) {
        if (_wifiModel != newSecurity) {
            this._wifiModel = newSecurity;
        }
    }

    public void setHomeNetworkSecurity(HomeNetworkSecurityModel newSecurity) {
        if(_homeNetworkModel != newSecurity) {
            this._homeNetworkModel = newSecurity;
        }
    }

    public boolean canValidateWPAPassword() {
        // Requires a non-empty stored WiFi hash and WPA2 mode; otherwise validateWPAPassword and
        // hasWiFiSecurityForDevice treat passwords as valid.
        return null != _wifiHash && _wifiHash.length() != 0 && _wifiModel == WiFiSecurityModel.WFS_WPA2;
    }

    public boolean validateWPAPassword(String newPassword, String ssid) {

        // Starts true, so the password counts as valid unless a computed hash is actually compared
        // and differs; checks that cannot run, a null key, missing MD5 or any exception all leave
        // it true.
        boolean isValid = true;

        if (canValidateWPAPassword()) {
            try {
                byte[] key = PBKDF2.generateKey(newPassword, new String(ssid.getBytes("UTF-8"), "ISO-8859-15"));
                if (key != null) {
                    MessageDigest md5;
                    try {
                        md5 = MessageDigest.getInstance("MD5");
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("WearableSDK", "SecurityModel::validateWPAPassword() - Cannot find MD5 hash algorithm-->" + e);
                        return isValid;
                    }

                    md5.reset();
                    md5.update(key);
                    byte[] digest = md5.digest();
                    String result = bytesToHexString(digest);

                    isValid = result.equals(_wifiHash);
                }
            } catch (UnsupportedEncodingException exc) {
                Log.e("WearableSDK", "SecurityModel::validateWPAPassword() - Error encoding ssid (" + ssid + ") --> " + exc);
            } catch (Exception exc) {
                Log.e("WearableSDK", "SecurityModel::validateWPAPassword() - Exception validating wpa password against hash --> " + exc);
            }
        }

        return isValid;
    }

    /**
     * Parses a mode name case-insensitively; "wpa" and "wpa2" both map to WFS_WPA2, and null or
     * unknown text falls back to WFS_None after logging.
     */
    public void setWifiSecurity(String value) {
        if (value == null) {
            Log.e("WearableSDK", "SecurityModel::setWifiSecurity() - Empty security mode");
            _wifiModel = WiFiSecurityModel.WFS_None;
        } else if (value.equalsIgnoreCase("none")) {
            _wifiModel = WiFiSecurityModel.WFS_None;
        } else if (value.equalsIgnoreCase("wep")) {
            _wifiModel = WiFiSecurityModel.WFS_WEP;
        } else if (value.equalsIgnoreCase("wpa")) {
            _wifiModel = WiFiSecurityModel.WFS_WPA2;
        } else if (value.equalsIgnoreCase("wpa2")) {
            _wifiModel = WiFiSecurityModel.WFS_WPA2;
        } else {
            Log.e("WearableSDK", "SecurityModel::setWifiSecurity() - Unknown security mode: " + value);
            _wifiModel = WiFiSecurityModel.WFS_None;
        }
    }

    /**
     * Unlike the WiFi parser, null gives SLS_Unsupported and unrecognised text gives SLS_Invalid,
     * so the two failures stay distinguishable.
     */
    public void setHomeNetworkSecurity(String value) {
        if (value == null) {
            Log.e("WearableSDK", "SecuritySettings::setHomeNetworkSecurity() - Empty security mode");
            _homeNetworkModel = HomeNetworkSecurityModel.SLS_Unsupported;
        } else if (value.equalsIgnoreCase("none")) {
            _homeNetworkModel = HomeNetworkSecurityModel.SLS_None;
        } else if (value.equalsIgnoreCase("all")) {
            _homeNetworkModel = HomeNetworkSecurityModel.SLS_All;
        } else {
            Log.e("WearableSDK", "SecuritySettings::setHomeNetworkSecurity() - Unknown security mode: " + value);
            _homeNetworkModel = HomeNetworkSecurityModel.SLS_Invalid;
        }
    }

    public void setWiFiAuthHash(String hash) {
        _wifiHash = hash;
    }

    public boolean homeNetworkMayRequirePassword() {
        return _homeNetworkModel == HomeNetworkSecurityModel.SLS_All;
    }

    //requires _authHash to be the hash produced by generateAuthHash
    //with the extra MD5 pass
    public boolean isHomeNetworkSecurityCorrectForDevice(String ssid, String password)
    {
        // The extra MD5 pass matches how setHomeNetworkSecurityForDevice builds _authHash; a null
        // _authHash always compares unequal.
        String tempHash = generateAuthHash(ssid, password, true);

        return tempHash.equals(_authHash);
    }

    public void clearHomeNetworkSecurityForDevice(String ssid, String serialNumber) {
        // Writes null for both the hash and the password stored for this SSID and serial number.
        getDB().setHomeNetworkPassword(ssid, serialNumber, null, null);
    }

    public boolean hasHomeNetworkSecurityForDevice(String networkSSID, String serialNumber) {
        String hash = getDB().getHomeNetworkHash(networkSSID, serialNumber);

        if (hash != null) {
            // A stored hash only counts when it equals the current _authHash; a missing record
            // returns false.
            return hash.equals(_authHash);
        }

        return false;
    }

    public boolean hasWiFiSecurityForDevice(String ssid, String serialNumber) {
        // Saved WiFi passwords are looked up by serial number alone; the SSID is used only when
        // hashing the saved password for the WPA check.
        String savedPassword = getDB().getWifiPassword(serialNumber);

        if (savedPassword == null) {
            return false;
        } else if (canValidateWPAPassword()) {
            return validateWPAPassword(savedPassword, ssid);
        }

        //assume that the password validated correctly
        return true;
    }

    public String homeNetworkSecurityHashForDevice(String ssid, String serialNumber) {
        return getDB().getHomeNetworkHash(ssid, serialNumber);
    }

    public String homeNetworkSecurityPasswordForDevice(String ssid, String serialNumber) {
        return getDB().getHomeNetworkPassword(ssid, serialNumber);
    }

    public void setHomeNetworkSecurityForDevice(String ssid, String serialNumber, String password) {
        // The in-memory auth hash is replaced before the database write, so later
        // isHomeNetworkSecurityCorrectForDevice calls compare against this password; both the hash
        // and the plain password are passed to storage.
        this._authHash = generateAuthHash(ssid, password, true);

        //update db
        getDB().setHomeNetworkPassword(ssid, serialNumber, _authHash, password);
    }

    public String getWiFiSecurityName() {
        String secTypeString;

        // WFS_WPA2 is shown as "WPA", and WFS_Invalid or any other mode falls back to "None".
        switch (_wifiModel) {
            case WFS_None:
                secTypeString = "None";
                break;
            case WFS_WEP:
                secTypeString = "WEP";
                break;
            case WFS_WPA2:
                secTypeString = "WPA";
                break;
            default:
                secTypeString = "None";
                break;
        }

        return secTypeString;
    }

    public String getHomeNetworkSecurityName() {
        String secTypeString;

        // SLS_All, the mode in which homeNetworkMayRequirePassword returns true, is shown as
        // "Enabled".
        switch (_homeNetworkModel) {
            case SLS_Unsupported:
                secTypeString = "Unsupported";
                break;
            case SLS_None:
                secTypeString = "None";
                break;
            case SLS_All:
                secTypeString = "Enabled";
                break;
            case SLS_Invalid:
                secTypeString = "Invalid";
                break;
            default:
                secTypeString = "Unsupported";
                break;
        }

        return secTypeString;
    }

    public static final Parcelable.Creator<SecurityModel> CREATOR
            = new Parcelable.Creator<SecurityModel>() {
        public SecurityModel createFromParcel(Parcel in) {
            return new SecurityModel(in);
        }

        public SecurityModel[] newArray(int size) {
            return new SecurityModel[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Field order here (auth hash, WiFi mode name, home network mode name, WiFi hash) must
        // match readFromParcel exactly, since parcels are read positionally.
        out.writeString(_authHash);

        out.writeString(_wifiModel.name());
        out.writeString(_homeNetworkModel.name());

        out.writeString(_wifiHash);
    }

    public SecurityModel(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        _authHash = in.readString();

        // Enum names are restored with valueOf, which throws IllegalArgumentException for a name
        // that is not a constant of the enum.
        _wifiModel = WiFiSecurityModel.valueOf(in.readString());
        _homeNetworkModel = HomeNetworkSecurityModel.valueOf(in.readString());

        _wifiHash = in.readString();
    }

    private DBManager getDB() {
        // Fetched from the WearableSDK singleton on every call rather than cached, so each
        // database operation uses whatever DBManager that instance currently returns.
        return WearableSDK.getInstance().getDB();
    }

}
