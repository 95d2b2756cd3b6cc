/*
 * Builds a snapshot of a wearable device's settings from the XML text the device reports, and lets
 * it cross process boundaries as a Parcelable. The String constructor parses the XML through a DOM
 * tree into the fields, using small helpers that turn missing or malformed values into null, empty
 * strings, zero or -1 instead of throwing; the result is logged only when it is valid. The Parcel
 * constructor rebuilds the same fields in the exact order writeToParcel emits them. Static MAC
 * helpers convert a colon-separated MAC to a 48-bit number and classify the device model by range
 * when the XML names none.
 */
package com.lorberia.sdk.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.BatterySettings;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.HomeNetworkStatus;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.StoredError;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fields are filled once, by parsing or unparcelling; only SSID, AP mode, home network mode,
 * battery, cards, timeout and channel have setters afterwards.
 */
public class SettingsManager implements ISettingsManager, Parcelable 
{
	private static final String LIBNAME = "WearableSDK";

	private String 			_ssid;
	private String 			_versionName;
	private int 			_versionCode;
	/**
	 * -1 means no pendingfirmware element was reported; 0 means the element exists but has no
	 * usable build attribute.
	 */
	private int 			_pendingVersionCode;
	/**
	 * Stored with the home-network prefix (D2:E4:0B:) after parsing; getMacAsLong maps it back
	 * before range checks.
	 */
	private String 			_macAddress;
	private String 			_host;
	private SecurityModel	_security;
	private boolean 		_homeNetwork;
	private boolean 		_apMode;
	/**
	 * -1 when the ap element has no clients attribute.
	 */
	private int 			_connectedClients;
	private boolean 		_usbMode;
	/**
	 * Both bitrate thresholds are the device's values multiplied by 1000, and stay 0 when not
	 * reported.
	 */
	private long			_videoBitrateError;
	private long			_videoBitrateWarn;
	private String 			_expectedAppVersion;
	private int 			_channel;
	/**
	 * -1 when the timeout element is missing or empty.
	 */
	private int 			_timeout;
	private StoredError		_lastError			= null;
	/**
	 * Null when no client element exists or the client reports IP 0.0.0.0.
	 */
	private HomeNetworkStatus _homeNetworkClientStatus;
	/**
	 * Null until parsed; getNumberOfCards reports -1 while it is null.
	 */
	private ArrayList<CardInfo> _cards			= null;
	private DeviceTypes 	_model;
	private String 			_buildModel;

	private BatterySettings	_battery;
	
	private DeviceFeatures	_features;

	/**
	 * Parsing never throws on bad XML; invalid input leaves key fields null or zero, so isValid
	 * gates the dump.
	 */
	public SettingsManager(String settings) 
	{
		parseSettings(settings);
		if(isValid() == true)
			dump();
	}

	/**
	 * getMacAsLong returns 0 for a null or malformed MAC, so such input is classified as A01.
	 */
	public static boolean isA01(String mac) 
	{
		return getMacAsLong(mac) < 229677855674112L;
	}

	public static boolean isA02(String mac) 
	{
		long macL = getMacAsLong(mac);
		// Both bounds are inclusive; the A01, A02, A02S and A03S ranges in these methods do not
		// overlap, so at most one classifier matches.
		return macL >= 229677855674112L && macL <= 229677855906303L;
	}

	public static boolean isA02S(String mac) 
	{
		long macL = getMacAsLong(mac);
		return (macL >= 229677871781376L && macL <= 229677872160767L);
	}

	public static boolean isA03S(String mac) 
	{
		boolean result = false;

		long macL = getMacAsLong(mac);

		// A03S covers two separate inclusive ranges; the second ends one below where the A02S
		// range starts.
		result = (macL >= 229677872177152L) && (macL <= 229677872381951L);
		result = result || ((macL >= 229677864079360L) && (macL <= 229677871781375L));
		return result;
	}

