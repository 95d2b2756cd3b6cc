/*
 * Lets the user pick local photos or movies from a grid and uploads the chosen ones, one after
 * another, into the current directory of the connected wearable device. onCreate starts a
 * LocalDevicePictureItemsTask. Its pictureItems callback fills the grid and wires the selection
 * buttons, and each selection change recomputes the required size and free space, which decides
 * whether import is enabled. Import queues the selected items and gets the target directory
 * listing, from cache or a FileListTask. It then validates the card, checks space and uploads the
 * head of the queue; each uploadSuccess removes that head and starts the next. Task callbacks are
 * posted to the UI thread before touching views or upload state.
 */
package com.AlraRel.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.ICardValidationHandler;
import com.AlraRel.tasks.ILocalPictureItemTaskHandler;
import com.AlraRel.tasks.LocalDevicePictureItemsTask;
import com.AlraRel.ui.CardValidator;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.AlraRel.ui.PictureAdapter;
import com.AlraRel.ui.PictureItem;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.UploadTask;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PictureImportActivity extends Activity implements ILocalPictureItemTaskHandler, IUploadTaskHandler, IConnectivityHandler, IFileListTaskHandler
{
	/**
	 * Local items shown in the grid; null until pictureItems delivers them, which is why
	 * updateSpace checks for null.
	 */
	private ArrayList<PictureItem> _items;
	private PictureAdapter _adapter;
	/**
	 * Progress dialog for the running batch; non-null only while shown, and reset to null on
	 * dismiss or cancel so showUploadBox builds a fresh one.
	 */
	private ProgressDialog _uploadBox = null;
	/**
	 * Queue of selected items still to upload; index 0 is always the item currently being named or
	 * uploaded.
	 */
	private ArrayList<PictureItem> _itemsToUpload;
	/**
	 * Bytes of files already finished in this batch, added to each progress report so one bar
	 * spans the whole batch.
	 */
	private long _sizeCompleted = 0;
	/**
	 * One-based position of the item in progress, shown with the total in the dialog message;
	 * doUploadImages resets it to 1.
	 */
	private int _itemsCompleted = 1;
	private int _totalItemsToUpload = 0;
	
	private ConnectivityHelper _connectivity = null;
	/**
	 * Set by either cancel path of the upload dialog; uploadSuccess then stops chaining further
	 * uploads.
	 */
	private boolean _isCancelled = false;
	
	private UploadTask _uploadTask = null;
	private boolean _isPhotos = true;
	private CardValidator _validator = null;
	/**
	 * Written by updateSpace and read by checkChanged; false whenever device free space is zero or
	 * negative.
	 */
	private volatile boolean _spaceOK = false;
	/**
	 * Target directory listing used to avoid name clashes; targetFileName appends each name it
	 * reserves. When null, no clash checking happens.
	 */
	private ArrayList<FileEntry> _targetItems = null;

	
	public ArrayList<PictureItem> getItems()
	{
		return _items;
	}
	
	public TextView getSizeText()
	{
		return (TextView)findViewById(R.id.sizeText);
	}
	
	public TextView getFreeText()
	{
		return (TextView)findViewById(R.id.freeText);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_import);
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		app.setCurrentActivity(this);
		
		// Controls stay disabled and hidden until pictureItems delivers the list; setupButtons
		// then enables the selection buttons.
		getImportButton().setEnabled(false);
		getAllButton().setEnabled(false);
		getNoneButton().setEnabled(false);
		getInvertButton().setEnabled(false);
		getGridView().setVisibility(View.GONE);
		getSizeText().setVisibility(View.GONE);
		getFreeText().setVisibility(View.GONE);
		
		getLoadingBar().setVisibility(View.VISIBLE);
		getLoadingText().setVisibility(View.VISIBLE);
		
		// The Type extra defaults to PHOTOS_ALL; any value other than MOVIES_ALL counts as photos,
		// and the same value is handed to the loading task.
		_isPhotos = getIntent().getIntExtra("Type", AlraRelConstants.PHOTOS_ALL) != AlraRelConstants.MOVIES_ALL;
		
		LocalDevicePictureItemsTask task = new LocalDevicePictureItemsTask(this, getIntent().getIntExtra("Type", AlraRelConstants.PHOTOS_ALL));
		task.execute(this);
		if (_isPhotos)
		{
			setTitle(R.string.importPhotos);
			getLoadingText().setText(R.string.loadingPhotos);
		}
		else
		{
			setTitle(R.string.importPhotos);
			getLoadingText().setText(R.string.loadingMovies);
		}
		
		// The helper is paused and resumed with the activity; its resumeCore callback refreshes
		// the space display.
		_connectivity = new ConnectivityHelper((IAlraRelApplication)getApplication(), this, this);
	}

	@Override
	public void onStop()
	{
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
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
	
	@Override
	protected void onPause()
	{
		if(_connectivity != null)
			_connectivity.onPause();
		// Pausing dismisses the progress dialog and clears keep-screen-on; later progress
		// callbacks then find a null dialog and skip their update.
		hideUploadDialog();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(_connectivity != null)
			_connectivity.onResume();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// IConnectivityHandler
	
	@Override public void disconnected() { }
	
	@Override public void enteredUSBMode() { }
	@Override public void exitUSBMode() { }
	
	@Override public void cardRemoved() 
	{
	}
	
	@Override public void cardInserted() 
	{
	}
	
	@Override
	public void resumeCore(boolean fromReconnect)
	{
		// Reconnecting or resuming may change free space, so the size and free-space lines are
		// recomputed.
		updateSpace();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// OS Events

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;
		
		switch (item.getItemId())
		{
		case android.R.id.home:
			goToRoot();
			break;
			
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		
		return retVal;
	}
	
	private void goToRoot()
	{
		IAlraRelApplication app = (IAlraRelApplication)getApplication();

		// Pops the application's directory stack until the current path is "/", then returns to
		// MainActivity with CLEAR_TOP, which closes the activities above it.
		while(!app.getCurrentDirectory().getPath().equals("/"))
			app.popCurrentDirectory();		

		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);		
	}	

	///////////////////////////////////////////////////////////////////////////
	// Support
	private void hideUploadDialog()
	{
		if(_uploadBox != null)
		{
			// dismiss can throw IllegalArgumentException when the dialog's window is already
			// detached; that is logged and the reference is still cleared.
			try
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				_uploadBox.dismiss();
			}
			catch(IllegalArgumentException e)
			{
				Log.e("AlraRel", "PictureImportActivity::hideUploadBox() - Exception closing upload progress box: " + e.toString());
			}
			_uploadBox = null;
		}
	}

	private GridView getGridView()
	{
		return((GridView)findViewById(R.id.pictureImportGrid));	
	}
	
	private Button getImportButton()
	{
		return((Button)findViewById(R.id.importButton));	
	}
	
	private Button getAllButton()
	{
		return((Button)findViewById(R.id.allButton));	
	}
	
	private Button getNoneButton()
	{
		return((Button)findViewById(R.id.noneButton));	
	}
	
	private Button getInvertButton()
	{
		return((Button)findViewById(R.id.invertButton));	
	}
	
	private ProgressBar getLoadingBar()
	{
		return((ProgressBar)findViewById(R.id.loadingBar));	
	}
	
	private TextView getLoadingText()
	{
		return((TextView)findViewById(R.id.loadingText));	
	}

	/**
	 * Runs after each bulk selection change. Import is enabled only when at least one item is
	 * selected and updateSpace found positive free space.
	 */
	public void checkChanged()
	{
		boolean atLeastOneChecked = false;
		
		int count = _items.size();
		for(int i = 0; i<count; i++)
		{
			PictureItem item = _items.get(i);
			atLeastOneChecked = atLeastOneChecked | item.isSelected();
		}
		
		// Must run before the next line, because it sets the _spaceOK value that line reads.
		updateSpace();
		getImportButton().setEnabled(atLeastOneChecked && _spaceOK);
	}
	
	/**
	 * Each bulk button rewrites every item's selection, redraws the grid and reruns checkChanged.
	 * Because these handlers are attached only once items exist, they never see a null _items.
	 */
	private void setupButtons()
	{
		Button importButton = getImportButton();
		importButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doUploadImages();
			}
		});
		
		Button allButton = getAllButton();
		
		allButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int count = _items.size();
				for(int i = 0; i<count; i++)
				{
					PictureItem item = _items.get(i);
					item.setSelected(true);
				}
				
				_adapter.notifyDataSetChanged();
				checkChanged();
			}
		});		
		
		Button noneButton = getNoneButton();
		noneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int count = _items.size();
				for(int i = 0; i<count; i++)
				{
					PictureItem item = _items.get(i);
					item.setSelected(false);
				}
				
				_adapter.notifyDataSetChanged();
				checkChanged();
			}
		});
		
		Button invertButton = getInvertButton();
		invertButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int count = _items.size();
				for(int i = 0; i<count; i++)
				{
					PictureItem item = _items.get(i);
					item.setSelected(!item.isSelected());
				}
				
				_adapter.notifyDataSetChanged();
				checkChanged();
			}
		});
		
		allButton.setEnabled(true);
		noneButton.setEnabled(true);
		invertButton.setEnabled(true);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Callbacks
	
	@Override
	public void pictureItems(final ArrayList<PictureItem> items)
	{
		// The loading task may call back from a worker thread, so the list assignment and all view
		// changes are posted to the UI thread.
		this.runOnUiThread(new Runnable(){

			@Override
			public void run() {

				_items = items;
		        _adapter = new PictureAdapter(PictureImportActivity.this);
		        getGridView().setAdapter(_adapter);	
		        setupButtons();
			
				getGridView().setVisibility(View.VISIBLE);
				getSizeText().setVisibility(View.VISIBLE);
				getFreeText().setVisibility(View.VISIBLE);
				getLoadingBar().setVisibility(View.GONE);
				getLoadingText().setVisibility(View.GONE);	
			}			
		});		
	}

	///////////////////////////////////////////////////////////////////////////
	// UI Helpers
	
	private void showMessageBox(int title, int message)
	{
	    // Modal alert whose only button finishes the activity with RESULT_OK; used to end a batch,
	    // whether it succeeded or failed. A BadTokenException, raised when the activity window is
	    // gone, is logged instead of crashing.
	    AlertDialog ad = new AlertDialog.Builder(PictureImportActivity.this).create();  
	    
	    ad.setCancelable(false);
	    ad.setCanceledOnTouchOutside(false);
	    ad.setIcon(android.R.drawable.ic_dialog_alert);
	    ad.setTitle(getResources().getString(title));  
	    ad.setMessage(getResources().getString(message));  
	    ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) 
	        {  
	        	dialog.dismiss();
	        	setResult(RESULT_OK, getIntent());
	        	finish();
	        }  
	    });
	    
	    try
	    {
	    	ad.show();
	    }
	    catch(WindowManager.BadTokenException ex)
	    {
	    	Log.e("AlraRel", "PictureImportActivity::showMessageBox() - Bad window handle showing dialog -->" + ex);
	    }
	}
	
	@SuppressLint("NewApi")
	private void showUploadBox(long fileSize)
	{
		// Builds a dialog only when none is showing, so a second call keeps the existing one and
		// its progress.
		if(_uploadBox == null)
		{
			_uploadBox = new ProgressDialog(PictureImportActivity.this);
			_uploadBox.setTitle(R.string.pleaseWait);
			
			if(_isPhotos)
				_uploadBox.setMessage(String.format(getResources().getString(R.string.uploadingPhotos),  _itemsCompleted, _totalItemsToUpload));
			else
				_uploadBox.setMessage(String.format(getResources().getString(R.string.uploadingMovies),  _itemsCompleted, _totalItemsToUpload));
				
			_uploadBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Progress is counted in kilobytes: a 5,242,880-byte batch gives a maximum of 5,120.
			_uploadBox.setMax((int)(fileSize/ (long)1024) );
			_uploadBox.setProgress(0);
			_uploadBox.setCancelable(true);
			// The back key and the Cancel button both set _isCancelled, clear keep-screen-on and
			// drop the reference. The transfer already running is not stopped here, but its
			// success callback will not start another.
			_uploadBox.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog)
				{
					_isCancelled = true;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					_uploadBox = null;
					setResult(RESULT_OK, getIntent());
				}});
			_uploadBox.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						dialog.dismiss();
						_isCancelled = true;
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						_uploadBox = null;
						setResult(RESULT_OK, getIntent());
					}
				});
			_uploadBox.setCanceledOnTouchOutside(false);
			
			try
			{
				_uploadBox.show();
				// setProgressNumberFormat exists only from Honeycomb on; a NullPointerException
				// from it is logged.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					_uploadBox.setProgressNumberFormat("%,1d/%,2d KB");
				}
			}
			catch(WindowManager.BadTokenException ex)
			{
				Log.e("AlraRel", "PictureImportActivity::showUploadBox() - Bad window handle showing dialog -->" + ex);
			}
			catch(NullPointerException ex)
			{
				Log.e("AlraRel", "PictureImportActivity::showUploadBox() - Error setting dialog format -->" + ex);
			}
			// Keeps the screen on during the upload; hideUploadDialog and both cancel handlers
			// clear the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	private void doUploadImages()
	{
		// Resets batch state. _totalItemsToUpload briefly holds the full item count as the loop
		// bound, then becomes the queue size.
		_itemsCompleted = 1;
		_isCancelled = false;
		_sizeCompleted = 0;
		_itemsToUpload = new ArrayList<PictureItem>();
		_totalItemsToUpload = _items.size();
		
		for(int i = 0; i<_totalItemsToUpload; i++)
		{
			PictureItem item = _items.get(i);
			if(item.isSelected())
				_itemsToUpload.add(item);
		}
		
		_totalItemsToUpload = _itemsToUpload.size();
		
		// With nothing selected, the activity simply finishes.
		if(_itemsToUpload.isEmpty())
		{
        	setResult(RESULT_OK, getIntent());
			finish();
		}
		else
		{
			IAlraRelApplication app = (IAlraRelApplication)getApplication();
			String path = app.getCurrentDirectory().getPath();
			// A cached listing of the current directory lets the upload continue at once.
			// Otherwise a FileListTask fetches it, and its success or failure callback continues.
			List<FileEntry> entries = FileListTask.cachedFileEntriesForPath(path);
			if (entries != null)
			{
				_targetItems = new ArrayList<FileEntry>();
				_targetItems.addAll(entries);
				continueUpload();				
			}
			else
			{
				FileListTask fileList = new FileListTask(this, path + "/", false, false);
				fileList.execute(WearableSDK.getInstance().getCurrentDevice());
			}
		}
	}

	/**
	 * Cached entries are ignored here, since doUploadImages already consulted the cache before
	 * starting the task.
	 */
	@Override
	public void fileListCachedEntries(List<FileEntry> entries, boolean isCurrent)
	{
	}

	@Override
	public void fileListSuccessful(List<FileEntry> items, boolean isCurrent)
	{
		_targetItems = new ArrayList<FileEntry>();
		_targetItems.addAll(items);
		continueUpload();
	}

	@Override
	public void fileListFailed(boolean isCurrent)
	{
		// The upload continues without a fresh listing and keeps whatever _targetItems already
		// holds; when that is null, targetFileName does no clash checks.
		continueUpload();		
	}
	
	private void continueUpload()
	{
		// validateCard reports through cardValidated. When okay is false, nothing further happens
		// and no progress dialog appears.
		_validator = new CardValidator(PictureImportActivity.this, new ICardValidationHandler()
		{
			@Override
			public void cardValidated(final boolean okay)
			{
				if(okay)
				{
					PictureImportActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							long totalSize = 0;
							for(int i = 0; i<_itemsToUpload.size(); i++)
							{
								PictureItem item = _itemsToUpload.get(i);
								File file = new File(item.getPath());
								// One file rejected by the validator abandons the whole batch at
								// this point, before any upload starts.
								if(!_validator.isFileOkay(file.getName(), file.length()))
								{
									_validator = null;
									return;
								}

								totalSize += file.length();
							}
							
							_validator = null;
							
							IAlraRelApplication app = (IAlraRelApplication) getApplication();

							long free = WearableSDK.getInstance().getCurrentDevice().getFreeSpace();
							// Only a positive free space that does not exceed the batch size
							// triggers the no-space dialog; for example, 100 MB free with 100 MB
							// selected shows it. A zero or negative reading does not block here.
							if (free > 0 && free <= totalSize)
							{
								showNoSpaceDialog();
							}
							else
							{
								showUploadBox(totalSize);
								// A null name means the head item is skipped, because it is
								// missing or was already uploaded unchanged. Calling uploadSuccess
								// directly advances the queue without a transfer.
								String destName = targetFileName(_itemsToUpload.get(0));
								if (destName == null)
								{
									uploadSuccess(app.getCurrentDirectory().getPath());
								}
								else
								{
									_uploadTask = new UploadTask(PictureImportActivity.this, _itemsToUpload.get(0).getPath(),
											app.getCurrentDirectory().getPath(), _itemsToUpload.size() == 1, destName);
									_uploadTask.execute(WearableSDK.getInstance().getCurrentDevice());
								}
							}
						}
					});
				}
			}
		});
		
		_validator.validateCard();		
	}
	
	/**
	 * Names the destination by capture time, formatted yyyy-MM-dd_HH-mm-ss, plus the original
	 * extension. When the EXIF DateTime is absent or cannot be read or parsed, the file's
	 * modification time is used instead.
	 */
	private String targetFileName(PictureItem item)
	{		
		String[] parts = item.getPath().split("/");
		if (parts.length == 0)
			return null;
		
		String fullName = parts[parts.length - 1];
		String ext = "";
		// The extension keeps its leading dot; a name without a dot gets no extension.
		int dotIdx = fullName.lastIndexOf(".");
		if (dotIdx != -1)
			ext = fullName.substring(dotIdx);
		
		File file = new File(item.getPath());
		// A missing source file yields null, which callers treat as "skip this item".
		if (!file.exists())
		{
			return null;
		}
		
		Date fileDate = null;
		
		try
		{
			ExifInterface exifInterface = new ExifInterface(item.getPath());
			String dateString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
			if (dateString != null)
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
				fileDate = format.parse(dateString);				
			}
		}
		catch (IOException e)
		{
			Log.e("AlraRel", "PictureImportActivity::targetFileName() - IOException determining file name --> " + e);
		}
		catch (ParseException e)
		{
			Log.e("AlraRel", "PictureImportActivity::targetFileName() - ParseException determining file name --> " + e);
		}
		catch (Exception e)
		{
			Log.e("AlraRel", "PictureImportActivity::targetFileName() - Exception determining file name --> " + e);			
		}
		
		if (fileDate == null)
			fileDate = new Date(file.lastModified());
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		String newName = format.format(fileDate) + ext;
		
		String macAddress = null;
		String serial = null;
		
		// The device's MAC address and the serial of card 0 key the per-file upload record;
		// without both, no record is read or saved.
		Device dev = WearableSDK.getInstance().getCurrentDevice();
		if (dev != null)
		{
			ISettingsManager mgr = dev.getDeviceSettings();
			if (mgr != null)
			{
				macAddress = mgr.getMACAddress();
				CardInfo card = mgr.getCard(0);
				if (card != null)
					serial = card.getSerial();
			}
		}
		
		IAlraRelApplication app = (IAlraRelApplication) getApplication();
		
		if (_targetItems != null)
		{
			// Keep renaming until the name no longer clashes; skip the file if it was already uploaded unchanged
			boolean finished = false;
			// After each rename the scan starts over, because the new name may clash with an entry
			// earlier in the list; it ends when a full pass finds no match.
			while(!finished)
			{
				finished = true;
				for (FileEntry ex : _targetItems)
				{
					if (!ex.isDirectory())
					{
						String name = ex.getDisplayName() + ex.getExtension();
						if (name.equals(newName))
						{
							if (macAddress != null && serial != null)
							{
								long uploadSize = app.getClientSettings().getFileUploadSize(item.getPath(), macAddress, serial, app.getCurrentDirectory().getPath() + "/" + newName);
								long lastModified = app.getClientSettings().getFileUploadLastModified(item.getPath(), macAddress, serial, app.getCurrentDirectory().getPath() + "/" + newName);
								
								// A stored record for this source, device, card and destination
								// whose size and modification time match the file means it was
								// uploaded unchanged, so null is returned.
								if (uploadSize != -1 && lastModified != -1 && file.length() == uploadSize && file.lastModified() == lastModified)
									return null;				
							}
							
							finished = false ;
							newName = incrementName(newName);
							break;
						}
					}
				}
			}
		}
		
		// Reserving the chosen name in the listing makes a later item in the same batch with the
		// same timestamp get a different name. "__LOCAL__" stands in for the device name when no
		// device is connected.
		FileEntry newEntry = new FileEntry();
		String dir = app.getCurrentDirectory().getPath();
		newEntry.setFullUrl(dev == null ? "__LOCAL__" : dev.getName(), dir + "/" + newName, false, false);
		newEntry.setContentLength(file.length());
		newEntry.setLastModifiedDate(file.lastModified());
		if (_targetItems != null)
			_targetItems.add(newEntry);
		
		// Records size and modification time so a later import of the same file to the same path
		// can be detected and skipped.
		if (macAddress != null && serial != null)
			app.getClientSettings().saveFileUploadData(item.getPath(), macAddress, serial, dir + "/" + newName, file.length(), file.lastModified());

		return newName;
	}
	
	/**
	 * Adds or bumps a numeric suffix after the last underscore and keeps the extension: "a.jpg"
	 * becomes "a_1.jpg" and "x_y_3.jpg" becomes "x_y_4.jpg". A generated name ending in a
	 * hyphenated time gets "_1", since that suffix is not a number, and a later clash turns it
	 * into "_2".
	 */
	private String incrementName(String name)
	{
		String baseName = name;
		String ext = null;

		int extIdx = name.lastIndexOf('.');
		
		if(extIdx != -1)
		{
			ext = name.substring(extIdx);
			baseName = name.substring(0, extIdx);
		}
		
		int nextIdx = name.lastIndexOf('_');
		if(nextIdx == -1)
		{
			baseName = baseName + "_1";
		}
		else
		{
			String idx = baseName.substring(nextIdx+1);
			int counter = 0;
			boolean parsed = false;
			
			try
			{
				counter = Integer.parseInt(idx);
				parsed = true;
			}
			catch(NumberFormatException e)
			{
				baseName = baseName + "_1";
			}

			if(parsed)
			{
				counter++;
				String part = baseName.substring(0, nextIdx);
				part = part + "_";
				part = part + counter;
				baseName = part;
			} 
		}
		
		if(ext != null)
			baseName = baseName + ext;
		
		return baseName;
	}
	
	@Override
	public void uploadSuccess(final String localPath)
	{
		PictureImportActivity.this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// After a cancel, the queue is left as it is and no further upload starts.
				if(!_isCancelled)
				{
					// Drops the finished head and adds the size of the file at localPath to the
					// completed bytes, so the next item's progress starts where this one ended.
					_itemsToUpload.remove(0);
					_itemsCompleted++;
					File file = new File(localPath);
					_sizeCompleted += file.length();
					
					if(_itemsToUpload.isEmpty())
					{
						hideUploadDialog();
						if (_isPhotos)
							showMessageBox(R.string.photoUploadCompleteTitle, R.string.photoUploadCompleteMessage);
						else
							showMessageBox(R.string.movieUploadCompleteTitle, R.string.movieUploadCompleteMessage);
					}
					else
					{
						if(_uploadBox != null)
						{
							if(_isPhotos)
								_uploadBox.setMessage(String.format(PictureImportActivity.this.getResources().getString(R.string.uploadingPhotos),  _itemsCompleted, _totalItemsToUpload));
							else
								_uploadBox.setMessage(String.format(PictureImportActivity.this.getResources().getString(R.string.uploadingMovies),  _itemsCompleted, _totalItemsToUpload));
						}
						
						IAlraRelApplication app = (IAlraRelApplication) getApplication();
						// Names and starts the next item. A null name recurses straight into
						// uploadSuccess, so consecutive skipped items are passed over in one go.
						String destName = targetFileName(_itemsToUpload.get(0));
						if (destName == null)
						{
							uploadSuccess(app.getCurrentDirectory().getPath());							
						}
						else
						{
							_uploadTask = new UploadTask(PictureImportActivity.this, _itemsToUpload.get(0).getPath(), 
								app.getCurrentDirectory().getPath(), _itemsToUpload.size() == 1, destName);						
							_uploadTask.execute(WearableSDK.getInstance().getCurrentDevice());
						}
					}
				}

			}});
	}

	@Override
	public void uploadFailed(final boolean cardIssue, final String localPath)
	{
		PictureImportActivity.this.runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				// Any failure ends the batch: the dialog closes, the remaining queued items are
				// not uploaded, and the error box finishes the activity.
				hideUploadDialog();
				if (_isPhotos)
					showMessageBox(R.string.photoUploadErrorTitle, R.string.photoUploadErrorMessage);
				else
					showMessageBox(R.string.movieUploadErrorTitle, R.string.movieUploadErrorMessage);
			}
			});			
	}
	
	@Override
	public void uploadFailedDiskFull(final String localPath) 
	{
		PictureImportActivity.this.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				hideUploadDialog();
				showMessageBox(R.string.uploadNoSpaceTitle, R.string.uploadNoSpaceMessage);				
			}});
	}

	@Override
	public void uploadUpdate(final long bytes)
	{
		this.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				if(_uploadBox != null)
				{
					// bytes is added to the bytes already completed and converted to kilobytes,
					// the unit setMax uses. For example, 3,145,728 completed plus 524,288 gives a
					// progress of 3,584.
					_uploadBox.setProgress((int)((_sizeCompleted + bytes) / 1024));
				}
			}});
	}
	
	private void showNoSpaceDialog()
	{
		// Unlike showMessageBox, dismissing this alert leaves the activity open so the user can
		// change the selection.
		AlertDialog ad = new AlertDialog.Builder(PictureImportActivity.this).create();  
		
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.uploadNoSpaceTitle));  
		ad.setMessage(getResources().getString(R.string.uploadNoSpaceMessage));  
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) 
			{  
				dialog.dismiss();
			}  
		});
		
		try
		{
			ad.show();
		}
		catch(WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "PictureImportActivity::showNoSpaceDialog() - Bad window handle showing dialog -->" + ex);
		}		
	}
	
	private void updateSpace()
	{
		// Counts the selected items and sums their entries' content lengths, using singular or
		// plural wording for the size line.
		int files = 0;
		long requiredSize = 0;

		if(_items != null)
		{
			int count = _items.size();
			
			for(int i = 0; i<count; i++)
			{
				try
				{
					PictureItem item = _items.get(i);
					if(item.isSelected())
					{
						files++;
						requiredSize += item.getEntry().getContentLength();
					}
				}
				catch(Exception e)
				{
					Log.e("AlraRel", "PictureImportActivity::updateSpace() - Someone changed the items array while we were updating the space.");
					updateSpace();
					return;
				}
				
			}
		}
		
		if(files == 1)
		{
			getSizeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine1Single, WearableSDK.formatSize(requiredSize)));
		}
		else
		{
			getSizeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine1Plural, files, WearableSDK.formatSize(requiredSize)));
		}
		
		long freeSpace = WearableSDK.getInstance().getCurrentDevice().getFreeSpace();
		
		// Zero or negative free space is shown with a minus sign in red and disables import; for
		// example, -2048 is shown as "-" followed by formatSize(2048). Up to the warning threshold
		// the text is yellow, and above it green.
		if(freeSpace <= 0)
		{
			getFreeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine2AlraRel, "-" + WearableSDK.formatSize(-1 * freeSpace)));
			getFreeText().setTextColor(Color.RED);
			_spaceOK = false;
		}
		else if(freeSpace <= AlraRelConstants.WARN_SPACE_THREASHOLD_ALRAREL)
		{
			getFreeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine2AlraRel, WearableSDK.formatSize(freeSpace)));
			getFreeText().setTextColor(Color.YELLOW);
			_spaceOK = true;
		}
		else
		{
			getFreeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine2AlraRel, WearableSDK.formatSize(freeSpace)));
			getFreeText().setTextColor(Color.GREEN);
			_spaceOK = true;
		}	
	}

}
