package com.lorberia.sdk;

/**
 * Class to hold any constants to be used across the various WearableSDK functions.
 * @hide
 */
public class WearableConstants
{
    //Standard Log Tag to be used by WearableSDK
    public static final String TAG = "WearableSDK";
    
    //BackgroundTransferService - specific values
    public static final String TAG_BTS = "WearableBTS"; // Log Tag
    
    /**
     * Both flags are compile-time constants, so Java copies their values into every class that
     * reads them. Changing one means rebuilding all users, and code guarded by a false flag never
     * runs.
     */
    public static final boolean FLUSH_CACHE = false;
    public static final boolean CRAZY_LOGGING = false;
    
    /**
     * Appended to the app's package name: the permission, held by the app alone, that a sender of
     * the services' broadcasts must hold for the proxies to receive them.
     */
    public static final String  BROADCAST_PERMISSION = ".permission.SDK_BROADCAST";

    /**
     * Action and extra names are matched character for character. Senders and receivers must use
     * these constants, not retyped copies, or they will not match.
     */
    public static final String  BTS_BROADCAST_STATE = "com.lorberia.sdk.servics.BackgroundTransferService.action.STATE";
    public static final String  BTS_BROADCAST = "com.lorberia.sdk.servics.BackgroundTransferService.action.STATE_CHANGED";
    public static final String  BTS_BROADCAST_KEY = "com.lorberia.sdk.services.BackgroundTransferService.action.KEY";
    public static final String  BTS_BROADCAST_PROGRESS = "com.lorberia.sdk.services.BackgroundTransferService.action.PROGRESS";
    public static final String  BTS_BROADCAST_PROGRESS_BYTES = "com.lorberia.sdk.services.BackgroundTransferService.action.PROGRESS_BYTES";
    public static final String  BTS_BROADCAST_NAME = "com.lorberia.sdk.services.BackgroundTransferService.action.NAME";
    
    //Use this when we need to send more than just the key/current progress for a single active transfer
    public static final String  BTS_BROADCAST_COMPLETE_ENTRY = "com.lorberia.sdk.services.BackgroundTransferService.action.ENTRY";
    public static final String  BTS_BROADCAST_COMPLETE_DIRECTION = "com.lorberia.sdk.services.BackgroundTransferService.action.DIRECTION";
    public static final String  BTS_BROADCAST_COMPLETE_IMAGE_CACHE = "com.lorberia.sdk.services.BackgroundTransferService.action.IMAGE_CACHE";
    public static final String  BTS_BROADCAST_COMPLETE_OLD_SRC = "com.lorberia.sdk.services.BackgroundTransferService.action.OLD_SRC";
    
    //Use these when we need to get the complete image cache metadata for both gallery and alrarel based images
    public static final String  BTS_BROADCAST_IMAGE_ITEM = "com.lorberia.sdk.services.BackgroundTransferService.action.IMAGE_ITEM";
    
    /**
     * 100 * 1024 = 102,400 bytes per progress report. REPORT_INTERVAL holds the same value.
     */
    public static final int     BTS_REPORT_INTERVAL = (100 * 1024); // how often to notify progress in bytes
    
    /**
     * With a value of 1, transfers run one at a time.
     */
    public static final int     BTS_NUMBER_OF_TRANSFERS = 1; // Number of transfers that can happen at the same time.
    
    public static final boolean SUPPORT_BTS_NOTIFICATION_THUMBS = false;// Show the image thumbnail in completion notification

    // Transfer direction values
    
    public static final int     BTS_DIRECTION_COPY_TO_ALRAREL = 0;
    public static final int     BTS_DIRECTION_COPY_FROM_ALRAREL = 1;
    
    // File status values
    
    public static final int     BTS_FILE_STATUS_INIT = 0;
    public static final int     BTS_FILE_STATUS_NO_DEVICE = 1;
    public static final int     BTS_FILE_STATUS_QUEUED = 2;
    public static final int     BTS_FILE_STATUS_INPROGRESS = 3;
    