	/**
	 * Packs the six hex octets big-endian into a long, e.g. "00:00:00:00:01:02" gives 258; returns
	 * 0 for null, for any non-hex octet, or for fewer than six octets.
	 */
	private static long getMacAsLong(String mac) 
	{
		long macL = 0;
		if (mac != null) 
		{
			// Upper-casing first lets the D2:E4:0B: prefix match regardless of input case, and the
			// home-network form maps to the same number as the direct form.
			mac = forceDirectMAC(mac.toUpperCase(Locale.US));

			String[] tmpMac = mac.split(":");
			Byte[] macB = new Byte[6];
			int i = 0;
			for (i = 0; i < macB.length; i++) 
			{
				Integer it;
				try 
				{
					// A missing octet throws ArrayIndexOutOfBoundsException, which this catch also
					// turns into a 0 result because the packing loop has not run yet.
					it = Integer.parseInt(tmpMac[i], 16);
				} 
				catch (Exception e) 
				{
					return macL;
				}
				macB[i] = it.byteValue();
			}
			for (i = 0; i < macB.length; i++) 
			{
				// Masking with 0xff undoes sign extension of the byte, so an octet such as FF adds
				// 255 rather than -1.
				macL = (macL << 8) + (macB[i] & 0xff);
			}
		}
		return macL;
	}

	/**
	 * Rewrites only the leading prefix, e.g. "D2:E4:0B:12:34:56" becomes "D0:E4:0B:12:34:56";
	 * other MACs pass through unchanged.
	 */
	private static String forceDirectMAC(String mac) 
	{
		String result = mac;
		if (mac.startsWith("D2:E4:0B:")) 
		{
			result = mac.replaceFirst("D2:E4:0B:", "D0:E4:0B:");
		}
		return result;
	}

	/**
	 * Inverse of forceDirectMAC; parseSettings stores MACs in this form.
	 */
	private static String forceHomeNetworkMAC(String mac) 
	{
		String result = mac;
		if (mac.startsWith("D0:E4:0B:")) 
		{
			result = mac.replaceFirst("D0:E4:0B:", "D2:E4:0B:");
		}
		return result;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// The write order here is the read order in readFromParcel; adding or moving a field
		// requires changing both in step.
		out.writeString(_ssid);
		out.writeString(_versionName);
		out.writeInt(_versionCode);
		out.writeInt(_pendingVersionCode);
		// The enum travels as its name and is restored with valueOf, so renaming a DeviceTypes
		// constant breaks unparcelling of data written with the old name.
		out.writeString(_model.name());
		out.writeString(_buildModel);
		out.writeString(_macAddress);
		out.writeInt(_channel);
		out.writeInt(_timeout);
		out.writeString(_expectedAppVersion);
		out.writeString(_host);
		// Booleans are written as 1 or 0; readFromParcel treats any value other than 1 as false.
		out.writeInt(_homeNetwork == true ? 1 : 0);
		out.writeInt(_apMode == true ? 1 : 0);
		out.writeInt(_connectedClients);
		out.writeParcelable(_homeNetworkClientStatus, flags);
		// The card list travels as a typed list and is read back through CardInfo.CREATOR into a
		// fresh list.
		out.writeTypedList(_cards);
		out.writeInt(_usbMode == true ? 1 : 0);
		out.writeLong(_videoBitrateError);
		out.writeLong(_videoBitrateWarn);
		out.writeParcelable(_lastError, flags);
		out.writeParcelable(_security, flags);
		out.writeParcelable(_battery, flags);
		out.writeParcelable(_features, flags);
	}

	public static final Parcelable.Creator<SettingsManager> CREATOR = new Parcelable.Creator<SettingsManager>() 
	{
		public SettingsManager createFromParcel(Parcel in) 
		{
			return new SettingsManager(in);
		}

		public SettingsManager[] newArray(int size) 
		{
			return new SettingsManager[size];
		}
	};

	/**
	 * Unlike the String constructor, this one neither parses, validates nor logs.
	 */
	public SettingsManager(Parcel in) 
	{
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) 
	{
		_ssid = in.readString();
		_versionName = in.readString();
		_versionCode = in.readInt();
		_pendingVersionCode = in.readInt();
		_model = DeviceTypes.valueOf(in.readString());
		_buildModel = in.readString();
		_macAddress = in.readString();
		_channel = in.readInt();
		_timeout = in.readInt();
		_expectedAppVersion = in.readString();
		_host = in.readString();
		_homeNetwork = in.readInt() == 1 ? true : false;
		_apMode = in.readInt() == 1 ? true : false;
		_connectedClients = in.readInt();
		_homeNetworkClientStatus = in.readParcelable(HomeNetworkStatus.class.getClassLoader());
		// Reading always yields a non-null, possibly empty list, even if the sender's list was
		// null.
		_cards = new ArrayList<CardInfo>();
		in.readTypedList(_cards, CardInfo.CREATOR);
		_usbMode = in.readInt() == 1 ? true : false;
		_videoBitrateError = in.readLong();
		_videoBitrateWarn = in.readLong();
		_lastError = in.readParcelable(StoredError.class.getClassLoader());
		_security = in.readParcelable(SecurityModel.class.getClassLoader());
		_battery = in.readParcelable(BatterySettings.class.getClassLoader());
		_features = in.readParcelable(DeviceFeatures.class.getClassLoader());
	}

