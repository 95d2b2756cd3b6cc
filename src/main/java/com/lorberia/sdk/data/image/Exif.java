package com.lorberia.sdk.data.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads the Exif block of a JPEG APP1 segment from memory: the orientation from IFD0 and the
 * embedded JPEG thumbnail from IFD1. The bytes start at the "Exif\0\0" identifier, followed by the
 * TIFF header (II or MM byte order, 42, offset of IFD0) and the IFDs; all offsets are relative to
 * the TIFF header.
 */
public class Exif
{
	private static final int TIFF_START = 6;

	private static final int TAG_ORIENTATION = 0x0112;
	private static final int TAG_THUMBNAIL_OFFSET = 0x0201;
	private static final int TAG_THUMBNAIL_LENGTH = 0x0202;

	private static final int TYPE_SHORT = 3;
	private static final int TYPE_LONG = 4;

	private byte[]	_data				= null;
	private boolean	_littleEndian		= false;
	/** Raw Exif orientation, 1 (upright) when absent. */
	private int		_orientation		= 1;
	/** Index of the thumbnail JPEG in _data, -1 when there is none. */
	private int		_thumbnailStart		= -1;
	private int		_thumbnailLength	= 0;

	/**
	 * Parses the Exif bytes. Throws IllegalArgumentException when the data is not Exif or IFD0
	 * does not fit; a missing or damaged IFD1 only leaves the thumbnail out.
	 */
	public void parseExif(byte[] exif)
	{
		_data = exif;
		_orientation = 1;
		_thumbnailStart = -1;
		_thumbnailLength = 0;

		if (exif == null || exif.length < TIFF_START + 8
				|| exif[0] != 'E' || exif[1] != 'x' || exif[2] != 'i' || exif[3] != 'f')
			throw new IllegalArgumentException("Not an Exif block");

		if (exif[TIFF_START] == 'I' && exif[TIFF_START + 1] == 'I')
			_littleEndian = true;
		else if (exif[TIFF_START] == 'M' && exif[TIFF_START + 1] == 'M')
			_littleEndian = false;
		else
			throw new IllegalArgumentException("Unknown TIFF byte order");

		if (readShort(TIFF_START + 2) != 42)
			throw new IllegalArgumentException("Bad TIFF header");

		// IFD0: orientation.
		int ifd0 = ifdStart(readLong(TIFF_START + 4));
		if (ifd0 < 0)
			throw new IllegalArgumentException("IFD0 out of range");

		int count = readShort(ifd0);
		for (int i = 0; i < count; i++)
		{
			int entry = ifd0 + 2 + i * 12;
			if (readShort(entry) == TAG_ORIENTATION)
				_orientation = (int) readValue(entry);
		}

		// IFD1: thumbnail.
		long next = readLong(ifd0 + 2 + count * 12);
		int ifd1 = next == 0 ? -1 : ifdStart(next);
		if (ifd1 < 0)
			return;

		long offset = -1;
		long length = -1;
		count = readShort(ifd1);
		for (int i = 0; i < count; i++)
		{
			int entry = ifd1 + 2 + i * 12;
			int tag = readShort(entry);
			if (tag == TAG_THUMBNAIL_OFFSET)
				offset = readValue(entry);
			else if (tag == TAG_THUMBNAIL_LENGTH)
				length = readValue(entry);
		}

		if (offset > 0 && length > 0 && TIFF_START + offset + length <= _data.length)
		{
			_thumbnailStart = (int) (TIFF_START + offset);
			_thumbnailLength = (int) length;
		}
	}

	/**
	 * Clockwise rotation that shows the image upright: 1 gives 0, 6 gives 90, 3 gives 180 and
	 * 8 gives 270. The mirrored orientations give the rotation they include.
	 */
	public int getOrientationInDegrees()
	{
		switch (_orientation)
		{
			case 6:
			case 7:
				return 90;
			case 3:
			case 4:
				return 180;
			case 8:
			case 5:
				return 270;
			default:
				return 0;
		}
	}

	/** Decodes the embedded thumbnail, or returns null when there is none or it cannot be decoded. */
	public Bitmap getThumbnail()
	{
		if (_thumbnailStart < 0)
			return null;

		return BitmapFactory.decodeByteArray(_data, _thumbnailStart, _thumbnailLength);
	}

	/** Index of the IFD at the given TIFF offset, or -1 when its entry count and entries don't fit. */
	private int ifdStart(long offset)
	{
		long start = TIFF_START + offset;
		if (offset < 8 || start + 2 > _data.length)
			return -1;

		int count = readShort((int) start);
		// Entries plus the 4-byte offset of the next IFD.
		if (start + 2 + count * 12L + 4 > _data.length)
			return -1;

		return (int) start;
	}

	/** The first value of a SHORT or LONG entry; -1 for other types. */
	private long readValue(int entry)
	{
		int type = readShort(entry + 2);
		if (type == TYPE_SHORT)
			return readShort(entry + 8);
		if (type == TYPE_LONG)
			return readLong(entry + 8);
		return -1;
	}

	private int readShort(int index)
	{
		int b0 = _data[index] & 0xff;
		int b1 = _data[index + 1] & 0xff;
		return _littleEndian ? (b1 << 8) | b0 : (b0 << 8) | b1;
	}

	private long readLong(int index)
	{
		long high = readShort(_littleEndian ? index + 2 : index);
		long low = readShort(_littleEndian ? index : index + 2);
		return (high << 16) | low;
	}
}
