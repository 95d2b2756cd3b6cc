/*
 * Keeps the client's local SQLite store. On first open it builds the schema, and it migrates older
 * databases step by step up to version 22. It offers reads, inserts and deletes over settings,
 * playback positions, saved device and card records, Wi-Fi and side-link passwords, media metadata
 * caches, upload records and contact backup markers. Each public accessor opens the database
 * through the helper, runs its statements, closes it, and returns a plain value, or null, -1, 0 or
 * false when no row matches. Media metadata reads reset the row's Expiry to now, and the expiry
 * sweeps remove rows not read within 14 days.
 */
package com.AlraRel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorberia.sdk.contacts.LastContactBackup;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.LastSDCard;
import com.lorberia.sdk.data.VideoMetadataTag;

import java.util.Date;

/**
 * As a SQLiteOpenHelper, the framework calls onCreate for a missing database and onUpgrade when
 * the stored version is lower than the one given to the constructor. Both run inside a
 * transaction, before the first getReadableDatabase or getWritableDatabase returns.
 */
public class ClientDataManager extends SQLiteOpenHelper {

	/**
	 * A copy of the constructor's version; only the onCreate log lines read it.
	 */
	private int _version;
	
	public ClientDataManager(Context context, String name, int version) {
		// No CursorFactory is passed, so rawQuery returns the default cursors.
		super(context, name, null, version);
		_version = version;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.d("WearableSDK", "ClientDataStore::onCreate() - Creating a new v" + _version + " database.");
				
		// These three tables equal what a v4 database holds after upgradeDBToV2 and upgradeDBToV4.
		// That is why onCreate skips those steps: upgradeDBToV4 would try to create WifiPasswords
		// a second time, and execSQL would throw.
		db.execSQL("CREATE TABLE Settings (SettingName TEXT NOT NULL PRIMARY KEY, SettingValue TEXT)");
		db.execSQL("CREATE TABLE AudioStates (Path TEXT NOT NULL PRIMARY KEY, Position INTEGER)");
		db.execSQL("CREATE TABLE WifiPasswords (Mac TEXT NOT NULL PRIMARY KEY, Pass TEXT)");
				
		// The defaults already contain the rows that upgradeDBToV3 and upgradeDBToV4 add
		// (directLinkWarning, enableWifiMessage, showPickerPopup, disableWifiMessage). So the
		// chain below starts at V5 and no SettingName key is inserted twice.
		setupSettingDefaults(db);
		
		// Add all outstanding upgrades
		upgradeDBToV5(db);
		// Steps run in ascending order because later ones rely on earlier ones; for example,
		// upgradeDBToV18 alters the SideLinkPasswords table that upgradeDBToV14 creates. A new
		// version's step has to be added both here and in onUpgrade.
		upgradeDBToV6(db);
		upgradeDBToV7(db);
		upgradeDBToV8(db);
		upgradeDBToV9(db);
		upgradeDBToV10(db);
		upgradeDBToV11(db);
		upgradeDBToV12(db);
		upgradeDBToV13(db);
		upgradeDBToV14(db);
		upgradeDBToV15(db);
		upgradeDBToV16(db);
		upgradeDBToV17(db);
		upgradeDBToV18(db);
		upgradeDBToV19(db);
		upgradeDBToV20(db);
		upgradeDBToV21(db);
		upgradeDBToV22(db);

		Log.d("WearableSDK", "ClientDataStore::onCreate() - Database created - v" + _version);
	}
	
