/*
 * Gathers the program's fixed names and numbers in one place: database table and column names,
 * keys and option values for stored app state and client settings, background-transfer settings,
 * numeric codes for media filters, swipe limits and device models, and the firmware build numbers
 * that gate features. Every member is a public static final compile-time constant, so it is
 * inlined into each class that reads it; after changing a value, recompile those classes as well
 * as this one. Stored flags are pairs of "yes" and "no" text values rather than booleans, and
 * counters and indexes are kept as text with string defaults.
 */
package com.AlraRel;

public class AlraRelConstants
{
   /**
    * Holds the same string as DB_NAME, but the two are separate literals, so editing one leaves
    * the other unchanged.
    */
   public final static String TAG="AlraRel";

   public  static final String DB_NAME = "AlraRel";
   /**
    * The only numeric value among the database constants; all the others are table or column name
    * strings.
    */
   public  static final int DB_VERSION = 22;
   /**
    * Each *_TABLE value names a table, and the constants after it, up to the next *_TABLE, name
    * its columns. Column strings such as "Path", "Key", "Expiry", "Mac" and "Pass" recur across
    * tables, so a column is fully identified only together with its table constant. Changing a
    * string here points code at a table or column other than any already stored under the old
    * name.
    */
   public  static final String DB_APP_STATE_TABLE = "AppState";
   public  static final String DB_APP_STATE_NAME = "AppStateName";
   public  static final String DB_APP_STATE_VALUE = "AppStateValue";
   public  static final String DB_VIDEO_META_TABLE = "VideoMeta";
   public  static final String DB_VIDEO_META_PATH = "Path";
   public  static final String DB_VIDEO_META_KEY = "Key";
   public  static final String DB_VIDEO_META_DURATION = "Duration";

   public  static final String DB_VIDEO_META_BITRATE = "Bitrate";

   public  static final String DB_VIDEO_META_EXPIRY = "Expiry";
   public  static final String DB_AUDIO_META_TABLE = "AudioMeta";
   public  static final String DB_AUDIO_META_PATH = "Path";
   public  static final String DB_AUDIO_META_KEY = "Key";
   public  static final String DB_AUDIO_META_TITLE = "Title";
   public  static final String DB_AUDIO_META_ARTIST = "Artist";
   public  static final String DB_AUDIO_META_ALBUM = "Album";

   public  static final String DB_AUDIO_META_YEAR = "Year";

   public  static final String DB_AUDIO_META_TEXT_COLOR = "TextColor";

   public  static final String DB_AUDIO_META_EXPIRY = "Expiry";
   public  static final String DB_LAST_DEVICE_TABLE = "LastDevice";
   public  static final String DB_LAST_DEVICE_NAME = "Name";
   /**
    * This column is spelled "MAC", while the SD card, Wi-Fi, SideLink and BtsAuth tables use
    * "Mac"; each table keeps its own spelling, so use the constant of the table being queried
    * rather than one borrowed from another table.
    */
   public  static final String DB_LAST_DEVICE_MAC = "MAC";
   public  static final String DB_LAST_DEVICE_TYPE = "Type";
   public  static final String DB_LAST_SD_CARD_TABLE = "LastSDCard";
   public  static final String DB_LAST_SD_CARD_SIZE = "Size";
   public  static final String DB_LAST_SD_CARD_MAC = "Mac";
   public  static final String DB_LAST_SD_CARD_SERIAL = "Serial";

   public  static final String DB_SETTINGS_TABLE = "Settings";

   public  static final String DB_SETTINGS_NAME = "SettingName";

   public  static final String DB_SETTINGS_VALUE = "SettingValue";

   public  static final String DB_CONTACTS_TABLE = "Contacts";

   public  static final String DB_CONTACTS_BACKUP_DATE = "backupDate";

   public  static final String DB_CONTACTS_SERIAL = "Serial";

   public  static final String DB_CONTACTS_VOLUME_SERIAL = "VolumeSerial";

   public  static final String DB_WIFI_PASS_TABLE = "WifiPasswords";

   public  static final String DB_WIFI_MAC = "Mac";

   public  static final String DB_WIFI_PASS = "Pass";

