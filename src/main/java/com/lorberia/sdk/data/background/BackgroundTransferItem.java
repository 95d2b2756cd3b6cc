/*
 * Holds one queued file transfer between the phone and a device, and can be loaded from a database
 * cursor row, built fresh by one of two validating factories, or rebuilt from a Parcel. A transfer
 * moves between states through the make...() methods, and every mutator except setKey and
 * clearDirtyFlag sets the dirty flag so the owner knows the row needs saving. A key of -1 marks an
 * item that has not been stored yet, and the owner assigns the real key with setKey after
 * inserting it. writeToParcel and readFromParcel must keep the same field order, because the
 * Parcel carries no field names. The flag and state predicates are bit or equality tests against
 * WearableConstants values.
 */
package com.lorberia.sdk.data.background;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorberia.sdk.IAutoBackupItemStatus;
import com.lorberia.sdk.WearableConstants;

import java.io.File;
import java.util.Date;

/**
 * Only the factories and the two public constructors create items, and the public constructors
 * never throw on bad data apart from a null cursor.
 */
public class BackgroundTransferItem implements Parcelable, IAutoBackupItemStatus
{

    // Private variables...
    private long _key;
    /**
     * Returned by getSerial and compared by compareNoKey.
     */
    private String _mac;
    private String _ssid;
    private String _host;
    private int _port;
    private String _cardSerial;
    private String _cardLabel;
    private String _source;
    private long _size;
    private long _copiedSize;
    private Date _modifiedDate;
    private String _dest;
    /**
     * Holds the destination from before the first setNewDest call, and stays null until then.
     */
    private String _oldDest;
    /**
     * One of the WearableConstants BTS_FILE_STATUS values, changed through the make...() methods.
     */
    private int _status;
    /**
     * A bitmask of WearableConstants BTS_FLAGS values, read through the should...() predicates.
     */
    private int _flags;
    private int _direction;
    private Date _completedDate;
    private String _appCode;
    private String _cacheCode;
    private long _duration;
    private Date _addedDate;

    // Special variables...
    private boolean _isValid = false;
    /**
     * Set by each mutator and cleared by clearDirtyFlag or a successful cursor load, so a freshly
     * read row starts clean.
     */
    private boolean _isDirty = false;

    // Public constructor from a database...
    public BackgroundTransferItem(Cursor cursor)
    {
        // Initialize...
        if (cursor == null)
            throw new IllegalArgumentException("cursor");

        // Get the data fields...
        try
        {
            // Any exception from a column read lands in the catch below, so fields read before the
            // failure keep their values while the item stays invalid.
            _key = cursor.getLong(cursor.getColumnIndex("Key"));
            _mac = cursor.getString(cursor.getColumnIndex("Mac"));
            _ssid = cursor.getString(cursor.getColumnIndex("SSID"));
            _host = cursor.getString(cursor.getColumnIndex("Host"));
            _port = cursor.getInt(cursor.getColumnIndex("Port"));
            _cardSerial = cursor.getString(cursor.getColumnIndex("CardSerial"));
            _cardLabel = cursor.getString(cursor.getColumnIndex("CardLabel"));
            _source = cursor.getString(cursor.getColumnIndex("Source"));
            _size = cursor.getLong(cursor.getColumnIndex("SourceSize"));

            // Get the mod date...
            long traw = cursor.getLong(cursor.getColumnIndex("SourceModDate"));
            // A stored 0 means no date, so the field stays null instead of becoming the epoch.
            if (traw != 0)
                _modifiedDate = new Date(traw);

            // Rest of the data...
            _dest = cursor.getString(cursor.getColumnIndex("Dest"));
            _oldDest = cursor.getString(cursor.getColumnIndex("OldDest"));
            _copiedSize = cursor.getLong(cursor.getColumnIndex("TargetSize"));
            _status = cursor.getInt(cursor.getColumnIndex("Status"));
            _flags = cursor.getInt(cursor.getColumnIndex("Flags"));
            _direction = cursor.getInt(cursor.getColumnIndex("Direction"));
            _duration = cursor.getLong(cursor.getColumnIndex("Duration"));

            // Get the date added...
            traw = cursor.getLong(cursor.getColumnIndex("AddDate"));
            if (traw != 0)
                _addedDate = new Date(traw);

            // Get the completed date...
            traw = cursor.getLong(cursor.getColumnIndex("CompletedDate"));
            if (traw != 0)
                _completedDate = new Date(traw);

            // Rest of data...
            _appCode = cursor.getString(cursor.getColumnIndex("AppCode"));
            _cacheCode = cursor.getString(cursor.getColumnIndex("CacheCode"));

            // Set valid...
            _isValid = true;
            // These are reached only when every column was read, so a partly read row is never
            // marked valid.
            _isDirty = false;
        } 
        catch (Exception ex)
        {
            // The failure is logged and not rethrown, so callers must check isValid() after
            // building from a cursor.
            Log.e("WearableBTS", "BackgroundTransferItem::BackgroundTransferItem() --> Error loading transfer record: " + ex);
        }
    }