	/**
	 * Seeds the Settings rows a fresh database starts with. Values are text flags such as yes/no
	 * or name/ascending, which getSetting returns as strings.
	 */
	private void setupSettingDefaults(SQLiteDatabase db) {

		ContentValues cv1 = new ContentValues();
		cv1.put("SettingName", "sorting");
		cv1.put("SettingValue", "name");
		db.insert("Settings", null, cv1);
		
		ContentValues cv2 = new ContentValues();
		cv2.put("SettingName", "sortingDirection");
		cv2.put("SettingValue", "ascending");
		db.insert("Settings", null, cv2);
		
		ContentValues cv3 = new ContentValues();
		cv3.put("SettingName", "foldersFirst");
		cv3.put("SettingValue", "yes");
		db.insert("Settings", null, cv3);
		
		ContentValues cv4 = new ContentValues();
		cv4.put("SettingName", "hideExtensions");
		cv4.put("SettingValue", "no");
		db.insert("Settings", null, cv4);		
		
		ContentValues cv8 = new ContentValues();
		cv8.put("SettingName", "directLinkWarning");
		cv8.put("SettingValue", "yes");
		db.insert("Settings", null, cv8);
		
		ContentValues cv10 = new ContentValues();
		cv10.put("SettingName", "enableWifiMessage");
		cv10.put("SettingValue", "yes");
		db.insert("Settings", null, cv10);
		
		ContentValues cv12 = new ContentValues();
		cv12.put("SettingName", "disableWifiMessage");
		cv12.put("SettingValue", "yes");
		db.insert("Settings", null, cv12);
		
		ContentValues cv16 = new ContentValues();
		cv16.put("SettingName", "showPickerPopup");
		cv16.put("SettingValue", "yes");
		db.insert("Settings", null, cv16);				
	}

	/**
	 * Each step is guarded by oldVersion < n, so a v9 database runs V10 through V22 in order and a
	 * v1 database runs all 21 steps. The steps are not capped by newVersion.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("WearableSDK", "ClientDataStore::onUpdate() - Performing database upgrade (v" + oldVersion + " -> v" + newVersion + ")");

		if (oldVersion < 2) upgradeDBToV2(db);
		if (oldVersion < 3) upgradeDBToV3(db);
		if (oldVersion < 4) upgradeDBToV4(db);
		if (oldVersion < 5) upgradeDBToV5(db);
		if (oldVersion < 6) upgradeDBToV6(db);
		if (oldVersion < 7) upgradeDBToV7(db);
		if (oldVersion < 8) upgradeDBToV8(db);		
		if (oldVersion < 9) upgradeDBToV9(db);
		if (oldVersion < 10) upgradeDBToV10(db);
		if (oldVersion < 11) upgradeDBToV11(db);
		if (oldVersion < 12) upgradeDBToV12(db);
		if (oldVersion < 13) upgradeDBToV13(db);
		if (oldVersion < 14) upgradeDBToV14(db);
		if (oldVersion < 15) upgradeDBToV15(db);
		if (oldVersion < 16) upgradeDBToV16(db);
		if (oldVersion < 17) upgradeDBToV17(db);
		if (oldVersion < 18) upgradeDBToV18(db);
		if (oldVersion < 19) upgradeDBToV19(db);
		if (oldVersion < 20) upgradeDBToV20(db);
		if (oldVersion < 21) upgradeDBToV21(db);
		if (oldVersion < 22) upgradeDBToV22(db);
		
		Log.d("WearableSDK", "ClientDataStore::onUpdate() - Database upgrade complete");
	}
	
	/**
	 * backupDate is an INTEGER PRIMARY KEY, which makes it SQLite's rowid alias, so two rows
	 * cannot share a date. getLastContactBackupFromCursor turns it into a java.util.Date as
	 * milliseconds.
	 */
	private void upgradeDBToV22(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Contacts (backupDate INTEGER PRIMARY KEY, Serial TEXT NOT NULL," +
		           "VolumeSerial TEXT NOT NULL)"); 
	}

	
	/**
	 * Rows are keyed by FileKey alone, while the size and last-modified lookups match FileKey and
	 * TargetKey together. One file therefore holds at most one row, whichever target it names.
	 */
	private void upgradeDBToV21(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE FileUplods (FileKey TEXT NOT NULL PRIMARY KEY, TargetKey TEXT NOT NULL," +
		                                   "LastModified INTEGER, Size INTEGER)"); 
	}
	
	/**
	 * VideoMeta's Expiry works like AudioMeta's: it holds the last read time in milliseconds, and
	 * deleteExpiredVideoMetadataTags sweeps it.
	 */
	private void upgradeDBToV20(SQLiteDatabase db) {

		ContentValues cv1 = new ContentValues();
		cv1.put("SettingName", "debugVerifyUploads");
		cv1.put("SettingValue", "no");
		db.insert("Settings", null, cv1);

		ContentValues cv2 = new ContentValues();
		cv2.put("SettingName", "debugExtraBtsLogging");
		cv2.put("SettingValue", "no");
		db.insert("Settings", null, cv2);
		
		ContentValues cv3 = new ContentValues();
		cv3.put("SettingName", "whatsNew");
		cv3.put("SettingValue", "0");
		db.insert("Settings", null, cv3);		
		
		db.execSQL("CREATE TABLE VideoMeta (Key TEXT NOT NULL PRIMARY KEY, " 
		           + "Path TEXT, Expiry INTEGER, Duration INTEGER, Bitrate INTEGER)");
	}
	