   public  static final String DB_SIDELINK_PASS_TABLE = "SideLinkPasswords";
   public  static final String DB_SIDELINK_MAC = "Mac";
   public  static final String DB_SIDELINK_SSID = "SSID";
   public  static final String DB_SIDELINK_USER = "User";
   public  static final String DB_SIDELINK_PASS = "Pass";
   public  static final String DB_SIDELINK_HASH = "Hash";
   public  static final String DB_SIDELINK_TEMP = "Temp";

   public  static final String DB_FILE_UPLOAD_TABLE = "FileUplods";
   public  static final String DB_FILE_UPLOAD_KEY = "FileKey";
   public  static final String DB_FILE_UPLOAD_TARGET_KEY = "TargetKey";
   public  static final String DB_FILE_UPLOAD_SIZE = "Size";
   public  static final String DB_FILE_UPLOAD_LAST_MODIFIED = "LastModified";
   
   public  static final String DB_BTS_FILE_TABLE = "BtsFile";
   public  static final String DB_BTS_FILE_ADATE = "AddDate";
   public  static final String DB_BTS_FILE_SOURCE = "Source";
   public  static final String DB_BTS_FILE_DEST = "Dest";
   public  static final String DB_BTS_FILE_OLD_DEST = "OldDest";
   public  static final String DB_BTS_FILE_KEY = "Key";
   public  static final String DB_BTS_FILE_TARGET_SIZE = "TargetSize";
   public  static final String DB_BTS_FILE_SOURCE_SIZE = "SourceSize";
   public  static final String DB_BTS_FILE_SOURCE_MOD_DATE = "SourceModDate";
   public  static final String DB_BTS_FILE_STATUS = "Status";
   public  static final String DB_BTS_FILE_CDATE = "CompletedDate";
   public  static final String DB_BTS_FILE_FLAGS = "Flags";
   public  static final String DB_BTS_FILE_DIRECTION = "Direction";
   /**
    * Despite the constant's name, the column string is "Mac", the same text as DB_BTS_AUTH_MAC and
    * DB_SIDELINK_MAC.
    */
   public  static final String DB_BTS_FILE_DEVICE_SERIAL = "Mac";
   public  static final String DB_BTS_FILE_DEVICE_SSID = "SSID";
   public  static final String DB_BTS_FILE_DEVICE_HOST = "Host";
   public  static final String DB_BTS_FILE_DEVICE_PORT = "Port";
   public  static final String DB_BTS_FILE_DURATION = "Duration";
   public  static final String DB_BTS_FILE_CACHE_CODE = "CacheCode";
   public  static final String DB_BTS_FILE_APP_CODE = "AppCode";
   public  static final String DB_BTS_FILE_CARD_LABEL = "CardLabel";
   public  static final String DB_BTS_FILE_CARD_SERIAL = "CardSerial";
   public  static final String DB_BTS_AUTH_TABLE = "BtsAuth";
   public  static final String DB_BTS_AUTH_MAC = "Mac";
   public  static final String DB_BTS_AUTH_USER = "User";
   public  static final String DB_BTS_AUTH_PASS = "Pass";
   public  static final String DB_BTS_SETTINGS_TABLE = "BtsSettings";
   public  static final String DB_BTS_SETTINGS_NAME = "BtsSettingName";
   public  static final String DB_BTS_SETTINGS_VALUE = "BtsSettingValue";
   public  static final String DB_AUDIO_STATES_TABLE = "AudioStates";

   public  static final String DB_AUDIO_PATH = "Path";

   public  static final String DB_AUDIO_POSITION = "Position";
   public static final String RUN_ONCE_FLAG_V2 = "AirStashFirstTimeV2";
   /**
    * The two init flags are distinct single bits, so they combine with bitwise OR and are tested
    * with AND: 0x1 | 0x2 = 3, and 3 & INIT_FLAGS_RESET_STATE is 2, which is nonzero. A new flag
    * needs the next free bit, 0x4, to stay separable from these.
    */
   public static final int INIT_FLAGS_V1_CLEANUP = 0x1;
   public static final int INIT_FLAGS_RESET_STATE = 0x2;

   /**
    * Two distinct codes, 1 and 2; neither uses 0.
    */
   public static final int AUDIO_PLAY_ICON = 1;
   public static final int AUDIO_PAUSE_ICON = 2;

   public static final String LOCAL_DEVICE_NAME = "__LOCAL__";

