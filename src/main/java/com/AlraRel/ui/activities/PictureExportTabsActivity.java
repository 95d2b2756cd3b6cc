package com.AlraRel.ui.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

//***************************************************************************
// This activity provides the tabes view as a part of the all files pick activity
//***************************************************************************
public class PictureExportTabsActivity extends TabActivity {

	//***************************************************************************
	// Called when the export tabs are invoked
	//***************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_export_tabs);
		((IAlraRelApplication)getApplication()).setCurrentActivity(this);

		// Each tab hosts its own PictureExportPickerActivity. The "Type" extra picks the filter: 2
		// lists JPEG images, 1 lists the other images.
		TabHost tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec allSpec;  // TabSpec for the all photos tab
		TabHost.TabSpec jpegSpec;  // TabSpec for the JPEG tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent(this, PictureExportPickerActivity.class);

		// Initialize a TabSpec for each tab
		allSpec = tabHost.newTabSpec("Photos").setIndicator(getString(R.string.allPhotos)).setContent(intent.putExtra("Type", AlraRelConstants.PHOTOS_ALL));

		// Do the same for the other tabs
		intent = new Intent(this, PictureExportPickerActivity.class);
		// A fresh Intent is built here because putExtra changes an intent in place. Reusing the
		// first one would also change the extra given to the first tab.
		jpegSpec = tabHost.newTabSpec("JPEGs").setIndicator(getString(R.string.jpegPhotos)).setContent(intent.putExtra("Type", AlraRelConstants.PHOTOS_JPEG));

		// The JPEG tab comes first
		tabHost.addTab(jpegSpec);
		// Tabs appear in the order they are added, so the JPEG tab is the one shown when the
		// screen opens.
		tabHost.addTab(allSpec);
	}

	//***************************************************************************
	// Called when the export tabs are Stopped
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
	// Called when the export tabs are Restarted
	//***************************************************************************
	@Override
	public void onRestart() {
		super.onRestart();
		
		IAlraRelApplication app = ((IAlraRelApplication)getApplication());
		
		app.setCurrentActivity(this);
	}
	}
