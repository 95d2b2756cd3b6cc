/*
 * Keeps the SDK's local SQLite store through one SQLiteOpenHelper. It holds saved Wi-Fi and home
 * network passwords per MAC, cached audio and video metadata, last contact backup dates, a set of
 * local file paths, per-device auto backup settings and the list of backed-up assets. Each
 * database access runs inside synchronized(this), so calls from different threads on one instance
 * run one at a time; the two expiry refresh helpers do not lock themselves and are only called
 * from code already holding the lock. The constructor already opens the database, since it purges
 * metadata rows not read for fourteen days, so onCreate or onUpgrade runs at construction. Most
 * setters replace a row by deleting the old one first and then inserting the new one.
 */
package com.lorberia.sdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.Log;

import com.lorberia.sdk.contacts.LastContactBackup;
import com.lorberia.sdk.impl.WearableSDK;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DBManager extends SQLiteOpenHelper {
	public static final String DB_NAME = "WearableSDK";
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on
	 * existing databases, so each step up needs a matching branch there and the same columns in
	 * onCreate.
	 */
	private static final int DB_VERSION = 3;

	/**
	 * AutoBackup holds settings per device serial and volume serial pair: on/off flags stored as 1
	 * or 0, and three destination paths.
	 */
	private static final String DB_BACKUP_TABLE = "AutoBackup";
		private static final String DB_BACKUP_SERIAL = "Serial";
		private static final String DB_BACKUP_VOLUME_SERIAL = "VolumeSerial";
		private static final String DB_BACKUP_ENABLED = "Enabled";
		private static final String DB_BACKUP_DEST_PATH = "DestPath";
		private static final String DB_BACKUP_DEST_PATH_VIDEOS = "DestPathVideos";
		private static final String DB_BACKUP_DEST_PATH_PHOTOS = "DestPathPhotos";
		private static final String DB_BACKUP_PHOTOS = "Photos";
		private static final String DB_BACKUP_VIDEOS = "Videos";
	
	/**
	 * AutoBackupData lists backed-up assets, looked up by serial, volume serial, destination path
	 * and asset URL; the table has no key, so the schema does not reject duplicate rows.
	 */
	private static final String DB_BACKUP_DATA_TABLE = "AutoBackupData";
		private static final String DB_BACKUP_DATA_DATE = "AssetBackupDate";
		private static final String DB_BACKUP_DATA_TARGET = "AssetTargetName";
		private static final String DB_BACKUP_DATA_URL = "AssetURL";
		private static final String DB_BACKUP_DATA_SERIAL = "Serial";
		private static final String DB_BACKUP_DATA_VOLUME_SERIAL = "VolumeSerial";
		private static final String DB_BACKUP_DATA_SIZE = "AssetSize";
		private static final String DB_BACKUP_DATA_DEST_PATH = "DestPath";
	
	/**
	 * AudioMeta caches tag text per cache key; Expiry holds the time of the last save or read in
	 * milliseconds and drives the fourteen-day purge.
	 */
	private static final String DB_AUDIO_META_TABLE = "AudioMeta";
		private static final String DB_AUDIO_META_KEY = "Key";
		private static final String DB_AUDIO_META_PATH = "Path";
		private static final String DB_AUDIO_META_EXPIRY = "Expiry";
		private static final String DB_AUDIO_META_TITLE = "Title";
		private static final String DB_AUDIO_META_ARTIST = "Artist";
		private static final String DB_AUDIO_META_ALBUM = "Album";
		private static final String DB_AUDIO_META_YEAR = "Year";

	/**
	 * Contacts records the last contact backup time per serial pair; the date is the INTEGER
	 * PRIMARY KEY, so it doubles as the SQLite row id and must differ between rows.
	 */
	private static final String DB_CONTACTS_TABLE = "Contacts";
	    private static final String DB_CONTACTS_SERIAL = "Serial";
	    private static final String DB_CONTACTS_VOLUME_SERIAL = "VolumeSerial";
	    private static final String DB_CONTACTS_BACKUP_DATE = "backupDate";
	    
	/**
	 * Keyed by normalized MAC; reads also require the SSID to match.
	 */
	private static final String DB_HOME_NETWORK_PASS_TABLE = "HomeNetworkPasswords";
	    private static final String DB_HOME_NETWORK_SSID = "SSID";
	    private static final String DB_HOME_NETWORK_HASH = "Hash";
	    private static final String DB_HOME_NETWORK_MAC = "Mac";
	    private static final String DB_HOME_NETWORK_PASS = "Pass";

	/**
	 * A set of paths; whether a row exists is the only information kept.
	 */
	private static final String DB_LOCAL_FILE_TABLE = "LocalFiles";
    	private static final String DB_LOCAL_FILES_PATH = "Path";

	/**
	 * VideoMeta uses the same key scheme and Expiry meaning as AudioMeta.
	 */
	private static final String DB_VIDEO_META_TABLE = "VideoMeta";
		private static final String DB_VIDEO_META_KEY = "Key";
		private static final String DB_VIDEO_META_PATH = "Path";
		private static final String DB_VIDEO_META_EXPIRY = "Expiry";
		private static final String DB_VIDEO_META_DURATION = "Duration";
		private static final String DB_VIDEO_META_BITRATE = "Bitrate";

	/**
	 * Keyed by normalized MAC only.
	 */
	private static final String DB_WIFI_PASS_TABLE = "WifiPasswords";
		private static final String DB_WIFI_PASS = "Pass";
		private static final String DB_WIFI_MAC = "Mac";
	
	/**
	 * Both purges call getWritableDatabase, so building the helper opens the database and runs
	 * onCreate or onUpgrade right away; if the database cannot be opened, the exception comes out
	 * of this constructor.
	 */
	public DBManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		deleteExpiredAudioMetadataTags();
		deleteExpiredVideoMetadataTags();
	}
	
	/**
	 * Normalizes a MAC address for use as a key: lowercases it with US locale rules and turns a
	 * leading "d2:" into "d0:", so "D2:4F:00:11:22:33" becomes "d0:4f:00:11:22:33". Every store
	 * and lookup of a MAC passes through here, which keeps both sides matching. A null mac throws
	 * NullPointerException.
	 */
	private static String fixMAC(String mac) {
		String m = mac.toLowerCase(Locale.US);
		if (m.startsWith("d2:")) {
			m = m.replaceFirst("d2:", "d0:");
		}
		return m;
	}
	
	/**
	 * Returns the WearableSDK singleton; used here only to reach the shared image cache for
	 * artwork.
	 */
	public WearableSDK getSDK() {
		return WearableSDK.getInstance();
	}
	
	/**
	 * Runs when no database file exists and creates all eight tables at the current version, so
	 * the columns onUpgrade adds must also be listed here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("WearableSDK", "DBManager::onCreate() - Creating a new v" + DB_VERSION + " database.");
		
		String sql = "";
		
		// The MAC is the primary key here and in the home network table, which is why the setters
		// delete by MAC before inserting.
		sql = "CREATE TABLE " + DB_WIFI_PASS_TABLE + 
				" (" + 
				DB_WIFI_MAC + " TEXT NOT NULL PRIMARY KEY, " +
				DB_WIFI_PASS + " TEXT" +
				")";
		db.execSQL(sql);
		sql = "CREATE TABLE " + DB_HOME_NETWORK_PASS_TABLE +
				" (" + 
				DB_HOME_NETWORK_MAC + " TEXT NOT NULL PRIMARY KEY, " +
				DB_HOME_NETWORK_SSID + " TEXT, " +
				DB_HOME_NETWORK_HASH + " TEXT, " +
				DB_HOME_NETWORK_PASS + " TEXT" +
				")";
		db.execSQL(sql);

		sql = "CREATE TABLE " + DB_VIDEO_META_TABLE + 
				" (" + 
				DB_VIDEO_META_KEY + " TEXT NOT NULL PRIMARY KEY, " + 
				DB_VIDEO_META_PATH + " TEXT, " +
				DB_VIDEO_META_EXPIRY + " INTEGER, " + 
				DB_VIDEO_META_DURATION + " INTEGER, " + 
				DB_VIDEO_META_BITRATE + " INTEGER" +
				")";
		db.execSQL(sql);
		
		sql = "CREATE TABLE " + DB_AUDIO_META_TABLE + 
				" (" + 
				DB_AUDIO_META_KEY + " TEXT NOT NULL PRIMARY KEY, " + 
				DB_AUDIO_META_PATH + " TEXT, " +
				DB_AUDIO_META_EXPIRY + " INTEGER, " + 
				DB_AUDIO_META_TITLE + " TEXT, " + 
				DB_AUDIO_META_ARTIST + " TEXT, " +
				DB_AUDIO_META_ALBUM + " TEXT, " +
				DB_AUDIO_META_YEAR + " TEXT" +
				")";
		db.execSQL(sql);
		
		// Because the backup date is the primary key, two serial pairs cannot hold the same date.
		sql = "CREATE TABLE " + DB_CONTACTS_TABLE +
				" (" + 
				DB_CONTACTS_BACKUP_DATE + " INTEGER PRIMARY KEY, " + 
				DB_CONTACTS_SERIAL + " TEXT NOT NULL," +
				DB_CONTACTS_VOLUME_SERIAL + " TEXT NOT NULL" +
				")";
		db.execSQL(sql);
		
		sql = "CREATE TABLE " + DB_LOCAL_FILE_TABLE + 
				" (" +
				DB_LOCAL_FILES_PATH + " TEXT NOT NULL PRIMARY KEY" +
				")";
		db.execSQL(sql);
				
		// The NOT NULL path columns mean updateAutoBackupInfoFor needs non-null paths, or the
		// insert fails and no row is stored.
		sql = "CREATE TABLE " + DB_BACKUP_TABLE + 
				" (" + 
					DB_BACKUP_SERIAL + " TEXT NOT NULL, " +
					DB_BACKUP_VOLUME_SERIAL + " TEXT NOT NULL, " +
					DB_BACKUP_DEST_PATH + " TEXT NOT NULL, " +
					DB_BACKUP_ENABLED + " INTEGER, " +
					DB_BACKUP_PHOTOS + " INTEGER, " +
					DB_BACKUP_VIDEOS + " INTEGER, " +
					DB_BACKUP_DEST_PATH_VIDEOS + " TEXT NOT NULL, " +
					DB_BACKUP_DEST_PATH_PHOTOS + " TEXT NOT NULL" +
				")";
		
		db.execSQL(sql);

				
		// With no key or uniqueness constraint, repeated addAutoBackupItemFor calls with the same
		// values add duplicate rows.
		sql = "CREATE TABLE " + DB_BACKUP_DATA_TABLE +
				" (" +
					DB_BACKUP_DATA_DATE + " INTEGER, " +
					DB_BACKUP_DATA_TARGET + " TEXT NOT NULL, " +
					DB_BACKUP_DATA_URL + " TEXT NOT NULL, " +
					DB_BACKUP_DATA_SERIAL + " TEXT NOT NULL, " +
					DB_BACKUP_DATA_VOLUME_SERIAL + " TEXT NOT NULL, " +
					DB_BACKUP_DATA_SIZE + " INTEGER, " +
					DB_BACKUP_DATA_DEST_PATH + " TEXT NOT NULL" +
				")";
		db.execSQL(sql);
		Log.d("WearableSDK", "DBManager::onCreate() - Database created - v" + DB_VERSION);
	}

	/**
	 * Applies the steps in order, starting from the stored version. A version 1 database runs the
	 * first block, which sets updateVersion to 2 so the second block also runs, ending at version
	 * 3. A version 2 database runs only the second block.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("WearableSDK", "DBManager::onUpdate() - Performing database upgrade (v" + oldVersion + " -> v" + newVersion + ")");
		int updateVersion = oldVersion;
		if (updateVersion == 1) {
			// Existing rows get 1 for both flags, so photo and video backup stays on after
			// upgrading.
			String sql = "ALTER TABLE " + DB_BACKUP_TABLE + " ADD COLUMN " + DB_BACKUP_PHOTOS + " INTEGER DEFAULT 1";
			db.execSQL(sql);
			sql = "ALTER TABLE " + DB_BACKUP_TABLE + " ADD COLUMN " + DB_BACKUP_VIDEOS + " INTEGER DEFAULT 1";
			db.execSQL(sql);
			updateVersion = 2;
		}
		if (updateVersion == 2) {
			// SQLite only accepts adding a NOT NULL column with a non-null default, hence the
			// empty string default. Upgraded rows therefore hold an empty path, not null.
			String sql = "ALTER TABLE " + DB_BACKUP_TABLE + " ADD COLUMN " + DB_BACKUP_DEST_PATH_VIDEOS + " TEXT NOT NULL DEFAULT \"\"";
			db.execSQL(sql);
			sql = "ALTER TABLE " + DB_BACKUP_TABLE + " ADD COLUMN " + DB_BACKUP_DEST_PATH_PHOTOS + " TEXT NOT NULL DEFAULT \"\"";
			db.execSQL(sql);
		}
		Log.d("WearableSDK", "DBManager::onUpdate() - Database upgrade complete");
	}

	/**
	 * Empties all eight tables but keeps the schema, so the helper stays usable without recreating
	 * the database.
	 */
	public void clearDB() {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_WIFI_PASS_TABLE, null, null);
			db.delete(DB_HOME_NETWORK_PASS_TABLE, null, null);
			db.delete(DB_AUDIO_META_TABLE, null, null);
			db.delete(DB_VIDEO_META_TABLE, null, null);
			db.delete(DB_CONTACTS_TABLE, null, null);
			db.delete(DB_LOCAL_FILE_TABLE, null, null);
			db.delete(DB_BACKUP_TABLE, null, null);
			db.delete(DB_BACKUP_DATA_TABLE, null, null);
		}
	}
	
	/**
	 * Removes audio rows whose last save or read is at least fourteen days old. For now =
	 * 2,000,000,000,000 ms the cutoff is 2,000,000,000,000 − 1,209,600,000 = 1,998,790,400,000,
	 * and every row with Expiry at or below it is deleted.
	 */
	private void deleteExpiredAudioMetadataTags() {
		synchronized (this) {
			long now = System.currentTimeMillis();
			long twoWeeksInMs = DateUtils.DAY_IN_MILLIS * 14;
			long due = now - twoWeeksInMs;
			SQLiteDatabase db = getWritableDatabase();
			int deleted = db.delete(
					DB_AUDIO_META_TABLE,
					DB_AUDIO_META_EXPIRY + "<=?",
					new String[] {
							Long.toString(due),
					});
			Log.d("WearableSDK", "DBManager::deleteExpiredAudioMetadataTags() - Removed " + deleted + " tags");
		}
	}

	/**
	 * Same fourteen-day purge, applied to the video table.
	 */
	private void deleteExpiredVideoMetadataTags() {
		synchronized (this) {
			long now = System.currentTimeMillis();
			long twoWeeksInMs = DateUtils.DAY_IN_MILLIS * 14;
			long due = now - twoWeeksInMs;
			SQLiteDatabase db = getWritableDatabase();
			int deleted = db.delete(
					DB_VIDEO_META_TABLE,
					DB_VIDEO_META_EXPIRY + "<=?",
					new String[] {
							Long.toString(due),
					});
			Log.d("WearableSDK", "DBManager::deleteExpiredVideoMetadataTags() - Removed " + deleted + " tags");
		}
	}
	
	/**
	 * The row key is device name + path + "?q=" + last-modified millis; device "cam", path
	 * "/m/a.mp3" and modification time 1500 give "cam/m/a.mp3?q=1500". A changed modification time
	 * yields a new key, so old data then misses. Artwork goes to the image cache under the path
	 * part only, "/m/a.mp3?q=1500", without the device name.
	 */
	public void setAudioMetadataIntoCache(FileEntry entry, AudioMetadataTag tag, int width, int height) {
		String key = entry.getDeviceName();
		key += entry.getPath();
		key += "?q=" + entry.getLastModifiedDate().getTime();
		saveAudioMetadataTag(key, tag);
		Bitmap img = tag.getImage();
		if (img != null) {
			String imgKey = entry.getPath();
			imgKey += "?q=" + entry.getLastModifiedDate().getTime();
			getSDK().getImageCache().setImage(imgKey, img, entry);
		}
	}

	/**
	 * Video counterpart, using the same row key and image key scheme as the audio version.
	 */
	public void setVideoMetadataIntoCache(FileEntry entry, VideoMetadataTag tag, int width, int height) {
		String key = entry.getDeviceName();
		key += entry.getPath();
		key += "?q=" + entry.getLastModifiedDate().getTime();
		saveVideoMetadataTag(key, tag);
		Bitmap img = tag.getImage();
		if (img != null) {
			String imgKey = entry.getPath();
			imgKey += "?q=" + entry.getLastModifiedDate().getTime();
			getSDK().getImageCache().setImage(imgKey, img, entry);
		}
	}

	/**
	 * These public entry points take the path and modification time from the entry and delegate to
	 * the private overloads.
	 */
	public AudioMetadataTag getAudioMetadataFromCache(FileEntry entry, boolean skipImage) {
		return (getAudioMetadataFromCache(entry, entry.getPath(), entry.getLastModifiedDate().getTime(), skipImage));
	}
	public VideoMetadataTag getVideoMetadataFromCache(FileEntry entry, boolean skipImage) {
		return (getVideoMetadataFromCache(entry, entry.getPath(), entry.getLastModifiedDate().getTime(), skipImage));
	}

	/**
	 * Rebuilds the key that setAudioMetadataIntoCache wrote. Returns null on a miss; on a hit it
	 * attaches the cached image unless skipImage is true. The lookup itself refreshes the row's
	 * Expiry through getAudioMetadata.
	 */
	private AudioMetadataTag getAudioMetadataFromCache(FileEntry entry, String path, long lastModified, boolean skipImage) {
		String key = entry.getDeviceName();
		key += path;
		key += "?q=" + lastModified;
		AudioMetadataTag tag = getAudioMetadata(key);
		if (tag != null) {
			if (!skipImage) {
				String imgKey = path;
				imgKey += "?q=" + lastModified;
				tag.setImage(getSDK().getImageCache().getImage(imgKey, entry));
			}
		}
		return (tag);
	}

	/**
	 * Same lookup for video, with the same null-on-miss and skipImage rules.
	 */
	private VideoMetadataTag getVideoMetadataFromCache(FileEntry entry, String path, long lastModified, boolean skipImage) {
		String key = entry.getDeviceName();
		key += path;
		key += "?q=" + lastModified;
		VideoMetadataTag tag = getVideoMetadata(key);
		if (tag != null) {
			if (!skipImage) {
				String imgKey = path;
				imgKey += "?q=" + lastModified;
				tag.setImage(getSDK().getImageCache().getImage(imgKey, entry));
			}
		}
		return (tag);
	}

	/**
	 * Replaces any row with the same key and stamps Expiry with the current time, so a fresh entry
	 * survives purges for fourteen days.
	 */
	private void saveAudioMetadataTag(String key, AudioMetadataTag tag){
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_AUDIO_META_TABLE, DB_AUDIO_META_KEY + "=?", new String[] { key });
			ContentValues values = new ContentValues();
			values.put(DB_AUDIO_META_KEY, key);
			values.put(DB_AUDIO_META_PATH, tag.getFilePath());
			values.put(DB_AUDIO_META_EXPIRY, System.currentTimeMillis());
			values.put(DB_AUDIO_META_TITLE, tag.getTitle());
			values.put(DB_AUDIO_META_ARTIST, tag.getArtist());
			values.put(DB_AUDIO_META_ALBUM, tag.getAlbum());
			values.put(DB_AUDIO_META_YEAR, tag.getYear());
			db.insert(DB_AUDIO_META_TABLE, null, values);
		}
	}

	/**
	 * Same replace-and-stamp pattern for video duration and bitrate.
	 */
	private void saveVideoMetadataTag(String key, VideoMetadataTag tag){
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_VIDEO_META_TABLE, DB_VIDEO_META_KEY + "=?", new String[] { key });
			ContentValues values = new ContentValues();
			values.put(DB_VIDEO_META_KEY, key);
			values.put(DB_VIDEO_META_PATH, tag.getFilePath());
			values.put(DB_VIDEO_META_EXPIRY, System.currentTimeMillis());
			values.put(DB_VIDEO_META_DURATION, tag.getDuration());
			values.put(DB_VIDEO_META_BITRATE, tag.getBitrate());
			db.insert(DB_VIDEO_META_TABLE, null, values);
		}
	}

	/**
	 * Reads the row for the key. On a hit it also rewrites Expiry to now, so entries in active use
	 * are not purged. The update stays inside this lock because updateAudioMetadata does not lock
	 * itself.
	 */
	public AudioMetadataTag getAudioMetadata(String key) {
		AudioMetadataTag tag = null;
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_AUDIO_META_TABLE + " WHERE " + DB_AUDIO_META_KEY + "=?", new String[] { key });
			if (cur != null) {
				if (cur.moveToNext()) {
					String path = cur.getString(cur.getColumnIndex(DB_AUDIO_META_PATH));
					String title = cur.getString(cur.getColumnIndex(DB_AUDIO_META_TITLE));
					String artist = cur.getString(cur.getColumnIndex(DB_AUDIO_META_ARTIST));
					String album = cur.getString(cur.getColumnIndex(DB_AUDIO_META_ALBUM));
					String year = cur.getString(cur.getColumnIndex(DB_AUDIO_META_YEAR));
					tag = new AudioMetadataTag(path, title, artist, album, year);
				}
				cur.close();
			}
			if (tag != null) {
				updateAudioMetadata(key);
			}
		}
		return (tag);
	}

	/**
	 * Video counterpart of getAudioMetadata, including the Expiry refresh on a hit.
	 */
	public VideoMetadataTag getVideoMetadata(String key) {
		VideoMetadataTag tag = null;
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_VIDEO_META_TABLE + " WHERE " + DB_VIDEO_META_KEY + "=?", new String[] { key });
			if (cur != null) {
				if (cur.moveToNext()) {
					String path = cur.getString(cur.getColumnIndex(DB_VIDEO_META_PATH));
					long duration = cur.getLong(cur.getColumnIndex(DB_VIDEO_META_DURATION));
					long bitrate = cur.getLong(cur.getColumnIndex(DB_VIDEO_META_BITRATE));
					// The constructor takes bitrate before duration, the reverse of the order the
					// columns are read above.
					tag = new VideoMetadataTag(path, bitrate, duration);
				}
				cur.close();
			}
			if (tag != null) {
				updateVideoMetadata(key);
			}
		}
		return (tag);
	}
	
	/**
	 * Sets Expiry to the current time for the key; callers must already hold the lock on this
	 * instance. The value is bound as a string, and SQLite's INTEGER column affinity stores it as
	 * an integer, so the <= comparison in the purge stays numeric.
	 */
	private void updateAudioMetadata(String key) {
		long expiry = System.currentTimeMillis();
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("UPDATE " + DB_AUDIO_META_TABLE + " SET " + DB_AUDIO_META_EXPIRY + "=? WHERE " + DB_AUDIO_META_KEY + "=?", new Object[] { Long.toString(expiry), key });
	}

	/**
	 * Video counterpart; the same locking requirement applies.
	 */
	private void updateVideoMetadata(String key) {
		long expiry = System.currentTimeMillis();
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("UPDATE " + DB_VIDEO_META_TABLE + " SET " + DB_VIDEO_META_EXPIRY + "=? WHERE " + DB_VIDEO_META_KEY + "=?", new Object[] { Long.toString(expiry), key });
	}
	
	/**
	 * Both the normalized MAC and the SSID must match; returns null when either differs or nothing
	 * is stored.
	 */
	public String getHomeNetworkPassword(String ssid, String mac) {
		synchronized (this) {
			String pass = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_HOME_NETWORK_PASS_TABLE + " WHERE " + DB_HOME_NETWORK_MAC + "=? AND " + DB_HOME_NETWORK_SSID + "=?", new String[] { fixMAC(mac), ssid });
			if (cur != null) {
				if (cur.moveToFirst()) {
					pass = cur.getString(cur.getColumnIndex(DB_HOME_NETWORK_PASS));
				}
				cur.close();
			}
			return pass;
		}
	}
	
	/**
	 * Reads the hash from the same row getHomeNetworkPassword uses, with the same matching rules.
	 */
	public String getHomeNetworkHash(String ssid, String mac) {
		synchronized (this) {
			String hash = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_HOME_NETWORK_PASS_TABLE + " WHERE " + DB_HOME_NETWORK_MAC + "=? AND " + DB_HOME_NETWORK_SSID + "=?", new String[] { fixMAC(mac), ssid });
			if (cur != null) {
				if (cur.moveToFirst()) {
					hash = cur.getString(cur.getColumnIndex(DB_HOME_NETWORK_HASH));
				}
				cur.close();
			}
			return hash;
		}
	}
	
	/**
	 * Looks up by normalized MAC only; returns null when no entry exists.
	 */
	public String getWifiPassword(String mac) {
		synchronized (this) {
			String pass = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_WIFI_PASS_TABLE + " WHERE " + DB_WIFI_MAC + "=?", new String[] { fixMAC(mac) });
			if (cur != null) {
				if (cur.moveToFirst()) {
					pass = cur.getString(cur.getColumnIndex(DB_WIFI_PASS));
				}
				cur.close();
			}
			return pass;
		}
	}
	
	/**
	 * The existing entry is always deleted first, so a null password simply removes the stored
	 * one.
	 */
	public void setWifiPassword(String mac, String password) {
		synchronized (this) {
			mac = fixMAC(mac);
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_WIFI_PASS_TABLE, DB_WIFI_MAC + "=?", new String[] { mac });
			if (password != null) {
				ContentValues values = new ContentValues();
				values.put(DB_WIFI_MAC, mac);
				values.put(DB_WIFI_PASS, password);
				db.insert(DB_WIFI_PASS_TABLE, null, values);
			}
		}
	}

	/**
	 * The delete matches on MAC only, so storing a different SSID for the same MAC replaces the
	 * earlier entry. If password or hash is null, the old entry is removed and nothing new is
	 * inserted.
	 */
	public void setHomeNetworkPassword(String ssid, String mac, String hash, String password) {
		synchronized (this) {
			mac = fixMAC(mac);
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_HOME_NETWORK_PASS_TABLE, DB_HOME_NETWORK_MAC + "=?", new String[] { mac });
			if (password != null && hash != null) {
				ContentValues values = new ContentValues();
				values.put(DB_HOME_NETWORK_SSID, ssid);
				values.put(DB_HOME_NETWORK_MAC, mac);
				values.put(DB_HOME_NETWORK_HASH, hash);
				values.put(DB_HOME_NETWORK_PASS, password);
				db.insert(DB_HOME_NETWORK_PASS_TABLE, null, values);
			}
		}
	}

	/**
	 * Clears only the two password tables and leaves the other tables untouched.
	 */
	public void deleteAllPasswords() {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_WIFI_PASS_TABLE, null, null);
			db.delete(DB_HOME_NETWORK_PASS_TABLE, null, null);
		}
	}

	/**
	 * Returns null when no row matches the serial pair; otherwise the stored millis are turned
	 * back into a Date.
	 */
	public LastContactBackup getLastContactBackupFor(String serial, String cardSerial) {
		synchronized (this) {
			LastContactBackup lb = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_CONTACTS_TABLE + " WHERE " + DB_CONTACTS_SERIAL + "=? AND " + DB_CONTACTS_VOLUME_SERIAL + "=?", new String[] { serial, cardSerial });
			if (cur != null) {
				if (cur.moveToNext()) {
					long time = cur.getLong(cur.getColumnIndex(DB_CONTACTS_BACKUP_DATE));
					lb = new LastContactBackup(serial, cardSerial, new Date(time));
				}
				cur.close();
			}
			return (lb);
		}
	}

	/**
	 * Removes the old row for the serial pair, then inserts the new date. Since the date is the
	 * primary key, if the same date already belongs to another pair, SQLite rejects the row and
	 * insert returns -1 without storing it.
	 */
	public void setLastContactBackup(LastContactBackup contactBackup) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_CONTACTS_TABLE, DB_CONTACTS_SERIAL + "=? AND " + DB_CONTACTS_VOLUME_SERIAL + "=?", new String[] { contactBackup.getDeviceSerial(), contactBackup.getCardSerial() });
			ContentValues values = new ContentValues();
			values.put(DB_CONTACTS_SERIAL, contactBackup.getDeviceSerial());
			values.put(DB_CONTACTS_VOLUME_SERIAL, contactBackup.getCardSerial());
			values.put(DB_CONTACTS_BACKUP_DATE, contactBackup.getBackupDate().getTime());
			db.insert(DB_CONTACTS_TABLE, null, values);
		}
	}
	
	/**
	 * Counts the stored paths by fetching every row and reading the cursor count; an
	 * SQLiteException while opening or querying yields 0.
	 */
	public int getNumberOfLocalFiles() {
		synchronized (this) {
			int numFiles = 0;
			try {
				SQLiteDatabase db = getReadableDatabase();
				Cursor cur = db.rawQuery("SELECT * FROM " + DB_LOCAL_FILE_TABLE, new String[] { });
				if (cur != null) {
					numFiles = cur.getCount();
					cur.close();
				}
			} catch (SQLiteException ex) {
				// query failed; report no files
			}
			return (numFiles);
		}
	}

	/**
	 * Returns true when the path is already present in LocalFiles, and false when it is absent or
	 * the query gives no cursor.
	 */
	public boolean isNewLocalFile(String path) {
		boolean isNew = false;
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_LOCAL_FILE_TABLE + " WHERE " + DB_LOCAL_FILES_PATH + "=?", new String[] { path });
			if (cur != null) {
				if (cur.getCount() != 0) {
					isNew = true;
				} else {
					isNew = false;
				}
				cur.close();
			}
		}
		return (isNew);
	}
	
	/**
	 * Deleting first keeps the primary key from rejecting a repeat insert, so adding an existing
	 * path leaves exactly one row.
	 */
	public void addNewLocalFile(String path) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_LOCAL_FILE_TABLE, DB_LOCAL_FILES_PATH + "=?", new String[] { path });
			ContentValues values = new ContentValues();
			values.put(DB_LOCAL_FILES_PATH, path);
			db.insert(DB_LOCAL_FILE_TABLE, null, values);
		}
	}
	
	/**
	 * Removes every stored path; getNumberOfLocalFiles then returns 0.
	 */
	public void clearNewLocalFiles() {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_LOCAL_FILE_TABLE, null, null);
		}
	}

	/**
	 * Returns true when there is no settings row for the pair, or more than one. Otherwise it
	 * returns true only when the stored flag is exactly 1.
	 */
	public boolean autoBackupPhotosFor(String serial, String cardSerial) {
		boolean backupPhotos = true;
		
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_BACKUP_TABLE + " WHERE " + DB_BACKUP_SERIAL + "=? AND " + DB_BACKUP_VOLUME_SERIAL + "=?", new String[] { serial, cardSerial });
			if (cur != null) {
				// The count is checked before moving, so exactly one row is required; moveToNext
				// then positions on it.
				if (cur.getCount() == 1) {
					cur.moveToNext();
					int photos = cur.getInt(cur.getColumnIndex(DB_BACKUP_PHOTOS));
					backupPhotos = (photos == 1 ? true : false);
				}
				cur.close();
			}
		}
		
		return (backupPhotos);
	}
	
	/**
	 * Same defaults and rule as autoBackupPhotosFor, applied to the video flag.
	 */
	public boolean autoBackupVideosFor(String serial, String cardSerial) {
		boolean backupVideos = true;
		
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_BACKUP_TABLE + " WHERE " + DB_BACKUP_SERIAL + "=? AND " + DB_BACKUP_VOLUME_SERIAL + "=?", new String[] { serial, cardSerial });
			if (cur != null) {
				if (cur.getCount() == 1) {
					cur.moveToNext();
					int videos = cur.getInt(cur.getColumnIndex(DB_BACKUP_VIDEOS));
					backupVideos = (videos == 1 ? true : false);
				}
				cur.close();
			}
		}
		
		return (backupVideos);
	}
	
	/**
	 * Unlike the photo and video flags, this defaults to false, so backup stays off for pairs that
	 * were never configured.
	 */
	public boolean autoBackupEnabledFor(String serial, String cardSerial) {
		boolean isEnabled = false;
		
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_BACKUP_TABLE + " WHERE " + DB_BACKUP_SERIAL + "=? AND " + DB_BACKUP_VOLUME_SERIAL + "=?", new String[] { serial, cardSerial });
			if (cur != null) {
				if (cur.getCount() == 1) {
					cur.moveToNext();
					int enabled = cur.getInt(cur.getColumnIndex(DB_BACKUP_ENABLED));
					isEnabled = (enabled == 1 ? true : false);
				}
				cur.close();
			}
		}
		
		return (isEnabled);
	}
	
	/**
	 * Returns null unless exactly one settings row matches; exceptions are not caught here.
	 */
	public String autoBackupTargetFor(String serial, String cardSerial) {
		String destPath = null;
		
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_BACKUP_TABLE + " WHERE " + DB_BACKUP_SERIAL + "=? AND " + DB_BACKUP_VOLUME_SERIAL + "=?", new String[] { serial, cardSerial });
			if (cur != null) {
				if (cur.getCount() == 1) {
					cur.moveToNext();
					destPath = cur.getString(cur.getColumnIndex(DB_BACKUP_DEST_PATH));
				}
				cur.close();
			}
		}
		
		return (destPath);
	}

	/**
	 * Returns null when no single row matches, and an empty string when the query or column read
	 * throws. Rows from an upgraded database hold an empty string here until they are rewritten.
	 */
	public String autoBackupTargetVideosFor(String serial, String cardSerial) {
		String destPath = null;
		
		synchronized (this) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				Cursor cur = db.rawQuery("SELECT * FROM " + DB_BACKUP_TABLE + " WHERE " + DB_BACKUP_SERIAL + "=? AND " + DB_BACKUP_VOLUME_SERIAL + "=?", new String[] { serial, cardSerial });
				if (cur != null) {
					if (cur.getCount() == 1) {
						cur.moveToNext();
						destPath = cur.getString(cur.getColumnIndex(DB_BACKUP_DEST_PATH_VIDEOS));
					}
					cur.close();
				}
			} catch(Exception ex) { destPath = ""; }
		}
		
		return (destPath);
	}
	
	/**
	 * Same null and empty-string rules as autoBackupTargetVideosFor, applied to the photo
	 * destination.
	 */
	public String autoBackupTargetPhotosFor(String serial, String cardSerial) {
		String destPath = null;
		
		synchronized (this) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				Cursor cur = db.rawQuery("SELECT * FROM " + DB_BACKUP_TABLE + " WHERE " + DB_BACKUP_SERIAL + "=? AND " + DB_BACKUP_VOLUME_SERIAL + "=?", new String[] { serial, cardSerial });
				if (cur != null) {
					if (cur.getCount() == 1) {
						cur.moveToNext();
						destPath = cur.getString(cur.getColumnIndex(DB_BACKUP_DEST_PATH_PHOTOS));
					}
					cur.close();
				}
			} catch(Exception ex) { destPath = ""; }
		}
		
		return (destPath);
	}

	/**
	 * Replaces the whole settings row for the pair. Booleans are stored as 1 or 0 to match the ==
	 * 1 checks in the readers. All three paths must be non-null because of the NOT NULL columns.
	 * The delete's literal column names equal the constants used in the insert.
	 */
	public void updateAutoBackupInfoFor(String serial, String cardSerial, boolean isEnabled, String destPath, String receivingPathVideos, String receivingPathPhotos, boolean backupPhotos, boolean backupVideos) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_BACKUP_TABLE, "Serial=? AND VolumeSerial=?", new String[] { serial, cardSerial });
			ContentValues values = new ContentValues();
			values.put(DB_BACKUP_SERIAL, serial);
			values.put(DB_BACKUP_VOLUME_SERIAL, cardSerial);
			values.put(DB_BACKUP_ENABLED, (isEnabled ? 1 : 0));
			values.put(DB_BACKUP_PHOTOS, (backupPhotos ? 1 : 0));
			values.put(DB_BACKUP_VIDEOS, (backupVideos ? 1 : 0));
			values.put(DB_BACKUP_DEST_PATH, destPath);
			values.put(DB_BACKUP_DEST_PATH_VIDEOS, receivingPathVideos);
			values.put(DB_BACKUP_DEST_PATH_PHOTOS, receivingPathPhotos);
			db.insert(DB_BACKUP_TABLE, null, values);
		}
	}
	
	/**
	 * Collects every asset row that matches the serial, volume serial and destination path. A row
	 * whose fields fail to read is skipped and the loop goes on. Returns an empty list, not null,
	 * when nothing matches.
	 */
	public ArrayList<BackupItem> autoBackupItemsFor(String serial, String cardSerial, String destPath) {
		ArrayList<BackupItem> items = new ArrayList<BackupItem>();
		
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_BACKUP_DATA_TABLE + " WHERE " + DB_BACKUP_DATA_SERIAL + "=? AND " + DB_BACKUP_DATA_VOLUME_SERIAL + "=? AND " + DB_BACKUP_DATA_DEST_PATH + "=?", new String[] { serial, cardSerial, destPath });
			if (cur != null) {
				while (cur.moveToNext()) {
					try {
						BackupItem bui = new BackupItem();
						long assetBackupDate = cur.getLong(cur.getColumnIndex(DB_BACKUP_DATA_DATE));
						bui.setBackupDate(assetBackupDate);
						bui.setAssetTargetName(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_TARGET)));
						bui.setAssetURL(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_URL)));
						bui.setSerial(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_SERIAL)));
						bui.setVolumeSerial(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_VOLUME_SERIAL)));
						long assetSize = cur.getLong(cur.getColumnIndex(DB_BACKUP_DATA_SIZE));
						bui.setAssetSize(assetSize);
						bui.assetDestPath(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_DEST_PATH)));
						
						items.add(bui);
					} catch(Exception ex) { }
				}
				cur.close();
			}
		}
		
		return (items);
	}
	
	/**
	 * Needs exactly one matching row; with none or with duplicates it returns null. If reading a
	 * field throws, the partly filled item is still returned.
	 */
	public BackupItem autoBackupItemFor(String serial, String cardSerial, String destPath, String assetURL) {
		BackupItem bui = null;

		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM " + DB_BACKUP_DATA_TABLE + " WHERE " + DB_BACKUP_DATA_SERIAL + "=? AND " + DB_BACKUP_DATA_VOLUME_SERIAL + "=? AND " + DB_BACKUP_DATA_DEST_PATH + "=? AND " + DB_BACKUP_DATA_URL + "=?", new String[] { serial, cardSerial, destPath, assetURL });
			if (cur != null) {
				if (cur.getCount() == 1) {
					cur.moveToNext();
					try {
						bui = new BackupItem();
						long assetBackupDate = cur.getLong(cur.getColumnIndex(DB_BACKUP_DATA_DATE));
						bui.setBackupDate(assetBackupDate);
						bui.setAssetTargetName(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_TARGET)));
						bui.setAssetURL(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_URL)));
						bui.setSerial(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_SERIAL)));
						bui.setVolumeSerial(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_VOLUME_SERIAL)));
						long assetSize = cur.getLong(cur.getColumnIndex(DB_BACKUP_DATA_SIZE));
						bui.setAssetSize(assetSize);
						bui.assetDestPath(cur.getString(cur.getColumnIndex(DB_BACKUP_DATA_DEST_PATH)));
					} catch(Exception ex) { }
				}
				cur.close();
			}
		}
		
		return (bui);
	}
	
	/**
	 * Removes every row matching all four values, duplicates included.
	 */
	public void deleteAutoBackupItemFor(String serial, String cardSerial, String destPath, String assetURL) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_BACKUP_DATA_TABLE, DB_BACKUP_DATA_SERIAL + "=? AND " + DB_BACKUP_DATA_VOLUME_SERIAL + "=? AND " + DB_BACKUP_DATA_DEST_PATH + "=? AND " + DB_BACKUP_DATA_URL + "=?", new String[] { serial, cardSerial, destPath, assetURL });
		}
	}
	
	/**
	 * Inserts without deleting first, so two calls for the same asset leave two rows, and
	 * autoBackupItemFor then returns null for that asset. The date is stored as epoch millis, and
	 * a null assetDate throws NullPointerException.
	 */
	public void addAutoBackupItemFor(String serial, String cardSerial, String destPath, String assetURL, String assetName, Date assetDate, long assetSize) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(DB_BACKUP_DATA_DATE, assetDate.getTime());
			values.put(DB_BACKUP_DATA_TARGET, assetName);
			values.put(DB_BACKUP_DATA_URL, assetURL);
			values.put(DB_BACKUP_DATA_SERIAL, serial);
			values.put(DB_BACKUP_DATA_VOLUME_SERIAL, cardSerial);
			values.put(DB_BACKUP_DATA_SIZE, assetSize);
			values.put(DB_BACKUP_DATA_DEST_PATH, destPath);
			
			db.insert(DB_BACKUP_DATA_TABLE, null, values);
		}
	}

}