    public static final int     BTS_FILE_STATUS_COMPLETED = 4; // Completed file
    public static final int     BTS_FILE_STATUS_COMPLETED_HIDDEN = 5; // Completed file, but don't show in manager list
    
    /**
     * The numbers do not follow the order of a transfer. Verification (9 to 11) runs after
     * in-progress (3) but is numbered after skipped (8), so compare statuses by value, not by
     * order.
     */
    public static final int     BTS_FILE_STATUS_PAUSING = 6;
    public static final int     BTS_FILE_STATUS_PAUSED = 7;
    public static final int     BTS_FILE_STATUS_SKIPPED = 8;
    public static final int     BTS_FILE_STATUS_VERIFY = 9; // Transfer is complete, now verifying
    public static final int     BTS_FILE_STATUS_PAUSING_VERIFY = 10; // Verification is being paused
    public static final int     BTS_FILE_STATUS_PAUSED_VERIFY = 11; // Verification is paused
    
    /**
     * Every error status is 99 or higher, and all other statuses are 11 or lower. One comparison
     * against this value therefore separates errors from other states, and new error codes need to
     * stay above it.
     */
    public static final int     BTS_FILE_STATUS_ERROR = 99;
    
    public static final int     BTS_FILE_STATUS_ERROR_NO_CARD = 100; // No sd card present
    public static final int     BTS_FILE_STATUS_ERROR_WRONG_CARD = 101; // Wrong sd card
    public static final int     BTS_FILE_STATUS_ERROR_NOT_MOUNTED = 102;
    public static final int     BTS_FILE_STATUS_ERROR_READ_ONLY = 103;
    public static final int     BTS_FILE_STATUS_ERROR_FILE_TOO_BIG = 104;
    public static final int     BTS_FILE_STATUS_ERROR_NO_SPACE_ALRAREL = 105;
    public static final int     BTS_FILE_STATUS_ERROR_NO_SPACE_PHONE = 106;
    public static final int     BTS_FILE_STATUS_ERROR_SOURCE_MISSING = 107;
    public static final int     BTS_FILE_STATUS_ERROR_SOURCE_READ_ERROR = 108;
    public static final int     BTS_FILE_STATUS_ERROR_UPLOAD_ERROR = 109;
    public static final int     BTS_FILE_STATUS_ERROR_DOWNLOAD_ERROR = 110;
    public static final int     BTS_FILE_STATUS_ERROR_VERIFY_ERROR = 111;
    
    
    /**
     * Each flag is its own bit and they are combined with OR. For example, OVERWRITE | VERIFY = 1
     * + 64 = 65. Eight bits are used so far, up to 128.
     */
    public static final int    BTS_FLAGS_OVERWRITE = (1 << 0); // Overwrite if filename already exists on device
    public static final int    BTS_FLAGS_DELETE_SOURCE = (1 << 1); // Delete source of transfer on completion
    public static final int    BTS_FLAGS_IMAGE_RESIZE_TARGET = (1 << 2); // Resize image on target at current device res
    public static final int    BTS_FLAGS_IMAGE_ADD_GALLERY = (1 << 3); // Add image to the gallery after download
    public static final int    BTS_FLAGS_RESUME = (1 << 4); // Whether this is a resume operation
    public static final int    BTS_FLAGS_TARGET_RENAME = (1 << 5); // If we need to rename the final before download completes
    public static final int    BTS_FLAGS_VERIFY = (1 << 6); // If we are going to verify the source/dest match each other
    public static final int    BTS_FLAGS_SUPPORTS_PUT_RESUME = (1 << 7); // If we are going to support resume for puts to device

    
    // Flags for init state
    
    public static final int     INIT_FLAGS_RESET_STATE = (1 << 1); // Reset the status of any items in a busy state
    
    // BTS db fields
    