    // Public constructor from a parcel...
    public BackgroundTransferItem(Parcel in)
    {
        // Initialize...
        // Read the data fields from the parcel...
        readFromParcel(in);
    }

    // Used by the CreateCopy...Request() factories to build a new item that is not yet in the database...
    private BackgroundTransferItem(String mac, String ssid, String host, int port, String cardSerial, String cardLabel, String source, long size, Date modifiedDate, String dest, int direction, long duration, int flags)
    {
        // Set the data fields...
        _key = -1;
        // This constructor does not validate its arguments, because both factories check them
        // before calling it.
        _mac = mac;
        _ssid = ssid;
        _host = host;
        _port = port;
        _cardSerial = cardSerial;
        _cardLabel = cardLabel;
        _source = source;
        _size = size;
        _copiedSize = 0;
        _modifiedDate = modifiedDate;
        _dest = dest;
        _oldDest = null;
        _status = WearableConstants.BTS_FILE_STATUS_INIT;
        _flags = flags;
        _direction = direction;
        _duration = duration;
        _completedDate = null;
        // The added time is stamped at creation, and setAddedDate can replace it later.
        _addedDate = new Date();
        _appCode = null;
        _cacheCode = null;
        _isValid = true;
        // Marked dirty because this item exists only in memory until the owner stores it.
        _isDirty = true;
    }

    /**
     * Returns null instead of throwing when any required argument is missing, so callers must test
     * the result; size and duration are not checked.
     */
    public static BackgroundTransferItem CreateCopyFromRequest(String mac, String ssid, String host, int port, String cardSerial, String cardLabel, String source, long size, Date modifiedDate, String dest, long duration, int flags)
    {
        // Verify...
        if (mac == null || mac.length() == 0)
            return null;
        if (ssid == null || ssid.length() == 0)
            return null;
        if (host == null || host.length() == 0)
            return null;
        // A port of 0 counts as missing, which matches the value makeWaitingForDevice writes when
        // the host is cleared.
        if (port == 0)
            return null;

        if (cardSerial == null || cardSerial.length() == 0)
            return null;
        // The card label may be empty but not null, unlike the other strings.
        if (cardLabel == null)
            return null;

        if (source == null || source.length() == 0)
            return null;
        if (modifiedDate == null)
            return null;

        if (dest == null || dest.length() == 0)
            return null;

        // Direction 1 = copy from the device...
        return new BackgroundTransferItem(mac, ssid, host, port, cardSerial, cardLabel, source, size, modifiedDate, dest, WearableConstants.BTS_DIRECTION_COPY_FROM_ALRAREL, duration, flags);
    }

