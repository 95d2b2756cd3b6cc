package com.AlraRel.data;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.impl.SettingsManager;

/**
 * Type -1 means unknown. Both mappers below use the same codes, so a type stored either way
 * compares equal.
 */
public class LastDevice
{
	private String _name = null;
	private String _mac = null;
	private int _type = 0;
	
	/**
	 * The reported model is preferred when device settings exist. Otherwise the type is inferred
	 * from the MAC.
	 */
	public LastDevice(Device device)
	{
		// Null check
		if (device == null) throw new IllegalArgumentException("device");
	
		// Store info
		_name = device.getName();
		_mac = device.getMAC();
		
		// Try to intelligently set the type
		if (device.getDeviceSettings() != null)
			_type = modelToType(device.getDeviceSettings().getModel());
		else
			_type = macToType(_mac);
	}
	
	public LastDevice(String name, String mac, int type)
	{
		// Null check
		if (name == null || name.length() == 0) throw new IllegalArgumentException("name");
		if (mac == null || mac.length() == 0) throw new IllegalArgumentException("mac");
		
		// Store info
		_name = name;
		_mac = mac;
		_type = type;
	}
	
	// Internal method used to intelligently set the type from a MAC address
	private int macToType(String mac)
	{
		int type = -1;
		
		// Call static method on SettingsManager
		if (SettingsManager.isA01(mac)) type = 1;
		else if (SettingsManager.isA02(mac)) type = 2;
		else if (SettingsManager.isA02S(mac)) type = 3;
		else if (SettingsManager.isA03S(mac)) type = 5;
		
		// Return result
		return type;
	}
	
	// Internal method used to intelligently set the type from a model
	private int modelToType(DeviceTypes model)
	{
		// model must not be null, because switching on a null enum throws NullPointerException.
		// The 128K and 256K models share type 3.
		int type = -1;
		
		// Check based on model
		switch (model)
		{
			case DT_A01:
				type = 1;
				break;
			case DT_A02:
				type = 2;
				break;
			case DT_WFD_128K:
			case DT_WFD_256K:
				type = 3;
				break;
			case DT_WFD_V2:
				type = 5;
				break;
		}
	
		// Return result
		return type;
	}
	
	public String getName() { return _name; }
	public String getMAC() { return _mac; }
	public int getType() { return _type; }
}