    public static final String  DB_BTS_FILE_TABLE = "BtsFile";
    public static final String  DB_BTS_FILE_KEY = "Key";
    public static final String  DB_BTS_FILE_APP_CODE = "AppCode";
    public static final String  DB_BTS_FILE_CARD_LABEL = "CardLabel";
    public static final String  DB_BTS_FILE_CARD_SERIAL = "CardSerial";
    /**
     * The column is named "Mac" despite the constant's name. The auth table's key column uses the
     * same string.
     */
    public static final String  DB_BTS_FILE_DEVICE_SERIAL = "Mac";
    public static final String  DB_BTS_FILE_STATUS = "Status";
    public static final String  DB_BTS_FILE_DIRECTION = "Direction";
    public static final String  DB_BTS_FILE_DEST = "Dest";
    public static final String  DB_BTS_FILE_OLD_DEST = "OldDest";
    public static final String  DB_BTS_FILE_SOURCE = "Source";
    public static final String  DB_BTS_FILE_ADATE = "AddDate";
    public static final String  DB_BTS_FILE_CDATE = "CompletedDate"; // Completed date
    public static final String  DB_BTS_FILE_FLAGS = "Flags";
    public static final String  DB_BTS_FILE_CACHE_CODE = "CacheCode";
    public static final String  DB_BTS_FILE_SOURCE_SIZE = "SourceSize";
    public static final String  DB_BTS_FILE_SOURCE_MOD_DATE = "SourceModDate";
    public static final String  DB_BTS_FILE_TARGET_SIZE = "TargetSize";
    public static final String  DB_BTS_FILE_DURATION = "Duration";
    
    // Device data needed to look up physical card (connection) to use
    public static final String  DB_BTS_FILE_DEVICE_HOST = "Host";
    public static final String  DB_BTS_FILE_DEVICE_PORT = "Port";
    public static final String  DB_BTS_FILE_DEVICE_SSID = "SSID";

    // Username/Password storage for auth credentials
    public static final String  DB_BTS_AUTH_TABLE = "BtsAuth";
    public static final String  DB_BTS_AUTH_MAC = "Mac";
    public static final String  DB_BTS_AUTH_USER = "User";
    public static final String  DB_BTS_AUTH_PASS = "Pass";

    //BackgroundTransferService Settings Table
    public static final String  DB_BTS_SETTINGS_TABLE = "BtsSettings";
    /**
     * Settings are stored as name/value text pairs, one row per setting.
     */
    public static final String  DB_BTS_SETTINGS_NAME = "BtsSettingName";
    public static final String  DB_BTS_SETTINGS_VALUE = "BtsSettingValue";

    /**
     * Logging is stored as the text "yes" or "no", not as a boolean.
     */
    public static final String  BTS_SETTING_LOGGING = "Logging";
    public static final String  BTS_SETTING_LOGGING_YES = "yes";
    public static final String  BTS_SETTING_LOGGING_NO = "no";
    

    public static final String  CONNECTIVITY_BROADCAST_AUTH_ERROR = "com.lorberia.sdk.services.Connectivity.AUTH_ERROR";
    public static final String  CONNECTIVITY_BROADCAST = "com.lorberia.sdk.services.Connectivity.action.CONNECTION_UPDATE";
    public static final String  CONNECTIVITY_BROADCAST_CONNECTED = "com.lorberia.sdk.services.Connectivity.CONNECTED";
    public static final String  CONNECTIVITY_BROADCAST_TIMEOUT = "com.lorberia.sdk.services.Connectivity.CONNECTION_TIMEOUT";
    public static final String  CONNECTIVITY_KILLED = "com.lorberia.sdk.services.Connectivity.action.CONNECTION_KILLED";
    public static final String  CONNECTIVITY_WIFI_BROADCAST = "com.lorberia.sdk.services.Connectivity.action.WIFI_UPDATE";
    public static final String  CONNECTIVITY_WIFI_BROADCAST_DATA = "com.lorberia.sdk.services.Connectivity.WIFI_DATA";
    
    // DAV Values
	public static final String ROOT_DNS_NAME = "alrarel.";
    public static final String DEVICE_PROTOCOL = "http://";
    
    public static final String	FILES_PATH = "/files";
    public static final String	SETTINGS_PATH = "/settings.xml";
    public static final String	LICENSE_PATH = "/static/licenses.txt";
    
