package com.AlraRel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.AlraRel.data.ClientSettingsManager;
import com.AlraRel.data.DirectoryItem;
import com.AlraRel.data.IClientSettingsManager;
import com.AlraRel.data.UpgradeManager;
import com.AlraRel.ui.PictureItem;
import com.AlraRel.ui.activities.MusicActivity;
import com.AlraRel.ui.activities.StartActivity;
import com.lorberia.sdk.IAPConnectionKilledHandler;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.IInternetCheckTaskHandler;
import com.lorberia.sdk.tasks.InternetCheckTask;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

public class AlraRelApplication extends Application implements IAlraRelApplication, IDeviceFilter, IInternetCheckTaskHandler, IAPConnectionKilledHandler  {
	private static IAlraRelApplication _instance = null;
    /**
     * Gets a reference to the global application class.
     *
     * @return A reference to the global application class.
     */
    public static IAlraRelApplication getApplication()
    {
    	return _instance;
    }

    public AlraRelApplication()
	{
    	// Set when Android instantiates the application, so getApplication() returns this object
    	// before onCreate runs.
    	_instance = this;
	}
    
    @Override
    public void onTerminate()
    {
        super.onTerminate();
        WearableSDK sdk = WearableSDK.getInstance();
        sdk.terminate();
    }
    
    @Override
    public void onLowMemory() {
    	Log.d("WearableSDK","AlraRelApplication::onLowMemory() - LOW MEMORY WARNING!!");
    	super.onLowMemory();
    	WearableSDK sdk = WearableSDK.getInstance();
    	sdk.lowMemory();
    }
    