	private void upgradeDBToV19(SQLiteDatabase db){
		db.execSQL("CREATE TABLE LastSDCard (Mac TEXT NOT NULL PRIMARY KEY, Serial TEXT, Size TEXT)");
	}
	
	private void upgradeDBToV18(SQLiteDatabase db){
		// SQLite reads the double-quoted NO as a string literal because no column has that name.
		// Existing rows, and new rows inserted without Temp, therefore hold NO, and only rows
		// stored with exactly YES count as temporary.
		db.execSQL("ALTER TABLE SideLinkPasswords ADD COLUMN Temp TEXT DEFAULT \"NO\"");			
	}	
	
	private void upgradeDBToV17(SQLiteDatabase db){
		ContentValues cv8 = new ContentValues();
		cv8.put("SettingName", "app_showWifiDialog");
		cv8.put("SettingValue", "yes");
		db.insert("Settings", null, cv8);
	}	
	
	private void upgradeDBToV16(SQLiteDatabase db){
		ContentValues cv9 = new ContentValues();
		cv9.put("SettingName", "wifiSettingsMessage");
		cv9.put("SettingValue", "yes");
		db.insert("Settings", null, cv9);
	}	
	
	private void upgradeDBToV15(SQLiteDatabase db){
		ContentValues cv8 = new ContentValues();
		cv8.put("SettingName", "analytics");
		cv8.put("SettingValue", "no");
		db.insert("Settings", null, cv8);	
		
		ContentValues cv9 = new ContentValues();
		cv9.put("SettingName", "analyticsMessage");
		cv9.put("SettingValue", "no");
		db.insert("Settings", null, cv9);
	}
	
	private void upgradeDBToV14(SQLiteDatabase db){		
		// Mac is the only key, though the getters also match SSID and User. A second account for
		// the same Mac can only be inserted once the first row is gone.
		db.execSQL("CREATE TABLE SideLinkPasswords (Mac TEXT NOT NULL PRIMARY KEY, SSID TEXT, User TEXT, Hash TEXT, Pass TEXT)");
	}

	private void upgradeDBToV13(SQLiteDatabase db) {
		ContentValues cv2 = new ContentValues();
		cv2.put("SettingName", "debugMode");
		cv2.put("SettingValue", "no");
		db.insert("Settings", null, cv2);		
		
		ContentValues cv3 = new ContentValues();
		cv3.put("SettingName", "debugShowAllDevices");
		cv3.put("SettingValue", "no");
		db.insert("Settings", null, cv3);		
		
		ContentValues cv4 = new ContentValues();
		cv4.put("SettingName", "debugLogging");
		cv4.put("SettingValue", "no");
		db.insert("Settings", null, cv4);
		
		ContentValues cv5 = new ContentValues();
		cv5.put("SettingName", "debugExtraLogging");
		cv5.put("SettingValue", "no");
		db.insert("Settings", null, cv5);
	}

	private void upgradeDBToV12(SQLiteDatabase db) {	
		ContentValues cv6 = new ContentValues();
		cv6.put("SettingName", "voteCounter");
		cv6.put("SettingValue", "0");
		db.insert("Settings", null, cv6);
		
		ContentValues cv7 = new ContentValues();
		cv7.put("SettingName", "app_showVoteDialog");
		cv7.put("SettingValue", "no");
		db.insert("Settings", null, cv7);		
	}
	
	/**
	 * Makes no change, so a v10 database reaches v11 without work.
	 */
	private void upgradeDBToV11(SQLiteDatabase db) {
	}	

