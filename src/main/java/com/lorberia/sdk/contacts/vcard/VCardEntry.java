package com.lorberia.sdk.contacts.vcard;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.BaseTypes;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/*
 * One parsed card with the
 * name (N, FN), phone numbers (TEL), emails (EMAIL) and postal addresses (ADR) that ContactManager
 * compares on restore, typed with the ContactsContract TYPE_* values, and the data rows
 * VCardEntryCommitter inserts. VCardComposer writes TYPE parameters from the same tables, so a
 * card it writes reads back with the same types.
 */
public class VCardEntry
{
	/*
	 * TYPE parameter values (comma-separated) for each ContactsContract type. A card's TYPE values
	 * give the first row whose values it all has, so rows with two values come first.
	 */
	static final int[] PHONE_TYPES = { Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME,
			Phone.TYPE_WORK_MOBILE, Phone.TYPE_WORK_PAGER, Phone.TYPE_HOME, Phone.TYPE_MOBILE,
			Phone.TYPE_WORK, Phone.TYPE_PAGER, Phone.TYPE_OTHER_FAX, Phone.TYPE_CAR,
			Phone.TYPE_ISDN, Phone.TYPE_MMS, Phone.TYPE_MAIN, Phone.TYPE_CALLBACK,
			Phone.TYPE_COMPANY_MAIN, Phone.TYPE_RADIO, Phone.TYPE_TELEX, Phone.TYPE_TTY_TDD,
			Phone.TYPE_ASSISTANT };
	static final String[] PHONE_PARAMS = { "WORK,FAX", "HOME,FAX", "WORK,CELL", "WORK,PAGER",
			"HOME", "CELL", "WORK", "PAGER", "FAX", "CAR", "ISDN", "MSG", "X-MAIN", "X-CALLBACK",
			"X-COMPANY-MAIN", "X-RADIO", "X-TELEX", "X-TTY-TDD", "X-ASSISTANT" };

	static final int[] EMAIL_TYPES = { Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_MOBILE };
	static final String[] EMAIL_PARAMS = { "HOME", "WORK", "CELL" };

	static final int[] POSTAL_TYPES = { StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK };
	static final String[] POSTAL_PARAMS = { "HOME", "WORK" };

	public static class PhoneData
	{
		PhoneData(String number, int type, String label)
		{
			_number = number;
			_type = type;
			_label = label;
		}

		public String getNumber()
		{
			return _number;
		}

		public int getType()
		{
			return _type;
		}

		private final String _number;
		private final int _type;
		private final String _label;
	}

	public static class EmailData
	{
		EmailData(String address, int type, String label)
		{
			_address = address;
			_type = type;
			_label = label;
		}

		public String getAddress()
		{
			return _address;
		}

		public int getType()
		{
			return _type;
		}

		private final String _address;
		private final int _type;
		private final String _label;
	}

	public static class PostalData
	{
		/**
		 * parts: the seven ADR parts (post office box, extended address, street, locality,
		 * region, postal code, country).
		 */
		PostalData(String[] parts, int type, String label)
		{
			_parts = parts;
			_type = type;
			_label = label;
		}

		public int getType()
		{
			return _type;
		}

		/**
		 * The non-empty ADR parts joined by single spaces, in ADR order. The vCard type does not
		 * change the order.
		 */
		public String getFormattedAddress(int vcardType)
		{
			return joinNonEmpty(_parts);
		}

		private final String[] _parts;
		private final int _type;
		private final String _label;
	}

	public VCardEntry()
	{
	}

	/**
	 * Takes in one property of the card. Properties other than N, FN, TEL, EMAIL and ADR are
	 * ignored.
	 */
	public void addProperty(VCardProperty property)
	{
		String name = property.getName();
		List<String> values = property.getValueList();
		String value = values.get(0);

		if (name.equals("FN"))
		{
			_formattedName = value;
		}
		else if (name.equals("N"))
		{
			_nameParts = parts(values, 5);
		}
		else if (name.equals("TEL") && value.length() > 0)
		{
			if (_phoneList == null)
				_phoneList = new ArrayList<PhoneData>();

			int type = typeOf(property, PHONE_TYPES, PHONE_PARAMS, Phone.TYPE_OTHER);
			_phoneList.add(new PhoneData(value, type, customLabel(property, type)));
		}
		else if (name.equals("EMAIL") && value.length() > 0)
		{
			if (_emailList == null)
				_emailList = new ArrayList<EmailData>();

			int type = typeOf(property, EMAIL_TYPES, EMAIL_PARAMS, Email.TYPE_OTHER);
			_emailList.add(new EmailData(value, type, customLabel(property, type)));
		}
		else if (name.equals("ADR"))
		{
			String[] parts = parts(values, 7);

			if (joinNonEmpty(parts).length() > 0)
			{
				if (_postalList == null)
					_postalList = new ArrayList<PostalData>();

				int type = typeOf(property, POSTAL_TYPES, POSTAL_PARAMS, StructuredPostal.TYPE_OTHER);
				_postalList.add(new PostalData(parts, type, customLabel(property, type)));
			}
		}
	}

	/**
	 * Works out the display name: FN, else the N parts (prefix, given, middle, family, suffix),
	 * else the first email, else the first phone number. Calling it again gives the same result.
	 */
	public void consolidateFields()
	{
		_fullName = _formattedName;

		if ((_fullName == null || _fullName.length() == 0) && _nameParts != null)
		{
			_fullName = joinNonEmpty(new String[] { _nameParts[3], _nameParts[1], _nameParts[2],
					_nameParts[0], _nameParts[4] });
		}

		if (_fullName != null && _fullName.length() == 0)
			_fullName = null;

		_displayName = _fullName;

		if (_displayName == null && _emailList != null)
			_displayName = _emailList.get(0).getAddress();
		else if (_displayName == null && _phoneList != null)
			_displayName = _phoneList.get(0).getNumber();
	}