   /**
    * Each APP_STATE_* flag is stored as text, "yes" or "no", so a read value has to be compared
    * with the matching _YES or _NO string, for example through equals, not treated as a boolean.
    */
   public static final String APP_STATE_DISABLE_FLAG = "app_disableFlag";
   public static final String APP_STATE_DISABLE_FLAG_YES = "yes";
   public static final String APP_STATE_DISABLE_FLAG_NO = "no";

   public static final String APP_STATE_INTENT_URI = "app_intentUri";
   public static final String APP_STATE_DIRECTORY_ITEMS = "app_directoryItems";
   public static final String APP_STATE_LOCAL_DIRECTORY_ITEMS = "app_localDirectoryItems";
   public static final String APP_STATE_LOCAL_FILE_ENTRIES = "app_localFileEntries";
   public static final String APP_STATE_CURRENT_DEVICE = "app_currentDevice";
   public static final String APP_STATE_CURRENT_ENTRY = "app_currentEntry";
   public static final String APP_STATE_IMAGE_INDEX = "app_imageIndex";
   /**
    * The index is held as text; this default parses to 0, the first position.
    */
   public static final String APP_STATE_IMAGE_INDEX_DEFAULT = "0";
   public static final String APP_STATE_AUDIO_INDEX = "app_audioIndex";
   public static final String APP_STATE_AUDIO_INDEX_DEFAULT = "0";
   public static final String APP_STATE_IS_UPDATING_FIRMWARE = "app_isUpdatingFirmware";
   public static final String APP_STATE_IS_UPDATING_FIRMWARE_YES = "yes";
   public static final String APP_STATE_IS_UPDATING_FIRMWARE_NO = "no";
   public static final String APP_STATE_CHECKED_FIRMWARE = "app_checkedFirmware";
   public static final String APP_STATE_CHECKED_FIRMWARE_YES = "yes";
   public static final String APP_STATE_CHECKED_FIRMWARE_NO = "no";
   public static final String APP_STATE_WAS_IN_BACKGROUND = "app_wasInBackground";
   public static final String APP_STATE_WAS_IN_BACKGROUND_YES = "yes";
   public static final String APP_STATE_WAS_IN_BACKGROUND_NO = "no";
   public static final String APP_STATE_WAS_PLAYING_AUDIO = "app_wasPlayingAudio";
   public static final String APP_STATE_WAS_PLAYING_AUDIO_YES = "yes";
   public static final String APP_STATE_WAS_PLAYING_AUDIO_NO = "no";
   public static final String APP_STATE_SHOW_WIFI_WARNING_DIALOG = "app_showWifiDialog";
   public static final String APP_STATE_SHOW_WIFI_WARNING_DIALOG_YES = "yes";
   public static final String APP_STATE_SHOW_WIFI_WARNING_DIALOG_NO = "no";

   public static final String APP_STATE_SHOW_PROMPTER = "app_showPrompter";
   public static final String APP_STATE_SHOW_PROMPTER_YES = "yes";
   public static final String APP_STATE_SHOW_PROMPTER_NO = "no";

   public static final String APP_STATE_SHOW_VOTE_DIALOG = "app_showVoteDialog";
   public static final String APP_STATE_SHOW_VOTE_DIALOG_YES = "yes";
   public static final String APP_STATE_SHOW_VOTE_DIALOG_NO = "no";

   /**
    * The settings keys below follow the same pattern as the app-state keys: one key string plus
    * named option values, all compared as strings.
    */
   public static final String SETTING_CLIENT_DOWNLOADS= "localDownloadsFolder";
   public static final String SETTING_CLIENT_HIDE_EXTENSIONS= "hideExtensions";
   public static final String SETTING_CLIENT_HIDE_EXTENSIONS_YES= "yes";
   public static final String SETTING_CLIENT_HIDE_EXTENSIONS_NO= "no";

   public static final String SETTING_CLIENT_ANALYTICS = "analytics";
   public static final String SETTING_CLIENT_ANALYTICS_NO = "no";
   public static final String SETTING_CLIENT_ANALYTICS_YES = "yes";

   public static final String SETTING_CLIENT_ANALYTICS_MESSAGE = "analyticsMessage";
   public static final String SETTING_CLIENT_ANALYTICS_MESSAGE_NO = "no";
   public static final String SETTING_CLIENT_ANALYTICS_MESSAGE_YES = "yes";

