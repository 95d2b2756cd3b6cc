/*
 * Records one contact backup as a file entry plus the time it was taken, and passes them between
 * Android components as a Parcelable. It also formats that time as a short date and a short time
 * in the default locale for display.
 */
package com.lorberia.sdk.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.sdk.data.FileEntry;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ContactBackup implements Parcelable
{
	public ContactBackup(final FileEntry entry, final Date backupDate)
	{
		// Both values are required, so a backup built this way always has an entry and a date for
		// the getters and formatters.
		if (entry == null) throw new IllegalArgumentException("entry");
		if (backupDate == null) throw new IllegalArgumentException("date");
		_backupDate = backupDate;
		_entry = entry;
	}
	
	public ContactBackup(Parcel in) 
	{
        readFromParcel(in);
    }
	
	public int describeContents() 
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeParcelable(_entry, flags);
		dest.writeLong(_backupDate.getTime());
	}
	
    private void readFromParcel(Parcel in) 
    {
    	// Reads must follow the order used in writeToParcel: the entry first, then the date as
    	// epoch milliseconds.
    	_entry = in.readParcelable(FileEntry.class.getClassLoader());
    	_backupDate = new Date(in.readLong());
    }
    
    public static final Parcelable.Creator<ContactBackup> CREATOR = new Parcelable.Creator<ContactBackup>() 
    {
        public ContactBackup createFromParcel(Parcel in) 
        {
            return new ContactBackup(in);
        }
    	
        public ContactBackup[] newArray(int size) 
        {
            return new ContactBackup[size];
        }
    };
    
	public FileEntry getFileEntry()
	{
		return _entry;
	}
	
	public Date getBackupDate()
	{
		return _backupDate;
	}
	
	public String getShortDate()
	{
		return getShortDateString(_backupDate);
	}

	public String getShortTime()
	{
		return getShortTimeString(_backupDate);
	}
	
	/**
	 * Formats with the locale's short date pattern while the field position records where the year
	 * landed. It then replaces that span with the full year, so 3/5/24 becomes 3/5/2024.
	 */
	private String getShortDateString(Date inDate)
	{
		StringBuffer stringBuffer = new StringBuffer();
		// The calendar supplies the full year of the same instant in the default time zone.
		Calendar calender = new GregorianCalendar();
		calender.setTime(inDate);
	    
		DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		FieldPosition fieldPos = new FieldPosition(DateFormat.YEAR_FIELD);
	
		// Replace the short year with the full four-digit year
		stringBuffer = dateFormatter.format(inDate.getTime(), stringBuffer, fieldPos);
		stringBuffer.replace(fieldPos.getBeginIndex(), fieldPos.getEndIndex(), String.valueOf(calender.get(Calendar.YEAR)));
	    
	    return stringBuffer.toString();
	}

	/**
	 * Uses the locale's short time style, for example 3:30 PM in US English.
	 */
	private String getShortTimeString(Date inDate)
	{
		DateFormat dateFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
	    return dateFormatter.format(inDate);
	}

	private Date _backupDate;
	
	private FileEntry _entry;
}