    // Request body for WebDAV PROPFIND
    public static final String PROPFIND_XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><D:getcontentlength/><D:getcontenttype/><D:resourcetype/><D:getlastmodified/><D:creationdate/></D:prop></D:propfind>";
    
	//HTTP return codes
	public static final int HTTP_OK = 200;
    public static final int HTTP_CREATED = 201;
    public static final int HTTP_ACCEPTED = 202;
    public static final int HTTP_NO_CONTENT = 204;
    public static final int HTTP_PARTIAL_CONTENT = 206;
    public static final int HTTP_MULTI_STATUS = 207;
    public static final int HTTP_NO_AUTH_401 = 401;
    public static final int HTTP_NO_AUTH_403 = 403;
    public static final int HTTP_NO_RESOURCE = 404;
	public static final int HTTP_DISK_FULL  = 507;
	public static final int HTTP_NO_SERVICE = 503;
	public static final int HTTP_ERROR = 500;
    /**
     * These are negative so they never collide with a real HTTP status, which is always a positive
     * three-digit number.
     */
    public static final int HTTP_TIMEOUT = -2;
    public static final int	HTTP_UNKNOWN = -1;	//Different than the previous values

    
    
	
    // Status polling
    public static final long DEVICE_SETTINGS_FETCH_INTERVAL = 15000;
    public static final long DEVICE_SETTINGS_FETCH_INTERVAL_FAST = 3000;
    public static final long DEVICE_SETTINGS_FETCH_INTERVAL_USB = 7000;
    public static final int DEVICE_SETTINGS_FETCH_TIMEOUT = 30000; // Timeout for fetches
    public static final int SERVER_TIMEOUT_DELAY = 30000;
    
    // Home network connect values
    public static final long HOME_NETWORK_SCAN_TIMEOUT = 30000; // How long to wait in milliseconds to see if network shows up
    /**
     * With a 30,000 ms timeout and a 4,000 ms check interval there are about 7 checks, since 30000
     * / 4000 = 7.5.
     */
    public static final long HOME_NETWORK_SCAN_CHECK_INTERVAL = 4000; // How many milliseconds to wait before checking for APs again
    public static final long HOME_NETWORK_SCAN_WAIT_INTERVAL = 5000;
    public static final long HOME_NETWORK_CONNECT_TIMEOUT = 90000; // How long to wait to see if the wifi status goes to connected
    /**
     * At one check every 2000 within a 90000 timeout, the connect wait makes up to 45 checks.
     */
    public static final long HOME_NETWORK_CONNECT_WAIT_INTERVAL = 2000; // How long to wait between checks for AP status changing
    public static final int HOME_NETWORK_WAIT_TIME = 8;
    
    // Network scanning
    public static final String AP_MAC_DIRECT_PATTERN = "D0:E4:0B:";
    public static final String AP_MAC_HOME_PATTERN = "D2:E4:0B:";
    /**
     * All eight range bounds share their top three octets with AP_MAC_DIRECT_PATTERN. The second
     * A03S range ends at F5D5FF, one below where the A02S range starts at F5D600. The A02S range
     * ends at FB9FFF and the A03S range starts at FBE000, leaving a gap.
     */
    public static final long AP_MAC_A02S_STARTING_VALUE = 0xD0E40BF5D600l;
    public static final long AP_MAC_A02S_ENDING_VALUE = 0xD0E40BFB9FFFl;
    public static final long AP_MAC_A03S_STARTING_VALUE = 0xD0E40BFBE000l;
    public static final long AP_MAC_A03S_ENDING_VALUE = 0xD0E40BFEFFFFl;
    public static final long AP_MAC_A03S_2_STARTING_VALUE = 0xD0E40B805000l;
    public static final long AP_MAC_A03S_2_ENDING_VALUE = 0xD0E40BF5D5FFl;
    public static final long AP_MAC_A02_STARTING_VALUE = 0xD0E40B000F00l;
    public static final long AP_MAC_A02_ENDING_VALUE = 0xD0E40B0399FFl;
    
