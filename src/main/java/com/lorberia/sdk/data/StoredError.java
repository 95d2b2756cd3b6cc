package com.lorberia.sdk.data;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorberia.sdk.impl.WearableSDK;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores information about the latest platform error.
 */
public class StoredError implements Parcelable {

    public static final Parcelable.Creator<StoredError> CREATOR = new Parcelable.Creator<StoredError>() {
        @Override
        public StoredError createFromParcel(Parcel in) {
            return new StoredError(in);
        }

        @Override
        public StoredError[] newArray(int size) {
            return new StoredError[size];
        }
    };
    private String _description;
    private String _file;
    private int _line;
    private int _version;
    private String _address;
    private String _programCounter;
    private Date _date;
    private String _serial;

    /**
     * StoredError parcelable constructor.
     *
     * @param in Source parcel.
     */
    public StoredError(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Constructor with basic error information.
     *
     * @param serial      Platform's unique serial.
     * @param description Error description.
     * @param file        Name of firmware source file throwing the error.
     * @param line        Line in source file with error.
     */
    public StoredError(String serial, String description, String file, int line) {
        _description = description;
        _file = file;
        _line = line;
        _serial = serial;
    }

    /**
     * Primary constructor with full error information.
     *
     * @param serial      Platform's unique serial.
     * @param description Error description.
     * @param file        Name of firmware source file throwing the error.
     * @param line        Line in source file with error.
     * @param version     Platform's firmware version.
     * @param address     Error address.
     * @param pc          Program counter.
     * @param date        Date of error.
     */
    public StoredError(String serial, String description, String file, int line, int version, String address, String pc, Date date) {
        _description = description;
        _file = file;
        _line = line;
        _version = version;
        _address = address;
        _programCounter = pc;
        _date = date;
        _serial = serial;
    }

    /**
     * Implementation of required Parcelable method.
     *
     * @return Always returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Implementation of required Parcelable method.
     *
     * @param dest  Parcelable to receive data.
     * @param flags Flags describing the parcelling technique.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_description);
        dest.writeString(_file);
        dest.writeInt(_line);
        dest.writeInt(_version);
        dest.writeString(_address);
        dest.writeString(_programCounter);
        dest.writeLong(_date != null ? _date.getTime() : Long.MIN_VALUE);
        dest.writeString(_serial);
    }

    /**
     * Populate the {@linkplain StoredError} object using <i>in</i>.
     *
     * @param in Source parcel <i>in</i>.
     */
    private void readFromParcel(Parcel in) {
        _description = in.readString();
        _file = in.readString();
        _line = in.readInt();
        _version = in.readInt();
        _address = in.readString();
        _programCounter = in.readString();
        long time = in.readLong();
        _date = time != Long.MIN_VALUE ? new Date(time) : null;
        _serial = in.readString();
    }

    /**
     * Predicate function determining if an error has occurred.
     * @return True if there is a description or a date, false otherwise.
     */
    public boolean hasError() {
        return _description != null || _date != null;
    }

    /**
     * Gets the error description.
     * @return The error description string or null if no error.
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Gets the file that had an error.
     * @return The file, if any, or null otherwise.
     */
    public String getFile() {
        return _file;
    }

    /**
     * Gets the line number of the file.
     * @return The line number (could be zero) of the file that had the error or zero otherwise.
     */
    public int getLine() {
        return _line;
    }

    /**
     * Gets the firmware version
     * @return The version of the firmware or zero otherwise.
     */
    public int getVersion() {
        return _version;
    }

    /**
     * Gets the address of the error.
     * @return The address information or null if there was no error.
     */
    public String getAddress() {
        return _address;
    }

    /**
     * Gets the program counter of the error.
     * @return The program counter information.
     */
    public String getProgramCounter() {
        return _programCounter;
    }

    /**
     * Gets the error date.
     * @return The date when the error happened or null if not set.
     */
    public Date getDate() {
        return _date;
    }

    /**
     * Gets the error date in a friendly format for reports.
     * @return The formatted string.
     */
    public String getDateString() {
        String dString = "";
        if (_date != null) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
            dString = df.format(_date);
        }
        return dString;
    }

    /**
     * Returns a summary made of the description, the file source and the line source. The firmware version,
     * the address and the program counter are not included.
     * @return The error summary.
     */
    public String summaryString() {
        return String.format(Locale.US, "%s (%s:%d)", _description, _file, _line);
    }

    /**
     * Returns a friendly extended error string that can be displayed on the UI.
     * @return The extended error string or result of summaryString if there is no date or platform serial information.
     */
    public String extendedString() {
        String eStr;

        if (_date == null || _serial == null) {
            eStr = summaryString();
        } else {
            eStr = String.format(Locale.US, "%s (%s:%d)\n%d (Add:%s, PC:0x%s)\n%s",
                    _description, _file, _line, _version, _address, _programCounter, getDateString());
        }

        return eStr;
    }

    /**
     * Determines if the platform last error is different than the one stored in local storage.
     * @return True if firmware errors are reported, there is an error with a date and serial, and its date differs
     * from the stored one or nothing is stored; false otherwise.
     */
    public boolean hasNewError() {
        boolean newError = false;

        if (WearableSDK.getInstance().reportFirmwareErrors() && hasError() && _date != null && _serial != null) {
            String platformKey = "WearableLastError_" + _serial;
            String lastError = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication()).
                    getString(platformKey, "");

            if (lastError == null || lastError.length() == 0) {
                newError = true;
            } else {
                double prevDate = _date.getTime();
                double currDate = Double.parseDouble(lastError);
                if (prevDate != currDate) {
                    newError = true;
                }
            }
        }

        return newError;
    }

    /**
     * Updates the local store with latest error information. Nothing is written if the date or serial value is null.
     */
    public void applyError() {

        if (hasError() && _date != null && _serial != null) {
            String platformKey = "WearableLastError_" + _serial;
            String currError = "" + _date.getTime();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(platformKey, currError);
            editor.apply();
        }
    }

    /**
     * Dumps the structure to debug output in a friendly format.
     */
    public void dump() {
        Log.d("WearableSDK", "StoredError::dump() - Description: " + _description);
        Log.d("WearableSDK", "StoredError::dump() - File: " + _file);
        Log.d("WearableSDK", "StoredError::dump() - Line: " + _line);
        Log.d("WearableSDK", "StoredError::dump() - Firmware Version: " + _version);
        Log.d("WearableSDK", "StoredError::dump() - Address: " + _address);
        Log.d("WearableSDK", "StoredError::dump() - Program Counter: " + _programCounter);
        if (_date != null) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
            Log.d("WearableSDK", "StoredError::dump() - Date: " + df.format(_date));
        }
    }
}
