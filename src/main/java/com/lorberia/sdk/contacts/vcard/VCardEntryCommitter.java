package com.lorberia.sdk.contacts.vcard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/*
 * Inserts each entry
 * into the contacts provider as one raw contact without an account, followed by its data rows.
 */
public class VCardEntryCommitter implements VCardEntryHandler
{
	public VCardEntryCommitter(ContentResolver resolver)
	{
		_resolver = resolver;
	}

	@Override
	public void onStart()
	{
	}

	/**
	 * Returns true when the raw contact was created.
	 */
	@Override
	public boolean onEntryCreated(VCardEntry entry)
	{
		ContentValues values = new ContentValues();
		values.putNull(RawContacts.ACCOUNT_NAME);
		values.putNull(RawContacts.ACCOUNT_TYPE);

		Uri uri = _resolver.insert(RawContacts.CONTENT_URI, values);

		if (uri == null)
			return false;

		long rawContactId = ContentUris.parseId(uri);

		for (ContentValues row : entry.getDataRows())
		{
			row.put(Data.RAW_CONTACT_ID, rawContactId);
			_resolver.insert(Data.CONTENT_URI, row);
		}

		return true;
	}

	@Override
	public void onEnd()
	{
	}

	private final ContentResolver _resolver;
}