	private void upgradeDBToV10(SQLiteDatabase db) {
		// AppState holds byte blobs by name for getAppState, insertAppState and deleteAppState.
		db.execSQL("CREATE TABLE AppState (AppStateName TEXT NOT NULL PRIMARY KEY, AppStateValue BLOB)");

		ContentValues cv1 = new ContentValues();
		cv1.put("SettingName", "app_wasPlayingAudio");
		cv1.put("SettingValue", "no");
		db.insert("Settings", null, cv1);

		ContentValues cv2 = new ContentValues();
		cv2.put("SettingName", "app_wasInBackground");
		cv2.put("SettingValue", "no");
		db.insert("Settings", null, cv2);

		ContentValues cv3 = new ContentValues();
		cv3.put("SettingName", "app_showPrompter");
		cv3.put("SettingValue", "no");
		db.insert("Settings", null, cv3);

		ContentValues cv4 = new ContentValues();
		cv4.put("SettingName", "app_isUpdatingFirmware");
		cv4.put("SettingValue", "no");
		db.insert("Settings", null, cv4);

		ContentValues cv5 = new ContentValues();
		cv5.put("SettingName", "app_checkedFirmware");
		cv5.put("SettingValue", "no");
		db.insert("Settings", null, cv5);

		ContentValues cv6 = new ContentValues();
		cv6.put("SettingName", "app_disableFlag");
		cv6.put("SettingValue", "no");
		db.insert("Settings", null, cv6);

		ContentValues cv7 = new ContentValues();
		cv7.put("SettingName", "app_intentUri");
		cv7.put("SettingValue", "");
		db.insert("Settings", null, cv7);

		ContentValues cv8 = new ContentValues();
		cv8.put("SettingName", "app_audioIndex");
		cv8.put("SettingValue", "0");
		db.insert("Settings", null, cv8);

		ContentValues cv9 = new ContentValues();
		cv9.put("SettingName", "app_imageIndex");
		cv9.put("SettingValue", "0");
		db.insert("Settings", null, cv9);
	}	
	
	private void upgradeDBToV9(SQLiteDatabase db) {
		ContentValues cv6 = new ContentValues();
		cv6.put("SettingName", "promptCounter");
		cv6.put("SettingValue", "0");
		db.insert("Settings", null, cv6);
	}
	
	private void upgradeDBToV8(SQLiteDatabase db) {		
		db.execSQL("CREATE TABLE LastDevice (MAC TEXT NOT NULL PRIMARY KEY, Name TEXT, Type INTEGER)");
	}
	
	private void upgradeDBToV7(SQLiteDatabase db) {
		ContentValues cv5 = new ContentValues();
		cv5.put("SettingName", "localDownloadsFolder");
		// The path is taken from ClientSettingsManager when this step runs, so the stored value
		// does not follow later changes to that default.
		cv5.put("SettingValue", ClientSettingsManager.getDownloadsDefaultPath());
		db.insert("Settings", null, cv5);
	}
	
	private void upgradeDBToV6(SQLiteDatabase db) {
		ContentValues cv5 = new ContentValues();
		cv5.put("SettingName", "viewGrid");
		cv5.put("SettingValue", "no");
		db.insert("Settings", null, cv5);
	}
	
	private void upgradeDBToV5(SQLiteDatabase db) {
		// Expiry is not a fixed deadline: getAudioMetadata sets it to the current time on each
		// hit, and deleteExpiredAudioMetadataTags drops rows whose value is 14 or more days old.
		db.execSQL("CREATE TABLE AudioMeta (Key TEXT NOT NULL PRIMARY KEY, "
				+ "Path TEXT, Expiry INTEGER, Title TEXT, Artist TEXT, Album TEXT, Year TEXT, TextColor INTEGER)");
	}
	
	private void upgradeDBToV4(SQLiteDatabase db) {
		// Only onUpgrade reaches this step, for databases below v4; a fresh database gets
		// WifiPasswords from onCreate.
		db.execSQL("CREATE TABLE WifiPasswords (Mac TEXT NOT NULL PRIMARY KEY, Pass TEXT)");		
		
		ContentValues cv10 = new ContentValues();
		cv10.put("SettingName", "disableWifiMessage");
		cv10.put("SettingValue", "yes");
		db.insert("Settings", null, cv10);
	}
	
	private void upgradeDBToV3(SQLiteDatabase db) {			
		ContentValues cv8 = new ContentValues();
		cv8.put("SettingName", "directLinkWarning");
		cv8.put("SettingValue", "yes");
		db.insert("Settings", null, cv8);
		
		ContentValues cv10 = new ContentValues();
		cv10.put("SettingName", "enableWifiMessage");
		cv10.put("SettingValue", "yes");
		db.insert("Settings", null, cv10);
		
		ContentValues cv16 = new ContentValues();
		cv16.put("SettingName", "showPickerPopup");
		cv16.put("SettingValue", "yes");
		db.insert("Settings", null, cv16);
	}