    /**
     * Unlike the copy-from factory, this one reads the size and modification time from the local
     * source file, so the caller does not pass them.
     */
    public static BackgroundTransferItem CreateCopyToRequest(String mac, String ssid, String host, int port, String cardSerial, String cardLabel, String source, String dest, long duration, int flags)
    {
        // Verify...
        if (mac == null || mac.length() == 0)
            return null;
        if (ssid == null || ssid.length() == 0)
            return null;
        if (host == null || host.length() == 0)
            return null;
        if (port == 0)
            return null;

        if (cardSerial == null || cardSerial.length() == 0)
            return null;
        if (cardLabel == null)
            return null;

        if (source == null || source.length() == 0)
            return null;

        // Does the source exist and is it a file?
        File srcFile = new File(source);
        // A missing source or a directory gives null, so only existing plain files can be queued
        // for upload.
        if (!srcFile.exists())
            return null;
        if (srcFile.isDirectory())
            return null;

        // The size is taken now, so later changes to the file are not reflected in the item.
        long fileSize = srcFile.length();

        if (dest == null || dest.length() == 0)
            return null;

        // File.lastModified() returns 0 when the time cannot be read, which gives an epoch date
        // here, not a null.
        Date modifiedDate = new Date(srcFile.lastModified());

        // Direction 0 = copy to the device...
        return new BackgroundTransferItem(mac, ssid, host, port, cardSerial, cardLabel, source, fileSize, modifiedDate, dest, WearableConstants.BTS_DIRECTION_COPY_TO_ALRAREL, duration, flags);
    }

