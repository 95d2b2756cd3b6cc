package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * The memory card a device reports in the &lt;card&gt; element of its settings. SettingsManager
 * builds it from the element's attributes.
 */
public class CardInfo implements Parcelable
{
	/** Characters a FAT, exFAT or NTFS name may not hold, besides control characters. */
	private static final String FAT_INVALID_CHARS = "\\/:*?\"<>|";

	/** Characters an HFS name may not hold. */
	private static final String HFS_INVALID_CHARS = ":/";

	private static final int MAX_NAME_LENGTH = 255;

	private CardStatus	_status;
	private CardFormat	_format;
	private String		_label;
	private String		_serial;
	private String		_path;
	private long		_free;
	private long		_used;
	private long		_total;
	private long		_blockSize;
	/** Null when the firmware does not report the flag (before 914). */
	private String		_readonly;

	public CardInfo(String status, String format, String label, String serial, String path,
			long free, long used, long total, long blockSize, String readonly)
	{
		_status = statusForString(status);
		_format = formatForString(format);
		_label = label;
		_serial = serial;
		_path = path;
		_free = free;
		_used = used;
		_total = total;
		_blockSize = blockSize;
		_readonly = readonly;
	}

	// ---------------------------------- Parcelable ----------------------------------

	public static final Parcelable.Creator<CardInfo> CREATOR = new Parcelable.Creator<CardInfo>()
	{
		public CardInfo createFromParcel(Parcel in)
		{
			return new CardInfo(in);
		}

		public CardInfo[] newArray(int size)
		{
			return new CardInfo[size];
		}
	};

	private CardInfo(Parcel in)
	{
		// Reads in the same order writeToParcel writes.
		_status = CardStatus.valueOf(in.readString());
		_format = CardFormat.valueOf(in.readString());
		_label = in.readString();
		_serial = in.readString();
		_path = in.readString();
		_free = in.readLong();
		_used = in.readLong();
		_total = in.readLong();
		_blockSize = in.readLong();
		_readonly = in.readString();
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(_status.name());
		out.writeString(_format.name());
		out.writeString(_label);
		out.writeString(_serial);
		out.writeString(_path);
		out.writeLong(_free);
		out.writeLong(_used);
		out.writeLong(_total);
		out.writeLong(_blockSize);
		out.writeString(_readonly);
	}

	// ---------------------------------- Accessors ----------------------------------

	public CardStatus getStatus()
	{
		return _status;
	}

	public CardFormat getFormat()
	{
		return _format;
	}

	public String getLabel()
	{
		return _label;
	}

	public String getSerial()
	{
		return _serial;
	}

	/** Free space in bytes. */
	public long getFree()
	{
		return _free;
	}

	/** Used space in bytes (total minus free). */
	public long getUsed()
	{
		return _used;
	}

	/** Capacity in bytes. */
	public long getTotal()
	{
		return _total;
	}

	/** The "blocksize" attribute as the device reports it. */
	public long getBlockSize()
	{
		return _blockSize;
	}

	/** False when the firmware does not report a read-only state for its cards. */
	public boolean hasReadOnlyFlag()
	{
		return _readonly != null;
	}

	/**
	 * False when there is no flag or it is empty or a "no" value (false, 0, no). Any other value,
	 * such as the "protected" given to cards that are not mounted, means read-only.
	 */
	public boolean isReadOnly()
	{
		if (_readonly == null || _readonly.length() == 0)
			return false;

		String value = _readonly.trim().toLowerCase(Locale.US);
		return !(value.equals("false") || value.equals("0") || value.equals("no"));
	}

	/** Display name of the card's format, or null when the format is unknown. */
	public String stringForFormat()
	{
		switch (_format)
		{
			case CF_FAT16:
				return "FAT16";
			case CF_FAT32:
				return "FAT32";
			case CF_EXFAT:
				return "exFAT";
			case CF_NTFS:
				return "NTFS";
			case CF_HFS:
				return "HFS";
			default:
				return null;
		}
	}

	// ---------------------------------- File names ----------------------------------

	/**
	 * Checks a file or folder name against the rules of the card's file system. An unknown format
	 * gets the FAT rules, the strictest of them. Empty names, "." and "..", and names over 255
	 * characters are rejected for every format.
	 */
	public static boolean isValidNameForFormat(String name, CardFormat format)
	{
		if (name == null || name.length() == 0 || name.length() > MAX_NAME_LENGTH)
			return false;

		if (name.equals(".") || name.equals(".."))
			return false;

		boolean hfs = format == CardFormat.CF_HFS;
		for (int i = 0; i < name.length(); i++)
		{
			if (isInvalidChar(name.charAt(i), hfs))
				return false;
		}

		// FAT, exFAT and NTFS drop trailing dots and spaces, so such names don't survive as typed.
		if (!hfs)
		{
			char last = name.charAt(name.length() - 1);
			if (last == '.' || last == ' ')
				return false;
		}

		return true;
	}

	/**
	 * Returns the name with every character the card's file system does not allow replaced by '_'
	 * and, except on HFS, trailing dots and spaces removed. A name left empty becomes "_".
	 */
	public static String fixFileNameForFormat(String name, CardFormat format)
	{
		if (name == null)
			return null;

		boolean hfs = format == CardFormat.CF_HFS;
		StringBuilder fixed = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			fixed.append(isInvalidChar(c, hfs) ? '_' : c);
		}

		if (!hfs)
		{
			int end = fixed.length();
			while (end > 0 && (fixed.charAt(end - 1) == '.' || fixed.charAt(end - 1) == ' '))
				end--;
			fixed.setLength(end);
		}

		String result = fixed.toString();
		if (result.length() == 0 || result.equals(".") || result.equals(".."))
			result = "_";

		return result;
	}

	private static boolean isInvalidChar(char c, boolean hfs)
	{
		if (hfs)
			return c == 0 || HFS_INVALID_CHARS.indexOf(c) >= 0;

		return c < 0x20 || FAT_INVALID_CHARS.indexOf(c) >= 0;
	}

	// ---------------------------------- Attribute mapping ----------------------------------

	private static CardStatus statusForString(String status)
	{
		if (status == null)
			return CardStatus.CS_Error;

		String value = status.trim().toLowerCase(Locale.US);
		if (value.equals("mounted"))
			return CardStatus.CS_Mounted;
		if (value.equals("unformatted"))
			return CardStatus.CS_Unformatted;
		if (value.equals("unsupported"))
			return CardStatus.CS_Unsupported;
		if (value.equals("fserror"))
			return CardStatus.CS_FSError;

		return CardStatus.CS_Error;
	}

	private static CardFormat formatForString(String format)
	{
		if (format == null)
			return CardFormat.CF_Unknown;

		String value = format.trim().toLowerCase(Locale.US);
		if (value.equals("fat16"))
			return CardFormat.CF_FAT16;
		if (value.equals("fat32"))
			return CardFormat.CF_FAT32;
		if (value.equals("exfat"))
			return CardFormat.CF_EXFAT;
		if (value.equals("ntfs"))
			return CardFormat.CF_NTFS;
		if (value.startsWith("hfs"))
			return CardFormat.CF_HFS;

		return CardFormat.CF_Unknown;
	}
}
