/*
 * Holds the device serial, card serial and date of the latest contact backup. The constructor
 * rejects a null or empty serial and a null date with IllegalArgumentException.
 */
package com.lorberia.sdk.contacts;

import java.util.Date;

public class LastContactBackup
{
	public LastContactBackup(final String serial, final String cardSerial, final Date backupDate)
	{
		// Empty strings count as missing, so each stored serial has at least one character.
		if (serial == null || serial.length() == 0) throw new IllegalArgumentException("mac");
		if (cardSerial == null || cardSerial.length() == 0) throw new IllegalArgumentException("cardSerial");
		if (backupDate == null) throw new IllegalArgumentException("date");
		_serial = serial;
		_cardSerial = cardSerial;
		_date = backupDate;
	}
	
	public Date getBackupDate()
	{
		return _date;
	}
	
	public String getDeviceSerial()
	{
		return _serial;
	}
	
	public String getCardSerial()
	{
		return _cardSerial;
	}
	
	private String _serial;
	
	private String _cardSerial;
	
	private Date _date;
}
