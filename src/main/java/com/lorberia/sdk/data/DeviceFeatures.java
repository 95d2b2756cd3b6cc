package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * The features a device may support.
 */
public class DeviceFeatures implements Parcelable {

    /**
     * Android requires this static field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DeviceFeatures> CREATOR =
            new Parcelable.Creator<DeviceFeatures>() {

                @Override
                public DeviceFeatures createFromParcel(Parcel in) {
                    return new DeviceFeatures(in);
                }

                @Override
                public DeviceFeatures[] newArray(int size) {
                    return new DeviceFeatures[size];
                }
            };

    /**
     * Reads the twelve ints written by writeToParcel, in the same order: a flag then a version for
     * each feature. Adding, removing or reordering a field on only one side shifts every later
     * value. Only a flag of exactly 1 reads as true.
     */
    public DeviceFeatures(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Initialize the features with default values
     */
    public DeviceFeatures() {
        // ExFat
        _hasExFat = false;
        // Every feature starts unsupported at version 0, which the getters document as meaning
        // "not supported".
        _exFatVersion = 0;

        // Security
        _hasSecurity = false;
        _securityVersion = 0;

        // Cachent
        _hasCachent = false;
        _cachentVersion = 0;

        // Move & Rename
        _hasMoveRename = false;
        _moveRenameVersion = 0;

        // FW Update
        _hasFWUpdate = false;
        _FWUpdateVersion = 0;

        // Restart
        _hasSettingsRestart = false;
        _settingsRestartVersion = 0;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     *
     * @return a bitmask indicating the set of special object types marshaled by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        // Only plain ints are written and no file descriptors, so no special contents are
        // reported.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or {@code PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // ExFat
        dest.writeInt(_hasExFat ? 1 : 0);
        // The write order here must match readFromParcel exactly. Each flag is written as 1 or 0.
        dest.writeInt(_exFatVersion);

        // Security
        dest.writeInt(_hasSecurity ? 1 : 0);
        dest.writeInt(_securityVersion);

        // Cachent
        dest.writeInt(_hasCachent ? 1 : 0);
        dest.writeInt(_cachentVersion);

        // Move & Rename
        dest.writeInt(_hasMoveRename ? 1 : 0);
        dest.writeInt(_moveRenameVersion);

        // FW Update
        dest.writeInt(_hasFWUpdate ? 1 : 0);
        dest.writeInt(_FWUpdateVersion);

        // Restart
        dest.writeInt(_hasSettingsRestart ? 1 : 0);
        dest.writeInt(_settingsRestartVersion);
    }

    /**
     * Populate instance variables from the values in the specified parcel
     *
     * @param in The Parcel to read
     */
    private void readFromParcel(Parcel in) {

        // ExFat
        _hasExFat = (in.readInt() == 1);
        _exFatVersion = in.readInt();

        // Security
        _hasSecurity = (in.readInt() == 1);
        _securityVersion = in.readInt();

        // Cachent
        _hasCachent = (in.readInt() == 1);
        _cachentVersion = in.readInt();

        // Move & Rename
        _hasMoveRename = (in.readInt() == 1);
        _moveRenameVersion = in.readInt();

        // FW Update
        _hasFWUpdate = (in.readInt() == 1);
        _FWUpdateVersion = in.readInt();

        // Restart
        _hasSettingsRestart = (in.readInt() == 1);
        _settingsRestartVersion = in.readInt();
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    /**
     * Does the device support the Exfat standard?
     *
     * @return true if supported, false otherwise.
     */
    public boolean hasExFat() {
        return _hasExFat;
    }

    /**
     * The version of the ExFat standard supported.
     *
     * @return The version of ExFat.
     */
    public int getExFatVersion() {
        return _exFatVersion;
    }

    /**
     * Does the device support security features?
     *
     * @return true if supported, false otherwise.
     */
    public boolean hasSecurity() {
        return _hasSecurity;
    }

    /**
     * The version of the security features embedded.
     *
     * @return The version of security.
     */
    public int getSecurityVersion() {
        return _securityVersion;
    }

    /**
     * Does the device support cachents?
     *
     * @return true if supported, false otherwise.
     */
    public boolean hasCachent() {
        return _hasCachent;
    }

    /**
     * If the device supports cachents,  get the version of the implementation supported.
     *
     * @return The version of cachent supported or 0 if not supported.
     */
    public int getCachentVersion() {
        return _cachentVersion;
    }

    /**
     * Does the device support move and rename features?
     *
     * @return true if supported, false otherwise.
     */
    public boolean hasMoveRename() {
        return _hasMoveRename;
    }

    /**
     * If the device supports move/rename, get the version of the implementation supported.
     *
     * @return The supported version of move/rename, or 0 if not supported.
     */
    public int getMoveRenameVersion() {
        return _moveRenameVersion;
    }

    /**
     * Does the device support FW updating?
     *
     * @return true if supported, false otherwise.
     */
    public boolean hasFWUpdate() {
        return _hasFWUpdate;
    }

    /**
     * If the device supports FW updating, get the version of the implementation supported.
     *
     * @return The supported version for fw updating or 0 if not supported.
     */
    public int getFWUpdateVersion() {
        return _FWUpdateVersion;
    }

    /**
     * Does the device support the settings restart function.
     *
     * @return true if supported, false otherwise.
     */
    public boolean hasSettingsRestart() {
        return _hasSettingsRestart;
    }

    /**
     * If the device supports settings restarting, get the version of the implementation supported.
     *
     * @return The supported version for settings restart or 0 if not supported.
     */
    public int getSettingsRestartVersion() {
        return _settingsRestartVersion;
    }

    /**
     * A version of 0 or below marks the feature unsupported, but the raw value is kept, so the
     * version getter can return a negative number. The other setters below follow the same rule.
     */
    public void setExFat(int version) {
        _hasExFat = version > 0;
        _exFatVersion = version;
    }

    public void setSecurity(int version) {
        _hasSecurity = version > 0;
        _securityVersion = version;
    }

    /**
     * Besides the instance fields, this sets the static FileEntry.supportsCachent, which all
     * instances share, so the last call on any instance wins. readFromParcel and the default
     * constructor do not touch it.
     */
    public void setCachent(int version) {
        _hasCachent = version > 0;
        _cachentVersion = version;
        FileEntry.supportsCachent = _hasCachent; // Keep FileEntry's global cachent flag in sync.
    }

    public void setMoveRename(int version) {
        _hasMoveRename = version > 0;
        _moveRenameVersion = version;
    }

    public void setFWUpdate(int version) {
        _hasFWUpdate = version > 0;
        _FWUpdateVersion = version;
    }

    public void setSettingsRestart(int version) {
        _hasSettingsRestart = version > 0;
        _settingsRestartVersion = version;
    }

    /**
     * Output a list of features this device supports to the debug log.
     */
    public void dump() {

        Log.d("WearableSDK", "DeviceFeatures::Dump() - Supports ExFat: " + (_hasExFat ? "Yes" : "No"));
        Log.d("WearableSDK", "DeviceFeatures::Dump() - ExFat Version: " + _exFatVersion);

        Log.d("WearableSDK", "DeviceFeatures::Dump() - Supports Security: " + (_hasSecurity ? "Yes" : "No"));
        Log.d("WearableSDK", "DeviceFeatures::Dump() - Security Version: " + _securityVersion);

        Log.d("WearableSDK", "DeviceFeatures::Dump() - Supports Cachent: " + (_hasCachent ? "Yes" : "No"));
        Log.d("WearableSDK", "DeviceFeatures::Dump() - Cachent Version: " + _cachentVersion);

        Log.d("WearableSDK", "DeviceFeatures::Dump() - Supports Move & Rename: " + (_hasMoveRename ? "Yes" : "No"));
        Log.d("WearableSDK", "DeviceFeatures::Dump() - Move & Rename Version: " + _moveRenameVersion);

        Log.d("WearableSDK", "DeviceFeatures::Dump() - Supports FW Update: " + (_hasFWUpdate ? "Yes" : "No"));
        Log.d("WearableSDK", "DeviceFeatures::Dump() - FW Update Version: " + _FWUpdateVersion);

        Log.d("WearableSDK", "DeviceFeatures::Dump() - Supports Settings Restart: " + (_hasSettingsRestart ? "Yes" : "No"));
        Log.d("WearableSDK", "DeviceFeatures::Dump() - Settings Restart Version: " + _settingsRestartVersion);
    }

    // ===========================================================
    // Fields
    // ===========================================================

    private boolean _hasExFat;
    /**
     * Each flag equals version > 0 only when set through the setters. readFromParcel sets the flag
     * and the version independently.
     */
    private int _exFatVersion;

    private boolean _hasSecurity;
    private int _securityVersion;

    private boolean _hasCachent;
    private int _cachentVersion;

    private boolean _hasMoveRename;
    private int _moveRenameVersion;

    private boolean _hasFWUpdate;
    private int _FWUpdateVersion;

    private boolean _hasSettingsRestart;
    private int _settingsRestartVersion;
}
