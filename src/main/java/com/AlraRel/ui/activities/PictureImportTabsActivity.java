package com.AlraRel.ui.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;

//***************************************************************************
// This activity provides the photo and movie tabs of the picture import
//***************************************************************************
public class PictureImportTabsActivity extends TabActivity {

	//***************************************************************************
	// Called when the import tabs are invoked
	//***************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_import_tabs);
		((IAlraRelApplication)getApplication()).setCurrentActivity(this);

		// Both tabs run PictureImportActivity. Only the "Type" extra, 1 or 3, tells the two
		// instances apart.
		TabHost tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Reusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent(this, PictureImportActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("Photos").setIndicator(getString(R.string.menuPhotos)).setContent(intent.putExtra("Type", AlraRelConstants.PHOTOS_ALL));
		// Photos is added first, so it is the tab shown when the screen opens.
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent(this, PictureImportActivity.class);
		// A new Intent is used because putExtra changes an intent in place. Reusing the first
		// would overwrite its "Type".
		spec = tabHost.newTabSpec("Movies").setIndicator(getString(R.string.menuVideo)).setContent(intent.putExtra("Type", AlraRelConstants.MOVIES_ALL));
		tabHost.addTab(spec);
	}

	//***************************************************************************
	// Called when the import tabs are Stopped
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
	// Called when the import tabs are Restarted
	//***************************************************************************
	@Override
	public void onRestart() {
		super.onRestart();
		
		IAlraRelApplication app = ((IAlraRelApplication)getApplication());
		
		// Restores the current-activity registration that onStop clears.
		app.setCurrentActivity(this);
	}
}