   public static final String SETTING_CLIENT_FOLDERS_FIRST = "foldersFirst";
   public static final String SETTING_CLIENT_FOLDERS_FIRST_NO = "no";
   public static final String SETTING_CLIENT_FOLDERS_FIRST_YES = "yes";

   public static final String SETTING_CLIENT_SHOW_PICKER_POPUP = "showPickerPopup";
   public static final String SETTING_CLIENT_SHOW_PICKER_POPUP_NO = "no";
   public static final String SETTING_CLIENT_SHOW_PICKER_POPUP_YES = "yes";

   public static final String SETTING_CLIENT_VIEW_GRID = "viewGrid";
   public static final String SETTING_CLIENT_VIEW_GRID_NO = "no";
   public static final String SETTING_CLIENT_VIEW_GRID_YES = "yes";


   /**
    * Sorting takes one of four words and its direction one of two; both are open strings, so any
    * other value matches none of these constants.
    */
   public static final String SETTING_CLIENT_SORTING = "sorting";
   public static final String SETTING_CLIENT_SORTING_NAME = "name";
   public static final String SETTING_CLIENT_SORTING_DATE = "date";
   public static final String SETTING_CLIENT_SORTING_SIZE = "size";
   public static final String SETTING_CLIENT_SORTING_EXTENSION = "extension";

   public static final String SETTING_CLIENT_SORTING_DIRECTION = "sortingDirection";
   public static final String SETTING_CLIENT_SORTING_DIRECTION_ASCENDING = "ascending";
   public static final String SETTING_CLIENT_SORTING_DIRECTION_DESCENDING = "descending";

   public static final String SETTING_CLIENT_DIRECT_LINK_CONNECTION_WARNING= "directLinkWarning";
   public static final String SETTING_CLIENT_DIRECT_LINK_CONNECTION_WARNING_YES= "yes";
   public static final String SETTING_CLIENT_DIRECT_LINK_CONNECTION_WARNING_NO= "no";

   public static final String SETTING_CLIENT_DISABLE_WIFI_MESSAGE = "disableWifiMessage";
   public static final String SETTING_CLIENT_DISABLE_WIFI_MESSAGE_YES = "yes";
   public static final String SETTING_CLIENT_DISABLE_WIFI_MESSAGE_NO = "no";

   public static final String SETTING_CLIENT_ENABLE_WIFI_MESSAGE = "enableWifiMessage";
   public static final String SETTING_CLIENT_ENABLE_WIFI_MESSAGE_YES = "yes";
   public static final String SETTING_CLIENT_ENABLE_WIFI_MESSAGE_NO = "no";

   public static final String SETTING_CLIENT_WIFI_SETTINGS_MESSAGE = "wifiSettingsMessage";
   public static final String SETTING_CLIENT_WIFI_SETTINGS_MESSAGE_YES = "yes";
   public static final String SETTING_CLIENT_WIFI_SETTINGS_MESSAGE_NO = "no";


   public static final String SETTING_CLIENT_VIDEO_HW_DECODE = "videoHWDecode";
   public static final String SETTING_CLIENT_VIDEO_HW_DECODE_YES = "yes";
   public static final String SETTING_CLIENT_VIDEO_HW_DECODE_NO = "no";
   /**
    * Both hardware decode settings default to "yes" and the HUD to "no". Each _DEFAULT repeats the
    * literal instead of referring to _YES or _NO, so changing a _YES or _NO string does not change
    * the default.
    */
   public static final String SETTING_CLIENT_VIDEO_HW_DECODE_DEFAULT = "yes";

   public static final String SETTING_CLIENT_VIDEO_HWA_DECODE = "videoHWADecode";
   public static final String SETTING_CLIENT_VIDEO_HWA_DECODE_YES = "yes";
   public static final String SETTING_CLIENT_VIDEO_HWA_DECODE_NO = "no";
   public static final String SETTING_CLIENT_VIDEO_HWA_DECODE_DEFAULT = "yes";

   public static final String SETTING_CLIENT_VIDEO_HUD = "videoHud";
   public static final String SETTING_CLIENT_VIDEO_HUD_YES = "yes";
   public static final String SETTING_CLIENT_VIDEO_HUD_NO = "no";
   public static final String SETTING_CLIENT_VIDEO_HUD_DEFAULT = "no";


