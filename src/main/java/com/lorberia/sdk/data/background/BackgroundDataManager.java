/*
 * Stores background transfer tasks, per-device credentials and named settings in one SQLite
 * database through SQLiteOpenHelper. Each transfer row in BtsFile gets an auto-assigned Key and is
 * linked to its credentials in BtsAuth by the Mac column. Query methods open the database
 * themselves and build one BackgroundTransferItem per row. addTask, updateTask, deleteTask and
 * cleanupAuthTable write through a database handle the caller passes in. Public methods are
 * synchronized on this instance, so concurrent calls run one at a time.
 */
package com.lorberia.sdk.data.background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BackgroundDataManager extends SQLiteOpenHelper
{
	// ---------------------------------- Members ----------------------------------
	private int _version;

	// ---------------------------------- Construction and SQLiteOpenHelper Overrides ----------------------------------
	public BackgroundDataManager(Context context, String name, int version)
	{
		super(context, name, null, version);
		_version = version;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The setting name is the primary key, so each name holds at most one value.
		db.execSQL("CREATE TABLE BtsSettings (BtsSettingName TEXT NOT NULL PRIMARY KEY, BtsSettingValue TEXT)");
		db.execSQL("CREATE TABLE BtsAuth (Mac TEXT NOT NULL PRIMARY KEY, User TEXT, Pass TEXT)");
		// SQLite assigns Key on insert; Status holds the numeric state that the selection methods
		// below filter on.
		db.execSQL("CREATE TABLE BtsFile (Key INTEGER PRIMARY KEY AUTOINCREMENT, Mac TEXT NOT NULL, SSID TEXT NOT NULL, Host TEXT, Port INTEGER, " +
			"CardSerial TEXT NOT NULL, CardLabel TEXT, Source TEXT, SourceSize INTEGER, SourceModDate INTEGER, Dest TEXT, OldDest TEXT, " +
			"TargetSize INTEGER, Status INTEGER, Flags INTEGER, Direction INTEGER, Duration INTEGER, CompletedDate INTEGER, AddDate INTEGER, " +
			"AppCode TEXT NOT NULL, CacheCode TEXT NOT NULL)");

		// Seeds the Logging row because setSetting only updates existing rows and never inserts
		// one.
		ContentValues values = new ContentValues();
		values.put("BtsSettingName", "Logging");
		values.put("BtsSettingValue", "no");
		db.insert("BtsSettings", null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Upgrades are not handled.
	}

	// ---------------------------------- Auth Handling ----------------------------------
	public synchronized AuthData getAuthData(BackgroundTransferItem backgroundTransferItem)
	{
		SQLiteDatabase db = getReadableDatabase();
		AuthData result = null;

		// Mac is the primary key of BtsAuth, so at most one row matches.
		Cursor cursor = db.rawQuery("SELECT * FROM BtsAuth WHERE Mac=?", new String[] {backgroundTransferItem.getSerial()});

		if (cursor != null && cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				result = new AuthData(cursor);
			}

			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		// Null when no credentials are stored for the task's device.
		return result;
	}

	/**
	 * Mac is the primary key, so callers must first know that no row exists; addTask checks with
	 * getAuthData.
	 */
	private void addAuthData(SQLiteDatabase db, AuthData authData)
	{
		db.insert("BtsAuth", null, createValuesForAuth(authData, true));
	}

	private void updateAuthData(SQLiteDatabase db, AuthData authData)
	{
		db.update("BtsAuth", createValuesForAuth(authData, false), "Mac=?", new String[] {authData.getSerial()});
	}

	private void deleteAuthData(SQLiteDatabase db, AuthData authData)
	{
		deleteAuthData(db, authData.getSerial());
	}

	private void deleteAuthData(SQLiteDatabase db, String mac)
	{
		db.delete("BtsAuth", "Mac=?", new String[] { mac });
	}

	/**
	 * Removes credentials that no BtsFile row references by Mac; the caller supplies a writable
	 * database.
	 */
	public synchronized void cleanupAuthTable(SQLiteDatabase db)
	{
		ArrayList<AuthData> unreferencedAuth = new ArrayList<AuthData>();
		Cursor cursor = db.rawQuery("SELECT * FROM BtsAuth", null);

		if (cursor != null && cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				AuthData auth = new AuthData(cursor);

				Cursor cursor2 = db.rawQuery("SELECT * FROM BtsFile WHERE Mac=?", new String[] { auth.getSerial() });
				if (cursor2 == null || cursor2.getCount() == 0)
				{
					// These are collected here and deleted after the loop, so BtsAuth is not
					// changed while its cursor is still being read.
					unreferencedAuth.add(auth);
				}

				if (cursor2 != null)
				{
					cursor2.close();
				}
			}

			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		for (AuthData auth : unreferencedAuth)
		{
			deleteAuthData(db, auth);
		}
	}

	// ---------------------------------- Item Handling ----------------------------------
	public synchronized BackgroundTransferItem findItem(long key)
	{
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<BackgroundTransferItem> matchedItems = new ArrayList<BackgroundTransferItem>();

		// Key is the primary key, so at most one row returns, and the null result below means no
		// such task.
		Cursor cursor = db.rawQuery("SELECT * FROM BtsFile WHERE Key=?", new String[] {"" + key});

		if (cursor != null && cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				matchedItems.add(new BackgroundTransferItem(cursor));
			}

			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		// Only return an item if there's only one:
		return matchedItems.size() == 1 ? matchedItems.get(0) : null;
	}

	/**
	 * Matches tasks on device, card, source path, source size and destination while ignoring Key;
	 * returns an empty list, not null, when nothing matches.
	 */
	public synchronized ArrayList<BackgroundTransferItem> findItemsWithoutKey(String mac, String cardSerial, String source, long sourceSize, String dest)
	{
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<BackgroundTransferItem> matchedItems = new ArrayList<BackgroundTransferItem>();

		Cursor cursor = db.rawQuery("SELECT * FROM BtsFile WHERE Mac=? AND CardSerial=? AND Source=? AND SourceSize=? AND Dest=?",
			new String[] {mac, cardSerial, source, sourceSize + "", dest});

		if (cursor != null && cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				matchedItems.add(new BackgroundTransferItem(cursor));
			}

			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return matchedItems;
	}

	/**
	 * Needs a writable db, and removes only the row with this task's Key.
	 */
	public synchronized void deleteTask(SQLiteDatabase db, BackgroundTransferItem task)
	{
		db.delete("BtsFile", "Key=?", new String[] {"" + task.getKey()});
	}

	public synchronized void updateTask(SQLiteDatabase db, BackgroundTransferItem task)
	{
		if (task.isDirty())
		{
			// The flag is cleared before the write, so the next call skips a task that has not
			// changed again.
			task.clearDirtyFlag();
			db.update("BtsFile", createValuesForItem(task), "Key=?", new String[] {"" + task.getKey()});
		}
	}

	/**
	 * Returns true only when the task is new, valid and dirty; otherwise nothing is written and
	 * false is returned.
	 */
	public synchronized boolean addTask(SQLiteDatabase db, BackgroundTransferItem task, AuthData auth)
	{
		boolean result = false;

		if (task.isNew() && task.isValid() && task.isDirty())
		{
			db.insert("BtsFile", null, createValuesForItem(task));

			if (auth == null)
			{
				// No auth given, so drop any stored auth for this device:
				deleteAuthData(db, task.getSerial());
			}
			else
			{
				// getAuthData opens its own readable database, and since the monitor is reentrant,
				// this nested synchronized call proceeds.
				AuthData existingAuth = getAuthData(task);
				if (existingAuth == null)
				{
					addAuthData(db, auth);
				}
				else
				{
					// Rewrites the stored credentials only when the user or password differs.
					if (!existingAuth.getUser().equals(auth.getUser()) || !existingAuth.getPass().equals(auth.getPass()))
					{
						updateAuthData(db, auth);
					}
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Maps every BtsFile column except Key, so an insert gets a new Key and an update leaves it
	 * unchanged.
	 */
	private ContentValues createValuesForItem(BackgroundTransferItem task)
	{
		ContentValues values = new ContentValues();

		values.put("Mac", task.getSerial());
		values.put("SSID", task.getSSID());
		values.put("Host", task.getHost());
		values.put("Port", task.getPort());
		values.put("CardSerial", task.getCardSerial());
		values.put("CardLabel", task.getCardLabel());
		values.put("Source", task.getSource());
		values.put("SourceSize", task.getSize());
		// A missing date is stored as 0 rather than NULL, here and for CompletedDate and AddDate.
		values.put("SourceModDate", task.getModifiedDate() == null ? 0 : task.getModifiedDate().getTime());
		values.put("Dest", task.getDest());
		values.put("OldDest", task.getOldDest());
		values.put("TargetSize", task.getCopiedSize());
		values.put("Status", task.getStatus());
		values.put("Flags", task.getFlags());
		values.put("Direction", task.getDirection());
		values.put("Duration", task.getDuration());
		if (task.getCompletedDate() != null)
		{
			values.put("CompletedDate", task.getCompletedDate().getTime());
		}
		else
		{
			values.put("CompletedDate", 0);
		}
		if (task.getAddedDate() != null)
		{
			values.put("AddDate", task.getAddedDate().getTime());
		}
		else
		{
			values.put("AddDate", 0);
		}
		values.put("AppCode", task.getAppCode());
		values.put("CacheCode", task.getCacheCode());

		return values;
	}

	private ContentValues createValuesForAuth(AuthData auth, boolean insert)
	{
		ContentValues values = new ContentValues();

		// Mac is set only on insert, because an update finds the row by Mac in its where clause.
		if (insert)
		{
			values.put("Mac", auth.getSerial());
		}
		values.put("User", auth.getUser());
		values.put("Pass", auth.getPass());

		return values;
	}

	// ---------------------------------- Specific Item Selection Calls ----------------------------------
	public synchronized ArrayList<BackgroundTransferItem> allItems(String appCode)
	{
		// Return all BtsFiles with the given app code whose status is not 5:
		return itemsInternalCore("SELECT * FROM BtsFile WHERE AppCode=? AND Status<>? ORDER BY AddDate", new String[]{appCode, "5"});
	}

	public synchronized ArrayList<BackgroundTransferItem> nonCompletedItems(String appCode)
	{
		// Return all items with the given app code whose status is not 4, 8 or 5:
		return itemsInternalCore("SELECT * FROM BtsFile WHERE AppCode=? AND Status<>? AND Status<>? AND Status<>? ORDER BY AddDate",
			new String[] {appCode, "4", "8", "5"});
	}

	public synchronized ArrayList<BackgroundTransferItem> pausedTransferItems()
	{
		// Return all BtsFiles which are in a paused state:
		return itemsInternalCore("SELECT * FROM BtsFile WHERE Status=? ORDER BY AddDate", new String[] {"7"});
	}

	public synchronized ArrayList<BackgroundTransferItem> pausedVerifyItems(String appCode)
	{
		// Return all BtsFiles with the given app code which are in a paused verify state:
		return itemsInternalCore("SELECT * FROM BtsFile WHERE AppCode=? AND Status=? ORDER BY AddDate", new String[] {appCode, "11"});
	}

	public synchronized ArrayList<BackgroundTransferItem> pausingTransferItems()
	{
		// Return all tasks which are in a pausing state:
		return itemsInternalCore("SELECT * FROM BtsFile WHERE Status=? ORDER BY AddDate", new String[] {"6"});
	}

	public synchronized ArrayList<BackgroundTransferItem> pausingVerifyItems()
	{
		// Return all BtsFiles which are in a pausing verify state:
		return itemsInternalCore("SELECT * FROM BtsFile WHERE Status=? ORDER BY AddDate", new String[] {"10"});
	}

	public synchronized ArrayList<BackgroundTransferItem> skippedItems(String appCode)
	{
		// Return all items which have been skipped:
		return itemsInternalCore("SELECT * FROM BtsFile WHERE AppCode=? AND Status=? ORDER BY AddDate", new String[] {appCode, "8"});
	}

	/**
	 * Unlike the app-code selectors, this and the next three return rows for every app code.
	 */
	public synchronized ArrayList<BackgroundTransferItem> initItems()
	{
		return itemsInternalCore("SELECT * FROM BtsFile WHERE Status=? ORDER BY AddDate", new String[] {"0"});
	}

	public synchronized ArrayList<BackgroundTransferItem> noDeviceItems()
	{
		return itemsInternalCore("SELECT * FROM BtsFile WHERE Status=? ORDER BY AddDate", new String[] {"1"});
	}

	public synchronized ArrayList<BackgroundTransferItem> queuedItems()
	{
		return itemsInternalCore("SELECT * FROM BtsFile WHERE Status=? ORDER BY AddDate", new String[] {"2"});
	}

	/**
	 * This query has no ORDER BY, so rows come back in whatever order SQLite returns them.
	 */
	public synchronized ArrayList<BackgroundTransferItem> inProgressItems()
	{
		return itemsInternalCore("SELECT * FROM BtsFile WHERE Status=?", new String[] {"3"});
	}

	/**
	 * With includeHidden, rows with status 5, which allItems leaves out, come back along with
	 * status 4; the results are unordered.
	 */
	public synchronized ArrayList<BackgroundTransferItem> completedItems(String appCode, boolean includeHidden)
	{
		String statement;
		String[] parms;
		if (includeHidden)
		{
			statement = "SELECT * FROM BtsFile WHERE AppCode=? AND (Status=? OR Status=?)";
			parms = new String[] {appCode, "4", "5"};
		}
		else
		{
			statement = "SELECT * FROM BtsFile WHERE AppCode=? AND Status=?";
			parms = new String[] {appCode, "4"};
		}

		return itemsInternalCore(statement, parms);
	}

	public synchronized ArrayList<BackgroundTransferItem> errorItems(String appCode)
	{
		// Return all BtsFiles with the given app code which are in an error state:
		// Note: This returns all items with a status >= 99, so if another error is needed in the future, any id with > 99 would be good...
		return itemsInternalCore("SELECT * FROM BtsFile WHERE AppCode=? AND Status>=?", new String[] {appCode, "99"});
	}

	/**
	 * Shared runner for the status queries: binds parms to the ? placeholders in order and returns
	 * one item per row, or an empty list.
	 */
	private ArrayList<BackgroundTransferItem> itemsInternalCore(String statement, String[] parms)
	{
		ArrayList<BackgroundTransferItem> result = new ArrayList<BackgroundTransferItem>();
		SQLiteDatabase db = getReadableDatabase();

		// Use parms and insert in statement to avoid injection attacks:
		Cursor cursor = db.rawQuery(statement, parms);

		if (cursor != null && cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				BackgroundTransferItem item = new BackgroundTransferItem(cursor);
				result.add(item);
			}

			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return result;
	}

	// ---------------------------------- Specific Setting Selection Calls ----------------------------------
	public synchronized String getSetting(String name)
	{
		// Stays null when no row has this name; a stored NULL value also comes back as null.
		String result = null;
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM BtsSettings WHERE BtsSettingName=?", new String[] { name } );

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				result = getSettingValueFromCursor(cursor);
			}

			cursor.close();
		}

		return result;
	}

	/**
	 * A name with no existing row, unlike the seeded Logging, is silently not stored.
	 */
	public synchronized void setSetting(String name, String value)
	{
		ContentValues values = new ContentValues();
		values.put("BtsSettingValue", value);

		SQLiteDatabase db = getWritableDatabase();
		db.update("BtsSettings", values, "BtsSettingName=?", new String[] { name });
	}

	private String getSettingValueFromCursor(Cursor cursor)
	{
		// Reads from the cursor's current row, so the caller must have moved onto one first.
		String result = cursor.getString(cursor.getColumnIndex("BtsSettingValue"));
		return result;
	}
}
