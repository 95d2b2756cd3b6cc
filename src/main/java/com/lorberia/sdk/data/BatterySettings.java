/*
 * Parcelable battery status made of a BatteryState and an integer voltage. A new instance starts
 * at BS_Unknown with voltage 0. setBatteryState accepts either an enum value or a device string,
 * which it maps to a state. The state crosses a Parcel as its enum name and is restored with
 * valueOf, followed by the voltage. stateAsString and batteryAsPercent turn the state into a
 * display word and a rough fraction.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BatterySettings implements Parcelable {

      public static final Parcelable.Creator<BatterySettings> CREATOR = new Parcelable.Creator<BatterySettings>() {

      @Override
      public BatterySettings createFromParcel(Parcel in) {
          return new BatterySettings(in);
      }

      @Override
      public BatterySettings[] newArray(int size) {
          return new BatterySettings[size];
      }

  };

    private BatteryState _state;
    private int _voltage;

    public BatterySettings(Parcel in)
    {
        readFromParcel(in);
    }

    public BatterySettings() {
        _state = BatteryState.BS_Unknown;
        _voltage = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Name first, then voltage; readFromParcel reads them back in the same order.
        dest.writeString(_state.name());
        dest.writeInt(_voltage);
    }

    private void readFromParcel(Parcel in) {
        _state = BatteryState.valueOf(in.readString());
        _voltage = in.readInt();
    }

    public BatteryState getBatteryState() {
        return _state;
    }
    /**
     * Matches exact, case-sensitive strings: "med" gives BS_Medium, while null, "Med" or any
     * unlisted word gives BS_Unknown.
     */
    public void setBatteryState(String newState) {
        if(newState == null) _state = BatteryState.BS_Unknown;
        else if(newState.equals("charging"))
            _state = BatteryState.BS_Charging;
        else if(newState.equals("charged"))
            _state = BatteryState.BS_Charged;
        else if(newState.equals("high"))
            _state = BatteryState.BS_High;
        else if(newState.equals("med"))
            _state = BatteryState.BS_Medium;
        else if(newState.equals("low"))
            _state = BatteryState.BS_Low;
        else if(newState.equals("critical"))
            _state = BatteryState.BS_Critical;
        else
            _state = BatteryState.BS_Unknown;

    }
    public void setBatteryState(BatteryState newState) {
        _state = newState;
    }

    public int getVoltage() {
        return _voltage;
    }

    public void setVoltage(int newVoltage) {
        _voltage = newVoltage;
    }

    /**
     * False only for BS_Unknown, which covers both a state never set and an unrecognized string.
     */
    public boolean hasBatteryState() {
        return (_state != BatteryState.BS_Unknown);
    }

    public String stateAsString() {
        switch(_state) {
            case BS_Unknown     : return "Unknown";
            case BS_Charging    : return "Charging";
            case BS_Charged     : return "Charged";
            case BS_High        : return "High";
            case BS_Medium      : return "Medium";
            case BS_Low         : return "Low";
            case BS_Critical    : return "Critical";
        }
        // Every BatteryState constant returns above; Java still needs this return because it does
        // not treat the switch as exhaustive.
        return "";
    }

    /**
     * Maps the state to a coarse fraction: charging, charged and high all give 1.0, medium 0.7,
     * low 0.3 and critical 0.1. Unknown matches no case and keeps the starting 0.0.
     */
    @Deprecated
    public float batteryAsPercent() {
        float ret = 0.0f;

        switch(_state) {
            case BS_Charging    : ret = 1.0f; break;
            case BS_Charged     : ret = 1.0f; break;
            case BS_High        : ret = 1.0f; break;
            case BS_Medium      : ret = 0.7f; break;
            case BS_Low         : ret = 0.3f; break;
            case BS_Critical    : ret = 0.1f; break;
        }

        return ret;
    }
}
