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
import java.util.List;

/**
 * Stand-in for the phone's media provider, which Robolectric lacks: the picture rows inserted
 * into MediaStore.Images.Media.EXTERNAL_CONTENT_URI, each given an _ID, answered to every query
 * of that URI. Tests register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY).
 */
public class MediaStoreStandIn extends ContentProvider
{
	private final List<ContentValues> _rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		ContentValues row = new ContentValues(values);
		row.put(BaseColumns._ID, _rows.size() + 1);
		_rows.add(row);
		return ContentUris.withAppendedId(uri, _rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(projection);
		if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
		{
			for (ContentValues row : _rows)
			{
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
				{
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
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