	private void upgradeDBToV2(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE AudioStates (Path TEXT NOT NULL PRIMARY KEY, Position INTEGER)");
	}	

	/**
	 * Removes every Contacts row for the serial pair; when none match, delete affects zero rows
	 * and nothing fails.
	 */
	public void deleteLastContactBackupFor(String serial, String volumeSerial) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("Contacts", "Serial=? AND VolumeSerial=?", new String[] { serial, volumeSerial }); 
		db.close();
	}

	public void deleteLastDeviceWithName(String name) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("LastDevice", "Name=?", new String[] { name }); 
		db.close();
	}
	
	public void deleteLastDeviceWithMAC(String MAC) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("LastDevice", "MAC=?", new String[] { MAC } ); 
		db.close();
	}
	
	public void deleteAllLastDevices() {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("LastDevice", null, null);
		db.close();
	}
	
	public void deleteLastSDCardWithMAC(String MAC){
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("LastSDCard", "Mac=?", new String[] {MAC});
		db.close();
	}
	
	public void deleteAudioMetadataTag(String key) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("AudioMeta", "Key=?", new String[] { key });
		db.close();
	}	
	
	public void deleteVideoMetadataTag(String key) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("VideoMeta", "Key=?", new String[] { key });
		db.close();
	}
	public void deleteFileUploadDataWithKey(String key) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("FileUplods", "FileKey=?", new String[] { key });
		db.close();		
	}
	
	public void deleteFileUploadDataWithTargetKey(String key) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("FileUplods", "TargetKey=?", new String[] { key });
		db.close();
	}
	
	public void deleteExpiredAudioMetadataTags() {
		long n = System.currentTimeMillis();
		// 86400000 ms per day times 14 gives 1,209,600,000, still inside int range, which is then
		// taken from the long clock. A tag last read at time T is removed by the first sweep that
		// runs at T plus 14 days or later.
		n -= 86400000 * 14; // 14 days ago
		
		SQLiteDatabase db = this.getWritableDatabase();	
		// The cutoff is bound as a string, but since Expiry has INTEGER affinity, SQLite compares
		// the two numerically. The log reports the number of rows deleted.
		int ret = db.delete("AudioMeta", "Expiry<=?", new String[] { Long.toString(n) });
		db.close();
		Log.d("WearableSDK", "ClientDataManager::deleteExpiredAudioMetadataTags() - Removed " + ret + " tags");		
	}	
	
	public void deleteExpiredVideoMetadataTags() {
		long n = System.currentTimeMillis();
		// Same 14-day cutoff and numeric comparison as the audio sweep.
		n -= 86400000 * 14; // 14 days ago
		
		SQLiteDatabase db = this.getWritableDatabase();	
		int ret = db.delete("VideoMeta", "Expiry<=?", new String[] { Long.toString(n) });
		db.close();
		Log.d("WearableSDK", "ClientDataManager::deleteExpiredVideoMetadataTags() - Removed " + ret + " tags");
	}
    
	/**
	 * cv must carry LastSDCard's column names. If Mac already exists, insert fails and returns -1,
	 * which is dropped here, so the old record stays unless deleteLastSDCardWithMAC ran first. The
	 * other insert methods behave the same way on their primary keys.
	 */
	public void insertLastSDCard(ContentValues cv){
		SQLiteDatabase db = this.getWritableDatabase();	
		db.insert("LastSDCard", null, cv);
		db.close();
	}
	
	public void insertLastContactBackup(ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.insert("Contacts", null, cv);
		db.close();
	}
	
	public void insertLastDevice(ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.insert("LastDevice", null, cv);
		db.close();
	}
	
	public void insertAudioMetadata(ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.insert("AudioMeta", null, cv);
		db.close();		
	}
	
	public void insertVideoMetadata(ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.insert("VideoMeta", null, cv);
		db.close();		
	}
	
	public void insertFileUploadData(ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.insert("FileUplods", null, cv);
		db.close();		
	}
	
	/**
	 * Returns the first matching row, or null. With no ORDER BY, when several backups share the
	 * serial pair SQLite decides which one comes first.
	 */
	public LastContactBackup getLastContactBackupFor(String serial, String volumeSerial) {
		LastContactBackup backup = null;		
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM Contacts WHERE Serial=? AND VolumeSerial=?", new String[] { serial, volumeSerial });
		
		if (cur != null) {
			if (cur.moveToNext()) {
				backup = getLastContactBackupFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();
		return backup;
	}
	
	public LastSDCard getLastSDCard(String mac){
		LastSDCard sdCard = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM LastSDCard WHERE Mac=?", new String[] {mac});
		
		if(cur != null) {
			if(cur.moveToNext()){
				sdCard = getLastSDCardFromCursor(cur);
			}
			
			cur.close();
		}
		db.close();
		return sdCard;		
	}
	
	public LastDevice getLastDevice() {
		LastDevice lastDevice = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		// No filter and no ordering: only the first row is kept, so the result is well defined
		// only while the table holds at most one row.
		Cursor cur = db.rawQuery("SELECT * FROM LastDevice", null);
		
		if (cur != null) {
			if (cur.moveToNext()) {
				lastDevice = getLastDeviceFromCursor(cur);
			}
			
			cur.close();
		}		
		
		db.close();
		return lastDevice;
	}
	
	public AudioMetadataTag getAudioMetadata(String key) {
		AudioMetadataTag tag = null;		
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM AudioMeta WHERE Key=?", new String[] { key });
		
		if (cur != null) {
			if (cur.moveToNext()) {
				tag = getAudioMetadataTagFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();
		// The read database is closed before updateAudioMetadata opens it for writing. The refresh
		// runs only on a hit, so looking up a missing key writes nothing.
		if (tag != null) { updateAudioMetadata(key); }
		return tag;
	}
	
	public VideoMetadataTag getVideoMetadata(String key) {
		VideoMetadataTag tag = null;		
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM VideoMeta WHERE Key=?", new String[] { key });
		
		if (cur != null) {
			if (cur.moveToNext()) {
				tag = getVideoMetadataTagFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();
		// Same read, close, then refresh order as getAudioMetadata.
		if (tag != null) { updateVideoMetadata(key); }
		return tag;
	}
	
	/**
	 * Returns -1 when no record exists for this file and target pair; any value read from the row,
	 * including 0, is a stored size.
	 */
	public long getFileUploadSize(String localFile, String clientId){
		long size = -1;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM FileUplods WHERE FileKey=? AND TargetKey=?", new String[] {localFile, clientId});
		if (cur != null) {
			if (cur.moveToNext()) {
				size = getFileUploadSizeFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();		
		return size;		
	}
	
	/**
	 * Returns -1 when no record exists for this pair, like getFileUploadSize; both run their own
	 * query even when a caller needs both values.
	 */
	public long getFileUploadLastModified(String localFile, String clientId){
		long lastModified = -1;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM FileUplods WHERE FileKey=? AND TargetKey=?", new String[] {localFile, clientId});
		if (cur != null) {
			if (cur.moveToNext()) {
				lastModified = getFileUploadLastModifiedFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();		
		return lastModified;
	}
	
	private void updateAudioMetadata(String key) {
		long n = System.currentTimeMillis();
		
		SQLiteDatabase db = this.getWritableDatabase();
		// Sets Expiry to now as a string, which the INTEGER affinity stores as a number, so the
		// later sweeps compare it numerically.
		db.execSQL("UPDATE AudioMeta SET Expiry=? WHERE Key=?", new String[] { Long.toString(n), key });
		db.close();		
	}
	
	private void updateVideoMetadata(String key) {
		long n = System.currentTimeMillis();
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE VideoMeta SET Expiry=? WHERE Key=?", new String[] { Long.toString(n), key });
		db.close();		
	}
	
	/**
	 * Returns 0 both when no position is stored and when the stored position is 0.
	 */
	public int getPosition(String path) {
		int audioPosition = 0;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM AudioStates WHERE Path=?", new String[] { path });
		
		if (cur != null) {
			if (cur.moveToFirst()) {
				audioPosition = getAudioPositionFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();
		return audioPosition;
	}
	
	/**
	 * Returns null when the name has no row; otherwise returns the bytes of AppStateValue as read
	 * from the cursor.
	 */
	public byte[] getAppState(String key) {
		byte[] value = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM AppState WHERE AppStateName=?", new String[] { key });	

		if (cur != null) {
			if (cur.moveToFirst()) {
				value = cur.getBlob(cur.getColumnIndex("AppStateValue"));
			}
			
			cur.close();
		}
		
		db.close();
		return value;
	}	
	
	public void deleteAppState(String key) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("AppState", "AppStateName=?", new String[] { key });
		db.close();
	}
	
	public void insertAppState(ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.insert("AppState", null, cv);
		db.close();			
	}	
	
	/**
	 * Returns null when the row is absent; names that no creation or upgrade step seeds stay
	 * absent until insertSetting or updateSetting adds them.
	 */
	public String getSetting(String key) {		
		String value = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM Settings WHERE SettingName=?", new String[] { key });	

		if (cur != null) {
			if (cur.moveToFirst()) {
				value = getSettingValueFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();
		return value;
	}
	
	/**
	 * Matches Mac, SSID and User together and returns null when no row fits. The hash and temp
	 * getters repeat the same query, so reading all three for one account costs three open, query
	 * and close rounds.
	 */
	public String getSideLinkPassword(String SSID, String mac, String user){
		String pass = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM SideLinkPasswords WHERE Mac=? AND SSID=? AND User=?", new String[] {mac, SSID, user});
		
		if (cur != null){
			if (cur.moveToFirst()){
				pass = getSideLinkPasswordFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();
		return pass;
	}
	
	public String getSideLinkHash(String SSID, String mac, String user){
		String hash = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM SideLinkPasswords WHERE Mac=? AND SSID=? AND User=?", new String[] {mac, SSID, user});
		
		if (cur != null){
			if (cur.moveToFirst()){
				hash = getSideLinkHashFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();
		return hash;
	}
	
	/**
	 * Returns false when no row matches, so an unknown account reads as not temporary.
	 */
	public boolean getSideLinkTemp(String SSID, String mac, String user){
		boolean temp = false;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM SideLinkPasswords WHERE Mac=? AND SSID=? AND User=?", new String[] {mac, SSID, user});
		
		if (cur != null){
			if (cur.moveToFirst()){
				temp = getSideLinkTempFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();
		return temp;
	}
	
	/**
	 * Returns null when no password is stored for the Mac.
	 */
	public String getWifiPassword(String mac) {
		String pass = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM WifiPasswords WHERE Mac=?", new String[] { mac });	

		if (cur != null) {
			if (cur.moveToFirst()) {
				pass = getWifiPasswordFromCursor(cur);
			}
			
			cur.close();
		}
		
		db.close();
		return pass;		
	}
	
	private long getFileUploadSizeFromCursor(Cursor cur){
		return cur.getLong(cur.getColumnIndex("Size"));
	}
	
	private long getFileUploadLastModifiedFromCursor(Cursor cur){
		return cur.getLong(cur.getColumnIndex("LastModified"));
	}
	
	private LastDevice getLastDeviceFromCursor(Cursor cur) {
		String name = cur.getString(cur.getColumnIndex("Name"));
		String mac = cur.getString(cur.getColumnIndex("MAC"));
		int type = cur.getInt(cur.getColumnIndex("Type"));
		
		LastDevice lastDevice = new LastDevice(name, mac, type);
		
		return lastDevice;
	}
	
	private LastContactBackup getLastContactBackupFromCursor(Cursor cur) {
		String serial = cur.getString(cur.getColumnIndex("Serial"));
		String volumeSerial = cur.getString(cur.getColumnIndex("VolumeSerial"));
		long date = cur.getLong(cur.getColumnIndex("backupDate"));
		LastContactBackup backup = new LastContactBackup(serial, volumeSerial, new Date(date));
		return backup;
	}
	
	private LastSDCard getLastSDCardFromCursor(Cursor cur){
		String mac = cur.getString(cur.getColumnIndex("Mac"));
		String serial = cur.getString(cur.getColumnIndex("Serial"));
		String size = cur.getString(cur.getColumnIndex("Size"));
		LastSDCard sdCard = new LastSDCard(mac, serial, size);
		return sdCard;
	}
	/**
	 * The tag's key comes from the Path column, not from the Key column the lookup matched on;
	 * Expiry and TextColor are not read.
	 */
	private AudioMetadataTag getAudioMetadataTagFromCursor(Cursor cur) {
		String key = cur.getString(cur.getColumnIndex("Path"));
		String title = cur.getString(cur.getColumnIndex("Title"));
		String artist = cur.getString(cur.getColumnIndex("Artist"));
		String album = cur.getString(cur.getColumnIndex("Album"));
		String year = cur.getString(cur.getColumnIndex("Year"));
		
		AudioMetadataTag tag = new AudioMetadataTag(key, title, artist, album, year);
		return tag;
	}
	
	/**
	 * Bitrate is passed before duration, the reverse of their column order in VideoMeta.
	 */
	private VideoMetadataTag getVideoMetadataTagFromCursor(Cursor cur) {
		String key = cur.getString(cur.getColumnIndex("Path"));
		long duration = cur.getLong(cur.getColumnIndex("Duration"));
		long bitrate = cur.getLong(cur.getColumnIndex("Bitrate"));
		
		VideoMetadataTag tag = new VideoMetadataTag(key, bitrate, duration);
		return tag;
	}	
	
	private int getAudioPositionFromCursor(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("Position"));
	}
	
	private String getSettingValueFromCursor(Cursor cur) {
		return cur.getString(cur.getColumnIndex("SettingValue"));
	}
	
	private String getWifiPasswordFromCursor(Cursor cur) {
		return cur.getString(cur.getColumnIndex("Pass"));		
	}
	
	private String getSideLinkPasswordFromCursor(Cursor cur){
		return cur.getString(cur.getColumnIndex("Pass"));
	}
	
	private String getSideLinkHashFromCursor(Cursor cur){
		return cur.getString(cur.getColumnIndex("Hash"));
	}
	
	private boolean getSideLinkTempFromCursor(Cursor cur){
		String istemp = cur.getString(cur.getColumnIndex("Temp"));
		// Exact, case-sensitive match on YES; NULL and the NO default both give false.
		return istemp != null ? istemp.equals("YES") : false;
	}

	public void insertWifiPassword(ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert("WifiPasswords", null, cv);
		db.close();
	}
	
	public void insertSideLinkPassword(ContentValues cv){
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert("SideLinkPasswords", null, cv);
		db.close();
	}
	
	public void deleteSideLinkPassword(String SSID, String mac, String user){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("SideLinkPasswords", "Mac=? AND User=?", new String[] {mac, user});
		db.close();
	}

	public void deleteWifiPassword(String mac) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("WifiPasswords", "Mac=?", new String[] { mac });
		db.close();
	}
	
	/**
	 * Runs two deletes on the same opened database, WifiPasswords first and then
	 * SideLinkPasswords, each of which removes every row.
	 */
	public void deleteAllPasswords(){
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete("WifiPasswords", null, null);
		db.delete("SideLinkPasswords", null, null);
		
		db.close();
	}
	
	public void deleteTempPasswords(){
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes only rows stored with Temp equal to YES; rows left at the NO default remain.
		db.delete("SideLinkPasswords", "Temp=?", new String[] {"YES"});
		db.close();
	}

	/**
	 * Path is the primary key, so a new position for a path that already has one needs
	 * deleteAudioPosition first; otherwise insert fails and the old position remains.
	 */
	public void insertAudioPosition(ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.insert("AudioStates", null, cv);
		db.close();		
	}

	public void deleteAudioPosition(String key) {
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("AudioStates", "Path=?", new String[] { key });
		db.close();
	}
	
	/**
	 * Fails with -1, which is not returned, if the name already exists; updateSetting covers both
	 * the new and the existing case.
	 */
	public void insertSetting(ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert("Settings", null, cv);
		db.close();
	}

	/**
	 * Inserts the row when settingName is not present yet (no upgrade step adds the video
	 * settings' rows).
	 */
	public void updateSetting(ContentValues cv, String settingName) {
		SQLiteDatabase db = this.getWritableDatabase();
		// update returns the number of changed rows, so 0 means the name is absent. SettingName is
		// then put into the caller's cv before the insert, and cv keeps that extra entry after the
		// call.
		if (db.update("Settings", cv, "SettingName=?", new String[] { settingName }) == 0) {
			cv.put("SettingName", settingName);
			db.insert("Settings", null, cv);
		}
		db.close();
	}
}
