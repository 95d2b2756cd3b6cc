package com.lorberia.sdk.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/*
 * One local contact as ContactManager and the contact tasks list it, with its raw contact ID, its
 * contact ID, its display name and a selection flag.
 */
public class Contact implements Parcelable
{
	public Contact(long contactID, long contactRefID, String displayName)
	{
		_contactID = contactID;
		_contactRefID = contactRefID;
		_displayName = displayName;
	}

	public Contact(Parcel in)
	{
		_contactID = in.readLong();
		_contactRefID = in.readLong();
		_displayName = in.readString();
		_selected = (in.readInt() == 1);
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Same order as the Parcel constructor reads.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(_contactID);
		dest.writeLong(_contactRefID);
		dest.writeString(_displayName);
		dest.writeInt(_selected ? 1 : 0);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>()
	{
		public Contact createFromParcel(Parcel in)
		{
			return new Contact(in);
		}

		public Contact[] newArray(int size)
		{
			return new Contact[size];
		}
	};

	/**
	 * The raw contact ID (Data.RAW_CONTACT_ID).
	 */
	public long getContactID()
	{
		return _contactID;
	}

	/**
	 * The contact ID (Data.CONTACT_ID), the key of ContactManager.getSelectedContacts.
	 */
	public long getContactRefID()
	{
		return _contactRefID;
	}

	public String getDisplayName()
	{
		return _displayName;
	}

	/**
	 * The group bucket, by the rule ContactManager uses to find a contact by name: the first
	 * character upper-cased in the default locale, and "#" for a digit. Null for an empty name.
	 */
	public String getKey()
	{
		if (_displayName == null || _displayName.length() == 0)
			return null;

		String key = _displayName.substring(0, 1).toUpperCase(Locale.getDefault());

		if (key.charAt(0) >= '0' && key.charAt(0) <= '9')
			key = "#";

		return key;
	}

	public boolean isSelected()
	{
		return _selected;
	}

	public void setSelected(boolean selected)
	{
		_selected = selected;
	}

	private long _contactID;

	private long _contactRefID;

	private String _displayName;

	private boolean _selected = false;
}
