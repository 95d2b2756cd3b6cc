/*
 * Answers contact queries, inserts and deletes from one SQLite database held in memory. The
 * data_view join gives each data row the contact_id of its raw contact.
 */
package com.lorberia.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric does not have. It keeps raw contacts and their data rows (raw_contact_id,
 * mimetype, data1..data15) in an in-memory SQLite database and serves the URIs the SDK's contact
 * classes use: raw_contacts (insert returns the new row's URI, delete takes their data along),
 * data (rows carry their raw contact's contact_id), the data/phones, data/emails and data/postals
 * views filtered by mimetype, and contacts/<id>/photo. A raw contact is its own contact (no
 * aggregation) unless the insert names a contact_id. Register it in a test with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 */
public class ContactsProviderStandIn extends ContentProvider
{
	private static final int RAW = 1, RAW_ID = 2, DATA = 3, PHONES = 4, EMAILS = 5, POSTALS = 6, PHOTO = 7;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_ID);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		URIS.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
	}

	private SQLiteDatabase _db;

	@Override
	public boolean onCreate()
	{
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT)");
		StringBuilder columns = new StringBuilder();
		for(int i = 1; i <= 15; i++)
			columns.append(", data").append(i);
		_db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
				+ " mimetype TEXT NOT NULL" + columns + ")");
		_db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id"
				+ " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		int match = URIS.match(uri);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(match == RAW || match == RAW_ID ? "raw_contacts" : "data_view");
		switch(match)
		{
			case RAW_ID:
				builder.appendWhere("_id = " + ContentUris.parseId(uri));
				break;
			case PHONES:
			case EMAILS:
			case POSTALS:
			case PHOTO:
				String type = match == PHONES ? Phone.CONTENT_ITEM_TYPE : match == EMAILS ? Email.CONTENT_ITEM_TYPE
						: match == POSTALS ? StructuredPostal.CONTENT_ITEM_TYPE : Photo.CONTENT_ITEM_TYPE;
				builder.appendWhere("mimetype = ");
				builder.appendWhereEscapeString(type);
				if(match == PHOTO)
					builder.appendWhere(" AND contact_id = " + Long.parseLong(uri.getPathSegments().get(1)));
				break;
			case DATA:
			case RAW:
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return builder.query(_db, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		switch(URIS.match(uri))
		{
			case RAW:
				long id = _db.insertOrThrow("raw_contacts", RawContacts.CONTACT_ID, values);
				if(values.get(RawContacts.CONTACT_ID) == null)
					_db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
				return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
			case DATA:
				return ContentUris.withAppendedId(Data.CONTENT_URI, _db.insertOrThrow("data", null, values));
			default:
				throw new IllegalArgumentException("Cannot insert into " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		int match = URIS.match(uri);
		if(match != RAW && match != RAW_ID)
			throw new IllegalArgumentException("Cannot delete from " + uri);
		String where = match == RAW_ID ? "_id = " + ContentUris.parseId(uri) : selection;
		String[] whereArgs = match == RAW_ID ? null : args;
		// Rows are removed at once here. The Android contacts provider only marks a raw contact
		// deleted, unless the caller is a sync adapter.
		_db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
				+ (where == null ? "" : " WHERE " + where) + ")", whereArgs);
		return _db.delete("raw_contacts", where, whereArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		// Every update throws here, while the Android contacts provider supports updates.
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public String getType(Uri uri)
	{
		// This always gives null, where the Android contacts provider returns a MIME type for each
		// URI.
		return null;
	}
}
