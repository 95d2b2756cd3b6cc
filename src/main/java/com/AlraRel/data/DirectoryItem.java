/*
 * Stores a directory path plus an optional saved list view state, and can be written to and
 * rebuilt from a Parcel. writeToParcel and readFromParcel must keep the same field order: path
 * first, then state.
 */
package com.AlraRel.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryItem implements Parcelable
{
	// Private data
	private String _path;
	private Parcelable _listState;
	
	public static final Parcelable.Creator<DirectoryItem> CREATOR = new Parcelable.Creator<DirectoryItem>()
	{
		public DirectoryItem createFromParcel(Parcel in)
		{
			return new DirectoryItem(in);
		}

		public DirectoryItem[] newArray(int size)
		{
			return new DirectoryItem[size];
		}
	};
    
	// C'tor
	public DirectoryItem(String path)
	{
		if (path == null || path.length() == 0) throw new IllegalArgumentException("path");
		_listState = null;
		
		_path = path;
		// Normalizes to a trailing slash, e.g. "music" becomes "music/"; a path already ending in
		// "/" is kept as is.
		if (!_path.endsWith("/")) _path += "/";
	}
	
	public DirectoryItem(Parcel in)
	{
		// This route skips the empty check and slash normalization, taking the path exactly as it
		// was written.
		readFromParcel(in);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_path);
		dest.writeParcelable(_listState, flags);
	}

	private void readFromParcel(Parcel in)
	{
		_path = in.readString();
		_listState = in.readParcelable(null);
	}
	
	// Public get methods
	public String getPath()
	{
		return _path;
	}
	
	public Parcelable getListViewState()
	{
		return _listState;
	}
	
	public void setListViewState(Parcelable state)
	{
		_listState = state;
	}
}
