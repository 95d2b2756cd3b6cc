/*
 * Holds a device's MAC value with a user name and password. It is built either from non-empty
 * checked arguments or from a cursor row with Mac, User and Pass columns.
 */
package com.lorberia.sdk.data.background;

import android.database.Cursor;

public class AuthData
{
	// ---------------------------------- Members ----------------------------------
	private String _mac;
	private String _user;
	private String _pass;

	// ---------------------------------- Construction ----------------------------------
	public AuthData(String mac, String user, String pass)
	{
		if (mac == null || mac.length() == 0)
		{
			throw new IllegalArgumentException("mac");
		}
		if (user == null || user.length() == 0)
		{
			throw new IllegalArgumentException("user");
		}
		if (pass == null || pass.length() == 0)
		{
			throw new IllegalArgumentException("pass");
		}

		_mac = mac;
		_user = user;
		_pass = pass;
	}

	/**
	 * Cursor values are not checked, and the cursor must already sit on a row.
	 */
	public AuthData(Cursor cursor)
	{
		if (cursor == null)
		{
			throw new IllegalArgumentException("cursor");
		}

		_mac = cursor.getString(cursor.getColumnIndex("Mac"));
		_user = cursor.getString(cursor.getColumnIndex("User"));
		_pass = cursor.getString(cursor.getColumnIndex("Pass"));
	}

	// ---------------------------------- Properties ----------------------------------
	public String getSerial()
	{
		// Returns the MAC value.
		return _mac;
	}

	public String getUser()
	{
		return _user;
	}

	public String getPass()
	{
		return _pass;
	}
}
