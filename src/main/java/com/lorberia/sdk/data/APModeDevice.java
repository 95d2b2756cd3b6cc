/*
 * Parcelable record of a Wi-Fi access point, holding its name, MAC, level and security model. The
 * Parcel constructor and CREATOR rebuild it by reading fields in the same order writeToParcel
 * writes them. The security model crosses the Parcel as its enum name. The needs* checks derive
 * password requirements from the security model. The saved-password methods read and write the SDK
 * database, keyed by MAC.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.sdk.impl.WearableSDK;

public class APModeDevice implements Parcelable {

	public static final Parcelable.Creator<APModeDevice> CREATOR = new Parcelable.Creator<APModeDevice>() {

		@Override
		public APModeDevice createFromParcel(Parcel in) {

			return new APModeDevice(in);
		}

		@Override
		public APModeDevice[] newArray(int size) {
			return new APModeDevice[size];
		}

	};

	private String _name;
	private String _mac;
	private int _level;
	private WiFiSecurityModel _security;

	public APModeDevice(Parcel in) {
		readFromParcel(in);
	}

	public APModeDevice(String name, String mac, int level,
			WiFiSecurityModel security) {
		_name = name;
		_mac = mac;
		_level = level;
		_security = security;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_name);
		dest.writeString(_mac);
		dest.writeInt(_level);
		// Written as the enum name so readFromParcel can restore it with valueOf, which fails if
		// the name no longer matches a constant.
		dest.writeString(_security.name());

	}

	private void readFromParcel(Parcel in) {
		_name = in.readString();
		_mac = in.readString();
		_level = in.readInt();
		_security = WiFiSecurityModel.valueOf(in.readString());
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getMAC() {
		return _mac;
	}

	public int getLevel() {
		return _level;
	}

	/**
	 * Any model other than WFS_None counts as needing a password, including models that are
	 * neither WPA2 nor WEP.
	 */
	public boolean needsPassword() {
		return _security != WiFiSecurityModel.WFS_None;
	}

	public boolean needsWPA2Password() {
		return _security == WiFiSecurityModel.WFS_WPA2;
	}

	public boolean needsWEPPassword() {
		return _security == WiFiSecurityModel.WFS_WEP;
	}

	public WiFiSecurityModel getSecurityModel() {
		return _security;
	}

	/**
	 * Only checks that the database holds a non-null password for this MAC; it does not check that
	 * the password is still correct.
	 */
	public boolean hasSavedWiFiPassword() {
		DBManager mgr = WearableSDK.getInstance().getDB();
		return mgr.getWifiPassword(_mac) != null;
	}

	public void saveWiFiPassword(String password) {
		DBManager mgr = WearableSDK.getInstance().getDB();
		mgr.setWifiPassword(_mac, password);
	}
}