   /**
    * The counter is stored as text starting at "0", while LAUNCHES_FOR_PROMPTER is the int 4, so
    * the stored string has to be parsed before it can be compared with the threshold.
    */
   public static final String SETTING_CLIENT_PROMPT_COUNTER = "promptCounter";
   public static final String SETTING_CLIENT_PROMPT_COUNTER_DEFAULT = "0";
   public static final int LAUNCHES_FOR_PROMPTER = 4;

   public static final String SETTING_CLIENT_VOTE_COUNTER = "voteCounter";
   public static final String SETTING_CLIENT_VOTE_COUNTER_DEFAULT = "0";

   public static final String SETTING_CLIENT_WHATS_NEW = "whatsNew";
   /**
    * Same split between text and int as the prompt counter: the default "0" parses to 0, which
    * differs from WHATS_NEW_VALUE, 1.
    */
   public static final String SETTING_CLIENT_WHATS_NEW_DEFAULT = "0";
   public static final int WHATS_NEW_VALUE = 1;




   public static final String SETTING_CLIENT_DEBUG_MODE = "debugMode";
   public static final String SETTING_CLIENT_DEBUG_MODE_YES = "yes";
   public static final String SETTING_CLIENT_DEBUG_MODE_NO = "no";

   public static final String SETTING_CLIENT_DEBUG_EXTRA_LOGGING = "debugExtraLogging";
   public static final String SETTING_CLIENT_DEBUG_EXTRA_LOGGING_YES = "yes";
   public static final String SETTING_CLIENT_DEBUG_EXTRA_LOGGING_NO = "no";

   public static final String SETTING_CLIENT_DEBUG_EXTRA_BTS_LOGGING = "debugExtraBtsLogging";
   public static final String SETTING_CLIENT_DEBUG_EXTRA_BTS_LOGGING_YES = "yes";
   public static final String SETTING_CLIENT_DEBUG_EXTRA_BTS_LOGGING_NO = "no";

   public static final String SETTING_CLIENT_DEBUG_LOGGING= "debugLogging";
   public static final String SETTING_CLIENT_DEBUG_LOGGING_YES= "yes";
   public static final String SETTING_CLIENT_DEBUG_LOGGING_NO= "no";

   public static final String SETTING_CLIENT_DEBUG_ALL_DEVICES= "debugShowAllDevices";
   public static final String SETTING_CLIENT_DEBUG_ALL_DEVICES_YES= "yes";
   public static final String SETTING_CLIENT_DEBUG_ALL_DEVICES_NO= "no";

   public static final String SETTING_CLIENT_DEBUG_VERIFY_UPLOADS= "debugVerifyUploads";
   public static final String SETTING_CLIENT_DEBUG_VERIFY_UPLOADS_YES= "yes";
   public static final String SETTING_CLIENT_DEBUG_VERIFY_UPLOADS_NO= "no";


   /**
    * These codes are 1, 2 and 3; since 3 equals 1 | 2, they are not bit flags and must be compared
    * for equality, not tested with a mask.
    */
   public  static final int PHOTOS_ALL = 1;
   public  static final int PHOTOS_JPEG = 2;
   public  static final int MOVIES_ALL = 3;


   /**
    * An action string; a sender and a receiver match only on this exact text, so both sides must
    * use this constant.
    */
   public static final String BTS_NOTIFICATION_ACTION_ALRAREL = "com.alrarel.BackgroundTransferService.action.NOTIFY";


   /**
    * Three independent int thresholds with no unit given here; tuning one leaves the others as
    * they are.
    */
   public static final int   SWIPE_MIN_DISTANCE = 120;
   public static final int   SWIPE_MAX_OFF_PATH = 250;
   public static final int   SWIPE_THRESHOLD_VELOCITY = 200;

   /**
    * A BtsSettings key whose value is again "yes" or "no" text.
    */
   public static final String BTS_SETTING_LOGGING = "Logging";
   public static final String BTS_SETTING_LOGGING_YES = "yes";
   public static final String BTS_SETTING_LOGGING_NO = "no";
   public static final String PICTURE_ID = "PictureID";