    // Firmware versions with special support
	public static final int BUILD_SUPPORTS_HTTP_PUT_RESUME = 1082;
	public static final int BUILD_SUPPORTS_MOVE_RENAME = 1082;
    public static final int BUILD_SUPPORTS_LAST_ERROR = 914;
    public static final int BUILD_SUPPORTS_LAST_ERROR_DETAILED = 2009;
    public static final int BUILD_SUPPORTS_CARD_STATUS = 648;
    public static final int BUILD_SUPPORTS_CARD_STATUS_READONLY = 914;
    public static final int BUILD_SUPPORTS_MKCOL = 577;
    public static final int BUILD_SUPPORTS_DELETE_DIR = 580;
    public static final int BUILD_SUPPORTS_DELETE_FILE = 192;
    public static final int BUILD_SUPPORTS_REAL_GMT_DATES = 580;
    public static final int BUILD_SUPPORTS_WPA2 = 703;
    public static final int BUILD_SUPPORTS_AP_MODE_SWITCH = 657;
    public static final int BUILD_SUPPORTS_TIMEOUT = 586;
    public static final int BUILD_SUPPORTS_HOME_NETWORKS = 669;
    public static final int BUILD_SUPPORTS_CLIENT_VER = 669;
    public static final int BUILD_SUPPORTS_WIFI_CHANNEL_CHANGE = 574;
    public static final int BUILD_SUPPORTS_USB_MODE = 2009;
    public static final int BUILD_SUPPORTS_WIFI_UPDATE = 563;
    
    /**
     * 9999 sits far above every other build threshold listed here.
     */
    public static final int BUILD_SUPPORTS_NO_RESTART_FOR_WIFI_SECURITY = 9999;
    public static final int BUILD_SUPPORTS_NO_RESTART_FOR_SSID = 9999;
    public static final int BUILD_SUPPORTS_NO_RESTART_FOR_WIFI_CHANNEL = 9999;

    //	Settings keys
    public static final String 	SETTING_VERSION_TAG = "version";
    public static final String 	SETTING_APP_VERSION = "appversion";
    public static final String 	SETTING_APP_VERSION_ANDROID = "android";
    public static final String 	SETTING_MODEL_TAG = "model";
    public static final String 	SETTING_BUILD_MODEL_TAG = "buildmodel";
    public static final String	SETTING_NUMERICVERSION_TAG = "numericversion";
    public static final String 	SETTING_PENDINGVERSION_TAG = "pendingfirmware";
    public static final String 	SETTING_PENDINGVERSION_BUILD_ATTRIBUTE = "build";
    public static final String 	SETTING_SERIAL_TAG = "serial";
    public static final String 	SETTING_BITRATE_TAG = "bitrate";
    public static final String 	SETTING_BITRATE_WARN_TAG = "warn";
    public static final String	SETTING_BITRATE_ERROR_TAG = "critical";
    public static final String	SETTING_AUTH_TAG = "auth";
    public static final String	SETTING_AUTH_HASH_TAG = "authhash";
    public static final String	SETTING_CARD_TAG = "card";
    public static final String	SETTING_CARD_FREE_TAG = "free";
    public static final String	SETTING_CARD_TOTAL_TAG = "total";
    public static final String	SETTING_CARD_READONLY_TAG = "readonly";
    public static final String	SETTING_CARD_STATUS_TAG = "status";
    public static final String	SETTING_CARD_FORMAT_TAG = "format";
    public static final String	SETTING_CARD_LABEL_TAG = "label";
    /**
     * This is the same string as SETTING_SERIAL_TAG. The two can be told apart only by where they
     * appear in the settings document.
     */
    public static final String	SETTING_CARD_SERIAL_TAG = "serial";
    public static final String	SETTING_CARD_PATH_TAG = "path";
    public static final String	SETTING_CARD_BLOCK_SIZE_TAG = "blocksize";
    public static final String	SETTING_CHANNEL_TAG = "channel";
    public static final String	SETTING_SSID_TAG = "ssid";
    public static final String	SETTING_WPAPSK_TAG = "wpapsk";
    public static final String	SETTING_HOST_NAME = "hostname";
    public static final String	SETTING_SIDELINK_TAG = "sidelink";
    /**
     * This is the same attribute name as SETTING_APMODE_ATTRIBUTE.
     */
    public static final String	SETTING_SIDELINK_ATTRIBUTE = "enabled";
    public static final String	SETTING_SIDELINK_CLIENT_TAG = "client";
    public static final String	SETTING_SIDELINK_CLIENT_IP_ATTRIBUTE = "ip";
    public static final String	SETTING_SIDELINK_CLIENT_SSID_ATTRIBUTE = "ssid";
    public static final String	SETTING_SIDELINK_CLIENT_STATUS_ATTRIBUTE = "status";
    public static final String	SETTING_APMODE_TAG = "ap";
    public static final String	SETTING_APMODE_ATTRIBUTE = "enabled";
    public static final String	SETTING_APMODE_CLIENTS_ATTRIBUTE = "clients";
    
