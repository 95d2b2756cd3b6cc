package com.lorberia.sdk.contacts.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

/*
 * Writes one vCard 3.0 card from the contacts provider's data rows of one raw
 * contact, with the name, phone numbers, emails and postal addresses that a restore compares.
 */
public class VCardComposer
{
	private static final String[] PROJECTION = { Data.MIMETYPE, Data.DATA1, Data.DATA2,
			Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9,
			Data.DATA10 };

	public VCardComposer(Context context)
	{
		_context = context;
	}

	/**
	 * Gets the content resolver; false when there is none.
	 */
	public boolean init()
	{
		_resolver = _context.getContentResolver();
		return (_resolver != null);
	}

	/**
	 * Returns the card of the raw contact with this ID (Data.RAW_CONTACT_ID), or null when the
	 * contact has no data rows. FN is the StructuredName DISPLAY_NAME and numbers and emails are
	 * written as stored, so that a restore finds the contact again.
	 */
	public String createOneEntryForID(String id)
	{
		if (_resolver == null)
			return null;

		Cursor cursor = _resolver.query(Data.CONTENT_URI, PROJECTION, Data.RAW_CONTACT_ID + " = ?",
				new String[] { id }, null);

		if (cursor == null)
			return null;

		StringBuilder name = new StringBuilder();
		StringBuilder body = new StringBuilder();
		boolean found = false;

		try
		{
			while (cursor.moveToNext())
			{
				found = true;
				String mimeType = cursor.getString(0);

				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) && name.length() == 0)
				{
					name.append("N:").append(escape(get(cursor, StructuredName.FAMILY_NAME)))
							.append(';').append(escape(get(cursor, StructuredName.GIVEN_NAME)))
							.append(';').append(escape(get(cursor, StructuredName.MIDDLE_NAME)))
							.append(';').append(escape(get(cursor, StructuredName.PREFIX)))
							.append(';').append(escape(get(cursor, StructuredName.SUFFIX)))
							.append("\r\nFN:").append(escape(get(cursor, StructuredName.DISPLAY_NAME)))
							.append("\r\n");
				}
				else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					appendLine(body, "TEL", null, VCardEntry.typeParameter(cursor.getInt(cursor
							.getColumnIndex(Phone.TYPE)), get(cursor, Phone.LABEL),
							VCardEntry.PHONE_TYPES, VCardEntry.PHONE_PARAMS),
							escape(get(cursor, Phone.NUMBER)));
				}
				else if (Email.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					appendLine(body, "EMAIL", "INTERNET", VCardEntry.typeParameter(cursor.getInt(cursor
							.getColumnIndex(Email.TYPE)), get(cursor, Email.LABEL),
							VCardEntry.EMAIL_TYPES, VCardEntry.EMAIL_PARAMS),
							escape(get(cursor, Email.ADDRESS)));
				}
				else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String[] parts = { get(cursor, StructuredPostal.POBOX),
							get(cursor, StructuredPostal.NEIGHBORHOOD),
							get(cursor, StructuredPostal.STREET), get(cursor, StructuredPostal.CITY),
							get(cursor, StructuredPostal.REGION),
							get(cursor, StructuredPostal.POSTCODE),
							get(cursor, StructuredPostal.COUNTRY) };
					String formatted = get(cursor, StructuredPostal.FORMATTED_ADDRESS);

					// The restore compares FORMATTED_ADDRESS with the ADR parts joined by spaces,
					// so when the two differ the formatted address is written as the street.
					if (formatted != null && formatted.length() > 0
							&& !formatted.equals(VCardEntry.joinNonEmpty(parts)))
						parts = new String[] { null, null, formatted, null, null, null, null };

					if (VCardEntry.joinNonEmpty(parts).length() > 0)
					{
						StringBuilder value = new StringBuilder(escape(parts[0]));

						for (int i = 1; i < parts.length; i++)
							value.append(';').append(escape(parts[i]));

						appendLine(body, "ADR", null, VCardEntry.typeParameter(cursor.getInt(cursor
								.getColumnIndex(StructuredPostal.TYPE)),
								get(cursor, StructuredPostal.LABEL), VCardEntry.POSTAL_TYPES,
								VCardEntry.POSTAL_PARAMS), value.toString());
					}
				}
			}
		}
		finally
		{
			cursor.close();
		}

		if (!found)
			return null;

		if (name.length() == 0)
			name.append("N:;;;;\r\nFN:\r\n");

		return "BEGIN:VCARD\r\nVERSION:3.0\r\n" + name + body + "END:VCARD\r\n";
	}

	/**
	 * Appends "NAME;TYPE=first,type:value", leaving out the TYPE values that are null.
	 */
	private static void appendLine(StringBuilder sb, String property, String first, String type,
			String value)
	{
		sb.append(property);

		String types = (first == null) ? type : ((type == null) ? first : first + "," + type);

		if (types != null)
			sb.append(";TYPE=").append(types);

		sb.append(':').append(value).append("\r\n");
	}

	private static String get(Cursor cursor, String column)
	{
		return cursor.getString(cursor.getColumnIndex(column));
	}

	/**
	 * RFC 2426 text escapes; null gives "".
	 */
	private static String escape(String s)
	{
		if (s == null)
			return "";

		return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
				.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\\n");
	}

	private final Context _context;

	private ContentResolver _resolver;
}
