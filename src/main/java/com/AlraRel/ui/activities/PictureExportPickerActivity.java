package com.AlraRel.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.tasks.DevicePictureItemsTask;
import com.AlraRel.tasks.IDevicePictureItemTaskHandler;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.AlraRel.ui.PictureExportAdapter;
import com.AlraRel.ui.PictureItem;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.FileListTask;

import java.util.ArrayList;
import java.util.List;

//***************************************************************************
// This activity provides the picture file export pick functionality
//***************************************************************************
public class PictureExportPickerActivity extends Activity implements IDevicePictureItemTaskHandler, IConnectivityHandler{

	/**
	 * The items are built once in onCreate from the cached listing. Selection state lives on each
	 * PictureItem and is read by checkChanged, updateSpace and doDownloadImages.
	 */
	private PictureExportAdapter _adapter;
	private ArrayList<PictureItem> _items;
	private DevicePictureItemsTask _pictureItemsTask = null;
	private ConnectivityHelper _connectivity = null;
	/**
	 * Set by updateSpace. Together with at least one selected item, it decides whether export is
	 * enabled. It is volatile so a write on one thread is seen by reads on another.
	 */
	private volatile boolean _spaceOK = false;
	
	public ArrayList<PictureItem> getItems()
	{
		return _items;
	}
	
	public TextView getSizeText()
	{
		return (TextView) findViewById(R.id.sizeText);
	}

	public TextView getFreeText()
	{
		return (TextView) findViewById(R.id.freeText);
	}

	//***************************************************************************
	// Called when the picture file export picker is invoked
	//***************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_export_picker);
		setTitle(R.string.exportPhotos);
		((IAlraRelApplication)getApplication()).setCurrentActivity(this);
		
		// Export stays disabled until checkChanged finds a selection and enough space.
		getExportButton().setEnabled(false);
		
		// Retrieve the current file directory information
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Uses the file list already cached for the current directory rather than a new listing.
		List<FileEntry> entries = 
				FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
		
		_items = new ArrayList<PictureItem>();
		int count = entries.size();
		
		// Save file entries, if any part of the file pick criteria is matched
		// (tab type 2 lists JPEG images, any other type lists the non-JPEG images)
		for (int index = 0; index < count; index++) {
			FileEntry entry = entries.get(index);
			if (entry.isImage()) {
				// "Type" comes from the tab intent. If the extra is missing it defaults to 1,
				// which gives the non-JPEG list.
				if (getIntent().getIntExtra("Type", AlraRelConstants.PHOTOS_ALL) == AlraRelConstants.PHOTOS_JPEG) {
					if (entry.isImageJpeg()) {
						_items.add(new PictureItem(entry));
					}
				}
				else {
					if (!entry.isImageJpeg()) {
						_items.add(new PictureItem(entry));
					}
				}
			}
		}
		
		_adapter = new PictureExportAdapter(this);
		getGridView().setAdapter(_adapter);
		setupButtons();
		
		// The task runs against the current device's hardware manager and reports through
		// updatePictureItem. onPause cancels it.
		_pictureItemsTask = new DevicePictureItemsTask(this);
		
		_pictureItemsTask.execute(new IHardwareManager[] { WearableSDK.getInstance().getCurrentDevice().getHardwareManager() });
		
