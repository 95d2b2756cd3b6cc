package com.AlraRel.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.DirectoryItem;
import com.AlraRel.data.PathItem;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.AlraRel.ui.IMoveAdapterHandler;
import com.AlraRel.ui.MoveListAdapter;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MovePickerActivity 
	extends 
		Activity  
	implements 	
		IFileListTaskHandler,
		IConnectivityHandler,
		IMoveAdapterHandler,
		ICreateDirectoryTaskHandler
{
	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String BACKUP_DEST = "BACKUP_DEST";
	
	private ProgressDialog _loadingData = null;
	private MoveListAdapter _adapter = null;
	private final ArrayList<PathItem> _pathQueue = new ArrayList<PathItem>();
	private FileListTask _fileTask = null;
	
	private ConnectivityHelper _connectivity = null;
	
	private Stack<DirectoryItem> _directoryItems = null;
	private String _lastDirName = "";
	private String _basePath = "";
	private boolean _isBackup = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.move_picker);
	    // The result is set to cancelled up front, so every exit except doMove() (back, cancel,
	    // finish from a lost device) reports RESULT_CANCELED.
	    setResult(RESULT_CANCELED, getIntent());
	    
	    Log.d("AlraRel", "MovePickerActivity::onCreate() - Initialized.");
	    
	    IAlraRelApplication app = (IAlraRelApplication)getApplication();
	    app.setCurrentActivity(this);
	    
	    // Make sure we're connected to an alrarel card to know if we can be here.
	    Device device = WearableSDK.getInstance().getCurrentDevice();
	    // Without a device or client settings this screen cannot work, so control returns to
	    // StartActivity.
	    if (device == null || app.getClientSettings() == null)
	    {
	    	// We have a problem here ... doubt we can connect but still let the startup code try.
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, StartActivity.class);
			startActivity(intent);
			finish();
	        return;
	    }

	    boolean hideExtensions = app.getClientSettings().getHideExtensions(); 
	    
	    getListView().setVisibility(View.VISIBLE);
	    
	    _adapter = new MoveListAdapter(this, hideExtensions, app.getSelectedItems());
        getListView().setAdapter(_adapter);
        registerForContextMenu(getListView());

        // Hide the no-files label
        getEmptyView().setVisibility(View.GONE);
		
        // Get the connectivity helper just in case
        _connectivity = new ConnectivityHelper((IAlraRelApplication)getApplication(), this, this);
      
        getEmptyView().setTextColor(Color.WHITE);
        
	    // Pull the saved directory list
	    Stack<DirectoryItem> items = app.getClientSettings().getAppStateDirectoryItems();
	    
        // Construct a fresh copy of the stack
        _directoryItems = new Stack<DirectoryItem>();
        
        // Copy the items out so we don't destroy what was stored.
        for (int i=0; i<items.size(); i++)
        {
        	DirectoryItem di = items.get(i);
        	// Only the path is copied into the fresh stack, so saved list view states are not
        	// carried over and the stored stack is never modified.
        	_directoryItems.push(new DirectoryItem(di.getPath()));
        }
	    
	    getMoveButton().setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		doMove();
	    	}
	    });
	    
	    getCancelButton().setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		doCancel();
	    	}
	    });
	    
	    _basePath = getIntent().getStringExtra(START_PATH);

	    _isBackup = getIntent().getBooleanExtra(BACKUP_DEST, false);
	    // Backup mode enables the button immediately. Otherwise it stays disabled until
	    // updateFileList() decides.
	    if (_isBackup)
	    {
	    	getMoveButton().setText(R.string.backupHere);
	    	getMoveButton().setEnabled(true);
	    	getMoveButton().getBackground().setColorFilter(null);
	    	getMoveButton().setTextColor(Color.WHITE);
	    }
	    else
	    {
	    	getMoveButton().setEnabled(false);
	    	getMoveButton().setTextColor(Color.DKGRAY);
	    }
	}
	
	/**
	 * This requires a non-empty stack. The top item is the folder being shown.
	 */
	private String getCurrentPath()
	{
		DirectoryItem di = _directoryItems.peek();
		return di.getPath();
	}
	
	private Parcelable getCurrentListState()
	{
		DirectoryItem di = _directoryItems.peek();
		return di.getListViewState();		
	}
	
	@Override
	public void onStop()
	{
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
	    
		// Ask the system to clean up anything we aren't using.
		System.gc();
		
		super.onStop();
	}
	
	@Override
	public void onRestart()
	{
	    super.onRestart();

	    IAlraRelApplication app = (IAlraRelApplication)getApplication();
	    app.setCurrentActivity(this);
	}
	
	public Context getActivityContext()
	{
		return (Context)this;
	}
	
	private ListView getListView()
	{
		return (ListView)findViewById(R.id.move_list_view);
	}
	
	private TextView getEmptyView()
	{
		return (TextView)findViewById(R.id.emptyLabel);
	}
	
	private Button getMoveButton()
	{
		return (Button)findViewById(R.id.moveButton);
	}
	
	private Button getCancelButton()
	{
		return (Button)findViewById(R.id.cancelButton);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
    	if (_connectivity != null)
    		_connectivity.onResume();
	}
	
	public void disconnected()
	{
		// Do nothing, we ignore this
	}

	public void enteredUSBMode()
	{
		// Do nothing, we ignore this
	}
	
	public void exitUSBMode()
	{
		// Do nothing, we ignore this
	}
	
	public void cardRemoved()
	{
		// Do nothing, we ignore this
	}

	public void cardInserted()
	{
		// Do nothing, we ignore this
	}
	
	public void resumeCore(boolean fromReconnect) 
	{
	    // _adapter is null when onCreate bailed out to StartActivity. In that case there is
	    // nothing to resume.
	    if (_adapter != null)
		{
	    	// Either we're reconnected or we're using the current card
	    	Device device = WearableSDK.getInstance().getCurrentDevice();
	    	if (device == null)
	    	{
	    		finish();
	    	}
	    	else
	    	{
		    	IHardwareManager hardware = device.getHardwareManager();
		    	if (hardware == null || device.getDeviceSettings() == null)
		    	{
		    		finish();
		    	}
		    	else
		    	{
					// Checks if we already have a list -- if not then we load the list from the card.
					List<FileEntry> entries = FileListTask.cachedFileEntriesForPath(getCurrentPath());
			        if (entries == null)
			        {
				       	// Show the loading box while the list is fetched
				       	showLoadingDataBox(false);
				       	loadFileList();
			        }
			        else
			        {
			        	updateFileList(getCurrentListState());
			        	// Continue with any queued directory loads
			        	nextFileList();
			        }
		    	}
	    	}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// "/" is the root and the bottom of the stack, so back leaves the activity only from
		// there.
		if (getCurrentPath().equals("/"))
		{
			// Nothing left, exit
			super.onBackPressed();
		}
		else
		{
			// Reset progress (which might be showing) and directory data
			if (_loadingData != null)
				hideLoadingDataDialog();
			_directoryItems.pop();
			
			// Get the last item in the directory path
			DirectoryItem di = _directoryItems.peek();
			if (di.getPath().equals("/"))
			{
				setTitle(R.string.moveDestination);
			}
			else
			{
				String path = di.getPath();
				if (path.endsWith("/"))
					path = path.substring(0, path.length()-1);
				// For example, "/a/b/" is trimmed to "/a/b" and split into ["", "a", "b"], so the
				// title becomes "b".
				String[] parts = path.split("/");
				if (parts.length > 0)
				{
					setTitle(parts[parts.length - 1]);
				}
			}

	       	// Checks if we already have a list -- if not then we load the list from the card.
			List<FileEntry> entries = FileListTask.cachedFileEntriesForPath(getCurrentPath());
			if (entries != null)
			{
				if (_fileTask != null)
				{
					_fileTask.cancel(true);
					_fileTask = null;
				}
				updateFileList(getCurrentListState());
				// Continue with any queued directory loads
				nextFileList();
			}
			else
			{
				// Show the loading box while the list is fetched
				showLoadingDataBox(false);
				loadFileList();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	private boolean supportDirCreate()
	{
		// Check if the card supports directory creation (build higher or equal to 577)
		boolean canCreate = false;
		Device device = WearableSDK.getInstance().getCurrentDevice();
    	if (device == null || device.getDeviceSettings() == null)
    		finish();
    	else
    	{
            int versionCode = device.getDeviceSettings().getVersionCode();
            // Folder creation needs a device build of 577 or later. Without device settings the
            // activity finishes and false is returned.
            if (versionCode >=  AlraRelConstants.BUILD_SUPPORTS_MKCOL)
            	canCreate = true;
    	}
    	return canCreate;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 	
	{
		if (supportDirCreate())
		{
			MenuItem menuItem;
			menuItem = menu.add(1, 1, 1, getResources().getString(R.string.menuCreate));
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					doDirCreate();
					return true;
				}
			});
			menuItem.setIcon(R.drawable.plus);
			// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS (API 11+)
			if (android.os.Build.VERSION.SDK_INT >= 11)
				menuItem.setShowAsAction(2);
		}
		// Returning true shows the menu even when the create item was not added.
		return true;
	}
	
	private void doDirCreate()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.createFolderTitle);
		alert.setMessage(R.string.createFolderMessage);

		// Set an EditText view to get user input 
		final EditText inputName = new EditText(this);
		inputName.setText(_lastDirName);	// Default to last value in the event we bombed out with an invalid name
		alert.setView(inputName);

		alert.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
		  	{
			    dialog.dismiss();
			    doDirCreate(inputName.getText().toString());
		  	}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			    // Cancelling forgets the remembered name, so the next dialog starts empty.
			    _lastDirName = "";
			}
		});
		alert.show();	
	}
	
	@SuppressLint("NewApi")
    private void updateFileList(Parcelable state)
    {
		// Without a device there are no entries to show
        Device device = WearableSDK.getInstance().getCurrentDevice();
        IAlraRelApplication app = ((IAlraRelApplication)getApplication());
        // Without a device, entries stays null and the empty label is shown.
        List<FileEntry> entries = device == null ? null : FileListTask.cachedFileEntriesForPath(getCurrentPath());
        if (entries == null || entries.size() == 0)
        {
	        getEmptyView().setVisibility(View.VISIBLE);
	        getListView().setVisibility(View.GONE);
        }
        else
        {
	        getEmptyView().setVisibility(View.GONE);
	        getListView().setVisibility(View.VISIBLE);
	        _adapter.setEntries(entries);
        	_adapter.setSortingValues(app.getClientSettings().getSorted(), app.getClientSettings().getSortAscending(), app.getClientSettings().getFoldersFirst());
	        _adapter.notifyDataSetChanged();
	        if (state != null)
	        	getListView().onRestoreInstanceState(state);
	        else
	        	getListView().setSelection(0);
        }
        
        if (android.os.Build.VERSION.SDK_INT >= 11)
        	invalidateOptionsMenu();	// Update the options menu (new version only)
        
        // Update the enabled status of the move button
        if (_isBackup)
        {
        	getMoveButton().setEnabled(true);
	    	getMoveButton().getBackground().setColorFilter(null);
	    	getMoveButton().setTextColor(Color.WHITE);
        }
        else if (getCurrentPath().equals(_basePath))
        {
        	getMoveButton().setEnabled(false);
	    	getMoveButton().setTextColor(Color.DKGRAY);
        }
        else
        {
        	getMoveButton().setEnabled(true);
	    	getMoveButton().getBackground().setColorFilter(null);
	    	getMoveButton().setTextColor(Color.WHITE);
        }
    }
	
	@Override
    protected void onPause()
    {
		// Stop the list loading queue and cancel any current task which was running.
    	_pathQueue.clear();
    	if (_fileTask != null)
    	{
	    	_fileTask.cancel(true);
			_fileTask = null;
    	}
    	
    	// Update the current entry's list view state if we're not at the top!
    	if (getListView().getFirstVisiblePosition() != 0)
    		_directoryItems.peek().setListViewState(getListView().onSaveInstanceState()); 
    	else
    		_directoryItems.peek().setListViewState(null);
    	
    	if (_connectivity != null)
    		_connectivity.onPause();
    	
    	hideLoadingDataDialog();
    	
    	super.onPause();
    }
	
    private void hideLoadingDataDialog()
    {
    	// Drop the loading data message
		if (_loadingData != null)
		{
			try
			{
				_loadingData.dismiss();
			} catch (IllegalArgumentException e)
			{
				Log.e("AlraRel", "MovePickerActivity::hideLoadingDataDialog() - Exception closing loading update progress box: " + e.toString());
			}
			// The field is reset even if dismiss threw, so the next showLoadingDataBox() creates a
			// new dialog.
			_loadingData = null;
		}
    }

    private void showLoadingDataBox(boolean creating)
    {
    	// Show loading data message
		if (_loadingData == null)
		{
			try
			{
			_loadingData = ProgressDialog.show(this, this.getResources().getString(R.string.pleaseWait), this.getResources().getString(creating ? R.string.loadingFolderCreate : R.string.loadingFolderData), true);
			}
			catch(WindowManager.BadTokenException ex)
			{
				Log.e("AlraRel", "MovePickerActivity::showLoadingDataBox() - Bad window handle showing dialog -->" + ex);
			}
		}
    }
	
    public void doNavigation(FileEntry entry)
    {
    	// Update the current entry's list view state if we're not at the top!
    	if (getListView().getFirstVisiblePosition() != 0)
    		_directoryItems.peek().setListViewState(getListView().onSaveInstanceState()); 
    	else
    		_directoryItems.peek().setListViewState(null);
    	
    	if (entry.isDirectory())
    	{
    		setTitle(entry.getDisplayName());
	        
	        // Set the path and update the listview
	        String path = entry.getPath();
	        // The trailing slash keeps paths consistent with the stack's convention and with the
	        // cache lookup.
	        if (!path.endsWith("/"))
	        	path += "/";
	        
	        // Push this new directory item onto the stack
	        Log.d("AlraRel", "MovePickerActivity::doNavigation() - Switching to path: " + path);
	        _directoryItems.push(new DirectoryItem(path));
	        
	        List<FileEntry> entries = FileListTask.cachedFileEntriesForPath(path);
	        // An already cached folder goes through the same path as a finished load, but without
	        // a task.
	        if (entries != null)
	        {
	        	fileListSuccessful(entries, true);
	        }
	        else
	        {
	        	// Show the loading box while the list is fetched
	        	showLoadingDataBox(false);
	        	loadFileList();
	        }
    	}
    }    

    private void loadFileList()
    {
		synchronized (_pathQueue)
	    {
    		_pathQueue.clear();
    		_pathQueue.add(0, new PathItem(getCurrentPath(), true));
	    }
		nextFileList();
    }
  
    private void nextFileList()
    {
    	PathItem pathItem;
    	synchronized (_pathQueue)
	    {
    		if (_pathQueue.isEmpty())
	    		return;
    		
    		// Get rid of the running task if we have a new one to kick off.
    		if (_fileTask != null)
    		{
    			// Only one list task runs at a time. Any running load is cancelled before the next
    			// one starts.
    			_fileTask.cancel(true);
    			_fileTask = null;
    		}
    		
    		// Pop the item we're loading for. The task lets us know what's current in our callback.
			pathItem = _pathQueue.remove(0);
	    }
    	
    	_fileTask = new FileListTask(this, pathItem.getPath(), pathItem.IsCurrent(), false);
    	_fileTask.execute(WearableSDK.getInstance().getCurrentDevice());
    }

    public void fileListCachedEntries(List<FileEntry> entries, boolean isCurrent)
    {
    	// Cached entries are not used here
    }

    public void fileListSuccessful(List<FileEntry> entries, final boolean isCurrent)
    {
    	// Calling any UI so only do it if we're the current entry
    	if (isCurrent)
    	{
	    	// Callbacks may arrive off the UI thread, so view changes are posted to it.
	    	// Non-current loads only refresh the cache.
	    	runOnUiThread(new Runnable()
			{
				public void run()
				{
					updateFileList(null);
					hideLoadingDataDialog();
			    }
	    	});
		}
    	
    	// This is cleared before nextFileList() so the finished task is not cancelled as if it
    	// were still running.
    	_fileTask = null;
    	
    	// Fetch the next file list
    	nextFileList();
    }
    
    public void fileListFailed(boolean isCurrent)
	{
		if (isCurrent)
		{
			hideLoadingDataDialog();
			showMessageBox(android.R.drawable.ic_dialog_alert, R.string.folderLoadErrorTitle, R.string.folderLoadErrorMessage, null);
			// The current directory is dropped so the view falls back to the folder the user came
			// from. The root stays on the stack when it is the only folder left.
			if (_directoryItems.size() > 1)
				_directoryItems.pop();
			updateFileList(getCurrentListState());
		}
		_fileTask = null;
		nextFileList();
	}

	private void showMessageBox(int icon, int title, int message, DialogInterface.OnClickListener listener)
    {
		AlertDialog ad = new AlertDialog.Builder(this).create();  
	    
	    // The user must press OK. The optional listener lets callers reopen the create dialog
	    // afterwards.
	    ad.setCancelable(false);
	    ad.setCanceledOnTouchOutside(false);
	    ad.setIcon(icon);
	    ad.setTitle(this.getResources().getString(title));
	    ad.setMessage(this.getResources().getString(message));
	      
       	if (listener == null)
       	{
	    	ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
	      	{  
	      		public void onClick(DialogInterface dialog, int which) 
	      		{  
	          		dialog.dismiss();                      
	      		}  
	      	});
       	}
       	else
	    	ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), listener);

       	try
       	{
	       	ad.show();  
		}
		catch(WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "MovePickerActivity::showMessageBox() - Bad window handle showing dialog -->" + ex);
		}
    }
	
	
	public static boolean isValidDirName(String name)
	{
		/*
			Do not use the following reserved names for the name of a file:
      			CON, PRN, AUX, NUL, COM1, COM2, COM3, COM4, COM5, COM6, COM7, COM8, COM9, LPT1, LPT2, LPT3, LPT4, LPT5, LPT6, LPT7, LPT8, and LPT9. Also avoid these names followed immediately by an extension; for example, NUL.txt is not recommended.
		    Do not use the following characters in the name for an object:
		    The following reserved characters:
      			< > : " / \ | ? *
		    Characters whose integer representations are in the range from zero to 31.
		    A directory or subdirectory name cannot end with a space or a period.
		 */
		Pattern p = Pattern.compile(
			"# Match a valid Windows filename (unspecified file system). \n" +                                      
			"^                                # Anchor to start of string. \n" +        
			"(?!                              # Assert filename is not: CON, PRN, \n" +
			"  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n" +
			"    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9, \n" +     
			"    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5, \n" +
			"  )                              # LPT6, LPT7, LPT8, and LPT9... \n" +
			"  (?:\\.[^.]*)?                  # followed by optional extension \n" +
			"  $                              # and end of string \n" +
			") # End negative lookahead assertion. \n" +
			"[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n" +
			"[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot. \n" + 
			"$                                # Anchor to end of string. ", 
			Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		
		Matcher m = p.matcher(name); 
		return m.matches(); 
	}
	
	private void doDirCreate(final String name)
	{
		// The short-circuit order matters. containsBadDosCharacters() rejects null and empty names
		// first, so isValidDirName() never gets a null matcher input.
		if (containsBadDosCharacters(name) || !isValidDirName(name))
		{
			showMessageBox(android.R.drawable.ic_dialog_alert, R.string.createFolderTitle, R.string.createFolderErrorMessage, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// The rejected name is remembered so the reopened dialog is prefilled with it
					// for editing.
					_lastDirName = name;
					doDirCreate();
				}
			});
		}
		else
		{			
			// Check if there is already an existing directory with this name and throw an error if so
			if (directoryExists(name))
			{
				showMessageBox(android.R.drawable.ic_dialog_alert, R.string.createFolderTitle, R.string.createFolderExistsMessage, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						_lastDirName = name;
						doDirCreate();
					}
				});
			}
			else
			{
				_lastDirName = "";
				String path = getCurrentPath();
				// Directory paths on the stack always end in "/", so appending gives the child
				// path. For example, "/docs/" + "new" gives "/docs/new".
				path += name;
				
				showLoadingDataBox(true);
				
				CreateDirectoryTask create = new CreateDirectoryTask(this, path);
				create.execute(WearableSDK.getInstance().getCurrentDevice());
			}
		}
	}
	
	// Returns true when dirName exists as a directory in the current directory entries
	// Returns false otherwise
	private boolean directoryExists(String dirName)
	{
		boolean isDirectory = false;
		
		List<FileEntry> entries = FileListTask.cachedFileEntriesForPath(getCurrentPath());
		if (entries != null && entries.size() != 0)
		{
			for (FileEntry entry : entries)
			{
				if (entry.isDirectory())
				{
					// Only directories count here, and the match ignores case, so "Docs" collides
					// with an existing "docs".
					if (dirName.equalsIgnoreCase(entry.getDisplayName()))
					{
						isDirectory = true;
						break;
					}
				}
			}
		}
		return isDirectory;
	}
	
	private boolean containsBadDosCharacters(String dirName)
	{
		// Null or empty names count as bad, as do names with any of: < > : " \ / | ? * = [ ] , ;

		boolean filtered = true;

		if (dirName != null && dirName.length() != 0)
		{
			filtered = false;
			int len = dirName.length(); 
			for (int i=0; i<len; i++)
			{
				char c = dirName.charAt(i);
				switch(c)
				{
					case '<':
					case '>':
					case ':':
					case '\"':
					case '\\':
					case '/':
					case '|':
					case '?':
					case '*':
					case '=':
					case '[':
					case ']':
					case ',':
					case ';':
				   	{
				   		filtered = true;
				   		break;
				   	}
				}
				if (filtered)
					break;
			}
		}

		return filtered;
	}
	
	public void createDirectorySuccessful(String path)
	{
		// Push this directory to the front in the directory browsing and reload
		
		// Update the current entry's list view state if we're not at the top!
    	if (getListView().getFirstVisiblePosition() != 0)
    		_directoryItems.peek().setListViewState(getListView().onSaveInstanceState()); 
    	else
    		_directoryItems.peek().setListViewState(null);
    	
		String oldPath = getCurrentPath();
	    String newPath = path;
        if (!path.endsWith("/"))
        	newPath += "/";
    	
    	// Switch to the new folder and show its new contents
    	_directoryItems.push(new DirectoryItem(newPath));
    	
    	// Get the last item in the directory path
		DirectoryItem di = _directoryItems.peek();
		String pathStr = di.getPath();
		if (pathStr.endsWith("/"))
			pathStr = pathStr.substring(0, pathStr.length()-1);
		String[] parts = pathStr.split("/");
		if (parts.length > 0)
		{
			setTitle(parts[parts.length - 1]);
		}
    	
    	// This replaces the whole queue with the new folder, marked current, and starts loading it
    	// at once.
    	loadFileList();
    	
    	synchronized (_pathQueue)
	    {
    		// This must come after loadFileList(), which clears the queue and starts the new
    		// folder's load. The parent path is then queued as non-current, so its cached listing
    		// is refreshed to include the new folder without touching the UI. If it were queued
    		// before that call, it would be wiped.
    		_pathQueue.add(new PathItem(oldPath, false));
	    }
	}
	
	public void createDirectoryFailed(boolean cardError, String path)
	{
		hideLoadingDataDialog();
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.createFolderTitle, R.string.createFolderFailedMessage, null);
	}
	
	private void doCancel()
	{
		this.finish();
	}
	
	private FileEntry isConflictWithEntries(List<FileEntry> entries)
	{
		FileEntry conflictWith = null;
		
	    IAlraRelApplication app = (IAlraRelApplication)getApplication();
	    List<FileEntry> itemsToMove = app.getSelectedItems();
	    
	    main_loop:
		for (FileEntry entry : itemsToMove)
		{
			String fname = entry.getDisplayName() + entry.getExtension();
			for (FileEntry entry2 : entries)
			{
				String fname2 = entry2.getDisplayName() + entry2.getExtension();
				// The comparison is exact and case-sensitive on name plus extension. It returns
				// the first selected item that clashes, and null if none do.
				if (fname.equals(fname2))
				{
					conflictWith = entry;
					break main_loop;
				}
			}
		}
		return conflictWith;
	}
	
	private void doMove()
	{
		if (!_isBackup)
		{
			// Get the current list of entries and compare to their names to what we're copying ... throw up an error if there is a conflict
		    List<FileEntry> entries = FileListTask.cachedFileEntriesForPath(getCurrentPath());
		    if (entries == null)
		    {
		    	return;
		    }
		    FileEntry fx = isConflictWithEntries(entries);
		    if (fx != null)
		    {
		    	if (fx.isDirectory())
		    	{
					showMessageBox(android.R.drawable.ic_dialog_alert, R.string.moveDialogExistsTitleDirectory, R.string.moveDialogExistsMessageDirectory, null);
		        	return;
		    	}
		    	else
		    	{
					showMessageBox(android.R.drawable.ic_dialog_alert, R.string.moveDialogExistsTitleFile, R.string.moveDialogExistsMessageFile, null);
		    		return;
		    	}
		    }
		}
		
		// No conflict items so move to the destination
		String path = getCurrentPath();
		// The trailing slash is stripped except at the root. "/docs/" becomes "/docs", while "/"
		// stays "/".
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		
		// The chosen path goes back to the caller in the same intent that started this activity.
		getIntent().putExtra(RESULT_PATH, path);
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