   /**
    * Codes 1, 2, 3 and 5 name the supported models, and 4 is unused. NONE is 0 and NOT_SUPPORTED
    * is -1, so a test of model > 0 is true for exactly the four model codes and false for both
    * special values.
    */
   public static final int WEARABLE_MODEL_A01 = 1;
   public static final int WEARABLE_MODEL_A02 = 2;
   public static final int WEARABLE_MODEL_A02S = 3;
   public static final int WEARABLE_MODEL_A03S = 5;
   public static final int WEARABLE_MODEL_NOT_SUPPORTED = -1;
   public static final int WEARABLE_MODEL_NONE = 0;

   //
   // Current firmware build for each model
   //
   public static final int BUILD_ALRAREL_CURRENT_A02 = 1105;
   /**
    * A02S and A02SX take the A02 build, so raising BUILD_ALRAREL_CURRENT_A02 raises all three;
    * A03SX follows A03S the same way.
    */
   public static final int BUILD_ALRAREL_CURRENT_A02S = BUILD_ALRAREL_CURRENT_A02;
   public static final int BUILD_ALRAREL_CURRENT_A02SX = BUILD_ALRAREL_CURRENT_A02;
   public static final int BUILD_ALRAREL_CURRENT_A03S = 2038;
   public static final int BUILD_ALRAREL_CURRENT_A03SX = BUILD_ALRAREL_CURRENT_A03S;
   /**
    * A01's current build, 213, is at or above only BUILD_SUPPORTS_DELETE_FILE, 192; every other
    * feature minimum is 563 or higher.
    */
   public static final int BUILD_ALRAREL_CURRENT_A01 = 213;
   public static final int BUILD_BASE_A02 = 400;

   //
   // Minimum firmware build for each feature
   //
   public static final int BUILD_SUPPORTS_TIMEOUT = 586;
   /**
    * Read as minimums, the current builds compare like this: A02 at 1105 reaches every minimum
    * except the two set to 2009, LAST_ERROR_DETAILED and USB_MODE, while A03S at 2038 reaches all
    * of them.
    */
   public static final int BUILD_SUPPORTS_DELETE_FILE = 192;
   public static final int BUILD_SUPPORTS_CARD_STATUS = 648;
   public static final int BUILD_SUPPORTS_SIDELINK = 669;
   /**
    * Shares 669 with BUILD_SUPPORTS_SIDELINK, but as a separate literal, so either can be moved
    * without affecting the other.
    */
   public static final int BUILD_SUPPORTS_CLIENT_VER = 669;
   public static final int BUILD_SUPPORTS_WIFI_CHANNEL_CHANGE = 574;
   public static final int BUILD_SUPPORTS_MKCOL = 577;
   public static final int BUILD_SUPPORTS_REAL_GMT_DATES = 580;
   public static final int BUILD_SUPPORTS_DELETE_DIR = 580;
   public static final int BUILD_SUPPORTS_WIFI_UPDATE = 563;
   public static final int BUILD_SUPPORTS_WPA2 = 703;
   public static final int BUILD_SUPPORTS_CARD_STATUS_READONLY = 914;
   public static final int BUILD_SUPPORTS_LAST_ERROR = 914;
   public static final int BUILD_SUPPORTS_LAST_ERROR_DETAILED = 2009;
   public static final int BUILD_SUPPORTS_MOVE_RENAME = 1082;
   public static final int BUILD_SUPPORTS_AP_MODE_SWITCH = 657;
   /**
    * Defined as BUILD_SUPPORTS_MOVE_RENAME rather than as a literal, so it is 1082 now and follows
    * that constant whenever it changes.
    */
   public static final int BUILD_SUPPORTS_HTTP_PUT_RESUME = BUILD_SUPPORTS_MOVE_RENAME;
   /**
    * 50 * 1024 = 51,200 and 100 * 1024 = 102,400, so the Android threshold is twice the AlraRel
    * one.
    */
   public static final int WARN_SPACE_THREASHOLD_ALRAREL = 50 * 1024;
   public static final int WARN_SPACE_THREASHOLD_ANDROID = 100 * 1024;
   /**
    * Equal to BUILD_SUPPORTS_LAST_ERROR_DETAILED at 2009, but written as its own literal; of the
    * current builds, only A03S and A03SX, both at 2038, reach it.
    */
   public static final int BUILD_SUPPORTS_USB_MODE = 2009;

}
