/*
 * Holds the size, entity tag and last-modified date of a resource as values set once in the
 * constructor and only read afterwards.
 */
package com.lorberia.sdk.data;

import java.util.Date;

public class HeadData
{
	private long _size;
	private String _eTag;
	private Date _lastModified;

	public long getSize()
	{
		return _size;
	}

	public String getETag()
	{
		return _eTag;
	}

	public Date getLastModifiedDate()
	{
		return _lastModified;
	}

	public HeadData(long size, String eTag, Date lastModified)
	{
		_size = 0;
		_eTag = null;
		_lastModified = null;

		_size = size;
		_eTag = eTag;
		_lastModified = lastModified;
	}
}