    public static final String	SETTING_ERROR_TAG = "storederror";
    public static final String	SETTING_ERROR_LINE_ATTRIBUTE = "line";
    public static final String	SETTING_ERROR_DESCRIPTION_ATTRIBUTE = "description";
    public static final String	SETTING_ERROR_TIMESTAMP_ATTRIBUTE = "timestamp";
    public static final String	SETTING_ERROR_ADDRESS_ATTRIBUTE = "address";
    public static final String	SETTING_ERROR_FILE_ATTRIBUTE = "file";
    public static final String	SETTING_ERROR_PROGRAM_COUNTER_ATTRIBUTE = "pc";
    public static final String	SETTING_ERROR_VERSION_ATTRIBUTE = "version";
    
    public static final String	SETTING_BATTERY_TAG = "battery";
    public static final String	SETTING_BATTERY_STATUS_ATTRIBUTE = "status";
    public static final String	SETTING_BATTERY_VOLTAGE_ATTRIBUTE = "voltage";
    

    public static final String	SETTING_TIMEOUT_TAG = "timeout";
    public static final String  SETTING_SECURITY_TAG = "security";
    
    public static final String   SETTING_FEATURES = "features";
    public static final String   SETTING_FEATURE_EXFAT = "exfat";
    public static final String   SETTING_FEATURE_CACHE_HINT = "cachent";
    /**
     * This is the same string as SETTING_SECURITY_TAG.
     */
    public static final String   SETTING_FEATURE_SECURITY = "security";
    public static final String   SETTING_FEATURE_FW_UPDATE = "firmwareupdate";
    public static final String   SETTING_FEATURE_RESTART = "restart";

    // Sizes
    
    public static final int REPORT_INTERVAL = 100 * 1024; // 100kb
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, well inside the int limit of about 2.1 billion.
     */
    public static final int MAX_FILE_CHUNK_SIZE = 100 * 1024 * 1024; // 100mb
    public static final int THUMBNAIL_PIXEL_SIZE = 192;

    // Retention of different files on the phone
    public static final long DAYS_TO_KEEP_AUDIO_META = 14;
    /**
     * All retention periods are 14 days. As longs, 14 * 86,400,000 = 1,209,600,000 ms can be
     * computed without int overflow.
     */
    public static final long DAYS_TO_KEEP_IMAGES = 14;
    public static final long DAYS_TO_KEEP_FILE_CACHE = 14;
    public static final long DAYS_TO_KEEP_VIDEO_META = 14;
    
    public static final int DEVICE_LIFE_TIME = 16;
    
    // Firmware types
    public static final int     FIRMWARE_TYPE_DF2 = 1;
    /**
     * Firmware types start at 1, so 0 is not a valid type.
     */
    public static final int     FIRMWARE_TYPE_DF3 = 2;

    /**
     * 0 selects both device kinds, while 1 and 2 each select one.
     */
    public static final int     DEVICE_TYPE_ALL = 0; // Return both home and direct connected devices
    public static final int     DEVICE_TYPE_DIRECT = 1; // Return only direct connected devices
    public static final int     DEVICE_TYPE_HOME = 2; // Return only home network devices



}
