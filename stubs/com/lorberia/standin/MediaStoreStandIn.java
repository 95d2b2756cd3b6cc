package com.lorberia.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's media provider, which Robolectric lacks, kept small: it serves picture
 * and video rows. The rows inserted into MediaStore.Images.Media.EXTERNAL_CONTENT_URI and those
 * inserted into MediaStore.Video.Media.EXTERNAL_CONTENT_URI are kept apart, each row given an _ID
 * no other row of either has, as the phone's one table of media files gives. A query of either URI
 * is answered with that URI's rows in the order inserted, in the columns it asks for; any other
 * URI, a thumbnail's say, has no rows. Tests register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY).
 */
public class MediaStoreStandIn extends ContentProvider
{
	private final Map<Uri, List<ContentValues>> _rows = new HashMap<Uri, List<ContentValues>>();
	private int _lastId;

	@Override
	public boolean onCreate()
	{
		_rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ArrayList<ContentValues>());
		_rows.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ArrayList<ContentValues>());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		List<ContentValues> rows = _rows.get(uri);
		if (rows == null)
		{
			return null;
		}
		ContentValues row = new ContentValues(values);
		row.put(BaseColumns._ID, ++_lastId);
		rows.add(row);
		return ContentUris.withAppendedId(uri, _lastId);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(projection);
		List<ContentValues> rows = _rows.get(uri);
		for (ContentValues row : rows == null ? new ArrayList<ContentValues>() : rows)
		{
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
			{
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
