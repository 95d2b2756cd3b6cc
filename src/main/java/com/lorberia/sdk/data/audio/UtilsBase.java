/*
 * Holds title, artist, album, year, thumbnail, header size and a validity flag for parsed audio
 * metadata. Subclasses fill these through the protected setters, and callers read them through the
 * public getters. setYear cuts any year text down to four characters, using fromISODateString for
 * longer input. processImage decodes embedded image bytes into the thumbnail.
 */
package com.lorberia.sdk.data.audio;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class UtilsBase
{
	// ----------------------------------------------- Statics ----------------------------------------------------
	public static String FORMAT_DATE_ISO = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	// ----------------------------------------------- Members ----------------------------------------------------
	private boolean _isValid = false;
	/**
	 * Stays -1 until a subclass calls setHeaderSize.
	 */
	private int _headerSize = -1;
	private Bitmap _thumbnail = null;
	private String _title = "";
	private String _artist = "";
	private String _album = "";
	private String _year = "";

	// ----------------------------------------------- Properties -------------------------------------------------
	public boolean isValid()
	{
		return _isValid;
	}

	public int getHeaderSize()
	{
		return _headerSize;
	}

	public Bitmap getThumbnail()
	{
		return _thumbnail;
	}

	public String getTitle()
	{
		return _title;
	}

	public String getArtist()
	{
		return _artist;
	}

	public String getAlbum()
	{
		return _album;
	}

	public String getYear()
	{
		return _year;
	}

	protected void setValid(boolean isValid)
	{
		_isValid = isValid;
	}

	protected void setHeaderSize(int headerSize)
	{
		_headerSize = headerSize;
	}

	protected void setThumbnail(Bitmap thumbnail)
	{
		_thumbnail = thumbnail;
	}

	protected void setTitle(String title)
	{
		_title = title;
	}

	protected void setArtist(String artist)
	{
		_artist = artist;
	}

	protected void setAlbum(String album)
	{
		_album = album;
	}

	protected void setYear(String year)
	{
		// Short values, including the empty string, are stored unchanged.
		if (year.length() <= 4)
		{
			_year = year;
		}
		else
		{
			Date parsedDate = fromISODateString(year);
			if (parsedDate != null)
			{
				// Date.getYear counts from 1900, so "2014-05-03T10:00:00Z" yields 114 and is
				// stored as "2014".
				_year = Integer.toString(parsedDate.getYear()+1900);
			}
			else
			{
				// Longer text the ISO pattern rejects keeps its first four characters, e.g.
				// "2014-05-03" becomes "2014".
				_year = year.substring(0, 4);
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static Date fromISODateString(String isoDateString)
	{
		// *** isoDateString must be in FORMAT_DATE_ISO format ***
		DateFormat dfInto = new SimpleDateFormat(FORMAT_DATE_ISO);
		// The 'Z' in FORMAT_DATE_ISO is quoted literal text, so the zone comes only from this
		// call, not the device default.
		dfInto.setTimeZone(TimeZone.getTimeZone("Zulu"));
		Date result;

		try
		{
			result = dfInto.parse(isoDateString);
		}
		catch (ParseException e)
		{
			Log.e("WearableSDK", "UtilsBase::fromISODateString() - Error parsing date out of: " + isoDateString + " --> " + e);
			// Callers get null for any text the pattern rejects.
			result = null;
		}

		return result;
	}

	// ------------------------------------------- Implementation -------------------------------------------------
	protected void processImage(byte[] embeddedImage)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Keeps the image's own pixel size instead of scaling it for screen density.
			options.inScaled = false;
			options.inPurgeable = true;
			// Undecodable data makes decodeByteArray return null; a null array throws here and is
			// caught, leaving the previous thumbnail.
			_thumbnail = BitmapFactory.decodeByteArray(embeddedImage, 0, embeddedImage.length, options);
		}
		catch (Exception e)
		{
			// Image could not be decoded, just log and ignore it:
			Log.e("WearableSDK", "UtilsBase::processImage() - Error decoding image thumbnail.");
		}
	}

}