	@Override
	public void onCreate(){
		super.onCreate();
		
		// This replaces any previously installed default handler. For an exception on the main thread
		// that handler is called afterwards, or the process is killed if there was none; on other
		// threads the exception is only printed. The stack trace is written to stderr twice: once as
		// text, once directly.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
		    public void uncaughtException(Thread t, Throwable e) {
		        //logging or tracking the crash.
		        final Writer result = new StringWriter();
		        final PrintWriter printWriter = new PrintWriter(result);
		        e.printStackTrace(printWriter);
		        System.err.println(result);
		        e.printStackTrace();
		        if (t == Looper.getMainLooper().getThread()) {
		            if (previousHandler != null) {
		                previousHandler.uncaughtException(t, e);
		            } else {
		                Process.killProcess(Process.myPid());
		            }
		        }
		    }
		});
		// Registers this object as the IAPConnectionKilledHandler for the SDK created here.
		WearableSDK sdk = new WearableSDK();
		sdk.init(this, 0);
		sdk.setConnectionKilledHandler(this);
	}

	@Override 
	public void userDisconnectedAPModeDevice() {
		// StartActivity is launched with the extra "flag" = "2", the same value doWifiKill uses.
		Intent intent = new Intent(getApplicationContext(), StartActivity.class);
	    intent.putExtra("flag", "2");

        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
        // FLAG_ACTIVITY_CLEAR_TASK is only added on API 11 and later.
        if (Build.VERSION.SDK_INT>=11)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|
            Intent.FLAG_ACTIVITY_CLEAR_TASK);
        else
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        getApplicationContext().startActivity(intent);
	}

	@Override
	public void clientInit(int flags) {
		Log.d("WearableSDK","AlraRelApplication::clientInit() - Setting up application for client use...");
		// The guard only holds once init has finished, because _initCalled is set at the very end.
		if (_initCalled)
		{
			Log.e("WearableSDK","AlraRelApplication::clientInit() - Application init called more than once...skipping...");
			return;
		}
		
		try {
    		_clientSettings = new ClientSettingsManager(getApplicationContext(),
    				"AlraRel", 22);
		}
		catch (SQLiteException e)
		{
			Log.e("WearableSDK","AlraRelApplication::clientInit() - SQLException while trying to init DB...reseting db");
			getApplicationContext().deleteDatabase("AlraRel");
			try {
	    		_clientSettings = new ClientSettingsManager(getApplicationContext(),
	    				"AlraRel", 22);
			}
			catch (SQLiteException e2)
			{
				Log.e("WearableSDK","AlraRelApplication::clientInit() - SQLException after performing DB reset");
				Log.e("WearableSDK","AlraRelApplication::clientInit() - Cannot load DB...Killing process.");
				Process.killProcess(Process.myPid());
			}
		}
			
		// upgrade flag
		if ((flags & AlraRelConstants.INIT_FLAGS_V1_CLEANUP) != 0)
		{
			UpgradeManager manager = new UpgradeManager(getApplicationContext());
			manager.runV1CleanupIfNeeded();
		}
		
		// reset flag
		if ((flags & AlraRelConstants.INIT_FLAGS_RESET_STATE) != 0)
		{
            //update state
            setWasPlayingAudio(false);
            clearBackgroundFlag();
            _clientSettings.setAppStateShowPrompter(false);
            _clientSettings.setAppStateShowWifiSettingsWarning(true);
            setUpdatingFirmware(false);
            setFirmwareCheck(false);
            setDisableWifiOnExitFlag(false);
            setIntentFile(null);
            setCurrentFileEntry(null);
            
            //empty stack for file manager
            Stack<DirectoryItem> directoryItems = new Stack<DirectoryItem>();
            directoryItems.push(new DirectoryItem("/"));
            _clientSettings.setAppStateDirectoryItems(directoryItems);
            
            // clear passwords
            _clientSettings.clearTempPasswords();
		}
		
        // _hasInternet stays false until this check reports back through internetCheckComplete.
        InternetCheckTask task = new InternetCheckTask(this);
        task.execute(getApplicationContext());
		_initCalled = true;
		
		Log.d("WearableSDK","AlraRelApplication::clientInit() - Application ready for client use.");
	}

    /*
     * Updates the value for showing the prompter
     */
    public void updatePromptCount() {
        // A count of -1 disables the prompter for good, until resetPrompter stores 0. From 0 the
        // count climbs by one per call up to 4. Every call after that sets the prompter to be
        // shown. After a reset, the fifth call is the first to enable it.
        validateAppState();
        
        int promptCount = _clientSettings.getPrompterCount();
        // don't do anything if we are disabled
        if (promptCount != -1) {
            // if we are still under 4 start counting up
            if (promptCount < AlraRelConstants.LAUNCHES_FOR_PROMPTER){
                _clientSettings.setPrompterCount(promptCount + 1);
            }
            else { // enable prompter again
                _clientSettings.setAppStateShowPrompter(true);
            }
        }
    }

	/**
	 * Indicates if showing the prompter is enabled.
	 * @return True if the prompter should be shown. False otherwise.
	 */
	public boolean shouldShowPrompter() {
		validateAppState();
        return _clientSettings.getAppStateShowPrompter();
    }

    /**
     * *Indicates that the prompter has been shown and disables it
     */
    public void prompterShown() {
        validateAppState();
        // Storing -1 stops updatePromptCount from counting or re-enabling the prompter.
        _clientSettings.setPrompterCount(-1);
        _clientSettings.setAppStateShowPrompter(false);
    }

    /**
     * Resets the prompter
     */
    public void resetPrompter() {
        validateAppState();
        _clientSettings.setPrompterCount(0);
        _clientSettings.setAppStateShowPrompter(false);
    }
    
    /**
     * Indicates if a warning about connectivity settings should be shown.
     * @return true if the warning should be shown. False otherwise.
     */
    public boolean shouldShowWifiWarning() {
    	validateAppState();
        return _clientSettings.getAppStateShowWifiSettingsWarning();
    }
    
    /**
     * Indicates that the connectivity settings warning was shown and will not be shown again.
     */
    public void shownWifiWarning() {
    	validateAppState();
        _clientSettings.setAppStateShowWifiSettingsWarning(false);
    }
    
	/**
	 * Returns the current Activity
	 * 
	 * @return The current top level Activity
	 */
	@Override
	public Activity getCurrentActivity() {
		return _currentActivity;
	}
	
	/**
	 * Sets the currently active activity.
	 */
	@Override
    public void setCurrentActivity(Activity activity) { _currentActivity = activity; };
	
    /**
     * Returns the current client settings.
     * 
     * @return The current client settings.
     */
	@Override
    public IClientSettingsManager getClientSettings() {
		validateAppState();
    	return _clientSettings;
    }

    /**
     * Returns the version name of the application.
     * 
     * @return The version name of the application. 
     */
	@Override
    public String getAppVersionName() {
    	// Falls back to "1.0" when the package lookup fails.
    	String version = "1.0";
    	try {
    		version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		Log.e("WearableSDK", e.getMessage());
    	}
    	
    	return version;
    }
    
    /**
     * Returns the version code of the application.
     * 
     * @return The version code of the application. 
     */
	@Override
    public int getAppVersionCode() {
    	// Falls back to 1 when the package lookup fails.
    	int version = 1;
    	try {
    		version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		Log.e("WearableSDK", e.getMessage());
    	}
    	
    	return version;
    }
    
    /**
     * Indicates if the firmware check already occurred or not.
     * 
     * @return True if the firmware check already occurred. False otherwise.
     */
	@Override
    public boolean didFirmwareCheck() {
    	validateAppState();
    	return _clientSettings.getAppStateCheckedFirmware();
    }
    
    /**
     * Use to set the state of whether the firmware update was checked or not.
     * 
     * @param check Use true to indicate the firmware update was checked. Use false otherwise. 
     */
	@Override
    public void setFirmwareCheck(boolean check) {
    	validateAppState();
    	_clientSettings.setAppStateCheckedFirmware(check);
    }
    
    /**
     * Indicates if the application is currently updating the firmware.
     * 
     * @return true if the application is updating the firmware. False otherwise.
     */
	@Override
    public boolean isUpdatingFirmware() {
    	validateAppState();
    	return _clientSettings.getAppStateIsUpdatingFirmware();
    }
    
    /**
     * Use to inform the application that it is or is not updating the firmware
     * 
     * @param updating Use true to indicate the firmware is being updated. Use false otherwise.
     */
	@Override
    public void setUpdatingFirmware(boolean updating) {
    	validateAppState();
    	_clientSettings.setAppStateIsUpdatingFirmware(updating);
    }
    
    /**
     * Determines if the app was previously in the background.
     * 
     * @return True if the app was previously in the background. False otherwise.
     */
	@Override
    public boolean wasInBackground() {
    	validateAppState();
    	return _clientSettings.getAppStateWasInBackground();
    }
    
    /**
     * Method used to clear whether the application was backgrounded.
     * 
     */
	@Override
    public void clearBackgroundFlag() {
    	validateAppState();
    	_clientSettings.setAppStateWasInBackground(false);
    }
    
    /**
     * Method used to check if the application is now in the background and then updates the 
     * background flag.
     * 
     */
	@Override
    public void updateBackgroundFlag() {
    	validateAppState();
    	_clientSettings.setAppStateWasInBackground(isApplicationBroughtToBackground());
    }
    
    /**
     * Indicates if we were playing audio from the SSID before.
     */
	@Override
    public boolean wasPlayingAudio() {
    	validateAppState();
    	return _clientSettings.getAppStateWasPlayingAudio();
    }
    
    /**
     * Allows client code to set whether we are playing audio or not.
     */
	@Override
    public void setWasPlayingAudio(boolean value) {
    	validateAppState();
    	_clientSettings.setAppStateWasPlayingAudio(value);
    }
    
    /**
     * Only the top task is inspected. If its top activity belongs to another package, the app
     * counts as backgrounded. An empty task list counts as foreground.
     */
    private boolean isApplicationBroughtToBackground() {
    	ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
    	if (!taskList.isEmpty()) {
    		ComponentName topActivity = taskList.get(0).topActivity;
    		String actPackage = topActivity.getPackageName();
    		String ourPackage = getPackageName();
    		if (actPackage.compareTo(ourPackage) != 0) {
    			return true;
    		}
    	}
    	return false;
    }
    
	/**
	 * Formats the file size to a human readable value
	 * 
	 * @param size The size of the file
	 * @return File size in human readable format.
	 */
    public static String formatSizeNoDecimal(long size) {
    	// Units are decimal (1000), not 1024. Output uses %.0f, so 2,600 gives "3KB" and 999 gives
    	// "999B". The default locale decides the decimal separator.
    	final int OneK = 1000;
    	if (size < OneK) {
    		return String.format(Locale.getDefault(), "%dB", size);
    	}
    	else if (size < Math.pow(OneK, 2)) {
    		return String.format(Locale.getDefault(), "%.0fKB", size/(float)OneK);
    	}
    	else if (size < Math.pow(OneK, 3)) {
    		return String.format(Locale.getDefault(), "%.0fMB", (float)((float)size/Math.pow(OneK, 2)));
    	}
    	else {
    		return String.format(Locale.getDefault(), "%.0fGB", (float)((float)size/Math.pow(OneK, 3)));
    	}
    }
    
    /**
     * Formats the file size to a human readable value
     * 
     * @param size The size of the file
     * @return File size in human readable format.
     */
    public static String formatSize(long size) {
    	// Same thresholds as formatSizeNoDecimal but with one decimal. For example, 1,500 gives
    	// "1.5KB" and 1,000,000 gives "1.0MB".
    	final int OneK = 1000;
    	if (size < OneK) {
    		return String.format(Locale.getDefault(), "%dB", size);
    	}
    	else if (size < Math.pow(OneK, 2)) {
    		return String.format(Locale.getDefault(), "%.1fKB", size/(float)OneK);
    	}
    	else if (size < Math.pow(OneK, 3)) {
    		return String.format(Locale.getDefault(), "%.1fMB", (float)((float)size/Math.pow(OneK, 2)));
    	}
    	else {
    		return String.format(Locale.getDefault(), "%.1fGB", (float)((float)size/Math.pow(OneK, 3)));
    	}
    }
    
    /** 
     * Gets a date in the default time zone, accounting for
     * Daylight Savings.
     * 
     * @precondition The time from "created" is a valid GMT time.
     * @return Returns a date in the default time zone.
     */
    public static Date getDateInTimeZone(Date created) {
    	// The input is read as a GMT instant. GMT has a zero raw offset and no daylight saving, so
    	// the first two adjustments add nothing. The default zone's offset is then added. For
    	// example, with a default zone at +2h (7,200,000 ms), 10:00 becomes 12:00 in the returned
    	// Date.
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(created.getTime());
        
        TimeZone fromTZ = TimeZone.getTimeZone("GMT");
        TimeZone toTZ = TimeZone.getDefault();
        
    	c.setTimeZone(fromTZ);
    	c.add(Calendar.MILLISECOND, fromTZ.getRawOffset() * -1);
        if(fromTZ.inDaylightTime(c.getTime())){
        	c.add(Calendar.MILLISECOND, c.getTimeZone().getDSTSavings() * -1);
        }
        
        c.add(Calendar.MILLISECOND, toTZ.getRawOffset());
        // Daylight time is tested on the already shifted time, not on the original instant.
        if(toTZ.inDaylightTime(c.getTime())){
        	c.add(Calendar.MILLISECOND, toTZ.getDSTSavings());
        }
        
        return c.getTime();
    }
    
	/**
     * The top of the stack keeps track of the current
     * directory in the file browsing stack. The bottom of the stack 
     * is the root directory.
     * 
     * @return The current directory in the file browsing stack
     */
	@Override
    public DirectoryItem getCurrentDirectory() {
        validateAppState();
        return _clientSettings.getAppStateDirectoryItems().peek();
    }
	
	/** 
     * Pushes the currently selected directory in the file browser
     * onto the stack.
     * 
     * @param item The item to push onto the stack.
     */
	@Override
    public void pushCurrentDirectory(DirectoryItem item) {
        validateAppState();
        _clientSettings.getAppStateDirectoryItems().push(item);
        // The changed stack is stored again so the settings manager records the push.
        _clientSettings.setAppStateDirectoryItems(_clientSettings.getAppStateDirectoryItems());
    }
	
	/**
	 * Navigates up a level to the previous directory.
	 */
	@Override
    public void popCurrentDirectory() {
        validateAppState();
        // The "/" root is never popped, so getCurrentDirectory always has an entry to peek at.
        if(!"/".equals(_clientSettings.getAppStateDirectoryItems().peek().getPath())) {
            _clientSettings.getAppStateDirectoryItems().pop();
            _clientSettings.setAppStateDirectoryItems(_clientSettings.getAppStateDirectoryItems());
        }
    }
	
	/**
	 * Returns the current file browser selected file entry.
	 * 
	 * @return The current file entry.
	 */
	@Override
    public FileEntry getCurrentFileEntry() {
        validateAppState();
        return _clientSettings.getAppStateCurrentFileEntry();
    }
    
	/**
	 * Sets the current file browser selected file entry.
	 * 
	 * @param entry The current file entry
	 */
	@Override
    public void setCurrentFileEntry(FileEntry entry) {
        validateAppState();
        _clientSettings.setAppStateCurrentFileEntry(entry);
    }
    
    /** 
     * The top of the stack keeps track of the current
     * directory in the file browsing stack. The bottom of the stack 
     * is the root directory.
     * 
     * @return The current directory in the file browsing stack
     */
	public DirectoryItem getCurrentLocalDirectory() {
        validateAppState();
        Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
        // Returns null when the local stack is missing or empty. Unlike the remote stack, this one
        // has no guaranteed root entry.
        if(items != null && items.size() > 0) {
        	return items.peek();
        }
        return null;
    }
	
	/** 
     * Pushes the currently selected directory in the local file browser
     * onto the stack.
     * 
     * @param item The item to push onto the stack.
     */
	public void pushCurrentLocalDirectory(DirectoryItem item) {
        validateAppState();
        Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
        if(items == null) {
        	items = new Stack<DirectoryItem>();
        }
        
        
        items.push(item);
        _clientSettings.setAppStateLocalDirectoryItems(items);
    }
	
	/**
	 * Navigates up a level to the previous directory.
	 */
	public void popCurrentLocalDirectory() {
        validateAppState();
        Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
        if(items != null && items.size() > 0) {
            items.pop();
        }
    }
	
	/**
	 * Removes the entire local directory stack.
	 * 
	 * Used to exclude the current 'relative' root based on the device's external storage directory.
	 * 
	 */
	public void popAllLocalDirectories() {
        validateAppState();
        Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
        // The cleared stack is only stored when it held entries. A missing stack stays missing.
        if(items != null && items.size() > 0) {
            items.clear();
            _clientSettings.setAppStateLocalDirectoryItems(items);
        }
    }
	
	public boolean isRootLocalDirectory() {
        validateAppState();
        Stack<DirectoryItem> items = _clientSettings.getAppStateLocalDirectoryItems();
        // A missing stack, an empty stack or a single entry all count as the root.
        if(items == null || items.size() <= 1) {
            return true;
        }
        return false;
    }
	
	/**
	 * Maintains a list of local files for a particular local directory in the save files UI.
	 */
	public ArrayList<FileEntry> getCurrentLocalFileEntries() {
        validateAppState();
        return _clientSettings.getAppStateLocalFileEntries();
	}
	
	/**
	 * Sets the list of currently displayed local files.
	 */
	public void setCurrentLocalFileEntries(ArrayList<FileEntry> entries) {
        validateAppState();
        _clientSettings.setAppStateLocalFileEntries(entries);
	}

    /**
     * Gets the URI of the file to copy onto the device.
     * 
     * @return The URI of the file to copy on the device.
     */
	@Override
    public Uri getIntentFile() {
        validateAppState();
        String uri = _clientSettings.getAppStateIntentURI();
        // A null stored URI returns null instead of parsing.
        if(uri == null) {
            return null;
        }
        return Uri.parse(_clientSettings.getAppStateIntentURI()); 
    }

    /**
     * Sets the URI of the file to copy from to the device.
     * 
     * @param localFile The URI of the file to copy from to the device.
     */
	@Override
    public void setIntentFile(Uri localFile) {
        validateAppState();
        
        // A null URI is stored as null. Anything else is stored in its string form.
        if(localFile == null) {
            _clientSettings.setAppStateIntentURI(null);
        }
        else {
            _clientSettings.setAppStateIntentURI(localFile.toString());
        }
    }
    
    /**
     * Indicates if the device should disable Wifi when exiting.
     * 
     * @return True if the wifi on the device should be disabled when exiting. False otherwise.
     */
	@Override
    public boolean getDisableWifiOnExitFlag(){
        validateAppState();
        return _clientSettings.getAppStateDisableFlag();
    }
	
	/**
	 * Sets the application flag for determining if the wifi should be disabled when the app is exited.
	 * 
	 * @param flag True if wfi should be disabled when the app is exited.
	 */
	@Override
    public void setDisableWifiOnExitFlag(boolean flag) {
        validateAppState();
        _clientSettings.setAppStateDisableFlag(flag);
    }
	
	/**
	 * Resets the stored file information.
	 */
	@Override
	public void resetFileData() {
		Log.d("WearableSDK","WearableApplication::resetFileData() - Resetting file cache and directory stack");
        validateAppState();
        // The directory stack is replaced with a new one holding only the "/" root.
        Stack<DirectoryItem> items = new Stack<DirectoryItem>();
        items.push(new DirectoryItem("/"));
        _clientSettings.setAppStateDirectoryItems(items);
	}
	
	@Override
	public boolean supportsSideLink() {
		validateAppState();
        // With no current device, or no device settings, SideLink is assumed supported. Only a
        // known version code below 669 disables it.
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device != null)
        {
            ISettingsManager settings = device.getDeviceSettings();
            if (settings != null)
            {
            	if (settings.getVersionCode() < AlraRelConstants.BUILD_SUPPORTS_SIDELINK)
            		return false;
            }
        }
        return true;
	}
	
	/**
	 * Stores the current track in the playlist that is being played.
	 * 
	 * @return the current track in the playlist.
	 */
	@Override
	public int getAudioIndex() {
        validateAppState();
        return _clientSettings.getAppStateAudioIndex();
	}
	
	/**
	 * Sets the index of the current track in the playlist.
	 * 
	 * @param newIndex The index of the current track in the playlist.
	 */
	@Override
	public void setAudioIndex(int newIndex) {
        validateAppState();
	    _clientSettings.setAppStateAudioIndex(newIndex);
	}
	
	/**
	 * Stores the current image index in the presenter playlist.
	 * 
	 * @return the current image in the presenter playlist.
	 */
	@Override
	public int getImageIndex() {
        validateAppState();
        return _clientSettings.getAppStatePictureIndex();
	}
	
	/**
	 * Sets the index of the current image in the presenter playlist.
	 * 
	 * @param newIndex The index of the current image in the playlist.
	 */
	@Override
	public void setImageIndex(int newIndex) {
        validateAppState();
	    _clientSettings.setAppStatePictureIndex(newIndex);
	}
	
    //fields
    public static int AUDIO_NOTIFY_ID = 42;
    private List<PictureItem> _selectedPictureItems = null;
    protected IClientSettingsManager _clientSettings = null;
    /**
     * Volatile, because these fields can be written and read from different threads, for example
     * the internet check callback.
     */
    private volatile Activity _currentActivity = null;
    private volatile boolean _initCalled = false;
    private volatile boolean _hasInternet = false;
    private List<File> _selectedFiles = null;
    private List<FileEntry> _selectedItems = null;
    
    /**
     * Gaurd method to ensure that the application object was properly initialzed and able to
     * access client settings.
     */
    protected void validateAppState() {
    	// Settings can be missing when this object is used before clientInit ran. _initCalled is
    	// cleared first so the guard in clientInit does not skip the lazy setup.
    	if (_clientSettings == null) {
    		_initCalled = false;
            clientInit(0);
    	}
    	
    	// Ensure we have an initizlied directory item
    	Stack<DirectoryItem> items = _clientSettings.getAppStateDirectoryItems();
        if(items == null) {
            items = new Stack<DirectoryItem>();
            items.push(new DirectoryItem("/"));
            _clientSettings.setAppStateDirectoryItems(items);
        }
    }
	
    /**	
     * The user has requested that they should be "warned" about the Wifi and
     * Wifi assist settings in certain versions of Android.
	 * 
	 * @return True if it is possible to display the warning. False otherwise.
	 */
	@Override
	public boolean needToWarnAboutConnectivitySettings() {
    	// The warning counts as shown only when one of the settings is on and the Wifi IP settings
    	// screen can be resolved. It is then marked as shown, so it returns true at most once
    	// until the stored flag is set again.
    	if (shouldShowWifiWarning()) {
    		if (isScanAlwaysEnabled() || isPoorNetworkAvoidanceEnabled()) {
    			Intent intent = new Intent("android.settings.WIFI_IP_SETTINGS");
    			if (activityExists(intent)) {
    				shownWifiWarning();
    				return true;
    			}
    		}
    	}
    	return false;
    }
	
	/**
	 * Checks to see if Wifi scanning is available. Disabling Wifi scanning prevents the phone
	 * from keeping Wifi on after sleep.
	 * 
	 * @return True if Wifi scan is available. False otherwise.
	 */
	@SuppressLint("NewApi")
	private boolean isScanAlwaysEnabled() {
		ContentResolver cr = getContentResolver();
		int result = -1;
		// The setting is read from Settings.Global from API 17 and from Settings.Secure on API
		// 15–16. Below 15 it is treated as off. A missing value stays -1 and so counts as off.
		if (Build.VERSION.SDK_INT >= 17) {
			result = Settings.Global.getInt(cr, "wifi_scan_always_enabled", result);
		} else if (Build.VERSION.SDK_INT >= 15) {
			result = Settings.Secure.getInt(cr, "wifi_scan_always_enabled", result);
		} else {
			return false;
		}
		return result == 1;
	}
	
	/**
	 * Determines if the Wifi Assisted setting is enabled. Checks the security settings through
	 * reflection if the WifiWatchdog field is inaccessible.
	 * 
	 * @return True if Wifi assisted is enabled. False otherwise.
	 */
	@SuppressLint("NewApi")
	private boolean isPoorNetworkAvoidanceEnabled() {
		ContentResolver cr = getContentResolver();
		int result = -1;
		// Try to read the Wifi Watchdog setting
		if (Build.VERSION.SDK_INT >= 17) {
			result = Settings.Global.getInt(cr, "wifi_watchdog_poor_network_test_enabled", result);
		} else if (Build.VERSION.SDK_INT >= 15) {
			result = Settings.Secure.getInt(cr, "wifi_watchdog_poor_network_test_enabled", result);
		} else {
			return false;
		}
		boolean isDisabled = result == 1;
		
		// If the flag was set we are done
		if (result != -1 || Build.VERSION.SDK_INT < 17) {
			return isDisabled;
		}
		
		/**
		 * If the Wifi Watchdog is not readable, we try to get the default using reflection.
		 */
		boolean defaultValue = false;
		// On API 17+ with no stored value, the platform default is read by reflection. Any failure
		// leaves defaultValue false.
		try
		{
			Field defaultField = Class.forName("android.net.wifi.WifiWatchdogStateMachine").
					getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
			if (!defaultField.isAccessible()) {
				defaultField.setAccessible(true);
			}
			defaultValue = defaultField.getBoolean(null);
		}
		catch (IllegalAccessException e) {} // Do nothing, using default
		catch (NoSuchFieldException e) {}
		catch (ClassNotFoundException e) {}
		catch (IllegalArgumentException e) {}
		
		return defaultValue;
	}
	
	private boolean activityExists(Intent intent) {
		// MATCH_DEFAULT_ONLY limits the lookup to activities that accept CATEGORY_DEFAULT, which
		// are the ones startActivity would reach.
		ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null;
	}

	/**
	 * Checks if there is a current Internet connection. This is cached when the application starts up.
	 * 
	 * @return True if there is a current Internet connection. False otherwise.
	 */
	@Override
	public boolean hasInternetConnection() {
		return _hasInternet;
	}

	/**
	 * Caches if the application currently has an Internet connection.
	 */
	@Override
	public void internetCheckComplete(boolean status) {
		_hasInternet = status;
	}

	/**
	 * Returns to the start screen after the wifi was killed. The start activity is launched from
	 * the current activity if there is one, otherwise from the application context in a new task.
	 */
	@SuppressLint("InlinedApi")
	public void doWifiKill() {
        // With a current activity, the start screen is launched from that activity's task.
        // Otherwise it is launched from the application context, with the same flags as
        // userDisconnectedAPModeDevice.
        if(getCurrentActivity() != null) {
        	Intent intent = new Intent(getApplicationContext(), StartActivity.class);
    	    intent.putExtra("flag", "2");

            if (Build.VERSION.SDK_INT>=11) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            
            getCurrentActivity().startActivity(intent);
        }
        else {
        	Intent intent = new Intent(getApplicationContext(), StartActivity.class);
    	    intent.putExtra("flag", "2");

            if (Build.VERSION.SDK_INT>=11)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
            else
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

            getApplicationContext().startActivity(intent);
        }
	}
	
	/**
	 * Returns a bitmap representing the device
	 * 
	 * @return The representative bitmap image of the device
	 */
	public Bitmap getDeviceImage() {
		Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
		if (currentDevice != null) {
			// The device is matched by its MAC, in this order, and the first match wins. An
			// unmatched MAC or no current device returns null.
			String mac = currentDevice.getMAC();
			if (SettingsManager.isA01(mac)) {
				return BitmapFactory.decodeResource(getResources(), R.drawable.a01);
			}
			if (SettingsManager.isA02S(mac)) {
				return BitmapFactory.decodeResource(getResources(), R.drawable.a02s);
			}
			if (SettingsManager.isA03S(mac)) {
				return BitmapFactory.decodeResource(getResources(), R.drawable.a03s);
			}
			if (SettingsManager.isA02(mac)) {
				return BitmapFactory.decodeResource(getResources(), R.drawable.a02);
			}
		}
		return null;
	}
	
	
	/**
	 * Sets up the correct notification for music transfers
	 * 
	 * @param type The type of notification
	 */
	@Override
	public void createAudioNotification(int type, String title) {
        // Take care of the icon
        int iconID = 0;
        // Type 1 uses the play icon and type 2 the pause icon. Any other type leaves the icon id
        // at 0.
        switch (type) {
        	case AlraRelConstants.AUDIO_PLAY_ICON:
                iconID = R.drawable.play_notify;
        		break;
        	case AlraRelConstants.AUDIO_PAUSE_ICON:
        		iconID = R.drawable.pause_notify;
        		break;
        	default:
        		break;
        }
        // Setup intent to launch music activity
        Intent notificationIntent = new Intent(getApplicationContext(), MusicActivity.class);
        notificationIntent.putExtra("flag", "1");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
        		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(getApplicationContext())
        		.setSmallIcon(iconID)
        		.setContentTitle(title)
        		.setContentText("Touch to view music player.")
        		.setWhen(System.currentTimeMillis())
        		.setContentIntent(contentIntent)
        		.setOngoing(true)
        		.build();
        // Show the notification and keep track that we were playing audio
		NotificationManager notify = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed AUDIO_NOTIFY_ID makes each call replace the previous audio notification
		// instead of adding another.
		notify.notify(AUDIO_NOTIFY_ID, notification);
		setWasPlayingAudio(true);
	}
	
	/**
	 * Deletes the audio notification
	 * 
	 * @param wasConnectionLost True if the connection was lost.
	 */
	@Override
	public void cancelAudioNotification(boolean wasConnectionLost) {
		NotificationManager notify = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notify.cancel(AUDIO_NOTIFY_ID);
        // After a lost connection the stored playing flag stays true. Only a deliberate cancel
        // clears it.
        if (!wasConnectionLost)
        	setWasPlayingAudio(false);
	}
	
	/*
	 * Indicates if a specific device should be allowed into the list.
	 * 
	 * @param device The device to verify
	 */
	@Override
	public boolean allowDevice(Device device) {
		// Every device is accepted into the list.
		return true;
	}
	
	/**
	 * Gets the list of picture items to be presented in the Presenter.
	 * 
	 * @return The list of picture items to be presented.
	 */
	@Override
	public List<PictureItem> getSelectedPictureItems() {
		return _selectedPictureItems;
	}
	
	/**
	 * Sets the list of picture items to be presented in the Presenter.
	 * 
	 * @param images The list of images to include in the presentation. 
	 */
	@Override
	public void setSelectedPictureItems(List<PictureItem> images) {
		_selectedPictureItems = images;
	}
	
	@Override
	public List<File> getSelectedFiles() {
		return _selectedFiles;
	}
	
	@Override
	public void setSelectedFiles(List<File> files) {
		_selectedFiles = files;
	}

	@Override
	public List<FileEntry> getSelectedItems() {
		return _selectedItems;
	}
	
	@Override
	public void setSelectedItems(List<FileEntry> items) {
		_selectedItems = items;
	}
	
	public boolean hasAnalytics() { return false; }
	
	protected String getAppCode() {
		return "com.alrarel.BackgroundTransferService.action.NOTIFY";
	}
}