    /**
     * Writes every field at debug level, with status, flags and direction turned into readable
     * text by the helpers below.
     */
    public void dump()
    {
        // Dump all the data...
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): key --> " + _key);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): mac --> " + _mac);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): ssid --> " + _ssid);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): host --> " + _host);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): port --> " + _port);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): card serial --> " + _cardSerial);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): card label --> " + _cardLabel);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): source --> " + _source);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): size --> " + _size);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): copied size --> " + _copiedSize);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): dest --> " + _dest);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): old dest --> " + _oldDest);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): status --> " + statusToString());
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): flags --> " + flagsToString());
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): direction --> " + directionToString());
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): duration --> " + _duration);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): completed date --> " + _completedDate);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): added date --> " + _addedDate);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): app code --> " + _appCode);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): cache code --> " + _cacheCode);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): dirty --> " + _isDirty);
        Log.d("WearableBTS", "BackgroundTransferItem::dump(): valid --> " + _isValid);
    }

    /**
     * Joins the names of the set flags with " | " and then trims the final separator; for example,
     * with OVERWRITE and VERIFY set the string is first "OVERWRITE | VERIFY | " and is cut to
     * "OVERWRITE | VERIFY". With no known flag set it returns "NONE".
     */
    private String flagsToString()
    {
        // Initialize...
        String message = "";

        // Check each flag...
        if ((_flags & WearableConstants.BTS_FLAGS_OVERWRITE) == WearableConstants.BTS_FLAGS_OVERWRITE)
            message += "OVERWRITE | ";
        if ((_flags & WearableConstants.BTS_FLAGS_DELETE_SOURCE) == WearableConstants.BTS_FLAGS_DELETE_SOURCE)
            message += "DELETE_SOURCE | ";
        if ((_flags & WearableConstants.BTS_FLAGS_IMAGE_RESIZE_TARGET) == WearableConstants.BTS_FLAGS_IMAGE_RESIZE_TARGET)
            message += "RESIZE_TARGET_IMAGE | ";
        if ((_flags & WearableConstants.BTS_FLAGS_IMAGE_ADD_GALLERY) == WearableConstants.BTS_FLAGS_IMAGE_ADD_GALLERY)
            message += "ADD_IMAGE_TO_GALLERY | ";
        if ((_flags & WearableConstants.BTS_FLAGS_RESUME) == WearableConstants.BTS_FLAGS_RESUME)
            message += "RESUME | ";
        if ((_flags & WearableConstants.BTS_FLAGS_TARGET_RENAME) == WearableConstants.BTS_FLAGS_TARGET_RENAME)
            message += "RENAME_TARGET | ";
        if ((_flags & WearableConstants.BTS_FLAGS_VERIFY) == WearableConstants.BTS_FLAGS_VERIFY)
            message += "VERIFY | ";
        if ((_flags & WearableConstants.BTS_FLAGS_SUPPORTS_PUT_RESUME) == WearableConstants.BTS_FLAGS_SUPPORTS_PUT_RESUME)
            message += "SUPPORTS_PUT_RESUME | ";

        // All done...
        // Test to see if there was nothing found...
        if (message.length() == 0)
            message = "NONE";
        else
        {
            // Get rid of the trailing " | "...
            message = message.substring(0, message.length() - 3);
        }
        // Bits that match none of the eight known flags are not listed.
        return message;
    }

    /**
     * Any direction value other than the two known ones gives "Unknown".
     */
    private String directionToString()
    {
        // Initialize...
        String message = "Unknown";

        // Check...
        switch (_direction)
        {
        case WearableConstants.BTS_DIRECTION_COPY_FROM_ALRAREL: message = "Copy From AlraRel"; break;
        case WearableConstants.BTS_DIRECTION_COPY_TO_ALRAREL: message = "Copy To AlraRel"; break;
        }

        // All done...
        return message;
    }

    /**
     * Gives a label for dump(), and any status not listed here gives "Unknown".
     */
    private String statusToString()
    {
        // Initialize...
        String message = "Unknown";

        // Check...
        switch (_status)
        {
        case WearableConstants.BTS_FILE_STATUS_INIT:
        {
            message = "Init";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_NO_DEVICE:
        {
            message = "Waiting For AlraRel";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_QUEUED:
        {
            message = "Queued";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_INPROGRESS:
        {
            message = "In Progress";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_PAUSED:
        {
            message = "Paused (Transfer)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_PAUSING:
        {
            message = "Pausing (Transfer)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_PAUSING_VERIFY:
        {
            message = "Pausing (Verify)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_PAUSED_VERIFY:
        {
            message = "Paused (Verify)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_COMPLETED:
        {
            message = "Completed";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_COMPLETED_HIDDEN:
        {
            message = "Completed Hidden";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_VERIFY:
        {
            message = "Verifying";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_SKIPPED:
        {
            message = "Skipped";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR:
        {
            message = "Error (General)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_NO_CARD:
        {
            message = "Error (No SD Card)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_WRONG_CARD:
        {
            message = "Error (Wrong SD Card)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_NOT_MOUNTED:
        {
            message = "Error (Not Mounted)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_READ_ONLY:
        {
            message = "Error (Read-Only)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_FILE_TOO_BIG:
        {
            message = "Error (>2GB file FAT File System)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_NO_SPACE_ALRAREL:
        {
            message = "Error (No Space AlraRel)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_NO_SPACE_PHONE:
        {
            message = "Error (No Space Phone)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_SOURCE_MISSING:
        {
            message = "Error (Source File Missing)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_SOURCE_READ_ERROR:
        {
            message = "Error (Source Read Error)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_UPLOAD_ERROR:
        {
            message = "Error (Upload Error - To AlraRel)";
            break;
        }
        case WearableConstants.BTS_FILE_STATUS_ERROR_DOWNLOAD_ERROR:
        {
            message = "Error (Download Error - From AlraRel)";
            break;
        }
        }

        // All done...
        return message;
    }

    // Used for Parcelable...
    @Override
    public int describeContents()
    {
        // Zero because the item holds no file descriptors.
        return 0;
    }

    /**
     * Null dates are written as -1, which readFromParcel turns back into null. Every field must be
     * written in exactly the order readFromParcel reads it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write the data to the parcel...
        dest.writeLong(_key);
        dest.writeString(_mac);
        dest.writeString(_ssid);
        dest.writeString(_host);
        dest.writeInt(_port);
        dest.writeString(_cardSerial);
        dest.writeString(_cardLabel);
        dest.writeString(_source);
        dest.writeLong(_size);
        dest.writeLong(_copiedSize);

        // Save the source mod date...
        if (_modifiedDate == null)
            dest.writeLong(-1);
        else
            dest.writeLong(_modifiedDate.getTime());

        // Strings are written even when null, because Parcel.writeString accepts null and
        // readString returns it.
        dest.writeString(_dest);
        dest.writeString(_oldDest);
        dest.writeInt(_status);
        dest.writeInt(_flags);
        dest.writeInt(_direction);
        dest.writeLong(_duration);

        // Save the completed date...
        if (_completedDate == null)
            dest.writeLong(-1);
        else
            dest.writeLong(_completedDate.getTime());

        // Save the added date...
        if (_addedDate == null)
            dest.writeLong(-1);
        else
            dest.writeLong(_addedDate.getTime());

        dest.writeString(_appCode);
        dest.writeString(_cacheCode);
        // The valid and dirty flags travel with the item, so a copy received over IPC keeps its
        // unsaved state.
        dest.writeInt(_isValid ? 1 : 0);
        dest.writeInt(_isDirty ? 1 : 0);
    }

    /**
     * Reads fields in the same order writeToParcel writes them, and a -1 long brings back a null
     * date.
     */
    private void readFromParcel(Parcel in)
    {
        // Read the data from the parcel...
        _key = in.readLong();
        _mac = in.readString();
        _ssid = in.readString();
        _host = in.readString();
        _port = in.readInt();
        _cardSerial = in.readString();
        _cardLabel = in.readString();
        _source = in.readString();
        _size = in.readLong();
        _copiedSize = in.readLong();

        // Load the modification date of the source (if any)...
        long temp = in.readLong();
        // Only -1 means null here, while the cursor constructor treats 0 as no date instead.
        if (temp == -1)
            _modifiedDate = null;
        else
            _modifiedDate = new Date(temp);

        _dest = in.readString();
        _oldDest = in.readString();
        _status = in.readInt();
        _flags = in.readInt();
        _direction = in.readInt();
        _duration = in.readLong();

        // Load the completed date (if any)...
        temp = in.readLong();
        if (temp == -1)
            _completedDate = null;
        else
            _completedDate = new Date(temp);

        // Load the added date (if any)...
        temp = in.readLong();
        if (temp == -1)
            _addedDate = null;
        else
            _addedDate = new Date(temp);

        _appCode = in.readString();
        _cacheCode = in.readString();
        // Any value other than 1 reads as false.
        _isValid = (in.readInt() == 1) ? true : false;
        _isDirty = (in.readInt() == 1) ? true : false;
    }

    /**
     * The creator Android uses to unpack items from a Parcel, through the Parcel constructor.
     */
    public static final Parcelable.Creator<BackgroundTransferItem> CREATOR = new Parcelable.Creator<BackgroundTransferItem>()
    {
        @Override
        public BackgroundTransferItem createFromParcel(Parcel in)
        {
            return new BackgroundTransferItem(in);
        }

        @Override
        public BackgroundTransferItem[] newArray(int size)
        {
            return new BackgroundTransferItem[size];
        }
    };

    // Public methods...
    public boolean isNew()
    {
        // Valid?
        if (_key == -1) // Not an item from the DB - is new...
            return true;
        else
            return false;
    }

    /**
     * Stays -1 until the owner stores the item and calls setKey.
     */
    public long getKey()
    {
        // Get the item key...
        return _key;
    }

    /**
     * Does not set the dirty flag, since the key comes from the store and is not a change to save.
     */
    public void setKey(long key)
    {
        // Set the item key...
        _key = key;
    }

    /**
     * Returns the mac field, the same value the factories require to be non-empty.
     */
    public String getSerial()
    {
        // Get the item MAC...
        return _mac;
    }

    public String getSSID()
    {
        // Get the item SSID...
        return _ssid;
    }

    public String getHost()
    {
        // Get the item host...
        return _host;
    }

    public int getPort()
    {
        // Get the item port...
        return _port;
    }

    public String getCardSerial()
    {
        // Get the item card serial...
        return _cardSerial;
    }

    public String getCardLabel()
    {
        // Get the item card label...
        return _cardLabel;
    }

    @Override
    public String getSource()
    {
        // Get the item source...
        return _source;
    }

    /**
     * Takes the text after the last '/' of the destination when the rename-target flag is set, and
     * of the source otherwise; for example, "/sdcard/DCIM/a.jpg" splits into "", "sdcard", "DCIM",
     * "a.jpg" and gives "a.jpg".
     */
    public String getShortName()
    {
        // Get the item display name...
        String result = null;

        // Is the target renamed?
        if ((_flags & WearableConstants.BTS_FLAGS_TARGET_RENAME) == WearableConstants.BTS_FLAGS_TARGET_RENAME)
        {
            // Get the name...
            String[] names = _dest.split("/");
            // A path with no '/' comes back whole as one element.
            result = names[names.length - 1];
        }
        else
        {
            // Get the name...
            String[] names = _source.split("/");
            result = names[names.length - 1];
        }

        // All done...
        return result;
    }
    
    public long getDuration()
    {
        // Get the duration...
        return _duration;
    }

    @Override
    public long getSize()
    {
        // Get the item source size...
        return _size;
    }

    public long getCopiedSize()
    {
        // Get the copied data size...
        return _copiedSize;
    }

    /**
     * Progress updates mark the item dirty, so each one needs saving.
     */
    public void setCopiedSize(long copiedSize)
    {
        // Set the new number...
        _copiedSize = copiedSize;
        _isDirty = true;
    }

    public Date getModifiedDate()
    {
        // Get the item source date...
        return _modifiedDate;
    }

    @Override
    public String getDest()
    {
        // Get the item dest...
        return _dest;
    }

    /**
     * Falls back to the current destination, so callers always get the destination from before the
     * first rename. For example, with dest "/a", setNewDest("/b") gives "/a" here, and so does a
     * later setNewDest("/c").
     */
    public String getOldDest()
    {
        // Get the item old dest - if any...
        if (_oldDest != null)
            return _oldDest;
        else
            return _dest;
    }

    /**
     * The old destination is saved only on the first change, so repeated renames never overwrite
     * the original.
     */
    public void setNewDest(String newDest)
    {
        // Save the old dest...
        if (_oldDest == null)
            _oldDest = _dest;

        // Set the new dest...
        _dest = newDest;
        _isDirty = true;
    }

    public Date getAddedDate()
    {
        // Get the added date...
        return _addedDate;
    }

    public void setAddedDate(Date date)
    {
        // Set the added date...
        _addedDate = date;
        _isDirty = true;
    }

    public Date getCompletedDate()
    {
        // Get the last completed date...
        return _completedDate;
    }

    /**
     * False only when the cursor load failed partway; factory items are valid, and Parcel items
     * carry the sender's value.
     */
    public boolean isValid()
    {
        // Valid?
        return _isValid;
    }

    public boolean isDirty()
    {
        // Dirty?
        return _isDirty;
    }

    /**
     * The owner calls this after saving the item, so later mutators can mark it dirty again.
     */
    public void clearDirtyFlag()
    {
        // Clear...
        _isDirty = false;
    }

    public int getStatus()
    {
        // Get the item status...
        return _status;
    }

    /**
     * Each status predicate below is an exact match against one status constant, except isError.
     */
    public boolean isInit()
    {
        // Is the item init?
        if (_status == WearableConstants.BTS_FILE_STATUS_INIT)
            return true;
        else
            return false;
    }

    public boolean isWaitingForDevice()
    {
        // Is the item waiting for the device to appear?
        if (_status == WearableConstants.BTS_FILE_STATUS_NO_DEVICE)
            return true;
        else
            return false;
    }

    @Override
    public boolean isQueued()
    {
        // Is the item queued?
        if (_status == WearableConstants.BTS_FILE_STATUS_QUEUED)
            return true;
        else
            return false;
    }

    @Override
    public boolean isInProgress()
    {
        // Is the item in progress?
        if (_status == WearableConstants.BTS_FILE_STATUS_INPROGRESS)
            return true;
        else
            return false;
    }

    /**
     * Checks the PAUSED status, the one makePauseCompletedTransfer sets after PAUSING.
     */
    public boolean isPauseCompletedTransfer()
    {
        // Is the item paused?
        if (_status == WearableConstants.BTS_FILE_STATUS_PAUSED)
            return true;
        else
            return false;
    }

    public boolean isPausingTransfer()
    {
        // Is the item pausing?
        if (_status == WearableConstants.BTS_FILE_STATUS_PAUSING)
            return true;
        else
            return false;
    }

    /**
     * Checks PAUSED_VERIFY, the state that follows PAUSING_VERIFY once the verify step has
     * stopped.
     */
    public boolean isPauseCompletedVerify()
    {
        // Is the item paused?
        if (_status == WearableConstants.BTS_FILE_STATUS_PAUSED_VERIFY)
            return true;
        else
            return false;
    }

    public boolean isPausingVerify()
    {
        // Is the item pausing?
        if (_status == WearableConstants.BTS_FILE_STATUS_PAUSING_VERIFY)
            return true;
        else
            return false;
    }

    @Override
    public boolean isCompleted()
    {
        // Is the item completed?
        if (_status == WearableConstants.BTS_FILE_STATUS_COMPLETED)
            return true;
        else
            return false;
    }

    public boolean isCompletedHidden()
    {
        // Is the item hidden?
        if (_status == WearableConstants.BTS_FILE_STATUS_COMPLETED_HIDDEN)
            return true;
        else
            return false;
    }

    public boolean isVerify()
    {
        // Is the item getting verified?
        if (_status == WearableConstants.BTS_FILE_STATUS_VERIFY)
            return true;
        else
            return false;
    }

    @Override
    public boolean isSkipped()
    {
        // Was the item skipped?
        if (_status == WearableConstants.BTS_FILE_STATUS_SKIPPED)
            return true;
        else
            return false;
    }

    /**
     * Any status at or above BTS_FILE_STATUS_ERROR counts as an error, so every error code must
     * sort numerically after that constant and every other status before it.
     */
    @Override
    public boolean isError()
    {
        // Is the item an error?
        if (_status >= WearableConstants.BTS_FILE_STATUS_ERROR)
            return true;
        else
            return false;
    }

    public int getFlags()
    {
        // Get the item flags...
        return _flags;
    }

    /**
     * Each should...() predicate tests whether one bit in _flags is set, and ignores the others.
     */
    public boolean shouldOverwriteTarget()
    {
        // Should we overwrite any target?
        if ((_flags & WearableConstants.BTS_FLAGS_OVERWRITE) == WearableConstants.BTS_FLAGS_OVERWRITE)
            return true;
        else
            return false;
    }

    public boolean shouldDeleteSource()
    {
        // Should we delete the source file when done?
        if ((_flags & WearableConstants.BTS_FLAGS_DELETE_SOURCE) == WearableConstants.BTS_FLAGS_DELETE_SOURCE)
            return true;
        else
            return false;
    }

    public boolean shouldResizeImageTarget()
    {
        // Should we resize images?
        if ((_flags & WearableConstants.BTS_FLAGS_IMAGE_RESIZE_TARGET) == WearableConstants.BTS_FLAGS_IMAGE_RESIZE_TARGET)
            return true;
        else
            return false;
    }

    public boolean shouldAddToGallery()
    {
        // Should the target be added to the gallery?
        if ((_flags & WearableConstants.BTS_FLAGS_IMAGE_ADD_GALLERY) == WearableConstants.BTS_FLAGS_IMAGE_ADD_GALLERY)
            return true;
        else
            return false;
    }

    public boolean shouldResume()
    {
        // Should we resume?
        if ((_flags & WearableConstants.BTS_FLAGS_RESUME) == WearableConstants.BTS_FLAGS_RESUME)
            return true;
        else
            return false;
    }

    public boolean shouldVerify()
    {
        // Should we verify the copy?
        if ((_flags & WearableConstants.BTS_FLAGS_VERIFY) == WearableConstants.BTS_FLAGS_VERIFY)
            return true;
        else
            return false;
    }

    /**
     * Read by the transfer logic only through this predicate; the factories accept the bit as part
     * of the caller's flags.
     */
    public boolean supportsPutResume()
    {
        if ((_flags & WearableConstants.BTS_FLAGS_SUPPORTS_PUT_RESUME) == WearableConstants.BTS_FLAGS_SUPPORTS_PUT_RESUME)
            return true;
        else
            return false;
    }

    public String getAppCode()
    {
        // Get the app code...
        return _appCode;
    }

    public String getCacheCode()
    {
        // Get the cache code...
        return _cacheCode;
    }

    /**
     * Both codes are replaced together, and either may be null.
     */
    public void setAppCodes(String appCode, String cacheCode)
    {
        // Set the active codes...
        _appCode = appCode;
        _cacheCode = cacheCode;
        _isDirty = true;
    }

    /**
     * An OR adds the resume bit, so the other flags stay and a repeated call changes nothing but
     * the dirty flag.
     */
    public void addResumeFlag()
    {
        // Add the resume flag...
        _flags |= WearableConstants.BTS_FLAGS_RESUME;
        _isDirty = true;
    }

    /**
     * Clears the host and port, so the transfer cannot target a stale address; foundDevice sets
     * them again.
     */
    public void makeWaitingForDevice()
    {
        _completedDate = null;
        _host = null;
        _port = 0;
        _status = WearableConstants.BTS_FILE_STATUS_NO_DEVICE;
        _isDirty = true;
    }

    /**
     * Every state setter except makeCompleted and makeCompletedHidden clears the completed date,
     * so a date is present only while the item is completed.
     */
    public void makeInit()
    {
        _completedDate = null;
        _status = WearableConstants.BTS_FILE_STATUS_INIT;
        _isDirty = true;
    }

    /**
     * The given status is stored unchecked, so isError() holds only if it is one of the error
     * constants.
     */
    public void makeError(int newStatus)
    {
        _completedDate = null;
        _status = newStatus;
        _isDirty = true;
    }

    public void makeQueued()
    {
        _completedDate = null;
        _status = WearableConstants.BTS_FILE_STATUS_QUEUED;
        _isDirty = true;
    }

    public void makePausingTransfer()
    {
        _completedDate = null;
        _status = WearableConstants.BTS_FILE_STATUS_PAUSING;
        _isDirty = true;
    }

    public void makePauseCompletedTransfer()
    {
        _completedDate = null;
        _status = WearableConstants.BTS_FILE_STATUS_PAUSED;
        _isDirty = true;
    }

    public void makePausingVerify()
    {
        _completedDate = null;
        _status = WearableConstants.BTS_FILE_STATUS_PAUSING_VERIFY;
        _isDirty = true;
    }

    public void makePauseCompletedVerify()
    {
        _completedDate = null;
        _status = WearableConstants.BTS_FILE_STATUS_PAUSED_VERIFY;
        _isDirty = true;
    }

    public void makeInProgress()
    {
        _completedDate = null;
        _status = WearableConstants.BTS_FILE_STATUS_INPROGRESS;
        _isDirty = true;
    }

    /**
     * Stamps the current time as the completion time.
     */
    public void makeCompleted()
    {
        _completedDate = new Date();
        _status = WearableConstants.BTS_FILE_STATUS_COMPLETED;
        _isDirty = true;
    }

    /**
     * Keeps the completed date, so an item hidden after finishing still reports when it finished.
     */
    public void makeCompletedHidden()
    {
        _status = WearableConstants.BTS_FILE_STATUS_COMPLETED_HIDDEN;
        _isDirty = true;
    }

    public void makeVerify()
    {
        _completedDate = null;
        _status = WearableConstants.BTS_FILE_STATUS_VERIFY;
        _isDirty = true;
    }

    public void makeSkipped()
    {
        _completedDate = null;
        _status = WearableConstants.BTS_FILE_STATUS_SKIPPED;
        _isDirty = true;
    }

    /**
     * Restores the connection details that makeWaitingForDevice cleared and sends the item back to
     * INIT to start over.
     */
    public void foundDevice(String host, int port)
    {
        // Set the new things...
        _host = host;
        _port = port;
        makeInit();
    }

    public int getDirection()
    {
        // Get the direction flag...
        return _direction;
    }

    /**
     * Compares direction to the copy-to constant that CreateCopyToRequest sets.
     */
    public boolean isCopyToDevice()
    {
        // Is a copy to AlraRel?
        if (_direction == WearableConstants.BTS_DIRECTION_COPY_TO_ALRAREL)
            return true;
        else
            return false;
    }

    public boolean isCopyFromDevice()
    {
        // Is a copy from AlraRel?
        if (_direction == WearableConstants.BTS_DIRECTION_COPY_FROM_ALRAREL)
            return true;
        else
            return false;
    }

    /**
     * Treats two items as the same transfer when the serial, card serial, source, size and
     * destination match, ignoring key, status, flags, direction and dates. A null argument gives
     * false, which lets callers find an already queued duplicate before inserting a new item.
     */
    public boolean compareNoKey(BackgroundTransferItem that)
    {
        boolean result = false;

        // Compare...
        // Valid...
        if (that != null)
        {
            // Compare the non-key items...
            if (getSerial().equals(that.getSerial()) && getCardSerial().equals(that.getCardSerial()) && getSource().equals(that.getSource()) && getSize() == that.getSize()
                    && getDest().equals(that.getDest()))
                result = true;
            else
                result = false;
        }

        // All done...
        return result;
    }
}