		// Connectivity callbacks come back to this activity. resumeCore recomputes the space
		// summary.
		_connectivity = new ConnectivityHelper((IAlraRelApplication)getApplication(),
				this,
				this);
	}

	//***************************************************************************
	// Called when the picture export picker is Stopped
	//***************************************************************************	
	@Override
	public void onStop() {
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		System.gc();
		super.onStop();
	}

	//***************************************************************************
	// Called when the picture export picker is Restarted from Stopped
	//***************************************************************************
	@Override
	public void onRestart() {
		super.onRestart();
		
		IAlraRelApplication app = ((IAlraRelApplication)getApplication());
		
		app.setCurrentActivity(this);
	}
	
	//***************************************************************************
	// Called when the picture export picker is Resumed
	//***************************************************************************	
	@Override
	protected void onResume() {
		super.onResume();

		if (_pictureItemsTask == null) {
			_pictureItemsTask = new DevicePictureItemsTask(this);
			_pictureItemsTask.execute(new IHardwareManager[] { WearableSDK.getInstance().getCurrentDevice().getHardwareManager() });
		}

		if (_connectivity != null) _connectivity.onResume();
	}

	//***************************************************************************
	// Overrriden methods for connectivity handling
	//***************************************************************************	
	@Override
	public void disconnected() {
	}

	//***************************************************************************
	// Overriden methods for connectivity handling
	//***************************************************************************	
	@Override
	public void enteredUSBMode() {
	}

	//***************************************************************************
	// Overriden methods for connectivity handling
	//***************************************************************************	
	@Override
	public void exitUSBMode() {
	}

	//***************************************************************************
	// Overriden methods for connectivity handling
	//***************************************************************************	
	@Override
	public void cardRemoved() {
	}

	//***************************************************************************
	// Overriden methods for connectivity handling
	//***************************************************************************	
	@Override
	public void cardInserted() {
	}

	//***************************************************************************
	// Overriden methods for connectivity handling
	//***************************************************************************	
	@Override
	public void resumeCore(boolean interrupted) {
		updateSpace();
	}
	
	//***************************************************************************
	// Called when the picture export picker is Paused; we have to make sure tasks are done
	//***************************************************************************
	@Override
	public void onPause() {
		if (_pictureItemsTask != null) {
			// cancel(false) does not interrupt a step that is already running. Clearing the
			// reference keeps a later pause from cancelling it again.
			_pictureItemsTask.cancel(false);
			_pictureItemsTask = null;
		}

		if (_connectivity != null) _connectivity.onPause();
				
		super.onPause();
	}

	//***************************************************************************
	// Called when an options menu item is selected; home goes back to the root
	//***************************************************************************	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			goToRoot();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	//***************************************************************************
	// This function moves the focus to the home location of the file picker
	//***************************************************************************
	private void goToRoot() {
		// Pop all of the remaining file picker interfaces from the stack
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Pops directories until the current path is exactly "/".
		while (!app.getCurrentDirectory().getPath().equals("/")) {
			app.popCurrentDirectory();
		}
		
		Intent mainIntent = new Intent(this, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity instead of
		// stacking a new one on top.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
	}

	//***************************************************************************
	// Accessor for the GridView
	//***************************************************************************	
	private GridView getGridView()
	{
		return (GridView) findViewById(R.id.pictureExportGrid);
	}

	//***************************************************************************
	// Accessor for the Export Button
	//***************************************************************************	
	private Button getExportButton()
	{
		return (Button) findViewById(R.id.exportButton);
	}

	//***************************************************************************
	// Accessor for the All Button
	//***************************************************************************	
	private Button getAllButton()
	{
		return (Button) findViewById(R.id.allButton);
	}

	//***************************************************************************
	// Accessor for the NONE Button
	//***************************************************************************	
	private Button getNoneButton()
	{
		return (Button) findViewById(R.id.noneButton);
	}

	//***************************************************************************
	// Accessor for the INVERT Button
	//***************************************************************************	
	private Button getInvertButton()
	{
		return (Button) findViewById(R.id.invertButton);
	}
	
	//***************************************************************************
	// This function check to see if any item has been changed; it is in response 
	// to a change in the item's state or re-selection of the current item state
	//***************************************************************************
	public void checkChanged()
	{
		boolean atLeastOneChecked = false;
		int count = _items.size();
		for (int index = 0; index < count; index++)
		{
			PictureItem item = _items.get(index);
			atLeastOneChecked |= item.isSelected();
		}

		// updateSpace runs first so that _spaceOK reflects the current selection before the button
		// state is set.
		updateSpace();
		getExportButton().setEnabled(atLeastOneChecked && _spaceOK);
	}
	
	//***************************************************************************
	// This function sets up the export and selection buttons
	//***************************************************************************
	private void setupButtons()
	{
		Button exportButton = getExportButton();
		exportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { doDownloadImages(); }
		});
		Button allButton = getAllButton();
		allButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int count = _items.size();
				for (int index = 0; index < count; index++)
				{
					PictureItem item = _items.get(index);
					item.setSelected(true);
				}
				// The grid redraws the new check states before checkChanged recomputes the space
				// and the export button.
				_adapter.notifyDataSetChanged();
				checkChanged();
			}
		});
		Button noneButton = getNoneButton();
		noneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int count = _items.size();
				for (int index = 0; index < count; index++)
				{
					PictureItem item = _items.get(index);
					item.setSelected(false);
				}
				_adapter.notifyDataSetChanged();
				checkChanged();
			}
		});
		Button invertButton = getInvertButton();
		invertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int count = _items.size();
				for (int index = 0; index < count; index++)
				{
					PictureItem item = _items.get(index);
					item.setSelected(!item.isSelected());
				}
				_adapter.notifyDataSetChanged();
				checkChanged();
			}
		});
		// The selection buttons work as soon as the grid is set up, even before any item is
		// selected.
		allButton.setEnabled(true);
		noneButton.setEnabled(true);
		invertButton.setEnabled(true);
	}
	
	//***************************************************************************
	// Once the export button is selected, the selected files are exported
	//***************************************************************************
	private void doDownloadImages()
	{
		ArrayList<PictureItem> selectedItems = new ArrayList<PictureItem>();
		int count = _items.size();
		for (int index = 0; index < count; index++)
		{
			// An item that cannot be read is logged and skipped. The remaining items are still
			// collected.
			try {
				PictureItem item = _items.get(index);
				if (item.isSelected())
					selectedItems.add(item);
			} catch (Exception e) {
				Log.e("AlraRel", "PictureExportPickerActivity::doDownloadImages() - Someone changed the items array while we were saving the selection."); 
			}
		}

		// Save the selected file entries and start the export
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// The selection is handed over through the application object. The export intent carries
		// no extras.
		app.setSelectedPictureItems(selectedItems);
		
		Log.d("AlraRel", "PictureExportPickerActivity::doDownloadImages() - Starting picture import --> " + count + " item(s)");

		// Let the selected files be exported to the phone
		Intent intent = new Intent(getBaseContext(), PictureExportActivity.class);
		// Request code 1 is the one matched in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	//***************************************************************************
	// This is the callback for the activity request
	//***************************************************************************
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		switch (requestCode) {
		case 1:
			// After a successful export this picker also finishes with RESULT_OK. A cancelled
			// export returns to the grid with the selection kept.
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK, getIntent());
				finish();
			}
			break;
		}
	}

	//***************************************************************************
	// This updates the picture items UI grid
	//***************************************************************************
	@Override
	public void updatePictureItem(PictureItem item) {
		// Task callbacks may arrive off the UI thread, so the grid refresh is posted to it.
		runOnUiThread(new Runnable() {
			public void run()
			{
				_adapter.notifyDataSetChanged();
			}});
	}
	
	//***************************************************************************
	// Accessor for the picture items collection
	//***************************************************************************
	@Override
	public List<PictureItem> getPictureItems() {
		// Returns the live list, so the task works on the same items the grid shows.
		return _items;
	}
	
	//***************************************************************************
	// This manages the phone storage space being utilized; the free space text
	// is colored according to how much space would remain after the export
	//***************************************************************************
	private void updateSpace()
	{
		int files = 0;
		long requiredSize = 0;
		if (_items != null) {
			int count = _items.size();
			
			for (int index = 0; index < count; index++) {
				try {
					PictureItem item = _items.get(index);
					if (item.isSelected()) {
						files++;
						requiredSize += item.getEntry().getContentLength();
					}
				} catch (Exception e) {
					Log.e("AlraRel", "PictureExportPickerActivity::updateSpace() - Someone changed the items array while we were updating the space.");
					updateSpace();
					return;
				}
			}
		}

		// The singular string is used only for exactly one file. Zero or several files use the
		// plural.
		if (files == 1)
			getSizeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine1Single, WearableSDK.formatSize(requiredSize)));
		else
			getSizeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine1Plural, files, WearableSDK.formatSize(requiredSize)));
		
		// Free space is measured on the volume that holds the app's cache directory.
		long freeSpace = availableSpace(this.getApplication().getCacheDir().getAbsolutePath());
		freeSpace = freeSpace - requiredSize;
		
		// Example: 50 MB free and 60 MB selected gives -10 MB. It is shown as "-10 MB" in red and
		// export is blocked. Exactly zero remaining also blocks export.
		if (freeSpace <= 0){
			getFreeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine2Android, "-" + WearableSDK.formatSize(-1 * freeSpace)));
			getFreeText().setTextColor(Color.RED);
			_spaceOK = false;
		}
		else if (freeSpace <= AlraRelConstants.WARN_SPACE_THREASHOLD_ANDROID){
			getFreeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine2Android, WearableSDK.formatSize(freeSpace)));
			getFreeText().setTextColor(Color.YELLOW);
			_spaceOK = true;
		}
		else {
			getFreeText().setText(getResources().getString(R.string.pickerSpaceSummaryLine2Android, WearableSDK.formatSize(freeSpace)));
			getFreeText().setTextColor(Color.GREEN);
			_spaceOK = true;
		}
	}

	//***************************************************************************
	// This services the call for # of available space on phone
	//***************************************************************************
	private long availableSpace(String path){
		StatFs stat = new StatFs(path);
		// Both values are widened to long before multiplying. For example, 4096 * 1,000,000 blocks
		// = 4,096,000,000 bytes, which would overflow an int.
		long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
		return bytesAvailable;
	}
}