	public String getDisplayName()
	{
		return _displayName;
	}

	/**
	 * Null, not empty, when the card has no phone number; likewise the email and postal lists.
	 */
	public List<PhoneData> getPhoneList()
	{
		return _phoneList;
	}

	public List<EmailData> getEmailList()
	{
		return _emailList;
	}

	public List<PostalData> getPostalList()
	{
		return _postalList;
	}

	/**
	 * The ContactsContract.Data rows of this entry, without their RAW_CONTACT_ID: always a
	 * StructuredName row (so that ContactManager lists the contact), then one row per number,
	 * email and address.
	 */
	List<ContentValues> getDataRows()
	{
		List<ContentValues> rows = new ArrayList<ContentValues>();
		String[] name = (_nameParts != null) ? _nameParts : new String[5];

		ContentValues row = new ContentValues();
		row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, _fullName);
		row.put(StructuredName.FAMILY_NAME, name[0]);
		row.put(StructuredName.GIVEN_NAME, name[1]);
		row.put(StructuredName.MIDDLE_NAME, name[2]);
		row.put(StructuredName.PREFIX, name[3]);
		row.put(StructuredName.SUFFIX, name[4]);
		rows.add(row);

		if (_phoneList != null)
		{
			for (PhoneData phone : _phoneList)
			{
				row = new ContentValues();
				row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				row.put(Phone.NUMBER, phone._number);
				row.put(Phone.TYPE, phone._type);
				row.put(Phone.LABEL, phone._label);
				rows.add(row);
			}
		}

		if (_emailList != null)
		{
			for (EmailData email : _emailList)
			{
				row = new ContentValues();
				row.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				row.put(Email.ADDRESS, email._address);
				row.put(Email.TYPE, email._type);
				row.put(Email.LABEL, email._label);
				rows.add(row);
			}
		}

		if (_postalList != null)
		{
			for (PostalData postal : _postalList)
			{
				row = new ContentValues();
				row.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				row.put(StructuredPostal.FORMATTED_ADDRESS, postal.getFormattedAddress(0));
				row.put(StructuredPostal.TYPE, postal._type);
				row.put(StructuredPostal.LABEL, postal._label);
				row.put(StructuredPostal.POBOX, postal._parts[0]);
				row.put(StructuredPostal.NEIGHBORHOOD, postal._parts[1]);
				row.put(StructuredPostal.STREET, postal._parts[2]);
				row.put(StructuredPostal.CITY, postal._parts[3]);
				row.put(StructuredPostal.REGION, postal._parts[4]);
				row.put(StructuredPostal.POSTCODE, postal._parts[5]);
				row.put(StructuredPostal.COUNTRY, postal._parts[6]);
				rows.add(row);
			}
		}

		return rows;
	}

	/**
	 * The non-empty strings of parts joined by single spaces; "" when there are none.
	 */
	static String joinNonEmpty(String[] parts)
	{
		StringBuilder sb = new StringBuilder();

		for (String part : parts)
		{
			if (part != null && part.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(' ');

				sb.append(part);
			}
		}

		return sb.toString();
	}

	/**
	 * The TYPE parameter values for a type and label: the table's values, "X-" and the label for a
	 * custom type, or null.
	 */
	static String typeParameter(int type, String label, int[] types, String[] params)
	{
		for (int i = 0; i < types.length; i++)
		{
			if (types[i] == type)
				return params[i];
		}

		if (type == BaseTypes.TYPE_CUSTOM && label != null && label.length() > 0)
		{
			// A label holding ',', ';' or ':' is quoted so that it stays one parameter value.
			String value = "X-" + label.replaceAll("[\"\r\n]", "");
			return value.matches(".*[,;:].*") ? "\"" + value + "\"" : value;
		}

		return null;
	}

	/**
	 * The type of the first table row whose TYPE values the property all has; else custom when
	 * an X- value the table lacks names a label; else otherType.
	 */
	private static int typeOf(VCardProperty property, int[] types, String[] params, int otherType)
	{
		List<String> tokens = new ArrayList<String>();
		Collection<String> values = property.getParameters("TYPE");

		if (values != null)
		{
			for (String value : values)
				tokens.add(value.toUpperCase(Locale.US));
		}

		for (int i = 0; i < types.length; i++)
		{
			if (tokens.containsAll(Arrays.asList(params[i].split(","))))
				return types[i];
		}

		return (customLabel(property, BaseTypes.TYPE_CUSTOM) != null) ? BaseTypes.TYPE_CUSTOM : otherType;
	}

	/**
	 * For a custom type, the first TYPE value starting with "X-", without that prefix.
	 */
	private static String customLabel(VCardProperty property, int type)
	{
		Collection<String> values = property.getParameters("TYPE");

		if (type == BaseTypes.TYPE_CUSTOM && values != null)
		{
			for (String value : values)
			{
				if (value.length() > 2 && value.substring(0, 2).equalsIgnoreCase("X-"))
					return value.substring(2);
			}
		}

		return null;
	}

	/**
	 * The first count values, padded with nulls.
	 */
	private static String[] parts(List<String> values, int count)
	{
		String[] parts = new String[count];

		for (int i = 0; i < count && i < values.size(); i++)
			parts[i] = values.get(i);

		return parts;
	}

	private String _formattedName;

	/* family, given, middle, prefix, suffix */
	private String[] _nameParts;

	/* FN or the joined N parts, or null */
	private String _fullName;

	private String _displayName;

	private List<PhoneData> _phoneList = null;

	private List<EmailData> _emailList = null;

	private List<PostalData> _postalList = null;
}