	/**
	 * Relies on parseSettings or readFromParcel having set _security, _battery and _features;
	 * parseSettings creates all three before reading any XML.
	 */
	public void dump() 
	{
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - SSID: " + _ssid);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Version: " + _versionName);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Version Code: " + _versionCode);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Pending Version Code: " + _pendingVersionCode);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Model: " + getModelName());
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Build Model: " + getBuildModel());
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - MAC: " + _macAddress);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Host: " + _host);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - WiFi Security: " + _security.getWiFiSecurityName());
		// Hashes are key material; only log whether they are present
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - WiFi Hash: " + (_security.getWiFiHash() == null ? "null" : "***"));
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Home Network Security: " + _security.getHomeNetworkSecurityName());
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Home Network Security AuthHash: " + (_security.getAuthHash() == null ? "null" : "***"));
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Channel: " + _channel);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Timeout: " + _timeout);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Home Network: " + _homeNetwork);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - AP Mode: " + _apMode);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Connected Clients: " + _connectedClients);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - USB Mode: " + _usbMode);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Video Bitrate Error Threshold: " + _videoBitrateError);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Video Bitrate Warning Threshold: " + _videoBitrateWarn);
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Battery State: " + _battery.getBatteryState());
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Battery Voltage: " + _battery.getVoltage());

		if (_lastError != null) 
		{
			_lastError.dump();
		}
		if (_homeNetworkClientStatus != null) 
		{
			Log.d(LIBNAME, "SettingsManager::SettingsManager() - Home Network Client: " + _homeNetworkClientStatus.getSSID());
			Log.d(LIBNAME, "SettingsManager::SettingsManager() - Home Network Client IP: " + _homeNetworkClientStatus.getIP());
			Log.d(LIBNAME, "SettingsManager::SettingsManager() - Home Network Client State: " + _homeNetworkClientStatus.getStatus());
		}
		Log.d(LIBNAME, "SettingsManager::SettingsManager() - Expected Android App Version: " + _expectedAppVersion);

		_features.dump();
	}

	/**
	 * A version code of 0 means numericversion was missing or not an integer, because stringToInt
	 * returns 0 in both cases.
	 */
	public boolean isValid() 
	{
		boolean result = true;
		if (_ssid == null || _versionName == null || _versionCode == 0 || _macAddress == null) 
		{
			result = false;
			Log.e(LIBNAME, "SettingsManager::isValid() - Settings are invalid!! --> Are you really connected to the AlraRel?");
		}
		return result;
	}

	@Override
	public DeviceFeatures getFeatures() 
	{
		return _features;
	}

	public BatterySettings getBattery() 
	{
		return _battery;
	}

	public void setBattery(BatterySettings battery) 
	{
		_battery = battery;
	}

	/**
	 * Takes over the other instance's list reference, so both share one list afterwards; the
	 * argument must be a SettingsManager or the cast throws.
	 */
	public void setCards(ISettingsManager settings) 
	{
		SettingsManager sm = (SettingsManager)settings;
		_cards = sm._cards;
	}

	public String getSSID() 
	{
		return _ssid;
	}

	public void setSSID(String SSID) 
	{
		_ssid = SSID;
	}

	public String getVersionName() 
	{
		return _versionName;
	}

	public int getVersionCode() 
	{
		return _versionCode;
	}

	public int getPendingBuildCode() 
	{
		return _pendingVersionCode;
	}

	public String getMACAddress() 
	{
		return _macAddress;
	}

	public boolean getAPMode() 
	{
		return _apMode;
	}

	public void setAPMode(boolean apMode) 
	{
		_apMode = apMode;
	}

	public int getConnectedClients() 
	{
		return _connectedClients;
	}

	public boolean getHomeNetworkMode() 
	{
		return _homeNetwork;
	}

	public void setHomeNetworkMode(boolean homeNetwork) 
	{
		_homeNetwork = homeNetwork;
	}

	public HomeNetworkStatus getHomeNetworkStatus() 
	{
		return _homeNetworkClientStatus;
	}

	public boolean getUSBMode() 
	{
		return _usbMode;
	}

	public StoredError getLastError() 
	{
		return _lastError;
	}

	public String getHost() 
	{
		return _host;
	}

	public DeviceTypes getModel() 
	{
		return _model;
	}

	public String getModelName() 
	{
		switch (_model) 
		{
		case DT_A01:
			return "A01";
		case DT_A02:
			return "A02";
		case DT_WFD_128K:
			return "A02S";
		case DT_WFD_256K:
			return "A02SX";
		case DT_WFD_V2:
			// Build model A03E is reported as A03SE. A null _buildModel is reported as A03S.
			return "A03E".equalsIgnoreCase(_buildModel) == true ? "A03SE" : "A03S";
		case DT_WMD_V2:
			return "WMD";
		case DT_Unknown:
		default:
			return "Unknown";
		}
	}

	public String getBuildModel()
	{
		return _buildModel;
	}

	public SecurityModel getSecurity() 
	{
		return _security;
	}

	public int getTimeout() 
	{
		return _timeout;
	}

	public void setTimeout(int timeout) 
	{
		if (timeout != _timeout) 
		{
			_timeout = timeout;
		}
	}

	public long getVideoBitrateWarn() 
	{
		return _videoBitrateWarn;
	}

	public long getVideoBitrateError() 
	{
		return _videoBitrateError;
	}

	public String getExpectedAppVersion() 
	{
		return _expectedAppVersion;
	}

	public int getWiFiChannel() 
	{
		return _channel;
	}

	public void setWiFiChannel(int channel) 
	{
		if (_channel != channel) 
		{
			_channel = channel;
		}
	}

	/**
	 * Returns -1, not 0, when no card list exists, so callers can tell "not reported" from "no
	 * cards".
	 */
	public int getNumberOfCards() 
	{
		int result = _cards == null ? -1 : _cards.size();
		return result;
	}

	public CardInfo getCard(int index) 
	{
		// Out-of-range indexes, including negatives, and a missing list all give null rather than
		// an exception.
		CardInfo result = _cards != null ? (index >= 0 && index < getNumberOfCards() ? _cards.get(index) : null) : null;
		return result;
	}

	/**
	 * Defaults are set before parsing so they survive when the XML cannot be parsed; in that case
	 * SSID, version name and MAC stay null and isValid fails.
	 */
	private void parseSettings(String settings) 
	{
		// Resets a static flag on FileEntry, shared by every instance, on each parse; this class
		// does not set it back to true.
		FileEntry.supportsCachent	= false;
		_features = new DeviceFeatures();
		_security = new SecurityModel();
		_battery = new BatterySettings();
		_usbMode = false;
		_videoBitrateError = 0L;
		_videoBitrateWarn = 0L;
		_pendingVersionCode = -1;
		Element docElement = null;

		Document doc = getDomElement(settings);
		if (doc != null) 
		{
			docElement = doc.getDocumentElement();
			String tmpString;
			try 
			{
				tmpString = getValue(docElement, "ssid");
				// Re-encodes the text to ISO-8859-15 bytes and decodes them as UTF-8, so an SSID
				// whose UTF-8 bytes were read as single-byte characters comes back as the intended
				// characters; on an encoding error _ssid keeps its previous value.
				_ssid = tmpString == null ? null : new String(tmpString.getBytes("ISO-8859-15"), "UTF-8");
			} 
			catch (UnsupportedEncodingException e1) 
			{
				Log.e(LIBNAME, "SettingsManager::parseSettings() - Error decoding SSID --> " + e1);
			}

			_versionName = getValue(docElement, "version");
            // An absent element gives null, which stringToInt logs and turns into 0.
            _versionCode = stringToInt(getValue(docElement, "numericversion"));

			tmpString = getValue(docElement, "serial");
			_macAddress = tmpString == null ? null : forceHomeNetworkMAC(tmpString.toUpperCase(Locale.US));
			_buildModel = getValue(docElement, "buildmodel");
            // Must run after _macAddress is set, because stringToDeviceType falls back to the MAC
            // when the model element is absent or empty.
            _model = stringToDeviceType(getValue(docElement, "model"), _buildModel);
			_host = getValue(docElement, "hostname");

			_security.setWifiSecurity(getValue(docElement, "security"));
			_security.setWiFiAuthHash(getValue(docElement, "wpapsk"));
			_security.setHomeNetworkSecurity(getValue(docElement, "auth"));
			_security.setAuthHash(getValue(docElement, "authhash"));

			_channel = stringToInt(getValue(docElement, "channel"));
			// getValue returns null for a missing element and "" for one without text; both cases
			// give -1.
			String tmp = getValue(docElement, "timeout");
			if (tmp != null && tmp.length() != 0) 
			{
				_timeout = stringToInt(tmp);
			} 
			else 
			{
				_timeout = -1;
			}
			// A missing element or attribute yields "", which parses as false.
			_homeNetwork = stringToBoolean(getAttribute(docElement, "sidelink", "enabled"));
			_apMode = stringToBoolean(getAttribute(docElement, "ap", "enabled"));
			tmp = getAttribute(docElement, "ap", "clients");
			if (tmp != null && tmp.length() != 0) 
			{
				_connectedClients = stringToInt(tmp);
			} 
			else 
			{
				_connectedClients = -1;
			}

			// Only a single pendingfirmware element is honoured; zero or several leave the code at
			// -1.
			NodeList nlPending = getValues(docElement, "pendingfirmware");
			if(nlPending != null && nlPending.getLength() == 1)
			{
				Element elementPending = (Element)nlPending.item(0);
				if(elementPending != null)
				{
					_pendingVersionCode = 0;
					String strVC = elementPending.getAttribute("build");
					if(strVC != null && strVC.length() > 0)
					{
						_pendingVersionCode = stringToInt(strVC);
					}
				}
			}
			
			// Only the first client element is used, found anywhere in the tree because
			// getElementsByTagName searches all descendants.
			NodeList nl = docElement.getElementsByTagName("client");
			if (nl != null && nl.getLength() > 0) 
			{
				Node node = nl.item(0);
				_homeNetworkClientStatus = new HomeNetworkStatus(getAttributeValue(node, "ssid"),
						getAttributeValue(node, "status"), getAttributeValue(node, "ip"));

				if (_homeNetworkClientStatus.getIP().equals("0.0.0.0")) 
				{
					_homeNetworkClientStatus = null;
				}
			}

			NodeList nlBattery = getValues(docElement, "battery");
			if(nlBattery != null && nlBattery.getLength() == 1)
			{
				Element elementBattery = (Element)nlBattery.item(0);
				if(elementBattery != null)
				{
					String strStatus = elementBattery.getAttribute("status");
					String strVoltage = elementBattery.getAttribute("voltage");
					
					int voltage = 0;
					// The DOM getAttribute returns "" for a missing attribute, so an absent
					// voltage stays 0 and stringToInt is not called.
					if(strVoltage != null && strVoltage.length() > 0)
					{
						voltage = stringToInt(strVoltage);
					}
					_battery.setBatteryState(strStatus);
					_battery.setVoltage(voltage);
				}
			}
			
			NodeList nlBitRate = getValues(docElement, "bitrate");
			if(nlBitRate != null && nlBitRate.getLength() == 1)
			{
				Element elementBitrate = (Element)nlBitRate.item(0);
				if(elementBitrate != null)
				{
					String strWarn = elementBitrate.getAttribute("warn");
					String strCritical = elementBitrate.getAttribute("critical");
					int criticalThreshold = 0;
					int warnThreshold = 0;
					if(strWarn != null && strWarn.length() > 0)
					{
						warnThreshold = stringToInt(strWarn);
						// Scaled by 1000 in long arithmetic, e.g. warn="500" gives 500000; the
						// multiplication cannot overflow an int because 1000L makes it long.
						_videoBitrateWarn = warnThreshold * 1000L;
					}
					if(strCritical != null && strCritical.length() > 0)
					{
						criticalThreshold = stringToInt(strCritical);
						_videoBitrateError = criticalThreshold * 1000L;
					}
				}
			}
			
			// Stored errors are only read from firmware 914 on; from 2009 on they
			// carry version, address, pc and timestamp as well.
			_lastError = null;
			if(_versionCode >= WearableConstants.BUILD_SUPPORTS_LAST_ERROR)
			{
				if (_versionCode >= WearableConstants.BUILD_SUPPORTS_LAST_ERROR_DETAILED)
				{
					NodeList nl_errors = getValues(docElement, "storederror");
					if(nl_errors != null && nl_errors.getLength() == 1)
					{
						Element eError = (Element)nl_errors.item(0);
						if(eError != null)
						{
							String description = eError.getAttribute("description");
							String file = eError.getAttribute("file");
							if (file != null && file.length() != 0 && description != null && description.length() != 0)
							{
								int line = stringToInt(eError.getAttribute("line"));
								int version = stringToInt(eError.getAttribute("version"));
								String address = eError.getAttribute("address");
								String pc = eError.getAttribute("pc"); 
								long longTimestamp = stringToLong(eError.getAttribute("timestamp"));
								if (longTimestamp != 0) 
								{
									// The timestamp is in seconds and Date takes milliseconds,
									// e.g. 1000 becomes 1000000 ms; a zero or unparseable
									// timestamp drops the error entirely.
									Date timestamp = new Date(longTimestamp * 1000);
									_lastError = new StoredError(_macAddress, description, file, line, version, address, pc, timestamp);
								}
							}
						}
					}
				}
				else
				{
					NodeList nl_errors = getValues(docElement, "storederror");
					if(nl_errors != null && nl_errors.getLength() == 1)
					{
						Element eError = (Element)nl_errors.item(0);
						if(eError != null)
						{
							String description = eError.getAttribute("description");
							String file = eError.getAttribute("file");
							if (file != null && file.length() != 0 && description != null && description.length() != 0)
							{
								int line = stringToInt(eError.getAttribute("line"));
								// Older builds report "NONE" (in any case) when no error is
								// stored, which must not become a StoredError.
								if (description != null && description.length() > 0 && !description.equalsIgnoreCase("NONE"))
								{
									_lastError = new StoredError(_macAddress, description, file, line);
								}
							}
						}
					}
				}
			}
			
			// getElementsByTagName returns a list that may be empty, so _cards becomes a new,
			// possibly empty list on each successful parse.
			NodeList cardsList = getValues(docElement, "card");
			if (cardsList != null) 
			{
				_cards = new ArrayList<CardInfo>();
				for (int i = 0; i < cardsList.getLength(); i++) 
				{
					Element cardElement = (Element) cardsList.item(i);
					String status = cardElement.getAttribute("status");
					// Cards reporting status "none" (in any case) are left out, so the list holds
					// only present cards.
					if (status.equalsIgnoreCase("none") == false) 
					{
						String format = cardElement.getAttribute("format");
						String label = cardElement.getAttribute("label");
						String serial = cardElement.getAttribute("serial");
						String path = cardElement.getAttribute("path");

						long free = stringToLong(cardElement.getAttribute("free"));
						long total = stringToLong(cardElement.getAttribute("total"));
						long blockSize = stringToLong(cardElement.getAttribute("blocksize"));
						String readonly = null;
						
						// The readonly state is only evaluated from firmware 914 on
						if(_versionCode >= WearableConstants.BUILD_SUPPORTS_CARD_STATUS_READONLY)
						{
							// Cards that are not mounted are treated as protected
							if(status != null && status.equals("mounted") == true)
							{
								if(cardElement.hasAttribute("readonly") == true)
								{
									readonly = cardElement.getAttribute("readonly");
								}
								else
								{
									readonly = "";
								}
							}
							else
							{
								readonly = "protected";
							}
						}

						// Used space is derived as total minus free, e.g. total 1000 and free 300
						// give 700.
						CardInfo card = new CardInfo(status, format, label, serial, path,
								free, total - free, total, blockSize, readonly);
						_cards.add(card);
					}
				}
			}
			// get the version of the Android app that the device expects
			NodeList nlAppVersion = getValues(docElement, "appversion");
			// Only the first appversion element is read, and the expected version is the text of
			// its first android descendant.
			if (nlAppVersion != null && nlAppVersion.getLength() > 0) 
			{
				Element eAppVersion = (Element) nlAppVersion.item(0);
				if (eAppVersion != null) 
				{
					_expectedAppVersion = getValue(eAppVersion, "android");
				}
			}
			
			NodeList nlFeatures = getValues(docElement, "features");
			if(nlFeatures != null && nlFeatures.getLength() > 0)
			{
				Element eFeatures = (Element)nlFeatures.item(0);
				if(eFeatures != null)
				{
					// Each child's tag picks the setter; non-element children such as whitespace
					// fail the Element cast and are skipped by the catch.
					NodeList nlChildren = eFeatures.getChildNodes();
					if(nlChildren != null && nlChildren.getLength() > 0)
					{
						for(int index = 0; index < nlChildren.getLength(); index++)
						{
							try
							{
								Element eChild = (Element)nlChildren.item(index);
								if(eChild.getNodeName().equals("exfat") == true)
								{
									// The value is read from the first exfat descendant of the
									// features element, which is the current child when tags are
									// unique.
									int intExFat = stringToInt(getValue(eFeatures, "exfat"));
									_features.setExFat(intExFat);
								}
								else if(eChild.getNodeName().equals("security") == true)
								{
									int intSecurity = stringToInt(getValue(eFeatures, "security"));
									_features.setSecurity(intSecurity);
								}
								else if(eChild.getNodeName().equals("cachent") == true)
								{
									int intCachent = stringToInt(getValue(eFeatures, "cachent"));
									_features.setCachent(intCachent);
								}
								else if(eChild.getNodeName().equals("firmwareupdate") == true)
								{
									int intFWUpdate = stringToInt(getValue(eFeatures, "firmwareupdate"));
									_features.setFWUpdate(intFWUpdate);
								}
								else if(eChild.getNodeName().equals("restart") == true)
								{
									int intRestart = stringToInt(getValue(eFeatures, "restart"));
									_features.setSettingsRestart(intRestart);
								}									
							}
							catch(Exception ex)
							{
								// non-element children (e.g. whitespace text) are skipped
							}
						}
					}
				}
			}

			// Builds at or above this threshold get move/rename even if the features element does
			// not list it.
			if(_versionCode >= WearableConstants.BUILD_SUPPORTS_MOVE_RENAME)
			{
				_features.setMoveRename(1);
			}
			
			// no cards reported means the device is in USB mode
			if(_versionCode >= WearableConstants.BUILD_SUPPORTS_USB_MODE)
			{
				// Depends on _cards being set by the card step above it, so the card parsing must
				// stay earlier in this method.
				if(_cards.size() == 0)
					_usbMode = true;
				else
					_usbMode = false;
			}
			
			// Firmware update is forced on for these builds only when the features element did not
			// already enable it.
			if(_versionCode >= WearableConstants.BUILD_SUPPORTS_WIFI_UPDATE)
			{
				if(_features.hasFWUpdate() == false)
				{
					_features.setFWUpdate(1);
				}
			}
			
		}
	}

	/**
	 * Returns null on any parse or configuration error after logging it; parseSettings then skips
	 * all XML-based assignments.
	 */
	private Document getDomElement(String xml) 
	{
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Don't resolve external entities from device-supplied XML
		try 
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} 
		catch (ParserConfigurationException e) 
		{
			// parser does not support these features
		}
		try 
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
		} 
		catch (ParserConfigurationException e) 
		{
			Log.e(LIBNAME, "Error: " + e.getMessage());
			return null;
		} 
		catch (SAXException e) 
		{
			Log.e(LIBNAME, "Error: " + e.getMessage());
			return null;
		} 
		catch (IOException e) 
		{
			Log.e(LIBNAME, "Error: " + e.getMessage());
			return null;
		}
		return doc;
	}

	/**
	 * Searches all descendants, not just direct children, and uses the first match in document
	 * order; returns null if none exists and "" if the element has no text.
	 */
	private String getValue(Element item, String tagName) 
	{
		NodeList nl = item.getElementsByTagName(tagName);
		String result = null;
		if (nl != null && nl.getLength() != 0) 
		{
			Node node = nl.item(0);
			result = getElementValue(node);
		}
		return result;
	}

	/**
	 * A missing tag makes item(0) null, which getAttributeValue turns into "".
	 */
	private String getAttribute(Element item, String tag, String attribute) 
	{
		NodeList nodeList = item.getElementsByTagName(tag);
		Node n = nodeList.item(0);
		return getAttributeValue(n, attribute);
	}

	private NodeList getValues(Element item, String tagName) 
	{
		return item.getElementsByTagName(tagName);
	}

	/**
	 * Returns "" for a null node, a node without attributes or a missing attribute, never null.
	 */
	private String getAttributeValue(Node elem, String attribute) 
	{
		if (elem != null && elem.hasAttributes()) 
		{
			NamedNodeMap attrList = elem.getAttributes();
			Node attr = attrList.getNamedItem(attribute);
			if (attr != null) 
			{
				return attr.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Returns the first direct text child only, so text inside nested elements or after a leading
	 * CDATA or comment node is not reached unless a text node comes first.
	 */
	private String getElementValue(Node elem) 
	{
		Node child;
		if (elem != null && elem.hasChildNodes()) 
		{
			for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) 
			{
				if (child.getNodeType() == Node.TEXT_NODE) 
				{
					return child.getNodeValue().toString();
				}
			}
		}
		return "";
	}

	/**
	 * Never throws: null or non-numeric input is logged and gives 0, e.g. "12a" yields 0.
	 */
	private int stringToInt(String value) 
	{
		int result = 0;
		if (value == null) 
		{
			Log.e(LIBNAME, "SettingsManager::stringToInt() - null string - returning zero");
		} 
		else 
		{
			try 
			{
				result = Integer.parseInt(value);
			} 
			catch (NumberFormatException e) 
			{
				Log.e(LIBNAME, "SettingsManager::stringToInt() - Error parsing int from " + value);
			}
		}
		return result;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case; "1", "yes" and "" all give false.
	 */
	private boolean stringToBoolean(String value) 
	{
		boolean result = false;
		if (value == null) 
		{
			Log.e(LIBNAME, "SettingsManager::stringToBoolean() - null string - returning false");
		} 
		else 
		{
			try 
			{
				result = Boolean.parseBoolean(value);
			} 
			catch (Exception e) 
			{
				Log.e(LIBNAME, "SettingsManager::stringToBoolean() - Error parsing boolean from " + value);
			}
		}
		return result;
	}

	/**
	 * Same contract as stringToInt, for 64-bit values such as card sizes and timestamps.
	 */
	private long stringToLong(String value) 
	{
		long result = 0;
		if (value == null) 
		{
			Log.e(LIBNAME, "SettingsManager::stringToLong() - null string - returning zero");
		} 
		else 
		{
			try 
			{
				result = Long.parseLong(value);
			} 
			catch (NumberFormatException e) 
			{
				Log.e(LIBNAME, "SettingsManager::stringToLong() - Error parsing long from " + value);
			}
		}
		return result;
	}

	/**
	 * An explicit model string wins; only an absent or empty one triggers classification by the
	 * stored MAC.
	 */
	private DeviceTypes stringToDeviceType(String value, String buildModel) 
	{
		DeviceTypes result;
		if (value == null || value.length() == 0) 
		{
			Log.e(LIBNAME, "SettingsManager::stringToDeviceType() - Empty model - deriving from MAC");
			// A null or malformed MAC counts as A01 here, because getMacAsLong returns 0 for it.
			if (SettingsManager.isA01(_macAddress) == true) 
			{
				result = DeviceTypes.DT_A01;
			} 
			else if (SettingsManager.isA02S(_macAddress) == true) 
			{	
				result = DeviceTypes.DT_WFD_128K;
			} 
			else if (SettingsManager.isA03S(_macAddress) == true) 
			{
				result = DeviceTypes.DT_WFD_V2;
			} 
			else if (SettingsManager.isA02(_macAddress) == true) 
			{
				result = DeviceTypes.DT_A02;
			} 
			else 
			{
				Log.e(LIBNAME, "SettingsManager::stringToDeviceType() - Unknown device: " + _macAddress);
				result = DeviceTypes.DT_Unknown;
			}
		} 
		else 
		{
			if(value.equalsIgnoreCase("A01") == true)
			{
				result = DeviceTypes.DT_A01;
			}
			else if(value.equalsIgnoreCase("A02") == true)
			{
				result = DeviceTypes.DT_A02;
			}
			else if(value.equalsIgnoreCase("A02S") == true)
			{
				// A02S with build model A02E becomes DT_WFD_256K; any other or no build model
				// gives DT_WFD_128K.
				if(buildModel != null && buildModel.equalsIgnoreCase("A02E") == true)
				{
					result = DeviceTypes.DT_WFD_256K;
				}
				else
				{
					result = DeviceTypes.DT_WFD_128K;
				}
			}				
			else if(value.equalsIgnoreCase("A03S") == true && buildModel != null)
			{
				// A03S is recognised only with a non-null build model, and every such build model
				// maps to DT_WFD_V2; without one the model falls through to DT_Unknown.
				result = buildModel.equalsIgnoreCase("A03E") == true ? DeviceTypes.DT_WFD_V2 : DeviceTypes.DT_WFD_V2;
			}
			else
			{
				Log.e(LIBNAME, "SettingsManager::stringToDeviceType() - Unknown device: " + value);
				result = DeviceTypes.DT_Unknown;
			}
		}
		return result;
	}
}
