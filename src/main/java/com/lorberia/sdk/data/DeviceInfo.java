package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.SettingsManager;

/**
 * HardwareManager's record of a device: its address and the last settings it reported.
 */
public class DeviceInfo implements Parcelable
{
	private String				_address;
	private ISettingsManager	_settings	= null;

	public DeviceInfo(String address)
	{
		_address = address;
	}

	public void setAddress(String address)
	{
		_address = address;
	}

	public void setSettings(ISettingsManager settings)
	{
		_settings = settings;
	}

	/** The settings last given to setSettings, or null if there are none yet. */
	public ISettingsManager getDeviceSettings()
	{
		return _settings;
	}

	// ---------------------------------- Parcelable ----------------------------------

	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>()
	{
		public DeviceInfo createFromParcel(Parcel in)
		{
			return new DeviceInfo(in);
		}

		public DeviceInfo[] newArray(int size)
		{
			return new DeviceInfo[size];
		}
	};

	private DeviceInfo(Parcel in)
	{
		// Reads in the same order writeToParcel writes.
		_address = in.readString();
		_settings = (SettingsManager) in.readParcelable(SettingsManager.class.getClassLoader());
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_address);
		// Settings must be null or a SettingsManager to be parcelled, as in HomeNetworkDevice.
		dest.writeParcelable((SettingsManager) _settings, flags);
	}
}
